// Stand-in for Book of Dragons' SyncGeneticsPacket: the genetics entries of the server's packs.
package net.magister.bookofdragons.network.message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.magister.bookofdragons.BookOfDragons;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncGeneticsPacket {
    private final Map<String, byte[]> genetics;

    public SyncGeneticsPacket(Map<String, byte[]> genetics) {
        this.genetics = genetics;
    }

    public static void encode(SyncGeneticsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.genetics.size());
        msg.genetics.forEach((name, data) -> buf.m_130072_(name, 32767).m_130087_(data));
    }

    public static SyncGeneticsPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        Map<String, byte[]> genetics = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) genetics.put(buf.m_130136_(32767), buf.m_130101_(Integer.MAX_VALUE));
        return new SyncGeneticsPacket(genetics);
    }

    /** Applies the genetics to Book of Dragons on the client main thread. */
    public static void handle(SyncGeneticsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> BookOfDragons.applyClientGenetics(msg.genetics));
        ctx.get().setPacketHandled(true);
    }
}
