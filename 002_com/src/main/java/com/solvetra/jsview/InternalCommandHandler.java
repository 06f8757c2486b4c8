/*
 * Applies internal commands passed as a Bundle whose "id" string selects the action, and records
 * their effects in static flags that other code can read.
 */
package com.solvetra.jsview;

import android.os.Bundle;
import android.util.Log;

public abstract class InternalCommandHandler {

    //  some configurations
    public static boolean sProductOfSeldaNixInner = false;
    /**
     * Set by the SDBI command; neither flag is reset anywhere in this class.
     */
    public static boolean sStopDuplicateBI = false;

    /**
     * Unknown ids are ignored. A missing id makes the String switch throw NullPointerException.
     */
    public static void request(Bundle options) {
        String id = options.getString("id");
        Log.d("InternalCommand", "request command id=" + id);
        switch (id) {
            case "SJWDI":
            {
                //  do specific JsWebview core
                if (!options.containsKey("systemJsDir") || !options.containsKey("v8Dir") || !options.containsKey("forgeDir")) {
                    throw new RuntimeException("Fatal: parameter not enough");
                }
                String sysJsDir = options.getString("systemJsDir");
                String v8Dir = options.getString("v8Dir");
                String forgeDir = options.getString("forgeDir");
                String coreVersion = options.getString("coreVersion");
                // coreVersion is optional and may be null; the dex path and odex arguments are
                // passed as null.
                JsView.specificJsViewCoreInfo(coreVersion, null, null, forgeDir, v8Dir, sysJsDir);
                sProductOfSeldaNixInner = true;
                break;
            }
            case "SDBI":
            {
                sStopDuplicateBI = true;
                break;
            }
        }
    }

}
