/*
 * Tracks one active encounter chase. update stores its name, dimension and position and stamps the
 * world clock. Each frame after the hotbar overlay, a panel shows the name and either OTHER
 * DIMENSION or a compass direction and horizontal distance. A blank name is the only off switch,
 * and it is cleared by an inactive update, by logout, or by render once the world clock has moved
 * more than 120 past the last update.
 */
package com.galrinor.client.hud;

import com.dragonminez.client.util.TextUtil;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT)
public final class EncounterChaseHud {
    private static final ResourceLocation TRACKER_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final ResourceLocation HEADER = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static String name = "";
    private static String dimension = "";
    private static double x;
    private static double y;
    private static double z;
    /**
     * The world-clock value at the last update, which render compares to expire a stale chase.
     */
    private static long lastUpdate;
    private EncounterChaseHud() {}

    public static void update(boolean active, String encounterName, String encounterDimension, double posX, double posY, double posZ) {
        // An inactive update only blanks the name. The old position stays, but it is never drawn
        // while the name is blank.
        if (!active) {
            name = "";
            return;
        }
        name = encounterName;
        dimension = encounterDimension;
        x = posX;
        y = posY;
        z = posZ;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level the stamp is 0, so a later render drops the chase as soon as the world
        // clock reads above 120.
        lastUpdate = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here keeps a chase from the last session from showing after the next login.
        name = "";
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (name.isBlank() || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        // Drop the chase when the server stopped sending updates
        if (minecraft.f_91073_.m_46467_() - lastUpdate > 120L) {
            name = "";
            return;
        }

        int centerX = minecraft.m_91268_().m_85445_() / 2;
        int top = 18;
        int left = centerX - 112;
        GuiGraphics graphics = event.getGuiGraphics();
        TrackerHudFrame.draw(graphics, left, top + 12, 224, 56);
        roundedPanel(graphics, left + 3, top + 15, 218, 50);
        graphics.m_280163_(HEADER, centerX - 53, top, 142.0F, 22.0F, 107, 21, 256, 256);
        Component heading = Component.m_237113_("ENCOUNTER CHASE")
                .m_130938_(style -> style.m_131150_(TRACKER_FONT).m_131136_(true));
        TextUtil.drawStringWithBorder(graphics, minecraft.f_91062_, heading,
                centerX - minecraft.f_91062_.m_92852_(heading) / 2, top + 7, 0xFFFBC51C, 0);
        // The upper-cased name is clipped to 197 pixels so it stays inside the 218-wide panel.
        String clippedName = minecraft.f_91062_.m_92834_(name.toUpperCase(Locale.ROOT), 197);
        TrackerHudFont.center(graphics, minecraft, clippedName, centerX, top + 27, 0xFFD7FEF5);
        String line2;
        // Distance only makes sense in the same dimension, so the stored dimension string is
        // compared as text with the current level's key.
        if (!minecraft.f_91073_.m_46472_().m_135782_().toString().equals(dimension)) {
            line2 = "OTHER DIMENSION";
        } else {
            double dx = x - minecraft.f_91074_.m_20185_();
            double dz = z - minecraft.f_91074_.m_20189_();
            // Only X and Z count, so height differences are ignored. dx 30 and dz -40 give 50.
            long distance = Math.round(Math.sqrt(dx * dx + dz * dz));
            // Negative Z is north and positive X is east, with a 2-block dead zone on each axis.
            // So dx 30, dz -40 reads NE 50 BLOCKS, and both within 2 reads HERE.
            String direction = (dz < -2.0 ? "N" : dz > 2.0 ? "S" : "") + (dx < -2.0 ? "W" : dx > 2.0 ? "E" : "");
            line2 = String.format(Locale.ROOT, "%s  %,d BLOCKS", direction.isBlank() ? "HERE" : direction, distance);
        }
        TrackerHudFont.center(graphics, minecraft, line2, centerX, top + 43, 0xFFD7FEF5);
        // The bar is always the full 200 pixels, and nothing here scales it.
        roundedBar(graphics, left + 12, top + 57, 200, 0xFFFBC51C);
    }

    private static void roundedPanel(GuiGraphics g, int x, int y, int w, int h) {
        int r = x + w, b = y + h, panel = 0xE8071A12, frame = 0xFF3C6651;
        g.m_280509_(x + 4, y, r - 4, b, panel);
        g.m_280509_(x + 2, y + 2, r - 2, b - 2, panel);
        g.m_280509_(x, y + 4, r, b - 4, panel);
        g.m_280509_(x + 4, y, r - 4, y + 1, frame);
        g.m_280509_(x + 2, y + 2, x + 3, y + 4, frame);
        g.m_280509_(r - 3, y + 2, r - 2, y + 4, frame);
        g.m_280509_(x, y + 4, x + 1, b - 4, frame);
        g.m_280509_(r - 1, y + 4, r, b - 4, frame);
        g.m_280509_(x + 2, b - 4, x + 3, b - 2, frame);
        g.m_280509_(r - 3, b - 4, r - 2, b - 2, frame);
        g.m_280509_(x + 4, b - 1, r - 4, b, frame);
    }

    /**
     * Draws a 5-pixel-high bar whose top and bottom rows are inset 2 pixels at each end.
     */
    private static void roundedBar(GuiGraphics g, int x, int y, int w, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + 5, color);
        g.m_280509_(x, y + 1, x + w, y + 4, color);
    }
}
