/*
 * Stand-in for the miuix library's LayoutUiModeHelper, which picks one of miuix's layouts for the
 * window size. The platform views used here have a single layout, so there is nothing to pick.
 */
package miuix.appcompat.app;

import android.app.Activity;

public class LayoutUiModeHelper {
    private LayoutUiModeHelper() {
    }

    public static void autoSetLayoutUiMode(Activity activity) {
    }
}
