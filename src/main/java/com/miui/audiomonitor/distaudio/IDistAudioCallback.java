/*
 * Binder interface that delivers device-added, device-removed and connection-status events, each
 * as a one-way call carrying a DistAudioDeviceInfo. Stub is the receiving side: a subclass
 * implements the three methods, and onTransact unmarshals each incoming transaction and dispatches
 * it. asInterface gives callers either the local object, when the binder lives in this process, or
 * a Proxy that marshals the arguments and sends them without waiting. Proxy writes a parcel in the
 * order onTransact reads it (interface token, presence flag, device, then code and message), so
 * the two must change together. Default is a no-op implementation.
 */
package com.miui.audiomonitor.distaudio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miui.audiomonitor.distaudio.data.DistAudioDeviceInfo;

public interface IDistAudioCallback extends IInterface {
    void onConnectionStatus(DistAudioDeviceInfo device, int code, String msg) throws RemoteException;

    void onDistAudioDeviceAdded(DistAudioDeviceInfo addDevice) throws RemoteException;

    void onDistAudioDeviceRemoved(DistAudioDeviceInfo removedDevice) throws RemoteException;

    abstract class Stub extends Binder implements IDistAudioCallback {
        private static final String DESCRIPTOR = "com.miui.audiomonitor.distaudio.IDistAudioCallback";
        /**
         * Transaction codes shared by Proxy and onTransact; changing a value on only one side
         * would route calls to the wrong method.
         */
        static final int TRANSACTION_onConnectionStatus = 3;
        static final int TRANSACTION_onDistAudioDeviceAdded = 1;
        static final int TRANSACTION_onDistAudioDeviceRemoved = 2;

        /**
         * Registers this object under DESCRIPTOR, so the queryLocalInterface call in asInterface
         * finds it within the same process.
         */
        public Stub() {
            attachInterface(this,
                    DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself for an in-process Stub, and otherwise
         * a new Proxy wrapping the remote binder.
         */
        public static IDistAudioCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface =
                    binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IDistAudioCallback) {
                return (IDistAudioCallback) iInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each callback case first checks the interface token and then reads the presence flag:
         * nonzero means a DistAudioDeviceInfo follows, and 0 means the argument is null. These
         * cases write no reply, because the proxy sends them one-way.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onDistAudioDeviceAdded:
                    data.enforceInterface(DESCRIPTOR);
                    DistAudioDeviceInfo obj;
                    if (data.readInt() != 0) {
                        obj = DistAudioDeviceInfo.CREATOR.createFromParcel(data);
                    } else {
                        obj = null;
                    }
                    onDistAudioDeviceAdded(obj);
                    return true;
                case TRANSACTION_onDistAudioDeviceRemoved:
                    data.enforceInterface(DESCRIPTOR);
                    DistAudioDeviceInfo obj2;
                    if (data.readInt() != 0) {
                        obj2 = DistAudioDeviceInfo.CREATOR.createFromParcel(data);
                    } else {
                        obj2 = null;
                    }
                    onDistAudioDeviceRemoved(obj2);
                    return true;
                case TRANSACTION_onConnectionStatus:
                    data.enforceInterface(DESCRIPTOR);
                    DistAudioDeviceInfo obj3;
                    if (data.readInt() != 0) {
                        obj3 = DistAudioDeviceInfo.CREATOR.createFromParcel(data);
                    } else {
                        obj3 = null;
                    }
                    // Java evaluates arguments left to right, so the int code is read before the
                    // message string, matching the proxy's write order.
                    onConnectionStatus(obj3,
                            data.readInt(),
                            data.readString());
                    return true;
                // INTERFACE_TRANSACTION asks for the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed here fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Installs a process-wide fallback that every Proxy uses when a transaction is not
         * delivered. A second call throws once a value is set, even if the new impl is null. A
         * null impl returns false and leaves the slot empty, so a later call can still set it.
         */
        public static boolean setDefaultImpl(IDistAudioCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDistAudioCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IDistAudioCallback {
            /**
             * Static fallback shared by all proxies; it is set only through Stub.setDefaultImpl.
             */
            public static IDistAudioCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }



            public void onDistAudioDeviceAdded(DistAudioDeviceInfo addDevice) throws RemoteException {
                // The parcel comes from a pool and is returned in finally, even when transact
                // throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The presence flag precedes the device, so the receiver knows whether to
                    // unmarshal one or pass null.
                    if (addDevice != null) {
                        data.writeInt(1);
                        addDevice.writeToParcel(data,
                                0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY: there is no reply parcel and the call returns without waiting
                    // for the receiver.
                    boolean status = mRemote.transact(Stub.TRANSACTION_onDistAudioDeviceAdded,
                            data,
                            null,
                            IBinder.FLAG_ONEWAY);
                    // A false transact result sends the same event to the default implementation,
                    // if one was set; otherwise the call simply returns.
                    if (status || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    IDistAudioCallback.Stub.getDefaultImpl().onDistAudioDeviceAdded(addDevice);
                } finally {
                    data.recycle();
                }
            }

            public void onDistAudioDeviceRemoved(DistAudioDeviceInfo removedDevice) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (removedDevice != null) {
                        data.writeInt(1);
                        removedDevice.writeToParcel(data,
                                0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(Stub.TRANSACTION_onDistAudioDeviceRemoved,
                            data,
                            null,
                            IBinder.FLAG_ONEWAY);
                    if (status || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    IDistAudioCallback.Stub.getDefaultImpl().onDistAudioDeviceRemoved(removedDevice);
                } finally {
                    data.recycle();
                }
            }

            public void onConnectionStatus(DistAudioDeviceInfo device, int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data,
                                0);
                    } else {
                        data.writeInt(0);
                    }
                    // The code and message follow the device, so onTransact can read them in the
                    // same order.
                    data.writeInt(code);
                    data.writeString(msg);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onConnectionStatus,
                            data,
                            null,
                            IBinder.FLAG_ONEWAY);
                    if (status || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    IDistAudioCallback.Stub.getDefaultImpl().onConnectionStatus(device,
                            code,
                            msg);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: asBinder returns null and every callback does nothing.
     */
    class Default implements IDistAudioCallback {
        public IBinder asBinder() {
            return null;
        }
        public void onConnectionStatus(DistAudioDeviceInfo device, int code, String msg) throws RemoteException {
        }
        public void onDistAudioDeviceAdded(DistAudioDeviceInfo addDevice) throws RemoteException {
        }
        public void onDistAudioDeviceRemoved(DistAudioDeviceInfo removedDevice) throws RemoteException {
        }
    }
}
