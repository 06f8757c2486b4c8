/*
 * Broadcasts a context reset to wildcard "*" listeners as a Bundle with act "reset" and the old
 * context id; when no "*" listener exists, nothing is dispatched.
 */
package com.solvetra.jsview.core;

import android.os.Bundle;

import com.solvetra.jsi.WildcardEventPump;

/**
 * Context resestNotifier for jsi context.
 *
 */
public class ContextResetNotifier extends WildcardEventPump {

    public void notifyReset(int oldContextId){

        if(this.hasListeners("*")){

            Bundle notifyInfo = new Bundle();

            notifyInfo.putString("act", "reset");
            notifyInfo.putInt("contextId", oldContextId);

            dispatch("*", notifyInfo);

        }






    }

}
