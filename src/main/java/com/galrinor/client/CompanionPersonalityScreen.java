/*
 * Second step of companion creation: six personality options in a two-column grid, plus Back and
 * Confirm, over a 340x240 panel. Clicking a personality button stores its index in selected. The
 * render pass reads selected to show the matching DETAILS line, and confirm uses it to send the
 * type name, together with the character and name received from the naming screen, through
 * CompanionNetwork.sendCreateCompanion. After sending, confirm sets the client screen to null.
 */
package com.galrinor.client;

import com.galrinor.network.CompanionNetwork;
import com.dragonminez.client.util.TextUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CompanionPersonalityScreen extends Screen {

    /**
     * TYPES and DETAILS are parallel arrays indexed by selected, so they must keep the same length
     * and order; each new entry adds a half row to the grid.
     */
    private static final String[] TYPES = {"Friendly", "Shy", "Prideful", "Hotheaded", "Calm", "Playful"};

    private static final String[] DETAILS = {
            "Kind, supportive, and outgoing.",
            "Quiet at first, but opens up with trust.",
            "Confident, competitive, and ambitious.",
            "Aggressive, impatient, and passionate.",
            "Patient, thoughtful, and disciplined.",
            "Energetic, humorous, and mischievous."
    };

    private static final ResourceLocation DMZ_FONT =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");

    private static final ResourceLocation MENU =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");

    private static final int TAB_NORMAL = -586536164;
    private static final int TAB_HOVER = -300794582;
    private static final int TAB_SELECTED = -300395461;
    private static final int TAB_SEPARATOR = -13542583;
    private static final int GOLD = -277220;
    private static final int CYAN = -10223617;

    private final Screen previousScreen;
    private final com.dragonminez.common.stats.character.Character character;
    private final String companionName;

    /**
     * Starts at 0, so the first type is preselected; only the personality buttons change it, and
     * only to 0 through 5.
     */
    private int selected = 0;

    private Component styled(String value) {
        return Component.m_237113_(value)
                .m_130938_(style -> style.m_131150_(DMZ_FONT));
    }

    public CompanionPersonalityScreen(Screen previousScreen, com.dragonminez.common.stats.character.Character character,
            String companionName) {
        super(Component.m_237113_("Choose Personality"));
        this.previousScreen = previousScreen;
        this.character = character;
        this.companionName = companionName;
    }

    private void border(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280411_(MENU, x, y, 5, 5, 142.0F, 22.0F, 5, 5, 256, 256);
        g.m_280411_(MENU, x + w - 5, y, 5, 5, 244.0F, 22.0F, 5, 5, 256, 256);
        g.m_280411_(MENU, x, y + h - 5, 5, 5, 142.0F, 38.0F, 5, 5, 256, 256);
        g.m_280411_(MENU, x + w - 5, y + h - 5, 5, 5, 244.0F, 38.0F, 5, 5, 256, 256);
        g.m_280411_(MENU, x + 5, y, w - 10, 5, 151.0F, 22.0F, 1, 5, 256, 256);
        g.m_280411_(MENU, x + 5, y + h - 5, w - 10, 5, 151.0F, 38.0F, 1, 5, 256, 256);
        g.m_280411_(MENU, x, y + 5, 5, h - 10, 142.0F, 32.0F, 5, 1, 256, 256);
        g.m_280411_(MENU, x + w - 5, y + 5, 5, h - 10, 244.0F, 32.0F, 5, 1, 256, 256);
    }

    private void header(GuiGraphics g, String label, int x, int y, int w) {
        int cap = 22;
        g.m_280411_(MENU, x, y, cap, 23, 142.0F, 22.0F, cap, 21, 256, 256);

        for (int cx = x + cap; cx < x + w - cap; cx += 21) {
            int chunk = Math.min(21, x + w - cap - cx);
            g.m_280411_(MENU, cx, y, chunk, 23, 164.0F, 22.0F, chunk, 21, 256, 256);
        }

        g.m_280411_(MENU, x + w - cap, y, cap, 23, 227.0F, 22.0F, cap, 21, 256, 256);

        Component title = styled(label).m_6881_().m_130938_(style -> style.m_131136_(true));
        TextUtil.drawStringWithBorder(g, f_96547_, title, x + (w - f_96547_.m_92852_(title)) / 2, y + 8, GOLD, 0);
    }

    private void button(GuiGraphics g, String label, int x, int y, int w, boolean hovered) {
        int h = 24;
        g.m_280509_(x + 4, y + 4, x + w - 4, y + h - 4, hovered ? -15182789 : -16370911);
        border(g, x, y, w, h);
        Component text = styled(label);
        TextUtil.drawStringWithBorder(g, f_96547_, text, x + (w - f_96547_.m_92852_(text)) / 2, y + 8,
                hovered ? GOLD : -917512, 0);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Grid origin: two 120-px columns 128 apart span 248 px around the centre, and rows are 29
        // apart. For example, i = 3 lands in column 1, row 1, at (left+128, top+29).
        int left = f_96543_ / 2 - 124;
        int top = f_96544_ / 2 - 58;

        for (int i = 0; i < TYPES.length; i++) {
            // A per-iteration copy, because the lambda can only capture an effectively final
            // variable.
            int index = i;

            m_142416_(new PersonaButton(
                    left + (i % 2) * 128,
                    top + (i / 2) * 29,
                    120,
                    24,
                    TYPES[i],
                    () -> selected = index,
                    i
            ));
        }

        // The navigation row sits at top+132, below the grid's last row, which ends at top+82. Its
        // negative indices keep it out of the selection highlight.
        m_142416_(new PersonaButton(left, top + 132, 120, 23, "Back", this::goBack, -1));
        m_142416_(new PersonaButton(left + 128, top + 132, 120, 23, "Confirm Personality", this::confirm, -2));
    }

    /**
     * Sends the type's name rather than its index, then clears the screen instead of returning to
     * the naming step.
     */
    private void confirm() {
        if (f_96541_ == null) return;

        CompanionNetwork.sendCreateCompanion(character, companionName, TYPES[selected]);
        f_96541_.m_91152_(null);
    }

    private void goBack() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(previousScreen);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            goBack();
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        int panelX = (f_96543_ - 340) / 2;
        // The panel top is height/2 - 111, while the grid top is height/2 - 58, so the grid starts
        // 53 px into the panel.
        int panelY = f_96544_ / 2 - 111;

        graphics.m_280509_(panelX + 3, panelY + 3, panelX + 337, panelY + 237, -16766696);

        border(graphics, panelX, panelY, 340, 240);

        header(graphics, "Choose Personality", panelX + 12, panelY + 9, 316);

        Component subtitle = styled("Select " + companionName + "'s personality");
        // Rebuilt every frame, so the description follows the current selection immediately.
        Component description = styled(DETAILS[selected]);

        graphics.m_280653_(f_96547_, subtitle, f_96543_ / 2, panelY + 38, CYAN);

        // Centred by hand at height/2 + 45, between the grid's bottom at height/2 + 24 and the
        // navigation row at height/2 + 74.
        TextUtil.drawStringWithBorder(
                graphics,
                f_96547_,
                description,
                (f_96543_ - f_96547_.m_92852_(description)) / 2,
                f_96544_ / 2 + 45,
                0xFFFFFFFF,
                0
        );

        // Called last so the buttons draw over the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        goBack();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Button that draws itself with the outer screen's button helper, so it matches the naming
     * screen's style.
     */
    private class PersonaButton extends AbstractButton {

        private final String text;
        private final Runnable action;
        private final int index;

        private PersonaButton(int x, int y, int w, int h, String label, Runnable action, int index) {
            super(x, y, w, h, Component.m_237113_(label));
            this.text = label;
            this.action = action;
            this.index = index;
        }

        @Override
        public void m_5691_() {
            // Runs the action given at construction: either a selection setter or a navigation
            // method.
            action.run();
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Negative indices mark the navigation buttons, which never show as selected
            boolean selectedButton = index >= 0 && CompanionPersonalityScreen.this.selected == index;

            int x = m_252754_();
            int y = m_252907_();

            // A selected button is drawn in the hovered style, with the lighter fill and gold
            // text, even when the mouse is elsewhere.
            CompanionPersonalityScreen.this.button(graphics, text, x, y, f_93618_, m_198029_() || selectedButton);

            if (selectedButton) {
                // Adds a 1-px cyan underline, inset 7 px from each side, 5 px above the bottom
                // edge.
                graphics.m_280509_(x + 7, y + f_93619_ - 5, x + f_93618_ - 7, y + f_93619_ - 4, CYAN);
            }
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            // Narrates using the button's label, the only message it was given.
            m_168802_(narrationElementOutput);
        }
    }
}
