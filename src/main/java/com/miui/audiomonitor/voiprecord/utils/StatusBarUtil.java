/*
 * Puts two tappable entries into the MIUI status bar and takes them off again: a call-assistant
 * button with a fixed title, and a recording button with a caller-supplied title and an icon. Each
 * entry is a MiuiStatusBarState stored under a flag string. It holds one RemoteViews for the
 * standard bar and one for the mini bar, and tapping either view opens VoipDialogActivity. Each
 * create method pairs with a remove method through its flag, and every method gets its Context
 * from AudiomonitorApplication.
 */
package com.miui.audiomonitor.voiprecord.utils;

import android.app.MiuiStatusBarManager;
import android.app.MiuiStatusBarState;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import com.miui.audiomonitor.AudiomonitorApplication;
import com.miui.audiomonitor.R;
import com.miui.audiomonitor.voiprecord.voipAssistant.VoipDialogActivity;

public class StatusBarUtil {
    private static final String TAG = "StatusBarUtil";
    /**
     * Color.parseColor reads this eight-digit form as alpha, red, green, blue, and the same color
     * fills both the standard and mini views of each button.
     */
    public static final String BACKGROUND_COLOR = "#FF44C318";

    /**
     * These are the keys under which each state is applied and later cleared, so a button's create
     * and remove methods must use the same one.
     */
    private static final String FLAG_ASSISTANT = "assistant";
    private static final String FLAG_RECODING = "recoding";
    /**
     * This is only a base: the buttons use 11 and 12. Their PendingIntents wrap equal intents, so
     * the different request codes keep them distinct, and FLAG_UPDATE_CURRENT on one does not
     * overwrite the other.
     */
    private static final int REQUEST_CODE = 10;

    private StatusBarUtil() {
    }
    public static void createCallAssistantButton() {
        Log.i(TAG,"create status bar button");
        Context context = AudiomonitorApplication.getAppContext();
        Intent intent = new Intent(context, VoipDialogActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        REQUEST_CODE + 1,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The standard and mini views are built separately but share the same PendingIntent, so a
        // tap on either layout opens the same activity.
        MiuiStatusBarState.StandardViewBuilder standardViewBuilder = new MiuiStatusBarState.StandardViewBuilder(context);
        standardViewBuilder.setPendingIntent(pendingIntent);
        RemoteViews remoteViewsStandardMode =
                standardViewBuilder
                        .setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))
                        .setTitle(context.getResources().getString(R.string.call_assistant))
                        .build();
        MiuiStatusBarState.MiniStateViewBuilder miniStateViewBuilder = new MiuiStatusBarState.MiniStateViewBuilder(context);
        miniStateViewBuilder.setPendingIntent(pendingIntent);
        RemoteViews remoteViewsMiniMode =
                miniStateViewBuilder
                        .setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))
                        .setTitle(context.getResources().getString(R.string.call_assistant))
                        .build();

        MiuiStatusBarState state =
                new MiuiStatusBarState(
                        FLAG_ASSISTANT,
                        remoteViewsStandardMode,
                        remoteViewsMiniMode,
                        1);
        MiuiStatusBarManager.applyState(context, state);
    }
    public static void removeCallAssistantButton() {
        Log.i(TAG,"remove status bar button");
        MiuiStatusBarManager.clearState(AudiomonitorApplication.getAppContext(), FLAG_ASSISTANT);
    }
    /**
     * Builds the same way as the call-assistant button, but uses its own key and request code, the
     * given title and an added app icon.
     */
    public static void createRecordingButton(String title) {
        Context context = AudiomonitorApplication.getAppContext();
        Intent intent = new Intent(context, VoipDialogActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        REQUEST_CODE + 2,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        MiuiStatusBarState.StandardViewBuilder standardViewBuilder = new MiuiStatusBarState.StandardViewBuilder(context);
        standardViewBuilder.setPendingIntent(pendingIntent);
        RemoteViews remoteViewsStandardMode =
                standardViewBuilder
                        .setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))
                        .setAppIcon(R.drawable.ic_unionmic)
                        .setTitle(title)
                        .build();
        MiuiStatusBarState.MiniStateViewBuilder miniStateViewBuilder = new MiuiStatusBarState.MiniStateViewBuilder(context);
        miniStateViewBuilder.setPendingIntent(pendingIntent);
        RemoteViews remoteViewsMiniMode =
                miniStateViewBuilder
                        .setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))
                        .setAppIcon(R.drawable.ic_unionmic)
                        .setTitle(title)
                        .build();
        MiuiStatusBarState state =
                new MiuiStatusBarState(
                        FLAG_RECODING,
                        remoteViewsStandardMode,
                        remoteViewsMiniMode,
                        1);
        MiuiStatusBarManager.applyState(context, state);
    }

    /**
     * Clears only the recording state; an applied call-assistant state stays until
     * removeCallAssistantButton runs.
     */
    public static void removeRecordingButton() {
        MiuiStatusBarManager.clearState(AudiomonitorApplication.getAppContext(), FLAG_RECODING);
    }
}
