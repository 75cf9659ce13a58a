/*
 * Client-side HUD that tracks one chosen target, headed as a faction when its id starts with
 * "faction:" and as a village otherwise. toggle() starts, replaces or stops tracking, and logout
 * stops it; an empty villageId means nothing is tracked. Each frame, after the hotbar overlay,
 * render() draws the frame and an inner panel, the target's name in capitals and a line giving
 * either OTHER DIMENSION or a compass direction and horizontal distance to the target's block
 * center. Text is drawn through TrackerHudFont and the outer frame through TrackerHudFrame.
 */
package com.galrinor.client.hud;

import com.dragonminez.client.util.TextUtil;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT)
public final class VillageTrackingHud {
    private static final ResourceLocation TRACKER_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final int GOLD = 0xFFFBC51C;
    private static final int WHITE = 0xFFD7FEF5;
    private static final int FRAME = 0xFF3C6651;
    private static final int PANEL = 0xE8071A12;
    private static final ResourceLocation MENU_BIG = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "textures/gui/menu/menubig.png");

    /**
     * The empty string marks that nothing is tracked; render and isTracking both test for it.
     */
    private static String villageId = "";
    private static String villageName = "";
    private static String dimension = "";
    private static int targetX;
    private static int targetY;
    private static int targetZ;

    private VillageTrackingHud() {
    }

    /**
     * The emptiness check keeps an empty id from matching the cleared state; a null id fails
     * equals and also gives false.
     */
    public static boolean isTracking(String id) {
        return !villageId.isEmpty() && villageId.equals(id);
    }

    /**
     * Calling again with the tracked id stops tracking, a null or blank id also stops it, and any
     * other id replaces the current target.
     */
    public static void toggle(String id, String name, String trackedDimension, int x, int y, int z) {
        if (id == null || id.isBlank() || isTracking(id)) {
            clear();
            return;
        }
        villageId = id;
        villageName = name == null || name.isBlank() ? "Village" : name;
        // A null dimension becomes "", which no level id string equals, so such a target always
        // shows OTHER DIMENSION.
        dimension = trackedDimension == null ? "" : trackedDimension;
        targetX = x;
        targetY = y;
        targetZ = z;
    }

    /**
     * Coordinates are left as they are; render never reads them while villageId is empty.
     */
    private static void clear() {
        villageId = "";
        villageName = "";
        dimension = "";
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut ignored) {
        clear();
    }

    /**
     * Three overlapping fills inset 4, 2 and 0 pixels form a stepped body, then one-pixel FRAME
     * segments trace the same steps as an outline.
     */
    private static void roundedPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        int right = x + width;
        int bottom = y + height;
        graphics.m_280509_(x + 4, y, right - 4, bottom, PANEL);
        graphics.m_280509_(x + 2, y + 2, right - 2, bottom - 2, PANEL);
        graphics.m_280509_(x, y + 4, right, bottom - 4, PANEL);
        graphics.m_280509_(x + 4, y, right - 4, y + 1, FRAME);
        graphics.m_280509_(x + 2, y + 2, x + 3, y + 4, FRAME);
        graphics.m_280509_(right - 3, y + 2, right - 2, y + 4, FRAME);
        graphics.m_280509_(x, y + 4, x + 1, bottom - 4, FRAME);
        graphics.m_280509_(right - 1, y + 4, right, bottom - 4, FRAME);
        graphics.m_280509_(x + 2, bottom - 4, x + 3, bottom - 2, FRAME);
        graphics.m_280509_(right - 3, bottom - 4, right - 2, bottom - 2, FRAME);
        graphics.m_280509_(x + 4, bottom - 1, right - 4, bottom, FRAME);
    }

    /**
     * The bar is 5 pixels tall: widths up to 4 get only the middle 3-pixel strip, wider bars add
     * top and bottom rows inset 2 pixels, and widths of 0 or less draw nothing.
     */
    private static void roundedBar(GuiGraphics graphics, int x, int y, int width, int color) {
        if (width <= 0) return;
        if (width <= 4) {
            graphics.m_280509_(x, y + 1, x + width, y + 4, color);
            return;
        }
        graphics.m_280509_(x + 2, y, x + width - 2, y + 5, color);
        graphics.m_280509_(x, y + 1, x + width, y + 4, color);
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (villageId.isEmpty() || minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int centerX = minecraft.m_91268_().m_85445_() / 2;
        int x = centerX - 112;
        int y = 18;
        // The inner panel sits 3 pixels inside the 224 by 56 frame on each side.
        TrackerHudFrame.draw(graphics, x, y + 12, 224, 56);
        roundedPanel(graphics, x + 3, y + 15, 218, 50);
        graphics.m_280163_(MENU_BIG, centerX - 53, y, 142, 22, 107, 21, 256, 256);
        String headingText = villageId.startsWith("faction:") ? "FACTION TRACKING" : "VILLAGE TRACKING";
        Component heading = Component.m_237113_(headingText)
                .m_130938_(style -> style.m_131150_(TRACKER_FONT).m_131136_(true));
        TextUtil.drawStringWithBorder(graphics, minecraft.f_91062_, heading,
                centerX - minecraft.f_91062_.m_92852_(heading) / 2, y + 7, GOLD, 0);
        String displayName = villageName.toUpperCase(Locale.ROOT);
        // Names measuring over 200 pixels are cut to fit 197 pixels and get "..." appended,
        // keeping them inside the panel.
        if (minecraft.f_91062_.m_92895_(displayName) > 200) {
            displayName = minecraft.f_91062_.m_92834_(displayName, 197) + "...";
        }
        TrackerHudFont.center(graphics, minecraft, displayName, centerX, y + 27, WHITE);

        String bottom;
        // The player's level id string must equal the stored dimension exactly for a distance to
        // be shown.
        if (!minecraft.f_91073_.m_46472_().m_135782_().toString().equals(dimension)) {
            bottom = "OTHER DIMENSION";
        } else {
            // Adding 0.5 aims at the block's center. Target x=10, z=-20 with the player at 0.5,
            // 0.5 gives dx=10, dz=-20.0, distance round(22.36)=22 and compass NE.
            double dx = targetX + 0.5 - minecraft.f_91074_.m_20185_();
            double dz = targetZ + 0.5 - minecraft.f_91074_.m_20189_();
            long distance = Math.round(Math.sqrt(dx * dx + dz * dz));
            double desired = Math.toDegrees(Math.atan2(-dx, dz));
            Mth.m_14175_(desired - minecraft.f_91074_.m_146908_());
            // The grouping flag inserts separators, so 12345 prints as "12,345 BLOCKS".
            bottom = compass(dx, dz) + "  " + String.format(Locale.ROOT, "%,d BLOCKS", distance);
        }
        TrackerHudFont.center(graphics, minecraft, bottom, centerX, y + 43, WHITE);

        int barX = x + 12;
        int barY = y + 57;
        // The track is drawn first, then the gold bar at the same full 200-pixel width on top of
        // it.
        roundedBar(graphics, barX, barY, 200, 0xFF153728);
        roundedBar(graphics, barX, barY, 200, GOLD);
    }

    private static String compass(double dx, double dz) {
        // A dead zone of 1 block per axis; negative z reads N and negative x reads W, with the
        // north/south letter first, as in "SW".
        String vertical = dz < -1.0 ? "N" : dz > 1.0 ? "S" : "";
        String horizontal = dx < -1.0 ? "W" : dx > 1.0 ? "E" : "";
        String combined = vertical + horizontal;
        return combined.isEmpty() ? "HERE" : combined;
    }
}
