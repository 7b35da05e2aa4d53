// Stand-in for Minecraft 1.20.1's client: a main-thread task queue, chat, toasts and the current screen.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.Connection;

public class Minecraft implements Executor {
    private static Minecraft instance;

    /** gui */
    public final Gui f_91065_ = new Gui();
    /** level: set while connected to a server */
    public volatile ClientLevel f_91073_;
    public volatile Connection connection;
    public Screen screen;
    private final ToastComponent toasts = new ToastComponent();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** isLocalServer: the stand-in client only joins dedicated servers. */
    public boolean m_91091_() {
        return false;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; called by the main loop on the client main thread. */
    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /** clearLevel */
    public void m_91399_() {
        f_91073_ = null;
    }

    /** setScreen: lays the screen out for an 854x480 window and prints it. */
    public void m_91152_(Screen next) {
        screen = next;
        if (next != null) next.init(this, 854, 480);
    }

    /** getToasts */
    public ToastComponent m_91300_() {
        return toasts;
    }

    /** stop: ends the process */
    public void m_91395_() {
        System.out.println("[Client] Stopping!");
        System.exit(0);
    }
}
