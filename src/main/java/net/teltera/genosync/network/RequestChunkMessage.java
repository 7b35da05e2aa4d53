/*
 * Asks the server for one numbered slice of a named pack; decode reads the name and index in the
 * order encode writes them, and handle passes the request to ServerSync.handleRequest.
 */
package net.teltera.genosync.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.teltera.genosync.server.ServerSync;

/** Client -> server: request one chunk of a pack zip. */
public record RequestChunkMessage(String name, int index) {

    public static void encode(RequestChunkMessage m, FriendlyByteBuf buf) {
        buf.m_130072_(m.name, 256);
        buf.m_130130_(m.index);
    }

    public static RequestChunkMessage decode(FriendlyByteBuf buf) {
        return new RequestChunkMessage(buf.m_130136_(256), buf.m_130242_());
    }

    public static void handle(RequestChunkMessage m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // A request with no sender player is dropped but still marked handled.
        if (sender != null) {
            ServerSync.handleRequest(sender, m);
        }
        ctx.get().setPacketHandled(true);
    }
}
