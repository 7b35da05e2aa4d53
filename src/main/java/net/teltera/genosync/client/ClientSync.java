/*
 * Syncs the local packs folder with a server's manifest. A manifest message is handed to a single
 * worker thread. That thread compares each entry's SHA-256 and size with a scan of the folder and
 * builds download and removal lists. If either list is non-empty, it starts a Session held in the
 * shared volatile field. The session requests chunks in a sliding window and writes each one at
 * its offset into a staging file. It then verifies the finished file, moves it into place or
 * queues the move through PendingOps, and continues with the next file. After the last download it
 * handles removals, clears the session and shows RestartScreen on the client thread, while a
 * failure, a disconnect or the idle check in tick deletes the staging file and clears the session.
 */
package net.teltera.genosync.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.teltera.genosync.GenoSync;
import net.teltera.genosync.PackManifest;
import net.teltera.genosync.SyncConfig;
import net.teltera.genosync.network.ChunkMessage;
import net.teltera.genosync.network.GSNetwork;
import net.teltera.genosync.network.ManifestMessage;
import net.teltera.genosync.network.RequestChunkMessage;

/**
 * Orchestrates one server session: plan the sync against the local manifest,
 * download changed files into staging (chunked, hash-verified, written to disk
 * — never held whole in memory), then swap/remove and present the restart
 * screen. Planning and chunk handling run on a single dedicated worker thread.
 */
public final class ClientSync {
    /** In-flight chunk requests per file — a bounded pipeline of round trips. */
    private static final int WINDOW = 4;

    /**
     * Planning, chunk handling, timeout checks and disconnect handling all run on this one thread,
     * so Session's plain fields are only touched here and need no locking. Because the thread is a
     * daemon, it does not keep the JVM alive at exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "GenoSync-Worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Non-null while a sync is running. The worker writes it, but tick and onManifest read it from
     * other threads, hence volatile.
     */
    private static volatile Session session;

    private ClientSync() {
    }

    /**
     * A manifest is ignored when syncing is disabled, when the integrated server is in use, or
     * while a session already exists, so a second manifest during a download does not start
     * another plan.
     */
    public static void onManifest(ManifestMessage msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (!SyncConfig.CLIENT_ENABLED.get()) {
            return;
        }
        // Nothing to sync when playing on the integrated server.
        if (mc.m_91091_()) {
            return;
        }
        if (session != null) {
            return;
        }
        WORKER.execute(() -> plan(msg));
    }

    /**
     * The session is looked up on the worker, not at call time, so chunks are handled in arrival
     * order after any queued plan, and chunks arriving after an abort are dropped.
     */
    public static void onChunk(ChunkMessage msg) {
        WORKER.execute(() -> {
            Session s = session;
            if (s != null) {
                s.receive(msg);
            }
        });
    }

    /** Called every client tick: fail the session if the server went silent. */
    public static void tick() {
        Session s = session;
        if (s == null) {
            return;
        }
        // Only the last accepted chunk or file start refreshes lastActivity. With a timeout of 30,
        // idle must exceed 30000 ms before a check is queued.
        long idle = System.currentTimeMillis() - s.lastActivity;
        if (idle > SyncConfig.CLIENT_TIMEOUT_SECONDS.get() * 1000L) {
            // While the server stays silent, a check is queued on every tick. The first one fails
            // the session, and the later ones find cur != s and do nothing.
            WORKER.execute(() -> {
                Session cur = session;
                // Recheck: the busy worker may have had data in since this was queued.
                if (cur == s && System.currentTimeMillis() - cur.lastActivity
                        > SyncConfig.CLIENT_TIMEOUT_SECONDS.get() * 1000L) {
                    cur.fail("timed out waiting for the server");
                }
            });
        }
    }

    public static void onDisconnect() {
        WORKER.execute(() -> {
            Session s = session;
            // A session that is already finishing disconnects on its own on the
            // way to the restart screen and must not be aborted by that.
            if (s != null && !s.finishing) {
                // Unlike fail, abort posts no chat message; it only closes the channel, deletes
                // the staged file and clears the session.
                s.abort();
            }
        });
    }

    // ------------------------------------------------------------------------
    // Worker thread
    // ------------------------------------------------------------------------

