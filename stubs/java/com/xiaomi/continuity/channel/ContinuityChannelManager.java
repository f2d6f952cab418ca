/*
 * Stand-in for the continuity SDK's ContinuityChannelManager (com.xiaomi.continuity.*, not served
 * by any registry): carries channel packets between the devices named in LoopbackSetting over
 * loopback TCP, one connection per channel. A device accepts on its own port while it has a
 * channel listener registered. Frames on a connection:
 *   client createChannelV2     -> OPEN(client id, service, user data) -> server onChannelConfirmV2
 *   server confirmChannelV2    -> ANSWER(result, user data) -> client onChannelConfirmV2 (0)
 *                                 or onChannelCreateFailed(result)
 *   client confirmChannel      -> CONFIRM(result) -> onChannelCreateSuccess on both sides (0)
 *   Channel.send               -> DATA(bytes) -> peer onChannelReceive
 * Closing the connection (destroyChannel, unregisterChannelListener) gives the peer
 * onChannelRelease(channel, 0). Callbacks run on the executor given with the listener, called
 * from the connection's reader thread.
 */
package com.xiaomi.continuity.channel;

import android.content.Context;
import android.util.Log;

import com.xiaomi.continuity.LoopbackSetting;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.universal.ErrorCodeInfoManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class ContinuityChannelManager {
    private static final String TAG = "ContinuityChannel";
    private static final int OPEN = 1;
    private static final int ANSWER = 2;
    private static final int CONFIRM = 3;
    private static final int DATA = 4;

    private static ContinuityChannelManager sInstance;

    private final AtomicInteger mNextId = new AtomicInteger();
    private final Map<Integer, Link> mLinks = new ConcurrentHashMap<>();
    private final Map<ServiceName, Registration> mRegistrations = new ConcurrentHashMap<>();
    private final Set<Runnable> mDeathCallbacks = ConcurrentHashMap.newKeySet();
    private ServerSocket mServerSocket;

    private record Registration(ChannelListener listener, Executor executor) {
    }

    private interface FrameBody {
        void write(DataOutputStream out) throws IOException;
    }

    public static synchronized ContinuityChannelManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContinuityChannelManager();
        }
        return sInstance;
    }

    /** Returns the new channel id, or a negative code when the setting names no such peer. */
    public int createChannelV2(String deviceId, ServiceName serviceName, ClientChannelOptionsV2 options,
                               ChannelListener listener, Executor executor) {
        LoopbackSetting.Device local = LoopbackSetting.local();
        LoopbackSetting.Device peer = LoopbackSetting.peer(deviceId);
        if (local == null || peer == null) {
            return ErrorCodeInfoManager.DEVICE_NOT_FOUND;
        }
        Link link = new Link(mNextId.getAndIncrement(), true, deviceId, serviceName, listener, executor);
        mLinks.put(link.mId, link);
        startThread(() -> link.dial(peer.port, local.id, options));
        return link.mId;
    }

    /** The client's answer to the server's confirmation. */
    public int confirmChannel(int channelId, int result) {
        Link link = mLinks.get(channelId);
        if (link == null) {
            return ErrorCodeInfoManager.CHANNEL_NOT_FOUND;
        }
        int ret = link.send(CONFIRM, out -> out.writeInt(result));
        if (result == 0 && ret == 0) {
            link.established();
        } else {
            link.fail(ErrorCodeInfoManager.LOCAL_REJECT);
        }
        return ret;
    }

    /** The server's answer to a client's request; userData reaches the client's confirmation. */
    public int confirmChannelV2(int channelId, int result, String userData) {
        Link link = mLinks.get(channelId);
        if (link == null) {
            return ErrorCodeInfoManager.CHANNEL_NOT_FOUND;
        }
        int ret = link.send(ANSWER, out -> {
            out.writeInt(result);
            writeText(out, userData);
        });
        if (result != 0 || ret != 0) {
            link.fail(ErrorCodeInfoManager.LOCAL_REJECT);
        }
        return ret;
    }

    /** 0 also for a channel that the peer has already released. */
    public int destroyChannel(int channelId) {
        Link link = mLinks.remove(channelId);
        if (link == null) {
            return channelId >= 0 && channelId < mNextId.get() ? 0 : ErrorCodeInfoManager.CHANNEL_NOT_FOUND;
        }
        link.close();
        return 0;
    }

    public synchronized int registerChannelListener(ServiceName serviceName, ServerChannelOptionsV2 options,
                                                    ChannelListener listener, Executor executor) {
        if (mRegistrations.containsKey(serviceName)) {
            return ErrorCodeInfoManager.SERVICE_EXISTS;
        }
        if (mServerSocket == null) {
            LoopbackSetting.Device local = LoopbackSetting.local();
            if (local == null) {
                return ErrorCodeInfoManager.LISTEN_FAILED;
            }
            try {
                ServerSocket serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), local.port));
                mServerSocket = serverSocket;
                startThread(() -> accept(serverSocket));
            } catch (IOException e) {
                Log.e(TAG, "listen on port " + local.port + " failed", e);
                return ErrorCodeInfoManager.LISTEN_FAILED;
            }
        }
        mRegistrations.put(serviceName, new Registration(listener, executor));
        return 0;
    }

    /** Stops listening for that service and closes its channels. */
    public synchronized int unregisterChannelListener(ServiceName serviceName) {
        if (mRegistrations.remove(serviceName) == null) {
            return ErrorCodeInfoManager.SERVICE_NOT_FOUND;
        }
        for (Link link : mLinks.values()) {
            if (!link.mClient && link.mServiceName.equals(serviceName) && mLinks.remove(link.mId, link)) {
                link.close();
            }
        }
        if (mRegistrations.isEmpty()) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
            mServerSocket = null;
        }
        return 0;
    }

    /** Kept; the loopback runtime lives in this process and does not die on its own. */
    public void registerDeathCallback(Runnable callback) {
        mDeathCallbacks.add(callback);
    }

    public void unregisterDeathCallback(Runnable callback) {
        mDeathCallbacks.remove(callback);
    }

    private void accept(ServerSocket serverSocket) {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                startThread(() -> serve(socket));
            }
        } catch (IOException e) {
            Log.d(TAG, "stopped listening: " + e.getMessage());
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            if (in.readByte() != OPEN) {
                throw new IOException("no OPEN frame");
            }
            String clientId = in.readUTF();
            ServiceName name = new ServiceName(in.readUTF(), in.readUTF());
            String userData = readText(in);
            Registration reg = mRegistrations.get(name);
            if (reg == null) {
                Log.w(TAG, "no listener for " + name);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeByte(ANSWER);
                out.writeInt(ErrorCodeInfoManager.SERVICE_NOT_FOUND);
                writeText(out, null);
                out.flush();
                socket.close();
                return;
            }
            Link link = new Link(mNextId.getAndIncrement(), false, clientId, name, reg.listener(), reg.executor());
            link.attach(socket);
            mLinks.put(link.mId, link);
            link.post(() -> link.mListener.onChannelConfirmV2(clientId, name, link.mId, new ConfirmInfoV2(userData)));
            link.read(in);
        } catch (IOException e) {
            Log.w(TAG, "incoming connection failed: " + e.getMessage());
            closeQuietly(socket);
        }
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeUTF(text == null ? "" : text);
    }

    private static String readText(DataInputStream in) throws IOException {
        String text = in.readUTF();
        return text.isEmpty() ? null : text;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** One side of a channel: its connection and the listener that hears of it. */
    final class Link {
        final int mId;
        final String mDeviceId;
        final ServiceName mServiceName;
        final boolean mClient;
        final ChannelListener mListener;
        final Executor mExecutor;
        final Channel mChannel = new Channel(this);
        private volatile Socket mSocket;
        private DataOutputStream mOut;
        private volatile boolean mEstablished;

        Link(int id, boolean client, String deviceId, ServiceName serviceName, ChannelListener listener,
             Executor executor) {
            mId = id;
            mClient = client;
            mDeviceId = deviceId;
            mServiceName = serviceName;
            mListener = listener;
            mExecutor = executor;
        }

        void attach(Socket socket) throws IOException {
            socket.setTcpNoDelay(true);
            mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            mSocket = socket;
        }

        void dial(int port, String localId, ClientChannelOptionsV2 options) {
            Socket socket = new Socket();
            DataInputStream in;
            try {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                        Math.max(options.getTimeout(), 0));
                attach(socket);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            } catch (IOException e) {
                Log.w(TAG, "connect to " + mDeviceId + " failed: " + e.getMessage());
                closeQuietly(socket);
                fail(ErrorCodeInfoManager.CONNECT_FAILED);
                return;
            }
            if (mLinks.get(mId) != this) {
                closeQuietly(socket);
                return;
            }
            send(OPEN, out -> {
                out.writeUTF(localId);
                out.writeUTF(mServiceName.getPackageName());
                out.writeUTF(mServiceName.getName());
                writeText(out, options.getUserData());
            });
            read(in);
        }

        void read(DataInputStream in) {
            try {
                while (true) {
                    int type = in.readByte();
                    if (type == DATA) {
                        byte[] bytes = new byte[in.readInt()];
                        in.readFully(bytes);
                        post(() -> mListener.onChannelReceive(mChannel, Packet.fromBytes(bytes)));
                    } else if (type == ANSWER) {
                        int result = in.readInt();
                        String userData = readText(in);
                        if (result != 0) {
                            fail(result);
                            return;
                        }
                        post(() -> mListener.onChannelConfirmV2(mDeviceId, mServiceName, mId, new ConfirmInfoV2(userData)));
                    } else if (type == CONFIRM) {
                        int result = in.readInt();
                        if (result != 0) {
                            fail(result);
                            return;
                        }
                        established();
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "channel " + mId + " closed: " + e.getMessage());
            }
            // Closed by the peer (a local close has already removed the link)
            if (mEstablished) {
                if (mLinks.remove(mId, this)) {
                    close();
                    post(() -> mListener.onChannelRelease(mChannel, 0));
                }
            } else {
                fail(ErrorCodeInfoManager.CONNECT_FAILED);
            }
        }

        void established() {
            mEstablished = true;
            post(() -> mListener.onChannelCreateSuccess(mChannel));
        }

        void fail(int errorCode) {
            if (mLinks.remove(mId, this)) {
                close();
                post(() -> mListener.onChannelCreateFailed(mDeviceId, mServiceName, mId, errorCode));
            }
        }

        int sendData(byte[] bytes) {
            if (!mEstablished || mLinks.get(mId) != this) {
                return ErrorCodeInfoManager.CHANNEL_NOT_FOUND;
            }
            return send(DATA, out -> {
                out.writeInt(bytes.length);
                out.write(bytes);
            });
        }

        int send(int type, FrameBody body) {
            try {
                synchronized (this) {
                    mOut.writeByte(type);
                    body.write(mOut);
                    mOut.flush();
                }
                return 0;
            } catch (IOException e) {
                Log.w(TAG, "send on channel " + mId + " failed: " + e.getMessage());
                return ErrorCodeInfoManager.CHANNEL_NOT_FOUND;
            }
        }

        void post(Runnable callback) {
            try {
                mExecutor.execute(callback);
            } catch (RuntimeException e) {
                Log.e(TAG, "channel callback failed", e);
            }
        }

        void close() {
            Socket socket = mSocket;
            if (socket != null) {
                closeQuietly(socket);
            }
        }
    }
}
