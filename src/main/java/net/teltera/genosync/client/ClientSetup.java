package net.teltera.genosync.client;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Client-side wiring: applies deferred file operations and hooks the sync
 * into the client tick and logout events.
 */
public final class ClientSetup {
    private ClientSetup() {
    }

    public static void init() {
        // Apply any file operations deferred from the previous session.
        PendingOps.applyAtStartup();
        MinecraftForge.EVENT_BUS.register(ClientSetup.class);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            ClientSync.tick();
        }
    }

    /** Cancel any in-flight download and discard the staged file on disconnect. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientSync.onDisconnect();
    }
}
