/*
 * Drives the VoIP record gate activity through two flows. In the first, accepting the declaration
 * page stores consent and opens the settings page. In the second, a dialog opened with state and
 * pkg extras starts the recorder service with those extras. The gate must finish in both.
 */
package com.miui.audiomonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.miui.audiomonitor.host.Host;
import com.miui.audiomonitor.host.VoipRecordHost;
import com.miui.audiomonitor.voiprecord.MiuiVoipRecorderService;
import com.miui.audiomonitor.voiprecord.view.VoipRecordSettingsActivity2;
import com.miui.permcenter.permissions.SystemAppPermissionDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class VoipRecordSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Installs the host apps the gate sends intents to, so the declaration intent can resolve
        // to VoipRecordHost.DECLARE_PAGE.
        Host.installApps(app);
    }

    @Test
    public void consentOnTheDeclarationPageOpensTheSettingsPage() {
        // With the region set and the AI capability property false, the gate is expected to open
        // the declaration page for a result as soon as setup completes.
        ShadowSystemProperties.override("ro.miui.region", "CN");
        ShadowSystemProperties.override("soundrecorder.ai_capability", "false");
        VoipRecordSettingsActivity gate = Robolectric.buildActivity(VoipRecordSettingsActivity.class).setup().get();

        Intent declare = shadowOf(gate).getNextStartedActivityForResult().intent;
        assertEquals(VoipRecordHost.DECLARE_PAGE, app.getPackageManager().resolveActivity(declare, 0).getComponentInfo().getComponentName());
        // The declaration intent is replayed into a real activity instance so that its dialog can
        // be clicked and its result code read.
        ActivityController<SystemAppPermissionDialogActivity> page =
                Robolectric.buildActivity(SystemAppPermissionDialogActivity.class, new Intent(declare)).setup();
        click(AlertDialog.BUTTON_POSITIVE);
        // The page's result code is handed back to the gate by hand, under the same intent it was
        // started with.
        shadowOf(gate).receiveResult(declare, shadowOf(page.get()).getResultCode(), null);

        // Consent is stored as "accept" under VOIP_PRIVACY in the "data" preferences. Only then
        // does the settings page start and the gate finish.
        assertEquals("accept", app.getSharedPreferences("data", 0).getString(VoipRecordSettingsActivity.VOIP_PRIVACY, ""));
        assertEquals(VoipRecordSettingsActivity2.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void globalDialogStartsRecordingForTheToolbox() {
        // No property overrides here; state 6 and pkg are expected to reach the service start
        // unchanged, as the asserts below check.
        VoipRecordSettingsActivity gate = Robolectric.buildActivity(VoipRecordSettingsActivity.class,
                new Intent().putExtra("state", 6).putExtra("pkg", "com.whatsapp")).setup().get();

        assertEquals(app.getString(R.string.title_record_call), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MiuiVoipRecorderService.class.getName(), start.getComponent().getClassName());
        assertEquals(6, start.getIntExtra("state", 0));
        assertEquals("com.whatsapp", start.getStringExtra("pkg"));
        assertTrue(gate.isFinishing());
    }

    /**
     * Clicks the newest dialog's button, then runs pending main-looper tasks so that whatever the
     * click posts, such as starting an activity or service or finishing, is done before the
     * asserts.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
