/*
 * Stand-in for the MIUI theme's IconCustomizer: a customized icon comes from the installed theme.
 * This device has no theme installed, so there is no customized icon for any name.
 */
package miui.content.res;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

public class IconCustomizer {
    private IconCustomizer() {
    }

    public static BitmapDrawable getCustomizedIcon(Context context, String fileName) {
        return null;
    }
}
