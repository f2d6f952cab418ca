/*
 * Service that disables sensor access for monitored recording packages while a game is in the
 * foreground, and restores it otherwise. It keeps two sets of active packages. Monitored packages
 * currently recording come from the audio recording callback and from start intents. Foreground
 * games come from the process foreground listener and from start intents. After either set
 * changes, updateAppsDisableState compares them with the packages already disabled and calls
 * SensorManager methods, looked up by name through reflection, to disable or re-enable each
 * package. The service stops itself once no monitored package is recording, and teardown
 * re-enables every package it disabled.
 */
package com.miui.audiomonitor.sensormonitor;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.MiuiMultiWindowAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;
import miui.process.ProcessManager;

public class ProximitySensorMonitorService extends Service {
    public static final String TAG = "ProximitySensorMonitorService";
    Context mContext;
    private SensorManager mSensorManager;
    private AudioManager mAudioManager;
    /**
     * Packages this service has disabled; it mirrors the reflective calls so a package is disabled
     * or re-enabled at most once per change.
     */
    private Set<String> mSensorDisabledApps;
    /**
     * Monitored packages seen recording, with no duplicates because addActiveVoipPackage checks
     * before adding.
     */
    private List<String> mVoipActivePkgs;
    /**
     * Foreground packages judged to be games; only a non-empty list lets packages be disabled.
     */
    private List<String> mForeActivePkgs;
    /**
     * Fixed list of five watched packages; isVoipPackage and isForePackage both return false while
     * it is null or empty.
     */
    private List<String> mVoipMonitorPkgs;
    private Messenger mMessenger;
    private AudioManager.AudioRecordingCallback mAudioRecordingCallback = new AudioManager.AudioRecordingCallback() {
        @Override
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
            // Rebuilt from scratch on each callback, so a package that stopped recording drops
            // out; configs from monitored A and unmonitored B give [A].
            List<String> currActiveVoipPkgs = new ArrayList<>();
            for (int i = 0; i < configs.size(); i++) {
                AudioRecordingConfiguration configuration = configs.get(i);
                String pkg = configuration.getClientPackageName();
                if (isVoipPackage(pkg)) {
                    currActiveVoipPkgs.add(pkg);
                }
            }

            // The foreground listener below runs on a binder thread, so the lists change under the
            // service's lock.
            synchronized (ProximitySensorMonitorService.this) {
                removeAllActiveVoipPackage();
                for (String pkg : currActiveVoipPkgs) {
                    addActiveVoipPackage(pkg);
                }

                updateAppsDisableState();
            }

            // Stopping leads to onDestroy, which unregisters both listeners and re-enables every
            // disabled package.
            if (currActiveVoipPkgs.isEmpty()) {
                stopSelf();
            }
        }
    };

    private IForegroundInfoListener.Stub mForeListener = new IForegroundInfoListener.Stub() {
        @Override
        public void onForegroundInfoChanged(ForegroundInfo foregroundInfo) throws RemoteException {
            String lastForePkgName = foregroundInfo.mLastForegroundPackageName;
            String curForePkgName = foregroundInfo.mForegroundPackageName;

            // When the new foreground is a game app, the previous one has left the front and is
            // removed as well.
            synchronized (ProximitySensorMonitorService.this) {
                // Example: moving from game G to game H removes G and adds H. Moving from G to a
                // non-game app only removes G, which can empty the list and re-enable all
                // packages.
                if (isForePackage(curForePkgName)) {
                    removeActiveForePackage(lastForePkgName);
                    addActiveForePackage(curForePkgName);
                    updateAppsDisableState();
                } else if (isForePackage(lastForePkgName)) {
                    removeActiveForePackage(lastForePkgName);
                    updateAppsDisableState();
                }
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // The binding intent is read like a start intent, so binding also records the package and
        // the current game state.
        doStartFromIntent(intent);
        mMessenger = new Messenger(new IncomingHandler(this));
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "start service");
        mContext = getApplicationContext();
        mSensorManager = (SensorManager) getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        mAudioManager = (AudioManager) getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);

        // Without either manager, the lists and listeners are never set up and the service stops.
        if (mSensorManager == null || mAudioManager == null) {
            Log.e(TAG, "start service failed");
            stopSelf();
        } else {
            initializeMonitorPackages();
            registerListeners();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        doStartFromIntent(intent);
        // Not sticky: if the process is killed, the system does not recreate the service until a
        // new start intent arrives.
        return Service.START_NOT_STICKY;
    }

    public void addActiveVoipPackage(String pkg) {
        if (isVoipPackage(pkg)) {
            if (!mVoipActivePkgs.contains(pkg)) {
                mVoipActivePkgs.add(pkg);
            }
        }
    }

    public void addActiveForePackage(String pkg) {
        if (isForePackage(pkg)) {
            if (!mForeActivePkgs.contains(pkg)) {
                mForeActivePkgs.add(pkg);
            }
        }
    }

    public void removeActiveVoipPackage(String pkg) {
        if (mVoipActivePkgs != null) {
            mVoipActivePkgs.remove(pkg);
        }
    }

    public void removeActiveForePackage(String pkg) {
        mForeActivePkgs.remove(pkg);
    }

    /**
     * Holds the same service lock the two listeners take, so intent handling does not interleave
     * with their list updates.
     */
    private synchronized void doStartFromIntent(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "doStartFromIntent: intent is null");
            return;
        }
        String pkg = intent.getStringExtra("pkg");
        int state = intent.getIntExtra("state", 0);
        // Only state 3 with a package marks it active; a missing state defaults to 0 and is
        // ignored, and addActiveVoipPackage drops unmonitored packages.
        if (pkg != null && state == 3) {
            addActiveVoipPackage(pkg);
        }

        // The top task is checked too, so a game already in front when the service starts is
        // counted without waiting for a foreground change.
        String runningForePkg = getRunningForePkgName();
        if (isForePackage(runningForePkg)) {
            addActiveForePackage(runningForePkg);
        }

        updateAppsDisableState();
    }

    private void removeAllActiveVoipPackage() {
        if (mVoipActivePkgs != null) {
            mVoipActivePkgs.clear();
        }
    }

    private String getRunningForePkgName() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the top one, and takes the package of its top activity.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        return runningTaskInfos.get(0).topActivity.getPackageName();
    }

    private int registerListeners() {
        if (mAudioManager == null) {
            return -1;
        }

        // Both listeners stay registered until unregisterListeners runs from onDestroy.
        mAudioManager.registerAudioRecordingCallback(mAudioRecordingCallback, null);
        ProcessManager.registerForegroundInfoListener(mForeListener);

        return 0;
    }

    private int unregisterListeners() {
        if (mAudioManager == null) {
            return -1;
        }

        mAudioManager.unregisterAudioRecordingCallback(mAudioRecordingCallback);
        ProcessManager.unregisterForegroundInfoListener(mForeListener);

        return 0;
    }

    private void initializeMonitorPackages() {
        mVoipMonitorPkgs = new ArrayList<>();
        mVoipMonitorPkgs.add("com.tencent.mm");
        mVoipMonitorPkgs.add("com.ss.android.lark");
        mVoipMonitorPkgs.add("com.tencent.mobileqq");
        mVoipMonitorPkgs.add("com.tencent.wework");
        mVoipMonitorPkgs.add("com.tencent.tim");

        mSensorDisabledApps = new HashSet<>();
        mVoipActivePkgs = new ArrayList<>();
        mForeActivePkgs = new ArrayList<>();
    }

    private boolean isVoipPackage(String pkg) {
        if (mVoipMonitorPkgs != null && !mVoipMonitorPkgs.isEmpty()) {
            return mVoipMonitorPkgs.contains(pkg);
        }
        return false;
    }

    /**
     * The watched-package list only gates whether any check runs; the result depends on the game
     * tests alone.
     */
    private boolean isForePackage(String pkg) {
        if (mVoipMonitorPkgs == null || mVoipMonitorPkgs.isEmpty()) {
            return false;
        }

        return isGameApp(pkg) ||
                MiuiMultiWindowAdapter.isInTopGameList(pkg);
    }

    private boolean isGameApp(String pkg) {
        PackageManager packageManager = mContext.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = packageManager.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        // Either the game flag or the game category is enough; a package that is not installed
        // fails the lookup and returns false.
        return (ai.flags & ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME
                || ai.category == ApplicationInfo.CATEGORY_GAME;
    }

    /**
     * Worked example with a game in front: disabled {A, B} and active [B, C] re-enable A and
     * disable C, leaving B untouched. With no game in front, every disabled package is re-enabled.
     * Callers in this class hold the service lock.
     */
    public void updateAppsDisableState() {
        boolean isSensorMonitorEnable = !mForeActivePkgs.isEmpty();
        if (isSensorMonitorEnable) {
            // disable sensor for apps
            // remove disable sensor for apps no in use
            List<String> pkgsToRemove = new ArrayList<>();
            for (String pkg : mSensorDisabledApps) {
                if (!mVoipActivePkgs.contains(pkg)) {
                    pkgsToRemove.add(pkg);
                }
            }
            doDisableApps(pkgsToRemove, false);
            doDisableApps(mVoipActivePkgs, true);
        } else {
            // remove disable sensor for all apps
            removeAllDisabledApps();
        }
    }

    private synchronized void removeAllDisabledApps() {
        // Copied for the same reason: doDisableApps removes entries from the set it would
        // otherwise be iterating.
        doDisableApps(new ArrayList<>(mSensorDisabledApps), false);
    }

    /**
     * Skips packages already in the requested state, so repeated calls change nothing. It returns
     * -1 only without a sensor manager, and 0 otherwise, even when a reflective call failed.
     */
    private int doDisableApps(List<String> apps, boolean flag) {
        if (mSensorManager == null) {
            return -1;
        }

        for (String app : apps) {
            if (flag) {
                if (mSensorDisabledApps.contains(app)) {
                    continue;
                }
                Log.i(TAG, "setSensorDisableApp " + app);
                invoke(mSensorManager, "setSensorDisableApp", app);
                mSensorDisabledApps.add(app);
            } else {
                if (!mSensorDisabledApps.contains(app)) {
                    continue;
                }
                Log.i(TAG, "removeSensorDisableApp " + app);
                invoke(mSensorManager, "removeSensorDisableApp", app);
                mSensorDisabledApps.remove(app);
            }
        }
        return 0;
    }

    /**
     * Finds only methods declared directly on the object's runtime class, not inherited ones. On
     * any failure, including a null argument, it logs and returns null.
     */
    private static Object invoke(Object obj, String methodName, Object... values) {
        try {
            final Class clazz = obj.getClass();
            Method method;
            if (values == null) {
                method = clazz.getDeclaredMethod(methodName, new Class[]{null});
                method.setAccessible(true);
                return method.invoke(obj);
            } else {
                final Class<?>[] argsClass = new Class[values.length];

                for (int i = 0; i < values.length; i++) {
                    // Boxed Integer, Boolean and Float map to primitive types so methods taking
                    // int, boolean or float match. Every other argument uses its exact runtime
                    // class, so a String argument matches only a String parameter.
                    if (values[i] instanceof Integer) {
                        argsClass[i] = Integer.TYPE;
                    } else if (values[i] instanceof Boolean) {
                        argsClass[i] = Boolean.TYPE;
                    } else if (values[i] instanceof Float) {
                        argsClass[i] = Float.TYPE;
                    } else {
                        argsClass[i] = values[i].getClass();
                    }
                }
                method = clazz.getDeclaredMethod(methodName, argsClass);
                method.setAccessible(true);
                return method.invoke(obj, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "getDeclaredMethod " + methodName + " failed");
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "stop service");
        // Listeners are unregistered first, then every package still disabled is re-enabled.
        unregisterListeners();
        removeAllDisabledApps();
    }

    static class IncomingHandler extends Handler {
        private Context mContext;
        IncomingHandler(Context context) {
            // Keeps the application context rather than a reference to the service itself.
            mContext = context.getApplicationContext();
        }
        @Override
        public void handleMessage(Message msg) {
        }
    }

}
