package com.pelravo.service;

import android.app.Service;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A 1x1 focusable window of the overlay service: while the popup has asked for focus, it takes the
 * key events and hands them to the overlay's view tree.
 */
public class FocusableView extends View {
    public final FrameLayout mTarget;

    public FocusableView(Service service, FrameLayout target) {
        super(service);
        mTarget = target;
        // Focusable in touch mode as well, so the window can hold focus.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The target's tree gets each key first; only keys it leaves unhandled fall back to the
        // default View handling.
        if (mTarget != null && mTarget.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
