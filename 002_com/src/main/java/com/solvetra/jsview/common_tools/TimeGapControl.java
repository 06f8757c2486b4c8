/*
 * Declares the two rate-limited items of this service, one with a ten-minute gap and one with a
 * three-minute gap, each allowing one retry. It registers them once under the JsViewService group
 * and hands ifOutGap on to the base.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;

import java.util.HashMap;

public class TimeGapControl extends TimeGapControlBase
{
    public final static String JSVIEW_START_LOG = "JsViewStartLog";
    public final static String JSVIEW_AUTHORITY = "JsViewAuthority";

    public static boolean sInited = false;

    //All the managed items will be here
    public static final HashMap<String, GapStatus> sManagedItems = new HashMap<String/*KEY*/, GapStatus>() {{
        put(JSVIEW_START_LOG, new GapStatus(10 * 60 * 1000, 1));
        put(JSVIEW_AUTHORITY, new GapStatus(3 * 60 * 1000, 1));
    }};

    public static void init(Context ct) {

        if(!sInited) {
            TimeGapControlBase.init(ct, "JsViewService", sManagedItems);
            sInited = true;
        }
    }
    public static boolean ifOutGap(String key) {

        return TimeGapControlBase.ifOutGap(key);
    }
}
