package com.android.soundrecorder.ai.base.constants;

/**
 * State define for ai recognize task
 */
public class AIRecognizeState {
    /**
     * AI recognize started
     */
    public static final int AI_STARTED = 1;
    /**
     * AI recognize stopped
     */
    public static final int AI_STOPPED = 2;
}
