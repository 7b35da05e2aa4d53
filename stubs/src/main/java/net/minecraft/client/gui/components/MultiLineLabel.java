// Stand-in for Minecraft 1.20.1's MultiLineLabel: text wrapped at word breaks to a width.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface MultiLineLabel {
    /** EMPTY */
    MultiLineLabel f_94331_ = new Lines(List.of());

    /** create */
    static MultiLineLabel m_94341_(Font font, Component text, int width) {
        // Width is counted as six pixels per character here, unlike Minecraft, which measures each
        // glyph with the font.
        int max = Math.max(1, width / Font.GLYPH_WIDTH);
        List<String> out = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            out.add(line.toString());
        }
        return new Lines(out);
    }

    /** getLineCount */
    int m_5770_();

    /** renderCentered */
    void m_6276_(GuiGraphics graphics, int x, int y);

    record Lines(List<String> lines) implements MultiLineLabel {
        @Override
        public int m_5770_() {
            return lines.size();
        }

        @Override
        public void m_6276_(GuiGraphics graphics, int x, int y) {
            for (int i = 0; i < lines.size(); i++) {
                graphics.m_280653_(null, Component.m_237113_(lines.get(i)), x, y + 9 * i, 0xFFFFFF);
            }
        }
    }
}
