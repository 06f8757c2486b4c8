/*
 * Decodes an image from an inline PNG data URL, a local file or a downloaded file into a Bitmap in
 * the requested config. An image wider or taller than 2048 px after optional target-width scaling
 * is not decoded whole: a TileRegionDecoder is kept instead, and decodeRegion reads parts of it on
 * demand. The worker writes the outcome into state2 and adds the bitmap's bytes to the tracker.
 * claimState moves the bitmap into the bitmap field, and clearBusy recycles whichever copy is
 * still held and subtracts its bytes.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageHolder extends DecoderHolder {
    public String url;
    private String fileName = null;
    private boolean isBase64 = false;
    private Bitmap.Config config;

    public ImageHolder(AsyncResourceManager manager, int slot, int priority, String source, String fileName, int config, AsyncResourceManager.WaterLineCounter tracker)
    {
        super(manager, slot, priority, tracker);

        url = source;
        this.fileName = fileName;
        this.config = toBitmapConfig(config);
    }

    class ImageResult extends BaseHolder.DecodeResult
    {
        public Bitmap bitmap;
        public int width = 0;
        public int height = 0;
        public TileRegionDecoder tiles = null;

        ImageResult(boolean successful, Bitmap bitmap)
        {
            super(successful);
            this.bitmap = bitmap;
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
        }

        ImageResult(boolean successful, int w, int h, TileRegionDecoder tiles)
        {
            super(successful);
            this.tiles = tiles;
            width = w;
            height = h;
        }

        /**
         * Recycles the bitmap of a result that was decoded after cancellation.
         */
        @Override
        public void release() {
            if (bitmap != null)
            {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    class ImageState extends  BaseHolder.HolderStatus {
        public Bitmap bitmap;
        public int width;
        public int height;
        public TileRegionDecoder tiles = null;

    }
    /**
     * A concrete-typed alias of the inherited state; the parameter of applyState with the same
     * name shadows it.
     */
    private ImageState state2;

    @Override
    protected HolderStatus createState() {
        state2 = new ImageState();
        return state2;
    }

    @Override
    public int fillInfo(int offset, int[] content)
    {
        int ret = super.fillInfo(offset, content);
        // Width, height and a tile flag are appended after the status only if the array has room.
        // A 4-int array gets [status, width, height, tiles] and 4 is returned; a shorter array
        // gets only the status and 1 is returned.
        if (content.length >= ret + 3)
        {
            content[ret++] = width;    //宽度像素
            content[ret++] = height;    //高度像素
            content[ret++] = hasTiles ? 1 : 0;
        }
        return ret;
    }

    /**
     * Needs a state decoded in tile mode, since state2.tiles is set only then.
     */
    public Bitmap decodeRegion(double x, double y, int w, int h, int screenSize, BitmapHolder bitmapHolder, Bitmap.Config cf) {
        return  state2.tiles.decodeTile(x, y, w, h, screenSize, bitmapHolder, cf);
    }


    public Bitmap decodeFrame() {
        return bitmap;
    }
    private Bitmap bitmap = null;
    private int width = 0;
    private int height = 0;
    private boolean hasTiles = false;
    private boolean finished = false;

    @Override
    public int getByteSize() {
        return 0;
    }

    ImageResult decodeBase64(String source)
    {
        Bitmap bitmap = null;
        try {

            // Skips the 22-character "data:image/png;base64," prefix that resolveSource checked
            // for. Decoding errors are logged and give a failed result.
            byte[] imageByte = Base64.decode(source.substring(22), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

        } catch (Exception e) {
            Log.e("ImageAsyncHolder", "Bitmap decode failed,", e);
        }

        if (bitmap != null)
        {
            return new ImageResult(true, bitmap);
        }

        return new ImageResult(false, null);
    }

    ImageResult decodeFile(File file, boolean trim)
    {
        boolean deleteFile = true;

        Bitmap bitmap = null;

        int adjustHeight = 0;
        int adjustWidth = 0;
        // A missing or empty file skips decoding; deleteFile stays true, so with trim the file is
        // removed.
        if (file.exists() && file.length() > 0) {
            try {
                BitmapFactory.Options dimension = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so no pixel memory is allocated.
                dimension.inJustDecodeBounds = true;
                dimension.inPreferredConfig = config;

                FileInputStream stream1 = new FileInputStream(file);
                BitmapFactory.decodeStream(stream1, null, dimension);
                stream1.close();


                adjustHeight = dimension.outHeight;
                adjustWidth = dimension.outWidth;

                boolean needAdjust = false;
                // Downscaling applies only when a target width is set, is smaller than the image
                // and is under 2048. For example, a target of 500 for a 2000x1500 image gives
                // scale 0.25 and an adjusted size of 500x375.
                if (targetWidth > 0 && targetWidth < dimension.outWidth && targetWidth < 2048) {
                    float scale = (float) targetWidth / dimension.outWidth;
                    adjustWidth = targetWidth;

                    adjustHeight = (int)(scale * dimension.outHeight);

                    needAdjust = true;
                }

                // Images larger than 2048 px are decoded region by region
                if (adjustWidth > 2048 || adjustHeight > 2048) {
                    // Tile mode reports the original dimensions rather than the adjusted ones and
                    // succeeds without reading pixels. A 3000x1000 image with no target width
                    // takes this path.
                    return new ImageResult(true, dimension.outWidth, dimension.outHeight, new TileRegionDecoder(file, dimension.outWidth, dimension.outHeight));
                }

                FileInputStream stream2 = new FileInputStream(file);

                dimension.inJustDecodeBounds = false;
                if (needAdjust)
                    dimension.inSampleSize = Math.round((float)dimension.outWidth / targetWidth);
                bitmap = BitmapFactory.decodeStream(stream2, null, dimension);

                stream2.close();

                if (bitmap != null)
                {
                    // inPreferredConfig is only a preference to the decoder, so a bitmap in
                    // another config is copied into the requested one and the original is
                    // recycled.
                    if (bitmap.getConfig() != config) {
                        Bitmap target = bitmap.copy(config, true);
                        bitmap.recycle();
                        bitmap = target;
                    }
                    Log.d("ImageAsyncHolder", "Decode success: url=" + url );
                    return new ImageResult(true, bitmap);
                }
                else
                {
                    Log.e("ImageAsyncHolder", "Decode failed(bitmap null): url=" + url + " path=" + file.getAbsolutePath());
                    // A null bitmap after a read without an I/O error keeps the file; deletion
                    // happens only after an IOException or for a missing or empty file.
                    deleteFile = false;
                }

            } catch (Exception e) {
                Log.e("ImageAsyncHolder", "Decode failed: url=" + url + " error:", e);

                deleteFile = e instanceof IOException;
            }
        }

        if (trim && deleteFile)
            file.delete();

        return new ImageResult(false, null);
    }



    private boolean downloaded = false;
    private File localFile = null;
    // Returns true when the file has to be downloaded first
    @Override
    protected boolean resolveSource() {
        localFile = null;

        // Base64 sources skip resolveUrl and the download entirely; decode reads the data from url
        // itself.
        String test = "data:image/png;base64,";
        if (url.startsWith(test))
        {
            Log.d("ImageAsyncHolder", "found base64 data_length=" + url.length());
            isBase64 = true;
            return false; // No need to download file
        }

        url = resolveUrl(url);

        if (url.indexOf("file://") == 0)
        {
            localFile = new File(url.substring(7));
        }

        return localFile == null;
    }

    @Override
    protected boolean downloadFile() {
        DecoderHolder.DownloadResult result = new DecoderHolder.DownloadResult();

        download(url, fileName, result);
        if (result.succeeded)
        {
            localFile = result.file;
            downloaded = true;
            return true;
        }

        return false;
    }


    @Override
    protected DecoderHolder.DecodeResult decode() {
        if (isBase64)
        {
            return decodeBase64(url);
        }
        else {
            if (localFile == null)
            {
                Log.e("ImageAsyncHolder", "Error: local file not prepared");
                return new ImageResult(false, null);
            }
            // downloaded is passed as trim, so only downloaded files are deleted when they cannot
            // be decoded.
            return decodeFile(localFile, downloaded);
        }
    }


    private int targetWidth = 0;
        /**
         * Only the width is stored; it drives the downscaling in decodeFile.
         */
        public void setTargetWidth(int width, int height) {
            targetWidth = width;
        }

    @Override
    protected void applyResult(DecoderHolder.DecodeResult result) {
        ImageResult data = (ImageResult)result;
        state2.bitmap = data.bitmap;
        state2.width = data.width;
        state2.height = data.height;
        state2.tiles = data.tiles;
        // A tiled result marks the holder finished, so isActive returns false from then on. A
        // bitmap result instead adds its byte count to the tracker, which releaseUsage in
        // clearBusy later subtracts.
        if (state2.tiles != null)
            finished = true;
        else if (data.bitmap != null)
            tracker.addUsage(data.bitmap.getByteCount());
    }

    @Override
    protected void applyState(HolderStatus state2) {
        ImageState data = (ImageState)state2;
        bitmap = data.bitmap;
        // Clearing the state's reference leaves this field as the only owner, so clearBusy
        // recycles the claimed bitmap through it rather than through the state.
        data.bitmap = null;
        height = data.height;
        width = data.width;
        hasTiles = data.tiles != null;
    }


    @Override
    protected void clearBusy() {
        super.clearBusy();

        int decrement = 0;
        // Recycles the unclaimed bitmap if the state still holds one, otherwise the claimed one,
        // and releases its bytes from the tracker; with neither, 0 is released. When called from
        // cancel, this runs while the state lock is held.
        if (state2.bitmap != null)
        {
            decrement = state2.bitmap.getByteCount();
            state2.bitmap.recycle();
            state2.bitmap = null;
        }
        else if (bitmap != null)
        {
            decrement = bitmap.getByteCount();
            bitmap.recycle();
            bitmap = null;
        }

        tracker.releaseUsage(decrement);

        if (state2.tiles != null)
        {
            state2.tiles.close();
        }
    }


    @Override
    public boolean isActive()
    {
        // Unlike the base, this ignores released: the holder is active while it is not busy and
        // not in tile mode.
        if (finished)
            return false;

        return !busy;
    }


    @Override
    public void cancel()
    {
        super.cancel();
    }


    /**
     * Passed through decodeRegion to the tile decoder.
     */
    static public class BitmapHolder {
        Bitmap bitmap = null;
    }
}
