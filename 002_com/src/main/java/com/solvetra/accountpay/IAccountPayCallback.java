/*
 * Receives the outcome of an IAccountPay call: a Bundle on success, or a message and code on
 * failure.
 */
package com.solvetra.accountpay;

import android.os.Bundle;

public interface IAccountPayCallback {
    void onCallback(Bundle data);
    void onFail(String msg, int code);
}
