/*
 * Checks HSApplication.onConfigurationChanged: for French and en_US it starts nothing, and for
 * English and Chinese it starts WebViewActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.jalvora.h304.service;

import android.content.Intent;
import android.content.res.Configuration;

import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.ui.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageSwitchTest {

    /** English or Chinese relaunches the launcher activity; another locale (also en_US) does not. */
    @Test
    public void englishOrChineseRelaunchesTheLauncher() {
        HSApplication app = (HSApplication) RuntimeEnvironment.getApplication();
        // A copy of the current configuration, so that each loop changes only the locale.
        Configuration config = new Configuration(app.getResources().getConfiguration());

        // Locale.US shares English's language but must not relaunch, so matching on language alone
        // would fail here.
        for (Locale other : new Locale[]{Locale.FRENCH, Locale.US}) {
            config.setLocale(other);
            app.onConfigurationChanged(config);
            // Null means that this locale change started no activity.
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        for (Locale locale : new Locale[]{Locale.ENGLISH, Locale.CHINESE}) {
            config.setLocale(locale);
            app.onConfigurationChanged(config);
            Intent relaunch = shadowOf(app).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), relaunch.getComponent().getClassName());
            // Masking checks only that CLEAR_TOP is set, whatever other flags the intent carries.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    }
}