    private static void plan(ManifestMessage msg) {
        Path dir = GenoSync.packsDir();
        Map<String, PackManifest.Entry> local;
        try {
            // The folder is created first so the scan has a directory to read on a first run.
            Files.createDirectories(dir);
            local = PackManifest.scan(dir, Long.MAX_VALUE);
        } catch (IOException e) {
            GenoSync.LOGGER.error("[GenoSync] cannot scan {}", dir, e);
            chat("Could not read your BODGeneticsPacks folder: " + e.getMessage(), ChatFormatting.RED);
            return;
        }

        List<PackManifest.Entry> toDownload = new ArrayList<>();
        for (PackManifest.Entry e : msg.entries()) {
            if (!PackManifest.isSafeName(e.name())) {
                continue; // never let a server dictate a filesystem path
            }
            PackManifest.Entry mine = local.get(e.name());
            // A pack is fetched if it is missing locally, or if its hash differs (compared
            // case-insensitively) or its size differs.
            if (mine == null || !mine.sha256().equalsIgnoreCase(e.sha256()) || mine.size() != e.size()) {
                toDownload.add(e);
            }
        }

        List<String> toRemove = new ArrayList<>();
        // Removal needs both the server's request and the client's own config permission. Names
        // are matched against every server entry, including ones skipped as unsafe above, so a
        // local file with such a name is kept.
        if (msg.removeExtras() && SyncConfig.CLIENT_ALLOW_REMOVAL.get()) {
            for (String name : local.keySet()) {
                boolean onServer = msg.entries().stream().anyMatch(entry -> entry.name().equals(name));
                if (!onServer) {
                    toRemove.add(name);
                }
            }
        }

        // No session is created here, so the next manifest plans again from scratch.
        if (toDownload.isEmpty() && toRemove.isEmpty()) {
            GenoSync.LOGGER.info("[GenoSync] genetics packs already in sync ({} packs)", local.size());
            if (!SyncConfig.CLIENT_QUIET_WHEN_SYNCED.get()) {
                chat("Genetics packs are up to date.", ChatFormatting.GREEN);
            }
            return;
        }

        // For example, two entries of 1000 and 3000 bytes give 4000, which is shown through
        // humanSize.
        long bytes = toDownload.stream().mapToLong(PackManifest.Entry::size).sum();
        GenoSync.LOGGER.info("[GenoSync] sync plan: download {} ({}), remove {}",
                toDownload.size(), PackManifest.humanSize(bytes), toRemove.size());
        StringBuilder sb = new StringBuilder("Syncing genetics packs with the server: ");
        if (!toDownload.isEmpty()) {
            sb.append(toDownload.size()).append(" to download (").append(PackManifest.humanSize(bytes)).append(")");
        }
        if (!toRemove.isEmpty()) {
            // The comma appears only after a download part, giving for example "2 to download
            // (...), 1 to remove".
            sb.append(toDownload.isEmpty() ? "" : ", ").append(toRemove.size()).append(" to remove");
        }
        chat(sb.toString(), ChatFormatting.YELLOW);

        // The session is published before nextFile so that chunk replies, which queue behind this
        // task, can find it. With an empty download list, nextFile goes straight to finish.
        Session s = new Session(toDownload, toRemove);
        session = s;
        s.nextFile();
    }

    /**
     * Per-sync state owned by the worker. lastActivity is volatile because tick reads it on the
     * client thread. The downloaded, removed and deferred lists record outcomes for the restart
     * screen.
     */
    private static final class Session {
        final List<PackManifest.Entry> downloads;
        final List<String> removals;
        final List<String> downloaded = new ArrayList<>();
        final List<String> removed = new ArrayList<>();
        final List<String> deferred = new ArrayList<>();

        volatile long lastActivity = System.currentTimeMillis();
        volatile boolean finishing = false;

        /**
         * Starts at -1 so the first nextFile call lands on index 0.
         */
        int fileIdx = -1;
        PackManifest.Entry current;
        Path staged;
        FileChannel channel;
        int totalChunks;
        int nextRequest;
        int received;
        long receivedBytes;
        long totalBytes;
        /**
         * doneBytes sums verified files; together with receivedBytes it gives progress over the
         * whole sync rather than per file.
         */
        long doneBytes;

