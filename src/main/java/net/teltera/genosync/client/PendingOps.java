/*
 * Performs file moves and deletes. When one throws, it appends a tab-separated MOVE or DELETE line
 * with absolute paths to pending.txt in the work folder. ClientSetup.init calls applyAtStartup
 * first, which replays those lines, drops the ones that succeed or are not recognised, and
 * rewrites the file with those that throw again.
 */
package net.teltera.genosync.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.teltera.genosync.GenoSync;

/**
 * Moves and deletes that fail because a file is locked are recorded in
 * {@code pending.txt} and carried out at the next launch by
 * {@link #applyAtStartup()}.
 */
public final class PendingOps {
    private static final String MOVE = "MOVE";
    private static final String DELETE = "DELETE";

    private PendingOps() {
    }

    private static Path file() {
        return GenoSync.workDir().resolve("pending.txt");
    }

    /** Move now if free, else queue for next launch. Returns true if done now. */
    public static boolean moveOrQueue(Path src, Path dst) {
        // The atomic move is tried first, and a plain replacing move follows if it throws. Only
        // when that also throws, or the parent directory cannot be created, is the move queued.
        try {
            Files.createDirectories(dst.getParent());
            try {
                Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFail) {
                Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            GenoSync.LOGGER.warn("[GenoSync] {} is locked ({}); will replace on next launch",
                    dst.getFileName(), e.getClass().getSimpleName());
            // Absolute paths keep the replay independent of the working directory at the next
            // launch.
            queue(MOVE + "\t" + src.toAbsolutePath() + "\t" + dst.toAbsolutePath());
            return false;
        }
    }

    /** Delete now if unlocked, else queue for next launch. Returns true if done now. */
    public static boolean deleteOrQueue(Path p) {
        try {
            // A missing file counts as done.
            Files.deleteIfExists(p);
            return true;
        } catch (IOException e) {
            GenoSync.LOGGER.warn("[GenoSync] {} is locked ({}); will delete on next launch",
                    p.getFileName(), e.getClass().getSimpleName());
            queue(DELETE + "\t" + p.toAbsolutePath());
            return false;
        }
    }

    /**
     * synchronized so concurrent callers append whole lines. CREATE with APPEND lets the file grow
     * across a session.
     */
    private static synchronized void queue(String line) {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            GenoSync.LOGGER.error("[GenoSync] could not write pending ops file", e);
        }
    }

    /** Run from client init. */
    public static void applyAtStartup() {
        Path f = file();
        if (!Files.isRegularFile(f)) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(f, StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenoSync.LOGGER.error("[GenoSync] could not read pending ops file", e);
            return;
        }
        int ok = 0;
        List<String> retry = new ArrayList<>();
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            // A line with an unknown tag or the wrong field count is neither applied nor kept, so
            // it disappears when the file is rewritten below.
            String[] parts = line.split("\t");
            try {
                if (parts.length == 3 && MOVE.equals(parts[0])) {
                    Path src = Path.of(parts[1]);
                    Path dst = Path.of(parts[2]);
                    // A MOVE whose source no longer exists still counts as applied.
                    if (Files.exists(src)) {
                        Files.createDirectories(dst.getParent());
                        Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
                        GenoSync.LOGGER.info("[GenoSync] applied pending replace: {}", dst.getFileName());
                    }
                    ok++;
                } else if (parts.length == 2 && DELETE.equals(parts[0])) {
                    Files.deleteIfExists(Path.of(parts[1]));
                    GenoSync.LOGGER.info("[GenoSync] applied pending delete: {}", Path.of(parts[1]).getFileName());
                    ok++;
                }
            } catch (IOException e) {
                retry.add(line);
                // Keep applying the remaining operations.
                GenoSync.LOGGER.error("[GenoSync] pending op failed: {}", line, e);
            }
        }
        // If this delete or rewrite throws, the old file stays and every line replays at the next
        // launch, including ones already applied.
        try {
            if (retry.isEmpty()) {
                Files.deleteIfExists(f);
            } else {
                Files.write(f, retry, StandardCharsets.UTF_8); // failed ops are retried at the next launch
            }
        } catch (IOException ignored) {
        }
        // Logs only when at least one line was recognised.
        if (ok + retry.size() > 0) {
            GenoSync.LOGGER.info("[GenoSync] pending ops: {} applied, {} failed", ok, retry.size());
        }
    }
}
