/*
 * Receives server callbacks over Binder and dispatches them by transaction code. Stub registers
 * itself under the callback descriptor, enforces that descriptor on call codes, and casts itself
 * to CastSdk.ServerCallback to reach the outer SDK object's lock, initialized flag, handler and
 * listener. Init success sets the flag under the lock and notifies one waiter before posting
 * message 0, and init error posts message 1. The surface and descriptor calls unpack an optional
 * parcelable and forward it.
 */
package com.xiaomi.miplay.mediacastio.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.xiaomi.miplay.mediacastio.server.MiplayCastServerListener;

public interface CastServerCallback extends IInterface {

    abstract class Stub extends Binder implements CastServerCallback {

        public Stub() {
            // attachInterface lets queryLocalInterface return this object directly for callers in
            // the same process.
            this.attachInterface(this, "com.xiaomi.miplay.mediacastio.server.IMiPlayCastServerCallback");
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int action, Parcel obj,
                                        Parcel rst, int flag) throws RemoteException {

            boolean handled = true;

            // The token is checked only for the call range, so INTERFACE_TRANSACTION and other
            // system codes skip it.
            if (action >= FIRST_CALL_TRANSACTION && action <= LAST_CALL_TRANSACTION) {
                obj.enforceInterface("com.xiaomi.miplay.mediacastio.server.IMiPlayCastServerCallback");
            }
            switch (action) {
                case INTERFACE_TRANSACTION: {
                    rst.writeString("com.xiaomi.miplay.mediacastio.server.IMiPlayCastServerCallback");
                    break;
                }
                case FIRST_CALL_TRANSACTION: {
                    // The cast requires every instance to be a CastSdk.ServerCallback; any other
                    // subclass throws ClassCastException here.
                    CastSdk.ServerCallback inner = (CastSdk.ServerCallback) this;
                    Log.i(CastSdk.TAG, "onInitSuccess.");
                    // Setting the flag and calling notify while holding the lock lets a thread
                    // waiting on that lock wake and see initialized as true.
                    synchronized (inner.outer.lock) {
                        inner.outer.initialized = true;
                        inner.outer.lock.notify();
                    }
                    inner.outer.handler.obtainMessage(0).sendToTarget();
                    break;
                }
                case FIRST_CALL_TRANSACTION + 1: {
                    CastSdk.ServerCallback inner = (CastSdk.ServerCallback) this;
                    Log.i(CastSdk.TAG, "onInitError.");
                    inner.outer.handler.obtainMessage(1).sendToTarget();
                    break;
                }
                case FIRST_CALL_TRANSACTION + 2: {
                    // A nonzero int means a Surface follows. Zero yields null, and that null is
                    // still passed to the listener.
                    Surface res = (obj.readInt() != 0) ?
                            Surface.CREATOR.createFromParcel(obj) : null;
                    CastSdk.ServerCallback inner = (CastSdk.ServerCallback) this;
                    Log.i(CastSdk.TAG, "onSurfaceReady");
                    // Hand the output surface to the registered listener, if any
                    MiplayCastServerListener listener = inner.outer.listener;
                    if (listener != null) {
                        listener.onOutSurface(res);
                    }
                    // writeNoException marks success in the reply, so the caller's readException
                    // does not throw.
                    rst.writeNoException();
                    break;
                }
                case FIRST_CALL_TRANSACTION + 3: {
                    ParcelFileDescriptor input1 = (obj.readInt() != 0) ?
                            ParcelFileDescriptor.CREATOR.createFromParcel(obj) : null;
                    // The codec string is read after the optional descriptor, the same order in
                    // which setDescriptor writes them.
                    String input2 = obj.readString();
                    ((CastSdk.ServerCallback) this).onDescriptor(input1,input2);
                    rst.writeNoException();
                    break;
                }
                default: {
                    // Other codes go to Binder.onTransact, and its return value becomes the
                    // result.
                    handled = super.onTransact(action, obj, rst, flag);
                }
            }
            return handled;
        }
    }
}
