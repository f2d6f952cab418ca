package com.android.soundrecorder.ai.base.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Record source identification define
 */
public class RecordSource {
    /**
     * Invalid value
     */
    public static final int INVALID = -1;
    /**
     * Records source from the recorder
     */
    public static final int REOCRDER = 0;
    /**
     * Records source from in call
     */
    public static final int IN_CALL = 1;
    /**
     * Records source from note
     */
    public static final int NOTE = 2;
    /**
     * Records source from message
     */
    public static final int MESSAGE = 3;

    /**
     * Record service audio monitor
     */
    public static final int AUDIO_MONITOR = 10;

    /**
     * Records source from third party
     */
    public static final int THIRD_PARTY = 50;

    /**
     * Readable name, also used by RecordConfig.getCallerName; any value without a case, including
     * INVALID, returns "invalid".
     */
    public static String getSourceName(int callerSource) {
        String name;
        // Values are not contiguous (10, 50), so each new source constant needs its own case here.
        switch (callerSource) {
            case RecordSource.REOCRDER:
                name = "recorder";
                break;

            case RecordSource.IN_CALL:
                name = "in call";
                break;

            case RecordSource.NOTE:
                name = "note";
                break;
            case RecordSource.MESSAGE:
                name = "message";
                break;
            case RecordSource.AUDIO_MONITOR:
                name = "audio monitor";
                break;

            case RecordSource.THIRD_PARTY:
                name = "third party";
                break;

            default:
                name = "invalid";
        }
        return name;
    }

    /**
     * Source retention: the annotation is gone after compilation and restricts nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Source {}
}
