package com.solvetra.accountpay;

public final class R {
}
