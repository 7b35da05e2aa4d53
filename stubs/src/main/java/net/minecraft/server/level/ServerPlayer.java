// Stand-in for Minecraft 1.20.1's ServerPlayer: a joined client on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** connection */
    public final ServerGamePacketListenerImpl f_8906_;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, GameProfile profile, Connection connection) {
        super(profile);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(connection);
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    /** sendSystemMessage: a chat line on that client */
    public void m_213846_(Component message) {
        f_8906_.f_9742_.sendChat(message);
    }
}
