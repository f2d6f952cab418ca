/*
 * Installs the sound recorder package's parts into the Robolectric application. Both content
 * providers are created under their authorities, and the consent activity is registered with an
 * intent filter. The record service is registered with a binder taken from one created instance,
 * so every bind to RECORD_SERVICE shares that instance.
 */
package com.miui.audiomonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.soundrecorder.AIRecordProvider;
import com.android.soundrecorder.CloudServicesProvider;
import com.android.soundrecorder.RequestCtaActivity;
import com.android.soundrecorder.ai.airecorder.AIRecordService;

import org.robolectric.Robolectric;

/**
 * SoundRecorder (com.android.soundrecorder) as if installed on the device: its two providers, its
 * consent page and its AI record service (stand-ins under stubs/java/com/android/soundrecorder).
 */
public final class SoundRecorderHost {
    public static final String PACKAGE = "com.android.soundrecorder";
    public static final ComponentName RECORD_SERVICE =
            new ComponentName(PACKAGE, AIRecordService.class.getName());

    private SoundRecorderHost() {
    }

    public static void install(Application app) {
        // Creating with the authority registers the provider, so ContentResolver calls on that
        // authority reach this instance.
        Robolectric.buildContentProvider(AIRecordProvider.class).create(AIRecordProvider.AUTHORITY);
        Robolectric.buildContentProvider(CloudServicesProvider.class).create(CloudServicesProvider.AUTHORITY);
        ComponentName cta = new ComponentName(PACKAGE, RequestCtaActivity.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cta);
        IntentFilter filter = new IntentFilter(RequestCtaActivity.ACTION);
        // Implicit activity starts only match filters that include CATEGORY_DEFAULT, so the filter
        // needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cta, filter);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(RECORD_SERVICE);
        // Registered by component, so any bind intent naming RECORD_SERVICE gets this binder,
        // whatever its action.
        shadowOf(app).setComponentNameAndServiceForBindService(RECORD_SERVICE,
                Robolectric.buildService(AIRecordService.class).create().get().onBind(new Intent()));
    }
}
