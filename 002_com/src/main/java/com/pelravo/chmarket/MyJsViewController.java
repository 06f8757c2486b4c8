package com.pelravo.chmarket;

import android.content.Context;
import android.content.Intent;

import com.pelravo.js_view_app.DefaultJSViewController;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewParent;

/**
 * The page controller of the overlay service: a mini app opened "in a new tab" is started as the
 * given Activity, with its parameters as the Intent's extras.
 */
public class MyJsViewController extends DefaultJSViewController {
    public Class<?> mNewTabClass;

    public MyJsViewController(JSViewParent jsViewParent) {
        super(jsViewParent);
    }

    public void setNewTabClass(Class<?> newTabClass) {
        mNewTabClass = newTabClass;
    }

    @Override
    public boolean openMiniAppInNewTab(MiniAppParams miniAppParams) {
        // Without a class set, returns false like the default controller and opens no new tab.
        if (mNewTabClass == null) {
            return false;
        }
        Context context = mJSViewParent.getContext();
        Intent intent = new Intent(context, mNewTabClass);
        // The mini app's parameters travel as the Intent's extras from MiniAppParams.toBundle.
        intent.putExtras(miniAppParams.toBundle());
        // Required because the context may be the overlay service rather than an Activity.
        // Starting an Activity from a non-Activity context needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
