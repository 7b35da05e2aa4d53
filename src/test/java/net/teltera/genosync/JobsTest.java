/*
 * Each test writes packs and configs into per-role folders under a temp dir, starts a server
 * process, and joins clients with or without the mod. It then asserts on their output lines and on
 * the files left on disk. The J numbers tie each test to a job. Every started process is recorded
 * in runs, so the @AfterEach hook kills it even when an assertion fails first. The expectations
 * match exact log, chat and toast text, so rewording any of it breaks these tests.
 */
package net.teltera.genosync;

import static net.teltera.genosync.GameRun.pack;
import static net.teltera.genosync.GameRun.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs, each through a stand-in server and clients in their own processes and game dirs. */
class JobsTest {
    /**
     * The channel list as printed in the load line. Server and client are expected to print the
     * same set.
     */
    private static final String CHANNELS = "channels [genosync:bodsync[SyncChunk], "
            + "genosync:main[ManifestMessage, RequestChunkMessage, ChunkMessage]]";

    @TempDir
    Path dir;
    private final List<GameRun> runs = new ArrayList<>();
    /**
     * Set by startServer(). join() dereferences it, so a server must be started first.
     */
    private GameRun server;

    @AfterEach
    void stop() {
        runs.forEach(GameRun::close);
    }

    private Path srv(String path) {
        return dir.resolve("server").resolve(path);
    }

    private Path alex(String path) {
        return dir.resolve("alex").resolve(path);
    }

    private GameRun startServer() throws IOException {
        server = GameRun.server(dir.resolve("server"));
        runs.add(server);
        return server;
    }

    private GameRun join(String name, boolean withMod) throws IOException {
        // Each client gets a game dir named after its user, so two clients never share packs.
        GameRun client = server.join(dir.resolve(name), name, withMod);
        runs.add(client);
        return client;
    }

    /** Server: a.zip (about 700 KB, three chunks) and b.zip; alex: an older a.zip and an extra c.zip. */
    private void prepareSync() throws IOException {
        // About 700 KB splits into three chunks at 262,144 bytes each (700,000 / 262,144 ≈ 2.67,
        // rounded up).
        pack(srv("BODGeneticsPacks/a.zip"), 700_000);
        pack(srv("BODGeneticsPacks/b.zip"), 100);
        // alex's a.zip has different bytes, so it must be downloaded. Its c.zip is absent on the
        // server, so it is removed. The plan is two downloads (a.zip, b.zip) and one removal.
        pack(alex("BODGeneticsPacks/a.zip"), 10);
        pack(alex("BODGeneticsPacks/c.zip"), 10);
        startServer();
    }

    /** The server lists a.zip, but the file is gone, so no chunk request gets a reply. */
    private void startSilentServer() throws IOException {
        pack(srv("BODGeneticsPacks/a.zip"), 1000);
        startServer();
        // Deleted only after the server has started, so the manifest already lists a.zip while
        // reading it fails.
        Files.delete(srv("BODGeneticsPacks/a.zip"));
    }

    private void awaitStagedFileGone() {
        waitUntil(() -> !Files.exists(alex("genosync/staging/a.zip.part")), () -> "staged file kept");
    }

    @Test // J1
    void modLoadsOnBothSidesWithItsConfigsAndChannels() throws IOException {
        // The packs folder printed must sit under the server's own game dir.
        startServer().await("[GenoSync] loaded; packs folder = " + srv("BODGeneticsPacks"));
        server.await("loaded mod genosync: configs [COMMON], extension points [DisplayTest], " + CHANNELS);
        join("alex", true).await("loaded mod genosync: configs [COMMON, CLIENT], extension points [DisplayTest], " + CHANNELS);
        // The client config is created only by the client run.
        assertFalse(Files.exists(srv("config/genosync-client.toml")));
        assertTrue(Files.exists(alex("config/genosync-client.toml")));
    }

