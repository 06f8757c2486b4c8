/*
 * Receives the AuthResult of a TVAuth.auth request, including SeldaNixTVAuth's fallback result.
 */
package com.solvetra.auth;

public interface AuthCallback {
    void onAuthResult(AuthResult err);
}
