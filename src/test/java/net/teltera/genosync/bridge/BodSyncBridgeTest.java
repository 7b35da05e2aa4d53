/*
 * Tests the bridge's chunk wire format and ClientAssembler reassembly against a real Book of
 * Dragons genetics payload. setUp encodes a one-entry SyncGeneticsPacket, gzips it, and splits the
 * gzip output into a 100-byte first fragment and the rest. Chunks are fed straight to
 * ClientAssembler, and success shows as clientGenetics holding the entry. The connection, context
 * and player are static and shared by every test.
 */
package net.teltera.genosync.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import net.magister.bookofdragons.BookOfDragons;
import net.magister.bookofdragons.network.message.SyncGeneticsPacket;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.teltera.genosync.bridge.BodSyncBridge.ClientAssembler;
import net.teltera.genosync.bridge.BodSyncBridge.SyncChunk;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BodSyncBridgeTest {
    private static final Connection CONNECTION =
            new Connection(InputStream.nullInputStream(), OutputStream.nullOutputStream(), Runnable::run);
    private static final NetworkEvent.Context CTX = new NetworkEvent.Context(CONNECTION);
    private static final ServerPlayer PLAYER = new ServerPlayer(new MinecraftServer(true), new GameProfile("alex"), CONNECTION);
    /**
     * Random bytes barely compress, so after the split at 100 the second fragment is never empty.
     */
    private final byte[] genetics = new byte[5000];
    private byte[] raw;
    private byte[] first;
    private byte[] second;

    @BeforeEach
    void setUp() throws IOException {
        new Random().nextBytes(genetics);
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        SyncGeneticsPacket.encode(new SyncGeneticsPacket(Map.of("a.zip/night_fury.json", genetics)), b);
        // raw is the uncompressed encoded packet. rawSize in each chunk is compared with its
        // length.
        raw = new byte[b.readableBytes()];
        b.readBytes(raw);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(raw);
        }
        first = Arrays.copyOfRange(gz.toByteArray(), 0, 100);
        second = Arrays.copyOfRange(gz.toByteArray(), 100, gz.size());
        // Cleared before each test so genetics applied by one test cannot satisfy the next.
        BookOfDragons.clientGenetics = Map.of();
    }

    private static void feed(int session, int index, int total, int rawSize, byte[] data) {
        // Passes the context through a supplier, in the shape network handlers receive it.
        ClientAssembler.accept(new SyncChunk(session, index, total, rawSize, data), () -> CTX);
    }

    private void assertApplied() {
        assertArrayEquals(genetics, BookOfDragons.clientGenetics.get("a.zip/night_fury.json"));
    }

    @Test
    void syncChunkRoundTripAndOversizedFragmentRefused() {
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        new SyncChunk(7, 1, 3, raw.length, first).write(b);
        SyncChunk c = new SyncChunk(b);
        assertEquals(Arrays.asList(7, 1, 3, raw.length), Arrays.asList(c.session, c.index, c.total, c.rawSize));
        assertArrayEquals(first, c.data);
        // A fragment 1025 bytes over CHUNK can be written, but reading it back throws.
        new SyncChunk(7, 0, 1, 0, new byte[BodSyncBridge.CHUNK + 1025]).write(b);
        assertThrows(RuntimeException.class, () -> new SyncChunk(b));
    }

    @Test
    void newSessionDropsAPartialOne() {
        feed(1, 0, 2, raw.length, first);
        // Session 2 drops session 1's partial state, so session 1's chunk 0 no longer counts.
        feed(2, 1, 2, raw.length, second);
        assertTrue(BookOfDragons.clientGenetics.isEmpty());
        // Applied only once session 2 has both of its chunks.
        feed(2, 0, 2, raw.length, first);
        assertApplied();
    }

    @Test
    void duplicateOutOfRangeAndMismatchedChunksAreDropped() {
        feed(3, 0, 2, raw.length, first);
        // A second index 0 is ignored, so the real first fragment is kept.
        feed(3, 0, 2, raw.length, new byte[100]);
        // Index 2 is out of range when total is 2.
        feed(3, 2, 2, raw.length, second);
        // A chunk declaring total 3 does not match the session's total of 2.
        feed(3, 1, 3, raw.length, second);
        assertTrue(BookOfDragons.clientGenetics.isEmpty());
        feed(3, 1, 2, raw.length, second);
        assertApplied();
    }

    @Test
    void inflatingPastTheDeclaredSizeIsRejected() {
        // The declared raw size is one byte short, so inflating the full payload overruns it and
        // nothing is applied.
        feed(4, 0, 2, raw.length - 1, first);
        feed(4, 1, 2, raw.length - 1, second);
        assertTrue(BookOfDragons.clientGenetics.isEmpty());
    }

    @Test
    void bridgeStaysOffWhenBodsyncIsTaken() {
        // Taking genosync:bodsync first makes register() back off, leaving CHANNEL null, so
        // interceptSend declines and Book of Dragons' own send runs.
        NetworkRegistry.newSimpleChannel(new ResourceLocation("genosync", "bodsync"), () -> "1", v -> true, v -> true);
        BodSyncBridge.register();
        assertNull(BodSyncBridge.CHANNEL);
        assertFalse(BodSyncBridge.interceptSend(new SyncGeneticsPacket(Map.of()), PLAYER));
    }

    @Test
    void failureFallsBackToBodsOwnSend() {
        BodSyncBridge.CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("test", "bodsync"), () -> "1", v -> true, v -> true);
        // The test channel is marked as present on the remote, so the bridge tries to take the
        // packet. The packet's null map makes that fail, and it returns false.
        CONNECTION.remoteChannels.add("test:bodsync");
        assertFalse(BodSyncBridge.interceptSend(new SyncGeneticsPacket(null), PLAYER));
    }
}
