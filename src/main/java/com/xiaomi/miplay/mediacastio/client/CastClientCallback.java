/*
 * Receives binder calls from the cast service for a CastClient. Init success sets outer.initDone
 * under outer.lock, wakes a thread waiting on that lock, then posts message 0 to outer.handler.
 * Init error posts message 1. A descriptor call unpacks a ParcelFileDescriptor and key for the
 * subclass's onDescriptor.
 */
package com.xiaomi.miplay.mediacastio.client;

import android.os.Binder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

/**
 * Callback that the cast service calls on a CastClient, the twin of CastServerCallback.Stub:
 * code 1 init success, code 2 init error, code 4 a file descriptor with its key.
 */
public abstract class CastClientCallback extends Binder {
    public static final String DESCRIPTOR = "com.xiaomi.miplay.mediacastio.client.IMiPlayCastClientCallback";
    public final CastClient outer;

    public CastClientCallback(CastClient outer) {
        this.outer = outer;
    }

    public abstract void onDescriptor(ParcelFileDescriptor pfd, String key);

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes outside the user range, such as the interface query, are left to Binder.
        if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // Rejects a call whose interface token differs from DESCRIPTOR with a SecurityException
        // before any data is read.
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case FIRST_CALL_TRANSACTION: {
                Log.i(CastClient.TAG, "onInitSuccess.");
                synchronized (outer.lock) {
                    // Set under the same lock that is notified, so a waiter that checks initDone
                    // before waiting cannot miss the wake-up.
                    outer.initDone = true;
                    outer.lock.notify();
                }
                outer.handler.obtainMessage(0).sendToTarget();
                break;
            }
            case FIRST_CALL_TRANSACTION + 1: {
                Log.i(CastClient.TAG, "onInitError.");
                outer.handler.obtainMessage(1).sendToTarget();
                break;
            }
            case FIRST_CALL_TRANSACTION + 3: {
                // Reads the presence flag, then the descriptor, then the key, the same order
                // IMiPlayCastClient's Proxy writes in setDescriptor; a 0 flag passes null.
                ParcelFileDescriptor pfd = (data.readInt() != 0)
                        ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                onDescriptor(pfd, data.readString());
                break;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
        // Reply is null for one-way calls; two-way callers expect the no-exception marker before
        // any result.
        if (reply != null) {
            reply.writeNoException();
        }
        return true;
    }
}
