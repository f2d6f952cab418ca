/*
 * Stand-in for the MIUI framework's MiuiMultiWindowAdapter: the device's top-game list, read here
 * from the system property "multiwindow.top_game_list" (comma-separated packages), empty by default.
 */
package android.util;

import android.os.SystemProperties;

import java.util.Arrays;

public class MiuiMultiWindowAdapter {
    private MiuiMultiWindowAdapter() {
    }

    public static boolean isInTopGameList(String pkg) {
        return Arrays.asList(SystemProperties.get("multiwindow.top_game_list", "").split(",")).contains(pkg);
    }
}
