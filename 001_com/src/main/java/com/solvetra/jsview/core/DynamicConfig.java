/*
 * Exposes key-map and data-domain settings to JavaScript, each call forwarding to the JsViewToken
 * handed over through attachHost. attachHost must run before any exposed call, since runtime stays
 * null until then.
 */
package com.solvetra.jsview.core;

import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsview.core.internal.JsViewToken;

public class DynamicConfig extends JSIExtraAdvance {

    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }

    /**
     * Set by RuntimeUtils.performLinkingJsiEnhance through attachHost.
     */
    private JsViewToken runtime;

    public void attachHost(JsViewToken host){
        runtime=host;
    }

    @JavascriptInterface
    public void addKeysMap(String name){
        runtime.getCore().jsKeyCode().addKeyMap(name);
    }

    @JavascriptInterface
    public void removeKeyMap(int id){
        runtime.getCore().jsKeyCode().removeKeyMap(id);
    }

    @JavascriptInterface
    public void setDataDomain(String domain){
        runtime.setDataDomain(domain);
    }


}
