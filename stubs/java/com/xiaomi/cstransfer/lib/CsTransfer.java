/*
 * Stand-in for the satellite modem link library (CsTransfer), a device that can't be had here. It
 * acts as a modem in loop-back: while the server runs, each uplink frame given to TransferData comes
 * back as downlink through the registered DataListener, from this stand-in's own thread.
 */
package com.xiaomi.cstransfer.lib;

import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CsTransfer {
    private static final String TAG = "CsTransfer";
    private final DataListener mListener;
    private final BlockingQueue<byte[]> mLoopBack = new LinkedBlockingQueue<>();
    private Thread mServer;

    public interface DataListener {
        void onDataTransfer(byte[] data);
    }

    private CsTransfer(DataListener listener) {
        mListener = listener;
    }

    public static CsTransfer registerDataListener(DataListener listener) throws RemoteException {
        return new CsTransfer(listener);
    }

    public synchronized int StartServer() {
        if (mServer == null) {
            mServer = new Thread(this::deliverDownlink, TAG);
            mServer.start();
        }
        return 0;
    }

    public synchronized int StopServer() {
        if (mServer != null) {
            mServer.interrupt();
            mServer = null;
        }
        mLoopBack.clear();
        return 0;
    }

    public int SetCodecType(int codecType) {
        Log.i(TAG, "codec type " + codecType);
        return 0;
    }

    public synchronized int TransferData(byte[] data) {
        if (mServer == null) {
            return -1;
        }
        mLoopBack.add(data.clone());
        return 0;
    }

    private void deliverDownlink() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                mListener.onDataTransfer(mLoopBack.take());
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "server stopped");
        }
    }
}
