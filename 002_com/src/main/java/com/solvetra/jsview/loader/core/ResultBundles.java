package com.solvetra.jsview.loader.core;

import android.os.Bundle;

/**
 * Builds the reply of a loader call in the form LoaderClient.AckInfo reads.
 */
public class ResultBundles {
  public static Bundle build(int status, Bundle data) {
    Bundle ack = new Bundle();
    // Key names must match what LoaderClient.AckInfo reads; data may be null.
    ack.putInt("ack_status", status);
    ack.putBundle("ack_data", data);
    return ack;
  }
}
