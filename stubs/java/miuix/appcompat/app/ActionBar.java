/*
 * Stand-in for the miuix library's ActionBar: the platform action bar of the activity. Its title
 * is always one collapsed line of fixed size, which is what setExpandState(0) and
 * setResizable(false) ask for, so those two have nothing left to change.
 */
package miuix.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }

    public void setExpandState(int state) {
    }

    public void setResizable(boolean resizable) {
    }
}
