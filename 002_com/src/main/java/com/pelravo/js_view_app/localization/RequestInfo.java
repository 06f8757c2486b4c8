/*
 * Plain holder grouping an app name, its config URL and a callback.
 */
package com.pelravo.js_view_app.localization;

public class RequestInfo {
    public String appName;
    public String cfgUrl;
    public ILocalizationCallback callback;
}
