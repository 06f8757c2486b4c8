package com.seldanix.forge.Base;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Reusable ARGB_8888 bitmaps, one per size, for textures the renderer uploads before it asks for
 * the next one. A bitmap from obtain is overwritten by the next obtain of the same size, so work
 * that hands a bitmap to another thread must allocate its own.
 */
public class BitmapPool {
    private final Map<Long, Bitmap> bitmaps = new HashMap<>();

    public synchronized Bitmap obtain(int width, int height) {
        // Width goes in the high 32 bits and height in the low. The mask stops a negative height
        // from filling the high bits. For example, 2x3 gives 0x0000000200000003.
        long key = ((long) width << 32) | (height & 0xffffffffL);
        Bitmap bitmap = bitmaps.get(key);
        // A bitmap recycled elsewhere is replaced, not returned.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Empties the pool; with recycle the pooled bitmaps' memory is freed at once.
     */
    public synchronized void reset(boolean recycle) {
        if (recycle) {
            for (Bitmap bitmap : bitmaps.values()) {
                // Without recycle, bitmaps still in use stay valid and the pool only forgets them.
                bitmap.recycle();
            }
        }
        bitmaps.clear();
    }
}
