/*
 * Hosts an ImeAdapter inside a focusable FrameLayout so the soft keyboard can edit text whose
 * state is held by the caller. The constructor sets the view id, builds the adapter with a host
 * callback that hands back this view, and makes the view focusable. Callers push the input type,
 * flags, text, composition and selection through updateImeAdapter. Android then calls
 * onCheckIsTextEditor and onCreateInputConnection, and both defer to the adapter. Configuration
 * changes go to the adapter before a relayout.
 */
package com.seldanix.forge.Compontents;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import java.util.concurrent.Executor;

import app.media.ImeAdapter;
import app.media.ImeInputContext;

public class ImeView extends FrameLayout implements Executor {

    private Context context;
    private ImeAdapter imeAdapter;

    /**
     * Holds the id passed to the constructor, which is also applied to the view with setId.
     */
    public int viewId = -1;
    public ImeView(Context context, int viewId) {
        this(context, null, viewId);
    }

    public ImeView(Context context, AttributeSet attrs, int viewId) {
        super(context, attrs);
        this.viewId = viewId;
        // The adapter reports IME events with the host view's id.
        setId(viewId);
        this.context = context;

        // Must run after the context field is set, because createImeAdapter builds its
        // ImeInputContext from that field.
        imeAdapter = createImeAdapter();

        // Both flags let the view take focus, including from a touch, and the soft keyboard
        // attaches to the focused view.
        setFocusable(true);
        setFocusableInTouchMode(true);

        Log.i("ImeView", "ImeView ============================= ");
    }

    private ImeAdapter createImeAdapter() {
        return new ImeAdapter(new ImeInputContext(context), new ImeAdapter.ImeViewHost() {
            @Override
            public boolean performContextMenuAction(int id) {
                return false;
            }

            @Override
            public View getView() {
                return ImeView.this;
            }

            @Override
            public ResultReceiver createResultReceiver() {
                // The no-argument Handler binds to the looper of the thread that calls
                // createResultReceiver, so that thread must have a looper and results are
                // delivered on it.
                return new ResultReceiver(new Handler()) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d("ImeView", "resultCode" + ":" + resultCode);
                    }
                };
            }

            @Override
            public void onImeDismissed() { }
        });
    }

    @Override
    public void execute(Runnable command) {
        Log.d("ImeView", "execute()");
    }

    public void updateImeAdapter(int textInputType, int textInputFlags, int textInputModifiers,
                               String text, int compositionStart, int compositionEnd,
                               int selectionStart, int selectionEnd,
                               boolean replyToRequest, boolean isNonImeChange,
                               ImeAdapter.ImeDelegate imeDelegate) {
        // The input type is set first, then the flags, then the text state. The finally block only
        // logs, so an exception from the adapter still reaches the caller.
        try {
            imeAdapter.setTextInputType(textInputType, imeDelegate);
            imeAdapter.setTextInputFlags(textInputFlags, textInputModifiers, replyToRequest);
            imeAdapter.updateState(text, compositionStart, compositionEnd, selectionStart, selectionEnd, isNonImeChange);
        } finally {
            Log.d("ImeView", "ContentViewCore.updateImeAdapter");
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Android treats the view as a text editor only while the adapter reports an input type.
        return imeAdapter.hasTextInputType();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            Log.d("ImeView", "onConfigurationChanged");

            imeAdapter.onConfigurationChanged(newConfig);

            // Relayout happens after the adapter has seen the new configuration.
            requestLayout();
        } finally {
            Log.d("ImeView", "onConfigurationChanged");
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return imeAdapter.onCreateInputConnection(outAttrs);
    }
}
