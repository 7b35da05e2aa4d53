// Stand-in for Minecraft 1.20.1's SystemToast: prints each toast.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    public enum SystemToastIds {
        PERIODIC_NOTIFICATION
    }

    private SystemToast() {}

    /** addOrUpdate */
    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        // Only prints; Minecraft queues or updates a toast.
        System.out.println("[Toast] " + title.getString() + " | " + message.getString());
    }
}
