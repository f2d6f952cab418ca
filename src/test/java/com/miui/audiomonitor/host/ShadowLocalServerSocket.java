/*
 * Robolectric shadow for LocalServerSocket. The constructor binds a JDK UNIX-domain server channel
 * at the path ShadowLocalSocket derives from the name. accept hands each accepted channel to a new
 * LocalSocket's shadow, whose streams then read and write that channel.
 */
package com.miui.audiomonitor.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The host's local (UNIX-domain) server socket, which Robolectric lacks: a JDK UNIX-domain channel
 * bound at ShadowLocalSocket.pathOf(name), so a peer in the run or outside it can connect.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel mChannel;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        Path path = ShadowLocalSocket.pathOf(name);
        // A socket file left by an earlier server with the same name would make bind fail, so it
        // is removed first.
        Files.deleteIfExists(path);
        mChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path));
        // Removed when the JVM exits; close leaves the file in place.
        path.toFile().deleteOnExit();
        Log.i("LocalServerSocket", "listening at " + path);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        // Blocks until a peer connects. The channel goes straight into the new socket's shadow
        // field, so that socket counts as connected without calling connect.
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).mChannel = mChannel.accept();
        return socket;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        // Non-null while the channel is open and null after close; the returned descriptor does
        // not refer to the channel.
        return mChannel.isOpen() ? new FileDescriptor() : null;
    }

    @Implementation
    protected void close() throws IOException {
        mChannel.close();
    }
}
