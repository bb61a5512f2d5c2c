/*
 * Checks that a fresh launch, followed by Start.launch through every screen that finishes and
 * starts another, ends on HSDeviceAddChooseActivity and shows the text V1.0.1 among its visible
 * views.
 */
package com.jalvora.h304;

import android.app.Activity;

import com.jalvora.h304.ui.activities.HSDeviceAddChooseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallShowsTheAddDeviceChooserWithTheVersion() {
        Activity shown = Start.launch();
        assertEquals(HSDeviceAddChooseActivity.class, shown.getClass());
        // The whole screen description is the failure message, so a miss prints every visible
        // text.
        assertTrue(Start.describe(shown), Start.describe(shown).contains("V1.0.1"));
    }
}
