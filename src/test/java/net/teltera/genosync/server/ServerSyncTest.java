/*
 * Runs ServerSync's request handler, commands and start hook in-process against a temp game dir.
 * setUp registers the network and gives the player a connection whose send records each raw
 * payload, so a test can decode exactly what the server replied. A reply is read as a leading
 * discriminator followed by the message body.
 */
package net.teltera.genosync.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.teltera.genosync.GenoSync;
import net.teltera.genosync.network.ChunkMessage;
import net.teltera.genosync.network.GSNetwork;
import net.teltera.genosync.network.RequestChunkMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSyncTest {
    @TempDir
    Path dir;
    private final List<byte[]> sent = new ArrayList<>();
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        // packsDir() and workDir() resolve under the temp dir.
        FMLPaths.setGameDir(dir);
        GSNetwork.register();
        Connection connection = new Connection(InputStream.nullInputStream(), OutputStream.nullOutputStream(), Runnable::run) {
            @Override
            public synchronized void send(String channel, byte[] payload) {
                // Records the payload bytes instead of writing them.
                sent.add(payload);
            }
        };
        player = new ServerPlayer(new MinecraftServer(true), new GameProfile("alex"), connection);
    }

    // J6
    @Test
    void chunkRequestGetsItsSliceAndTheChunkCount() throws Exception {
        // 300,000 bytes is two chunks: bytes 0 to 262,144 and 262,144 to 300,000 (37,856 bytes).
        byte[] pack = new byte[300_000];
        new Random().nextBytes(pack);
        Files.createDirectories(GenoSync.packsDir());
        Files.write(GenoSync.packsDir().resolve("a.zip"), pack);
        // The pack is not served until reload() has scanned it into the manifest.
        ServerSync.reload();
        ServerSync.handleRequest(player, new RequestChunkMessage("a.zip", 1));
        FriendlyByteBuf reply = new FriendlyByteBuf(Unpooled.wrappedBuffer(sent.get(0)));
        // Read before decode, so ChunkMessage.decode starts at the message body.
        assertEquals(2, reply.m_130242_()); // ChunkMessage's discriminator
        ChunkMessage chunk = ChunkMessage.decode(reply);
        assertEquals(List.of(1, 2), List.of(chunk.index(), chunk.total()));
        assertArrayEquals(Arrays.copyOfRange(pack, 262_144, 300_000), chunk.data());

        // These are a path outside the folder, an unlisted pack, an index past the last chunk (2
        // of 2) and a negative index. None of them gets a reply.
        for (RequestChunkMessage bad : List.of(new RequestChunkMessage("../a.zip", 0), new RequestChunkMessage("b.zip", 0),
                new RequestChunkMessage("a.zip", 2), new RequestChunkMessage("a.zip", -1))) {
            ServerSync.handleRequest(player, bad);
        }
        // Only the one valid request produced a payload.
        assertEquals(1, sent.size());
    }

    @Test
    void commandsNeedPermissionLevelTwo() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        ServerSync.onRegisterCommands(new RegisterCommandsEvent(dispatcher));
        List<String> replies = new ArrayList<>();
        // A source at level 1 is refused, and dispatching then throws.
        assertThrows(IllegalArgumentException.class,
                () -> dispatcher.execute("genosync list", new CommandSourceStack(1, c -> replies.add(c.getString()))));
        dispatcher.execute("genosync list", new CommandSourceStack(2, c -> replies.add(c.getString())));
        // The first reply is the header line, ending in " pack(s):".
        assertTrue(replies.get(0).endsWith(" pack(s):"));
    }

    @Test
    void integratedServerHostsNothing() {
        // A server built with false, unlike setUp's true, leaves the packs folder uncreated at
        // startup.
        ServerSync.onServerStarted(new ServerStartedEvent(new MinecraftServer(false)));
        assertFalse(Files.exists(GenoSync.packsDir()));
    }
}
