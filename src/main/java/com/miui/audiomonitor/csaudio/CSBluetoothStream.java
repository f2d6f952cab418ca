/*
 * Carries call audio over an abstract-namespace local socket instead of the audio hardware,
 * sharing the same static queues through NTNStream. startUplink launches a thread that opens the
 * server socket, waits for a peer whose uid is not another app's, then starts a downlink thread
 * and reads fixed 960-byte frames from the socket into queue. The downlink thread takes frames
 * from bl_queue and writes them back over the same accepted socket. Both threads run while their
 * volatile status fields hold the start value; stop changes those fields, interrupts both threads,
 * empties the queues and shuts the sockets down.
 */
package com.miui.audiomonitor.csaudio;

import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CSBluetoothStream extends NTNStream implements INTNStream{
    private final static String TAG = "CSBluetoothStream";
    /**
     * One name used by the server socket and by the connect fallbacks in both loops.
     */
    private static final String mSocketPath = "com.csbluetoothstream.socket";
    private static volatile CSBluetoothStream INSTANCE = null;
    private AudioUplinkThread mAudioUplinkThread;
    private AudioDownlinkThread mAUdioDownlinkThread;
    /**
     * Set by the uplink thread, used by the downlink thread, and closed and nulled by
     * exitServerThread.
     */
    private LocalServerSocket serverSocket;
    private LocalSocket mLocalsocket;
    /**
     * Frame size for both directions; the uplink reader queues only complete frames of exactly
     * this many bytes.
     */
    private int mBufferSize = 960;

    private CSBluetoothStream() {
    }

    public static CSBluetoothStream getInstance() {
        if (INSTANCE == null) {
            synchronized (CSBluetoothStream.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CSBluetoothStream();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void setSatelliteMode(int mode) {

    }

    // The downlink is started by the uplink thread once the socket is accepted
    @Override
    public void startDownlink() {
    }

    @Override
    public void startUplink() {
        // A live uplink thread is kept, so a second call never tries to bind the socket name again
        // while the first server still holds it.
        if (mAudioUplinkThread != null && mAudioUplinkThread.isAlive()) {
            Log.i(TAG, "createAudioUplinkStreamAlreadyStarted!");
            return;
        } else {
            mAudioUplinkThread = new AudioUplinkThread();
            mAudioUplinkThread.start();
            Log.d(TAG, "createAudioUplinkStream");
        }
    }

    @Override
    public void stop() {
        // The status changes stop both loops at their next check, and the interrupt wakes a
        // downlink thread blocked in bl_queue.take, whose catch then ends that loop.
        if (mAUdioDownlinkThread != null) {
            mAUdioDownlinkThread.mDownlinkStatus = Status.END_DOWNLINK;
            mAUdioDownlinkThread.interrupt();
            //clear downlink queue
            bl_queue.clear();
        }
        if (mAudioUplinkThread != null) {
            mAudioUplinkThread.mUplinkStatus = Status.END_UPLINK;
            mAudioUplinkThread.interrupt();
            //clear queue
            queue.clear();
        }
        // Closing the sockets is what releases an uplink thread still blocked in accept or read,
        // since an interrupt does not wake blocking stream I/O.
        try {
            exitServerThread();
        } catch (IOException | ErrnoException e) {
            Log.e(TAG, "stop: ", e);
            e.printStackTrace();
        }
        Log.i(TAG, "stop CSBluetoothStream!");
    }

    /**
     * Shuts both directions of the accepted socket before closing it, then shuts down the
     * listening descriptor so a pending accept returns, and clears both fields so a second call
     * finds nothing to close.
     */
    public void exitServerThread() throws IOException, ErrnoException {
        if (mLocalsocket != null) {
            // Shutdown output and input streams
            mLocalsocket.shutdownOutput();
            mLocalsocket.shutdownInput();
            // close local socket
            mLocalsocket.close();

            mLocalsocket = null;
        }
        if (serverSocket != null && serverSocket.getFileDescriptor() != null) {
            // exit listen socket
            Os.shutdown(serverSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
            // close server socket
            serverSocket.close();
            serverSocket = null;
        }
        Log.i(TAG, "exit ServerThread!");
    }

    /**
     * Hides the interface's Status inside this class; the numbers line up with it, START_UPLINK
     * and START_RECORD both being 1 and START_DOWNLINK and START_PLAY both 4.
     */
    private static class Status {
        private static final int END_DOWNLINK = 5;
        private static final int END_UPLINK = 3;
        private static final int START_DOWNLINK = 4;
        private static final int START_IDLE = 0;
        private static final int START_UPLINK = 1;
    }

    private class AudioDownlinkThread extends Thread {
        public volatile int mDownlinkStatus = Status.START_IDLE;

        public void run() {
            super.run();
            mDownlinkStatus = Status.START_DOWNLINK;
            try {
                loopWriteLocalSocket();
            } catch (IOException | ErrnoException e) {
                Log.e(TAG, "AudioUplinkThread run: ", e);
                e.printStackTrace();
            }
        }

        /**
         * Relies on connectBluetoothSocket having set mLocalsocket before startDown created this
         * thread; the connect branch runs only if that socket reports it is not connected.
         */
        void loopWriteLocalSocket() throws IOException, ErrnoException {
            if (!mLocalsocket.isConnected()) {
                Log.e(TAG, "loopWrite: connect local socket");
                mLocalsocket.connect(new LocalSocketAddress(mSocketPath, LocalSocketAddress.Namespace.ABSTRACT));
            }
            Log.d(TAG, "loopWrite: after connect local socket");
            OutputStream outputStream = mLocalsocket.getOutputStream();
            byte[] downbuffer = new byte[mBufferSize];
            try {
                Log.v(TAG, "enter loopWriteLocketSocket befer while. !Thread.currentThread().isInterrupted() is: " + !Thread.currentThread().isInterrupted()
                + ", mDownlinkStatus: " + mDownlinkStatus
                );
                while (mDownlinkStatus == Status.START_DOWNLINK && !Thread.currentThread().isInterrupted()) {
                    // take blocks until a frame arrives and reads the static bl_queue field each
                    // time, so after resizeQueues the loop takes from the new queue.
                    downbuffer = bl_queue.take();
                    if(downbuffer != null){
                        Log.v(TAG, "Reply socket downbuffer size = " + downbuffer.length);
                        outputStream.write(downbuffer);
                        outputStream.flush();
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "loopWriteLocalSocket: ", e);
                release();
            }

        }

        private void release() {
            mDownlinkStatus = Status.END_DOWNLINK;
            Log.i(TAG, "release: down link");
        }
    }


    /**
     * Owns the socket setup, so the downlink writer exists only after a peer has been accepted.
     */
    private class AudioUplinkThread extends Thread {
        public volatile int mUplinkStatus = Status.START_IDLE;

        public void run() {
            super.run();
            try {
                mUplinkStatus = Status.START_UPLINK;

                //open local socket
                connectBluetoothSocket();
                //start downlink thread
                startDown();
                //read from local socket
                loopReadLocalSocket();
            } catch (IOException | ErrnoException e) {
                Log.e(TAG, "AudioUplinkThread run: ", e);
                e.printStackTrace();
            }
        }

        public void connectBluetoothSocket() throws IOException {
            try {
                // A plain name binds the server in the abstract namespace; accept blocks until a
                // peer connects.
                serverSocket = new LocalServerSocket(mSocketPath);
                mLocalsocket = serverSocket.accept();
                Log.d(TAG, "Bluetooth local socket server started");
                Credentials cre = mLocalsocket.getPeerCredentials();
                Log.i(TAG, "Accept socket uid: " + cre.getUid());
                // Only the system's own processes and this app carry the call audio; another app's
                // connection is closed and the next one awaited.
                while (Process.isApplicationUid(cre.getUid()) && cre.getUid() != Process.myUid()) {
                    // The rejected peer is closed before accepting again, and the loop repeats
                    // until an acceptable uid arrives or accept throws.
                    mLocalsocket.close();
                    mLocalsocket = serverSocket.accept();
                    cre = mLocalsocket.getPeerCredentials();
                    Log.i(TAG, "Accept socket uid: " + cre.getUid());
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Rethrown so that run skips startDown and the read loop when no peer could be
                // accepted.
                throw e;
            }
        }

        private void startDown() {
            if (mAUdioDownlinkThread != null && mAUdioDownlinkThread.isAlive()) {
                Log.i(TAG, "AudioDownlinkStreamAlreadyStarted!");
                return;
            } else {
                // The writer started here drains bl_queue, not ringbuffer; this clear only empties
                // the buffer shared with CSAudioStream.
                ringbuffer.clear();
                mAUdioDownlinkThread = new AudioDownlinkThread();
                mAUdioDownlinkThread.start();
                Log.d(TAG, "createAudioDownlinkStream");
            }
        }

        void loopReadLocalSocket() throws IOException, ErrnoException {
            if (!mLocalsocket.isConnected()) {
                Log.e(TAG, "loopRead: connect local socket");
                mLocalsocket.connect(new LocalSocketAddress(mSocketPath, LocalSocketAddress.Namespace.ABSTRACT));
            }
            Log.d(TAG, "loopRead: after connect local socket");
            InputStream inputStream = mLocalsocket.getInputStream();
            byte[] upbuffer = new byte[mBufferSize];
            int bytesRead;
            // bytes of the frame in upbuffer read so far; a frame is queued once it is whole
            int filled = 0;
            try {
                while (mUplinkStatus == Status.START_UPLINK && !Thread.currentThread().isInterrupted()) {
                    // Reads only into the unfilled tail, so short reads build up one frame.
                    // Example: reads of 500 then 460 bytes bring filled to 500 then 960, queue a
                    // copy and reset filled to 0.
                    bytesRead = inputStream.read(upbuffer, filled, mBufferSize - filled);
                    if (bytesRead != -1) {
                        Log.v(TAG, "Received data bytes length: " + bytesRead);
                        if (bytesRead > 0) {
                            filled += bytesRead;
                            if (filled == mBufferSize) {
                                // upbuffer is refilled by the next reads, so a copy is queued; put
                                // blocks while queue is full.
                                queue.put(upbuffer.clone());
                                Log.v(TAG, "put data"  + upbuffer.length);
                                filled = 0;
                            }
                        } else {
                            Thread.sleep(10);
                        }
                    } else {
                        // the peer closed the socket
                        release();
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "loopReadLocalSocket: ", e);
                release();
                e.printStackTrace();
            }
        }

        private void release() {
            mUplinkStatus = Status.END_UPLINK;
            Log.i(TAG, "release: up link");
        }
    }
}
