/*
 * Renders the companion inventory menu as a standard container panel widened by a 60 pixel side
 * panel on the right. The background is built from two regions of the vanilla generic_54 texture
 * with a hand-drawn 23 pixel strip holding one slot row between them, then the side panel with six
 * slot frames in two columns. drawVanillaSlot draws every slot frame out of three filled
 * rectangles. Labels are drawn separately, with the second label's position taken from the fields
 * set in the constructor.
 */
package com.galrinor.client;

import com.galrinor.menu.CompanionInventoryMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class CompanionInventoryScreen extends AbstractContainerScreen<CompanionInventoryMenu> {

    private static final ResourceLocation CONTAINER_TEXTURE =
        new ResourceLocation("minecraft", "textures/gui/container/generic_54.png");

    private static final int VANILLA_WIDTH = 176;
    private static final int ARMOR_PANEL_WIDTH = 60;

    public CompanionInventoryScreen(CompanionInventoryMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Total width 176 + 60 = 236 pixels; height 190, and the second label is placed at 8, 96.
        this.f_97726_ = VANILLA_WIDTH + ARMOR_PANEL_WIDTH;
        this.f_97727_ = 190;
        this.f_97730_ = 8;
        this.f_97731_ = 96;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.f_97735_;
        int top = this.f_97736_;

        // Only the top 72 pixel rows of the texture are used here; the strip drawn below takes the
        // place of the rows that follow in the texture.
        graphics.m_280218_(CONTAINER_TEXTURE, left, top, 0, 0, VANILLA_WIDTH, 72);

        int playerInvTop = top + 72;
        // The strip runs from top + 72 to top + 95: gray body, dark side edges with white inner
        // highlights down to row 19, and a dark band across rows 19 to 23.
        graphics.m_280509_(left, playerInvTop, left + VANILLA_WIDTH, playerInvTop + 23, 0xFFC6C6C6);
        graphics.m_280509_(left, playerInvTop, left + 4, playerInvTop + 23, 0xFF373737);
        graphics.m_280509_(left + 1, playerInvTop, left + 4, playerInvTop + 19, 0xFFFFFFFF);
        graphics.m_280509_(left + VANILLA_WIDTH - 4, playerInvTop, left + VANILLA_WIDTH, playerInvTop + 23, 0xFF373737);
        graphics.m_280509_(left + VANILLA_WIDTH - 3, playerInvTop, left + VANILLA_WIDTH - 1, playerInvTop + 19, 0xFFFFFFFF);
        graphics.m_280509_(left, playerInvTop + 19, left + VANILLA_WIDTH, playerInvTop + 23, 0xFF373737);

        for (int col = 0; col < 9; col++) {
            // Nine 18 pixel frames side by side starting 7 pixels in, so column 8 starts at left +
            // 151 and ends at left + 169.
            int slotX = left + 7 + col * 18;
            int slotY = playerInvTop + 3;
            drawVanillaSlot(graphics, slotX, slotY);
        }

        int playerHotbarTop = top + 94;
        // Starts at top + 94, one pixel above the strip's end at top + 95, so it overlaps the
        // strip's last row; it copies 96 texture rows starting at row 126.
        graphics.m_280218_(CONTAINER_TEXTURE, left, playerHotbarTop, 0, 126, VANILLA_WIDTH, 96);

        // Side panel holding the armor and hand slots
        int armorLeft = left + VANILLA_WIDTH - 1;
        int armorTop = top;
        int armorRight = left + this.f_97726_;
        int armorBottom = playerHotbarTop + 1;

        graphics.m_280509_(armorLeft, armorTop, armorRight, armorBottom, 0xFFC6C6C6);
        graphics.m_280509_(armorLeft, armorTop, armorRight - 1, armorTop + 4, 0xFFFFFFFF);
        graphics.m_280509_(armorRight - 4, armorTop + 4, armorRight, armorBottom, 0xFF373737);
        graphics.m_280509_(armorRight - 3, armorTop + 4, armorRight - 1, armorBottom - 4, 0xFFFFFFFF);
        graphics.m_280509_(armorLeft, armorBottom - 4, armorRight, armorBottom, 0xFF373737);
        graphics.m_280509_(armorLeft, armorTop + 4, armorLeft + 2, armorBottom - 4, 0xFFC6C6C6);

        // The first column at left + 173 holds four frames 18 pixels apart, rows 17 to 89, and its
        // frames reach 3 pixels back over the main panel's right edge.
        int slotX = left + 173;
        drawVanillaSlot(graphics, slotX, top + 17);
        drawVanillaSlot(graphics, slotX, top + 35);
        drawVanillaSlot(graphics, slotX, top + 53);
        drawVanillaSlot(graphics, slotX, top + 71);

        // The second column, 30 pixels further right, holds two frames at rows 17 and 35.
        int slot2X = left + 203;
        drawVanillaSlot(graphics, slot2X, top + 17);
        drawVanillaSlot(graphics, slot2X, top + 35);
    }

    private void drawVanillaSlot(GuiGraphics graphics, int x, int y) {
        // Dark square, then white offset by one pixel, then a gray 16x16 interior, leaving a one
        // pixel dark top and left edge and a white bottom and right edge.
        graphics.m_280509_(x, y, x + 18, y + 18, 0xFF373737);
        graphics.m_280509_(x + 1, y + 1, x + 18, y + 18, 0xFFFFFFFF);
        graphics.m_280509_(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the background goes first and m_280072_ last, after the parent has drawn
        // the container, so later output paints over earlier output.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Dark gray shared by all four labels.
        int labelColor = 0x404040;

        graphics.m_280614_(this.f_96547_, this.f_96539_, 8, 6, labelColor, false);

        // Fixed positions near the second slot column, which begins at offset 203 in the
        // background.
        graphics.m_280056_(this.f_96547_, "W", 208, 8, labelColor, false);
        graphics.m_280056_(this.f_96547_, "H", 208, 57, labelColor, false);

        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, labelColor, false);
    }
}
