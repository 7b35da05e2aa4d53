// Stand-in for Minecraft 1.20.1's ClientLevel: present while connected.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientLevel {
    /** disconnect: closes the connection to the server */
    public void m_7462_() {
        Minecraft.m_91087_().connection.close();
    }
}
