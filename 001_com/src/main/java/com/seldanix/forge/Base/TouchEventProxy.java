/*
 * Forwards a view's MotionEvents to the native runtime at nativeHandle. Each event is turned into
 * a code: 0 for down, 1 for move, 2 for up and 3 for cancel, sent with the first pointer's
 * coordinates. A VelocityTracker fed with every event supplies the fling velocity sent on up; all
 * other codes send zero velocity.
 */
package com.seldanix.forge.Base;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.seldanix.forge.NativeBridge.NativeBridge;

public class TouchEventProxy {
    private long nativeHandle;
    /**
     * Created lazily on the first event; recycled and cleared on cancel so the next gesture starts
     * with a fresh tracker.
     */
    private VelocityTracker mVelocityTracker;

    public TouchEventProxy(long forgeRTNativeHandle) {
        nativeHandle = forgeRTNativeHandle;
    }

    public void dispatchEvent(MotionEvent event) {
        Log.d("TouchEventProxy", "TouchEventProxy, event:" + event.toString());
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Velocity is read for the pointer at index 0, matching the coordinates taken from
                // getX and getY.
                int pointerId = event.getPointerId(0);
                // Unit 1000 gives pixels per second, clamped to plus or minus 8000; for example, a
                // drag of 0.5 px per ms reports 500.
                mVelocityTracker.computeCurrentVelocity(1000, 8000.0f);
                float yVelocity = mVelocityTracker.getYVelocity(pointerId);
                float xVelocity = mVelocityTracker.getXVelocity(pointerId);
                Log.d("_RenderView_", "onTouchEvent Java velocityX:" + xVelocity + ", velocityY:" + yVelocity);
                NativeBridge.NativeOnTouchEvent(nativeHandle, 2, x, y, xVelocity, yVelocity);
                break;
            case MotionEvent.ACTION_CANCEL:
                NativeBridge.NativeOnTouchEvent(nativeHandle, 3, x, y, 0f,0f);
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                NativeBridge.NativeOnTouchEvent(nativeHandle, 0, x, y, 0f,0f);
                break;
            case MotionEvent.ACTION_MOVE:
                NativeBridge.NativeOnTouchEvent(nativeHandle, 1, x, y, 0f,0f);
                break;
            // A further finger going down is reported with the same code 0 as the first touch.
            case MotionEvent.ACTION_POINTER_DOWN:
                NativeBridge.NativeOnTouchEvent(nativeHandle, 0, x, y, 0f,0f);
                break;
            default:
        }
    }
}
