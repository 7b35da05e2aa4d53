// Stand-in for Minecraft 1.20.1's client: joins the server over loopback, ticks 20 times a second, takes stdin commands.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.Connection;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoader;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> options = ModLoader.start(Dist.CLIENT, args);
        Minecraft mc = new Minecraft();
        String host = options.getOrDefault("server", "localhost");
        int port = Integer.parseInt(options.getOrDefault("port", "25565"));
        Socket socket = new Socket(host, port);
        Connection connection = new Connection(socket.getInputStream(), socket.getOutputStream(), mc);
        mc.connection = connection;
        mc.f_91073_ = new ClientLevel();
        connection.sendHello(options.getOrDefault("username", "Player"));
        System.out.println("[Client] Joined " + host + ":" + port);
        // Losing the connection only clears the level and posts LoggingOut on the main thread
        // here, while Minecraft also shows a disconnect screen.
        daemon("Client IO", () -> connection.readLoop(() -> {}, () -> mc.execute(() -> {
            mc.f_91073_ = null;
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            System.out.println("[Client] Disconnected from the server");
        })));
        daemon("Client console", () -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.trim();
                    mc.execute(() -> runCommand(mc, command));
                }
            } catch (IOException ignored) {
            }
        });
        while (true) {
            long start = System.nanoTime();
            mc.runTasks();
            // Both tick phases are posted back to back with no game tick between them, unlike
            // Minecraft, which runs the client tick between START and END.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }

    /** click LABEL presses a button of the screen, esc closes a screen that allows it, disconnect, quit. */
    private static void runCommand(Minecraft mc, String command) {
        if (command.startsWith("click ") && mc.screen != null) {
            String label = command.substring("click ".length());
            mc.screen.buttons.stream().filter(b -> b.message.getString().equals(label)).findFirst().ifPresent(Button::onPress);
        } else if (command.equals("esc") && mc.screen != null && mc.screen.m_6913_()) {
            mc.m_91152_(null);
        } else if (command.equals("disconnect") && mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
        } else if (command.equals("quit")) {
            mc.m_91395_();
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
