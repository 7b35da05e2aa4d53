// Stand-in for Minecraft 1.20.1's Screen: laid out once and printed as the text its render draws.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** title, minecraft, width, height, font */
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected int f_96543_;
    protected int f_96544_;
    protected Font f_96547_ = new Font();
    public final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Called by setScreen: sizes and inits the screen, then prints what its render draws. */
    public void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96543_ = width;
        f_96544_ = height;
        buttons.clear();
        m_7856_();
        GuiGraphics graphics = new GuiGraphics();
        m_88315_(graphics, 0, 0, 0);
        System.out.println("[Screen] ----\n" + String.join("\n", graphics.lines) + "\n[Screen] ----");
    }

    /** init */
    protected void m_7856_() {}

    /** render: the widgets */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        buttons.forEach(b -> b.render(graphics));
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** addRenderableWidget */
    protected <T extends Button> T m_142416_(T widget) {
        buttons.add(widget);
        return widget;
    }

    /** renderBackground: nothing to draw as text */
    public void m_280273_(GuiGraphics graphics) {}
}
