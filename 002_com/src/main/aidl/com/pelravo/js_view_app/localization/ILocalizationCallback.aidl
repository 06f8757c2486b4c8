package com.pelravo.js_view_app.localization;

import android.os.Bundle;

// Answer of JSLocalizationService: the MiniAppParams bundle of the localized JS, or null.
interface ILocalizationCallback {
    void onResult(in Bundle params);
}
