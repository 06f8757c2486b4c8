/*
 * Turns a back-key action code into a wildcard "*" dispatch whose Bundle carries reason "backKey"
 * and a comment of "keyDown" or "keyUp"; nothing is built or sent while no "*" listener is
 * registered.
 */
package com.solvetra.jsview.core;

import android.os.Bundle;
import android.util.Log;

import com.solvetra.jsi.WildcardEventPump;

public class BackKeyNotifier extends WildcardEventPump {
	
	public void notifyBackKey(int action) {
		Log.d("UnhandledExit", ("onUnhandledBackKeyEvent happen..."));
        String statuMsg;
        // Only 0 means "keyDown"; 1, negatives and every other value become "keyUp".
        if(action==0)
        	statuMsg = "keyDown";
        else 
        	statuMsg = "keyUp";
        
        if (hasListeners("*")) {
            Bundle notifyInfo = new Bundle();
            notifyInfo.putString("reason", "backKey");
            notifyInfo.putString("comment", statuMsg);
            dispatch("*", notifyInfo);
        }
	}

}
