package com.seldanix.forge.Base;

import android.content.Context;
import android.os.Handler;

/**
 * Process-wide setup of the renderer's Java side, run once before the forge library loads: the
 * main-thread handler that canvas and view-op work is posted to.
 */
public class PlatformInit {
    public static void init(Context context) {
        // Built on the main looper, so posted work runs on the UI thread whichever thread calls
        // init.
        PlatformUtils.setMainThreadHandler(new Handler(context.getMainLooper()));
    }
}
