package com.pelravo.js_view_app.view;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * The startup screen (layout jsv_layout_default_startup) shown over the mini app while it loads,
 * with the app's startup video when it names one; hidden once the app has loaded or failed.
 */
public class DefaultStartupRenderer implements MiniAppObserver {
    public final ViewGroup mContainer;
    public final JSViewParent mJSViewParent;
    public final View mPageLoad;
    public final VideoView mVideoView;

    /**
     * The startup view is added at once; the video plays only when params name a startup video,
     * otherwise the VideoView is left as inflated.
     */
    public DefaultStartupRenderer(ViewGroup container, JSViewParent jsViewParent, MiniAppParams params) {
        mContainer = container;
        mJSViewParent = jsViewParent;
        mPageLoad = LayoutInflater.from(container.getContext()).inflate(R.layout.jsv_layout_default_startup, container, false);
        mVideoView = (VideoView) mPageLoad.findViewById(R.id.PageLoadVideo);
        container.addView(mPageLoad);
        if (params != null && !TextUtils.isEmpty(params.getStartupVideo())) {
            mVideoView.setVideoURI(Uri.parse(params.getStartupVideo()));
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.start();
        }
        mContainer.setVisibility(View.VISIBLE);
    }

    /**
     * False after hideStartup, which both removes the view and hides the container.
     */
    public boolean isShowing() {
        return mContainer.getVisibility() == View.VISIBLE && mPageLoad.getParent() != null;
    }

    public void hideStartup() {
        stopLoading();
        mContainer.removeView(mPageLoad);
        mContainer.setVisibility(View.GONE);
    }

    public void stopLoading() {
        mVideoView.stopPlayback();
    }

    public void pause() {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    public void resume() {
        // Restarts only while the startup screen is up and a video was made visible, so a resume
        // after hiding does nothing.
        if (isShowing() && mVideoView.getVisibility() == View.VISIBLE) {
            mVideoView.start();
        }
    }

    @Override
    public void onMiniAppStartLoad(MiniApp miniapp) {
        // Re-adds the view after an earlier hide, so a reload shows the screen again without
        // adding it twice.
        if (mPageLoad.getParent() == null) {
            mContainer.addView(mPageLoad);
        }
        mContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMiniAppLoadProgress(MiniApp miniapp, int progress) {
    }

    @Override
    public void onMiniAppLoadSuccess(MiniApp miniapp) {
        hideStartup();
    }

    @Override
    public void onMiniAppLoadFail(MiniApp miniapp, int errorCode) {
        hideStartup();
    }
}
