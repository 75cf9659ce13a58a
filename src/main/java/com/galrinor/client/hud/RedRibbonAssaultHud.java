/*
 * Client-side HUD for an assault: shows the wave, defeated and remaining counts, a stage line and
 * a progress bar, and during travel stages a compass direction and distance to a marker. All state
 * lives in static fields that update() overwrites as a whole, also stamping the current level's
 * game time. render() runs after the hotbar overlay, draws only while active, and switches itself
 * off once 120 ticks pass without a fresh update; logging out also switches it off. The panel
 * comes from TrackerHudFrame and most text from TrackerHudFont.
 */
package com.galrinor.client.hud;

import com.dragonminez.client.util.TextUtil;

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
public final class RedRibbonAssaultHud {
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final ResourceLocation HEADER = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static boolean active;
    private static int wave;
    private static int defeated;
    private static int total;
    private static String stage = "";
    private static int x;
    private static int y;
    private static int z;
    /**
     * Level game time at the last update, or 0 when update ran with no level loaded; render
     * compares it with the current game time to expire the HUD.
     */
    private static long lastUpdate;

    private RedRibbonAssaultHud() {
    }

    /**
     * Replaces every field at once; passing visible=false hides the HUD on the next frame. markerY
     * is stored but render reads only x and z.
     */
    public static void update(boolean visible, int currentWave, int killed, int max, String currentStage, int markerX, int markerY, int markerZ) {
        active = visible;
        wave = currentWave;
        defeated = killed;
        total = max;
        stage = currentStage;
        x = markerX;
        y = markerY;
        z = markerZ;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level this stays 0, so the first render in a level whose game time is past 120
        // expires the HUD at once.
        lastUpdate = minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.m_46467_();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut ignored) {
        active = false;
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        // Drawing is tied to the hotbar overlay's post event, so the panel is drawn once per frame
        // on top of it.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (!active || minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_) return;
        // Hide the HUD once no update has arrived for 120 ticks
        if (minecraft.f_91073_.m_46467_() - lastUpdate > 120L) {
            // Clearing the flag here keeps the HUD off until update is called again with
            // visible=true.
            active = false;
            return;
        }

        int centerX = minecraft.m_91268_().m_85445_() / 2;
        int top = 18;
        // The panel is 224 pixels wide, so its left edge sits 112 left of center.
        int x0 = centerX - 112;
        GuiGraphics graphics = event.getGuiGraphics();

        // The frame starts 12 pixels below the header and is 68 tall, covering top+12 to top+80;
        // the progress bar at top+73 to top+77 lies inside it.
        TrackerHudFrame.draw(graphics, x0, top + 12, 224, 68);
        graphics.m_280163_(HEADER, centerX - 53, top, 142f, 22f, 107, 21, 256, 256);

        Component title = Component.m_237113_("RED RIBBON ASSAULT")
                .m_130938_(style -> style.m_131150_(FONT).m_131136_(true));
        TextUtil.drawStringWithBorder(graphics, minecraft.f_91062_, title, centerX - minecraft.f_91062_.m_92852_(title) / 2, top + 7, 0xFFFBC51C, 0);
        TrackerHudFont.center(graphics, minecraft, "WAVE " + wave + " / 10", centerX, top + 29, 0xFFD7FEF5);
        // Remaining is clamped at 0 so a defeated count above total never shows a negative number.
        TrackerHudFont.center(graphics, minecraft, "DEFEATED " + defeated + "  REMAINING " + Math.max(0, total - defeated), centerX, top + 43, 0xFFD7FEF5);

        String detail = stage;
        if (stage.startsWith("TRAVEL") && minecraft.f_91074_ != null) {
            // Distance is horizontal only; height is ignored. Example: player at x=0, z=0 and
            // marker at x=30, z=-40 gives distance 50, dz=-40 (N), dx=30 (E), so the line reads
            // "NE  50 BLOCKS".
            double distance = Math.sqrt(Math.pow(minecraft.f_91074_.m_20185_() - x, 2) + Math.pow(minecraft.f_91074_.m_20189_() - z, 2));
            double dx = x - minecraft.f_91074_.m_20185_();
            double dz = z - minecraft.f_91074_.m_20189_();
            // Offsets within 2 blocks on an axis give no letter for it; with both inside, the text
            // becomes HERE.
            String vertical = dz < -2 ? "N" : dz > 2 ? "S" : "";
            String horizontal = dx < -2 ? "W" : dx > 2 ? "E" : "";
            String compass = vertical + horizontal;
            detail = (compass.isEmpty() ? "HERE" : compass) + "  " + Math.round(distance) + " BLOCKS";
        }
        TrackerHudFont.center(graphics, minecraft, detail, centerX, top + 58, 0xFFFBC51C);
        // Fill width out of 200 pixels: 7 of 20 defeated gives round(70.0) = 70. A total of 0 or
        // less gives 0 and avoids dividing by zero.
        int progress = total <= 0 ? 0 : Math.round(200f * defeated / total);
        // The dark track is drawn first so the gold fill lands on top of it.
        graphics.m_280509_(x0 + 12, top + 73, x0 + 212, top + 77, 0xFF173A2D);
        graphics.m_280509_(x0 + 12, top + 73, x0 + 12 + progress, top + 77, 0xFFFBC51C);
    }
}
