/*
 * Implements the Platform calls of NativeBridge. Each one casts the opaque provider argument to
 * ResProvider or ViewOpProvider and calls one method on it, so passing the wrong kind of provider
 * throws ClassCastException. Text methods also cast their Object[] argument to String[].
 * requestSwap resolves a canvas from its handle and skips the call with a log when the handle does
 * not resolve.
 */
package com.seldanix.forge.NativeBridge;

import android.graphics.Bitmap;
import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.Compontents.ViewOpProvider;
import com.seldanix.forge.Resource.ResProvider;

public class NativeBridgeImpl {
    /**
     * Uses NativeBridge's simple name, so these logs appear under the tag NativeBridge.
     */
    private static final String TAG = NativeBridge.class.getSimpleName();

    /**
     * Logs the input and returns it plus one, for example 5 gives 6.
     */
    public static int sample(int input) {
        Log.d(TAG, "NativeBridgeImpl.PlatformSample() " + input);
        return input + 1;
    }

    @Deprecated
    public static void sendRenderEvent(long canvasHandle, int type, String eventData) {

    }

    /**
     * The ViewOpProvider made here is the object later cast in updateVideoPlayerLayoutParams and
     * onSharedViewLayout.
     */
    public static Object createViewOpProvider(long canvasHandle) {
        return ViewOpProvider.create(canvasHandle);
    }

    /**
     * The ResProvider made here is the object cast by every provider method below.
     */
    public static Object createResProvider(long canvasHandle) {
        return ResProvider.create(canvasHandle);
    }

    public static Bitmap getBorderTexture(Object provider, String color) {
        return ((ResProvider)provider).createBorderTexture(color);
    }

    public static Bitmap getOneCornerMaskTexture(Object provider, int cornerWidth) {
        // The one-corner mask comes from the provider's createDotTexture with the given corner
        // width.
        return ((ResProvider)provider).createDotTexture(cornerWidth);
    }

    /**
     * Receives NativeBridge's width and height as its second and third arguments and hands them to
     * prepareBitmap in that order.
     */
    public static void createBitmap(Object provider, int type, int surfacePtr) {
        ((ResProvider)provider).prepareBitmap(type, surfacePtr);
    }

    public static void buildVideoPlayerSurface(Object provider, long textureId, long surfaceId) {
        ((ResProvider)provider).scheduleRelease(textureId, surfaceId);
    }

    /**
     * ViewOpProvider posts the change to the main thread, so this returns before the layout is
     * applied.
     */
    public static void updateVideoPlayerLayoutParams(Object viewProvider, long textureId, int x, int y, int contentWidth, int contentHeight) {
        ((ViewOpProvider)viewProvider).updateVideoPlayerLayout( textureId, x, y, contentWidth, contentHeight);
    }

    public static boolean updateVideoPlayerTexture(Object provider, long textureId) {
        return ((ResProvider)provider).hasTexture(textureId);
    }

    public static void releaseVideoPlayerSurface(Object provider, long textureId) {
        ((ResProvider)provider).releaseTexture(textureId);
    }

    public static Bitmap getQRCodeTexture(Object provider, String content) {
        return ((ResProvider)provider).createQrBitmap(content);
    }

    /**
     * All three colour arguments are handed to createSolidTexture unchanged.
     */
    public static Bitmap getColorTexture(Object provider, int colorR, int colorG, String colorString) {
        return ((ResProvider)provider).createSolidTexture(colorR, colorG, colorString);
    }

    public static Bitmap getLinearGradientTexture(Object provider, String direction, String colors) {
        return ((ResProvider)provider).createLinearGradientTexture(direction, colors);
    }

    public static Bitmap getMultiLineTextTexture(Object provider, int width, int height,
                                                 int maxLines, int overflowStrategy,
                                                 int alignment, float fontSize) {
        return ((ResProvider)provider).createTextTexture(width, height, maxLines, overflowStrategy, alignment, fontSize);
    }

