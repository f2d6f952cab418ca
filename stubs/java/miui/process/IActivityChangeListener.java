/*
 * Stand-in for the MIUI framework's IActivityChangeListener (binder callback of ProcessManager).
 */
package miui.process;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IActivityChangeListener extends IInterface {
    void onActivityChanged(ComponentName lastActivity, ComponentName curActivity) throws RemoteException;

    /**
     * Unlike a generated AIDL Stub: no attachInterface, no onTransact dispatch.
     */
    abstract class Stub extends Binder implements IActivityChangeListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
