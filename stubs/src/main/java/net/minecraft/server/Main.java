// Stand-in for Minecraft 1.20.1's dedicated server: loads the mods, listens on loopback, runs console commands.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.ModLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    /** Work for the server thread: events, main-thread packets and console commands. */
    private static final BlockingQueue<Runnable> TASKS = new LinkedBlockingQueue<>();

    private Main() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> options = ModLoader.start(Dist.DEDICATED_SERVER, args);
        MinecraftServer server = new MinecraftServer(true);
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        // The dispatcher starts empty, so mods see no vanilla commands in it, whereas the real
        // server posts this event after registering the vanilla commands.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        // Binds the loopback address only and takes the port from --port; the real dedicated
        // server reads server-ip and server-port from server.properties and binds every address
        // when server-ip is empty.
        ServerSocket listener = new ServerSocket(Integer.parseInt(options.getOrDefault("port", "25565")), 50,
                InetAddress.getLoopbackAddress());
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        daemon("Server connections", () -> {
            try {
                while (true) accept(listener.accept(), server);
            } catch (IOException e) {
                LOGGER.error("listener failed", e);
            }
        });
        CommandSourceStack console = new CommandSourceStack(4, reply -> LOGGER.info(reply.getString()));
        daemon("Server console", () -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.trim();
                    TASKS.add(() -> runCommand(commands, console, command));
                }
            } catch (IOException ignored) {
            }
        });
        LOGGER.info("Done! Listening on {}:{}", listener.getInetAddress().getHostAddress(), listener.getLocalPort());
        // Only queued tasks run here, with no tick loop, so none of the per-tick server events the
        // real server posts are ever fired.
        while (true) {
            Runnable task = TASKS.take();
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("server task failed", e);
            }
        }
    }

    private static void accept(Socket socket, MinecraftServer server) throws IOException {
        Connection c = new Connection(socket.getInputStream(), socket.getOutputStream(), TASKS::add);
        c.sendHello("server");
        daemon("Server IO " + socket.getPort(), () -> c.readLoop(() -> {
            c.player = new ServerPlayer(server, new GameProfile(c.remoteName), c);
            TASKS.add(() -> {
                LOGGER.info("{} joined the game", c.remoteName);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(c.player));
            });
        }, () -> TASKS.add(() -> LOGGER.info("{} left the game", c.remoteName))));
    }

    private static void runCommand(CommandDispatcher<CommandSourceStack> commands, CommandSourceStack console, String command) {
        // Exits the process at once without saving anything, unlike the real stop command, which
        // saves the worlds and shuts the server down in order.
        if (command.equals("stop")) {
            LOGGER.info("Stopping the server");
            System.exit(0);
        }
        if (command.isEmpty()) return;
        try {
            commands.execute(command, console);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
