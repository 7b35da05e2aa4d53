// Stand-in for Minecraft 1.20.1's Font: every glyph is 6 pixels wide.
package net.minecraft.client.gui;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    /** lineHeight */
    public final int f_92710_ = 9;
}
