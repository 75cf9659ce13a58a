/*
 * Keeps a client-side table of world markers, one per type string, and draws each one in two ways:
 * as a pulsing coloured beam in the world and as a line of text or a panel in the HUD. setMarker
 * adds, replaces or removes entries, and both render handlers read the same static map on every
 * frame. Only markers whose stored dimension string equals the current level's dimension string
 * are drawn. The map is a plain HashMap, so the order of the text rows is not fixed.
 */
package com.galrinor.client.renderer;

import com.dragonminez.client.util.TextUtil;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SupplyDropBeaconRenderer {
    /**
     * The vanilla beacon beam texture, reused for every marker's beam.
     */
    private static final ResourceLocation BEAM_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/beacon_beam.png");
    /**
     * Keyed by marker type, so each type holds at most one marker at a time.
     */
    private static final Map<String, Marker> MARKERS = new HashMap<>();

    private SupplyDropBeaconRenderer() {
    }

    /**
     * Passing active=false removes the type's marker and ignores the coordinates; passing true
     * replaces any earlier marker of that type.
     */
    public static void setMarker(String type, boolean active, String dimension, double x, double y, double z) {
        if (!active) {
            MARKERS.remove(type);
            return;
        }
        MARKERS.put(type, new Marker(dimension, x, y, z));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The handler is called for several stages; beams are drawn only once per frame, after
        // entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        String currentDimension = minecraft.f_91073_.m_46472_().m_135782_().toString();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        for (Map.Entry<String, Marker> entry : MARKERS.entrySet()) {
            Marker marker = entry.getValue();
            if (!currentDimension.equals(marker.dimension)) continue;
            boolean supply = "supplydrop".equals(entry.getKey());
            // "supplydrop" beams are orange; every other type is cyan.
            float[] color = supply ? new float[]{1.0F, 0.48F, 0.16F} : new float[]{0.28F, 0.92F, 1.0F};
            PoseStack poseStack = event.getPoseStack();
            poseStack.m_85836_();
            // Moves the origin to the marker relative to the camera, raised by 0.05. The matching
            // push and pop keep one marker's offset from carrying over to the next.
            poseStack.m_85837_(marker.x - camera.f_82479_, marker.y - camera.f_82480_ + 0.05, marker.z - camera.f_82481_);
            // The pulse swings between 0.76 and 1.0. At a sine of -1 the first pass's radii shrink
            // from 0.055/0.18 to about 0.042/0.137.
            float pulse = 0.88F + 0.12F * (float) Math.sin((minecraft.f_91073_.m_46467_() + event.getPartialTick()) * 0.12);
            BeaconRenderer.m_112184_(poseStack, buffers, BEAM_TEXTURE, event.getPartialTick(), 0.28F, minecraft.f_91073_.m_46467_(), 0, 128, color, 0.055F * pulse, 0.18F * pulse);
            // A second, wider beam pass with fixed radii that do not pulse.
            BeaconRenderer.m_112184_(poseStack, buffers, BEAM_TEXTURE, event.getPartialTick(), 0.72F, minecraft.f_91073_.m_46467_(), 0, 128, color, 0.030F, 0.085F);
            poseStack.m_85849_();
        }
        // The shared buffer source is ended once, after all markers have been queued.
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        String currentDimension = minecraft.f_91073_.m_46472_().m_135782_().toString();
        int screenWidth = event.getWindow().m_85445_();
        int screenHeight = event.getWindow().m_85446_();
        int row = 0;
        for (Map.Entry<String, Marker> entry : MARKERS.entrySet()) {
            Marker marker = entry.getValue();
            if (!currentDimension.equals(marker.dimension)) continue;
            double toX = marker.x - minecraft.f_91074_.m_20185_();
            double toZ = marker.z - minecraft.f_91074_.m_20189_();
            // The distance is horizontal only, so height is ignored. For an offset of (3, 4) it
            // shows 5.
            int meters = (int) Math.round(Math.sqrt((toX * toX) + (toZ * toZ)));
            String direction = cardinalDirection(toX, toZ);
            boolean supply = "supplydrop".equals(entry.getKey());
            boolean escort = "escort".equals(entry.getKey());
            // "factionmission" markers get a beam but no HUD entry. The direction and distance
            // above are still computed for them.
            if ("factionmission".equals(entry.getKey())) continue;
            if (escort) {
                GuiGraphics gfx = event.getGuiGraphics();
                int center = screenWidth / 2;
                int top = 18;
                // The 224-wide panel starts 112 left of centre, so it is centred. With a 400-wide
                // screen it spans 88 to 312.
                int left = center - 112;
                roundedPanel(gfx, left, top + 12, 224, 56);
                gfx.m_280163_(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png"), center - 53, top, 142.0F, 22.0F, 107, 21, 256, 256);
                Component title = Component.m_237113_("ESCORT TRACKING");
                TextUtil.drawStringWithBorder(gfx, minecraft.f_91062_, title, center - (minecraft.f_91062_.m_92852_(title) / 2), top + 7, 0xFFFBC51C, 0);
                gfx.m_280137_(minecraft.f_91062_, "ESCORT DESTINATION", center, top + 27, 0xFFD7FEF5);
                gfx.m_280137_(minecraft.f_91062_, direction + "  " + meters + " BLOCKS", center, top + 43, 0xFFD7FEF5);
                roundedBar(gfx, left + 12, top + 57, 200, 0xFFFBC51C);
                continue;
            }
            String label = "[" + direction + "] " + (supply ? "SUPPLY POD" : "factionclash".equals(entry.getKey()) ? "FACTION CLASH" : "ENCOUNTER") + " - " + meters + "m";
            int x = (screenWidth - minecraft.f_91062_.m_92895_(label)) / 2;
            // Text rows stack upward from 68 above the bottom, 12 pixels apart, so the third row
            // (row 2) sits at screenHeight - 92. Escort markers take no row.
            int y = screenHeight - 68 - (row * 12);
            event.getGuiGraphics().m_280056_(minecraft.f_91062_, label, x, y, 0xFFFFFFFF, true);
            row++;
        }
    }

    /**
     * The larger axis wins, and a tie goes to the Z axis. For toX=3 and toZ=-5 the result is "N";
     * positive Z gives "S".
     */
    private static String cardinalDirection(double toX, double toZ) {
        if (Math.abs(toX) > Math.abs(toZ)) return toX >= 0.0 ? "E" : "W";
        return toZ >= 0.0 ? "S" : "N";
    }

    private record Marker(String dimension, double x, double y, double z) {
    }

    /**
     * The three overlapping fills, inset 4, 2 and 0, cut stepped corners. The frame then traces
     * the same outline with 1-pixel edges and 1x2 corner steps.
     */
    private static void roundedPanel(GuiGraphics g, int left, int top, int width, int height) {
        int right = left + width;
        int bottom = top + height;
        int panel = 0xE8071A12;
        int frame = 0xFF3C6651;
        g.m_280509_(left + 4, top, right - 4, bottom, panel);
        g.m_280509_(left + 2, top + 2, right - 2, bottom - 2, panel);
        g.m_280509_(left, top + 4, right, bottom - 4, panel);
        g.m_280509_(left + 4, top, right - 4, top + 1, frame);
        g.m_280509_(left + 2, top + 2, left + 3, top + 4, frame);
        g.m_280509_(right - 3, top + 2, right - 2, top + 4, frame);
        g.m_280509_(left, top + 4, left + 1, bottom - 4, frame);
        g.m_280509_(right - 1, top + 4, right, bottom - 4, frame);
        g.m_280509_(left + 2, bottom - 4, left + 3, bottom - 2, frame);
        g.m_280509_(right - 3, bottom - 4, right - 2, bottom - 2, frame);
        g.m_280509_(left + 4, bottom - 1, right - 4, bottom, frame);
    }

    /**
     * A 5-tall fill inset by 2 and a 3-tall fill at full width overlap, which rounds the bar's
     * ends.
     */
    private static void roundedBar(GuiGraphics g, int x, int y, int width, int color) {
        g.m_280509_(x + 2, y, x + width - 2, y + 5, color);
        g.m_280509_(x, y + 1, x + width, y + 4, color);
    }
}
