/*
 * Abstract holder for the Context and a services flag that a view is configured with. Window width
 * and height default to 0 and popupGainFocus does nothing until a subclass overrides them, while
 * finish must be implemented.
 */
package com.pelravo.js_view_app.view;

import android.content.Context;

public abstract class JSViewParams {

    public Context mContext;
    public boolean mIsServices;

    public JSViewParams(Context context, boolean isServices){
        mContext = context;
        mIsServices = isServices;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isServices() {
        return mIsServices;
    }

    public void setIsServices(boolean isServices){
        mIsServices = isServices;
    }

    public int getWindowWidth(){
        return 0;
    }

    public int getWindowHeight(){
        return 0;
    }

    public void popupGainFocus(){}

    public abstract void finish();
}
