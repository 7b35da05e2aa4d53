/*
 * Builds the pack manifest and serves pack data to clients. reload scans the packs folder and
 * swaps in a new map, both on server start when m_6982_ reports true and on /genosync reload.
 * onLogin sends that map to each joining player whose connection has the channel, and
 * handleRequest answers each chunk request by reading the slice from disk. Readers take no lock:
 * they read the volatile field once and work on that map, while reload is synchronized so rescans
 * run one at a time.
 */
package net.teltera.genosync.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.teltera.genosync.GenoSync;
import net.teltera.genosync.PackManifest;
import net.teltera.genosync.SyncConfig;
import net.teltera.genosync.network.ChunkMessage;
import net.teltera.genosync.network.GSNetwork;
import net.teltera.genosync.network.ManifestMessage;
import net.teltera.genosync.network.RequestChunkMessage;

/**
 * Server-side logic: scan the packs folder, build the manifest (initial sync +
 * {@code /genosync reload}), and stream requested chunks to clients.
 */
@Mod.EventBusSubscriber(modid = "genosync", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerSync {

    /** Current manifest; swapped atomically on reload. */
    private static volatile Map<String, PackManifest.Entry> manifest = Map.of();

    private ServerSync() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        if (!e.getServer().m_6982_()) {
            return; // integrated single-player: nothing to host
        }
        reload();
    }

    /** Rescan the packs folder. Returns the new pack count, or -1 on error. */
    public static synchronized int reload() {
        Path dir = GenoSync.packsDir();
        try {
            Files.createDirectories(dir);
            // Converts megabytes to bytes; for example, a setting of 50 gives 52,428,800.
            long max = SyncConfig.SERVER_MAX_PACK_MB.get() * 1024L * 1024L;
            Map<String, PackManifest.Entry> m = PackManifest.scan(dir, max);
            // The map is published only after a complete scan; if scan throws, the previous
            // manifest stays in place.
            manifest = m;
            long bytes = m.values().stream().mapToLong(PackManifest.Entry::size).sum();
            GenoSync.LOGGER.info("[GenoSync] manifest: {} pack(s), {} in {}",
                    m.size(), PackManifest.humanSize(bytes), dir);
            return m.size();
        } catch (IOException ex) {
            GenoSync.LOGGER.error("[GenoSync] failed to scan {}", dir, ex);
            return -1;
        }
    }

    public static Map<String, PackManifest.Entry> manifest() {
        return manifest;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.m_20194_() == null
                || !sp.m_20194_().m_6982_()) return;
        if (!SyncConfig.SERVER_ENABLED.get()) return;
        // Only clients with GenoSync installed understand the manifest packet.
        if (!GSNetwork.CHANNEL.isRemotePresent(sp.f_8906_.f_9742_)) {
            GenoSync.LOGGER.info("[GenoSync] {} joined without GenoSync; not syncing.",
                    sp.m_36316_().getName());
            return;
        }
        // Reads the field once so the logged count and the sent entries come from the same map,
        // even if a reload swaps it meanwhile.
        Map<String, PackManifest.Entry> m = manifest;
        GenoSync.LOGGER.info("[GenoSync] sending manifest ({} packs) to {}",
                m.size(), sp.m_36316_().getName());
        GSNetwork.sendTo(sp, new ManifestMessage(new ArrayList<>(m.values()), SyncConfig.SERVER_REMOVE_EXTRAS.get()));
    }

    /** Handle a client's chunk request: read the slice and reply. */
    public static void handleRequest(ServerPlayer sp, RequestChunkMessage req) {
        // A name that fails isSafeName is dropped with no reply, before any path is built from it.
        if (!PackManifest.isSafeName(req.name())) return;
        PackManifest.Entry entry = manifest.get(req.name());
        if (entry == null) {
            GenoSync.LOGGER.warn("[GenoSync] {} requested unknown pack {}",
                    sp.m_36316_().getName(), req.name());
            return;
        }
        int total = entry.chunkCount();
        // Valid indexes run from 0 to total - 1; a request outside that range gets no reply.
        if (req.index() < 0 || req.index() >= total) return;

        Path file = GenoSync.packsDir().resolve(req.name());
        // Widens to long before multiplying: if CHUNK_SIZE were 262,144, index 8192 would give
        // 2,147,483,648, which is past the int range.
        long offset = (long) req.index() * PackManifest.CHUNK_SIZE;
        // The last chunk holds only the remainder: a 600,000-byte file with 262,144-byte chunks
        // puts index 2 at offset 524,288, so len is 75,712.
        int len = (int) Math.min(PackManifest.CHUNK_SIZE, entry.size() - offset);
        // A negative remainder becomes an empty array rather than failing the allocation.
        if (len < 0) len = 0;
        byte[] data = new byte[len];
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer bb = ByteBuffer.wrap(data);
            // A positional read can return fewer bytes than asked, so the loop repeats until the
            // buffer is full; at end of file it stops and the unread tail stays zero.
            while (bb.hasRemaining()) {
                int r = ch.read(bb, offset + bb.position());
                if (r < 0) break;
            }
        } catch (IOException ex) {
            GenoSync.LOGGER.error("[GenoSync] failed reading {} chunk {}", req.name(), req.index(), ex);
            // On a read error the client gets no chunk for this index.
            return;
        }
        // total comes from the manifest entry, so the client learns how many chunks to expect.
        GSNetwork.sendTo(sp, new ChunkMessage(req.name(), req.index(), total, data));
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        d.register(Commands.m_82127_("genosync")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("reload").executes(ctx -> {
                    // reload returns -1 on failure, and the command then reports an error and
                    // returns 0; otherwise it returns the pack count.
                    int n = reload();
                    if (n < 0) {
                        ctx.getSource().m_81352_(Component.m_237113_("[GenoSync] Failed to scan packs folder (see log)."));
                        return 0;
                    }
                    // Only onLogin sends a manifest, so players who are already connected keep the
                    // old one.
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[GenoSync] Manifest reloaded: " + n + " pack(s). Players sync on their next join."), true);
                    return n;
                }))
                .then(Commands.m_82127_("list").executes(ctx -> {
                    // Takes one snapshot so the header count matches the lines listed.
                    Map<String, PackManifest.Entry> m = manifest;
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[GenoSync] " + m.size() + " pack(s):"), false);
                    for (PackManifest.Entry en : m.values()) {
                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                                "  " + en.name() + "  " + PackManifest.humanSize(en.size()) + "  " + en.sha256().substring(0, 12)), false);
                    }
                    return m.size();
                })));
    }
}
