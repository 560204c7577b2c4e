/*
 * Runs the OpenSettings plug-in under Robolectric. Open must start the system app-details screen
 * for the package of the context it was given, and CanAccessCamera must follow whether the CAMERA
 * permission is granted.
 */
package ca.velmenia.opensettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenSettingsTest {

    @Test
    public void openStartsTheAppDetailsSettingsOfTheApp() {
        // Unity hands the plug-in its current activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Instance() is fetched again in each test, so each test sets its own context before
        // calling anything.
        OpenSettings.Instance().SetContext(activity);

        OpenSettings.Instance().Open();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI is the package scheme followed by the activity's own package name, which
        // the next assertion pins.
        assertEquals("package:com.velmenia.mcu", started.getDataString());
        assertEquals("com.velmenia.mcu", activity.getPackageName());
    }

    @Test
    public void canAccessCameraFollowsTheCameraPermission() {
        Application application = RuntimeEnvironment.getApplication();
        OpenSettings settings = OpenSettings.Instance();
        settings.SetContext(application);
        assertFalse(settings.CanAccessCamera());

        // Robolectric starts the application with no runtime permissions, so only this grant flips
        // the answer.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

        assertTrue(settings.CanAccessCamera());
    }
}
