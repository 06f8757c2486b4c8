package com.solvetra.jsview;

import android.content.Context;

import com.solvetra.jsview.common_tools.DebugLog;
import com.solvetra.jsview.common_tools.TimeGapControl;

/**
 * Reports a core launch to the debug log collector, at most once per JSVIEW_START_LOG gap.
 */
class BiReporter {
    static void reportLaunch(Context context, String loadedVersion, String requestedVersion) {
        // With sStopDuplicateBI set, no launch is reported and no thread is started.
        if (InternalCommandHandler.sStopDuplicateBI) {
            return;
        }
        new Thread(() -> {
            // The gap runs from the last emitted report, since the time is recorded only after
            // emit.
            if (!TimeGapControl.ifOutGap(TimeGapControl.JSVIEW_START_LOG)) {
                return;
            }
            DebugLog log = new DebugLog("JsViewLaunch", true, context);
            log.put(DebugLog.P_package, context.getPackageName());
            log.put(DebugLog.P_dexVersion, loadedVersion);
            log.put("requestVersion", requestedVersion);
            log.emit();
            TimeGapControl.recordTime(TimeGapControl.JSVIEW_START_LOG);
        }).start();
    }
}
