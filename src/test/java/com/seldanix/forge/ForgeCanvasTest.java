package com.seldanix.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.seldanix.forge.Base.PlatformInit;
import com.seldanix.forge.Compontents.EditViewControl;
import com.seldanix.forge.Compontents.FontRegistry;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.Compontents.ImeView;
import com.seldanix.forge.NativeBridge.HandleRegistry;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.NativeBridge.NativeBridge_TaskRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/** The render view with the libforge stand-in, driven as its GL thread and the native side drive it. */
@RunWith(RobolectricTestRunner.class)
public class ForgeCanvasTest {
    private Activity activity;
    private ForgeCanvas canvas;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformInit.init(activity);
        NativeBridge.loadForgeLibrary(null);
        canvas = new ForgeCanvas(activity);
        canvas.initialize(1, false, false, View.VISIBLE, activity, null, new FontRegistry());
        activity.setContentView(canvas);
    }

    /** A GL whose glReadPixels fills the buffer with one colour, as a frame read back would. */
    private static GL10 glFilledWith(int pixel) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                IntBuffer buffer = (IntBuffer) args[6];
                while (buffer.hasRemaining()) {
                    buffer.put(pixel);
                }
            }
            return null;
        });
    }

    @Test
    public void runtimeIsCreatedDrawnScreenshotAndReleased() throws Exception {
        String[] handlers = new String[1];
        canvas.takeHandlers(() -> handlers[0] = canvas.getHandlersJson());
        // Handler users wait for the native runtime, which the GL thread creates.
        assertNull(handlers[0]);
        canvas.onSurfaceCreated(null, null);
        JSONObject json = new JSONObject(handlers[0]);
        long canvasHandle = json.getLong("canvasNativeHandle");
        assertNotEquals(0, json.getLong("frtNativeHandle"));
        assertEquals(canvas, HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class));

        canvas.onSurfaceChanged(null, 3, 2);
        int[] shot = new int[3];
        canvas.requestScreenshot((width, height, pixels) -> {
            shot[0] = width;
            shot[1] = height;
            shot[2] = pixels.get(5);
        });
        canvas.onDrawFrame(glFilledWith(0x11223344));
        assertEquals(3, shot[0]);
        assertEquals(2, shot[1]);
        assertEquals(0x11223344, shot[2]);

        long now = SystemClock.uptimeMillis();
        assertTrue(canvas.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, 5, 0)));
        assertTrue(canvas.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 9, 5, 0)));

        // Leaving the window releases the runtime and the canvas handle.
        activity.setContentView(new View(activity));
        assertEquals(0, new JSONObject(canvas.getHandlersJson()).getLong("frtNativeHandle"));
        assertNull(HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class));
    }

    @Test
    public void aTextureCanvasAttachedAgainRunsItsGlTasksOnANewRenderThread() throws Exception {
        ForgeCanvas textureCanvas = new ForgeCanvas(activity);
        textureCanvas.initialize(0, false, false, View.VISIBLE, activity, null, new FontRegistry());
        activity.setContentView(textureCanvas);
        activity.setContentView(new View(activity));
        activity.setContentView(textureCanvas);
        CountDownLatch ran = new CountDownLatch(1);
        textureCanvas.onEmptyCallback(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    private ImeView imeView() {
        for (int i = 0; i < canvas.getChildCount(); i++) {
            if (canvas.getChildAt(i) instanceof ImeView) {
                return (ImeView) canvas.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void imeStateFromNativeOpensAndClosesAnEditField() throws Exception {
        canvas.onSurfaceCreated(null, null);
        long canvasHandle = new JSONObject(canvas.getHandlersJson()).getLong("canvasNativeHandle");

        EditViewControl.UpdateImeState(canvasHandle, 5, "{\"input_type\":1,\"text\":\"ab\",\"selectionStart\":2,\"selectionEnd\":2}");
        shadowOf(Looper.getMainLooper()).idle();
        ImeView field = imeView();
        assertEquals(5, field.viewId);
        assertTrue(field.onCheckIsTextEditor());
        EditorInfo info = new EditorInfo();
        InputConnection ic = field.onCreateInputConnection(info);
        assertEquals(2, info.initialSelStart);
        // Keyboard edits go back to the native side through NativeOnImeEvent.
        assertTrue(ic.commitText("c", 1));
        assertEquals("abc", ic.getTextBeforeCursor(10, 0).toString());

        // A NONE for another field is ignored; a NONE for this one closes it.
        EditViewControl.UpdateImeState(canvasHandle, 6, "{\"input_type\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(field, imeView());
        EditViewControl.UpdateImeState(canvasHandle, 5, "{\"input_type\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(imeView());
        assertFalse(field.onCheckIsTextEditor());
    }

    /** Posts a blocking task from another thread; true when the post returned, i.e. the task ran. */
    private static boolean postBlocking(long runner, int task) throws InterruptedException {
        Thread poster = new Thread(() -> NativeBridge_TaskRunner.PlatformPost(runner, task, 0, true));
        poster.setDaemon(true);
        poster.start();
        poster.join(5000);
        return !poster.isAlive();
    }

    @Test
    public void nativeTaskRunnersRunBlockingTasksOnTheirThreads() throws Exception {
        canvas.onSurfaceCreated(null, null);
        long canvasHandle = new JSONObject(canvas.getHandlersJson()).getLong("canvasNativeHandle");
        // Mode 2 runs tasks on the canvas's GL thread, mode 0 on a thread of its own.
        long glRunner = NativeBridge_TaskRunner.PlatformCreate(1, 2, canvasHandle);
        assertTrue(postBlocking(glRunner, 7));
        long ownRunner = NativeBridge_TaskRunner.PlatformCreate(2, 0, 0);
        assertTrue(postBlocking(ownRunner, 8));

        NativeBridge_TaskRunner.PlatformRelease(ownRunner);
        assertNull(HandleRegistry.getByHandleAs(ownRunner, Object.class));
        // A post after release is dropped.
        NativeBridge_TaskRunner.PlatformPost(ownRunner, 9, 0, true);
    }
}
