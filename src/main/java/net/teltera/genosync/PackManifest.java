package net.teltera.genosync;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Pure file helpers: enumerate the genetics-pack folder, name/path safety checks,
 * streaming SHA-256, human-readable sizes.
 *
 * Scope: whole genetics pack .zip files only, flat (no folders).
 * Folder packs are not synced.
 */
public final class PackManifest {

    /** 256 KiB chunks. */
    public static final int CHUNK_SIZE = 256 * 1024;

    /** One pack in the manifest. `size` is the raw .zip byte count. */
    public record Entry(String name, String sha256, long size) {
        /**
         * Ceiling division, never below 1, so an empty file still counts as one chunk. Example:
         * 614400 bytes gives (614400 + 262143) / 262144 = 3, and 0 bytes gives 1.
         */
        public int chunkCount() {
            return (int) Math.max(1, (size + CHUNK_SIZE - 1) / CHUNK_SIZE);
        }
    }

    private PackManifest() {}

    /** A genetics pack = a regular file ending in .zip directly in BODGeneticsPacks/. */
    public static boolean isPackFile(Path p) {
        // Hidden files (leading dot) are excluded. The .zip check ignores case, so PACK.ZIP
        // counts.
        String n = p.getFileName().toString();
        return Files.isRegularFile(p)
                && !n.startsWith(".")
                && n.toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /** Only ever act on a flat .zip file name — blocks path traversal / subfolder writes. */
    public static boolean isSafeName(String name) {
        // Any name containing ".." is rejected, even a harmless one like a..b.zip. Names of 200
        // characters or more are rejected too.
        return name != null && !name.isEmpty() && name.length() < 200
                && !name.contains("/") && !name.contains("\\") && !name.contains("..")
                && !name.startsWith(".")
                && name.toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /** Scan the packs dir → sorted map of name → Entry. Skips oversized and unsafe names. */
    public static Map<String, Entry> scan(Path dir, long maxBytes) throws IOException {
        // A TreeMap keeps entries sorted by name, so two scans of the same folder iterate in the
        // same order. A missing folder gives an empty map, not an error.
        Map<String, Entry> out = new TreeMap<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                if (!isPackFile(p)) {
                    // A folder pack holds a pack.mcmeta but is not synced (only .zip packs are).
                    if (Files.isDirectory(p) && Files.isRegularFile(p.resolve("pack.mcmeta"))) {
                        GenoSync.LOGGER.warn("[GenoSync] {} is a folder pack; only .zip packs are synced. Zip it to sync it.",
                                p.getFileName());
                    }
                    continue;
                }
                // The size check runs before hashing, so oversized files are never read.
                long size = Files.size(p);
                if (size > maxBytes) {
                    GenoSync.LOGGER.warn("[GenoSync] skipping {} ({} MB > limit)", p.getFileName(), size / (1024 * 1024));
                    continue;
                }
                String name = p.getFileName().toString();
                // The name check runs after the size check, so an unsafe name that is also too
                // large is still logged as skipped.
                if (!isSafeName(name)) continue;
                out.put(name, new Entry(name, sha256(p), size));
            }
        }
        return out;
    }

    /**
     * Reads in 64 KiB pieces so a large pack is never held in memory whole. Returns 64 lowercase
     * hex characters.
     */
    public static String sha256(Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) > 0) md.update(buf, 0, r);
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 always present
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Two lowercase hex digits per byte, high nibble first. The mask undoes sign extension, so
        // byte -1 gives "ff".
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }

    /**
     * Binary units with one decimal place. Locale.ROOT keeps the dot as the separator. Example:
     * 1536 gives "1.5 KB" and 1023 gives "1023 B".
     */
    public static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
