/*
 * Stand-in for the miuix library's SystemProperties (not served by any registry): hands on to the
 * platform's android.os.SystemProperties, so a run can set values such as ro.miui.region.
 */
package miuix.core.util;

public class SystemProperties {
    private SystemProperties() {
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }
}