    @Test // J2
    void serverStartScansOnlySafeFlatZipPacksUnderTheLimit() throws IOException {
        // A 1 MB limit, so big.zip at 2.2 MB is skipped. .hidden.zip, the folder pack and
        // notes.txt are dropped as well, leaving just a.zip.
        GameRun.config(dir.resolve("server"), "common", "[server]\nmaxPackSizeMB = 1\n");
        pack(srv("BODGeneticsPacks/a.zip"), 1000);
        pack(srv("BODGeneticsPacks/big.zip"), 2_200_000);
        pack(srv("BODGeneticsPacks/.hidden.zip"), 10);
        pack(srv("BODGeneticsPacks/folder/pack.mcmeta"), 10);
        Files.writeString(srv("BODGeneticsPacks/notes.txt"), "not a pack");
        startServer().await("folder is a folder pack; only .zip packs are synced.");
        server.await("skipping big.zip (2 MB > limit)");
        server.await("manifest: 1 pack(s), ");
    }

    @Test // J3
    void reloadRescansAndReportsAFailedScan() throws IOException {
        startServer();
        // Added after startup, so only the reload can pick it up.
        pack(srv("BODGeneticsPacks/a.zip"), 100);
        server.send("genosync reload");
        server.await("[GenoSync] Manifest reloaded: 1 pack(s). Players sync on their next join.");
        Files.delete(srv("BODGeneticsPacks/a.zip"));
        Files.delete(srv("BODGeneticsPacks"));
        // A plain file in place of the folder makes the rescan fail, and reload reports that
        // instead of a manifest.
        Files.writeString(srv("BODGeneticsPacks"), "a file where the folder should be");
        server.send("genosync reload");
        server.await("[GenoSync] Failed to scan packs folder (see log).");
    }

