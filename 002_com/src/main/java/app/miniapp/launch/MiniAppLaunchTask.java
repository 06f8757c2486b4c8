/*
 * Runnable that hands its captured MiniAppParams to MainPageProxy.access$900, with the holder's
 * this$0 as the proxy instance, so the call happens on whichever thread runs this task.
 */
package app.miniapp.launch;

import com.pelravo.js_view_app.MainPageProxy;
import com.pelravo.js_view_app.MainPageProxy$MiniAppParamsCallback;
import com.pelravo.js_view_app.bean.MiniAppParams;

public class MiniAppLaunchTask implements Runnable {
    public final MainPageProxy$MiniAppParamsCallback holder;
    public final MiniAppParams params;

    public MiniAppLaunchTask(MainPageProxy$MiniAppParamsCallback holder, MiniAppParams params) {
        this.holder = holder;
        this.params = params;
    }

    @Override
    public void run() {
        MainPageProxy.access$900(this.holder.this$0, this.params);
    }
}
