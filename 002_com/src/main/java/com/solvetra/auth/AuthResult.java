package com.solvetra.auth;

/**
 * Result of an auth request, handed to AuthCallback.onAuthResult.
 */
public class AuthResult {
    /**
     * Public and set through setResultCode; there is no getter.
     */
    public int resultCode;

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
