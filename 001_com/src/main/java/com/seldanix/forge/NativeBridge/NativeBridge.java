/*
 * Static entry points between the native forge library and Java. Methods marked native are
 * implemented in the library loaded by loadForgeLibrary, which must run before any of them is
 * called. The Platform methods delegate to NativeBridgeImpl. Providers created by
 * PlatformCreateResProvider and PlatformCreateViewOpProvider travel as plain Object values and are
 * passed back into the other Platform methods, which cast them to the matching provider type.
 */
package com.seldanix.forge.NativeBridge;

import android.graphics.Bitmap;
import android.os.SystemClock;

public class NativeBridge {
    public static native void NativeOnTouchEvent(long canvasHandle, int type, float x, float y, float r, float r2);

    public static native void NativeOnImeEvent(long canvasHandle, int type, String text);

    public static void PlatformSendRenderEvent(long canvasHandle, int type, String eventData) {
        NativeBridgeImpl.sendRenderEvent(canvasHandle, type, eventData);
    }

    public static native int NativeSample(int input);
    /**
     * Delegates to NativeBridgeImpl.sample, so an input of 41 returns 42.
     */
    public static int PlatformSample(int input) {
        return NativeBridgeImpl.sample(input);
    }

    /**
     * The returned runtime handle is what NativeForgeRTOnDraw, NativeReleaseForgeRT and
     * NativeForgeRTOnScreenHidden take.
     */
    public static native long NativeCreateForgeRT(long canvasHandle, int width, int height);

    public static native int NativeForgeRTOnDraw(long runtimeHandle, int width, int height, long context);

    public static native void NativeReleaseForgeRT(long runtimeHandle);

    public static native void NativeForgeRTOnScreenHidden(long runtimeHandle);

    public static native void NativeSetUptimeFromJava(long uptime);

    /**
     * The returned object must be passed back as the provider argument of the texture and text
     * methods, which cast it to ResProvider.
     */
    public static Object PlatformCreateResProvider(long canvasHandle) {
        return NativeBridgeImpl.createResProvider(canvasHandle);
    }

    /**
     * The value is used as a canvas handle, which ViewOpProvider resolves through HandleRegistry.
     * The result belongs in the viewProvider and viewOpProvider arguments.
     */
    public static Object PlatformCreateViewOpProvider(long contentViewId) {
        return NativeBridgeImpl.createViewOpProvider(contentViewId);
    }

    public static Bitmap PlatformGetBorderTexture(Object provider, String color) {
        return NativeBridgeImpl.getBorderTexture(provider, color);
    }

    public static Bitmap PlatformGetOneCornerMaskTexture(Object provider, int cornerWidth) {
        return NativeBridgeImpl.getOneCornerMaskTexture(provider, cornerWidth);
    }

    /**
     * Width and height arrive in NativeBridgeImpl.createBitmap as its second and third arguments
     * and go on to prepareBitmap in that order.
     */
    public static void PlatformCreateBitmap(Object provider, int width, int height) {
        NativeBridgeImpl.createBitmap(provider, width, height);
    }

    public static void PlatformBuildVideoPlayerSurface(Object provider, long textureId, long surfaceId) {
        NativeBridgeImpl.buildVideoPlayerSurface(provider, textureId, surfaceId);
    }

    public static void PlatformUpdateVideoPlayerLayoutParams(Object viewProvider, long textureId, int x, int y, int contentWidth, int contentHeight) {
        NativeBridgeImpl.updateVideoPlayerLayoutParams(viewProvider, textureId, x, y, contentWidth, contentHeight);
    }

    /**
     * Returns whether the provider reports a texture for this id.
     */
    public static boolean PlatformUpdateVideoPlayerTexture(Object provider, long textureId) {
        return NativeBridgeImpl.updateVideoPlayerTexture(provider, textureId);
    }

    public static void PlatformReleaseVideoPlayerSurface(Object provider, long textureId) {
        NativeBridgeImpl.releaseVideoPlayerSurface(provider, textureId);
    }

    public static Bitmap PlatformGetQRCodeTexture(Object provider, String content) {
        return NativeBridgeImpl.getQRCodeTexture(provider, content);
    }

    public static Bitmap PlatformGetColorTexture(Object provider, int colorR, int colorG, String colorString) {
        return NativeBridgeImpl.getColorTexture(provider, colorR, colorG, colorString);
    }

    public static Bitmap PlatformGetLinearGradientTexture(Object provider, String direction, String colors) {
        return NativeBridgeImpl.getLinearGradientTexture(provider, direction, colors);
    }

    public static Bitmap PlatformGetMultiLineTextTexture(
            Object provider, int width, int height, int maxLines, int overflowStrategy, int alignment, double fontSize) {
        // fontSize is narrowed from double to float, so precision beyond float is lost; a value
        // such as 14.5 passes unchanged.
        return NativeBridgeImpl.getMultiLineTextTexture(provider, width, height, maxLines, overflowStrategy, alignment, (float)fontSize);
    }

