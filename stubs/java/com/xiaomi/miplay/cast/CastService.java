/*
 * Stand-in for the MiPlay cast service app (package MiPlayCastOption.getCastServicePackageName()),
 * which the cast SDK binds with ACTION_CLIENT (client.CastClient) and ACTION_SERVER
 * (server.CastSdk). It tells each caller that registers that its init is done; the media itself
 * goes through the native stand-in (stubs/native), so it has no native port of its own (0) and
 * takes file descriptors and surfaces without using them.
 */
package com.xiaomi.miplay.cast;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.Surface;

import com.xiaomi.miplay.mediacastio.client.CastClientCallback;
import com.xiaomi.miplay.mediacastio.client.IMiPlayCastClient;
import com.xiaomi.miplay.mediacastio.server.CastServer;
import com.xiaomi.miplay.mediacastio.server.CastServerCallback;

public final class CastService {
    public static final String ACTION_CLIENT = "com.xiaomi.miplay.cast.action.CLIENT";
    public static final String ACTION_SERVER = "com.xiaomi.miplay.cast.action.SERVER";

    private CastService() {
    }

    /** The service's answer to ACTION_CLIENT: IMiPlayCastClient. */
    public static IBinder clientBinder() {
        return new IMiPlayCastClient.Stub() {
            @Override
            public int getServicePort() {
                return 0;
            }

            @Override
            public void setDescriptor(ParcelFileDescriptor pfd, String key) {
            }

            @Override
            public int register(String name, CastClientCallback callback) throws RemoteException {
                return initDone(callback, "com.xiaomi.miplay.mediacastio.client.IMiPlayCastClientCallback");
            }

            @Override
            public int setSurface(Surface surface) {
                return 0;
            }
        };
    }

    /** The service's answer to ACTION_SERVER: IMiPlayCastServer. */
    public static IBinder serverBinder() {
        CastServer.Stub server = new CastServer.Stub() {
            @Override
            public int getServicePort() {
                return 0;
            }

            @Override
            public void setDescriptor(ParcelFileDescriptor input, String codec) {
            }

            @Override
            public int connect(String name, CastServerCallback callback) throws RemoteException {
                return initDone(callback.asBinder(), "com.xiaomi.miplay.mediacastio.server.IMiPlayCastServerCallback");
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        server.attachInterface(server, "com.xiaomi.miplay.mediacastio.server.IMiPlayCastServer");
        return server;
    }

    /** Calls the caller's onInitSuccess (its callback's first transaction). */
    private static int initDone(IBinder callback, String descriptor) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            callback.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            return 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
