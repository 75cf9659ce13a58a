/*
 * Draws one mastery panel on the HUD for each nearby companion that is meditating with its owner.
 * render returns early when the client has no player or level, or when the options flag it reads
 * is set. findMeditatingCompanions then collects the companions nearest-first, and createDisplay
 * turns each one into a MeditationDisplay snapshot or drops it. renderDisplay paints each snapshot
 * as a panel stacked upward from a fixed bottom slot. Nothing is kept between frames, so every
 * call rebuilds the list from the world.
 */
package com.galrinor.client;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.client.util.TextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Static-only helper: the private constructor blocks instances, and render, shaped as a Forge
 * overlay callback, is the only public entry point.
 */
public final class CompanionMeditationHud {
    /**
     * Texture sheet read as 256x256; the header strip is cut from it at (142, 22).
     */
    private static final ResourceLocation MENU_BIG =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");

    private static final int GOLD = -277220;
    private static final int PANEL = -402187758;
    private static final int FRAME = -12818863;

    /**
     * Panels are centred horizontally, and consecutive slots are PANEL_HEIGHT + PANEL_GAP = 66
     * pixels apart.
     */
    private static final int PANEL_WIDTH = 200;
    private static final int PANEL_HEIGHT = 62;
    private static final int PANEL_GAP = 4;

