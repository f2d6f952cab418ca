/*
 * Stand-in for the MIUI framework's MiuiNotification, the MIUI part of a Notification (the
 * framework keeps it in the field Notification.extraNotification, which android-all lacks; here
 * getExtraNotification keeps one per notification), and its LED blink table.
 */
package android.app;

import java.util.Map;
import java.util.WeakHashMap;

public class MiuiNotification {
    private static final Map<Notification, MiuiNotification> sExtras = new WeakHashMap<>();

    /** The notification's large icon is the themed one and is not to be re-themed. */
    public boolean customizedIcon;

    public static synchronized MiuiNotification getExtraNotification(Notification notification) {
        return sExtras.computeIfAbsent(notification, n -> new MiuiNotification());
    }

    /** {off, on} in ms for a blink frequency level: level 0 is slow, each level blinks faster. */
    public static int[] getLedPwmOffOn(int freq) {
        int period = Math.max(500, 3000 - 500 * Math.max(0, freq));
        return new int[] {period * 2 / 3, period / 3};
    }
}
