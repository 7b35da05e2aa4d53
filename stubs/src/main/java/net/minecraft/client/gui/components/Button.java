// Stand-in for Minecraft 1.20.1's Button: drawn as [label], pressed by the client's "click" command.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button {
    public final Component message;
    private final OnPress onPress;
    private final int x;
    private final int y;
    private final int width;

    private Button(Component message, OnPress onPress, int x, int y, int width) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    /** builder */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    public void render(GuiGraphics graphics) {
        // The label is drawn as bracketed centred text only, unlike Minecraft, which draws a
        // textured button with its label.
        graphics.m_280653_(null, Component.m_237113_("[" + message.getString() + "]"), x + width / 2, y, 0xFFFFFF);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds */
        public Builder m_252987_(int x, int y, int width, int height) {
            // The height argument is ignored here, while Minecraft's builder keeps it as the
            // button's height.
            this.x = x;
            this.y = y;
            this.width = width;
            return this;
        }

        /** build */
        public Button m_253136_() {
            return new Button(message, onPress, x, y, width);
        }
    }
}
