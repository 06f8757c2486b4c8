/*
 * Holds the shared state for one engine that other extensions fetch from it: the engine context
 * (the source of the Android Context), the download observer, the message subject, the interface
 * manager, the host view and the set of video render views. It also gates work sent to the main
 * thread: postToMain runs, posts or queues a runnable depending on the suspended flag, and leaving
 * suspension posts the queued runnables in order. Render view visibility is tracked here, so views
 * added later take on the current value. onPlatformCreate must run before getContext or
 * setContext, because both go through engineContext.
 */
package com.solvetra.enhance;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.media.DownloadManagerProxy;
import app.media.VideoPlayerView;

public class JSIEnhanceContext extends JSIExtraAdvance {

    JSIEngineContext engineContext;
    DownloadManagerProxy observer;
    JSIMessageSubject messageSubject;
    JSIIntfManager intfManager;
    FrameLayout view = null;
    /**
     * Starts at 2; setView accepts only 0 or 1, so 2 stays until a valid type is set.
     */
    int viewType = 2;

    Set<VideoPlayerView> renderViews = new HashSet<VideoPlayerView>();
    /**
     * The last visibility pushed to every render view; renderViews is also the lock for this
     * value.
     */
    int renderViewVisibility = View.VISIBLE;

    /**
     * Non-null exactly while suspended: setSuspended(true) creates it and setSuspended(false)
     * drains it and sets it back to null.
     */
    ArrayList<Runnable> pendingTasks = null;
    Boolean suspended = new Boolean(false);
    /**
     * Guards both suspended and pendingTasks.
     */
    private final Object suspendLock = new Object();
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public Context getContext() {
        return engineContext.getContext();
    }

    public void setRenderViewVisibility(int value) {
        // Only logs; the update below still runs on whatever thread called it.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Log.e("JSIEnhanceContext", "ERROR: setMediaViewVisibility should run in main thread");
        }
        synchronized (renderViews) {
            // An unchanged value returns early, so views are not set again.
            if (value == renderViewVisibility) {
                return;
            }
            renderViewVisibility = value;
            for (VideoPlayerView renderView : renderViews) {
                renderView.setRenderViewVisibility(value);
            }
        }
    }

    public void setContext(Context context) {
        engineContext.setContext(context);
    }

    public void setView(FrameLayout view, int viewType) {
        // The view is stored even when the type is rejected; in that case the previous viewType is
        // kept.
        this.view = view;

        if ((viewType != 0) && (viewType != 1)) {
            Log.e("JSIEnhanceContext", "Unknow view type set=" + viewType);
            return;
        }
        this.viewType = viewType;
    }

    public void setMessageSubject(JSIMessageSubject messageSubject) {
        this.messageSubject = messageSubject;
    }

    public void setIntfManager(JSIIntfManager manager) {
        this.intfManager = manager;
    }

    public void postToMain(Runnable runnable) {
        synchronized (suspendLock) {
            // While suspended, a runnable is queued even when the caller is on the main thread.
            // Otherwise it is posted from other threads or run inline on the main thread, still
            // holding suspendLock.
            if (suspended == true) {
                pendingTasks.add(runnable);
                return;
            } else if (Looper.getMainLooper() != Looper.myLooper()) {
                mainHandler.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

    public void addRenderView(VideoPlayerView renderView) {
        synchronized (renderViews) {
            renderViews.add(renderView);
            // A view added while the value is, for example, View.GONE is set to GONE at once; at
            // VISIBLE the view is left as it is.
            if (renderViewVisibility != View.VISIBLE) {
                renderView.setRenderViewVisibility(renderViewVisibility);
            }
        }
    }

    public void setObserver(DownloadManagerProxy value) {
        this.observer = value;
    }

    public void setSuspended(boolean value) {
        synchronized (suspendLock) {
            // Setting the same value does nothing, so a repeated setSuspended(true) keeps the
            // existing queue.
            if (suspended.booleanValue() == value) {
                //do nothing
            } else if (suspended = value) {
                pendingTasks = new ArrayList<>();
            } else {
                // On resume the queued tasks are posted, not run inline, in the order they were
                // queued. Tasks A then B give post(A), then post(B).
                for (int i = 0; i < pendingTasks.size(); i++) {
                    mainHandler.post(pendingTasks.get(i));
                }
                pendingTasks = null;
            }
        }
    }

    public DownloadManagerProxy getObserver() {
        return observer;
    }

    public void removeRenderView(VideoPlayerView renderView) {
        synchronized (renderViews) {
            renderViews.remove(renderView);
        }
    }

    public JSIIntfManager getIntfManager() {
        return intfManager;
    }

    public JSIMessageSubject getMessageSubject() {
        return messageSubject;
    }

    public FrameLayout getView() {
        return this.view;
    }

    public int getViewType() {
        return this.viewType;
    }

    public JSIEnhanceContext() {
    }

    @SuppressWarnings({ "unused", "UnusedReturnValue" })
    @Override@JavascriptInterface
    public void onPlatformCreate(Object... bundle) {
        // The parent runs first; bundle[0] must be the JSIEngineContext, which later context calls
        // use.
        super.onPlatformCreate(bundle);
        engineContext = (JSIEngineContext)bundle[0];
    }
}