    @Test // J4
    void listShowsNameSizeAndHashPrefix() throws Exception {
        pack(srv("BODGeneticsPacks/a.zip"), 2000);
        byte[] a = Files.readAllBytes(srv("BODGeneticsPacks/a.zip"));
        startServer().send("genosync list");
        server.await("[GenoSync] 1 pack(s):");
        // The row holds two-space separators, the name, the size from humanSize, and the first 12
        // hex characters of the file's SHA-256.
        server.await("  a.zip  " + PackManifest.humanSize(a.length) + "  "
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(a)).substring(0, 12));
    }

    @Test // J5
    void manifestGoesOnlyToClientsWithGenoSync() throws IOException {
        pack(srv("BODGeneticsPacks/a.zip"), 100);
        startServer();
        join("alex", true);
        server.await("[GenoSync] sending manifest (1 packs) to alex");
        join("bob", false);
        // bob has no mod, so the server skips the manifest for him.
        server.await("[GenoSync] bob joined without GenoSync; not syncing.");
    }

    @Test // J7
    void clientPlansTheSyncThenFindsItselfUpToDate() throws Exception {
        prepareSync();
        // The download total is both server packs, because alex's a.zip differs and b.zip is
        // missing.
        long bytes = Files.size(srv("BODGeneticsPacks/a.zip")) + Files.size(srv("BODGeneticsPacks/b.zip"));
        GameRun alex = join("alex", true);
        alex.await("[Chat] [GenoSync] Syncing genetics packs with the server: 2 to download ("
                + PackManifest.humanSize(bytes) + "), 1 to remove");
        alex.await("restart required");
        // Quitting from the restart screen must end the process within 20 seconds.
        alex.send("click Quit Game");
        assertTrue(alex.exits());
        // On the second join the local hashes match the manifest.
        join("alex", true).await("[Chat] [GenoSync] Genetics packs are up to date.");
    }

    @Test // J7 with quietWhenSynced
    void quietClientSaysNothingWhenInSync() throws IOException {
        GameRun.config(dir.resolve("alex"), "client", "[client]\nquietWhenSynced = true\n");
        startServer();
        GameRun alex = join("alex", true);
        alex.await("genetics packs already in sync (0 packs)");
        alex.send("disconnect");
        alex.await("Disconnected from the server");
        // quietWhenSynced suppresses the "up to date" chat line even when there is nothing to
        // sync.
        assertFalse(alex.saw("up to date"));
    }

    @Test // J8
    void downloadLandsByteForByteAndKeepsTheOldVersion() throws IOException {
        prepareSync();
        byte[] old = Files.readAllBytes(alex("BODGeneticsPacks/a.zip"));
        GameRun alex = join("alex", true);
        // "1/2" means the first of the two downloads.
        alex.await("[Toast] GenoSync: Downloading a.zip | 1/2");
        alex.await("restart required");
        for (String pack : List.of("BODGeneticsPacks/a.zip", "BODGeneticsPacks/b.zip")) {
            assertArrayEquals(Files.readAllBytes(srv(pack)), Files.readAllBytes(alex(pack)));
        }
        // The replaced version is kept under genosync/removed, not deleted.
        assertArrayEquals(old, Files.readAllBytes(alex("genosync/removed/a.zip")));
        assertFalse(Files.exists(alex("genosync/staging/a.zip.part")));
    }

    @Test // J8 with a pack that changed after the scan
    void hashMismatchFailsTheSyncAndDropsTheStagedFile() throws IOException {
        pack(srv("BODGeneticsPacks/a.zip"), 1000);
        startServer();
        byte[] changed = Files.readAllBytes(srv("BODGeneticsPacks/a.zip"));
        // Flipping one bit after the scan makes the listed hash stale, so the downloaded bytes
        // fail verification.
        changed[changed.length / 2] ^= 1;
        Files.write(srv("BODGeneticsPacks/a.zip"), changed);
        join("alex", true).await("Genetics pack sync failed: a.zip failed verification (hash mismatch); rejoin to retry");
        awaitStagedFileGone();
        // A pack that fails verification never lands in the packs folder.
        assertFalse(Files.exists(alex("BODGeneticsPacks/a.zip")));
    }

    @Test // J9
    void packsTheServerLacksAreMovedAside() throws IOException {
        prepareSync();
        join("alex", true).await("Removed (1): c.zip");
        assertFalse(Files.exists(alex("BODGeneticsPacks/c.zip")));
        assertTrue(Files.exists(alex("genosync/removed/c.zip")));
    }

    @Test // J9 with allowRemoval off
    void clientThatDisallowsRemovalKeepsItsExtraPacks() throws IOException {
        GameRun.config(dir.resolve("alex"), "client", "[client]\nallowRemoval = false\n");
        prepareSync();
        GameRun alex = join("alex", true);
        alex.await("restart required");
        // With removal disallowed, no removal line is printed and c.zip stays in place.
        assertFalse(alex.saw("Removed ("));
        assertTrue(Files.exists(alex("BODGeneticsPacks/c.zip")));
    }

    @Test // J10
    void restartScreenListsTheChangesAndEscDoesNotCloseIt() throws IOException {
        prepareSync();
        GameRun alex = join("alex", true);
        alex.await("GenoSync — restart required");
        alex.await("Downloaded/updated (2): a.zip, b.zip");
        alex.await("[Quit Game]");
        alex.await("Disconnected from the server");
        // Esc is sent first; the following click only finds its button if the restart screen is
        // still open.
        alex.send("esc");
        alex.send("click Main Menu (restart later)");
        alex.await("Minecraft (title screen)");
    }

    @Test // J11
    void silentServerTimesTheSyncOut() throws IOException {
        startSilentServer();
        // A 5-second timeout lets the failure show well inside waitUntil's 30 seconds.
        GameRun.config(dir.resolve("alex"), "client", "[client]\ntimeoutSeconds = 5\n");
        join("alex", true).await("Genetics pack sync failed: timed out waiting for the server");
        awaitStagedFileGone();
    }

    @Test // J12
    void leavingMidDownloadDropsTheStagedFile() throws IOException {
        // The silent server never answers, so the download is still in progress when alex
        // disconnects.
        startSilentServer();
        GameRun alex = join("alex", true);
        alex.await("[Toast] GenoSync: Downloading a.zip");
        assertTrue(Files.exists(alex("genosync/staging/a.zip.part")));
        alex.send("disconnect");
        alex.await("Disconnected from the server");
        awaitStagedFileGone();
    }

    @Test // J13
    void blockedMoveIsDeferredToTheNextLaunch() throws Exception {
        pack(srv("BODGeneticsPacks/a.zip"), 1000);
        startServer();
        // A non-empty directory at the target path stops a.zip from being moved in during this
        // session.
        Files.createDirectories(alex("BODGeneticsPacks/a.zip"));
        Files.writeString(alex("BODGeneticsPacks/a.zip/in-use.txt"), "blocks the move");
        GameRun alex = join("alex", true);
        alex.await("1 file(s) were in use and will be swapped");
        // The deferred swap is queued in pending.txt as a MOVE entry.
        assertTrue(Files.readString(alex("genosync/pending.txt")).startsWith("MOVE\t"));
        alex.send("click Quit Game");
        assertTrue(alex.exits());
        // The blocker is removed before the next launch so the pending replace can complete then.
        Files.delete(alex("BODGeneticsPacks/a.zip/in-use.txt"));
        Files.delete(alex("BODGeneticsPacks/a.zip"));
        join("alex", true).await("[GenoSync] applied pending replace: a.zip");
        assertArrayEquals(Files.readAllBytes(srv("BODGeneticsPacks/a.zip")), Files.readAllBytes(alex("BODGeneticsPacks/a.zip")));
    }

    @Test // J14
    void configFilesChangeWhatTheJobsDo() throws IOException {
        // With extra-pack removal off on the server, alex keeps c.zip and is told it is up to
        // date.
        GameRun.config(dir.resolve("server"), "common", "[server]\nremoveExtraPacks = false\n");
        pack(alex("BODGeneticsPacks/c.zip"), 10);
        startServer();
        join("alex", true).await("Genetics packs are up to date.");
        assertTrue(Files.exists(alex("BODGeneticsPacks/c.zip")));
        // The server config file keeps the value it was written with.
        assertTrue(Files.readString(srv("config/genosync-common.toml")).contains("removeExtraPacks = false"));
    }

    @Test // J15
    void bigGeneticsGoInChunksToGenoSyncClientsAndNotToOthers() throws IOException {
        // 1.2 MB of genetics goes in chunks to a GenoSync client. bob, without the mod, gets only
        // a chat warning and no genetics.
        pack(srv("BODGeneticsPacks/big.zip"), 1_200_000);
        startServer();
        join("alex", true);
        server.await("in 5 chunk(s)");
        GameRun bob = join("bob", false);
        bob.await("[Chat] [GenoSync] This server's genetics packs are too large for Book of Dragons' login sync");
        bob.send("disconnect");
        bob.await("Disconnected from the server");
        assertFalse(bob.saw("applied genetics"));
    }

    @Test // J15 under the cap
    void smallGeneticsReachClientsWithoutGenoSyncTheBookOfDragonsWay() throws IOException {
        // 1000 bytes is under the cap, so bob gets the genetics through Book of Dragons' own send.
        pack(srv("BODGeneticsPacks/small.zip"), 1000);
        startServer();
        join("bob", false).await("[BookOfDragons] applied genetics: 1 entries, 1000 bytes");
    }

    @Test // J16
    void genoSyncClientPutsTheChunksTogetherAndAppliesThem() throws IOException {
        pack(srv("BODGeneticsPacks/big.zip"), 1_200_000);
        startServer();
        GameRun alex = join("alex", true);
        // The client log gives the raw size and the chunk count before it applies the genetics.
        alex.await("KB raw, 5 chunks)");
        alex.await("[BookOfDragons] applied genetics: 1 entries, 1200000 bytes");
    }
}
