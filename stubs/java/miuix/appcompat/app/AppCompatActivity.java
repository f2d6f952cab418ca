/*
 * Stand-in for the miuix library's AppCompatActivity (not served by any registry): an androidx
 * FragmentActivity whose action bar is the platform one of the activity's theme.
 */
package miuix.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mActionBar;

    /** Null when the theme has no action bar. */
    public ActionBar getAppCompatActionBar() {
        if (mActionBar == null && getActionBar() != null) {
            mActionBar = new ActionBar(getActionBar());
        }
        return mActionBar;
    }
}
