package com.pelravo.js_view_app.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelravo.chmarket.R;
import com.pelravo.js_view_app.JSViewCoreManager;

/**
 * Shows a core's download progress (layout jsv_activity_upgrade_download) in the given frame while
 * JSViewCoreManager fetches it, and takes it away when the core is ready or has failed.
 */
public class DefaultCoreLoadProgress implements JSViewCoreManager.CoreLoadingStateListener {
    public final FrameLayout mFrame;
    public View mProgressView;
    public ProgressBar mProgressBar;
    public TextView mProcessText;

    public DefaultCoreLoadProgress(FrameLayout frame) {
        mFrame = frame;
    }

    /**
     * Inflates once and reuses the view, so repeated progress calls never stack copies; the frame
     * is made visible each time.
     */
    private void show() {
        if (mProgressView == null) {
            mProgressView = LayoutInflater.from(mFrame.getContext()).inflate(R.layout.jsv_activity_upgrade_download, mFrame, false);
            mProgressBar = (ProgressBar) mProgressView.findViewById(R.id.downloading_progress_bar);
            mProcessText = (TextView) mProgressView.findViewById(R.id.tv_process);
            mFrame.addView(mProgressView);
        }
        mFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Only the inflated view is removed; the frame's visibility is left as it is.
     */
    private void hide() {
        if (mProgressView != null) {
            mFrame.removeView(mProgressView);
            mProgressView = null;
        }
    }

    @Override
    public void onCoreStartLoad(String coreVersionRange) {
        show();
    }

    @Override
    public void onProgress(String coreVersionRange, int progress, int step, int total, int result, String errMsg) {
        // show() here too, so progress that comes without onCoreStartLoad still has views to fill.
        show();
        mProgressBar.setProgress(progress);
        mProcessText.setText(progress + "%");
    }

    @Override
    public void onCoreReady(String coreVersionRange, int readyLevel, int loadResult) {
        hide();
    }

    @Override
    public void onCoreFail(String coreVersionRange, String result) {
        hide();
    }
}
