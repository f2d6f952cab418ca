/*
 * Drives the first time the assistant page's main switch is turned on, which asks for the
 * microphone. The click starts a permission page for a result, and the test builds that page from
 * the same intent. It then accepts the page's dialog and hands the page's result code back to the
 * assistant. Only after that round trip is the always-on switch clicked. The test then checks both
 * "data" preferences and the global always-on setting.
 */
package com.miui.audiomonitor.voiprecord.voipAssistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceFragmentCompat;

import com.miui.audiomonitor.host.Host;
import com.miui.permcenter.permissions.SystemAppPermissionDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VoipAssistantActivityTest {
    @Test
    public void firstSwitchOnAsksForTheMicrophoneThenStoresTheRules() {
        Application app = RuntimeEnvironment.getApplication();
        Host.installApps(app);
        VoipAssistantActivity activity = Robolectric.buildActivity(VoipAssistantActivity.class).setup().get();
        PreferenceFragmentCompat settings =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        settings.findPreference("voip_assistant_open_key").performClick();
        // The request intent is kept so the same one can both build the permission page and be
        // matched when the result is returned.
        Intent declare = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<SystemAppPermissionDialogActivity> page =
                Robolectric.buildActivity(SystemAppPermissionDialogActivity.class, new Intent(declare)).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's handler finish and set the page's
        // result before the code is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The assistant receives exactly the result code the permission page produced, under the
        // intent it started, and no data.
        shadowOf(activity).receiveResult(declare, shadowOf(page.get()).getResultCode(), null);
        settings.findPreference("voip_record_always_on_key").performClick();

        assertEquals("true", app.getSharedPreferences("data", 0).getString("persist.sys.voip_record.open", ""));
        assertEquals("true", app.getSharedPreferences("data", 0).getString("persist.sys.voip_record.always_on", ""));
        // The always-on choice must also reach the global setting as the integer 1; 0 is the
        // default when it is missing.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "persist.sys.voip_record.always_on", 0));
    }
}
