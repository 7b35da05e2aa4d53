/*
 * Carries the server's pack list and remove-extras flag to the client: encode and decode share a
 * fixed wire layout, and handle forwards the decoded record to ClientSync.onManifest.
 */
package net.teltera.genosync.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.teltera.genosync.PackManifest;
import net.teltera.genosync.client.ClientSync;

/** Server -> client: the full pack manifest after a client joins. */
public record ManifestMessage(List<PackManifest.Entry> entries, boolean removeExtras) {

    public static void encode(ManifestMessage m, FriendlyByteBuf buf) {
        // Layout: the flag, the entry count, then for each entry its name (limit 256), hash (limit
        // 64) and size; decode must read in exactly this order.
        buf.writeBoolean(m.removeExtras);
        buf.m_130130_(m.entries.size());
        for (PackManifest.Entry e : m.entries) {
            buf.m_130072_(e.name(), 256);
            buf.m_130072_(e.sha256(), 64);
            buf.m_130103_(e.size());
        }
    }

    public static ManifestMessage decode(FriendlyByteBuf buf) {
        boolean remove = buf.readBoolean();
        int n = buf.m_130242_();
        List<PackManifest.Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new PackManifest.Entry(buf.m_130136_(256), buf.m_130136_(64), buf.m_130258_()));
        }
        return new ManifestMessage(list, remove);
    }

    public static void handle(ManifestMessage m, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the physical client; the packet is marked handled either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSync.onManifest(m));
        ctx.get().setPacketHandled(true);
    }
}
