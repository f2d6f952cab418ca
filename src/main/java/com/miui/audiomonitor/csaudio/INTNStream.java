/*
 * Declares the start and stop contract both stream types share and picks the implementation:
 * Mode.NORMAL gives the microphone and speaker singleton, while any other value, BLUETOOTH,
 * STARNET or unknown, gives the local-socket one.
 */
package com.miui.audiomonitor.csaudio;

public interface INTNStream {
    static INTNStream getInstance(int model) {
        if (model == Mode.NORMAL) {
            return CSAudioStream.getInstance();
        } else {
            return CSBluetoothStream.getInstance();
        }
    }
    void setSatelliteMode(int mode);

    void startDownlink();

    void startUplink();

    void stop();

    class Status {
        public static final int START_IDLE = 0;
        public static final int START_RECORD = 1;
        public static final int END_RECORD = 3;
        public static final int START_PLAY = 4;
        public static final int END_PLAY = 5;
    }

    class Mode {
        public static final int NORMAL = 0;
        public static final int BLUETOOTH = 1;
        public static final int STARNET = 2;
    }
}
