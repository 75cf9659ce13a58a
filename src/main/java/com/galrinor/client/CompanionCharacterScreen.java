/*
 * Draws a client-side character sheet for one companion: the model in the center, a left panel
 * with TP, BP, class, form, six core stats and the cost of the next raise, and a right panel with
 * derived combat figures. The stat buttons send IncreaseCompanionStatC2S with the current step
 * amount and the companion UUID, and the server applies the change. Each frame then reads the
 * values back from the companion. The step amount is the only mutable state, and the buttons, the
 * request and the TPC cost line all share it. Drawing runs inside a UI scale, so mouse positions
 * are converted into UI space first.
 */
package com.galrinor.client;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.IncreaseCompanionStatC2S;
import com.dragonminez.client.gui.buttons.CustomTextureButton;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.util.TextUtil;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class CompanionCharacterScreen extends BaseMenuScreen {
    /**
     * dmzText applies this font to every string on the screen, so all labels and values use the
     * same typeface.
     */
    private static final net.minecraft.resources.ResourceLocation DMZ_FONT =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");

    private static final ResourceLocation MENU_BIG =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation MENU_SMALL =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menusmall.png");
    private static final ResourceLocation BUTTONS_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/buttons/characterbuttons.png");

    /**
     * May be null. The widget setup, the request method, the UUID getter and the render method
     * each check for null before using it, and the model and stat panels are drawn only after that
     * check.
     */
    private final CompanionEntity companion;
    /**
     * Shared US-locale formatter, so stat values and the TP cost get comma grouping, for example
     * 12345 is drawn as "12,345".
     */
    private final NumberFormat numberFormatter = NumberFormat.getInstance(Locale.US);
    /**
     * Step used for stat raises. cycleStatIncreaseAmount keeps it within 1, 10, 100 and 1000, and
     * the same value goes into each request and into the TPC cost preview.
     */
    private int statIncreaseAmount = 1;

    public CompanionCharacterScreen(CompanionEntity companion) {
        super(Component.m_237113_("Companion Character"));
        this.companion = companion;
    }

    /**
     * Returns null when the screen has no companion, so callers must handle a missing UUID.
     */
    public UUID getViewedCompanionUUID() {
        return companion == null ? null : companion.m_20148_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Without a companion no buttons are added, and only the "Companion unavailable" text is
        // drawn.
        if (companion == null) {
            return;
        }

        // Buttons step 12 pixels down from centerY - 5, two pixels above the stat rows that
        // renderStatsInfo draws from centerY - 3. STR pairs with the first row and ENE with the
        // sixth, so this order must match statNames there.
        int centerY = getUiHeight() / 2;
        addStatButton("STR", centerY - 5);
        addStatButton("SKP", centerY + 7);
        addStatButton("RES", centerY + 19);
        addStatButton("VIT", centerY + 31);
        addStatButton("PWR", centerY + 43);
        addStatButton("ENE", centerY + 55);

        // The step button sits at centerY + 75, beside the TPC row drawn at centerY + 73 and the
        // "x" amount drawn ten pixels below that row.
        CustomTextureButton multiplierButton = new CustomTextureButton.Builder()
                .position(116, centerY + 75)
                .size(14, 11)
                .texture(BUTTONS_TEXTURE)
                .textureCoords(0, 0, 0, 10)
                .textureSize(10, 10)
                .onPress(button -> cycleStatIncreaseAmount())
                .build();

        m_142416_(multiplierButton);
    }

    /**
     * Each button captures its stat code, and requestStatIncrease sends that string to the server
     * unchanged.
     */
    private void addStatButton(String statName, int y) {
        CustomTextureButton button = new CustomTextureButton.Builder()
                .position(116, y)
                .size(14, 11)
                .texture(BUTTONS_TEXTURE)
                .textureCoords(0, 0, 0, 10)
                .textureSize(10, 10)
                .onPress(pressed -> requestStatIncrease(statName))
                .build();

        m_142416_(button);
    }

    /**
     * Only sends a request and changes nothing locally, so the numbers on screen move only once
     * the companion's own stats change.
     */
    private void requestStatIncrease(String statName) {
        if (companion == null) {
            return;
        }

        CompanionNetwork.sendToServer(new IncreaseCompanionStatC2S(
                statName,
                statIncreaseAmount,
                companion.m_20148_()
        ));
    }

    /**
     * Cycles 1 -> 10 -> 100 -> 1000 -> 1, and any other value drops to 1, so the step stays inside
     * that set.
     */
    private void cycleStatIncreaseAmount() {
        int next;
        switch (statIncreaseAmount) {
            case 1 -> next = 10;
            case 10 -> next = 100;
            case 100 -> next = 1000;
            default -> next = 1;
        }

        statIncreaseAmount = next;
        m_232761_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        // Mouse positions are converted into UI space before scaling begins, and those converted
        // values are what the super render call receives.
        int uiMouseX = (int) Math.round(toUiX(mouseX));
        int uiMouseY = (int) Math.round(toUiY(mouseY));

        beginUiScale(graphics);

        // This early-return branch also calls endUiScale, so beginUiScale is paired with
        // endUiScale on both paths.
        if (companion == null) {
            graphics.m_280137_(f_96547_, "Companion unavailable", getUiWidth() / 2, getUiHeight() / 2, 0xFFFFFF);
            super.m_88315_(graphics, uiMouseX, uiMouseY, partialTick);
            endUiScale(graphics);
            return;
        }

        // Later draws appear above earlier ones: the model first, then the panels, then the text,
        // and the widgets last via super.
        renderCompanionModel(graphics, uiMouseX, uiMouseY);
        renderMenuPanels(graphics);
        renderCompanionInfo(graphics);
        renderStatsInfo(graphics);
        super.m_88315_(graphics, uiMouseX, uiMouseY, partialTick);
        endUiScale(graphics);
    }

    private void renderCompanionModel(GuiGraphics graphics, int mouseX, int mouseY) {
        int centerX = getUiWidth() / 2;
        int centerY = getUiHeight() / 2;
        // Draws the companion centered horizontally at centerY + 70 with size 75, passing the
        // UI-space mouse position.
        InventoryScreen.m_274545_(graphics, centerX, centerY + 70, 75, mouseX, mouseY, companion);
    }

    private void renderMenuPanels(GuiGraphics graphics) {
        int centerX = getUiWidth() / 2;
        int centerY = getUiHeight() / 2;

        // The left panel background is 141x213 from a 256x256 sheet, with header strips cut from x
        // 142 of the same sheet. The right panel starts 158 pixels in from the right edge and gets
        // only the first strip.
        graphics.m_280163_(MENU_BIG, 12, centerY - 105, 0.0F, 0.0F, 141, 213, 256, 256);
        graphics.m_280163_(MENU_BIG, 29, centerY - 95, 142.0F, 22.0F, 107, 21, 256, 256);
        graphics.m_280163_(MENU_BIG, 43, centerY - 28, 142.0F, 0.0F, 79, 21, 256, 256);

        graphics.m_280163_(MENU_BIG, getUiWidth() - 158, centerY - 105, 0.0F, 0.0F, 141, 213, 256, 256);
        graphics.m_280163_(MENU_BIG, getUiWidth() - 141, centerY - 95, 142.0F, 22.0F, 107, 21, 256, 256);

        graphics.m_280163_(MENU_SMALL, centerX - 70, 8, 0.0F, 95.0F, 145, 58, 256, 256);
    }

    private void renderCompanionInfo(GuiGraphics graphics) {
        int centerX = getUiWidth() / 2;
        // The name is drawn bold in cyan at y 19 and the formatted race at y 46, both centered
        // over the small top panel drawn at y 8.
        String companionName = companion.getCompanionDisplayName();
        String race = companion.getCompanionCharacter().getRace();

        Component nameComponent = dmzText(companionName)
                .m_130938_(style -> style.m_131136_(true));

        TextUtil.drawCenteredStringWithBorder(
                graphics,
                f_96547_,
                nameComponent,
                centerX,
                19,
                0x63FFFF,
                0x000000
        );

        Component raceComponent = dmzText(formatName(race));

        TextUtil.drawCenteredStringWithBorder(
                graphics,
                f_96547_,
                raceComponent,
                centerX,
                46,
                0xFFFFFF,
                0x000000
        );
    }

    private void renderStatsInfo(GuiGraphics graphics) {
        CompanionStatsData stats = companion.getCompanionStats();
        int centerY = getUiHeight() / 2;

        TextUtil.drawCenteredStringWithBorder(
                graphics,
                f_96547_,
                dmzText("Information").m_130938_(style -> style.m_131136_(true)),
                85,
                centerY - 88,
                0xFBC51C,
                0x000000
        );

        // Labels at x 30 and values at x 75, in 11-pixel rows from centerY - 72: TP, BP, Class,
        // Form.
        int labelX = 30;
        int valueX = 75;
        int startY = centerY - 72;

        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                dmzText("TP").m_130938_(style -> style.m_131136_(true)),
                labelX,
                startY,
                0xD7FEF5,
                0x000000
        );

        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                dmzText(formatTrainingPoints(stats.getTrainingPoints())),
                valueX,
                startY,
                0xFFE593,
                0x000000
        );

        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                dmzText("BP").m_130938_(style -> style.m_131136_(true)),
                labelX,
                startY + 11,
                0xD7FEF5,
                0x000000
        );

        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                dmzText(formatBattlePower(companion.getCompanionBattlePower())),
                valueX,
                startY + 11,
                0xFFE593,
                0x000000
        );

        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                dmzText("Class").m_130938_(style -> style.m_131136_(true)),
                labelX,
                startY + 22,
                0xD7FEF5,
                0x000000
        );

        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                dmzText(formatName(companion.getCompanionClass())),
                valueX,
                startY + 22,
                0xFFFFFF,
                0x000000
        );

        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                dmzText("Form").m_130938_(style -> style.m_131136_(true)),
                labelX,
                startY + 33,
                0xD7FEF5,
                0x000000
        );

        String activeForm = companion.getCompanionCharacter().getActiveForm();
        // A null or blank active form shows "Base", and any other name goes through
        // formatFormDisplayName.
        String formDisplay = (activeForm == null || activeForm.isBlank()) ? "Base" : formatFormDisplayName(activeForm);

        net.minecraft.network.chat.MutableComponent formComponent = dmzText(formDisplay);
        int formTextWidth = f_96547_.m_92852_(formComponent);
        int maxFormWidth = 108;
        // Shrinks wide form names toward 108 pixels but never below 0.72. Width 135 gives 108/135
        // = 0.8, while width 200 gives 0.54, which is clamped to 0.72, so very long names still
        // run past 108.
        float formScale = formTextWidth > maxFormWidth ? Math.max(0.72F, (float) maxFormWidth / (float) formTextWidth) : 1.0F;

        // Push and pop wrap the translate and scale so they affect only this label, and drawing at
        // 0,0 places it at the translated point.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(valueX, startY + 33, 0.0F);
        graphics.m_280168_().m_85841_(formScale, formScale, 1.0F);
        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                formComponent,
                0,
                0,
                0xFFFFFF,
                0x000000
        );
        graphics.m_280168_().m_85849_();

        int statsStartY = centerY - 21;

        TextUtil.drawCenteredStringWithBorder(
                graphics,
                f_96547_,
                dmzText("Stats").m_130938_(style -> style.m_131136_(true)),
                82,
                statsStartY,
                0x68CCFF,
                0x000000
        );

        // statNames and statValues are parallel arrays. Index i pairs a label, its value, and the
        // code passed to getStatScaling and getFormMultiplier.
        String[] statNames = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};
        int[] statValues = {
                stats.getStrength(),
                stats.getStrikePower(),
                stats.getResistance(),
                stats.getVitality(),
                stats.getPower(),
                stats.getEnergy()
        };

        int statY = centerY - 3;
        for (int i = 0; i < statNames.length; i++) {
            int yPos = statY + i * 12;

            TextUtil.drawStringWithBorder(
                    graphics,
                    f_96547_,
                    dmzText(statNames[i]).m_130938_(style -> style.m_131136_(true)),
                    42,
                    yPos,
                    0xD71432,
                    0x000000
            );

            TextUtil.drawStringWithBorder(
                    graphics,
                    f_96547_,
                    dmzText(numberFormatter.format(statValues[i])),
                    valueX,
                    yPos,
                    0xFFD7AB,
                    0x000000
            );

            // The shown multiplier is the product of stat scaling and form multiplier for this
            // stat.
            double totalMultiplier = stats.getStatScaling(companion.getCompanionCharacter(), statNames[i])
                    * stats.getFormMultiplier(companion.getCompanionCharacter(), statNames[i]);
            boolean transformed = companion.getCompanionCharacter().hasActiveForm();

            // The multiplier is shown only while a form is active and the product differs from 1
            // by more than 0.0001. With one decimal, 1.5 appears as "x1.5" and 1.04 as "x1.0".
            if (transformed && Math.abs(totalMultiplier - 1.0) > 0.0001) {
                String multiplierText = String.format(Locale.US, "x%.1f", totalMultiplier);

                float multiplierScale = 1.0F;

                int multiplierTextWidth = f_96547_.m_92895_(multiplierText);
                // Right-aligns the multiplier at x 108, so text 20 pixels wide starts at x 88.
                // With multiplierScale at 1, the scale call leaves the size unchanged.
                float multiplierColumnRight = 108;
                float multiplierDrawX = multiplierColumnRight - (multiplierTextWidth * multiplierScale);

                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(multiplierDrawX, yPos, 0.0F);
                graphics.m_280168_().m_85841_(multiplierScale, multiplierScale, 1.0F);

                TextUtil.drawStringWithBorder(
                        graphics,
                        f_96547_,
                        dmzText(multiplierText),
                        0,
                        0,
                        0xFFD7AB,
                        0x000000
                );

                graphics.m_280168_().m_85849_();
            }
        }

        // statY + 76 is centerY + 73, just below the sixth stat row at centerY + 57.
        int bottomY = statY + 76;

        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                dmzText("TPC").m_130938_(style -> style.m_131136_(true)),
                42,
                bottomY,
                0x2BFFE2,
                0x000000
        );

        // The cost is computed for the current step each frame, so cycling the step changes this
        // figure on the next frame.
        int tpCost = stats.calculateRecursiveCost(statIncreaseAmount, companion.getCompanionCharacter());

        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                dmzText(numberFormatter.format(tpCost)),
                valueX,
                bottomY,
                0xFFCE41,
                0x000000
        );

        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                dmzText("x" + statIncreaseAmount),
                valueX,
                bottomY + 10,
                0x2BFFE2,
                0x000000
        );

        renderRightPanel(graphics, centerY);
    }

    /**
     * Eight statistics in parallel name and value arrays, drawn in 16-pixel rows from centerY - 66
     * with labels at width - 143.
     */
    private void renderRightPanel(GuiGraphics graphics, int centerY) {
        CompanionStatsData stats = companion.getCompanionStats();
        com.dragonminez.common.stats.character.Character character = companion.getCompanionCharacter();

        int titleX = getUiWidth() - 85;
        int titleY = centerY - 88;

        TextUtil.drawCenteredStringWithBorder(
                graphics,
                f_96547_,
                dmzText("STATISTICS").m_130938_(style -> style.m_131136_(true)),
                titleX,
                titleY,
                0xF91E64,
                0x000000
        );

        String[] statisticNames = {"Melee DMG", "Strike DMG", "Stamina", "Defense", "Health", "Ki DMG", "Max Ki", "Power Level"};

        double[] statisticValues = {
                stats.getMeleeDamage(character),
                stats.getStrikeDamage(character),
                stats.getMaxStamina(character),
                stats.getDefense(character),
                stats.getMaxHealth(character),
                stats.getKiDamage(character),
                stats.getMaxEnergy(character),
                stats.getBattlePowerExact(character)
        };

        int labelX = getUiWidth() - 143;
        int valueRightX = getUiWidth() - 29;
        int startY = centerY - 66;

        for (int i = 0; i < statisticNames.length; i++) {
            int yPos = startY + i * 16;

            TextUtil.drawStringWithBorder(
                    graphics,
                    f_96547_,
                    dmzText(statisticNames[i]),
                    labelX,
                    yPos,
                    0xD7FEF5,
                    0x000000
            );

            // Values are right-aligned to width - 29 by subtracting the measured width of the same
            // styled component, so the width reflects DMZ_FONT.
            String value = formatStatisticValue(statisticValues[i]);
            TextUtil.drawStringWithBorder(
                    graphics,
                    f_96547_,
                    dmzText(value),
                    valueRightX - f_96547_.m_92852_(dmzText(value)),
                    yPos,
                    0xFFE593,
                    0x000000
            );
        }
    }

    /**
     * Every string on this screen goes through here to get DMZ_FONT, and callers add bold on top
     * where needed.
     */
    private static net.minecraft.network.chat.MutableComponent dmzText(String text) {
        return Component.m_237113_(text)
                .m_130938_(style -> style.m_131150_(DMZ_FONT));
    }

    /**
     * Matches after trimming, lowercasing and removing underscores, hyphens and spaces, so
     * "Super_Saiyan 2" and "super-saiyan2" both become "Super Saiyan 2". Unmatched names fall back
     * to formatName on the raw input.
     */
    private static String formatFormDisplayName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return "Base";
        }

        String compact = rawName.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");

        return switch (compact) {
            case "oozaru" -> "Oozaru";
            case "goldenoozaru" -> "Golden Oozaru";
            case "supersaiyan" -> "Super Saiyan";
            case "supersaiyangrade2" -> "Super Saiyan Grade 2";
            case "supersaiyangrade3" -> "Super Saiyan Grade 3";
            case "supersaiyanmastered" -> "Super Saiyan Mastered";
            case "supersaiyan2" -> "Super Saiyan 2";
            case "supersaiyan3" -> "Super Saiyan 3";
            case "ikari" -> "Ikari";
            case "ssjhybrid" -> "SSJ Hybrid";
            case "ssjfullpower" -> "SSJ Full Power";
            default -> formatName(rawName);
        };
    }

    /**
     * Title-cases words split on underscores, hyphens and whitespace, so "golden_OOZARU-form"
     * becomes "Golden Oozaru Form". Null or blank input returns "Unknown".
     */
    private static String formatName(String value) {
        if (value == null || value.isBlank()) {
            return "Unknown";
        }

        String normalized = value.replace('_', ' ').replace('-', ' ').trim();
        // Catches input like "__", which is not blank but becomes empty once separators turn into
        // spaces and are trimmed.
        if (normalized.isEmpty()) {
            return "Unknown";
        }

        String[] words = normalized.split("\\s+");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }

            if (!result.isEmpty()) {
                result.append(' ');
            }

            result.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                result.append(word.substring(1).toLowerCase(Locale.US));
            }
        }

        return result.toString();
    }

    /**
     * Whole numbers print without decimals, so 1234.0 gives "1,234". Other values keep two places
     * with grouping, so 1234.5 gives "1,234.50".
     */
    private static String formatTrainingPoints(double value) {
        if (Math.rint(value) == value) {
            return NumberFormat.getInstance(Locale.US).format((long) value);
        }

        return String.format(Locale.US, "%,.2f", value);
    }

    /**
     * NaN, zero and negatives show "0", and infinity or anything at or above Long.MAX_VALUE shows
     * the largest long. Other values are floored, so 12.9 shows "12".
     */
    private static String formatStatisticValue(double value) {
        if (Double.isNaN(value) || value <= 0.0D) {
            return "0";
        }

        if (Double.isInfinite(value) || value >= Long.MAX_VALUE) {
            return NumberFormat.getInstance(Locale.US).format(Long.MAX_VALUE);
        }

        return NumberFormat.getInstance(Locale.US).format((long) Math.floor(value));
    }

    /**
     * Applies the same clamping and flooring as formatStatisticValue, for the BP line.
     */
    private static String formatBattlePower(double value) {
        if (Double.isNaN(value) || value <= 0.0D) {
            return "0";
        }

        if (Double.isInfinite(value) || value >= Long.MAX_VALUE) {
            return NumberFormat.getInstance(Locale.US).format(Long.MAX_VALUE);
        }

        return NumberFormat.getInstance(Locale.US).format((long) Math.floor(value));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
