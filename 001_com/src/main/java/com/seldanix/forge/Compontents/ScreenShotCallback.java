package com.seldanix.forge.Compontents;

import java.nio.IntBuffer;

/**
 * Receives a frame read back by ForgeCanvas.requestScreenshot, on the GL thread: one int per
 * pixel holding its RGBA bytes, rows from the bottom.
 */
public interface ScreenShotCallback {
    /**
     * Rows run from the bottom, so flip them to get a top-down image.
     */
    void onScreenShotDone(int width, int height, IntBuffer pixels);
}
