/*
 * Gives the run a foreground activity. install puts a home component on top, and bringToFront
 * replaces it, writing the same component to ActivityManager's running tasks and to ProcessManager
 * so the two never disagree.
 */
package com.miui.audiomonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;

import java.util.Collections;

import miui.process.ProcessManager;

/**
 * The device's foreground as the sensor monitor reads it: a device always has a top task, here the
 * home screen, which ActivityManager's running tasks and the ProcessManager stand-in both report.
 * {@link #bringToFront} is how a run or test moves another app's activity in front.
 */
public final class SensorMonitorHost {
    public static final ComponentName HOME = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");

    private SensorMonitorHost() {
    }

    public static void install(Application app) {
        bringToFront(app, HOME);
    }

    public static void bringToFront(Application app, ComponentName activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity;
        // A singleton list makes the new activity the only task; the previous top is dropped, not
        // pushed below.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        ProcessManager.setForegroundActivity(activity);
    }
}
