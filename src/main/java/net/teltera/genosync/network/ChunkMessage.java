package net.teltera.genosync.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.teltera.genosync.PackManifest;
import net.teltera.genosync.client.ClientSync;

/** Server -> client: one chunk (up to 256 KB) of a pack zip. */
public record ChunkMessage(String name, int index, int total, byte[] data) {

    /**
     * Field order here must match decode exactly. The 256 passed with the name matches the 256
     * used when reading it.
     */
    public static void encode(ChunkMessage m, FriendlyByteBuf buf) {
        buf.m_130072_(m.name, 256);
        buf.m_130130_(m.index);
        buf.m_130130_(m.total);
        buf.m_130087_(m.data);
    }

    /**
     * The byte limit is the chunk size ServerSync uses when slicing files.
     */
    public static ChunkMessage decode(FriendlyByteBuf buf) {
        return new ChunkMessage(
                buf.m_130136_(256),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130101_(PackManifest.CHUNK_SIZE));
    }

    /**
     * This is registered as a network-thread consumer, so onChunk does not run on the client main
     * thread.
     */
    public static void handle(ChunkMessage m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSync.onChunk(m));
        ctx.get().setPacketHandled(true);
    }
}
