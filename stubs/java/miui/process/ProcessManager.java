/*
 * Stand-in for the MIUI framework's ProcessManager (a system service). It keeps the registered
 * listeners; the host reports the activity now in front with setForegroundActivity, and the
 * listeners hear of the change as the system would tell them.
 */
package miui.process;

import android.content.ComponentName;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProcessManager {
    private static final List<IForegroundInfoListener> sForegroundListeners = new CopyOnWriteArrayList<>();
    /** Each activity listener with the packages and activities it watches. */
    private static final Map<IActivityChangeListener, List<?>[]> sActivityListeners = new ConcurrentHashMap<>();
    private static ComponentName sForeground;

    private ProcessManager() {
    }

    public static void registerForegroundInfoListener(IForegroundInfoListener listener) {
        sForegroundListeners.add(listener);
    }

    public static void unregisterForegroundInfoListener(IForegroundInfoListener listener) {
        sForegroundListeners.remove(listener);
    }

    public static void registerActivityChangeListener(List<String> targetPackages,
            List<String> targetActivities, IActivityChangeListener listener) {
        sActivityListeners.put(listener, new List<?>[]{targetPackages, targetActivities});
    }

    public static void unregisterActivityChanageListener(IActivityChangeListener listener) {
        sActivityListeners.remove(listener);
    }

    /** Host side: the activity that is now in front. A listener that fails is dropped. */
    public static synchronized void setForegroundActivity(ComponentName cur) {
        ComponentName last = sForeground;
        sForeground = cur;
        if (last == null || !last.getPackageName().equals(cur.getPackageName())) {
            ForegroundInfo info = new ForegroundInfo();
            info.mLastForegroundPackageName = last == null ? null : last.getPackageName();
            info.mForegroundPackageName = cur.getPackageName();
            for (IForegroundInfoListener listener : sForegroundListeners) {
                try {
                    listener.onForegroundInfoChanged(info);
                } catch (RemoteException e) {
                    sForegroundListeners.remove(listener);
                }
            }
        }
        if (last == null) {
            return;
        }
        for (Map.Entry<IActivityChangeListener, List<?>[]> entry : sActivityListeners.entrySet()) {
            if (watches(entry.getValue(), last) || watches(entry.getValue(), cur)) {
                try {
                    entry.getKey().onActivityChanged(last, cur);
                } catch (RemoteException e) {
                    sActivityListeners.remove(entry.getKey());
                }
            }
        }
    }

    private static boolean watches(List<?>[] targets, ComponentName component) {
        return (targets[0] != null && targets[0].contains(component.getPackageName()))
                || (targets[1] != null && targets[1].contains(component.getClassName()));
    }
}
