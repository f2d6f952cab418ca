/*
 * A single JUnit method works as a launcher. It parses run.args into an Intent and run settings,
 * grants the manifest's permissions, installs the host apps and starts the chosen component. It
 * then loops for a wall-clock time, idling the main looper and scanning what the app started or
 * showed. Started components are held in mServices and mActivities, so later stop requests,
 * self-stops and nested startActivity calls can find them, and the Shown sets make report print
 * each dialog, window and notification once. At the end the topmost screen is drawn to a PNG.
 */
package com.miui.audiomonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part, for the start command (tools/run.sh): creates the Application from the manifest,
 * registers the other apps' stand-ins, delivers one intent to one component, starts the app's own
 * components that the app itself starts, runs the main looper for a while and prints what the app
 * showed. Not a test: it asserts nothing, and surefire's default includes do not pick it up.
 *
 * Arguments (system property run.args, separated by \u001f):
 *   activity|service|broadcast TARGET [--action A] [--es K V] [--ei K N] [--ez K B]
 *   [--prop KEY=VALUE] [--pref FILE:KEY=VALUE] [--seconds S] [--png FILE] [--dist-connect PEER [--dist-disconnect S]]
 * --dist-connect binds the started DistAudioService and connects the call's audio to the device
 * PEER (see DistHardwareHost.connect).
 * TARGET is a class name for activity and service (".x.Y" is relative to the app package) and an
 * action for broadcast. --pref puts a string into the app's shared preferences FILE before the
 * start, as the app's own settings would have left it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRun {
    /**
     * Keyed by class name in start order. The same key is used to start again, to stop and to find
     * the --dist-connect target, so one service class has at most one controller.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    /**
     * Every activity created, in order. The last one is what savePng draws when no dialog shows,
     * and each one is polled for the activities it starts.
     */
    private final List<Activity> mActivities = new ArrayList<>();
    private final Set<Dialog> mShownDialogs = new HashSet<>();
    private final Set<View> mShownWindows = new HashSet<>();
    /**
     * Keyed by identity hash, so the object, not its content, decides whether a notification was
     * already printed.
     */
    private final Set<Integer> mShownNotifications = new HashSet<>();
    private Application mApp;

    @Test
    public void run() throws Exception {
        // Android Log output goes to stdout next to the [host] lines.
        ShadowLog.stream = System.out;
        String[] args = System.getProperty("run.args", "").split("\u001f");
        if (args.length < 2) {
            throw new IllegalArgumentException("usage: activity|service|broadcast TARGET [options]");
        }
        mApp = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        double seconds = 3;
        String png = "target/run.png";
        String distPeer = null;
        double distDisconnect = 0;
        // Options start at index 2, after kind and target, and each case consumes its values by
        // advancing i.
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--action": intent.setAction(args[++i]); break;
                case "--es": intent.putExtra(args[++i], args[++i]); break;
                // The key comes from args[++i] and the value from the next slot, then i skips the
                // value. For example, "--ei count 5" puts the integer 5 under count and leaves i
                // on "5".
                case "--ei": intent.putExtra(args[++i], Integer.parseInt(args[i + 1])); i++; break;
                case "--ez": intent.putExtra(args[++i], Boolean.parseBoolean(args[i + 1])); i++; break;
                case "--prop": {
                    // Only the first '=' splits, so "a=b=c" sets a to "b=c".
                    String[] kv = args[++i].split("=", 2);
                    ShadowSystemProperties.override(kv[0], kv[1]);
                    break;
                }
                case "--pref": {
                    // The file name ends at the first ':' or '=' and the key at the next one, with
                    // at most three parts, so "prefs:mode=x:y" puts "x:y" under mode in prefs.
                    // commit writes before any component runs.
                    String[] fkv = args[++i].split("[:=]", 3);
                    mApp.getSharedPreferences(fkv[0], Context.MODE_PRIVATE).edit().putString(fkv[1], fkv[2]).commit();
                    break;
                }
                case "--seconds": seconds = Double.parseDouble(args[++i]); break;
                case "--png": png = args[++i]; break;
                case "--dist-connect": distPeer = args[++i]; break;
                case "--dist-disconnect": distDisconnect = Double.parseDouble(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        // A system app holds the permissions its manifest asks for from install on.
        shadowOf(mApp).grantPermissions(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // --prop values are already in place here, which matters because the install steps read
        // host.audio.in and host.audio.out. Running before the start also lets binds and lookups
        // made in onCreate find the host apps.
        Host.installApps(mApp);
        // In package p, ".ui.Main" becomes "p.ui.Main"; any other target is used as given.
        String target = args[1].startsWith(".") ? mApp.getPackageName() + args[1] : args[1];
        switch (args[0]) {
            case "activity": intent.setClassName(mApp, target); startActivity(intent); break;
            case "service": intent.setClassName(mApp, target); startService(intent); break;
            // For broadcast the target is the action, replacing any --action.
            case "broadcast": intent.setAction(target); mApp.sendBroadcast(intent); break;
            default: throw new IllegalArgumentException("unknown kind " + args[0]);
        }
        if (distPeer != null) {
            // The lookup uses the target class name, so this needs a service target started above.
            // The live service object is passed, not a binding.
            DistHardwareHost.connect(mServices.get(target).get(), distPeer, distDisconnect);
        }
        // Each pass idles the looper 50 ms of shadow time and sleeps 50 ms of real time, so the
        // default 3 s allows at most 60 passes and app timers advance about as fast as the clock.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverStarted();
            report();
            Thread.sleep(50);
        }
        // Drawn after the loop, so the picture shows the final state.
        savePng(png);
        System.out.println("[host] end of run");
    }

    /** Starts the app's own components that the app asked for; other apps' intents are printed. */
    private void deliverStarted() {
        Intent i;
        // Every startService intent is printed. Only those with an explicit component in this
        // app's package are actually started.
        while ((i = shadowOf(mApp).getNextStartedService()) != null) {
            System.out.println("[host] startService " + i);
            if (isOwn(i)) {
                startService(i);
            }
        }
        // A stop whose class was never started, or belongs to another app, finds no controller and
        // is ignored.
        while ((i = shadowOf(mApp).getNextStoppedService()) != null) {
            System.out.println("[host] stopService " + i);
            stop(i.getComponent());
        }
        // Iterates over a copy because stop removes entries from mServices.
        for (ServiceController<? extends Service> c : new ArrayList<>(mServices.values())) {
            if (shadowOf(c.get()).isStoppedBySelf()) {
                System.out.println("[host] stopSelf " + c.get().getClass().getName());
                stop(new ComponentName(mApp, c.get().getClass()));
            }
        }
        // A snapshot of the activities plus the application, since startActivity below appends to
        // mActivities. Activities created during this pass are polled on the next one.
        List<Context> starters = new ArrayList<>(mActivities);
        starters.add(mApp);
        for (Context c : starters) {
            Intent started;
            while ((started = c instanceof Activity ? shadowOf((Activity) c).getNextStartedActivity()
                    : shadowOf((Application) c).getNextStartedActivity()) != null) {
                System.out.println("[host] startActivity " + started);
                if (isOwn(started)) {
                    startActivity(started);
                }
            }
        }
    }

    private boolean isOwn(Intent i) {
        ComponentName c = i.getComponent();
        // Implicit intents have no component, so they count as foreign: printed, never started.
        return c != null && mApp.getPackageName().equals(c.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            ServiceController<? extends Service> c = mServices.get(name);
            // Starting a class again reuses its controller and only delivers another
            // onStartCommand, so onCreate runs once per class until it is stopped. The startId
            // passed is the number of services held, for example 2 when this is the second
            // service.
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                mServices.put(name, c);
            }
            c.withIntent(intent).startCommand(0, mServices.size());
        } catch (ClassNotFoundException e) {
            // A class missing from the classpath is logged and skipped, and the run goes on.
            System.out.println("[host] no such service " + name);
        }
    }

    private void stop(ComponentName component) {
        // A null component or a class that was never started leaves nothing to destroy.
        ServiceController<? extends Service> c = component == null ? null : mServices.remove(component.getClassName());
        if (c != null) {
            c.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup goes through create, start, resume and visible, so the window has views for
            // report and savePng.
            mActivities.add(Robolectric.buildActivity(cls, intent).setup().get());
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no such activity " + intent.getComponent());
        }
    }

    private void report() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // add returns false for a dialog already printed, so each dialog appears once across
            // all passes.
            if (mShownDialogs.add(d)) {
                StringBuilder sb = new StringBuilder("[host] dialog");
                if (d instanceof AlertDialog) {
                    AlertDialog a = (AlertDialog) d;
                    sb.append(" title=\"").append(shadowOf(a).getTitle()).append('"');
                    sb.append(" message=\"").append(shadowOf(a).getMessage()).append('"');
                    // Only the positive and negative buttons are printed, and only when they have
                    // text.
                    for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                        Button b = a.getButton(which);
                        if (b != null && b.getText().length() > 0) {
                            sb.append(" button=\"").append(b.getText()).append('"');
                        }
                    }
                } else {
                    sb.append(' ').append(d.getClass().getName());
                }
                System.out.println(sb);
            }
        }
        WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
        // Views added directly through the WindowManager, such as overlays, as held by
        // Robolectric's window manager shadow.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (mShownWindows.add(v)) {
                System.out.println("[host] window " + v.getClass().getName() + " " + v.getLayoutParams());
            }
        }
        NotificationManager nm = mApp.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // A missing title or text is printed as "null".
            if (mShownNotifications.add(System.identityHashCode(n))) {
                System.out.println("[host] notification channel=" + n.getChannelId()
                        + " title=\"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" text=\"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
        }
    }

    /** Draws the topmost dialog, else the last activity, into a PNG. */
    private void savePng(String file) throws Exception {
        View root = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is still showing; otherwise the last activity is
        // drawn.
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
        } else if (!mActivities.isEmpty()) {
            root = mActivities.get(mActivities.size() - 1).getWindow().getDecorView();
        }
        // A view that was never laid out has zero size, and a bitmap cannot have zero dimensions,
        // so nothing is written and no "saved" line appears.
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The class-level NATIVE graphics mode is what makes this draw produce real pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] saved " + file);
    }
}
