/*
 * Stand-in for the MIUI framework's ForegroundInfo (what ProcessManager tells foreground listeners):
 * the package now in front and the one before it.
 */
package miui.process;

public class ForegroundInfo {
    public String mForegroundPackageName;
    public String mLastForegroundPackageName;
}