    /**
     * Returns the provider's int result instead of a Bitmap. The int id methods further down take
     * such ids back.
     */
    public static int PlatformAsyncRequestMultiLineTextTexture(
            Object provider, int width, int height, int maxLines, int overflowStrategy, int alignment, double fontSize) {
        return NativeBridgeImpl.requestAsyncMultiLineTexture(
                provider, width, height, maxLines, overflowStrategy, alignment, (float)fontSize);
    }

    /**
     * textArray is typed Object[] here but is cast to String[], so the array itself must be
     * created as a String[]. An Object[] that holds strings still throws ClassCastException.
     */
    public static int PlatformAsyncGetTextInfo(Object provider, byte[] textInfo,
                                               Object[] textArray, int[] textPaint,
                                               double[] position){
        return NativeBridgeImpl.getAsyncTextInfo(provider, textInfo, textArray, textPaint,
                position);
    }

    /**
     * Synchronous counterpart of PlatformAsyncGetTextInfo, with the same String[] rule for
     * textArray, returning the provider's int array.
     */
    public static int[] PlatformGetTextInfo(
            Object provider,
            byte[] textInfo, Object[] textArray, int[] textPaint, double[] position) {
        return NativeBridgeImpl.getTextInfo(provider, textInfo, textArray, textPaint, position);
    }

    public static int PlatformRequestAsyncQRCodeTexture(Object provider, String content) {
        return NativeBridgeImpl.requestAsyncQRCodeTexture(provider, content);
    }

    public static int[] PlatformUploadTextInfo(Object provider, int id) {
        return NativeBridgeImpl.uploadTextInfo(provider, id);
    }

    public static int PlatformGetAsyncTextLoadInfo(Object provider, int id) {
        return NativeBridgeImpl.getAsyncTextLoadInfo(provider, id);
    }

    public static Bitmap PlatformUploadToResTexture(Object provider, int id) {
        return NativeBridgeImpl.uploadToResTexture(provider, id);
    }

    public static int PlatformGetResTextureInfo(Object provider, int id) {
        return NativeBridgeImpl.getResTextureInfo(provider, id);
    }

    public static void PlatformReleaseTextInfo(Object provider, int id) {
        NativeBridgeImpl.releaseTextInfo(provider, id);
    }

    public static void PlatformRemoveAsyncTextInfo(Object provider, int id) {
        NativeBridgeImpl.removeAsyncTextInfo(provider, id);
    }

    public static void PlatformRemoveAsyncResTexture(Object provider, int id) {
        NativeBridgeImpl.removeAsyncResTexture(provider, id);
    }

    public static void PlatformAddNewTextStyle(Object provider, String fontPath) {
        NativeBridgeImpl.addNewTextStyle(provider, fontPath);
    }

    /**
     * Ends in the canvas's SharedViewEventPump, which dispatches the rectangle and contentId under
     * the type key.
     */
    public static void PlatformOnSharedViewLayout(Object viewOpProvider, String type, int x, int y, int contentWidth, int contentHeight, int contentId) {
        NativeBridgeImpl.onSharedViewLayout(viewOpProvider, type, x, y, contentWidth, contentHeight, contentId);
    }

    /**
     * The 2 variants differ from the plain ones only by calling the provider's WithFont methods.
     */
    public static int PlatformAsyncGetTextInfo2(Object provider, byte[] textInfo,
                                               Object[] textArray, int[] textPaint,
                                               double[] position){
        return NativeBridgeImpl.getAsyncTextInfo2(provider, textInfo, textArray, textPaint,
                position);
    }

    public static int[] PlatformGetTextInfo2(
            Object provider,
            byte[] textInfo, Object[] textArray, int[] textPaint, double[] position) {
        return NativeBridgeImpl.getTextInfo2(provider, textInfo, textArray, textPaint, position);
    }

    public static void JSCoreInject(long canvasHandle) {
        NativeJSCoreInject(canvasHandle);
    }

    public static native void NativeJSCoreInject(long canvasHandle);

    /**
     * System.loadLibrary("forge") loads libforge and must precede every native call. Native code
     * then receives elapsedRealtime, the milliseconds since boot including deep sleep.
     */
    public static void loadForgeLibrary(String libName) {
        System.loadLibrary("forge");
        NativeBridge.NativeSetUptimeFromJava(SystemClock.elapsedRealtime());
    }

    /**
     * Makes the canvas behind the handle request a render. A handle that no longer resolves is
     * only logged.
     */
    public static void PlatformRequestSwap(long canvasHandle) {
        NativeBridgeImpl.requestSwap(canvasHandle);
    }
}
