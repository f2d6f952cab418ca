/*
 * Shared string constants: SharedPreferences keys, global setting names, and audio parameter
 * strings that are handed to AudioManager.setParameters. The service below reads VOIP_OPEN and
 * VOIP_RECORD_ALWAYS_ON as keys in its "data" preferences file, not as system properties.
 */
package com.miui.audiomonitor.utils;

public class Constants {
    public static final String KEY_VOIP_SETTING = "voip_setting_key";

    public static final String KEY_VOIP_PRIVACY = "voip_privacy";

    public static final String KEY_VOIP_OPEN = "voip_assistant_open_key";

    public static final String KEY_VOIP_RECORD_SETTING = "voip_record_setting";

    public static final String KEY_VOIP_RECORD_ALWAYS_ON = "voip_record_always_on_key";
    public static final String KEY_VOICE_OPTI_SETTING = "voice_opti_setting";
    public static final String KEY_VOICE_OPTI_ALWAYS_ON = "voice_opti_always_on_key";
    public static final String KEY_VOICE_OPTI_REENROLL = "voice_opti_reenroll";

    public static final String KEY_FLAG_VOICE_OPTI = ".voiceopti";
    public static final String KEY_FLAG_VOIP_RECORD = ".record";

    public static final String SETTINGS_SYSTEM_VOICE_OPTI_ENABLE = "settings_system_voice_opti_enable";
    public static final String SETTINGS_SYSTEM_VOICE_OPTI_IS_ENROLL = "settings_system_voice_opti_enroll";

    /**
     * Although it is shaped like a system property name, the service reads this as a key in the
     * "data" preferences file and compares the stored value with the string "true".
     */
    public static final String VOIP_OPEN = "persist.sys.voip_record.open";

    public static final String VOIP_RECORD_ALWAYS_ON = "persist.sys.voip_record.always_on";

    public static final String AUDIO_PARAMETER_SPKRID_RECOGNITION_OFF = "spkrid_recognition=off";

    public static final String AUDIO_PARAMETER_SPKRID_RECOGNITION_ON = "spkrid_recognition=on";

    public static final String AUDIO_PARAMETER_SPKRID_RECOGNITION_UPDATE = "spkrid_model_update=true";

    /**
     * The private constructor keeps this class as a holder of constants only.
     */
    private Constants() {
    }
}
