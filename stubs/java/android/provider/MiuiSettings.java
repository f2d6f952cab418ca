/*
 * Stand-in for the MIUI framework's MiuiSettings: the cloud-pushed settings of a module
 * (SettingsCloudData) are kept as a JSON array in the global setting named after the module;
 * System holds the defaults of MIUI's own system settings.
 */
package android.provider;

import android.content.ContentResolver;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class MiuiSettings {
    private MiuiSettings() {
    }

    /** The call breathing light's defaults: green, blinking at frequency level 1. */
    public static class System {
        public static final int CALL_BREATHING_LIGHT_COLOR_DEFAULT = 0xFF00FF00;
        public static final int CALL_BREATHING_LIGHT_FREQ_DEFAULT = 1;

        private System() {
        }
    }

    public static class SettingsCloudData {
        private SettingsCloudData() {
        }

        /** The module's entries, or null when the cloud pushed none. */
        public static List<Object> getCloudDataList(ContentResolver resolver, String moduleName) {
            String json = Settings.Global.getString(resolver, moduleName);
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = new JSONArray(json);
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.get(i));
                }
                return list;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
