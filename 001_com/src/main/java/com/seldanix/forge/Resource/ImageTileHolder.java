/*
 * Plans and decodes horizontal strips of a source image on a background task. The constructor fits
 * the target's aspect ratio to the source and picks a power-of-two sample size. It also turns each
 * strip triple in params into fractional vertical bounds and a pixel height. start decodes the
 * first strip, hands the buffer and bitmap to a TileLoadState, and requests a swap; applyState
 * then moves them into holder fields. getBitmap returns that first bitmap once and decodes other
 * strips on demand into the shared buffer, whose memory is counted in tracker and freed by
 * clearBusy or on cancellation.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public class ImageTileHolder extends BaseHolder {
    /**
     * Decode source for every strip; the constructor and setBudget pass this holder's budget to it
     * only when it is non-null.
     */
    private ImageHolder source = null;
    /**
     * Reusable decode target shared by all strips after applyState; its bitmap's bytes are added
     * to tracker when allocated and removed by destroyPool.
     */
    private ImageHolder.BitmapHolder buffer = null;
    /**
     * First strip's bitmap from the background load, handed out once by getBitmap and then
     * cleared.
     */
    private Bitmap pendingBitmap = null;
    /**
     * One entry per strip triple in params, in params order; the first entry is the one decoded in
     * start.
     */
    private ArrayList<TileRegion> regions = new ArrayList<>();
    private Bitmap.Config config;

    class TileRegion {
        int index;
        double left, top;
        int sampleSize = 1;
        int width = 0, height = 0;

        /**
         * left receives the strip's top fraction and top its bottom fraction; they are passed as
         * the first two decode arguments.
         */
        TileRegion(int idx, int size, int w, int h, double l, double t) {
            index = idx;
            sampleSize = size;
            width = w;
            height = h;
            left = l;
            top = t;
        }
    }
    public ImageTileHolder(AsyncResourceManager mgr, int handle, int budget, ImageHolder src,
                           int[] params, int fmt, AsyncResourceManager.WaterLineCounter counter)
    {
        super(mgr, handle, budget, counter);
        source = src;
        if (src != null) source.setBudget(budget);
        config = toBitmapConfig(fmt);
        int size = 1;
        int srcWidth = params[1];
        int srcHeight = params[2];
        int width = params[3];
        int height = params[4];
        int alignedHeight;
        /// Step1, align width-height aspect ratio
        if ((long) srcWidth * height > (long) width * srcHeight) {
            srcWidth = srcHeight * width / height;
            alignedHeight = srcHeight;
        } else {
            alignedHeight = srcWidth * height / width;
        }
        /// Step2, calculate down-sample size
        if (srcWidth > width) {
            size = 1;
        } else if (srcWidth < width) {
            double scale = width;
            scale = scale / (double)srcWidth;
            // Finds the largest power of two below the width ratio: srcWidth 100 and width 800
            // give scale 8, size goes 1, 2, 4 and stops because 8 is not below 8, so the target
            // becomes 200 wide and height is divided by 4.
            while (size * 2 < scale) {
                size *= 2;
            }
            width /= size;
            height /= size;
        } else {
            // Equal widths take the cropped source size as it is.
            width = srcWidth;
            height = alignedHeight;
            size = 1;
        }
        /// Step3, calculate tile decode region
        for (int offset = 5; offset < params.length; offset += 3) {
            double top = params[offset + 1];
            top /= (double)srcHeight;
            double bottom = params[offset + 1] + params[offset + 2];
            bottom /= (double)srcHeight;
            double yScale = height;
            // Pixel height is the difference of ceilings, so adjacent strips add up with no gap or
            // overlap: srcHeight 1000, height 200, y 250 and h 250 give fractions 0.25 and 0.5, so
            // length is 100 - 50 = 50.
            int length = (int)(Math.ceil(yScale * bottom) - Math.ceil(yScale * top));
            regions.add(new TileRegion(params[offset], size, width, length, top, bottom));
        }
    }

    private void destroyPool(ImageHolder.BitmapHolder holder) {
        // Accepts a null holder or bitmap; it returns the bitmap's bytes to tracker before
        // recycling, matching the addUsage made when that bitmap was counted.
        if (holder != null && holder.bitmap != null) {
            tracker.releaseUsage(holder.bitmap.getByteCount());
            holder.bitmap.recycle();
            holder.bitmap = null;
        }
    }

    @Override
    protected HolderStatus createState() {
        return new TileLoadState();
    }

    @Override
    protected void applyState(HolderStatus state) {
        // Moves ownership of the buffer and first bitmap from the state into the holder and clears
        // the state's references.
        TileLoadState s = (TileLoadState)state;
        buffer = s.buffer;
        s.buffer = null;
        pendingBitmap = s.bitmap;
        s.bitmap = null;
    }

    @Override
    public void setBudget(int budget) {
        super.setBudget(budget);
        if (source != null) source.setBudget(budget);
    }

    @Override
    public int getByteSize() {
        // Bitmap memory for this holder is reported through tracker calls instead of this size.
        return 0;
    }

    @Override
    protected void clearBusy() {
        super.clearBusy();
        // Frees the shared buffer after the base busy handling.
        destroyPool(buffer);
    }

    class TileLoadState extends HolderStatus {
        Bitmap bitmap = null;
        ImageHolder.BitmapHolder buffer = null;

        TileLoadState() {super();}
    }

    public Bitmap getBitmap(int index) {
        if (pendingBitmap != null) {
            // pendingBitmap is always the first region's result, so a different index still
            // receives it and only causes a log entry.
            if (index != regions.get(0).index) Log.e("ImageTileAsyncHolder", "FATAL: should take largest region first");
            Bitmap ret = pendingBitmap;
            pendingBitmap = null;
            return ret;
        }
        for (TileRegion region : regions) {
            if (region.index == index) {
                // decodeRegion may replace buffer.bitmap; only a newly created bitmap is added to
                // tracker, so reused memory is not counted twice.
                Bitmap previous = buffer.bitmap;
                Bitmap ret = source.decodeRegion(region.left, region.top,
                        region.width, region.height, region.sampleSize, buffer, config);
                if (buffer.bitmap != null && buffer.bitmap != previous) tracker.addUsage(buffer.bitmap.getByteCount());
                return ret;
            }
        }
        // An unknown index is logged and yields null.
        Log.e("ImageTileAsyncHolder", "FATAL: not found index="+index);
        return null;
    }

    @Override
    public void start() {
        state = createState();
        postTask(()-> {
            awaitPool();
            // Skips all work if the load was cancelled while it waited for the pool.
            if (isCancelled()) return;
            ImageHolder.BitmapHolder buffer = new ImageHolder.BitmapHolder();
            int width = 0;
            int height = 0;
            // On KitKat and later one bitmap sized to the widest and tallest strip is allocated,
            // so every strip can decode into it; earlier versions leave buffer.bitmap null.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                /// We try to reuse buffer's memory across different decoding
                for (TileRegion region : regions) {
                    if (region.height > height) height = region.height;
                    if (region.width > width) width = region.width;
                }
                /// Pre-allocate a bitmap large enough for every region, used as a buffer
                buffer.bitmap = Bitmap.createBitmap(width, height, config);
            }
            /// The first region is decoded up front, the others on demand in getBitmap
            TileRegion region = regions.get(0);
            Bitmap bitmap = source.decodeRegion(region.left, region.top, region.width, region.height,
                    region.sampleSize, buffer, config);
            // Counted even when the load turns out to be cancelled below; destroyPool then
            // releases the same byte count.
            if (buffer.bitmap != null) tracker.addUsage(buffer.bitmap.getByteCount());
            synchronized (state) {
                TileLoadState state = (TileLoadState)this.state;
                // When not cancelled, the buffer and bitmap go to the state for applyState after
                // the swap; otherwise the buffer is freed here, because nothing else takes it.
                if (!state.cancelled) {
                    state.buffer = buffer;
                    state.bitmap = bitmap;
                    if (bitmap == null) {
                        state.status = 2;   /// failed
                    } else {
                        state.status = 1;   /// waiting for swap
                        manager.requestSwap();
                    }
                } else {
                    /// If cancelled, we have to release pool
                    destroyPool(buffer);
                }
            }
        });
    }
}
