/*
 * Binder interface of the cast service's client side. Proxy turns each method into one synchronous
 * transaction: a parcel starting with the interface token, a call code counted from
 * FIRST_CALL_TRANSACTION, and an int read back. register(name, callback) is code +0, setSurface
 * +2, setDescriptor +3 and getServicePort +4. Nullable objects go out as a 1 or 0 flag followed by
 * the object.
 */
package com.xiaomi.miplay.mediacastio.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Client side of the cast service (IMiPlayCastClient): register(name, callback) code 1,
 * setSurface code 3, setDescriptor code 4, service port code 5, as in CastServer.
 */
public interface IMiPlayCastClient extends IInterface {
    String DESCRIPTOR = "com.xiaomi.miplay.mediacastio.client.IMiPlayCastClient";

    /** The cast service's native listen port. */
    int getServicePort() throws RemoteException;

    /** Hands a native file descriptor to the cast service under key. */
    void setDescriptor(ParcelFileDescriptor pfd, String key) throws RemoteException;

    /** Registers the client's callback under the client's name. */
    int register(String name, CastClientCallback callback) throws RemoteException;

    /** Hands the output surface to the cast service; 0 on success. */
    int setSurface(Surface surface) throws RemoteException;

    abstract class Stub extends Binder implements IMiPlayCastClient {
        public Stub() {
            // Registers this object under DESCRIPTOR, so a query for that interface inside the
            // same process returns this object itself.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static final class Proxy implements IMiPlayCastClient {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Flag 0 makes a two-way call that waits for the reply. readException rethrows an
             * exception sent back by the service before the int is read. Both parcels are recycled
             * here, so callers must not touch obj after passing it in.
             */
            private int call(int code, Parcel obj) throws RemoteException {
                Parcel rst = Parcel.obtain();
                try {
                    remote.transact(code, obj, rst, 0);
                    rst.readException();
                    return rst.readInt();
                } finally {
                    rst.recycle();
                    obj.recycle();
                }
            }

            private static Parcel request() {
                Parcel obj = Parcel.obtain();
                obj.writeInterfaceToken(DESCRIPTOR);
                return obj;
            }

            @Override
            public int getServicePort() throws RemoteException {
                return call(FIRST_CALL_TRANSACTION + 4, request());
            }

            @Override
            public void setDescriptor(ParcelFileDescriptor pfd, String key) throws RemoteException {
                Parcel obj = request();
                obj.writeInt(pfd != null ? 1 : 0);
                if (pfd != null) {
                    pfd.writeToParcel(obj, 0);
                }
                obj.writeString(key);
                // The int reply is read but discarded, since this method returns nothing.
                call(FIRST_CALL_TRANSACTION + 3, obj);
            }

            @Override
            public int register(String name, CastClientCallback callback) throws RemoteException {
                Parcel obj = request();
                obj.writeString(name);
                // Sent as a strong binder, so the service receives a live reference to the
                // callback and can call it back.
                obj.writeStrongBinder(callback);
                return call(FIRST_CALL_TRANSACTION, obj);
            }

            @Override
            public int setSurface(Surface surface) throws RemoteException {
                Parcel obj = request();
                obj.writeInt(surface != null ? 1 : 0);
                if (surface != null) {
                    surface.writeToParcel(obj, 0);
                }
                return call(FIRST_CALL_TRANSACTION + 2, obj);
            }
        }
    }
}
