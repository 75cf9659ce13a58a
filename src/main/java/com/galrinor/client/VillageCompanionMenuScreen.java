/*
 * Client-side screen that shows villages, their residents and each resident's relationship from a
 * compound tag the server sends, laid out as three tabs inside one 500x280 window centred on
 * screen. The tag is held in data, either from the constructor or from refresh, and every draw and
 * click reads it fresh through villages(), selectedVillage(), selectedResidents() and
 * selectedHistory(), which all hang off the selectedVillage index. Rendering and click handling
 * share the same hard-coded rectangles, so a drawn button or row and its hit box must be moved
 * together. Periodic and manual refreshes send a VillageMenuRequestC2S, renames send
 * VillageMenuRenameC2S, and tracking toggles go to VillageTrackingHud.
 */
package com.galrinor.client;

import com.galrinor.client.hud.VillageTrackingHud;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.VillageMenuRenameC2S;
import com.galrinor.network.VillageMenuRequestC2S;
import com.dragonminez.client.util.TextUtil;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class VillageCompanionMenuScreen extends Screen {
    private static final ResourceLocation DMZ_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final ResourceLocation MENU_BIG = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final int WINDOW_WIDTH = 500;
    private static final int WINDOW_HEIGHT = 280;
    private static final int TAB_WIDTH = 146;
    private static final int HEADER_HEIGHT = 28;
    private static final int HEADER_PLATE_WIDTH = 228;
    /**
     * Colours are ARGB ints with alpha in the top byte, so 0xEE and 0xCC backgrounds are partly
     * see-through while 0xFF frames and text colours are opaque.
     */
    private static final int WINDOW_BACKGROUND = 0xEE071A12;
    private static final int SIDEBAR_BACKGROUND = 0xCC0A2B1C;
    private static final int FRAME_DARK = 0xFF183629;
    private static final int FRAME_LIGHT = 0xFF3C6651;
    private static final int TAB_NORMAL = 0xDD0A2B1C;
    private static final int TAB_HOVER = 0xEE123D2A;
    private static final int TAB_SELECTED = 0xEE18543B;
    private static final int TAB_SEPARATOR = 0xFF315B49;
    private static final int CARD_BACKGROUND = 0xCC0B261B;
    private static final int CARD_ALT = 0xCC0E3022;
    private static final int BUTTON_DISABLED = 0x88384A40;
    private static final int GOLD = 0xFFFBC51C;
    private static final int CYAN = 0xFF63FFFF;
    private static final int WHITE = 0xFFF1FFF8;
    private static final int MUTED = 0xFFBAD5C5;
    private static final int SUCCESS = 0xFF7BFFB2;
    private static final int DANGER = 0xFFFF6B63;

    /**
     * Wraps a literal string in a component whose style uses DMZ_FONT; every piece of text on this
     * screen goes through here so widths measured with the font match what is drawn.
     */
    private static MutableComponent dmzText(String text) {
        return Component.m_237113_(text).m_130938_(style -> style.m_131150_(DMZ_FONT));
    }

    /**
     * Snapshot of the server payload; replaced as a whole by refresh, never edited in place by
     * this screen.
     */
    private CompoundTag data;
    /**
     * Active tab: 0 villages, 1 residents, 2 relations; any other value falls to the villages
     * branch in render and tabTitle.
     */
    private int tab;
    /**
     * Index into the Villages list; it is clamped only in refresh, so accessors still bound-check
     * it before use.
     */
    private int selectedVillage;
    /**
     * First village row drawn in the five-row list on tab 0.
     */
    private int listScroll;
    /**
     * First resident row drawn on tabs 1 and 2; both tabs share it, so it is reset to 0 on every
     * tab switch and village selection.
     */
    private int detailScroll;
    private String selectedResidentId = "";
    /**
     * Counts calls of the periodic method below and wraps at 40.
     */
    private int refreshTicks;
    private EditBox renameField;

    /**
     * A null payload becomes an empty compound so every later lookup can run without null checks.
     */
    public VillageCompanionMenuScreen(CompoundTag data) {
        super(Component.m_237113_("Villager Companions"));
        this.data = data == null ? new CompoundTag() : data.m_6426_();
    }

    /**
     * Takes a newer payload and clamps the selection and scroll to the new list size. Example:
     * with 3 villages and selectedVillage 5, the index becomes 2 and listScroll is clamped to
     * max(0, 3 - 5) = 0. The rename field is not resynced here, so text being typed survives a
     * background refresh.
     */
    public void refresh(CompoundTag updated) {
        this.data = updated == null ? new CompoundTag() : updated.m_6426_();
        this.selectedVillage = Mth.m_14045_(this.selectedVillage, 0, Math.max(0, this.villages().size() - 1));
        this.listScroll = Mth.m_14045_(this.listScroll, 0, Math.max(0, this.villages().size() - 5));
    }

    // NBT type ids: 10 = compound, 4 = long, 3 = int
    private ListTag villages() {
        return this.data.m_128437_("Villages", 10);
    }

    /**
     * Returns an empty compound instead of throwing when the index is out of range, which happens
     * while the list is empty; callers then simply read missing keys.
     */
    private CompoundTag selectedVillage() {
        ListTag villages = this.villages();
        return this.selectedVillage >= 0 && this.selectedVillage < villages.size() ? villages.m_128728_(this.selectedVillage) : new CompoundTag();
    }

    private ListTag selectedResidents() {
        return this.selectedVillage().m_128437_("Residents", 10);
    }

    private ListTag selectedHistory() {
        return this.selectedVillage().m_128437_("History", 10);
    }

    /**
     * Builds the 32-character rename box at the bottom-left of the window and registers it as a
     * child so the base screen draws it and routes input to it; the box is recreated each time
     * this runs, so it is resynced straight away.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = this.left();
        int y = this.top();
        this.renameField = new EditBox(this.f_96547_, x + 18, y + WINDOW_HEIGHT - HEADER_HEIGHT, 224, 16, dmzText("Village Name"));
        this.renameField.m_94199_(32);
        this.m_142416_(this.renameField);
        this.syncRenameField();
    }

    /**
     * Shows and enables the rename box only on the villages tab with at least one village, and
     * overwrites its text with the selected village's Name, discarding any unsent edit. Called
     * after every tab change and village click.
     */
    private void syncRenameField() {
        if (this.renameField != null) {
            this.renameField.f_93624_ = this.tab == 0 && !this.villages().isEmpty();
            this.renameField.m_94186_(this.tab == 0 && !this.villages().isEmpty());
            this.renameField.m_94144_(this.selectedVillage().m_128461_("Name"));
        }
    }

    /**
     * Horizontal origin of the centred window; recomputed on each use so a screen resize moves
     * everything together.
     */
    private int left() {
        return (this.f_96543_ - WINDOW_WIDTH) / 2;
    }

    private int top() {
        return (this.f_96544_ - WINDOW_HEIGHT) / 2;
    }

    /**
     * Every 40th call asks the server for a fresh payload; the reply is expected to come back
     * through refresh, so an open menu keeps updating without user input.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (++this.refreshTicks >= 40) {
            this.refreshTicks = 0;
            CompanionNetwork.sendToServer(new VillageMenuRequestC2S());
        }
    }

    /**
     * Draw order matters: background, window, header plate and tabs first, then the tab body, then
     * the bottom buttons, and the base screen's widgets (the rename box) last so they sit on top.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int x = this.left();
        int y = this.top();
        this.drawPixelWindow(graphics, x, y);
        this.drawHeaderPlate(graphics, "VILLAGER COMPANIONS");
        this.drawSideTab(graphics, x + 19, y + 43, TAB_WIDTH, 20, 0, "Villages", mouseX, mouseY);
        this.drawSideTab(graphics, x + 177, y + 43, TAB_WIDTH, 20, 1, "Residents", mouseX, mouseY);
        this.drawSideTab(graphics, x + 335, y + 43, TAB_WIDTH, 20, 2, "Relations", mouseX, mouseY);

        // With no villages only a centred hint is drawn; the rename box is hidden by
        // syncRenameField in that state, so the base draw call still runs to keep widget rendering
        // consistent.
        if (this.villages().isEmpty()) {
            graphics.m_280653_(this.f_96547_, dmzText("Discover a village to begin."), x + 250, y + 140, WHITE);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }
        switch (this.tab) {
            case 1 -> this.renderResidentsTab(graphics, x, y, mouseX, mouseY);
            case 2 -> this.renderRelationsTab(graphics, x, y, mouseX, mouseY);
            default -> this.renderVillagesTab(graphics, x, y, mouseX, mouseY);
        }
        // The bottom buttons appear exactly when the rename box is visible, i.e. villages tab with
        // data; their rectangles must match the hit tests in the click handler.
        if (this.renameField != null && this.renameField.f_93624_) {
            CompoundTag village = this.selectedVillage();
            this.drawActionButton(graphics, x + 268, y + WINDOW_HEIGHT - 30, 72, 18, "Rename",
                    true, this.isHovering(mouseX, mouseY, x + 268, y + WINDOW_HEIGHT - 30, 72, 18));
            // The label flips between Track and Untrack from the HUD's current state for the
            // village Id, so it always reflects the last toggle.
            String trackingLabel = VillageTrackingHud.isTracking(village.m_128461_("Id")) ? "Untrack" : "Track";
            this.drawActionButton(graphics, x + 346, y + WINDOW_HEIGHT - 30, 72, 18, trackingLabel,
                    true, this.isHovering(mouseX, mouseY, x + 346, y + WINDOW_HEIGHT - 30, 72, 18));
            this.drawActionButton(graphics, x + 424, y + WINDOW_HEIGHT - 30, 62, 18, "Refresh",
                    true, this.isHovering(mouseX, mouseY, x + 424, y + WINDOW_HEIGHT - 30, 62, 18));
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left column lists villages; the right column shows details and up to three history entries.
     * detailX is x + 200, so detailW is 500 - 200 - 12 = 288.
     */
    private void renderVillagesTab(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int listX = x + 15;
        int listY = y + 75;
        int listW = 175;
        int listH = 166;
        int detailX = listX + listW + 10;
        int detailW = WINDOW_WIDTH - (detailX - x) - 12;
        this.drawPanel(graphics, listX, listY, listW, listH, "Villages");
        this.drawPanel(graphics, detailX, listY, detailW, 91, this.selectedVillage().m_128461_("Name"));
        this.drawPanel(graphics, detailX, listY + 97, detailW, 69, "Event History");

        ListTag villages = this.villages();
        // Five rows of 24 pixels starting 29 below the panel top end at listY + 149, inside the
        // 166-high panel; the click handler uses the same 29, 24 and 149.
        int visible = 5;
        for (int i = this.listScroll; i < villages.size() && i < this.listScroll + visible; i++) {
            int rowY = listY + 29 + (i - this.listScroll) * 24;
            CompoundTag village = villages.m_128728_(i);
            boolean selected = i == this.selectedVillage;
            graphics.m_280509_(listX + 6, rowY, listX + listW - 6, rowY + 24, selected ? TAB_SELECTED : CARD_ALT);
            graphics.m_280614_(this.f_96547_, dmzText(village.m_128461_("Name")), listX + 12, rowY + 4, selected ? GOLD : WHITE, false);
            graphics.m_280614_(this.f_96547_, dmzText(village.m_128451_("X") + ", " + village.m_128451_("Z")), listX + 12, rowY + 13, MUTED, false);
        }

        CompoundTag village = this.selectedVillage();
        String dimension = simplifyDimension(village.m_128461_("Dimension"));
        int residents = village.m_128451_("ResidentCount");
        graphics.m_280614_(this.f_96547_, dmzText(residents + " Residents / " + dimension), detailX + 10, listY + 30, WHITE, false);
        String status = village.m_128471_("UnderAttack") ? "Under Attack" : "Peaceful";
        graphics.m_280614_(this.f_96547_, dmzText("Status: " + status), detailX + 10, listY + 43, village.m_128471_("UnderAttack") ? DANGER : SUCCESS, false);
        // Attack details are shown only while UnderAttack is set; AttackRemaining is read as a
        // long of milliseconds and formatted by formatTime.
        if (village.m_128471_("UnderAttack")) {
            graphics.m_280614_(this.f_96547_, dmzText(village.m_128461_("AttackType")), detailX + 10, listY + 58, GOLD, false);
            graphics.m_280614_(this.f_96547_, dmzText("Time Remaining: " + formatTime(village.m_128454_("AttackRemaining"))), detailX + 10, listY + 72, WHITE, false);
        } else {
            graphics.m_280614_(this.f_96547_, dmzText("This village is currently peaceful."), detailX + 10, listY + 58, WHITE, false);
            graphics.m_280614_(this.f_96547_, dmzText("Expedition and defense updates appear here."), detailX + 10, listY + 72, MUTED, false);
        }

        ListTag history = this.selectedHistory();
        if (history.isEmpty()) {
            graphics.m_280614_(this.f_96547_, dmzText("No village history yet."), detailX + 10, listY + 126, WHITE, false);
        } else {
            // Only the first three history entries are shown, with no scrolling; the outcome is
            // right-aligned against the panel edge by measuring its width and coloured green for
            // Victory, red for Defeat and gold for anything else, ignoring case.
            for (int i = 0; i < history.size() && i < 3; i++) {
                CompoundTag entry = history.m_128728_(i);
                int rowY = listY + 124 + i * 12;
                String event = entry.m_128461_("Event");
                String outcome = entry.m_128461_("Outcome");
                graphics.m_280614_(this.f_96547_, dmzText(event), detailX + 10, rowY, WHITE, false);
                graphics.m_280614_(this.f_96547_, dmzText(outcome), detailX + detailW - 18 - this.f_96547_.m_92895_(outcome), rowY,
                        outcome.equalsIgnoreCase("Victory") ? SUCCESS : outcome.equalsIgnoreCase("Defeat") ? DANGER : GOLD, false);
            }
        }
    }

    /**
     * Table of three visible residents with name and race/class on the left, battle power centred
     * at panelX + 260 and personality right-aligned; the two vertical separators at +207 and +318
     * split those columns.
     */
    private void renderResidentsTab(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int panelX = x + 15;
        int panelY = y + 75;
        int panelWidth = 470;
        this.drawPanel(graphics, panelX, panelY, panelWidth, 166, this.selectedVillage().m_128461_("Name") + " Residents");
        int nameX = panelX + 12;
        int bpCenter = panelX + 260;
        int personalityRight = panelX + panelWidth - 12;
        graphics.m_280614_(this.f_96547_, dmzText("Residents (Click to Track)"), nameX, panelY + 28, GOLD, false);
        graphics.m_280653_(this.f_96547_, dmzText("Battle Power"), bpCenter, panelY + 28, GOLD);
        String personalityHeader = "Personality";
        graphics.m_280614_(this.f_96547_, dmzText(personalityHeader), personalityRight - this.f_96547_.m_92852_(dmzText(personalityHeader)), panelY + 28, GOLD, false);
        graphics.m_280509_(panelX + 8, panelY + 40, panelX + panelWidth - 8, panelY + 41, TAB_SEPARATOR);
        graphics.m_280509_(panelX + 207, panelY + 42, panelX + 208, panelY + 156, TAB_SEPARATOR);
        graphics.m_280509_(panelX + 318, panelY + 42, panelX + 319, panelY + 156, TAB_SEPARATOR);

        ListTag residents = this.selectedResidents();
        // Rows are 32 pixels apart starting at panelY + 48; the click handler repeats these
        // numbers to map a click back to a resident.
        for (int i = this.detailScroll; i < residents.size() && i < this.detailScroll + 3; i++) {
            CompoundTag resident = residents.m_128728_(i);
            int rowY = panelY + 48 + (i - this.detailScroll) * 32;
            // Uuid may be stored in two forms; the key is built the same way here and in the click
            // handler so the HUD tracking id matches and the row highlights when tracked.
            String residentKey = resident.m_128403_("Uuid") ? resident.m_128342_("Uuid").toString() : resident.m_128461_("Uuid");
            boolean tracked = VillageTrackingHud.isTracking("resident:" + residentKey);
            graphics.m_280509_(panelX + 7, rowY - 2, panelX + panelWidth - 7, rowY + 28, tracked ? TAB_SELECTED : (i % 2 == 0 ? CARD_ALT : CARD_BACKGROUND));

            String raceClass = formatDisplayValue(resident.m_128461_("Race")) + " / " + formatDisplayValue(resident.m_128461_("Class"));
            graphics.m_280614_(this.f_96547_, dmzText(resident.m_128461_("Name")), nameX, rowY + 2, WHITE, false);
            graphics.m_280614_(this.f_96547_, dmzText(raceClass), nameX, rowY + 14, MUTED, false);

            // Deceased outranks KnockedOut, and a number is shown only when BattlePower is stored
            // as a long (type 4); grouping commas come from the pattern, e.g. 1234567 becomes
            // 1,234,567.
            String power = resident.m_128471_("Deceased") ? "DECEASED" : resident.m_128471_("KnockedOut") ? "DOWNED"
                    : resident.m_128425_("BattlePower", 4) ? String.format(Locale.ROOT, "%,d", resident.m_128454_("BattlePower")) : "--";
            graphics.m_280653_(this.f_96547_, dmzText(power), bpCenter, rowY + 9,
                    resident.m_128471_("Deceased") ? DANGER : resident.m_128471_("KnockedOut") ? GOLD : CYAN);

            String personality = formatDisplayValue(resident.m_128461_("Personality"));
            graphics.m_280614_(this.f_96547_, dmzText(personality), personalityRight - this.f_96547_.m_92852_(dmzText(personality)), rowY + 9, GOLD, false);
        }
    }

    /**
     * Each of three visible residents gets a 38-pixel card with name, a status line, the
     * relationship value and a bar.
     */
    private void renderRelationsTab(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int panelX = x + 15;
        int panelY = y + 75;
        int panelWidth = 470;
        this.drawPanel(graphics, panelX, panelY, panelWidth, 166, this.selectedVillage().m_128461_("Name") + " Relations");
        ListTag residents = this.selectedResidents();

        for (int i = this.detailScroll; i < residents.size() && i < this.detailScroll + 3; i++) {
            CompoundTag resident = residents.m_128728_(i);
            int rowY = panelY + 29 + (i - this.detailScroll) * 38;
            // Relationship is clamped to 0..100 so both the label and the bar width stay in range
            // even if the payload holds something else.
            int relation = Mth.m_14045_(resident.m_128451_("Relationship"), 0, 100);
            long cooldown = resident.m_128454_("Cooldown");
            graphics.m_280509_(panelX + 7, rowY - 1, panelX + panelWidth - 7, rowY + 36, i % 2 == 0 ? CARD_ALT : CARD_BACKGROUND);
            graphics.m_280614_(this.f_96547_, dmzText(resident.m_128461_("Name")), panelX + 12, rowY + 2, WHITE, false);
            // Status priority: a relationship of 80 or more shows recruitment regardless of
            // cooldown; otherwise a cooldown of zero or less means talk is ready, else the
            // remaining time is shown.
            String status = relation >= 80 ? "Recruitment Unlocked" : cooldown <= 0L ? "Talk Ready" : "Talk Cooldown: " + formatTime(cooldown);
            graphics.m_280614_(this.f_96547_, dmzText(status), panelX + panelWidth - 12 - this.f_96547_.m_92852_(dmzText(status)), rowY + 2,
                    relation >= 80 ? GOLD : cooldown <= 0L ? SUCCESS : MUTED, false);
            graphics.m_280614_(this.f_96547_, dmzText("Relationship: " + relation + "/100"), panelX + 12, rowY + 15, MUTED, false);

            int barX = panelX + 12;
            int barY = rowY + 29;
            int barWidth = panelWidth - 24;
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 7, 0xFFC4CDDA);
            graphics.m_280509_(barX + 3, barY + 2, barX + barWidth - 3, barY + 5, 0xFF17202D);
            // The inner track is barWidth - 6 = 440 pixels for a 470-wide panel, so a relationship
            // of 50 fills 440 * 50 / 100 = 220 pixels; 0 draws no fill.
            int filled = (barWidth - 6) * relation / 100;
            if (filled > 0) {
                // Fill colour steps at thresholds: below 20, below 60, and 60 or more.
                graphics.m_280509_(barX + 3, barY + 2, barX + 3 + filled, barY + 5,
                        relation < 20 ? 0xFFFF7568 : relation < 60 ? GOLD : 0xFF54DCA0);
            }
        }
    }

    private String tabTitle() {
        return switch (this.tab) {
            case 1 -> "Residents";
            case 2 -> "Relations";
            default -> "Villages";
        };
    }

    /**
     * Nine-slice style frame from the 256x256 texture: four 5x5 corners copied as-is and the edges
     * stretched from one-pixel strips; boxes smaller than 12 in either direction get no frame at
     * all.
     */
    private void textureBorder(GuiGraphics g, int x, int y, int w, int h) {
        if (w < 12 || h < 12) return;
        g.m_280411_(MENU_BIG, x, y, 5, 5, 142.0F, 22.0F, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + w - 5, y, 5, 5, 244.0F, 22.0F, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x, y + h - 5, 5, 5, 142.0F, 38.0F, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + w - 5, y + h - 5, 5, 5, 244.0F, 38.0F, 5, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + 5, y, w - 10, 5, 151.0F, 22.0F, 1, 5, 256, 256);
        g.m_280411_(MENU_BIG, x + 5, y + h - 5, w - 10, 5, 151.0F, 38.0F, 1, 5, 256, 256);
        g.m_280411_(MENU_BIG, x, y + 5, 5, h - 10, 142.0F, 32.0F, 5, 1, 256, 256);
        g.m_280411_(MENU_BIG, x + w - 5, y + 5, 5, h - 10, 244.0F, 32.0F, 5, 1, 256, 256);
    }

    /**
     * Draws a banner from a 22-pixel left cap, middle tiles of up to 21 pixels and a right cap,
     * then the upper-cased bold title centred and scaled to 0.88. For width 480 the middle span is
     * 436, giving twenty 21-pixel tiles and one 16-pixel tile; widths of 44 or less draw nothing,
     * title included.
     */
    private void header(GuiGraphics g, String value, int x, int y, int width) {
        int cap = 22;
        if (width <= cap * 2) return;
        g.m_280411_(MENU_BIG, x, y, cap, 23, 142.0F, 22.0F, cap, 21, 256, 256);
        int end = x + width - cap;
        for (int cursor = x + cap; cursor < end; ) {
            int segment = Math.min(21, end - cursor);
            g.m_280411_(MENU_BIG, cursor, y, segment, 23, 164.0F, 22.0F, segment, 21, 256, 256);
            cursor += segment;
        }
        g.m_280411_(MENU_BIG, end, y, cap, 23, 227.0F, 22.0F, cap, 21, 256, 256);
        MutableComponent heading = dmzText(value.toUpperCase(Locale.ROOT)).m_130938_(style -> style.m_131136_(true));
        // The pose is pushed before translating and scaling and popped after the text, so the 0.88
        // scale does not leak into later drawing; the x offset of minus half the width centres the
        // text on the translated origin.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + width / 2.0F, y + 8, 0.0F);
        g.m_280168_().m_85841_(0.88F, 0.88F, 1.0F);
        TextUtil.drawStringWithBorder(g, this.f_96547_, heading, -this.f_96547_.m_92852_(heading) / 2, 0, GOLD, 0);
        g.m_280168_().m_85849_();
    }

    /**
     * Gradient fill inset by 4 pixels, then the textured frame, then a header banner inset by 4 on
     * each side.
     */
    private void drawPanel(GuiGraphics g, int x, int y, int width, int height, String title) {
        g.m_280024_(x + 4, y + 4, x + width - 4, y + height - 4, 0xFF07371F, 0xFF002817);
        this.textureBorder(g, x, y, width, height);
        this.header(g, title, x + 4, y + 3, width - 8);
    }

    private void drawPixelWindow(GuiGraphics g, int x, int y) {
        g.m_280509_(x + 4, y + 4, x + WINDOW_WIDTH - 4, y + WINDOW_HEIGHT - 4, WINDOW_BACKGROUND);
        this.textureBorder(g, x, y, WINDOW_WIDTH, WINDOW_HEIGHT);
    }

    /**
     * Fill colour priority is selected, then hover, then normal; the fill is inset 3 pixels so the
     * frame covers its edge.
     */
    private void drawBeveledButton(GuiGraphics g, int x, int y, int w, int h, boolean selected, boolean hover) {
        g.m_280509_(x + 3, y + 3, x + w - 3, y + h - 3, selected ? TAB_SELECTED : hover ? TAB_HOVER : TAB_NORMAL);
        this.textureBorder(g, x, y, w, h);
    }

    private void drawHeaderPlate(GuiGraphics graphics, String label) {
        this.header(graphics, label, this.left() + 10, this.top() + 8, 480);
    }

    private void drawSidebarTitle(GuiGraphics graphics, int x, int y, String title) {
        graphics.m_280614_(this.f_96547_, dmzText(title.toUpperCase(Locale.ROOT)), x, y, GOLD, false);
    }

    /**
     * Centres the label in the tab by measured width and font line height; the text turns gold
     * when the tab is selected or hovered.
     */
    private void drawSideTab(GuiGraphics graphics, int x, int y, int width, int height, int index, String label, int mouseX, int mouseY) {
        boolean selected = this.tab == index;
        boolean hover = this.isHovering(mouseX, mouseY, x, y, width, height);
        this.drawBeveledButton(graphics, x, y, width, height, selected, hover);
        MutableComponent text = dmzText(label);
        int textX = x + (width - this.f_96547_.m_92852_(text)) / 2;
        int textY = y + (height - this.f_96547_.f_92710_) / 2;
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, text, textX, textY, !selected && !hover ? WHITE : GOLD, 0);
    }

    /**
     * A disabled button never shows hover and draws its label muted; every call here passes
     * enabled as true.
     */
    private void drawActionButton(GuiGraphics graphics, int x, int y, int width, int height, String label, boolean enabled, boolean hover) {
        this.drawBeveledButton(graphics, x, y, width, height, false, hover && enabled);
        MutableComponent text = dmzText(label);
        int textX = x + (width - this.f_96547_.m_92852_(text)) / 2;
        int textY = y + (height - this.f_96547_.f_92710_) / 2;
        TextUtil.drawStringWithBorder(graphics, this.f_96547_, text, textX, textY, !enabled ? MUTED : hover ? GOLD : WHITE, 0);
    }

    /**
     * Only the left button is handled here; tabs are checked first on every tab, then the body of
     * the active tab, and anything unhandled falls to the base screen, which is how clicks reach
     * the rename box.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int x = this.left();
        int y = this.top();
        if (button == 0) {
            if (this.clickTab(mouseX, mouseY, x + 19, y + 43, TAB_WIDTH, 20, 0)) return true;
            if (this.clickTab(mouseX, mouseY, x + 177, y + 43, TAB_WIDTH, 20, 1)) return true;
            if (this.clickTab(mouseX, mouseY, x + 335, y + 43, TAB_WIDTH, 20, 2)) return true;
            if (this.tab == 1) {
                int panelY = y + 75;
                int panelX = x + 15;
                ListTag residents = this.selectedResidents();
                // Each of the three row rectangles is 456 wide (panel 470 minus 7 on each side)
                // and 30 high, matching the drawn highlight from rowY - 2 to rowY + 28.
                for (int row = 0; row < 3; row++) {
                    int rowY = panelY + 48 + row * 32;
                    if (!this.isHovering(mouseX, mouseY, panelX + 7, rowY - 2, 456, 30)) continue;
                    int index = this.detailScroll + row;
                    // A click on an empty row, a resident without a Uuid, or a deceased resident
                    // who is not already tracked is consumed without action, so a dead resident
                    // can be untracked but never newly tracked.
                    if (index >= residents.size()) return true;
                    CompoundTag resident = residents.m_128728_(index);
                    String id = resident.m_128403_("Uuid") ? resident.m_128342_("Uuid").toString() : resident.m_128461_("Uuid");
                    if (id.isBlank()) return true;
                    String trackingId = "resident:" + id;
                    if (resident.m_128471_("Deceased") && !VillageTrackingHud.isTracking(trackingId)) return true;
                    CompoundTag village = this.selectedVillage();
                    // Position falls back per field to the village: the resident's Dimension when
                    // non-blank, and each of X, Y and Z only when stored as an int (type 3).
                    VillageTrackingHud.toggle(trackingId, resident.m_128461_("Name"),
                            resident.m_128461_("Dimension").isBlank() ? village.m_128461_("Dimension") : resident.m_128461_("Dimension"),
                            resident.m_128425_("X", 3) ? resident.m_128451_("X") : village.m_128451_("X"),
                            resident.m_128425_("Y", 3) ? resident.m_128451_("Y") : village.m_128451_("Y"),
                            resident.m_128425_("Z", 3) ? resident.m_128451_("Z") : village.m_128451_("Z"));
                    this.selectedResidentId = VillageTrackingHud.isTracking(trackingId) ? trackingId : "";
                    return true;
                }
            }
            if (this.tab == 0) {
                int listX = x + 15;
                int listY = y + 75;
                // Maps a click in the list to a row; e.g. mouseY at listY + 80 gives (80 - 29) /
                // 24 = 2, so the village at listScroll + 2 is selected if it exists.
                if (mouseX >= listX + 6 && mouseX <= listX + 169 && mouseY >= listY + 29 && mouseY < listY + 149) {
                    int idx = this.listScroll + ((int) mouseY - (listY + 29)) / 24;
                    if (idx >= 0 && idx < this.villages().size()) {
                        this.selectedVillage = idx;
                        this.detailScroll = 0;
                        // Selecting a village resets resident scrolling and reloads the rename box
                        // text for the new village.
                        this.syncRenameField();
                        return true;
                    }
                }
                if (this.isHovering(mouseX, mouseY, x + 268, y + WINDOW_HEIGHT - 30, 72, 18)) {
                    String id = this.selectedVillage().m_128461_("Id");
                    // The rename request is sent only when both the village Id and the typed name
                    // are non-blank; the button consumes the click either way.
                    String name = this.renameField.m_94155_();
                    if (!id.isBlank() && !name.isBlank()) {
                        CompanionNetwork.sendToServer(new VillageMenuRenameC2S(id, name));
                    }
                    return true;
                }
                if (this.isHovering(mouseX, mouseY, x + 346, y + WINDOW_HEIGHT - 30, 72, 18)) {
                    CompoundTag village = this.selectedVillage();
                    String id = village.m_128461_("Id");
                    if (!id.isBlank()) {
                        VillageTrackingHud.toggle(id, village.m_128461_("Name"), village.m_128461_("Dimension"),
                                village.m_128451_("X"), village.m_128451_("Y"), village.m_128451_("Z"));
                    }
                    return true;
                }
                // Manual refresh sends the same request as the periodic timer but does not reset
                // its counter.
                if (this.isHovering(mouseX, mouseY, x + 424, y + WINDOW_HEIGHT - 30, 62, 18)) {
                    CompanionNetwork.sendToServer(new VillageMenuRequestC2S());
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Switching tabs always resets detailScroll and resyncs the rename box, even when the clicked
     * tab is already active.
     */
    private boolean clickTab(double mouseX, double mouseY, int x, int y, int width, int height, int targetTab) {
        if (this.isHovering(mouseX, mouseY, x, y, width, height)) {
            this.tab = targetTab;
            this.detailScroll = 0;
            this.syncRenameField();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (this.tab == 0) {
            this.listScroll = Mth.m_14045_(this.listScroll + (amount > 0.0D ? -1 : 1), 0, Math.max(0, this.villages().size() - 5));
        } else {
            int count = this.selectedResidents().size();
            int visible = 3;
            this.detailScroll = Mth.m_14045_(this.detailScroll + (amount > 0.0D ? -1 : 1), 0, Math.max(0, count - visible));
        }
        return true;
    }

    public boolean m_7043_() {
        return false;
    }

    /**
     * Left and top edges are inclusive, right and bottom exclusive.
     */
    private static boolean isHovering(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Drops everything up to the first colon and title-cases the rest, e.g. "ns:deep_caves"
     * becomes "Deep Caves"; a null or blank value shows as Overworld.
     */
    private static String simplifyDimension(String dimension) {
        if (dimension == null || dimension.isBlank()) return "Overworld";
        int index = dimension.indexOf(':');
        String value = index >= 0 ? dimension.substring(index + 1) : dimension;
        return formatDisplayValue(value.replace('_', ' '));
    }

    /**
     * Turns underscores into spaces, collapses whitespace and capitalises each word, e.g.
     * "HOT_headed" becomes "Hot Headed". If nothing survives, such as "___", the raw value is
     * returned unchanged.
     */
    private static String formatDisplayValue(String value) {
        if (value == null || value.isBlank()) return "Unknown";
        String[] pieces = value.replace('_', ' ').trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String piece : pieces) {
            if (piece.isBlank()) continue;
            if (!builder.isEmpty()) builder.append(' ');
            builder.append(Character.toUpperCase(piece.charAt(0)));
            if (piece.length() > 1) {
                builder.append(piece.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.isEmpty() ? value : builder.toString();
    }

    /**
     * Milliseconds to mm:ss with integer division; 125000 gives 125 seconds, shown as 02:05, and
     * negatives clamp to 00:00. Minutes are not capped at 59, so long times show as 90:00 and so
     * on.
     */
    private static String formatTime(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }
}
