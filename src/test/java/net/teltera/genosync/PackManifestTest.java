/*
 * Checks PackManifest's static helpers against a temp dir: which files scan() keeps and in what
 * order, how chunkCount() rounds, and how humanSize() formats.
 */
package net.teltera.genosync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackManifestTest {
    @TempDir
    Path dir;

    @Test
    void scanKeepsOnlySafeFlatZipsWithinTheLimit() throws IOException {
        // Each file is 10 bytes, exactly at the limit. .hidden.zip and a..b.zip are names the scan
        // drops, and notes.txt is not a zip.
        for (String name : List.of("a.zip", "B.ZIP", ".hidden.zip", "notes.txt", "a..b.zip")) {
            Files.write(dir.resolve(name), new byte[10]);
        }
        // 11 bytes, one over the 10-byte limit.
        Files.write(dir.resolve("big.zip"), new byte[11]);
        // A directory named like a zip is dropped too.
        Files.createDirectories(dir.resolve("folder.zip"));
        Files.writeString(dir.resolve("folder.zip/pack.mcmeta"), "{}");
        var manifest = PackManifest.scan(dir, 10);
        // "B.ZIP" sorts before "a.zip" because uppercase comes first in plain string order, and
        // the .zip match ignores case.
        assertEquals(List.of("B.ZIP", "a.zip"), List.copyOf(manifest.keySet()));
        assertEquals(PackManifest.sha256(dir.resolve("a.zip")), manifest.get("a.zip").sha256());
        assertEquals(64, manifest.get("a.zip").sha256().length());
        // A missing folder yields an empty manifest rather than an exception.
        assertTrue(PackManifest.scan(dir.resolve("missing"), 10).isEmpty());
    }

    @Test
    void chunkCountRoundsUpAndNeverGoesBelowOne() {
        // A zero-byte pack still counts as one chunk.
        assertEquals(1, new PackManifest.Entry("a.zip", "", 0).chunkCount());
        assertEquals(1, new PackManifest.Entry("a.zip", "", PackManifest.CHUNK_SIZE).chunkCount());
        // 614,400 bytes is about 2.34 chunks, which rounds up to 3.
        assertEquals(3, new PackManifest.Entry("a.zip", "", 614400).chunkCount());
    }

    @Test
    void humanSizeUsesBinaryUnitsWithOneDecimal() {
        assertEquals("1023 B", PackManifest.humanSize(1023));
        // 1536 / 1024 = 1.5.
        assertEquals("1.5 KB", PackManifest.humanSize(1536));
        assertEquals("2.0 MB", PackManifest.humanSize(2 * 1024 * 1024));
    }
}
