// Stand-in for Minecraft 1.20.1's Connection: framed packets over one loopback TCP socket.
package net.minecraft.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each frame is a channel name, a length and the payload. The first frame each side sends is a hello
 * (channel "") holding its name and the channels it registered; "chat" carries a system chat line.
 */
public class Connection {
    private static final Logger LOGGER = LoggerFactory.getLogger("Network");
    private static final String HELLO = "";
    private static final String CHAT = "chat";

    public final Set<String> remoteChannels = ConcurrentHashMap.newKeySet();
    public final Executor mainThread;
    public volatile String remoteName;
    /** The player on the server side of this connection; null on the client. */
    public volatile ServerPlayer player;
    private final InputStream in;
    private final DataOutputStream out;

    public Connection(InputStream in, OutputStream out, Executor mainThread) {
        this.in = in;
        this.out = new DataOutputStream(new BufferedOutputStream(out));
        this.mainThread = mainThread;
    }

    public void sendHello(String name) {
        send(HELLO, (name + "\n" + String.join("\n", NetworkRegistry.CHANNELS.keySet())).getBytes(StandardCharsets.UTF_8));
    }

    public void sendChat(Component line) {
        send(CHAT, line.getString().getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void send(String channel, byte[] payload) {
        try {
            out.writeUTF(channel);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Reads frames on the calling thread until the connection closes. */
    public void readLoop(Runnable onHello, Runnable onClose) {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(in))) {
            while (true) {
                String channel = data.readUTF();
                byte[] payload = new byte[data.readInt()];
                data.readFully(payload);
                if (channel.equals(HELLO)) {
                    String[] lines = new String(payload, StandardCharsets.UTF_8).split("\n");
                    remoteName = lines[0];
                    remoteChannels.addAll(Arrays.asList(lines).subList(1, lines.length));
                    onHello.run();
                } else if (channel.equals(CHAT)) {
                    Component line = Component.m_237113_(new String(payload, StandardCharsets.UTF_8));
                    mainThread.execute(() -> Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(line));
                } else {
                    SimpleChannel target = NetworkRegistry.CHANNELS.get(channel);
                    if (target != null) target.receive(this, payload);
                }
            }
        } catch (EOFException | SocketException closed) {
            // the other side left
        } catch (Exception e) {
            LOGGER.error("connection failed", e);
        } finally {
            close();
            onClose.run();
        }
    }

    /** Closing the input of a socket closes the socket, which also ends a blocked send. */
    public void close() {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
