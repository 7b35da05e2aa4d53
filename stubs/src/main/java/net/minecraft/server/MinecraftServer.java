// Stand-in for Minecraft 1.20.1's MinecraftServer.
package net.minecraft.server;

public class MinecraftServer {
    private final boolean dedicated;

    /**
     * The real MinecraftServer is abstract and its subclasses answer isDedicatedServer; here one
     * concrete class takes that answer as a flag.
     */
    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    /** isDedicatedServer */
    public boolean m_6982_() {
        return dedicated;
    }
}
