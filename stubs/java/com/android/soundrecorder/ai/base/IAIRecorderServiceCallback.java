/*
 * Stand-in for the SoundRecorder app's recorder callback interface (its AIDL, hand-written):
 * state, error and amplitude updates sent one-way from the record service to a client.
 */
package com.android.soundrecorder.ai.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sends recorder state, error and amplitude updates one way from the service to a client. Each
 * Proxy method writes the descriptor token and its arguments, then transacts codes 1 to 3 with
 * FLAG_ONEWAY and no reply parcel, so the sender never waits and never learns of remote failures.
 * Stub.onTransact reads the int, long, string or double fields back in the same order before
 * calling the matching method.
 */
public interface IAIRecorderServiceCallback extends IInterface {
    void onStateChanged(int state, long duration) throws RemoteException;

    void onErrorOccurred(int errCode, String errMsg) throws RemoteException;

    void onAmplitudeChanged(double percent, int amplitude) throws RemoteException;

    abstract class Stub extends Binder implements IAIRecorderServiceCallback {
        private static final String DESCRIPTOR = "com.android.soundrecorder.ai.base.IAIRecorderServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the local object comes back directly and calls skip parceling.
         */
        public static IAIRecorderServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IAIRecorderServiceCallback) {
                return (IAIRecorderServiceCallback) iInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes are FIRST_CALL_TRANSACTION (1) upward in declaration order.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < FIRST_CALL_TRANSACTION || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    onStateChanged(data.readInt(), data.readLong());
                    break;
                case 2:
                    onErrorOccurred(data.readInt(), data.readString());
                    break;
                case 3:
                    onAmplitudeChanged(data.readDouble(), data.readInt());
                    break;
            }
            return true;
        }

        private static class Proxy implements IAIRecorderServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onStateChanged(int state, long duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    data.writeLong(duration);
                    mRemote.transact(1, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onErrorOccurred(int errCode, String errMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errCode);
                    data.writeString(errMsg);
                    mRemote.transact(2, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onAmplitudeChanged(double percent, int amplitude) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeDouble(percent);
                    data.writeInt(amplitude);
                    mRemote.transact(3, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
