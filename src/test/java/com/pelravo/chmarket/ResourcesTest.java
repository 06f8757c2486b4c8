package com.pelravo.chmarket;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on Robolectric so resources resolve from the app's generated R class without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void stringIsReadByTheNumberItsRHolds() {
        Context context = RuntimeEnvironment.getApplication();
        // The literal must equal what R.string.app_name holds in this build, so any change to the
        // resources that shifts the id breaks this line.
        assertEquals(context.getString(R.string.app_name), context.getString(2131296256));
        assertEquals("app_name", context.getResources().getResourceEntryName(R.string.app_name));
    }
}
