/*
 * Drives ClientSync with a manifest for one ten-chunk pack and records each outgoing request's
 * channel instead of sending it. It checks that no more than four requests are out at once. It
 * then checks that a chunk announcing a different total ends the sync, which shows as the staged
 * .part file being removed. @Timeout(20) bounds both polling loops.
 */
package net.teltera.genosync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraftforge.fml.loading.FMLPaths;
import net.teltera.genosync.GenoSync;
import net.teltera.genosync.PackManifest;
import net.teltera.genosync.network.ChunkMessage;
import net.teltera.genosync.network.GSNetwork;
import net.teltera.genosync.network.ManifestMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ClientSyncTest {
    @TempDir
    Path dir;

    @Test
    @Timeout(20)
    void fourRequestsInFlightAndAChangedChunkCountFailsTheSync() throws Exception {
        // Points the game dir at the temp dir, so the staging folder is created there.
        FMLPaths.setGameDir(dir);
        GSNetwork.register();
        Minecraft mc = new Minecraft();
        List<String> requests = new CopyOnWriteArrayList<>();
        mc.connection = new Connection(InputStream.nullInputStream(), OutputStream.nullOutputStream(), mc) {
            @Override
            public void send(String channel, byte[] payload) {
                requests.add(channel);
            }
        };
        // A size of 10 × CHUNK_SIZE means ten chunks, more than the request window.
        ClientSync.onManifest(new ManifestMessage(List.of(new PackManifest.Entry("a.zip", "00".repeat(32), 10L * PackManifest.CHUNK_SIZE)), false));
        Path part = GenoSync.workDir().resolve("staging/a.zip.part");
        while (requests.size() < 4) Thread.sleep(20);
        // An extra pause gives a fifth request time to appear if the window allowed one.
        Thread.sleep(200);
        assertEquals(4, requests.size()); // at most 4 in flight
        // Total 3 contradicts the ten chunks expected from the manifest.
        ClientSync.onChunk(new ChunkMessage("a.zip", 0, 3, new byte[PackManifest.CHUNK_SIZE]));
        while (Files.exists(part)) Thread.sleep(20);
    }
}
