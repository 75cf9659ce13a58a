/*
 * Keeps one client-side navigation target (a settlement, a companion or an attack mission) in
 * static fields and draws a tracker panel above the hotbar pointing to it. The toggle and set
 * methods fill the shared state through set(). Each hotbar overlay pass in render() updates a
 * companion's position from the loaded entities, computes compass direction and distance, and
 * clears the target once the player is inside its completion radius. Logging out and
 * clearMission() also reset it through clear().
 */
package com.galrinor.client.settlement;

import com.galrinor.client.hud.TrackerHudFont;
import com.galrinor.client.hud.TrackerHudFrame;
import com.dragonminez.client.util.TextUtil;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementNavigationHud {
    private static final ResourceLocation TRACKER_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final int GOLD = -277220;
    /**
     * label, dimension, x and z are only meaningful while hasTarget is true; clear() leaves them
     * stale instead of wiping them.
     */
    private static String label = "";
    private static String dimension = "";
    private static int x;
    private static int z;
    private static int completionRadius = 20;
    private static UUID companionId;
    /**
     * livePosition is true for fixed targets and, for a companion, only in a frame where the
     * entity was found among loaded entities.
     */
    private static boolean hasTarget;
    private static boolean livePosition;
    private static String type = "";

    private SettlementNavigationHud() {
    }

    /**
     * A second call clears any settlement target, even one at other coordinates; otherwise the
     * target is replaced with a 20-block completion radius.
     */
    public static void toggleSettlement(String name, String dimension, int x, int z) {
        if (hasTarget && type.equals("settlement")) {
            clear();
        } else {
            set("settlement", name, dimension, x, z, 20, null);
        }
    }

    public static boolean isSettlementSelected() {
        return hasTarget && type.equals("settlement");
    }

    /**
     * Toggling off only happens for the same companion id; a different companion replaces the
     * current target with a 12-block radius.
     */
    public static void toggleCompanion(UUID id, String name, String dimension, int x, int z) {
        if (hasTarget && type.equals("companion") && id.equals(companionId)) {
            clear();
        } else {
            set("companion", name, dimension, x, z, 12, id);
        }
    }

    public static boolean isCompanionSelected(UUID id) {
        return hasTarget && type.equals("companion") && id.equals(companionId);
    }

    /**
     * Missions always overwrite the current target, with the widest radius (55 blocks).
     */
    public static void setMission(String title, String dimension, int x, int z) {
        set("mission", title, dimension, x, z, 55, null);
    }

    /**
     * A null id marks a fixed location, so livePosition starts true; a companion starts false
     * until render() finds it.
     */
    private static void set(String kind, String name, String world, int targetX, int targetZ, int radius, UUID id) {
        type = kind;
        label = name;
        dimension = world;
        x = targetX;
        z = targetZ;
        companionId = id;
        completionRadius = radius;
        hasTarget = true;
        livePosition = id == null;
    }

    /**
     * Leaves settlement and companion targets alone, so finishing a mission does not cancel
     * unrelated tracking.
     */
    public static void clearMission() {
        if (type.equals("mission")) {
            clear();
        }
    }

    private static void clear() {
        hasTarget = false;
        companionId = null;
        type = "";
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        // Drawing is tied to the hotbar overlay's post event so the panel appears once per frame,
        // after the hotbar.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        // Skips drawing with no target, no player or world, when the client's f_91066_.f_92062_
        // flag is set, or while any screen is open.
        if (!hasTarget || client.f_91074_ == null || client.f_91073_ == null || client.f_91066_.f_92062_ || client.f_91080_ != null) {
            return;
        }

        // Refreshes a companion's coordinates each frame; if it is not loaded, x and z keep the
        // last seen block and livePosition drops to false.
        if (companionId != null) {
            livePosition = false;
            for (Entity entity : client.f_91073_.m_104735_()) {
                if (entity.m_20148_().equals(companionId)) {
                    x = entity.m_20183_().m_123341_();
                    z = entity.m_20183_().m_123343_();
                    livePosition = true;
                    break;
                }
            }
        }

        String line;
        // Dimensions are compared as resource-location strings; in another dimension neither
        // distance nor completion is evaluated.
        if (!client.f_91073_.m_46472_().m_135782_().toString().equals(dimension)) {
            line = "OTHER DIMENSION: " + dimension;
        } else {
            // The +0.5 aims at the block centre. Example: target (100, 50) with the player at
            // (98.5, 80.5) gives dx = 2, dz = -30, distance ≈ 30.07.
            double dx = x + 0.5 - client.f_91074_.m_20185_();
            double dz = z + 0.5 - client.f_91074_.m_20189_();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // A companion target is not completed against a stale last-known position, only when
            // it is actually loaded nearby.
            if (distance <= completionRadius && (companionId == null || livePosition)) {
                clear();
                return;
            }
            // A 1-block dead zone per axis avoids flicker; the example above yields "NE", giving
            // "NE  30 BLOCKS", while both axes within ±1 yields "HERE".
            String direction = (dz < -1 ? "N" : dz > 1 ? "S" : "") + (dx < -1 ? "W" : dx > 1 ? "E" : "");
            line = (direction.isEmpty() ? "HERE" : direction) + "  " + Math.round(distance) + " BLOCKS";
            if (companionId != null && !livePosition) {
                line += " (LAST KNOWN)";
            }
        }

        GuiGraphics g = event.getGuiGraphics();
        int center = client.m_91268_().m_85445_() / 2;
        // 112 is half the 224-pixel frame width, centring the panel on the screen.
        int left = center - 112;
        int top = 18;
        // Match the tracker HUD's dark bitmap backing and frame edges.
        TrackerHudFrame.draw(g, left, top + 12, 224, 56);
        roundedPanel(g, left + 3, top + 15, 218, 50);
        g.m_280163_(MENU, center - 53, top, 142.0F, 22.0F, 107, 21, 256, 256);

        var title = Component.m_237113_(type.equals("companion") ? "COMPANION TRACKING" : type.equals("mission") ? "ATTACK MISSION" : "SETTLEMENT TRACKING")
                .m_130938_(style -> style.m_131150_(TRACKER_FONT).m_131136_(true));
        TextUtil.drawStringWithBorder(g, client.f_91062_, title, center - client.f_91062_.m_92852_(title) / 2, top + 7, GOLD, 0x000000);

        String subtitle = label.toUpperCase(Locale.ROOT);
        // Labels wider than 200 pixels are cut to 197 pixels plus "...", keeping them inside the
        // panel.
        if (client.f_91062_.m_92895_(subtitle) > 200) {
            subtitle = client.f_91062_.m_92834_(subtitle, 197) + "...";
        }
        TrackerHudFont.center(g, client, subtitle, center, top + 27, -2621707);
        TrackerHudFont.center(g, client, line, center, top + 43, -2621707);
        roundedBar(g, left + 12, top + 57, 200, GOLD);
    }

    // Dark panel with rounded corners and a one-pixel frame.
    private static void roundedPanel(GuiGraphics graphics, int left, int top, int width, int height) {
        int right = left + width;
        int bottom = top + height;
        int panel = -402187758;
        int frame = -12818863;
        graphics.m_280509_(left + 4, top, right - 4, bottom, panel);
        graphics.m_280509_(left + 2, top + 2, right - 2, bottom - 2, panel);
        graphics.m_280509_(left, top + 4, right, bottom - 4, panel);
        graphics.m_280509_(left + 4, top, right - 4, top + 1, frame);
        graphics.m_280509_(left + 2, top + 2, left + 3, top + 4, frame);
        graphics.m_280509_(right - 3, top + 2, right - 2, top + 4, frame);
        graphics.m_280509_(left, top + 4, left + 1, bottom - 4, frame);
        graphics.m_280509_(right - 1, top + 4, right, bottom - 4, frame);
        graphics.m_280509_(left + 2, bottom - 4, left + 3, bottom - 2, frame);
        graphics.m_280509_(right - 3, bottom - 4, right - 2, bottom - 2, frame);
        graphics.m_280509_(left + 4, bottom - 1, right - 4, bottom, frame);
    }

    /**
     * Two fills: the full width 1 pixel shorter at top and bottom, plus one inset 2 pixels each
     * side at full height, giving softened ends.
     */
    private static void roundedBar(GuiGraphics graphics, int left, int top, int width, int color) {
        if (width <= 0) {
            return;
        }
        graphics.m_280509_(left + 2, top, left + width - 2, top + 5, color);
        graphics.m_280509_(left, top + 1, left + width, top + 4, color);
    }
}
