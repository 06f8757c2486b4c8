/*
 * Minimal JS bridge class that only forwards platform create and destroy to its base class;
 * DeclareInMain, marked CalledByReflect, always returns true.
 */
package com.solvetra.enhance;

import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

public class JSITest extends JSIExtraAdvance {

    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }

    @JavascriptInterface
    @Override
    public void onPlatformCreate(Object... args) {
        super.onPlatformCreate(args);
    }

    @JavascriptInterface
    @Override
    public void onPlatformDestroy() {
        super.onPlatformDestroy();
    }

}
