/*
 * Robolectric shadow for LocalSocket, backed by one JDK SocketChannel. Either connect opens the
 * channel at the file pathOf gives for the address name, or ShadowLocalServerSocket.accept sets an
 * accepted one. The stream, shutdown and close methods all act on that channel. pathOf is the only
 * mapping from name to path, shared by server and client, so both land on the same file in the
 * same per-JVM directory.
 */
package com.miui.audiomonitor.host;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.sun.security.auth.module.UnixSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The host's local (UNIX-domain) socket, which Robolectric lacks: a JDK UNIX-domain channel. The
 * JDK has no abstract namespace, so a name maps to a file in one folder per run (logged on bind).
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /**
     * Created on first use and shared by every socket in this JVM.
     */
    private static Path sDir;
    /**
     * Package-private so ShadowLocalServerSocket can set it on accepted sockets; null until
     * connected.
     */
    SocketChannel mChannel;

    /**
     * Synchronized so a server and a client resolving names on different threads create only one
     * directory. A name "x" resolves to the file x inside that directory.
     */
    static synchronized Path pathOf(String name) {
        try {
            if (sDir == null) {
                sDir = Files.createTempDirectory("localsocket");
                // Registered before any socket file, and deleteOnExit works in reverse order, so
                // at exit the directory is deleted after the files and is empty by then.
                sDir.toFile().deleteOnExit();
            }
            return sDir.resolve(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Only the address name is used, not its namespace. Opening fails with an IOException when
        // no server has bound that name in this directory.
        mChannel = SocketChannel.open(UnixDomainSocketAddress.of(pathOf(endpoint.getName())));
    }

    @Implementation
    protected boolean isConnected() {
        return mChannel != null && mChannel.isConnected();
    }

    /** The peer runs as the host's user. */
    @Implementation
    protected Credentials getPeerCredentials() {
        UnixSystem user = new UnixSystem();
        // Pid 0; the uid and gid are those of the user running the JVM, read through the JDK's
        // UnixSystem.
        return new Credentials(0, (int) user.getUid(), (int) user.getGid());
    }

    /** Reads and writes go straight to the channel, so one thread can read while another writes. */
    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // The mask gives the byte as 0 to 255, so it cannot be mistaken for -1, which
                // means end of stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // A blocking channel read returns at least one byte, -1 at end of stream, or 0
                // when len is 0.
                return mChannel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                // A channel write may send fewer bytes than given, so the loop runs until every
                // byte is written.
                while (buffer.hasRemaining()) {
                    mChannel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        // Ends reading only; this side can still write.
        mChannel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        // Ends writing, so the peer's read sees end of stream while this side can still read.
        mChannel.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        // A socket that was never connected has no channel, so closing it does nothing.
        if (mChannel != null) {
            mChannel.close();
        }
    }
}
