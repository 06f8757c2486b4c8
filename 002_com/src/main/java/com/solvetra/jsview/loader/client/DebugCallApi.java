/*
 * Self-test helpers that exercise a connected LoaderClient with a sync call, an async call and an
 * event round trip. Each logs whether the reply matches what the other side is expected to send
 * back. Replies are read from a Bundle keyed by argument index as the strings "0", "1" and "2".
 */
package com.solvetra.jsview.loader.client;

import android.os.SystemClock;
import android.util.Log;

import com.solvetra.jsview.loader.intf.LoaderCommon;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

public abstract class DebugCallApi {
    public static final String TAG = "DebugCallApi";

    /**
     * Expects the echoed argument at "0", "msg0" at "1" and 1.0 at "2"; a non-success status or
     * any mismatch logs the same error.
     */
    public static void testSyncApi(LoaderClient clientInst, String argVal) {
        LoaderClient.AckInfo ack = clientInst.syncCall(
                "testCommand", ParamsBuilder.build(argVal));
        if (ack.status == LoaderCommon.ACK_INFO_STATUS_SUCCESS) {
            Log.d(TAG, "Result origin_arg=" + ack.data.getString("0") +
                    " ack_arg1=" + ack.data.getString("1") +
                    " ack_arg2=" + ack.data.getFloat("2"));

            if (ack.data.getString("0").equals(argVal) &&
                    ack.data.getString("1").equals("msg0") &&
                    ack.data.getFloat("2") == 1) {
                Log.d(TAG, "Sync call with correct result");
                return;
            }
            Log.e(TAG, "Sync call with incorrect result!");
        } else {
            Log.e(TAG, "Sync call with incorrect result!");
        }
    }

    public static void testAsyncApi(LoaderClient clientInst, String argVal) {
        // Measured from just before the call, so the logged cost includes the IPC in both
        // directions and the wait for the reply message.
        long startTime = SystemClock.elapsedRealtime();
        clientInst.asyncCall("testCommandAsync",
                ParamsBuilder.build(argVal),
                ack -> {
                    long endTime = SystemClock.elapsedRealtime();
                    Log.d(TAG, "async call cost=" + (endTime - startTime));

                    if (ack.status == LoaderCommon.ACK_INFO_STATUS_SUCCESS) {
                        Log.d(TAG, "Result origin_arg=" + ack.data.getString("0") +
                                " ack_arg1=" + ack.data.getString("1") +
                                " ack_arg2=" + ack.data.getFloat("2"));

                        // The async variant expects "msg1" and 2.0 instead.
                        if (ack.data.getString("0").equals(argVal) &&
                                ack.data.getString("1").equals("msg1") &&
                                ack.data.getFloat("2") == 2) {
                            Log.d(TAG, "Async call with correct result");
                        } else {
                            Log.e(TAG, "Async call with incorrect result!");
                        }
                    } else {
                        Log.e(TAG, "Async call with incorrect result!");
                    }
                });
    }

    public static void testEventFire(LoaderClient clientInst, String evtName, String argVal) {
        // Replaces any existing global listener on the client, so events meant for other listeners
        // are judged here too.
        clientInst.setGlobalEventListener((name, data) -> {
            Log.d(TAG, "Receiver event name=" + name + " arg0=" + data.getString("0"));
            if (name.equals(evtName) && data.getString("0").equals(argVal)) {
                Log.d(TAG, "Trigger event fire success");
            } else {
                Log.e(TAG, "Trigger event fire failed");
            }
        });
        // The event is requested by a sync call whose own ack is ignored; success is judged only
        // when the event reaches the listener.
        clientInst.syncCall("testCommandRequestEvent", ParamsBuilder.build(evtName, argVal));
    }
}
