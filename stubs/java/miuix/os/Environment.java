/*
 * Stand-in for the miuix library's Environment (not served by any registry): hands on to the
 * platform's android.os.Environment.
 */
package miuix.os;

import java.io.File;

public class Environment {
    private Environment() {
    }

    public static File getExternalStorageDirectory() {
        return android.os.Environment.getExternalStorageDirectory();
    }
}
