package com.solvetra.jsview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.WeakHashMap;

/**
 * Licence check of the host package. The authority data the host hands in (setLocalAuthorityData)
 * counts only once it is verified, and verifying it needs the maker's authority service, which this
 * project does not hold. So no data is verified: the state handed to each view is failed, with no
 * rules, and no extra info is given out.
 */
class AuthorityChecker {
    private static final String TAG = "AuthorityChecker";
    private static final String SP_NAME = "JsViewAuthority";

    /** saveAuthorityData's result for data that is not verified; 1 would mean verified. */
    static final int STATE_FAILED = 0;

    private final Handler mainHandler;
    /**
     * Weak keys let a dropped JsView be collected even without unregisterView.
     */
    private final WeakHashMap<JsView, JsViewCoreProxy> views = new WeakHashMap<>();

    AuthorityChecker(Context context, Handler mainHandler, SdkLoader sdkLoader) {
        this.mainHandler = mainHandler;
    }

    /**
     * Counts the starts of this package.
     */
    static void recordStartCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Starts from 0 and is kept in the JsViewAuthority preferences; apply() writes
        // asynchronously.
        sp.edit().putInt("startCount", sp.getInt("startCount", 0) + 1).apply();
    }

    /**
     * Takes the authority data of the host; it can not be verified, see the class comment.
     */
    void startAuthority(String data, boolean force) {
        Log.w(TAG, "authority data can not be verified, state failed");
        // data and force are ignored; every registered view is told the failed state again, on the
        // main handler.
        mainHandler.post(this::applyToViews);
    }

    /**
     * Extra info of verified authority data; there is none.
     */
    String getLocalInfo() {
        return null;
    }

    void registerView(JsView view, JsViewCoreProxy proxy) {
        views.put(view, proxy);
        // A new view gets the failed state at once, without waiting for startAuthority.
        proxy.saveAuthorityData(STATE_FAILED, null);
    }

    void unregisterView(JsView view) {
        views.remove(view);
    }

    private void applyToViews() {
        for (JsViewCoreProxy proxy : views.values()) {
            proxy.saveAuthorityData(STATE_FAILED, null);
        }
    }
}
