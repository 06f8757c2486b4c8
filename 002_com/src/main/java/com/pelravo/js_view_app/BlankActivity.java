package com.pelravo.js_view_app;

import android.app.Activity;
import android.os.Bundle;

/**
 * An empty Activity that the overlay service starts to bring the app's task to the front before
 * it warm-loads a mini app; it closes at once.
 */
public class BlankActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing in onCreate means no window is shown, yet the task still comes to the front.
        finish();
    }
}
