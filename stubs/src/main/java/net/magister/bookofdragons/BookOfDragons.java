// Stand-in for Book of Dragons: genetics read from the packs at server start, sent at login, applied on the client.
package net.magister.bookofdragons;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.magister.bookofdragons.network.message.SyncGeneticsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookOfDragons {
    public static final String MODID = "bookofdragons";
    private static final Logger LOGGER = LoggerFactory.getLogger("BookOfDragons");
    public static SimpleChannel CHANNEL;

    /** Server: every entry of the packs, by "pack.zip/entry". */
    private static volatile Map<String, byte[]> genetics = Map.of();
    /** Client: the genetics last applied. */
    public static volatile Map<String, byte[]> clientGenetics = Map.of();

    public BookOfDragons() {
        CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation(MODID, "main"), () -> "1", v -> true, v -> true);
        CHANNEL.messageBuilder(SyncGeneticsPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncGeneticsPacket::encode)
                .decoder(SyncGeneticsPacket::decode)
                .consumerMainThread(SyncGeneticsPacket::handle)
                .add();
        MinecraftForge.EVENT_BUS.register(BookOfDragons.class);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) throws IOException {
        Map<String, byte[]> loaded = new TreeMap<>();
        Path dir = FMLPaths.GAMEDIR.get().resolve("BODGeneticsPacks");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                for (Path p : s.filter(p -> p.toString().endsWith(".zip")).toList()) {
                    try (ZipFile zip = new ZipFile(p.toFile())) {
                        for (ZipEntry entry : Collections.list(zip.entries())) {
                            if (entry.isDirectory()) continue;
                            loaded.put(p.getFileName() + "/" + entry.getName(), zip.getInputStream(entry).readAllBytes());
                        }
                    }
                }
            }
        }
        genetics = loaded;
        LOGGER.info("[BookOfDragons] loaded {} genetics entries", loaded.size());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        sendToPlayer(new SyncGeneticsPacket(genetics), (ServerPlayer) e.getEntity());
    }

    /** Sends one packet to one player; GenoSync's mixin runs at its head. */
    public static void sendToPlayer(Object msg, ServerPlayer player) {
        if (ModLoader.callHeadInjectors(BookOfDragons.class, "sendToPlayer", msg, player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void applyClientGenetics(Map<String, byte[]> received) {
        clientGenetics = received;
        LOGGER.info("[BookOfDragons] applied genetics: {} entries, {} bytes", received.size(),
                received.values().stream().mapToLong(b -> b.length).sum());
    }
}
