// Stand-in for Minecraft 1.20.1's GuiGraphics: collects the drawn strings, top to bottom, as text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public final List<String> lines = new ArrayList<>();

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        lines.add(text.getString());
    }
}
