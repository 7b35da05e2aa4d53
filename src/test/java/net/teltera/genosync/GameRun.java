/*
 * Launches a game process from the host jar with its own game dir and keeps every output line it
 * prints, so tests can wait for text, search it and type commands into it. server() blocks until
 * the listen line appears. join() reads the port from that same line and starts a client that
 * connects to it. The static helpers write packs and config files before a run starts. close()
 * kills the process outright, whatever state it is in.
 */
package net.teltera.genosync;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A stand-in server or client started the README's way, with the mod jar in its mods/ and its output kept. */
final class GameRun implements AutoCloseable {
    private final Process process;
    /**
     * Filled by the reader thread while test threads search it, so it is a copy-on-write list.
     * Lines are kept for the life of the run and never trimmed.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    private GameRun(Path gameDir, boolean withMod, String main, String... args) throws IOException {
        Files.createDirectories(gameDir.resolve("mods"));
        if (withMod) {
            // The jar is copied only when withMod is set. REPLACE_EXISTING lets a second run reuse
            // a game dir that already holds it, for example when alex rejoins after quitting.
            Files.copy(Path.of("target/genosync-1.1.0.jar"), gameDir.resolve("mods/genosync-1.1.0.jar"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Starts the child with the java binary of the JVM that runs the tests.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "stubs/target/standin-host.jar", main, "--gameDir", gameDir.toString()));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout, so one reader sees both streams in a single ordered list.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8)).lines().forEach(lines::add));
        // Daemon, so a reader still blocked on the stream does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    static GameRun server(Path gameDir) throws IOException {
        // Port 0 lets the OS choose a free port. The port actually used appears at the end of the
        // listen line, which join() parses.
        GameRun run = new GameRun(gameDir, true, "net.minecraft.server.Main", "--port", "0");
        run.await("Done! Listening on");
        return run;
    }

    GameRun join(Path gameDir, String username, boolean withMod) throws IOException {
        String done = await("Done! Listening on");
        // The port is the text after the last colon. For example, a line ending in ":51234" gives
        // "51234".
        return new GameRun(gameDir, withMod, "net.minecraft.client.main.Main", "--username", username,
                "--port", done.substring(done.lastIndexOf(':') + 1));
    }

    /** Waits for a line holding the text and returns it. */
    String await(String text) {
        // Fails the test after 30 seconds, dumping every line seen so far.
        waitUntil(() -> saw(text), () -> "no line with \"" + text + "\" in:\n" + String.join("\n", lines));
        // Returns the first matching line. waitUntil only returns once saw() is true, so the
        // element is present here.
        return lines.stream().filter(l -> l.contains(text)).findFirst().orElseThrow();
    }

    boolean saw(String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    void send(String line) throws IOException {
        // Writes to the process's stdin. Each line is one command, such as "genosync reload" or
        // "click Quit Game".
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /**
     * Returns false if the process is still running after 20 seconds, and leaves it running.
     */
    boolean exits() throws InterruptedException {
        return process.waitFor(20, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }

    static void waitUntil(BooleanSupplier condition, Supplier<String> failure) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // The failure message is built only when the deadline has passed.
            if (System.currentTimeMillis() > deadline) fail(failure);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Turns an interrupt into an unchecked exception so the BooleanSupplier-style
                // signature needs no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Writes a genetics pack: a zip with one entry of random bytes. */
    static void pack(Path file, int entryBytes) throws IOException {
        Files.createDirectories(file.getParent());
        byte[] data = new byte[entryBytes];
        // Random bytes give each pack its own hash and hardly compress, so the zip ends up about
        // entryBytes long.
        new Random().nextBytes(data);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("genetics/dragon.bin"));
            zip.write(data);
        }
    }

    static void config(Path gameDir, String type, String toml) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        // For example, type "client" writes config/genosync-client.toml.
        Files.writeString(gameDir.resolve("config/genosync-" + type + ".toml"), toml);
    }
}
