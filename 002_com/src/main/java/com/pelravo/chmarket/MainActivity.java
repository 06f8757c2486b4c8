package com.pelravo.chmarket;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.MainPageProxy;
import com.pelravo.js_view_app.SubPageActivity;

/**
 * The launcher: shows the mini app named by the Intent (jsvappid://, jsvhttp://, jsvconfig:// or
 * the APPID / URL extras), or the default app.
 */
public class MainActivity extends SubPageActivity {

    @Override
    public void onMainPageProxyCreate(MainPageProxy mainPageProxy) {
        // Passes the application context, so the instance does not hold this Activity.
        JSViewApp.getInstance().init(getApplicationContext());
    }
}
