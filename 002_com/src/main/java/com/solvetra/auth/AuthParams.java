/*
 * Plain mutable holder for the device and channel details passed to TVAuth.auth.
 */
package com.solvetra.auth;

import android.content.Context;

public class AuthParams {
    public Context context;
    public String mac;
    public String channel;
    public String imei;
    public String market;
    public String marketChild;
}
