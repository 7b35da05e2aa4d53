package net.teltera.genosync.bridge;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.magister.bookofdragons.network.message.SyncGeneticsPacket;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.teltera.genosync.GenoSync;

/**
 * Book of Dragons genetics sync over a chunked channel.
 *
 * BoD sends its genetics to the client as a single {@code SyncGeneticsPacket}, which can
 * exceed Forge's 1 MiB packet cap. For clients that have this mod, the packet is intercepted,
 * its bytes gzipped and sent as {@code SyncChunk} packets over the {@code genosync:bodsync}
 * channel, then reassembled, decoded and applied client-side.
 *
 * <ul>
 *   <li>Clients without this mod fall back to BoD's own sync, unless the payload is too large,
 *       in which case it is not sent and the player gets a chat message.</li>
 *   <li>If another mod already registered the {@code bodsync} channel, {@link #register}
 *       leaves {@code CHANNEL} null and the bridge is disabled.</li>
 * </ul>
 */
public final class BodSyncBridge {

    private BodSyncBridge() {}

    private static final String PROTO = "1";

    /** The {@code genosync:bodsync} channel. Stays null if another mod already registered it. */
    public static SimpleChannel CHANNEL;

    /** Chunk size for the gzipped payload, well under the 1 MiB Forge cap. */
    public static final int CHUNK = 256 * 1024;

    /** Forge's 1 MiB packet cap. */
    public static final int FORGE_CAP = 1024 * 1024;

    private static boolean registered = false;

    /** Register the channel + chunk packet. Idempotent. */
    public static void register() {
        // The flag is set before the attempt, so a failed registration is not retried on a later
        // call.
        if (registered) return;
        registered = true;
        try {
            // Both version predicates accept anything, including an absent channel. Whether a
            // given player has the bridge is checked per send in interceptSend.
            CHANNEL = NetworkRegistry.newSimpleChannel(
                    new ResourceLocation("genosync", "bodsync"), () -> PROTO, s -> true, s -> true);
        } catch (IllegalArgumentException already) {
            // Another mod already registered "bodsync". Leave the bridge disabled;
            // GenoSync's other features still load.
            CHANNEL = null;
            GenoSync.LOGGER.warn("[GenoSync] bodsync channel was already registered by another mod "
                    + "(GenoPull < 1.2.1?) — update it; bridge disabled here");
            return;
        }
        // Only one message, discriminator 0, server to client only.
        CHANNEL.messageBuilder(SyncChunk.class, 0, NetworkDirection.PLAY_TO_CLIENT)
               .encoder(SyncChunk::write).decoder(SyncChunk::new).consumerMainThread(SyncChunk::handle).add();
    }

    /** Is Book of Dragons actually installed? */
    public static boolean bodLoaded() {
        return ModList.get().isLoaded("bookofdragons");
    }

    private static int session = 0;

