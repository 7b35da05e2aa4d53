// Stand-in for Forge 47's PacketDistributor: PLAYER targets that player's connection.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    public static final PacketDistributor PLAYER = new PacketDistributor();

    public PacketTarget with(Supplier<ServerPlayer> player) {
        // The supplier is called at once; Forge calls it only when the packet is sent.
        return new PacketTarget(player.get().f_8906_.f_9742_);
    }

    public record PacketTarget(Connection connection) {}
}
