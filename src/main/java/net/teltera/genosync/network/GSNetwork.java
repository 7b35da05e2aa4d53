/*
 * Sets up the mod's only channel and binds three packet records to it: ManifestMessage and
 * ChunkMessage go server to client, and RequestChunkMessage goes client to server. register must
 * run before sendTo or sendToServer sends any of these types, because the channel encodes each
 * record with the encoder registered for it.
 */
package net.teltera.genosync.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Registers the GenoSync channel and its packets. */
public final class GSNetwork {

    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("genosync", "main"),
            () -> PROTOCOL,
            s -> true,
            s -> true);

    private GSNetwork() {}

    public static void register() {
        // Discriminators come from registration order (0, 1, 2), so both sides must register the
        // same types in the same order.
        int id = 0;
        CHANNEL.messageBuilder(ManifestMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ManifestMessage::encode)
                .decoder(ManifestMessage::decode)
                .consumerMainThread(ManifestMessage::handle)
                .add();
        // Chunk traffic is consumed on the network thread, so ServerSync.handleRequest reads files
        // there; only the manifest is consumed on the main thread.
        CHANNEL.messageBuilder(RequestChunkMessage.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RequestChunkMessage::encode)
                .decoder(RequestChunkMessage::decode)
                .consumerNetworkThread(RequestChunkMessage::handle)
                .add();
        CHANNEL.messageBuilder(ChunkMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ChunkMessage::encode)
                .decoder(ChunkMessage::decode)
                .consumerNetworkThread(ChunkMessage::handle)
                .add();
    }

    public static void sendTo(ServerPlayer player, Object msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }
}
