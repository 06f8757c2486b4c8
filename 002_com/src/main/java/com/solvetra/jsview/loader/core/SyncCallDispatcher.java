/*
 * Handles blocking loader calls on the caller's thread: it maps each call id to a handler and
 * returns a ResultBundles ack. A SyncApi locker is held for the whole call so the process is not
 * judged idle mid-call. The finally block releases the locker even when a handler throws, and the
 * exception then reaches the caller.
 */
package com.solvetra.jsview.loader.core;

import android.content.Context;
import android.os.Bundle;

import com.solvetra.jsview.loader.intf.LoaderCommon;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

public class SyncCallDispatcher {

  public MessengerManager messengers;

  public SyncCallDispatcher(Context context, MessengerManager messengers) {
    this.messengers = messengers;
  }

  public Bundle handleSyncCall(String callId, Bundle params) {
    Bundle ack = null;
    IdleGuard.IdleLocker locker = IdleGuard.getInstance().createLocker("SyncApi");
    try {
      int purpose = -1;
      switch (callId) {
        case "testCommand":
          purpose = 0;
          break;
        case "testCommandRequestEvent":
          purpose = 1;
          break;
        case "EnableDebugFlags":
          purpose = 2;
          break;
      }
      switch (purpose) {
        case 0:
          ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_SUCCESS,
              ParamsBuilder.build(params.getString("0"), "msg0", 1.0f));
          break;
        case 1:
          // For testCommandRequestEvent, key "0" names the event and key "1" is wrapped as its
          // params; the event is sent to every registered client before the ack returns.
          Bundle bundle = ParamsBuilder.build(params.getString("1"));
          messengers.fireEvent(params.getString("0"), bundle);
          ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_SUCCESS, null);
          break;
        case 2:
          CoreManager.setDebugFlags(params.getString("0"));
          ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_SUCCESS, null);
          break;
        default:
          // Unknown ids return NOT_SUPPORT rather than throwing.
          ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_NOT_SUPPORT, null);
          break;
      }
    } finally {
      locker.release();

    }
    return ack;
  }
}
