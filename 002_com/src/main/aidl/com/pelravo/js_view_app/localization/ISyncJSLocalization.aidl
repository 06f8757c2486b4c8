package com.pelravo.js_view_app.localization;

import com.pelravo.js_view_app.localization.ILocalizationCallback;

// Binder of JSLocalizationService.
interface ISyncJSLocalization {
    void getParamsWithLocalization(String cfgUrl, String appName, ILocalizationCallback callback);
    void doDownload(String appName);
}
