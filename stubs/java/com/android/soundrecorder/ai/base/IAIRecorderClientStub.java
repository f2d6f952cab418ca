/*
 * Stand-in for the SoundRecorder app's client token interface (its AIDL, hand-written): a client
 * hands one to the record service, which asks it for the client's package name.
 */
package com.android.soundrecorder.ai.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Lets the service ask a client for a string. Proxy.register sends code 1, waits for the reply and
 * rethrows any remote exception before reading the string. Stub.onTransact calls register and
 * writes its result after writeNoException.
 */
public interface IAIRecorderClientStub extends IInterface {
    String register() throws RemoteException;

    abstract class Stub extends Binder implements IAIRecorderClientStub {
        private static final String DESCRIPTOR = "com.android.soundrecorder.ai.base.IAIRecorderClientStub";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the local object comes back directly and calls skip parceling.
         */
        public static IAIRecorderClientStub asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IAIRecorderClientStub) {
                return (IAIRecorderClientStub) iInterface;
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
            if (code < FIRST_CALL_TRANSACTION || code > 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    String result1 = register();
                    reply.writeNoException();
                    reply.writeString(result1);
                    break;
            }
            return true;
        }

        private static class Proxy implements IAIRecorderClientStub {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String register() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
