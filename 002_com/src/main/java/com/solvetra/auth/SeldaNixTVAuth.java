/*
 * Shared TVAuth front, reached through getInstance, that forwards auth and appEnd to a provider
 * installed with setTVAuth. Until a provider is installed, auth answers immediately with an
 * AuthResult whose result code is 0, and appEnd does nothing.
 */
package com.solvetra.auth;

import android.util.Log;

public class SeldaNixTVAuth implements TVAuth {
    public static final String TAG = "SeldaNixTVAuth";
    static {
        try {
            Class.forName("");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, e.toString());
        }
    }

    public static SeldaNixTVAuth sInstance = null;
    public TVAuth mTVAuth;

    /**
     * Creates the shared instance lazily; the synchronized modifier keeps two concurrent first
     * calls from creating two instances.
     */
    public synchronized static SeldaNixTVAuth getInstance() {
        if (sInstance == null) {
            sInstance = new SeldaNixTVAuth();
        }
        return sInstance;
    }

    public boolean hasAuth() {
        return mTVAuth != null;
    }

    public void setTVAuth(TVAuth tvAuth) {
        mTVAuth = tvAuth;
    }

    @Override
    public void auth(AuthParams params, AuthCallback callback) {
        if (hasAuth()) {
            mTVAuth.auth(params, callback);
        } else {
            AuthResult authResult = new AuthResult();
            authResult.setResultCode(0);
            callback.onAuthResult(authResult);
        }
    }

    @Override
    public void appEnd(int endType) {
        if (hasAuth()) {
            mTVAuth.appEnd(endType);
        }
    }
}
