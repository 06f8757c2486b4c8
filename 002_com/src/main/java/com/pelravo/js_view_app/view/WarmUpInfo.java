package com.pelravo.js_view_app.view;

/**
 * State of a mini app warmed up in JSViewParent's pool, under the id the JS side was given.
 */
public class WarmUpInfo {
    /**
     * The four flags are set one by one; nothing here keeps them exclusive of each other.
     */
    public boolean mWarmUpping;
    public boolean mWarmLoaded;
    public boolean mWarmUpFail;
    public boolean mWarmUpCancel;
    /**
     * null until a view item is set.
     */
    public JSViewItem mJSViewItem;

    public boolean isWarmUpping() {
        return mWarmUpping;
    }

    public void setWarmUpping(boolean warmUpping) {
        mWarmUpping = warmUpping;
    }

    public boolean isWarmLoaded() {
        return mWarmLoaded;
    }

    public void setWarmLoaded(boolean warmLoaded) {
        mWarmLoaded = warmLoaded;
    }

    public boolean isWarmUpFail() {
        return mWarmUpFail;
    }

    public void setWarmUpFail(boolean warmUpFail) {
        mWarmUpFail = warmUpFail;
    }

    public boolean isWarmUpCancel() {
        return mWarmUpCancel;
    }

    public void setWarmUpCancel(boolean warmUpCancel) {
        mWarmUpCancel = warmUpCancel;
    }

    public JSViewItem getJSViewItem() {
        return mJSViewItem;
    }

    public void setJSViewItem(JSViewItem jsViewItem) {
        mJSViewItem = jsViewItem;
    }
}
