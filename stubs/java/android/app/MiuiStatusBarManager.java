/*
 * Stand-in for the MIUI framework's MiuiStatusBarManager: the status bar shows the chips applied
 * to it, one per flag, until the flag is cleared. getAppliedStates is the host's view of it.
 */
package android.app;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MiuiStatusBarManager {
    private static final Map<String, MiuiStatusBarState> sStates = new ConcurrentHashMap<>();

    private MiuiStatusBarManager() {
    }

    public static void applyState(Context context, MiuiStatusBarState state) {
        Log.i("MiuiStatusBarManager", "applyState " + state.getFlag());
        sStates.put(state.getFlag(), state);
    }

    public static void clearState(Context context, String flag) {
        Log.i("MiuiStatusBarManager", "clearState " + flag);
        sStates.remove(flag);
    }

    public static Map<String, MiuiStatusBarState> getAppliedStates() {
        return sStates;
    }
}
