/*
 * Draws an exploration progress panel for a companion, fed by update with a name, the blocks
 * completed and the blocks required. Each render runs after the hotbar overlay and stacks a frame,
 * a stepped panel and a header image. It then writes the name line, a block count, a percentage
 * and a 200-pixel progress bar. update stamps the wall-clock time, and the panel disappears on its
 * own once updates stop.
 */
package com.galrinor.client.hud;

import com.dragonminez.client.util.TextUtil;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT)
public final class CompanionExplorationHud {
    private static final ResourceLocation TRACKER_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final ResourceLocation MENU_BIG = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final int GOLD = 0xFFFBC51C;
    private static final int PANEL = 0xE8071A12;
    private static final int FRAME = 0xFF3C6651;
    private static String companionName = "";
    private static int progress, goal;
    private static long lastUpdate;

    private CompanionExplorationHud() {}

    /**
     * Null names become empty and negative counts are clamped to zero, so render never sees a
     * negative goal or progress.
     */
    public static void update(String name, int completed, int required) {
        companionName = name == null ? "" : name;
        progress = Math.max(0, completed);
        goal = Math.max(0, required);
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Three PANEL spans, inset by 4, 2 and 0 pixels at stepped depths, build the body with cut
     * corners. FRAME strips then trace the top, the bottom, the sides and each corner step.
     */
    private static void roundedPanel(GuiGraphics g, int x, int y, int w, int h) {
        int r = x + w, b = y + h;
        g.m_280509_(x + 4, y, r - 4, b, PANEL);
        g.m_280509_(x + 2, y + 2, r - 2, b - 2, PANEL);
        g.m_280509_(x, y + 4, r, b - 4, PANEL);
        g.m_280509_(x + 4, y, r - 4, y + 1, FRAME);
        g.m_280509_(x + 2, y + 2, x + 3, y + 4, FRAME);
        g.m_280509_(r - 3, y + 2, r - 2, y + 4, FRAME);
        g.m_280509_(x, y + 4, x + 1, b - 4, FRAME);
        g.m_280509_(r - 1, y + 4, r, b - 4, FRAME);
        g.m_280509_(x + 2, b - 4, x + 3, b - 2, FRAME);
        g.m_280509_(r - 3, b - 4, r - 2, b - 2, FRAME);
        g.m_280509_(x + 4, b - 1, r - 4, b, FRAME);
    }

    private static void roundedBar(GuiGraphics g, int x, int y, int width, int color) {
        if (width <= 0) return;
        // At 4 pixels or less, the inset span's ends would cross, so only the middle span is
        // drawn.
        if (width <= 4) {
            g.m_280509_(x, y + 1, x + width, y + 4, color);
            return;
        }
        g.m_280509_(x + 2, y, x + width - 2, y + 5, color);
        g.m_280509_(x, y + 1, x + width, y + 4, color);
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        Minecraft m = Minecraft.m_91087_();
        // Hidden once no progress update has arrived for four seconds
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id()) || m.f_91074_ == null || m.f_91066_.f_92062_ || goal <= 0
                || System.currentTimeMillis() - lastUpdate > 4_000L) return;
        GuiGraphics g = event.getGuiGraphics();
        // x is the centre minus 112, so the 224-wide frame sits centred.
        int center = m.m_91268_().m_85445_() / 2, x = center - 112, y = 18;
        TrackerHudFrame.draw(g, x, y + 12, 224, 56);
        roundedPanel(g, x + 3, y + 15, 218, 50);
        g.m_280163_(MENU_BIG, center - 53, y, 142.0F, 22.0F, 107, 21, 256, 256);
        Component title = Component.m_237113_("EXPLORATION").m_130938_(s -> s.m_131150_(TRACKER_FONT).m_131136_(true));
        TextUtil.drawStringWithBorder(g, m.f_91062_, title, center - m.f_91062_.m_92852_(title) / 2, y + 7, GOLD, 0x00000000);
        String subtitle = (companionName + " - Travel together").toUpperCase(Locale.ROOT);
        TrackerHudFont.center(g, m, subtitle, center, y + 27, 0xFFD7FEF5);
        String objective = String.format(Locale.ROOT, "%,d / %,d BLOCKS", progress, goal);
        TrackerHudFont.left(g, m, objective, x + 12, y + 42, 0xFFD7FEF5);
        // The long cast keeps progress * 100 from overflowing int. 750 of 1000 gives 75, and
        // progress past the goal is capped at 100.
        int percent = Math.min(100, (int) ((long) progress * 100 / goal));
        String percentText = percent + "%";
        TrackerHudFont.right(g, m, percentText, x + 212, y + 42, GOLD);
        roundedBar(g, x + 12, y + 57, 200, 0xFF153728);
        // The fill uses the same ratio over 200 pixels, clamped to the track, so 750 of 1000 fills
        // 150 pixels. It is drawn after the dark track so it covers it.
        int fill = Math.max(0, Math.min(200, (int) (200d * progress / goal)));
        roundedBar(g, x + 12, y + 57, fill, GOLD);
    }
}
