/*
 * Defines a Binder interface for a remote cast server, plus a client-side Proxy that turns each
 * call into a Parcel transaction. Each Proxy method obtains a request and a reply Parcel, writes
 * the interface token and then the arguments, calls transact on the held IBinder, rethrows any
 * exception the server wrote into the reply, and recycles both Parcels in finally. connect also
 * sends a CastServerCallback binder, so the server can call back into this process through that
 * object.
 */
package com.xiaomi.miplay.mediacastio.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface CastServer extends IInterface {

    public int getServicePort() throws RemoteException;

    public void setDescriptor(ParcelFileDescriptor input,String codec) throws RemoteException;

    public int connect(String name, CastServerCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements CastServer {

        public static final int NONE = 0;

        public static final class Proxy implements CastServer {

            public IBinder remote;

            public Proxy(IBinder remote){//单纯的获取obj
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final int getServicePort() throws RemoteException {
                Parcel obj = Parcel.obtain();
                Parcel rst = Parcel.obtain();
                int res = Stub.NONE;
                try {
                    obj.writeInterfaceToken("com.xiaomi.miplay.mediacastio.server.IMiPlayCastServer");
                    // Code 5 here, FIRST_CALL_TRANSACTION in connect and 4 in setDescriptor select
                    // the server method, so they must match the codes the server dispatches on.
                    remote.transact(5, obj, rst, 0);
                    // readException throws if the server reported an exception; only after it
                    // returns is the int result read from the reply.
                    rst.readException();
                    res = rst.readInt();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    rst.recycle();
                    obj.recycle();
                }
                return res;
            }

            @Override
            public final int connect(String name,CastServerCallback callback) throws RemoteException {
                Parcel obj = Parcel.obtain();
                Parcel rst = Parcel.obtain();
                int res = Stub.NONE;
                try {
                    obj.writeInterfaceToken("com.xiaomi.miplay.mediacastio.server.IMiPlayCastServer");
                    obj.writeString(name);
                    // The callback's binder object is written so the server can make calls back on
                    // it.
                    obj.writeStrongInterface(callback);// 手机端在这里传自己的callback
                    remote.transact(FIRST_CALL_TRANSACTION, obj, rst, 0);
                    rst.readException();
                    res = rst.readInt();
                } finally {
                    rst.recycle();
                    obj.recycle();
                }
                return res;
            }

            @Override
            public final void setDescriptor(ParcelFileDescriptor input, String codec)throws RemoteException {
                Parcel obj = Parcel.obtain();
                Parcel rst = Parcel.obtain();
                try {
                    obj.writeInterfaceToken("com.xiaomi.miplay.mediacastio.server.IMiPlayCastServer");
                    // A leading int flag tells the receiver whether a descriptor follows: 1
                    // precedes the written descriptor, and a null input is sent as just 0.
                    if (input != null) {
                        obj.writeInt(1);
                        input.writeToParcel(obj, 0);
                    } else {
                        obj.writeInt(0);
                    }
                    obj.writeString(codec);
                    remote.transact(4, obj, rst, 0);
                    // No result is read; the reply is only checked for a reported exception.
                    rst.readException();
                } finally {
                    rst.recycle();
                    obj.recycle();
                }
            }

        }

    }

}
