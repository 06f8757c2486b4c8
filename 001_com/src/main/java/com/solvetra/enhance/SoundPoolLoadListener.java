/*
 * Receives load-complete events from the ChannelHost and, under the JSISoundPool's functionLock,
 * calls and then removes the callback registered for that sample id, passing the id and status.
 */
package com.solvetra.enhance;

import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import app.media.ChannelHost;

class SoundPoolLoadListener implements ChannelHost.Listener {

    final JSISoundPool soundPool;

    SoundPoolLoadListener(JSISoundPool sp) {
        soundPool = sp;
    }

    @Override
    public void onLoadComplete(ChannelHost soundPool, int sampleId, int status) {
        Log.d("JSISoundPool", "load complete " + sampleId + " " + status);

        // The parameter soundPool shadows the field, so this.soundPool is the JSISoundPool; ids
        // with no registered callback are ignored.
        synchronized (this.soundPool.functionLock) {
            if (this.soundPool.functions.containsKey(sampleId)) {
                this.soundPool.invokeFunction(true,
                        (AbstractLayer.Extra.Function) this.soundPool.functions.get(Integer.valueOf(sampleId)), Integer.valueOf(sampleId), Integer.valueOf(status));
                this.soundPool.functions.remove(Integer.valueOf(sampleId));
            }
        }
    }
}
