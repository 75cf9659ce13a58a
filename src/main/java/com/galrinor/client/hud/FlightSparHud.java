/*
 * Shows a flight spar against a companion. update pushes the running flag, the companion name, the
 * seconds left and a target X and Z. After the hotbar overlay, render draws the timer, the
 * direction and the horizontal distance to that target. The panel hides itself and clears active
 * once the world clock has moved more than 60 past the last update, and logout clears it too.
 */
package com.galrinor.client.hud;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT)
public final class FlightSparHud {
    private static boolean active;
    private static String name = "";
    private static int seconds;
    private static double x;
    private static double z;
    private static long updated;
    private FlightSparHud() {}

    /**
     * Every call overwrites all fields, so an update with running false hides the panel at once.
     * The world-clock stamp is 0 when there is no level.
     */
    public static void update(boolean running, String companion, int remaining, double targetX, double targetZ) {
        active = running;
        name = companion;
        seconds = remaining;
        x = targetX;
        z = targetZ;
        Minecraft minecraft = Minecraft.m_91087_();
        updated = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active || minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null) return;
        // Hide the spar HUD when updates stop arriving
        if (minecraft.f_91073_.m_46467_() - updated > 60L) {
            active = false;
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        int centerX = minecraft.m_91268_().m_85445_() / 2;
        int left = centerX - 112;
        int top = 18;
        TrackerHudFrame.draw(g, left, top, 224, 77);
        TrackerHudFont.center(g, minecraft, "FLIGHT SPAR", centerX, top + 9, 0xFFFBC51C);
        // Clipped to 196 pixels to stay inside the 224-wide frame.
        String clippedName = minecraft.f_91062_.m_92834_(name.toUpperCase(Locale.ROOT), 196);
        TrackerHudFont.center(g, minecraft, clippedName, centerX, top + 32, 0xFFF1FFF8);
        double dx = x - minecraft.f_91074_.m_20185_(), dz = z - minecraft.f_91074_.m_20189_();
        long distance = Math.round(Math.sqrt(dx * dx + dz * dz));
        // Negative Z is north and positive X is east, with a 2-block dead zone on each axis.
        String direction = (dz < -2.0 ? "N" : dz > 2.0 ? "S" : "") + (dx < -2.0 ? "W" : dx > 2.0 ? "E" : "");
        // 95 seconds with dx -5 and dz 0 reads 01:35  |  W  5 BLOCKS.
        String line = String.format(Locale.ROOT, "%02d:%02d  |  %s  %,d BLOCKS",
                seconds / 60, seconds % 60, direction.isEmpty() ? "HERE" : direction, distance);
        TrackerHudFont.center(g, minecraft, line, centerX, top + 52, 0xFFF1FFF8);
    }
}
