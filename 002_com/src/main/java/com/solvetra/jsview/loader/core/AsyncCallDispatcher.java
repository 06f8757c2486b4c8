/*
 * Runs each asynchronous loader call on its own background thread, chooses a handler by call id,
 * and sends the result to the calling client as an ack on the main thread. callAsync starts the
 * thread. dispatchCall does the work while an IdleGuard locker keeps the service from counting as
 * idle. finishCall is posted to the main-looper handler; it sends the ack through the shared
 * MessengerManager and only then releases the locker. While a core is being requested, download
 * progress is turned into CoreDownload events, which are also sent from the main thread.
 */
package com.solvetra.jsview.loader.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.jsview.loader.coreupdater.CoreUpdater;
import com.solvetra.jsview.loader.intf.LoaderCommon;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

public class AsyncCallDispatcher {

  /**
   * Bound to the main looper, so acks and download events from this class reach MessengerManager
   * on the main thread, whichever worker thread produced them.
   */
  public Handler handler;
  public MessengerManager messengers;
  public Context context;

  public AsyncCallDispatcher(Context context, MessengerManager messengers) {
    handler = new Handler(Looper.getMainLooper());
    this.messengers = messengers;
    this.context = context;
  }

  /**
   * Returns at once; the caller's seq and client name travel with the request so the later ack can
   * be matched to this call.
   */
  public void callAsync(String callId, Bundle params, String clientName, int callerSeq) {
    Thread t = new Thread(
        () -> {
          runCall(callId, params, clientName, callerSeq);
        }
    );
    t.start();
  }

  private void runCall(String callId, Bundle params, String clientName, int callerSeq) {
    dispatchCall(callId, params, clientName, callerSeq);
  }

  private void dispatchCall(String callId, Bundle params, String clientName, int callerSeq) {
    CallRequest req = new CallRequest(callId, clientName, callerSeq);
    IdleGuard.IdleLocker locker = null;
    // WaitServiceIdle takes no locker: holding one would keep the locker list non-empty, and its
    // own waitForIdle could then never return.
    if (!callId.equals("WaitServiceIdle")) {
      locker = IdleGuard.getInstance().createLocker("AsyncApi");
    }
    Bundle ack = null;
    int purpose = -1;
    switch (callId) {
      case "testCommandAsync":
        purpose = 0;
        break;
      case "WaitServiceIdle":
        purpose = 1;
        break;
      case "HoldService":
        purpose = 2;
        break;
      case "RequestRemoteJsvCoreV3":
        purpose = 3;
        break;
      case "UpdateCoreUseTimeStamp":
        purpose = 4;
        break;
    }
    switch (purpose) {
      case 0:
        // Synchronizing on a string literal uses the interned instance, so concurrent calls with
        // the same id run one at a time while different ids still run in parallel.
        synchronized ("testCommandAsync") {
          ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_SUCCESS,
              ParamsBuilder.build(params.getString("0"), "msg1", 2.0f));
        }
        break;
      case 1:
        synchronized ("WaitServiceIdle") {
          // Blocks while any locker is held, then waits 25 s and checks again, then waits 5 s
          // more, so the ack comes only after two idle checks have passed.
          IdleGuard.getInstance().waitForIdle();
          SystemClock.sleep(25000);
          IdleGuard.getInstance().waitForIdle();
          SystemClock.sleep(5000);
          ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_SUCCESS, new Bundle());
        }
        break;
      case 2:
        synchronized ("HoldService") {
          // Key "0" gives the hold time in milliseconds, 1000 if absent; the locker taken above
          // keeps the service non-idle for that long.
          SystemClock.sleep(params.getInt("0", 1000));
          ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_SUCCESS, new Bundle());
        }
        break;
      case 3:
        synchronized ("RequestRemoteJsvCoreV3") {
          CoreUpdater.CoreDownloadCallback callback = createDownloadCallback();
          Bundle reqRet = CoreManager.requestCore(context, params.getString("0"),
              params.getString("1"), params.getString("2", null), params.getString("3", null),
              callback);
          // requestCore returns null when neither the embedded SDK nor the remote download yields
          // a core, or when no v8 library revision can be parsed; that becomes a FAILED ack.
          if (reqRet != null) {
            ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_SUCCESS, reqRet);
          } else {
            ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_FAILED, null);
          }
        }
        break;
      case 4:
        // Waits up to 15000 ms for the world clock to become ready before reading it; this case is
        // not synchronized, so several timestamp updates can run at once.
        TimeOfWorld.waitForTimeReady(15000);
        long now = TimeOfWorld.getTimeMs();
        CoreUpdater.getInstance()
            .updateCoreUseTimeStamp(context, now, params.getString("0"), params.getString("1"));
        ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_SUCCESS, new Bundle());
        break;
      default:
        // ACK_INFO_STATUS_NOT_SUPPORT marks an unknown call id; ACK_INFO_STATUS_FAILED means the
        // core request failed.
        ack = ResultBundles.build(LoaderCommon.ACK_INFO_STATUS_NOT_SUPPORT, null);
        break;
    }
    Bundle finalAck = ack;
    IdleGuard.IdleLocker finalLocker = locker;
    // The copies are effectively final so the lambda can capture them; the ack is sent before the
    // locker is released, so the service is not judged idle while a reply is pending.
    handler.post(
        () -> finishCall(req, finalAck, finalLocker)
    );
  }

  private void finishCall(CallRequest req, Bundle ack, IdleGuard.IdleLocker locker) {
    messengers.sendAck(req, ack);
    if (locker != null) {
      locker.release();
    }
  }

  /**
   * Each progress report from the updater is forwarded to reportDownloadProgress on whatever
   * thread the updater calls it from.
   */
  private CoreUpdater.CoreDownloadCallback createDownloadCallback() {
    return (stepMax, stepNow, downtotal, downnow, info) -> reportDownloadProgress(stepMax, stepNow,
        downtotal, downnow, info);
  }

  private void reportDownloadProgress(int stepMax, int stepNow, long downtotal, long downnow,
      String info) {
    // Builds the FormatRev 1 progress payload, with byte counts stored as int, and posts it so the
    // event fires on the main thread.
    Bundle args = new Bundle();
    args.putInt("FormatRev", 1);
    args.putInt("StepMax", stepMax);
    args.putInt("StepNow", stepNow);
    args.putInt("DownTotal", (int) downtotal);
    args.putInt("DownNow", (int) downnow);
    args.putString("Info", info);
    handler.post(
        () -> fireDownloadEvent(args)
    );
  }

  private void fireDownloadEvent(Bundle args) {
    messengers.fireEvent("CoreDownload", args);
  }

  /**
   * Identifies one async call for its ack: id and seq are echoed back to the client named by
   * clientName.
   */
  public static class CallRequest {

    public String id;
    public String clientName;
    public int seq;

    public CallRequest(String callId, String clientName, int seq) {
      this.id = callId;
      this.clientName = clientName;
      this.seq = seq;
    }
  }
}
