// Stand-in for Minecraft 1.20.1's ChatComponent: prints each chat line.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    /** addMessage */
    public void m_93785_(Component message) {
        System.out.println("[Chat] " + message.getString());
    }
}
