package com.solvetra.auth;

/**
 * Device authorization provider plugged into SeldaNixTVAuth.
 */
public interface TVAuth {
    void auth(AuthParams params, AuthCallback callback);
    void appEnd(int endType);
}