    /**
     * Server side. If the outbound message is BoD's genetics packet and the recipient has this
     * mod, gzip + chunk it over our channel and return true (caller must not send the original).
     * If the recipient lacks this mod and the payload is too large, drop it, tell the player and
     * return true. Otherwise return false so the caller sends the packet normally.
     */
    public static boolean interceptSend(Object msg, ServerPlayer player) {
        // Returning false means the caller sends the original packet unchanged.
        if (CHANNEL == null) return false;                 // bridge disabled (collision)
        if (!(msg instanceof SyncGeneticsPacket pkt)) return false;   // not BoD's genetics sync
        // The packet is encoded once, both to measure its size and as the gzip input. The finally
        // block releases this buffer on every path.
        FriendlyByteBuf raw = new FriendlyByteBuf(Unpooled.buffer());
        try {
            SyncGeneticsPacket.encode(pkt, raw);
            int rawSize = raw.readableBytes();
            // A client carrying this mod has our channel registered and can read chunks.
            boolean clientHasBridge = CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
            // The threshold is 1048576 - 4096 = 1044480 bytes, leaving 4 KiB of headroom below the
            // cap.
            if (!clientHasBridge) {
                // Client without this mod → BoD's own sync path, unless the payload is too
                // close to the 1 MiB cap; then skip it, log a warning and tell the player.
                if (rawSize >= FORGE_CAP - 4 * 1024) {
                    GenoSync.LOGGER.warn("[GenoSync] BoD genetics sync for {} is {} KB (> 1 MiB Forge cap) and their client lacks GenoSync 1.1+ — NOT sent; dragons may render with default genetics for them.",
                            player.m_36316_().getName(), rawSize / 1024);
                    player.m_213846_(
                            Component.m_237113_("[GenoSync] This server's genetics packs are too large for Book of Dragons' login sync ("
                                    + (rawSize / 1024) + " KB > 1024 KB). Install GenoSync 1.1+ on your client to receive them in chunks.")
                                    .m_130940_(ChatFormatting.RED));
                    return true;   // suppress the oversized send
                }
                return false;      // under the cap: let BoD's own path run
            }

            // 1) GZIP the raw packet body.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(rawSize / 4 + 64);
            // Closing the gzip stream writes its trailer, so bos is read only after this block.
            // Reading it earlier would give a truncated stream.
            try (GZIPOutputStream g = new GZIPOutputStream(bos)) {
                byte[] b = new byte[rawSize];
                raw.readBytes(b);
                g.write(b);
            }
            byte[] gz = bos.toByteArray();

            // 2) Chunk the compressed bytes.
            int total = Math.max(1, (gz.length + CHUNK - 1) / CHUNK);
            // Session ids increase with each send, so the client can tell a new transfer from a
            // stale one. Example: a 600 KiB gzip goes out as 3 chunks of 256, 256 and 88 KiB.
            int id = ++session;
            for (int i = 0; i < total; i++) {
                int from = i * CHUNK, to = Math.min(gz.length, from + CHUNK);
                byte[] part = Arrays.copyOfRange(gz, from, to);
                // Chunks go out in index order, but the client keys parts by index and does not
                // rely on arrival order.
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncChunk(id, i, total, rawSize, part));
            }
            GenoSync.LOGGER.info("[GenoSync] BoD genetics sync -> {}: {} KB raw, {} KB gzip in {} chunk(s)",
                    player.m_36316_().getName(), rawSize / 1024, gz.length / 1024, total);
            return true;
        } catch (Exception e) {
            // Any failure, including in encode, hands the packet back to BoD's send instead of
            // dropping it.
            GenoSync.LOGGER.warn("[GenoSync] bridge failed, falling back to BoD's own sync: {}", e.toString());
            return false;   // let BoD send its packet the normal way
        } finally {
            raw.release();
        }
    }

    /** One fragment of the gzipped {@code SyncGeneticsPacket} stream. {@code rawSize} is the
     *  uncompressed body size, used by the client to bound the gunzip output. */
    public static final class SyncChunk {
        final int session, index, total, rawSize;
        final byte[] data;
        SyncChunk(int session, int index, int total, int rawSize, byte[] data) {
            this.session = session; this.index = index; this.total = total; this.rawSize = rawSize; this.data = data;
        }
        /**
         * Fields are read in the same order write emits them. The byte array is capped at CHUNK
         * plus 1 KiB, so a larger fragment fails to decode.
         */
        SyncChunk(FriendlyByteBuf b) {
            session = b.m_130242_(); index = b.m_130242_(); total = b.m_130242_(); rawSize = b.m_130242_();
            data = b.m_130101_(CHUNK + 1024);
        }
        void write(FriendlyByteBuf b) {
            b.m_130130_(session); b.m_130130_(index); b.m_130130_(total); b.m_130130_(rawSize);
            b.m_130087_(data);
        }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            // Assembly runs on the main thread through enqueueWork. The packet is marked handled
            // right away, before that work runs.
            ctx.get().enqueueWork(() -> ClientAssembler.accept(this, ctx));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client-side reassembly + apply. Single-session buffer. */
    static final class ClientAssembler {
        /**
         * Holds one transfer at a time. A value of -1 means no transfer is in progress.
         */
        private static int curSession = -1;
        private static int expected;
        private static Map<Integer, byte[]> parts;

        static void accept(SyncChunk c, Supplier<NetworkEvent.Context> ctx) {
            // Malformed headers are ignored without touching the current state.
            if (c.total < 1 || c.rawSize < 0) return;
            // A chunk from a different session discards any partial transfer.
            if (c.session != curSession) { curSession = c.session; expected = c.total; parts = new HashMap<>(); }
            // Chunks with a mismatched total, an out-of-range index or an already-seen index are
            // dropped. For duplicates the first copy wins.
            if (c.total != expected || c.index < 0 || c.index >= expected || parts.containsKey(c.index)) return;
            parts.put(c.index, c.data);
            // Waits until every index from 0 to expected-1 is present.
            if (parts.size() < expected) return;

            try {
                // 1) reassemble the compressed stream
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                // Indices were bounds-checked and deduplicated, so reaching expected parts means
                // every slot is filled.
                for (int i = 0; i < expected; i++) gz.write(parts.get(i));
                // 2) gunzip to the original packet bytes
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz.toByteArray()))) {
                    byte[] b = new byte[65536];
                    int r;
                    while ((r = in.read(b)) != -1) {
                        // Inflation stops as soon as the output would exceed the declared raw
                        // size. This bounds memory when a small stream expands far beyond it.
                        if (out.size() + (long) r > c.rawSize) {
                            throw new IOException("inflated size exceeds declared size " + c.rawSize);
                        }
                        out.write(b, 0, r);
                    }
                }
                // 3) decode + apply via BoD's own packet class.
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(out.toByteArray()));
                // Decoding uses BoD's own packet code, matching the layout its encode produced on
                // the server.
                SyncGeneticsPacket pkt = SyncGeneticsPacket.decode(buf);
                buf.release();
                SyncGeneticsPacket.handle(pkt, ctx);
                GenoSync.LOGGER.info("[GenoSync] applied chunked BoD genetics sync ({} KB raw, {} chunks)",
                        out.size() / 1024, expected);
            } catch (Exception e) {
                GenoSync.LOGGER.error("[GenoSync] could not apply chunked BoD genetics sync: {}", e.toString());
            } finally {
                // State is reset on success and failure alike, so the next chunk starts a fresh
                // transfer even if its session id repeats.
                parts = null; expected = 0; curSession = -1;
            }
        }
    }
}
