/*
 * Declares one callback that takes an Intent and answers with a boolean.
 */
package com.pelravo.js_view_app;

import android.content.Intent;

public interface StartUpHook {

    public boolean onStartNativeActivity(Intent intent);

}