    public static int requestAsyncMultiLineTexture(Object provider, int width, int height,
                                                 int maxLines, int overflowStrategy,
                                                 int alignment, float fontSize) {
        return ((ResProvider)provider).requestAsyncTextTexture(width, height, maxLines,
                overflowStrategy, alignment, fontSize);
    }

    /**
     * The String[] cast fails unless the array's runtime type is String[]. The returned int is the
     * provider's request result.
     */
    public static int getAsyncTextInfo(Object provider, byte[] languageResult, Object[] textArray,
                                       int[] textPaint, double[] position) {
        return ((ResProvider)provider).requestAsyncTextInfo(languageResult, (String[]) textArray,
                textPaint, position);
    }

    /**
     * Synchronous form of getAsyncTextInfo, going to addTextInfo with the same cast rule.
     */
    public static int[] getTextInfo(Object provider, byte[] languageResult, Object[] textArray,
                                    int[] textPaint, double[] position) {
        return ((ResProvider)provider).addTextInfo(languageResult, (String [])textArray,
                textPaint, position);
    }

    public static int requestAsyncQRCodeTexture(Object provider, String content) {
        return ((ResProvider)provider).requestAsyncQrTexture(content);
    }

    /**
     * Takes an id from an earlier async text request and returns the provider's committed int
     * array.
     */
    public static int[] uploadTextInfo(Object provider, int id) {
        return ((ResProvider)provider).commitAsyncTextInfo(id);
    }

    /**
     * Asks the provider for the load state of an async text request by id.
     */
    public static int getAsyncTextLoadInfo(Object provider, int id) {
        return ((ResProvider)provider).getAsyncTextLoadState(id);
    }

    public static Bitmap uploadToResTexture(Object provider, int id) {
        return ((ResProvider)provider).uploadToResTexture(id);
    }

    /**
     * Asks the provider for the state of an async texture by id.
     */
    public static int getResTextureInfo(Object provider, int id) {
        return ((ResProvider)provider).getResTextureState(id);
    }

    /**
     * The three removal methods forward the id to the matching provider removal and return
     * nothing.
     */
    public static void releaseTextInfo(Object provider, int id) {
        ((ResProvider)provider).removeTextInfo(id);
    }

    public static void removeAsyncTextInfo(Object provider, int id) {
        ((ResProvider)provider).removeAsyncTextInfo(id);
    }

    public static void removeAsyncResTexture(Object provider, int id) {
        ((ResProvider)provider).removeAsyncResTexture(id);
    }

    /**
     * The font path is handed to the provider's loadFontConfig.
     */
    public static void addNewTextStyle(Object provider, String fontPath) {
        ((ResProvider)provider).loadFontConfig(fontPath);
    }

    public static void onSharedViewLayout(Object viewOpProvider, String type, int x, int y, int contentWidth, int contentHeight, int contentId) {
        ((ViewOpProvider)viewOpProvider).onSharedViewLayout(type, x, y, contentWidth, contentHeight, contentId);
    }

    /**
     * Same as getAsyncTextInfo but routed to requestAsyncTextInfoWithFont.
     */
    public static int getAsyncTextInfo2(Object provider, byte[] languageResult, Object[] textArray,
                                        int[] textPaint, double[] position) {
        return ((ResProvider)provider).requestAsyncTextInfoWithFont(languageResult, (String[]) textArray,
                textPaint, position);
    }

    /**
     * Same as getTextInfo but routed to addTextInfoWithFont.
     */
    public static int[] getTextInfo2(Object provider, byte[] languageResult, Object[] textArray,
                                     int[] textPaint, double[] position) {
        return ((ResProvider)provider).addTextInfoWithFont(languageResult, (String[]) textArray,
                textPaint, position);
    }


    public static void requestSwap(long canvasHandle) {
        ForgeCanvas canvas = HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class);
        // A handle that no longer resolves to a ForgeCanvas is logged and the swap request is
        // dropped without throwing.
        if (canvas == null) {
            Log.e(TAG, "FATAL: PlatformRequestSwap() no found canvas: canvasHandle=" + canvasHandle);
            return;
        }
        canvas.requestRender();
    }
}
