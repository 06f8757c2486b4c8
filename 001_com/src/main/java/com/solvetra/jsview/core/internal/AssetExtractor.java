package com.solvetra.jsview.core.internal;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset (a file or a whole folder) or a raw resource to a file, so the engine can read
 * it by path. An existing copy is kept unless overwrite is set.
 */
public abstract class AssetExtractor {

    public static boolean extractAssets(Context context, String assetPath, File dest, boolean overwrite) {
        try {
            // A folder lists its children; an empty or null list is taken as a file and opened.
            String[] children = context.getAssets().list(assetPath);
            if (children != null && children.length > 0) {
                boolean ok = true;
                for (String child : children) {
                    // &= goes on after a failed child so the rest still get copied; the result is
                    // false if any failed.
                    ok &= extractAssets(context, assetPath + "/" + child, new File(dest, child), overwrite);
                }
                return ok;
            }
            // The overwrite check is per file, so a folder's missing files are still copied when
            // others exist.
            if (dest.exists() && !overwrite) {
                return true;
            }
            try (InputStream in = context.getAssets().open(assetPath)) {
                return copy(in, dest);
            }
        } catch (Exception e) {
            Log.e("AssetExtractor", "extract asset failed: " + assetPath, e);
            return false;
        }
    }

    public static boolean extractRawResource(Context context, int resId, File dest, boolean overwrite) {
        if (dest.exists() && !overwrite) {
            return true;
        }
        try (InputStream in = context.getResources().openRawResource(resId)) {
            return copy(in, dest);
        } catch (Exception e) {
            Log.e("AssetExtractor", "extract resource failed: " + resId, e);
            return false;
        }
    }

    private static boolean copy(InputStream in, File dest) throws Exception {
        dest.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return true;
    }
}
