/*
 * Covers ManifestMessage, RequestChunkMessage and ChunkMessage on a fresh Netty-backed buffer. The
 * records are compared by equals, and the chunk is compared field by field plus its array content.
 */
package net.teltera.genosync.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.teltera.genosync.PackManifest;

import org.junit.jupiter.api.Test;

/** Each message read back through its own decode equals what its encode wrote. */
class WireTest {
    private static FriendlyByteBuf buf() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    @Test
    void manifestRoundTrip() {
        // 5,000,000,000 does not fit in an int, so the size must travel as a long. A zero-size
        // entry and the true flag are covered as well.
        ManifestMessage m = new ManifestMessage(List.of(new PackManifest.Entry("a.zip", "ab".repeat(32), 5_000_000_000L),
                new PackManifest.Entry("b.zip", "cd".repeat(32), 0)), true);
        FriendlyByteBuf b = buf();
        ManifestMessage.encode(m, b);
        assertEquals(m, ManifestMessage.decode(b));
        // An empty pack list must round-trip too.
        FriendlyByteBuf empty = buf();
        ManifestMessage.encode(new ManifestMessage(List.of(), false), empty);
        assertEquals(new ManifestMessage(List.of(), false), ManifestMessage.decode(empty));
    }

    @Test
    void requestAndChunkRoundTrip() {
        FriendlyByteBuf b = buf();
        RequestChunkMessage.encode(new RequestChunkMessage("a.zip", 9000), b);
        // The same buffer is reused. The request is fully read before the chunk is written, so the
        // next decode starts at the chunk.
        assertEquals(new RequestChunkMessage("a.zip", 9000), RequestChunkMessage.decode(b));
        byte[] data = new byte[PackManifest.CHUNK_SIZE];
        // One non-zero byte, so a zeroed or shifted array would fail the comparison.
        data[7] = 42;
        ChunkMessage.encode(new ChunkMessage("a.zip", 3, 4, data), b);
        ChunkMessage c = ChunkMessage.decode(b);
        assertEquals(List.of("a.zip", 3, 4), List.of(c.name(), c.index(), c.total()));
        assertArrayEquals(data, c.data());
    }

    @Test
    void chunkOverTheChunkSizeIsRefused() {
        FriendlyByteBuf b = buf();
        // A chunk one byte over CHUNK_SIZE encodes, but decoding refuses it.
        ChunkMessage.encode(new ChunkMessage("a.zip", 0, 1, new byte[PackManifest.CHUNK_SIZE + 1]), b);
        assertThrows(RuntimeException.class, () -> ChunkMessage.decode(b));
    }
}
