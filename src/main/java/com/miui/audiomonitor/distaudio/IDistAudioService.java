/*
 * A hand-written binder contract with a server-side Stub and a client-side Proxy. Proxy writes the
 * interface token and arguments, then sends a numbered transaction and reads the reply.
 * Stub.onTransact checks the token, reads the same fields in the same order, calls the
 * implementation and writes the reply. Both sides share the transaction constants and the
 * writeRoute layout, which is one int flag followed by the route. Any change to an argument's
 * order or encoding must be made in both the Proxy method and the matching switch case.
 */
package com.miui.audiomonitor.distaudio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miui.audiomonitor.distaudio.data.DistAudioDeviceInfo;
import com.miui.audiomonitor.distaudio.data.DistAudioRoute;

import java.util.List;

/**
 * Binder API of DistAudioService. Every call waits for the reply; codes follow declaration order.
 */
public interface IDistAudioService extends IInterface {
    /**
     * A null route is allowed. It crosses as a single 0 flag and arrives at the implementation as
     * null.
     */
    void connectDistAudioDevice(DistAudioRoute route) throws RemoteException;

    void disconnectDistAudioDevice(DistAudioRoute route) throws RemoteException;

    List<DistAudioDeviceInfo> getDistAudioDevices() throws RemoteException;

    DistAudioRoute getCurDistAudioRoute() throws RemoteException;

    void setMicMute(boolean state) throws RemoteException;

    boolean getMicMute() throws RemoteException;

    /**
     * The Proxy sends the callback as its binder, and the Stub turns that binder back into an
     * IDistAudioCallback on the service side.
     */
    void registerDistAudioCallback(String caller, IDistAudioCallback callback) throws RemoteException;

    void unregisterDistAudioCallback(String caller) throws RemoteException;

    abstract class Stub extends Binder implements IDistAudioService {
        /**
         * The Proxy writes this token at the start of every request, and enforceInterface checks
         * it, so both sides must use the identical string.
         */
        private static final String DESCRIPTOR = "com.miui.audiomonitor.distaudio.IDistAudioService";
        /**
         * The codes run contiguously from 1 to 8. The range check in onTransact and the switch's
         * default branch for code 8 both depend on that.
         */
        static final int TRANSACTION_connectDistAudioDevice = 1;
        static final int TRANSACTION_disconnectDistAudioDevice = 2;
        static final int TRANSACTION_getDistAudioDevices = 3;
        static final int TRANSACTION_getCurDistAudioRoute = 4;
        static final int TRANSACTION_setMicMute = 5;
        static final int TRANSACTION_getMicMute = 6;
        static final int TRANSACTION_registerDistAudioCallback = 7;
        static final int TRANSACTION_unregisterDistAudioCallback = 8;

        public Stub() {
            // Registers this object so that queryLocalInterface in asInterface returns it to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the local object comes back directly and calls skip parceling.
         */
        public static IDistAudioService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IDistAudioService) {
                return (IDistAudioService) iInterface;
            }
            // Any other binder belongs to another process and is wrapped so that each method call
            // becomes a transaction.
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query from the binder framework is answered without reading a token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..8 go to Binder's default handling. Because of this, only code 8 can
            // reach the switch's default branch.
            if (code < TRANSACTION_connectDistAudioDevice || code > TRANSACTION_unregisterDistAudioCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token the Proxy wrote first and throws SecurityException if it differs
            // from DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_connectDistAudioDevice:
                    // Mirrors writeRoute: a zero flag means no route bytes follow.
                    connectDistAudioDevice(data.readInt() != 0 ? DistAudioRoute.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_disconnectDistAudioDevice:
                    disconnectDistAudioDevice(data.readInt() != 0 ? DistAudioRoute.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getDistAudioDevices:
                    List<DistAudioDeviceInfo> devices = getDistAudioDevices();
                    reply.writeNoException();
                    // writeTypedList writes -1 for a null list, which createTypedArrayList on the
                    // Proxy turns back into null. Each device carries only its id, name and type,
                    // so its hardware list arrives empty.
                    reply.writeTypedList(devices);
                    return true;
                case TRANSACTION_getCurDistAudioRoute:
                    DistAudioRoute route = getCurDistAudioRoute();
                    reply.writeNoException();
                    writeRoute(reply, route);
                    return true;
                case TRANSACTION_setMicMute:
                    // Any non-zero int counts as true, matching the Proxy's 1/0 encoding.
                    setMicMute(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getMicMute:
                    boolean mute = getMicMute();
                    reply.writeNoException();
                    reply.writeInt(mute ? 1 : 0);
                    return true;
                case TRANSACTION_registerDistAudioCallback:
                    // The arguments are read in the order the Proxy writes them: caller string
                    // first, then the callback binder.
                    registerDistAudioCallback(data.readString(),
                            IDistAudioCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    // Reached only for TRANSACTION_unregisterDistAudioCallback, because of the
                    // range check above.
                    unregisterDistAudioCallback(data.readString());
                    reply.writeNoException();
                    return true;
            }
        }

        /**
         * A leading int marks whether a route follows: 0 means null.
         */
        static void writeRoute(Parcel parcel, DistAudioRoute route) {
            // Used both by Proxy requests and by the Stub's getCurDistAudioRoute reply. The
            // reading side checks the flag before it creates a route.
            if (route != null) {
                parcel.writeInt(1);
                route.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        private static class Proxy implements IDistAudioService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends one call and returns the reply with its exception already read; the caller
             * recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // Ownership rule: data is always recycled in the finally block. The reply is
                // recycled here only on failure; otherwise it goes back to the caller, who must
                // recycle it after reading. readException rethrows an exception the server wrote;
                // a writeNoException header passes through.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                // The token must be the first thing in the parcel, because enforceInterface reads
                // it before any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            public void connectDistAudioDevice(DistAudioRoute route) throws RemoteException {
                Parcel data = obtain();
                writeRoute(data, route);
                call(TRANSACTION_connectDistAudioDevice, data).recycle();
            }

            public void disconnectDistAudioDevice(DistAudioRoute route) throws RemoteException {
                Parcel data = obtain();
                writeRoute(data, route);
                call(TRANSACTION_disconnectDistAudioDevice, data).recycle();
            }

            public List<DistAudioDeviceInfo> getDistAudioDevices() throws RemoteException {
                // Calls without arguments send a parcel that holds only the token.
                Parcel reply = call(TRANSACTION_getDistAudioDevices, obtain());
                try {
                    return reply.createTypedArrayList(DistAudioDeviceInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            public DistAudioRoute getCurDistAudioRoute() throws RemoteException {
                Parcel reply = call(TRANSACTION_getCurDistAudioRoute, obtain());
                try {
                    // Reads the flag written by writeRoute on the Stub side before it parses any
                    // route fields.
                    return reply.readInt() != 0 ? DistAudioRoute.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            public void setMicMute(boolean state) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(state ? 1 : 0);
                call(TRANSACTION_setMicMute, data).recycle();
            }

            public boolean getMicMute() throws RemoteException {
                Parcel reply = call(TRANSACTION_getMicMute, obtain());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            public void registerDistAudioCallback(String caller, IDistAudioCallback callback)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeString(caller);
                // A null callback is sent as a null binder.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerDistAudioCallback, data).recycle();
            }

            public void unregisterDistAudioCallback(String caller) throws RemoteException {
                Parcel data = obtain();
                data.writeString(caller);
                call(TRANSACTION_unregisterDistAudioCallback, data).recycle();
            }
        }
    }
}
