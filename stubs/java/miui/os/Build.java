/*
 * Stand-in for the MIUI framework's Build: the device kind and region, read from the system
 * properties a device sets (ro.build.characteristics, ro.miui.region).
 */
package miui.os;

import android.os.SystemProperties;

public class Build {
    public static final boolean IS_TABLET =
            SystemProperties.get("ro.build.characteristics", "").contains("tablet");

    private Build() {
    }

    public static String getRegion() {
        return SystemProperties.get("ro.miui.region", "");
    }
}
