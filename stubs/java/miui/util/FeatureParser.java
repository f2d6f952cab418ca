/*
 * Stand-in for the MIUI framework's FeatureParser (device feature table). A feature is read from
 * the system property "feature.<name>", so a run can switch it.
 */
package miui.util;

public class FeatureParser {
    private FeatureParser() {
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return android.os.SystemProperties.getBoolean("feature." + name, defaultValue);
    }
}
