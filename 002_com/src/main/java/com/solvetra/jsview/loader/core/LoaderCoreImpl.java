/*
 * Entry point through which the loader service reaches this core. It initializes the shared
 * singletons, wires one MessengerManager into both the async and the sync dispatcher, and maps
 * service lifecycle callbacks onto the self-termination timer. Client binders registered here
 * become the targets of acks and events. Reflective methods from an embedded SDK are handed on to
 * CoreManager.
 */
package com.solvetra.jsview.loader.core;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solvetra.data_collector_http.DataCollector;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.SystemInfo;
import com.solvetra.jsview.common_tools.TimeGapControl;
import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.proguard.annotation.DexExport;

import java.lang.reflect.Method;

@DexExport
public class LoaderCoreImpl {

  private static final String TAG = "LoaderCoreImpl";

  public Context context;
  public MessengerManager messengers;
  public AsyncCallDispatcher asyncDispatcher;
  public SyncCallDispatcher syncDispatcher;

  @DexExport
  public LoaderCoreImpl(Context context) {
    this.context = context;

    NetConnectionHelper.doInit(this.context);
    NetConnectionHelper.onResume();

    TimeOfWorld.init(this.context);

    IdleGuard.init();

    SelfTerminator.init(this.context);

    messengers = new MessengerManager();
    asyncDispatcher = new AsyncCallDispatcher(context, messengers);
    syncDispatcher = new SyncCallDispatcher(context, messengers);
    logVersion();
    initTelemetry();
  }

  @DexExport
  public void onTearDown() {
  }

  @DexExport
  public void onBind() {
    // A bound client keeps the process alive; the countdown stays cancelled until the next unbind.
    SelfTerminator.getInstance().pauseTimer();
  }

  @DexExport
  public void onRebind() {
    SelfTerminator.getInstance().pauseTimer();
  }

  @DexExport
  public void onUnbind() {
    // Restarts the 60 s countdown; termination still waits until IdleGuard reports idle.
    SelfTerminator.getInstance().resumeTimer();
  }

  @DexExport
  public void registerEventListener(String clientName, IBinder binder) {
    messengers.registerClient(clientName, binder);
  }

  @DexExport
  public void registerMethod(String name, Object object, Method method) {
    int purpose = -1;
    switch (name) {
      case "EmbeddedSdkGetVersion":
        purpose = 0;
        break;
      case "EmbeddedSdkExtract":
        purpose = 1;
        break;
    }
    switch (purpose) {
      case 0:
        CoreManager.registerEmbeddedSdk(CoreManager.kPurposeGetVersion, object, method);
        break;
      case 1:
        CoreManager.registerEmbeddedSdk(CoreManager.kPurposeExtractFiles, object, method);
        break;
      default:
        Log.e(TAG, "Error:registerMethod() unknown purpose:" + name);
        break;
    }
  }


  @DexExport
  public void asyncCall(String callId, Bundle params, String clientName, int callerSeq) {
    asyncDispatcher.callAsync(callId, params, clientName, callerSeq);
  }

  @DexExport
  public Bundle syncCall(String callId, Bundle params) {
    return syncDispatcher.handleSyncCall(callId, params);
  }

  private void logVersion() {
    Log.d(TAG, "LoaderCore: VerName=1.0.4321.110 VerCode=110");
  }

  private void initTelemetry() {
    // Failures here are only logged, so a telemetry problem does not stop the core from starting.
    try {
      TimeGapControl.init(context);
      DataCollector.getInstance().init(context, "jsview", SystemInfo.getWifiMac(context),
              SystemInfo.getWireMac(context), SystemInfo.getDeviceType(),
              SystemInfo.getNewUUID(context));
    } catch (Exception t) {
      Log.e(TAG, "init TimeGapControl error", t);
    }
  }
}