        Session(List<PackManifest.Entry> downloads, List<String> removals) {
            this.downloads = downloads;
            this.removals = removals;
            this.totalBytes = downloads.stream().mapToLong(PackManifest.Entry::size).sum();
        }

        void nextFile() {
            // The previous file's channel is closed before the indices and counters are reset for
            // the next entry.
            closeChannel();
            fileIdx++;
            if (fileIdx >= downloads.size()) {
                finish();
                return;
            }
            current = downloads.get(fileIdx);
            totalChunks = current.chunkCount();
            nextRequest = 0;
            received = 0;
            receivedBytes = 0;
            try {
                Path stagingDir = GenoSync.workDir().resolve("staging");
                Files.createDirectories(stagingDir);
                staged = stagingDir.resolve(current.name() + ".part");
                // TRUNCATE_EXISTING makes a leftover .part from an earlier attempt start empty, so
                // stale bytes cannot survive past the new data.
                channel = FileChannel.open(staged, StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                fail("cannot create staging file: " + e.getMessage());
                return;
            }
            lastActivity = System.currentTimeMillis();
            toast("Downloading " + current.name(), (fileIdx + 1) + "/" + downloads.size()
                    + "  " + PackManifest.humanSize(current.size()));
            // Prime the pipeline.
            for (int i = 0; i < WINDOW && nextRequest < totalChunks; i++) {
                // With 10 chunks, requests 0 to 3 go out here. Each accepted chunk then sends the
                // next request until 9, so at most WINDOW requests are outstanding.
                GSNetwork.sendToServer(new RequestChunkMessage(current.name(), nextRequest++));
            }
        }

        void receive(ChunkMessage m) {
            if (current == null || channel == null) {
                return;
            }
            // Checks run in order: wrong file is ignored, a changed chunk count fails the whole
            // session, and a bad index is ignored without refreshing lastActivity, so a stream of
            // bad chunks still times out.
            if (!m.name().equals(current.name())) {
                return; // stray chunk from an aborted file
            }
            if (m.total() != totalChunks) {
                fail(current.name() + " changed on the server while downloading; rejoin to retry");
                return;
            }
            if (m.index() < 0 || m.index() >= totalChunks) {
                return; // malformed — would address the file at a nonsense offset
            }
            lastActivity = System.currentTimeMillis();

            try {
                ByteBuffer bb = ByteBuffer.wrap(m.data());
                // Chunks are 256 KiB each.
                long pos = (long) m.index() * PackManifest.CHUNK_SIZE;
                while (bb.hasRemaining()) {
                    // A positional write leaves the channel position alone, so out-of-order chunks
                    // land correctly. The loop repeats because one write may not drain the buffer.
                    pos += channel.write(bb, pos);
                }
            } catch (IOException e) {
                fail("write failed: " + e.getMessage());
                return;
            }

            // This counts accepted messages; indices are not tracked one by one.
            received++;
            receivedBytes += m.data().length;
            // Keep the pipeline full.
            if (nextRequest < totalChunks) {
                GSNetwork.sendToServer(new RequestChunkMessage(current.name(), nextRequest++));
            }
            // A toast appears on every 8th chunk and on the last. For example, 4000 done plus 1000
            // received of 10000 total gives 50%. Math.max avoids dividing by zero when all sizes
            // are 0.
            if ((received & 7) == 0 || received == totalChunks) {
                int pct = (int) ((doneBytes + receivedBytes) * 100 / Math.max(1, totalBytes));
                toast("Downloading " + current.name(), (fileIdx + 1) + "/" + downloads.size() + "  " + pct + "%");
            }
            if (received == totalChunks) {
                completeFile();
            }
        }

        void completeFile() {
            closeChannel();
            try {
                // The whole staged file is re-hashed and sized against the manifest entry. A
                // mismatch fails the session instead of retrying the file.
                String hash = PackManifest.sha256(staged);
                long size = Files.size(staged);
                if (!hash.equalsIgnoreCase(current.sha256()) || size != current.size()) {
                    fail(current.name() + " failed verification (hash mismatch); rejoin to retry");
                    return;
                }
            } catch (IOException e) {
                fail("verify failed: " + e.getMessage());
                return;
            }
            doneBytes += current.size();
            Path target = GenoSync.packsDir().resolve(current.name());
            // When backup is enabled, an existing pack is copied to the removed folder first. A
            // failed copy only logs a warning, and the replacement still goes ahead.
            if (Files.exists(target) && SyncConfig.CLIENT_BACKUP_REMOVED.get()) {
                backup(target); // keep the previous version
            }
            // The file counts as downloaded even when the move is deferred to the next launch;
            // deferred lists it separately for the screen.
            boolean now = PendingOps.moveOrQueue(staged, target);
            downloaded.add(current.name());
            if (!now) {
                deferred.add(current.name());
            }
            GenoSync.LOGGER.info("[GenoSync] downloaded {} ({}){}",
                    current.name(), PackManifest.humanSize(current.size()), now ? "" : " [applied on next launch]");
            nextFile();
        }

        /**
         * finishing is set before the client-thread work that leaves the world, so the resulting
         * disconnect does not abort. Removals are moved to the removed folder when backup is
         * enabled and deleted otherwise, each either now or queued.
         */
        void finish() {
            // From here on a disconnect no longer aborts the session.
            finishing = true;
            // Remove what the server no longer has, then go modal.
            for (String name : removals) {
                Path p = GenoSync.packsDir().resolve(name);
                boolean now;
                if (SyncConfig.CLIENT_BACKUP_REMOVED.get()) {
                    Path dst = GenoSync.workDir().resolve("removed").resolve(name);
                    now = PendingOps.moveOrQueue(p, dst);
                } else {
                    now = PendingOps.deleteOrQueue(p);
                }
                removed.add(name);
                if (!now) {
                    deferred.add(name);
                }
                GenoSync.LOGGER.info("[GenoSync] removed {}{}", name, now ? "" : " [applied on next launch]");
            }
            // Cleared before the screen is scheduled, so later manifests or chunks see no session.
            session = null;

            // Fixed copies go to the screen, which runs on another thread.
            List<String> dl = List.copyOf(downloaded);
            List<String> rm = List.copyOf(removed);
            List<String> df = List.copyOf(deferred);
            Minecraft mc = Minecraft.m_91087_();
            mc.execute(() -> {
                if (mc.f_91073_ != null) {
                    mc.f_91073_.m_7462_();
                }
                mc.m_91399_();
                mc.m_91152_(new RestartScreen(dl, rm, df));
            });
        }

        void fail(String why) {
            GenoSync.LOGGER.error("[GenoSync] sync failed: {}", why);
            chat("Genetics pack sync failed: " + why, ChatFormatting.RED);
            abort();
        }

        /**
         * The channel is only closed when open, deleteIfExists tolerates a missing file, and the
         * shared field is cleared only if it still points at this session, so a different session
         * is left alone.
         */
        void abort() {
            closeChannel();
            if (staged != null) {
                try {
                    Files.deleteIfExists(staged);
                } catch (IOException ignored) {
                }
            }
            if (session == this) {
                session = null;
            }
        }

        void closeChannel() {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                }
                channel = null;
            }
        }

        private static void backup(Path target) {
            try {
                // A copy rather than a move leaves the target in place for the replacing move;
                // REPLACE_EXISTING keeps only the latest backup per name.
                Path dst = GenoSync.workDir().resolve("removed").resolve(target.getFileName().toString());
                Files.createDirectories(dst.getParent());
                Files.copy(target, dst, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                GenoSync.LOGGER.warn("[GenoSync] could not back up {}: {}", target.getFileName(), e.toString());
            }
        }
    }

    // ------------------------------------------------------------------------
    // Chat and toast helpers, run on the client thread.
    // ------------------------------------------------------------------------

    static void chat(String text, ChatFormatting color) {
        Minecraft mc = Minecraft.m_91087_();
        // Both helpers are called from the worker, so the UI work is posted to the client thread
        // through execute.
        mc.execute(() -> mc.f_91065_.m_93076_().m_93785_(
                Component.m_237113_("[GenoSync] ").m_130940_(ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_(text).m_130940_(color))));
    }

    static void toast(String title, String body) {
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> SystemToast.m_94869_(mc.m_91300_(),
                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                Component.m_237113_("GenoSync: " + title), Component.m_237113_(body)));
    }
}
