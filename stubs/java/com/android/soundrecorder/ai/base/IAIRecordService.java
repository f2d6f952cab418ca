/*
 * Stand-in for the SoundRecorder app's AI record service interface (its AIDL, hand-written):
 * the recorder app implements Stub, clients call it through AIRecorderServiceConnection.
 */
package com.android.soundrecorder.ai.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.soundrecorder.ai.base.config.RecordConfig;

public interface IAIRecordService extends IInterface {
    void setRecordConfig(RecordConfig config) throws RemoteException;

    int startRecording() throws RemoteException;

    void stopRecording() throws RemoteException;

    void pauseRecording() throws RemoteException;

    void resumeRecording() throws RemoteException;

    void registerRecorderCallback(String packageName, IAIRecorderServiceCallback callback) throws RemoteException;

    void unregisterRecorderCallback(String packageName, IAIRecorderServiceCallback callback) throws RemoteException;

    boolean isAIAbilityEnable() throws RemoteException;

    boolean isAIRecognizeAgreeCTA() throws RemoteException;

    void initAIRecognizeEngine(IAIRecognizeCallback callback) throws RemoteException;

    void startAIRecognize(String language) throws RemoteException;

    String getRecognizeLanguage() throws RemoteException;

    void stopAIRecognize() throws RemoteException;

    void releaseAIRecognizeEngine() throws RemoteException;

    int getState() throws RemoteException;

    int getMaxAmplitude() throws RemoteException;

    int getCurrentAmplitude() throws RemoteException;

    long getCurrentRecordDuration() throws RemoteException;

    String getCurrentRecordFilePath() throws RemoteException;

    String getCurrentCallerPackageName() throws RemoteException;

    String getCurrentFileSha1() throws RemoteException;

    void reset() throws RemoteException;

    void registerClient(IAIRecorderClientStub client) throws RemoteException;

    abstract class Stub extends Binder implements IAIRecordService {
        private static final String DESCRIPTOR = "com.android.soundrecorder.ai.base.IAIRecordService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the local object comes back directly and calls skip parceling.
         */
        public static IAIRecordService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IAIRecordService) {
                return (IAIRecordService) iInterface;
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
            if (code < FIRST_CALL_TRANSACTION || code > 23) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    setRecordConfig(data.readInt() != 0 ? RecordConfig.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    break;
                case 2:
                    int result2 = startRecording();
                    reply.writeNoException();
                    reply.writeInt(result2);
                    break;
                case 3:
                    stopRecording();
                    reply.writeNoException();
                    break;
                case 4:
                    pauseRecording();
                    reply.writeNoException();
                    break;
                case 5:
                    resumeRecording();
                    reply.writeNoException();
                    break;
                case 6:
                    registerRecorderCallback(data.readString(), IAIRecorderServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 7:
                    unregisterRecorderCallback(data.readString(), IAIRecorderServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 8:
                    boolean result8 = isAIAbilityEnable();
                    reply.writeNoException();
                    reply.writeInt(result8 ? 1 : 0);
                    break;
                case 9:
                    boolean result9 = isAIRecognizeAgreeCTA();
                    reply.writeNoException();
                    reply.writeInt(result9 ? 1 : 0);
                    break;
                case 10:
                    initAIRecognizeEngine(IAIRecognizeCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 11:
                    startAIRecognize(data.readString());
                    reply.writeNoException();
                    break;
                case 12:
                    String result12 = getRecognizeLanguage();
                    reply.writeNoException();
                    reply.writeString(result12);
                    break;
                case 13:
                    stopAIRecognize();
                    reply.writeNoException();
                    break;
                case 14:
                    releaseAIRecognizeEngine();
                    reply.writeNoException();
                    break;
                case 15:
                    int result15 = getState();
                    reply.writeNoException();
                    reply.writeInt(result15);
                    break;
                case 16:
                    int result16 = getMaxAmplitude();
                    reply.writeNoException();
                    reply.writeInt(result16);
                    break;
                case 17:
                    int result17 = getCurrentAmplitude();
                    reply.writeNoException();
                    reply.writeInt(result17);
                    break;
                case 18:
                    long result18 = getCurrentRecordDuration();
                    reply.writeNoException();
                    reply.writeLong(result18);
                    break;
                case 19:
                    String result19 = getCurrentRecordFilePath();
                    reply.writeNoException();
                    reply.writeString(result19);
                    break;
                case 20:
                    String result20 = getCurrentCallerPackageName();
                    reply.writeNoException();
                    reply.writeString(result20);
                    break;
                case 21:
                    String result21 = getCurrentFileSha1();
                    reply.writeNoException();
                    reply.writeString(result21);
                    break;
                case 22:
                    reset();
                    reply.writeNoException();
                    break;
                case 23:
                    registerClient(IAIRecorderClientStub.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
            }
            return true;
        }

        private static class Proxy implements IAIRecordService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void setRecordConfig(RecordConfig config) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (config != null) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int startRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void pauseRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void resumeRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerRecorderCallback(String packageName, IAIRecorderServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterRecorderCallback(String packageName, IAIRecorderServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isAIAbilityEnable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isAIRecognizeAgreeCTA() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void initAIRecognizeEngine(IAIRecognizeCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void startAIRecognize(String language) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(language);
                    mRemote.transact(11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getRecognizeLanguage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopAIRecognize() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void releaseAIRecognizeEngine() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(15, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getMaxAmplitude() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(16, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getCurrentAmplitude() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(17, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getCurrentRecordDuration() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(18, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getCurrentRecordFilePath() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(19, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getCurrentCallerPackageName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(20, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getCurrentFileSha1() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(21, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerClient(IAIRecorderClientStub client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    mRemote.transact(23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
