/*
 * Shadows the hidden LocalSocketImpl, so LocalSocket and LocalServerSocket run on the JVM over
 * Unix domain socket channels whose files sit in one temporary folder. A server impl binds a
 * ServerSocketChannel by name and accepts, and each accepted channel is handed to the shadow of
 * the impl passed in. A client impl connects by the same name. The streams of either end wrap that
 * shadow's connected channel, so they are usable only after connect or accept has set it.
 */
package com.nd.screen;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The device's local sockets (LocalSocket, LocalServerSocket), which Robolectric does not have: a
 * socket name is a Unix domain socket in a folder of this process.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class LocalSockets {
    /**
     * Created once when the class loads, so every socket in this class loader shares one name
     * space.
     */
    private static final Path FOLDER;

    static {
        try {
            FOLDER = Files.createTempDirectory("local-sockets");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ServerSocketChannel server;
    private SocketChannel channel;

    /**
     * A name becomes a file of that name in FOLDER, and the address's namespace is not consulted.
     */
    private static UnixDomainSocketAddress address(LocalSocketAddress name) {
        return UnixDomainSocketAddress.of(FOLDER.resolve(name.getName()));
    }

    /**
     * Nothing to do here, because the channels are opened later, in bind or connect.
     */
    @Implementation
    protected void create(int type) {
    }

    @Implementation
    protected void bind(LocalSocketAddress name) throws IOException {
        // A Unix socket file stays after its server closes, so deleting it first lets the same
        // name be bound again instead of failing as in use.
        Files.deleteIfExists(address(name).getPath());
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(address(name));
    }

    /**
     * No-op, because binding the ServerSocketChannel already makes it listen.
     */
    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        // Blocks until a client connects, then stores the channel in the accepted impl's shadow,
        // not in this server's own.
        SocketChannel channel = server.accept();
        ((LocalSockets) Shadow.extract(accepted)).channel = channel;
    }

    @Implementation
    protected void connect(LocalSocketAddress name, int timeout) throws IOException {
        // The timeout is ignored, and the connect blocks until the server side takes it or fails.
        channel = SocketChannel.open(address(name));
    }

    @Implementation
    protected InputStream getInputStream() {
        // Input and output streams wrap the same channel.
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        // Closes whichever channel this impl opened, and the socket file is left for the next bind
        // of that name to remove.
        if (server != null) {
            server.close();
        }
        if (channel != null) {
            channel.close();
        }
    }
}
