/*
 * Decodes full-width horizontal bands of an image file with BitmapRegionDecoder reading from an
 * open file stream. The constructor opens both and records the image size. decodeTile turns
 * fractional top and bottom bounds into pixel rows and decodes into a reusable bitmap when the
 * platform allows. close and decodeTile share a flag under lock, so a close that arrives during a
 * decode is deferred until that decode finishes.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TileRegionDecoder {
    private BitmapRegionDecoder decoder;
    private FileInputStream stream;
    private int imageWidth = 0, imageHeight = 0;
    private Rect region = new Rect();
    private BitmapFactory.Options decodeOptions;
    private boolean decoding = false;
    private boolean pendingClose = false;
    private Object lock = new Object();

    TileRegionDecoder(File file, int width, int height) {
        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            Log.e("TileRegionDecoder", "Error: file not found:", ex);
        }
        // A missing file or a failed decoder build leaves decoder null, which makes decodeTile
        // return null.
        if(stream != null) {
            try {
                decoder = BitmapRegionDecoder.newInstance(stream.getFD(), false);
            } catch (Exception ex) {
                Log.e("TileRegionDecoder", "Error: build decoder failed:", ex);
            }
        }
        imageWidth = width;
        imageHeight = height;
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inMutable = true;
    }

    /**
     * Drops the decoder reference and closes the stream; both are null-checked, so this also runs
     * after a failed constructor.
     */
    private void releaseResources() {
        if (decoder != null) {
            decoder = null;
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                Log.e("TileRegionDecoder", "Error:", ex);
            }
        }
    }

    /**
     * Decode a region, and release resources afterwards if close was requested meanwhile
     */
    public Bitmap decodeTile(double top, double bottom, int regionWidth, int regionHeight,
                             int sampleSize, ImageHolder.BitmapHolder out, Bitmap.Config config)
    {
        // Setting the flag first lets close see an active decode and defer its work to the finally
        // block.
        synchronized (lock) {
            decoding = true;
        }
        try {
            if (decoder == null) return null;
            return decodeRegionLocked(top, bottom, regionWidth, regionHeight, sampleSize, out, config);
        } finally {
            synchronized (lock) {
                decoding = false;
                // A close requested during this decode is carried out here.
                if (pendingClose) {
                    releaseResources();
                }
            }
        }
    }

    public void close() {
        synchronized (lock) {
            if (!decoding) {
                releaseResources();
            } else {
                pendingClose = true;
            }
        }
    }

    public Bitmap decodeRegionLocked(double top, double bottom, int regionWidth, int regionHeight,
                               int sampleSize, ImageHolder.BitmapHolder outBuffer, Bitmap.Config config) {
        // Decodes are serialized because region and decodeOptions are shared fields reused on
        // every call.
        synchronized (this) {
            // Fractions become rows by ceiling: imageHeight 1000 with top 0.25 and bottom 0.5
            // gives rows 250 to 500 across the full width.
            region.top = (int)Math.ceil(imageHeight * top);
            region.bottom = (int)Math.ceil(imageHeight * bottom);
            region.left = 0;
            region.right = imageWidth;
            /// Use out's memory if possible
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // On KitKat and later outBuffer.bitmap must be non-null; it is reshaped to the
                // requested size and reused as the decode target.
                outBuffer.bitmap.reconfigure(regionWidth, regionHeight, outBuffer.bitmap.getConfig());
                decodeOptions.inBitmap = outBuffer.bitmap;
            } else {
                decodeOptions.inBitmap = Bitmap.createBitmap(regionWidth, regionHeight, config);
            }
            decodeOptions.inSampleSize = sampleSize;
            Bitmap bitmap = decoder.decodeRegion(region, decodeOptions);
            if (bitmap == null) Log.e("TileRegionDecoder", "FATAL: decode failed");
            return bitmap;
        }
    }
}
