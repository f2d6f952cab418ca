/*
 * Stand-in for the SoundRecorder app's recognition callback interface (its AIDL, hand-written):
 * recognition results sent one-way from the record service to a client.
 */
package com.android.soundrecorder.ai.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.soundrecorder.ai.base.bean.AISentence;

import java.util.List;

/**
 * Carries recognition results one way from the record service to a client over Binder. A caller
 * turns the IBinder it holds into this interface with Stub.asInterface, which returns the local
 * object itself in the same process and a Proxy otherwise. The Proxy writes the descriptor token,
 * then the arguments in declaration order, and sends codes 1 to 4 with FLAG_ONEWAY and no reply
 * parcel, so each call returns without waiting and remote failures never come back.
 * Stub.onTransact checks the token, reads the fields in the same order and calls the matching
 * method.
 */
public interface IAIRecognizeCallback extends IInterface {
    void onRecognizeError(int errorCode, String errorMsg) throws RemoteException;

    void onRecognizeEvent(int eventId, String errorMsg) throws RemoteException;

    void onRecognizeStatusChange(int status, List<AISentence> sentenceList) throws RemoteException;

    void onRecognizeResultUpdate(List<AISentence> sentenceList, boolean isFinal, boolean isComplete, boolean isRecordEnd) throws RemoteException;

    abstract class Stub extends Binder implements IAIRecognizeCallback {
        private static final String DESCRIPTOR = "com.android.soundrecorder.ai.base.IAIRecognizeCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the local object comes back directly and calls skip parceling.
         */
        public static IAIRecognizeCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IAIRecognizeCallback) {
                return (IAIRecognizeCallback) iInterface;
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
            if (code < FIRST_CALL_TRANSACTION || code > 4) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    onRecognizeError(data.readInt(), data.readString());
                    break;
                case 2:
                    onRecognizeEvent(data.readInt(), data.readString());
                    break;
                case 3:
                    onRecognizeStatusChange(data.readInt(), data.createTypedArrayList(AISentence.CREATOR));
                    break;
                case 4:
                    onRecognizeResultUpdate(data.createTypedArrayList(AISentence.CREATOR), data.readInt() != 0, data.readInt() != 0, data.readInt() != 0);
                    break;
            }
            return true;
        }

        private static class Proxy implements IAIRecognizeCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onRecognizeError(int errorCode, String errorMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(errorMsg);
                    mRemote.transact(1, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onRecognizeEvent(int eventId, String errorMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventId);
                    data.writeString(errorMsg);
                    mRemote.transact(2, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onRecognizeStatusChange(int status, List<AISentence> sentenceList) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    data.writeTypedList(sentenceList);
                    mRemote.transact(3, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onRecognizeResultUpdate(List<AISentence> sentenceList, boolean isFinal, boolean isComplete, boolean isRecordEnd) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(sentenceList);
                    data.writeInt(isFinal ? 1 : 0);
                    data.writeInt(isComplete ? 1 : 0);
                    data.writeInt(isRecordEnd ? 1 : 0);
                    mRemote.transact(4, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
