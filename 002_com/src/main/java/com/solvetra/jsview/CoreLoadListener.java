/*
 * Feeds core download events into a slot and its callback holder: the first core info reported is
 * stored in the slot, while progress and failures are passed on under the core name given at
 * construction.
 */
package com.solvetra.jsview;

import android.util.Log;

class CoreLoadListener implements CoreSyncManager.CoreListener {
    private final CoreSlot slot;
    private final CoreSlot.CallbackHolder callback;
    private final String coreName;

    CoreLoadListener(CoreSlot slot, CoreSlot.CallbackHolder cb, String coreName) {
        this.slot = slot;
        this.callback = cb;
        this.coreName = coreName;
    }

    @Override
    public void onInfoReady(CoreSyncManager.CoreInfo ci) {
        // Only the first info is kept, so a later report with another version is logged and
        // ignored and the slot's version never changes once set.
        if (slot.getCoreInfo() != null) {
            Log.e("SdkLoader", "WARNING: CoreInfo is ready(version:" + slot.getCoreInfo().version + "), can't reset to new version " + ci.version);
        } else {
            slot.fulfillCoreInfo(ci);
        }
    }

    @Override
    public void onStatus(int stepMax, int stepNow, int downTotal, int downNow, String info) {
        if (callback != null) {
            callback.notifyProgress(coreName, stepMax, stepNow, downTotal, downNow, info);
        }
    }

    @Override
    public void onFailed(String errorMessage) {
        if (callback != null) {
            callback.notifyFailed(coreName, errorMessage);
        }
    }
}
