/*
 * Presents a visitor who wants to join a settlement and reports the player's answer to the server
 * as a numeric choice. Race and class come from a character loaded from the supplied NBT, while
 * name, personality and power are passed in directly. Everything is drawn in a 660x358 design
 * space under a scaled pose, and clicks are mapped back the same way. The portrait is drawn
 * afterwards in screen coordinates. Welcome sends 1 and Decline sends 2. Closing by any other
 * route sends 0, and the completedChoice flag keeps this class to at most one packet per screen.
 */
package com.galrinor.client.settlement;

import com.galrinor.client.dialogue.NpcPortrait;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.SettlementVisitorChoiceC2S;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class SettlementVisitorScreen extends Screen {
    private static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final int GOLD = 0xFFFBC51C;
    private static final int WHITE = 0xFFF2F7F3;
    private static final int MUTED = 0xFFAECBB9;
    private static final int GREEN = 0xFF54E99D;
    private static final int W = 660, H = 358;
    private final int entityId;
    private final String name, personality;
    private final int power;
    /**
     * This is only used to supply the race and class shown in the info panel.
     */
    private final com.dragonminez.common.stats.character.Character character;
    private String dialogue;
    private boolean completedChoice;
    private float scale;
    private int originX, originY;

    public SettlementVisitorScreen(int entityId, String name, String personality, int power, CompoundTag sourceData) {
        super(Component.m_237113_("Settlement Visitor"));
        this.entityId = entityId;
        this.name = name;
        this.personality = personality;
        this.power = power;
        this.character = new com.dragonminez.common.stats.character.Character();
        // A null sourceData leaves the character exactly as constructed.
        if (sourceData != null) character.load(sourceData);
        // The opening request is shown until the Ask About Them button replaces it.
        this.dialogue = "I've been traveling for a while. Your settlement seems nice. Do you have room for me?";
    }

    @Override protected void m_7856_() {
        // This uses the same fit-to-window rule as the other screen, but with a 0.28 lower bound
        // and this screen's design size.
        scale = Math.max(0.28F, Math.min(1.0F, Math.min((f_96543_ - 10.0F) / W, (f_96544_ - 10.0F) / H)));
        originX = (f_96543_ - Math.round(W * scale)) / 2;
        originY = (f_96544_ - Math.round(H * scale)) / 2;
    }

    private Component styled(String text) { return Component.m_237113_(text).m_130938_(s -> s.m_131150_(FONT)); }
    private void text(GuiGraphics g, String text, int x, int y, int color) { g.m_280614_(f_96547_, styled(text), x, y, color, false); }
    private void middle(GuiGraphics g, String text, int x, int y, int color) { g.m_280653_(f_96547_, styled(text), x, y, color); }
    /**
     * The radius is clamped to half the smaller side. Two cross-shaped fills cover the middle, and
     * each corner row is inset along a circle. For r=5 the insets for dy=1..4 are 2, 1, 1, 1.
     */
    private void rounded(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        r = Math.min(r, Math.min(w, h) / 2);
        g.m_280509_(x + r, y, x + w - r, y + h, color);
        g.m_280509_(x, y + r, x + w, y + h - r, color);
        for (int dy = 1; dy < r; dy++) {
            int inset = (int) Math.ceil(r - Math.sqrt(r * r - (r - dy) * (r - dy)));
            g.m_280509_(x + inset, y + dy, x + w - inset, y + dy + 1, color);
            g.m_280509_(x + inset, y + h - dy - 1, x + w - inset, y + h - dy, color);
        }
    }

    private void textureBorder(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280411_(MENU, x, y, 5, 5, 142, 22, 5, 5, 256, 256);
        g.m_280411_(MENU, x + w - 5, y, 5, 5, 244, 22, 5, 5, 256, 256);
        g.m_280411_(MENU, x, y + h - 5, 5, 5, 142, 38, 5, 5, 256, 256);
        g.m_280411_(MENU, x + w - 5, y + h - 5, 5, 5, 244, 38, 5, 5, 256, 256);
        g.m_280411_(MENU, x + 5, y, w - 10, 5, 151, 22, 1, 5, 256, 256);
        g.m_280411_(MENU, x + 5, y + h - 5, w - 10, 5, 151, 38, 1, 5, 256, 256);
        g.m_280411_(MENU, x, y + 5, 5, h - 10, 142, 32, 5, 1, 256, 256);
        g.m_280411_(MENU, x + w - 5, y + 5, 5, h - 10, 244, 32, 5, 1, 256, 256);
    }

    /**
     * This draws the outer dark rounded body, an inner fill in the top colour and a gradient down
     * to the bottom colour, then the textured border on top.
     */
    private void bezel(GuiGraphics g, int x, int y, int w, int h, int top, int bottom) {
        rounded(g, x, y, w, h, 5, 0xFF020D0B);
        rounded(g, x + 5, y + 5, w - 10, h - 10, 3, top);
        g.m_280024_(x + 8, y + 8, x + w - 8, y + h - 8, top, bottom);
        textureBorder(g, x, y, w, h);
    }

    private void panel(GuiGraphics g, int x, int y, int w, int h) { bezel(g, x, y, w, h, 0xFF07371F, 0xFF002817); }

    /**
     * The tiling is the same as the other screen's header; here the label is upper-cased with the
     * root locale, so the result does not depend on the system language.
     */
    private void header(GuiGraphics g, String label, int x, int y, int w) {
        int cap = 22;
        g.m_280411_(MENU, x, y, cap, 23, 142, 22, cap, 21, 256, 256);
        int end = x + w - cap;
        for (int cursor = x + cap; cursor < end; cursor += Math.min(21, end - cursor)) {
            g.m_280411_(MENU, cursor, y, Math.min(21, end - cursor), 23, 164, 22, Math.min(21, end - cursor), 21, 256, 256);
        }
        g.m_280411_(MENU, end, y, cap, 23, 227, 22, cap, 21, 256, 256);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + w / 2.0F, y + 6.0F, 0.0F);
        g.m_280168_().m_85841_(1.15F, 1.15F, 1.0F);
        middle(g, label.toUpperCase(Locale.ROOT), 0, 0, GOLD);
        g.m_280168_().m_85849_();
    }

    /**
     * Underscores and dashes become spaces, and then each word is capitalized. For example,
     * "frost_demon" and "HUMAN" become "Frost Demon" and "Human". Only the exact joined forms
     * "bioandroid" and "frostdemon" need special cases, because they contain no separator.
     * Splitting on runs of spaces plus the isEmpty check drop empty parts from leading spaces.
     */
    private String displayName(String value) {
        if (value == null || value.isBlank()) return "Unknown";
        String clean = value.replace('_', ' ').replace('-', ' ');
        if (clean.equalsIgnoreCase("bioandroid")) return "Bio Android";
        if (clean.equalsIgnoreCase("frostdemon")) return "Frost Demon";
        StringBuilder result = new StringBuilder();
        for (String part : clean.split(" +")) {
            if (!part.isEmpty()) {
                if (!result.isEmpty()) result.append(' ');
                result.append(part.substring(0, 1).toUpperCase(Locale.ROOT))
                        .append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return result.toString();
    }

    private void line(GuiGraphics g, String left, String right, int x, int y, int offset, int color) {
        text(g, left, x, y, WHITE);
        text(g, right, x + offset, y, color);
    }

    /**
     * Every button sits in the fixed 320..348 band. A highlighted button keeps its strongest fill
     * and gold text whether or not it is hovered.
     */
    private void button(GuiGraphics g, String label, int x, int w, int mx, int my, boolean highlighted) {
        boolean hover = mx >= x && mx < x + w && my >= 320 && my <= 348;
        int fill = highlighted ? 0xFF185840 : hover ? 0xFF124731 : 0xFF063321;
        rounded(g, x + 3, 323, w - 6, 23, 3, fill);
        textureBorder(g, x, 320, w, 29);
        middle(g, label, x + w / 2, 331, highlighted ? GOLD : hover ? GOLD : WHITE);
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int mx = (int) ((mouseX - originX) / scale);
        int my = (int) ((mouseY - originY) / scale);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(originX, originY, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        bezel(g, 0, 0, W, H, 0xFF07351E, 0xFF001E13);
        header(g, "Visitor Arrival", 60, 10, 540);

        panel(g, 17, 46, 250, 201);
        header(g, "Visitor Information", 23, 52, 238);
        panel(g, 26, 82, 90, 107);
        line(g, "Name", name, 124, 91, 63, WHITE);
        line(g, "Race", displayName(character.getRace()), 124, 110, 63, GOLD);
        line(g, "Class", displayName(character.getCharacterClass()), 124, 129, 63, GOLD);
        line(g, "Personality", displayName(personality), 124, 148, 63, GOLD);
        line(g, "Power", String.format(Locale.ROOT, "%,d", power), 124, 167, 63, GREEN);
        text(g, "Possible Resident", 40, 208, GOLD);
        panel(g, 17, 253, 250, 58);
        header(g, "Settlement Interest", 23, 259, 238);
        text(g, "Wants To Join", 33, 291, WHITE);
        text(g, "Yes", 168, 291, GREEN);

        panel(g, 275, 46, 368, 129);
        header(g, "Visitor Details", 281, 52, 356);
        line(g, "Origin", "Traveler", 290, 92, 125, GOLD);
        line(g, "Goal", "Finding a home", 290, 114, 125, GOLD);
        line(g, "Status", "Visiting Settlement", 290, 136, 125, GREEN);
        panel(g, 275, 181, 368, 130);
        header(g, "Visitor Request", 281, 187, 356);
        text(g, name, 296, 222, GOLD);
        // Dialogue is cut into fixed 49-character slices, up to three lines or 147 characters, and
        // anything longer is not drawn. Slices can split a word. The 85-character default uses two
        // lines, breaking after character 49.
        text(g, dialogue.length() > 49 ? dialogue.substring(0, 49) : dialogue, 296, 244, WHITE);
        if (dialogue.length() > 49) text(g, dialogue.substring(49, Math.min(dialogue.length(), 98)), 296, 260, WHITE);
        if (dialogue.length() > 98) text(g, dialogue.substring(98, Math.min(dialogue.length(), 147)), 296, 276, WHITE);

        button(g, "Welcome", 19, 146, mx, my, true);
        button(g, "Ask About Them", 172, 146, mx, my, false);
        button(g, "Not Right Now", 324, 146, mx, my, false);
        button(g, "Decline", 477, 81, mx, my, false);
        button(g, "Back", 566, 78, mx, my, false);
        g.m_280168_().m_85849_();

        // The portrait is drawn after the pose pop, so the design positions (29,85) and size 84
        // are scaled and offset by hand.
        Minecraft mc = Minecraft.m_91087_();
        // The entity is looked up by id every frame. If there is no level, the entity is missing,
        // or it is not a CompanionEntity, the frame stays empty.
        Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entityId);
        if (entity instanceof CompanionEntity companion) {
            int px = originX + Math.round(29.0F * scale);
            int py = originY + Math.round(85.0F * scale);
            int size = Math.round(84.0F * scale);
            try { NpcPortrait.render(g, companion, px, py, px + size, py + Math.round(98.0F * scale), px + size * 0.5F, py + size * 0.48F, size * 0.8F); }
            // The portrait is optional; a failed render leaves the frame empty.
            catch (RuntimeException ignored) { }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            double mx = (mouseX - originX) / scale;
            double my = (mouseY - originY) / scale;
            // The click band reaches y=350, slightly past the 348 hover band. Not Right Now and
            // Back close the screen, which reports choice 0.
            if (my >= 320 && my <= 350) {
                // Ask About Them only rewrites the dialogue and sends nothing.
                if (mx >= 19 && mx < 165) choose(1);
                else if (mx >= 172 && mx < 318) dialogue = name + ": I'm " + personality.toLowerCase(Locale.ROOT) + ", and I hope to find somewhere to belong.";
                else if (mx >= 324 && mx < 470) m_7379_();
                else if (mx >= 477 && mx < 558) choose(2);
                else if (mx >= 566 && mx < 644) m_7379_();
                // Any left click in the band is consumed, including clicks in the gaps between
                // buttons.
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * The flag is set before closing so the close path does not also report choice 0.
     */
    private void choose(int choice) {
        completedChoice = true;
        CompanionNetwork.sendToServer(new SettlementVisitorChoiceC2S(entityId, choice));
        m_7379_();
    }
    @Override public void m_7379_() {
        // Closing without an answer still reports choice 0 to the server.
        if (!completedChoice) {
            // The flag is set before sending, so a repeated close cannot send a second 0.
            completedChoice = true;
            CompanionNetwork.sendToServer(new SettlementVisitorChoiceC2S(entityId, 0));
        }
        super.m_7379_();
    }
    @Override public boolean m_7043_() { return false; }
}
