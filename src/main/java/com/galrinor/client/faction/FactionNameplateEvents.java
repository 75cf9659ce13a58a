/*
 * Replaces the name tag of named companion entities whose custom name splits at a newline into a
 * faction line and a rank-and-name line. The faction text is drawn on top, and the rank-and-name
 * line is drawn below it with a coloured standing marker on its left. The standing comes from the
 * disposition table in FactionClientPacketHandler. Names without that two-part shape keep the
 * normal tag.
 */
package com.galrinor.client.faction;

import com.galrinor.entity.CompanionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FactionNameplateEvents {
    private FactionNameplateEvents() {
    }

    @SubscribeEvent
    public static void nameplate(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity npc) || !npc.m_8077_() || npc.m_7770_() == null) {
            return;
        }
        Component name = npc.m_7770_();
        String full = name.getString();
        // Custom name is "<faction>\n<rank and name>"; both parts must be present
        int breakAt = full.indexOf('\n');
        // A newline at index 0 (empty faction) or at the last index (empty second line) is
        // rejected; "Guild\nScout" has breakAt 5 and length 11, so it passes.
        if (breakAt < 1 || breakAt == full.length() - 1) {
            return;
        }
        String factionName = full.substring(0, breakAt);
        Component faction = Component.m_237113_(factionName).m_130948_(name.m_7383_());
        MutableComponent rankAndName = Component.m_237119_();
        // Copies every sibling except a bare newline part, which keeps the styling of the rank and
        // name pieces.
        for (Component child : name.m_7360_()) {
            if (!"\n".equals(child.getString())) {
                rankAndName.m_7220_(child.m_6881_());
            }
        }
        // Falls back to the plain text after the newline when the name had no usable siblings, for
        // example a single literal string.
        if (rankAndName.getString().isBlank()) {
            rankAndName.m_7220_(Component.m_237113_(full.substring(breakAt + 1)));
        }
        npc.getPersistentData();
        String standing = FactionClientPacketHandler.disposition(npc);
        if (standing.isBlank()) {
            standing = "Neutral";
        }
        String symbol;
        int symbolColor;
        // Matching ignores case; any unrecognised standing, including "Neutral", gets the grey "="
        // marker.
        switch (standing.toLowerCase(Locale.ROOT)) {
            case "allied", "ally" -> {
                symbol = "*";
                symbolColor = 0xFFFFE27A;
            }
            case "friendly" -> {
                symbol = "+";
                symbolColor = 0xFF72F0CB;
            }
            case "hostile", "enemy" -> {
                symbol = "!!";
                symbolColor = 0xFFFF6880;
            }
            case "wary", "rival" -> {
                symbol = "!";
                symbolColor = 0xFFFFC15E;
            }
            default -> {
                symbol = "=";
                symbolColor = 0xFFAAAABB;
            }
        }
        // DENY stops the default tag from drawing, so only this handler's two lines appear.
        event.setResult(Event.Result.DENY);
        Font font = Minecraft.m_91087_().f_91062_;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(0.0D, npc.m_20206_() + 0.56D, 0.0D);
        pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        // The negative X and Y scale flips the axes so the glyphs read upright, and at 0.025 a
        // text 40 units wide spans one block.
        pose.m_85841_(-0.025F, -0.025F, 0.025F);
        // The faction line is centred and drawn at y -16, 11 units above the rank line at -5.
        font.m_272077_(faction, -font.m_92852_(faction) / 2.0F, -16.0F, 0xFFFFFF, false, pose.m_85850_().m_252922_(), event.getMultiBufferSource(), Font.DisplayMode.NORMAL, 0, event.getPackedLight());
        float left = -font.m_92852_(rankAndName) / 2.0F;
        // The marker ends 4 units left of the centred rank line; with a rank width of 60, left is
        // -30 and the marker starts at -34 minus its own width.
        font.m_272077_(Component.m_237113_(symbol), left - font.m_92895_(symbol) - 4.0F, -5.0F, symbolColor, false, pose.m_85850_().m_252922_(), event.getMultiBufferSource(), Font.DisplayMode.NORMAL, 0, event.getPackedLight());
        font.m_272077_(rankAndName, left, -5.0F, 0xFFFFFF, false, pose.m_85850_().m_252922_(), event.getMultiBufferSource(), Font.DisplayMode.NORMAL, 0, event.getPackedLight());
        // Pops the pose pushed before the translate, so these transforms do not carry into later
        // rendering.
        pose.m_85849_();
    }
}
