// Stand-in for Minecraft 1.20.1's Player (with Entity.getServer).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public abstract class Player {
    private final GameProfile profile;

    protected Player(GameProfile profile) {
        this.profile = profile;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }

    /** getServer; null on the client */
    public MinecraftServer m_20194_() {
        return null;
    }
}
