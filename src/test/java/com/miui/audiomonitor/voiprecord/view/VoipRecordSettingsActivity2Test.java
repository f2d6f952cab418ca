/*
 * Checks that the second settings page, reached through the privacy gate, saves its choices to the
 * shared "data" preferences once its switches and its single app entry are clicked. The privacy
 * answer is stored before the gate starts, so the gate is expected to start the second page at
 * once. The test replays that started intent to build the page. It then reads back the string
 * "true" under the open key, the always-on key and the package name.
 */
package com.miui.audiomonitor.voiprecord.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.miui.audiomonitor.R;
import com.miui.audiomonitor.VoipRecordSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class VoipRecordSettingsActivity2Test {
    @Test
    public void pageFromTheGateWritesTheKeysTheServiceReadsForTheInstalledApps() {
        Application app = RuntimeEnvironment.getApplication();
        // The region is set before either activity is built, so anything that reads it during
        // setup already sees CN.
        ShadowSystemProperties.override("ro.miui.region", "CN");
        // One added package with an icon gives the installed-app category exactly one entry, which
        // the count of 1 further down relies on.
        shadowOf(app.getPackageManager()).addPackage("com.tencent.mm");
        shadowOf(app.getPackageManager()).setApplicationIcon("com.tencent.mm", new ColorDrawable(Color.GREEN));

        // The privacy answer goes into the same "data" file the page writes to, and it must be
        // there before the gate is built. Otherwise getNextStartedActivity would have no intent to
        // replay.
        app.getSharedPreferences("data", 0).edit().putString(VoipRecordSettingsActivity.VOIP_PRIVACY, "accept").commit();
        VoipRecordSettingsActivity gate = Robolectric.buildActivity(VoipRecordSettingsActivity.class).setup().get();
        VoipRecordSettingsActivity2 activity = Robolectric.buildActivity(VoipRecordSettingsActivity2.class,
                shadowOf(gate).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.record_name), activity.getActionBar().getTitle());
        PreferenceFragmentCompat settings =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The app category is absent until the switches are turned on, so it is looked up only
        // after the two clicks below.
        assertNull(settings.findPreference("voip_app_key"));

        settings.findPreference("voip_open_key").performClick();
        settings.findPreference("voip_always_on_key").performClick();
        PreferenceCategory apps = settings.findPreference("voip_app_key");
        assertEquals(1, apps.getPreferenceCount());
        apps.getPreference(0).performClick();

        SharedPreferences data = app.getSharedPreferences("data", 0);
        assertEquals("true", data.getString("persist.sys.voip_record.open", ""));
        assertEquals("true", data.getString("persist.sys.voip_record.always_on", ""));
        assertEquals("true", data.getString("com.tencent.mm", ""));
    }
}
