/*
 * A screen showing a sync summary built from three lists of pack names. The body text lists counts
 * and comma-joined names for each non-empty list, adds a note when files were deferred, and ends
 * with a relaunch request. It is wrapped and laid out with two buttons placed below it.
 */
package net.teltera.genosync.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * Modal pushed after a sync. It lists what changed, asks the player to
 * relaunch the game and offers to quit or return to the main menu.
 */
public final class RestartScreen extends Screen {
    private final List<String> downloaded;
    private final List<String> removed;
    private final List<String> deferred;
    private MultiLineLabel body = MultiLineLabel.f_94331_;

    public RestartScreen(List<String> downloaded, List<String> removed, List<String> deferred) {
        super(Component.m_237113_("GenoSync — restart required"));
        this.downloaded = downloaded;
        this.removed = removed;
        this.deferred = deferred;
    }

    @Override
    protected void m_7856_() {
        StringBuilder sb = new StringBuilder();
        sb.append("Your genetics packs were synced with the server.\n\n");
        if (!downloaded.isEmpty()) {
            sb.append("Downloaded/updated (").append(downloaded.size()).append("): ")
                    .append(String.join(", ", downloaded)).append("\n");
        }
        if (!removed.isEmpty()) {
            sb.append("Removed (").append(removed.size()).append("): ")
                    .append(String.join(", ", removed)).append("\n");
        }
        if (!deferred.isEmpty()) {
            sb.append("\n").append(deferred.size())
                    .append(" file(s) were in use and will be swapped automatically when the game starts next time.\n");
        }
        sb.append("\nBook of Dragons only loads genetics packs at startup, so please quit, launch Minecraft again "
                + "and reconnect to the server.");

        // The wrap width is the screen width minus 40, capped at 400. A 1000-wide screen gives
        // 400, and a 300-wide screen gives 260.
        body = MultiLineLabel.m_94341_(f_96547_, Component.m_237113_(sb.toString()), Math.min(f_96543_ - 40, 400));

        int cx = f_96543_ / 2;
        // The buttons sit 30 below the wrapped text, which starts at 60, but never lower than 40
        // above the bottom edge. Six lines with a product of 54 give y = 144.
        int y = Math.min(f_96544_ - 40, 60 + body.m_5770_() * f_96547_.f_92710_ + 30);
        // Each button is 150 by 20, placed at cx - 155 and cx + 5, leaving a 10-pixel gap centred
        // on cx.
        m_142416_(Button.m_253074_(Component.m_237113_("Quit Game").m_130940_(ChatFormatting.BOLD),
                b -> f_96541_.m_91395_()).m_252987_(cx - 155, y, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Main Menu (restart later)"),
                b -> f_96541_.m_91152_(new TitleScreen()))
                .m_252987_(cx + 5, y, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 30, 0xFFFF55);
        body.m_6276_(graphics, f_96543_ / 2, 60);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
