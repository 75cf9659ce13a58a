/*
 * Lists deceased companions from a server-sent NBT list, lets the player pick one, and sends that
 * choice to the server. The constructor turns the entries into residents and normalizes the
 * category, and the category then picks the header texts and which packet is sent. Drawing happens
 * in a fixed 480x320 design space that is scaled and centred. Render and click handling both map
 * the mouse back into that space, so hit regions line up with the drawn rows. The scroll and
 * selected indices are shared by the render, click and scroll handlers.
 */
package com.galrinor.client.settlement;

import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.IndividualReviveChoiceC2S;
import com.galrinor.network.SettlementReviveChoiceC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class SettlementReviveScreen extends Screen {
    private static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final int GOLD = 0xFFFBC51C;
    private static final int WHITE = 0xFFF2F7F3;
    private static final int GREEN = 0xFF54E99D;
    private static final int W = 480;
    private static final int H = 320;
    private final List<Resident> residents = new ArrayList<>();
    private final String category;
    private int scroll;
    private int selected = -1;
    private float scale;
    private int x, y;

    public SettlementReviveScreen(ListTag entries) { this(entries, "settlement"); }
    public SettlementReviveScreen(ListTag entries, String category) {
        super(Component.m_237113_("Companion Resurrection"));
        // Any category other than the three known ones falls back to "settlement", including null,
        // because the literal is the receiver of equals.
        this.category = "personal".equals(category) || "village".equals(category) || "faction".equals(category) ? category : "settlement";
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag tag = entries.m_128728_(i);
            // Only entries that pass the Id check are added, so an index into residents need not
            // match the same index in entries.
            if (tag.m_128403_("Id")) {
                residents.add(new Resident(tag.m_128342_("Id"), tag.m_128461_("Name")));
            }
        }
    }

    @Override
    protected void m_7856_() {
        // This fits the design size into the window with a 5-pixel margin per side, clamped to
        // 0.30..1.0. For example, a 250x170 window gives min(240/480, 160/320) = 0.5.
        scale = Math.max(0.30F, Math.min(1.0F, Math.min((f_96543_ - 10.0F) / W, (f_96544_ - 10.0F) / H)));
        // The origin centres the scaled panel, using the same rounded size on both axes.
        x = (f_96543_ - Math.round(W * scale)) / 2;
        y = (f_96544_ - Math.round(H * scale)) / 2;
    }

    private Component label(String value) { return Component.m_237113_(value).m_130938_(style -> style.m_131150_(FONT)); }
    /**
     * Three overlapping fills give each corner a stepped cut of about 5 pixels instead of a square
     * corner.
     */
    private void rounded(GuiGraphics graphics, int left, int top, int width, int height, int color) {
        graphics.m_280509_(left + 5, top, left + width - 5, top + height, color);
        graphics.m_280509_(left, top + 5, left + width, top + height - 5, color);
        graphics.m_280509_(left + 2, top + 2, left + width - 2, top + height - 2, color);
    }
    /**
     * A dark outer fill, an inset fill and a vertical gradient sit under a nine-slice border. Its
     * 5x5 texture corners are fixed and 1-pixel texture strips are stretched along each edge.
     */
    private void panel(GuiGraphics graphics, int left, int top, int width, int height) {
        rounded(graphics, left, top, width, height, 0xFF07100D);
        rounded(graphics, left + 4, top + 4, width - 8, height - 8, 0xFF09402A);
        graphics.m_280024_(left + 7, top + 7, left + width - 7, top + height - 7, 0xFF0B4A2D, 0xFF012216);
        graphics.m_280411_(MENU, left, top, 5, 5, 142, 22, 5, 5, 256, 256);
        graphics.m_280411_(MENU, left + width - 5, top, 5, 5, 244, 22, 5, 5, 256, 256);
        graphics.m_280411_(MENU, left, top + height - 5, 5, 5, 142, 38, 5, 5, 256, 256);
        graphics.m_280411_(MENU, left + width - 5, top + height - 5, 5, 5, 244, 38, 5, 5, 256, 256);
        graphics.m_280411_(MENU, left + 5, top, width - 10, 5, 151, 22, 1, 5, 256, 256);
        graphics.m_280411_(MENU, left + 5, top + height - 5, width - 10, 5, 151, 38, 1, 5, 256, 256);
        graphics.m_280411_(MENU, left, top + 5, 5, height - 10, 142, 32, 5, 1, 256, 256);
        graphics.m_280411_(MENU, left + width - 5, top + 5, 5, height - 10, 244, 32, 5, 1, 256, 256);
    }
    private void title(GuiGraphics graphics, String value, int center, int top) {
        graphics.m_280653_(f_96547_, label(value), center, top, GOLD);
    }
    /**
     * The header uses 22-pixel end caps with a middle tiled in pieces of at most 21 pixels, and
     * the last piece is clipped. For width 436 the middle spans 392 pixels: 18 full tiles and one
     * 14-pixel tile.
     */
    private void patternedHeader(GuiGraphics graphics, String name, int left, int top, int width) {
        int cap = 22;
        graphics.m_280411_(MENU, left, top, cap, 23, 142, 22, cap, 21, 256, 256);
        int end = left + width - cap;
        for (int cursor = left + cap; cursor < end; cursor += Math.min(21, end - cursor)) {
            graphics.m_280411_(MENU, cursor, top, Math.min(21, end - cursor), 23, 164, 22, Math.min(21, end - cursor), 21, 256, 256);
        }
        graphics.m_280411_(MENU, end, top, cap, 23, 227, 22, cap, 21, 256, 256);
        // Pushing the pose keeps the 1.15 text scale, centred at the header midpoint, from leaking
        // into later drawing.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left + width / 2.0F, top + 6.0F, 0.0F);
        graphics.m_280168_().m_85841_(1.15F, 1.15F, 1.0F);
        title(graphics, name, 0, 0);
        graphics.m_280168_().m_85849_();
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The mouse is converted into design coordinates so the hover test can use the same
        // numbers as the drawing.
        int mx = (int) ((mouseX - x) / scale);
        int my = (int) ((mouseY - y) / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        panel(graphics, 0, 0, W, H);
        panel(graphics, 18, 12, 444, 36);
        patternedHeader(graphics, category.equals("personal") ? "PERSONAL RESURRECTION" : category.equals("village") ? "VILLAGE RESURRECTION" : category.equals("faction") ? "FACTION RESURRECTION" : "SETTLEMENT RESURRECTION", 22, 17, 436);
        panel(graphics, 18, 55, 444, 192);
        patternedHeader(graphics, category.equals("personal") ? "CHOOSE ONE DECEASED COMPANION" : category.equals("village") ? "CHOOSE ONE DECEASED VILLAGER" : category.equals("faction") ? "CHOOSE ONE DECEASED FACTION MEMBER" : "CHOOSE ONE DECEASED RESIDENT", 22, 59, 436);
        // At most six rows are drawn, starting at scroll, every 25 pixels from y=86. Together they
        // cover 86..236, which is exactly the click area.
        for (int i = scroll; i < Math.min(residents.size(), scroll + 6); i++) {
            int top = 86 + (i - scroll) * 25;
            boolean hover = mx >= 24 && mx < 456 && my >= top && my < top + 23;
            rounded(graphics, 24, top, 432, 23, i == selected ? 0xFF23774C : hover ? 0xFF135C3E : 0xFF093722);
            graphics.m_280614_(f_96547_, label(residents.get(i).name()), 36, top + 7, i == selected ? GOLD : WHITE, false);
        }
        graphics.m_280653_(f_96547_, label("Only your selection will return from King Kai's Planet."), 240, 256, WHITE);
        panel(graphics, 52, 276, 175, 33);
        panel(graphics, 253, 276, 175, 33);
        title(graphics, "REVIVE SELECTED", 139, 288);
        title(graphics, "LEAVE DECEASED", 340, 288);
        // The pose is popped before the super call, so anything the base screen draws is unscaled.
        graphics.m_280168_().m_85849_();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go straight to the base behaviour.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        int mx = (int) ((mouseX - x) / scale);
        int my = (int) ((mouseY - y) / scale);
        if (my >= 86 && my < 236 && mx >= 24 && mx < 456) {
            // The row is found by integer division, so the 2-pixel gap below a row still selects
            // it. For example, my=140 gives (140-86)/25 = 2, which is scroll+2. A click below the
            // last resident keeps the old selection but is still consumed.
            int index = scroll + (my - 86) / 25;
            if (index < residents.size()) selected = index;
            return true;
        }
        if (my >= 276 && my <= 309) {
            // Revive needs a valid selection. Without one, a click here falls through to the base
            // handler.
            if (mx >= 52 && mx <= 227 && selected >= 0 && selected < residents.size()) {
                if (category.equals("settlement")) CompanionNetwork.sendToServer(new SettlementReviveChoiceC2S(residents.get(selected).id()));
                else CompanionNetwork.sendToServer(new IndividualReviveChoiceC2S(category, residents.get(selected).id()));
                m_7379_();
                return true;
            }
            // Leave closes the screen without sending a choice from this class.
            if (mx >= 253 && mx <= 428) { m_7379_(); return true; }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
    @Override public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // Any negative amount moves one row down, and anything else one row up. The result is
        // clamped to 0..size-6; with 10 residents, scroll stays within 0..4.
        scroll = Math.max(0, Math.min(Math.max(0, residents.size() - 6), scroll + (amount < 0 ? 1 : -1)));
        return true;
    }
    @Override public boolean m_7043_() { return false; }
    /**
     * This pairs the UUID sent back to the server with the name shown in the list.
     */
    private record Resident(java.util.UUID id, String name) {}
}
