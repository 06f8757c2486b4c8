/*
 * Binds to the ForgeCanvas that a handle resolves to. Video player layout updates are posted to
 * the main thread, and shared view layouts are sent straight to that canvas's event pump.
 */
package com.seldanix.forge.Compontents;

import android.util.Log;

import com.seldanix.forge.Base.PlatformUtils;
import com.seldanix.forge.NativeBridge.HandleRegistry;

import app.media.MediaPlayerControl;

public class ViewOpProvider {

    private ForgeCanvas  renderCanvas;

    private ViewOpProvider(long canvasHandle) {
        renderCanvas = HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class);
    }
    public static ViewOpProvider create(long canvasHandle) {
        return new ViewOpProvider(canvasHandle);
    }

    public void updateVideoPlayerLayout(long textureId, int x, int y, int width, int height) {

        // Runs later on the main thread, so this method returns before the layout changes. Any
        // exception in that task is logged, including one from a handle that resolves to null, and
        // is not rethrown.
        PlatformUtils.getMainThreadHandler().post(()->{
            try {
                HandleRegistry.getByHandleAs(textureId, MediaPlayerControl.class).setLayoutParams2( x, y, width, height);
            } catch (Exception e) {
                Log.e("ViewOpProvider", "UpdateVideoPlayerLayoutParams error ", e);
            }
        });
    }

    public void onSharedViewLayout(String type, int x, int y, int width, int height, int contentId) {
        renderCanvas.getSharedViewEventPump().sendLayoutEvent(type, x, y, width, height, contentId);
    }
}
