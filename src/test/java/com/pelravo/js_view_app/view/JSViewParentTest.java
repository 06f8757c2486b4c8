package com.pelravo.js_view_app.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelravo.js_view_app.CoreLoadTest;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.bean.MiniAppParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSViewParentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MiniAppParams params(String url) {
        MiniAppParams params = new MiniAppParams();
        params.setUrl(url);
        // Both loads ask for range "810883", the version the first onCoreReady reports.
        params.setCoreVersionRange("810883");
        return params;
    }

    @Test
    public void anAppWaitingForItsCoreAfterAnotherOneHasLoadedStillHearsTheCore() throws Exception {
        // a fresh app process, offline, where no core is loaded yet
        new CoreLoadTest().setUp();
        JSViewParent parent = new JSViewParent(app);
        parent.loadParams(params("http://127.0.0.1:1/first.jsv.js"));
        // A load before any core is ready registers the parent's listener with the core manager.
        assertTrue(JSViewCoreManager.getInstance().mListeners.contains(parent.mCoreLoadingStateListener));

        // the core manager tells the parent its core is ready, and the first app goes on loading
        parent.mCoreLoadingStateListener.onCoreReady("810883", 3, 0);
        // a later core failure, with no app pending, is only logged
        parent.mCoreLoadingStateListener.onCoreFail("811000", "failed");

        // This load comes after the ready and fail callbacks. It must be parked in
        // mLoadAppWhenCoreReady, and the listener must still be registered, or this app would
        // never hear its core.
        parent.loadParams(params("http://127.0.0.1:1/second.jsv.js"));
        assertEquals("http://127.0.0.1:1/second.jsv.js", parent.mLoadAppWhenCoreReady.getParams().getUrl());
        assertNotNull(parent.mCoreLoadingStateListener);
        assertTrue(JSViewCoreManager.getInstance().mListeners.contains(parent.mCoreLoadingStateListener));
    }
}
