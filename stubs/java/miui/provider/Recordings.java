/*
 * Stand-in for the MIUI framework's Recordings (the recorder app's store of recordings). App
 * recordings go to APP_RECORD_DIR under external storage; notifyRecording hands a finished
 * recording to the recorder's list, kept here for the host to show, as are the recorder's unread
 * counts per record type.
 */
package miui.provider;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Recordings {
    public static String APP_RECORD_DIR =
            Environment.getExternalStorageDirectory().getPath() + "/MIUI/sound_recorder/app_rec";

    /** Recordings handed over, as "path duration-ms". */
    public static final List<String> NOTIFIED = new CopyOnWriteArrayList<>();

    private static final Map<String, Integer> sUnread = new ConcurrentHashMap<>();

    private Recordings() {
    }

    public static void notifyRecording(Context context, String path, long duration) {
        Log.i("Recordings", "new recording " + path + " (" + duration + " ms)");
        NOTIFIED.add(path + " " + duration);
    }

    public static int getNotificationUnreadCount(Context context, String recordType) {
        return sUnread.getOrDefault(recordType, 0);
    }

    public static void setNotificationUnreadCount(Context context, String recordType, int count, Object extra) {
        sUnread.put(recordType, count);
    }
}