    private CompanionMeditationHud() {
    }

    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The player and level are required because the companion search dereferences both.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null ||
                minecraft.f_91066_.f_92062_) {
            return;
        }

        List<CompanionEntity> companions = findMeditatingCompanions(minecraft);
        if (companions.isEmpty()) {
            return;
        }

        // Companions with incomplete form data are dropped here, so only the surviving displays
        // count toward the stack height.
        List<MeditationDisplay> displays = new ArrayList<>();
        for (CompanionEntity companion : companions) {
            MeditationDisplay display = createDisplay(companion);
            if (display != null) {
                displays.add(display);
            }
        }

        if (displays.isEmpty()) {
            return;
        }

        Font font = minecraft.f_91062_;
        // Panels stack upwards so the lowest one keeps a fixed position above the hotbar
        int stackHeight = displays.size() * PANEL_HEIGHT
                + Math.max(0, displays.size() - 1) * PANEL_GAP;
        // With two displays, stackHeight = 2*62 + 4 = 128 and firstTop = screenHeight - 142 - 66;
        // at screenHeight 480 the tops are 272 and 338. For any count, the last panel's top works
        // out to screenHeight - 142, and with one display the max term is 0.
        int firstTop = screenHeight - 142 - Math.max(0, stackHeight - PANEL_HEIGHT);

        for (int i = 0; i < displays.size(); i++) {
            // Index 0 is the nearest companion, so it lands at firstTop, the highest slot on
            // screen.
            int top = firstTop + i * (PANEL_HEIGHT + PANEL_GAP);
            renderDisplay(graphics, font, screenWidth, top, displays.get(i));
        }
    }

    /**
     * Returns null to skip a companion when it has no character, no active form or form data, a
     * blank group or form name, or a max mastery of zero or less; that last check also prevents
     * dividing by zero.
     */
    private static MeditationDisplay createDisplay(CompanionEntity companion) {
        com.dragonminez.common.stats.character.Character character = companion.getCompanionCharacter();
        if (character == null || !character.hasActiveForm() || character.getActiveFormData() == null) {
            return null;
        }

        String group = character.getActiveFormGroup();
        String form = character.getActiveForm();
        if (group == null || group.isBlank() || form == null || form.isBlank()) {
            return null;
        }

        double mastery = character.getFormMasteries().getMastery(group, form);
        double maxMastery = character.getActiveFormData().getMaxMastery();
        if (maxMastery <= 0.0D) {
            return null;
        }

        // Only the bar's fraction is clamped: mastery 150 of max 100 gives progress 1.0, while the
        // text still shows 150.00 / 100.00.
        float progress = (float) Mth.m_14008_(mastery / maxMastery, 0.0D, 1.0D);
        String companionName = companion.getCompanionDisplayName();
        if (companionName == null || companionName.isBlank()) {
            // Fallback label used when the companion has no usable display name.
            companionName = "Companion";
        }

        return new MeditationDisplay(companionName, formatFormName(form), mastery, maxMastery, progress);
    }

    /**
     * Approximates rounded corners with three overlapping fills, inset 4/2/0 px horizontally and
     * 0/2/4 px vertically. Eight 1-px FRAME strips then trace the stepped outline: the top and
     * bottom edges, the two sides, and four 1x2 corner pieces.
     */
    private static void roundedPanel(GuiGraphics graphics, int left, int top, int width, int height) {
        int right = left + width;
        int bottom = top + height;
        graphics.m_280509_(left + 4, top, right - 4, bottom, PANEL);
        graphics.m_280509_(left + 2, top + 2, right - 2, bottom - 2, PANEL);
        graphics.m_280509_(left, top + 4, right, bottom - 4, PANEL);

        graphics.m_280509_(left + 4, top, right - 4, top + 1, FRAME);
        graphics.m_280509_(left + 2, top + 2, left + 3, top + 4, FRAME);
        graphics.m_280509_(right - 3, top + 2, right - 2, top + 4, FRAME);
        graphics.m_280509_(left, top + 4, left + 1, bottom - 4, FRAME);
        graphics.m_280509_(right - 1, top + 4, right, bottom - 4, FRAME);
        graphics.m_280509_(left + 2, bottom - 4, left + 3, bottom - 2, FRAME);
        graphics.m_280509_(right - 3, bottom - 4, right - 2, bottom - 2, FRAME);
        graphics.m_280509_(left + 4, bottom - 1, right - 4, bottom, FRAME);
    }

    /**
     * The bar is 5 px tall. Widths of 4 or less get only the 3-px middle strip, because the inset
     * outer layer would have zero or negative width. A width of 0 or less draws nothing, which is
     * how an empty fill disappears.
     */
    private static void roundedBar(GuiGraphics graphics, int left, int top, int width, int color) {
        if (width <= 0) {
            return;
        }
        if (width <= 4) {
            graphics.m_280509_(left, top + 1, left + width, top + 4, color);
            return;
        }
        graphics.m_280509_(left + 2, top, left + width - 2, top + 5, color);
        graphics.m_280509_(left, top + 1, left + width, top + 4, color);
    }

    /**
     * The panel body starts 12 px below top and is PANEL_HEIGHT - 13 tall, so it spans top+12 to
     * top+61. The 107x21 header strip, centred at center - 53, overlaps the body's upper edge, and
     * the header text is drawn at top+7.
     */
    private static void renderDisplay(GuiGraphics graphics, Font font, int screenWidth, int top, MeditationDisplay display) {
        int center = screenWidth / 2;
        int left = center - PANEL_WIDTH / 2;
        roundedPanel(graphics, left, top + 12, PANEL_WIDTH, PANEL_HEIGHT - 13);

        graphics.m_280163_(MENU_BIG, center - 53, top, 142.0F, 22.0F, 107, 21, 256, 256);

        Component header = Component.m_237113_("MEDITATION");
        TextUtil.drawStringWithBorder(graphics, font, header,
                center - font.m_92852_(header) / 2, top + 7, GOLD, 0);

        String subtitle = (display.companionName() + " - " + display.formName() + " Mastery").toUpperCase(Locale.ROOT);
        // With PANEL_WIDTH 200, a subtitle wider than 174 px is cut to 168 px before "..." is
        // appended, leaving room for the ellipsis.
        if (font.m_92895_(subtitle) > PANEL_WIDTH - 26) {
            subtitle = font.m_92834_(subtitle, PANEL_WIDTH - 32) + "...";
        }
        graphics.m_280137_(font, subtitle, center, top + 27, -2621707);

        String value = String.format(Locale.ROOT, "%.2f / %.2f", display.mastery(), display.maxMastery());
        graphics.m_280056_(font, value, left + 12, top + 39, -2621707, true);

        // Rounds and clamps the percentage, so a progress of 0.996 shows 100%.
        int percent = Math.max(0, Math.min(100, Math.round(display.progress() * 100.0F)));
        String percentText = percent + "%";
        // Right-aligns the percentage 12 px inside the panel's right edge, level with the value
        // text.
        graphics.m_280056_(font, percentText, left + PANEL_WIDTH - 12 - font.m_92895_(percentText), top + 39, GOLD, true);

        int barLeft = left + 12;
        int barTop = top + 51;
        // The track is 176 px wide, drawn first so the gold fill covers its left part.
        int barWidth = PANEL_WIDTH - 24;
        roundedBar(graphics, barLeft, barTop, barWidth, -15386840);

        // Progress 0.5 fills 88 of 176 px. A progress small enough to round to 0 draws no fill,
        // because roundedBar returns early.
        int filled = Math.max(0, Math.min(barWidth, Math.round(barWidth * display.progress())));
        roundedBar(graphics, barLeft, barTop, filled, GOLD);
    }

    /**
     * Searches entities of CompanionEntity class inside the player's bounding box grown by 16 on
     * each side. It keeps only companions meditating with their owner and sorts them ascending by
     * m_20280_ measured against the player.
     */
    private static List<CompanionEntity> findMeditatingCompanions(Minecraft minecraft) {
        List<CompanionEntity> companions = new ArrayList<>();
        for (CompanionEntity companion : minecraft.f_91073_.m_45976_(
                CompanionEntity.class, minecraft.f_91074_.m_20191_().m_82400_(16.0D))) {
            if (!companion.isMeditatingWithOwner()) {
                continue;
            }
            companions.add(companion);
        }
        companions.sort(Comparator.comparingDouble(companion -> companion.m_20280_(minecraft.f_91074_)));
        return companions;
    }

    /**
     * Two passes. The first compares a compact form that ignores case, underscores, hyphens and
     * spaces against known names, so "super_saiyan_2" becomes "supersaiyan2" and then "Super
     * Saiyan 2". Anything unmatched falls through to generic word splitting.
     */
    private static String formatFormName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return "Form";
        }

        String compact = rawName.trim()
                .toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        if (compact.equals("supersaiyan")) {
            return "Super Saiyan";
        }
        if (compact.equals("supersaiyanmastered")) {
            return "Super Saiyan Mastered";
        }
        if (compact.equals("supersaiyangod")) {
            return "Super Saiyan God";
        }
        if (compact.equals("supersaiyanblue")) {
            return "Super Saiyan Blue";
        }
        if (compact.equals("supersaiyanblueevolved")) {
            return "Super Saiyan Blue Evolved";
        }
        if (compact.equals("oozaru")) {
            return "Oozaru";
        }
        if (compact.equals("goldenoozaru")) {
            return "Golden Oozaru";
        }
        if (compact.matches("supersaiyangrade[0-9]+")) {
            return "Super Saiyan Grade " + compact.substring("supersaiyangrade".length());
        }
        if (compact.matches("supersaiyan[0-9]+")) {
            return "Super Saiyan " + compact.substring("supersaiyan".length());
        }

        // Splits at camelCase and letter/digit boundaries: "kaioken3x" becomes "kaioken 3x", then
        // "kaioken 3 x", and finally "Kaioken 3 X".
        String normalized = rawName.trim()
                .replace('_', ' ')
                .replace('-', ' ')
                .replaceAll("([a-z])([A-Z])", "$1 $2")
                .replaceAll("([A-Za-z])([0-9])", "$1 $2")
                .replaceAll("([0-9])([A-Za-z])", "$1 $2")
                .replaceAll("\\s+", " ");

        StringBuilder display = new StringBuilder();
        for (String word : normalized.split(" ")) {
            // A leading separator, as in "_x", produces an empty first token after the split,
            // which is skipped here.
            if (word.isBlank()) {
                continue;
            }
            if (display.length() > 0) {
                display.append(' ');
            }
            display.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                // The rest of each word is lowercased, so an all-caps "SSJ" becomes "Ssj".
                display.append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return display.toString();
    }

    /**
     * Per-frame snapshot with the fallback name and formatted form name already applied.
     */
    private record MeditationDisplay(String companionName, String formName, double mastery, double maxMastery, float progress) {
    }
}
