/*
 * Shows an encounter window that describes one or two opposing fighters and a reward, and turns
 * the player's choice into a packet to the server keyed by primaryId. During setup one of three
 * button sets is chosen: escort missions get accept and decline, an encounter whose match type is
 * already selected gets start, decline and close, and any other encounter first asks for 1v1 or
 * 2v2. Rendering draws the framed window, headers, fighter cards and reward lines, all placed from
 * the fixed window size and centred on the screen. Borders and header strips all come from the one
 * MENU texture sheet, and text is wrapped by dmzText so that it uses DMZ_FONT.
 */
package com.galrinor.client;

import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.DeclineEncounterC2S;
import com.galrinor.network.EncounterMatchTypeC2S;
import com.galrinor.network.StartEncounterFightC2S;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class EncounterProfileScreen extends Screen {

    /**
     * Setup and rendering both centre the window by subtracting these sizes from the screen size
     * and halving the result, so buttons and panels line up only while both use the same
     * constants.
     */
    private static final int WINDOW_WIDTH = 460;
    private static final int WINDOW_HEIGHT = 262;
    private static final int WINDOW_BACKGROUND = 0xEE071A12;
    private static final int PANEL_BACKGROUND = 0xCC0A2B1C;
    private static final int FRAME_LIGHT = 0xFF3C6651;
    private static final int GOLD = 0xFFFBC51C;
    private static final int CYAN = 0xFF63FFFF;
    /**
     * The sheet is addressed as 256x256; fixed regions of it supply the border corners, the edge
     * strips and the header caps and middles.
     */
    private static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFFB7C8BF;
    private static final ResourceLocation DMZ_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private final int primaryId;
    private final String primaryName;
    private final String primaryRace;
    private final String primaryClass;
    private final String partnerName;
    private final String partnerRace;
    private final String partnerClass;
    private final int rewardTp;
    private final String rewardItemName;
    private final boolean matchSelected;
    private final boolean twoVsTwo;
    private final boolean escortMission;

    /**
     * Race and class are normalised through displayValue here, names are stored as given, and a
     * null or blank reward item falls back to a fixed label.
     */
    public EncounterProfileScreen(int primaryId, String primaryName, String primaryRace, String primaryClass, String partnerName, String partnerRace, String partnerClass, int rewardTp, String rewardItemName, boolean matchSelected, boolean twoVsTwo, boolean escortMission) {
        super(dmzText("Chance Encounter"));
        this.primaryId = primaryId;
        this.primaryName = primaryName;
        this.primaryRace = displayValue(primaryRace);
        this.primaryClass = displayValue(primaryClass);
        this.partnerName = partnerName;
        this.partnerRace = displayValue(partnerRace);
        this.partnerClass = displayValue(partnerClass);
        this.rewardTp = rewardTp;
        this.rewardItemName = rewardItemName == null || rewardItemName.isBlank() ? "Enchanted DMZ Armor" : rewardItemName;
        this.matchSelected = matchSelected;
        this.twoVsTwo = twoVsTwo;
        this.escortMission = escortMission;
    }

    @Override
    protected void m_7856_() {
        int x = (this.f_96543_ - WINDOW_WIDTH) / 2;
        int y = (this.f_96544_ - WINDOW_HEIGHT) / 2;
        // A button sits 46 pixels above the window's bottom edge, so with height 25 it ends 21
        // pixels above that edge.
        int buttonY = y + WINDOW_HEIGHT - 46;
        if (this.escortMission) {
            // The two 96-wide escort buttons are centred: 129 + 96 + 10 + 96 leaves 129 on the
            // right of the 460-wide window.
            this.m_142416_(new EncounterButton(x + 129, buttonY, 96, 25, "ACCEPT", () -> {
                CompanionNetwork.sendToServer(new StartEncounterFightC2S(this.primaryId));
                this.m_7379_();
            }));
            this.m_142416_(new EncounterButton(x + 235, buttonY, 96, 25, "DECLINE", () -> {
                CompanionNetwork.sendToServer(new DeclineEncounterC2S(this.primaryId));
                this.m_7379_();
            }));
        } else if (this.matchSelected) {
            this.m_142416_(new EncounterButton(x + 65, buttonY, 150, 25, "START FIGHT", () -> {
                CompanionNetwork.sendToServer(new StartEncounterFightC2S(this.primaryId));
                this.m_7379_();
            }));
            this.m_142416_(new EncounterButton(x + 225, buttonY, 84, 25, "Decline", () -> {
                CompanionNetwork.sendToServer(new DeclineEncounterC2S(this.primaryId));
                this.m_7379_();
            }));
            this.m_142416_(new EncounterButton(x + 319, buttonY, 76, 25, "Close", this::m_7379_));
        } else {
            // Example: four buttons of 96 plus three gaps of 10 total 414, so startX is x + (460 -
            // 414) / 2 = x + 23.
            int buttonWidth = 96;
            int gap = 10;
            int totalWidth = buttonWidth * 4 + gap * 3;
            int startX = x + (WINDOW_WIDTH - totalWidth) / 2;
            // The 1v1 and 2v2 buttons send the choice but leave the screen open; the packet's
            // boolean is true only for 2v2.
            this.m_142416_(new EncounterButton(startX, buttonY, buttonWidth, 25, "1v1", () -> CompanionNetwork.sendToServer(new EncounterMatchTypeC2S(this.primaryId, false))));
            this.m_142416_(new EncounterButton(startX + buttonWidth + gap, buttonY, buttonWidth, 25, "2v2", () -> CompanionNetwork.sendToServer(new EncounterMatchTypeC2S(this.primaryId, true))));
            this.m_142416_(new EncounterButton(startX + (buttonWidth + gap) * 2, buttonY, buttonWidth, 25, "Decline", () -> {
                CompanionNetwork.sendToServer(new DeclineEncounterC2S(this.primaryId));
                this.m_7379_();
            }));
            this.m_142416_(new EncounterButton(startX + (buttonWidth + gap) * 3, buttonY, buttonWidth, 25, "Close", this::m_7379_));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int x = (this.f_96543_ - WINDOW_WIDTH) / 2;
        int y = (this.f_96544_ - WINDOW_HEIGHT) / 2;
        this.drawDmzWindow(g, x, y);
        this.drawHeader(g, x + 10, y + 9, WINDOW_WIDTH - 20, this.escortMission ? "Escort Encounter" : "Challenge Encounter");
        this.drawHeader(g, x + 12, y + 45, WINDOW_WIDTH - 24, this.escortMission ? "Escort Request" : "Encounter Details");

        // The non-escort cards are 204 wide at x + 15 and x + 241, which leaves a 15-pixel margin
        // on each side; the single escort card is 202 wide at x + 129, which centres it.
        int cardY = y + 76;
        if (this.escortMission) {
            this.drawFighterCard(g, x + 129, cardY, 202, this.primaryName, this.primaryRace, this.primaryClass, "Escort NPC");
            g.m_280653_(this.f_96547_, dmzText(this.primaryName + " needs you and your companion for an escort."), this.f_96543_ / 2, y + 172, WHITE);
            g.m_280653_(this.f_96547_, dmzText("Accept to reveal the destination on your direction HUD."), this.f_96543_ / 2, y + 187, MUTED);
            g.m_280653_(this.f_96547_, dmzText("Reward: " + formatNumber(this.rewardTp) + " TP / Random Capsule"), this.f_96543_ / 2, y + 202, GOLD);
        } else {
            this.drawFighterCard(g, x + 15, cardY, 204, this.primaryName, this.primaryRace, this.primaryClass, "Primary");
            if (this.hasPartner()) {
                this.drawFighterCard(g, x + WINDOW_WIDTH - 219, cardY, 204, this.partnerName, this.partnerRace, this.partnerClass, "Partner");
            } else {
                this.drawUnknownCard(g, x + WINDOW_WIDTH - 219, cardY, 204);
            }
            g.m_280653_(this.f_96547_, dmzText(this.hasPartner() ? this.primaryName + " + " + this.partnerName : this.primaryName), this.f_96543_ / 2, y + 172, WHITE);
            g.m_280653_(this.f_96547_, dmzText(this.hasPartner() ? "2v2 selected - inspect fighters, then start." : "Choose a match type. 2v2 calls in the opponent's partner."), this.f_96543_ / 2, y + 187, MUTED);
            g.m_280653_(this.f_96547_, dmzText("Reward: " + formatNumber(this.rewardTp) + " TP / " + this.rewardItemName), this.f_96543_ / 2, y + 202, GOLD);
        }
        // The super call comes last so that the buttons are drawn over the window and the cards.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void textureBorder(GuiGraphics g, int x, int y, int w, int h) {
        // Draws a frame with no centre: the four 5x5 corners are copied from fixed texels, while
        // the edges take a 1-texel-wide or 1-texel-tall strip and draw it across w - 10 or h - 10.
        // For those sizes to stay non-negative, w and h must each be at least 10.
        g.m_280411_(MENU, x, y, 5, 5, 142.0F, 22.0F, 5, 5, 256, 256);
        g.m_280411_(MENU, x + w - 5, y, 5, 5, 244.0F, 22.0F, 5, 5, 256, 256);
        g.m_280411_(MENU, x, y + h - 5, 5, 5, 142.0F, 38.0F, 5, 5, 256, 256);
        g.m_280411_(MENU, x + w - 5, y + h - 5, 5, 5, 244.0F, 38.0F, 5, 5, 256, 256);
        g.m_280411_(MENU, x + 5, y, w - 10, 5, 151.0F, 22.0F, 1, 5, 256, 256);
        g.m_280411_(MENU, x + 5, y + h - 5, w - 10, 5, 151.0F, 38.0F, 1, 5, 256, 256);
        g.m_280411_(MENU, x, y + 5, 5, h - 10, 142.0F, 32.0F, 5, 1, 256, 256);
        g.m_280411_(MENU, x + w - 5, y + 5, 5, h - 10, 244.0F, 32.0F, 5, 1, 256, 256);
    }

    private void drawDmzWindow(GuiGraphics g, int x, int y) {
        // The fill is inset by 5 on every side so that it sits inside the 5-pixel border drawn
        // over it next.
        g.m_280509_(x + 5, y + 5, x + WINDOW_WIDTH - 5, y + WINDOW_HEIGHT - 5, 0xFF052918);
        this.textureBorder(g, x, y, WINDOW_WIDTH, WINDOW_HEIGHT);
    }

    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x + 5, y + 5, x + w - 5, y + h - 5, 0xFF07351F);
        this.textureBorder(g, x, y, w, h);
    }

    private void drawHeader(GuiGraphics g, int x, int y, int w, String label) {
        // The left cap is 22 wide, the middle is tiled in 21-pixel pieces with the last piece
        // clipped, and the right cap starts at x + w - 22. Example: w = 440 leaves 396 between the
        // caps, which is 18 full pieces and one of 18. A w below 44 makes the caps overlap. Source
        // regions 21 tall are drawn 23 tall.
        int cap = 22;
        g.m_280411_(MENU, x, y, cap, 23, 142.0F, 22.0F, cap, 21, 256, 256);
        int end = x + w - cap;
        for (int cursor = x + cap; cursor < end; cursor += 21) {
            int segment = Math.min(21, end - cursor);
            g.m_280411_(MENU, cursor, y, segment, 23, 164.0F, 22.0F, segment, 21, 256, 256);
        }
        g.m_280411_(MENU, end, y, cap, 23, 227.0F, 22.0F, cap, 21, 256, 256);
        // The pose is saved before the translate and scale and restored afterwards, so the 1.15
        // scale affects only this label; drawing centred at 0 after moving to the strip's midpoint
        // keeps the label centred at any scale.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + w / 2.0F, y + 6.0F, 0.0F);
        g.m_280168_().m_85841_(1.15F, 1.15F, 1.0F);
        g.m_280653_(this.f_96547_, dmzText(label.toUpperCase(Locale.ROOT)), 0, 0, GOLD);
        g.m_280168_().m_85849_();
    }

    private void drawFighterCard(GuiGraphics g, int x, int y, int width, String name, String race, String clazz, String role) {
        // Cards are a fixed 88 tall; the header row and the text rows at offsets 36, 54 and 69 are
        // laid out to fit inside that height.
        this.panel(g, x, y, width, 88);
        this.drawHeader(g, x + 5, y + 5, width - 10, role);
        g.m_280653_(this.f_96547_, dmzText(name), x + width / 2, y + 36, WHITE);
        g.m_280614_(this.f_96547_, dmzText("Race: " + race), x + 14, y + 54, CYAN, false);
        g.m_280614_(this.f_96547_, dmzText("Class: " + clazz), x + 14, y + 69, CYAN, false);
    }

    private void drawUnknownCard(GuiGraphics g, int x, int y, int width) {
        this.panel(g, x, y, width, 88);
        this.drawHeader(g, x + 5, y + 5, width - 10, "Partner");
        g.m_280653_(this.f_96547_, dmzText("???"), x + width / 2, y + 39, WHITE);
        g.m_280653_(this.f_96547_, dmzText("Select 2v2 to call them in"), x + width / 2, y + 62, MUTED);
    }

    private boolean hasPartner() {
        // A partner name of "???" counts as no partner, as do null and blank, so the unknown card
        // and the single-name line are shown.
        return this.partnerName != null && !this.partnerName.isBlank() && !"???".equals(this.partnerName);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static String formatNumber(int value) {
        // Negative rewards show as 0, and US grouping adds commas, for example 12500 becomes
        // 12,500.
        return NumberFormat.getIntegerInstance(Locale.US).format(Math.max(0, value));
    }

    private static String displayValue(String value) {
        if (value == null || value.isBlank()) {
            return "Unknown";
        }

        // Example: "FROST_DEMON" becomes "frost demon" and then "Frost Demon". The joined forms
        // checked below have no separator, so they get their space from those special cases.
        String cleaned = value.replace('_', ' ').replace('-', ' ').trim().toLowerCase(Locale.ROOT);
        if ("frostdemon".equals(cleaned)) {
            cleaned = "frost demon";
        }
        if ("bioandroid".equals(cleaned)) {
            cleaned = "bio android";
        }
        if ("martialartist".equals(cleaned)) {
            cleaned = "martial artist";
        }

        StringBuilder out = new StringBuilder(cleaned.length());
        // The first letter after each whitespace character is capitalised; runs of whitespace are
        // copied unchanged.
        boolean cap = true;
        for (char c : cleaned.toCharArray()) {
            if (Character.isWhitespace(c)) {
                out.append(c);
                cap = true;
            } else {
                out.append(cap ? Character.toUpperCase(c) : c);
                cap = false;
            }
        }
        return out.toString();
    }

    private static MutableComponent dmzText(String text) {
        return Component.m_237113_(text).m_130938_(style -> style.m_131150_(DMZ_FONT));
    }

    /**
     * The button has an empty message: its label is kept separately and drawn by hand, and
     * pressing it runs the given action.
     */
    private class EncounterButton extends AbstractButton {
        private final String label;
        private final Runnable action;

        private EncounterButton(int x, int y, int width, int height, String label, Runnable action) {
            super(x, y, width, height, Component.m_237119_());
            this.label = label;
            this.action = action;
        }

        @Override
        public void m_5691_() {
            this.action.run();
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Hovering changes both the fill colour and the label colour. The label is centred
            // vertically assuming a 9-pixel line, so height 25 puts it at y + 8.
            boolean hovered = this.m_198029_();
            int x = this.m_252754_();
            int y = this.m_252907_();
            graphics.m_280509_(x + 4, y + 4, x + this.f_93618_ - 4, y + this.f_93619_ - 4, hovered ? 0xFF185840 : 0xFF063321);
            EncounterProfileScreen.this.textureBorder(graphics, x, y, this.f_93618_, this.f_93619_);
            graphics.m_280653_(EncounterProfileScreen.this.f_96547_, dmzText(this.label), x + this.f_93618_ / 2, y + (this.f_93619_ - 9) / 2, hovered ? GOLD : WHITE);
        }

        @Override
        protected void m_168797_(net.minecraft.client.gui.narration.NarrationElementOutput narrationElementOutput) {
            this.m_168802_(narrationElementOutput); // default button narration
        }
    }
}
