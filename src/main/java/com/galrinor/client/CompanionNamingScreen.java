/*
 * First step of companion creation: a fixed 340x170 dialog asks for a name. For a non-blank
 * trimmed name, it opens CompanionPersonalityScreen with the character and the name, passing
 * itself as that screen's previous screen. The init method stores the panel origin in left and
 * top, and the render pass and the mouse handler both use that origin to draw and hit-test the
 * same two button rectangles. Going back reopens the screen given to the constructor.
 */
package com.galrinor.client;

import com.dragonminez.client.util.TextUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CompanionNamingScreen extends Screen {

    /**
     * Passed to the edit box as its length limit.
     */
    private static final int MAX_NAME_LENGTH = 24;

    private final Screen previousScreen;
    private final com.dragonminez.common.stats.character.Character character;
    private EditBox nameBox;

    /**
     * Wraps plain text in the dragonminez "smooth" font.
     */
    private Component styled(String value) {
        return Component.m_237113_(value)
                .m_130938_(style -> style.m_131150_(FONT));
    }

    /**
     * Single gate shared by Enter, the Next click and the disabled overlay: the box must exist and
     * its trimmed text must be non-empty, so whitespace-only names are rejected.
     */
    private boolean validName() {
        return nameBox != null && !nameBox.m_94155_().trim().isEmpty();
    }

    private static final ResourceLocation MENU =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");

    private static final ResourceLocation FONT =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");

    private static final int GOLD = -277220;

    /**
     * Panel origin, set in init; render and the mouse handler rely on it to agree on where the
     * buttons are.
     */
    private int left;
    private int top;

    public CompanionNamingScreen(Screen previousScreen, com.dragonminez.common.stats.character.Character character) {
        super(Component.m_237113_("Name Your Companion"));
        this.previousScreen = previousScreen;
        this.character = character;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Centres the 340x170 panel; for example, width 480 gives left = 70.
        left = (f_96543_ - 340) / 2;
        top = (f_96544_ - 170) / 2;

        // The box spans left+35 to left+305, the same horizontal extent as the two buttons below
        // it.
        nameBox = new EditBox(
                this.f_96547_,
                left + 35,
                top + 80,
                270,
                20,
                Component.m_237113_("Companion Name")
        );

        nameBox.m_94199_(MAX_NAME_LENGTH);
        nameBox.m_257771_(Component.m_237113_("Enter companion name..."));

        // Added as a child and given initial focus, so typing goes straight into the box.
        m_142416_(nameBox);
        m_264313_(nameBox);

        nameBox.m_93692_(true);
    }

    /**
     * Draws a frame from 5x5 corner pieces and stretches 1-pixel texture strips along the edges; w
     * and h must be at least 10 for the edge lengths to stay non-negative.
     */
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

    /**
     * Draws a 22-px left cap, then 21-px middle tiles with the last one clipped, then a right cap.
     * For w = 316 the middle is 272 px, which is 12 full tiles plus one of 20. The 21-px-tall
     * texture region is drawn 23 px tall, and the bold title is centred 8 px below y.
     */
    private void header(GuiGraphics g, String label, int x, int y, int w) {
        int cap = 22;

        g.m_280411_(MENU, x, y, cap, 23, 142.0F, 22.0F, cap, 21, 256, 256);

        for (int cx = x + cap; cx < x + w - cap; cx += 21) {
            int chunk = Math.min(21, x + w - cap - cx);

            g.m_280411_(MENU, cx, y, chunk, 23, 164.0F, 22.0F, chunk, 21, 256, 256);
        }

        g.m_280411_(MENU, x + w - cap, y, cap, 23, 227.0F, 22.0F, cap, 21, 256, 256);

        Component title = styled(label).m_6881_()
                .m_130938_(style -> style.m_131136_(true));

        TextUtil.drawStringWithBorder(
                g,
                f_96547_,
                title,
                x + (w - f_96547_.m_92852_(title)) / 2,
                y + 8,
                GOLD,
                0
        );
    }

    /**
     * Fills the area inside a 4-px inset, then draws the frame over it; hovering swaps both the
     * fill colour and the text colour.
     */
    private void button(GuiGraphics g, String label, int x, int y, int w, boolean hovered) {
        int h = 24;

        g.m_280509_(x + 4, y + 4, x + w - 4, y + h - 4, hovered ? -15182789 : -16370911);

        border(g, x, y, w, h);

        Component text = styled(label);

        TextUtil.drawStringWithBorder(
                g,
                f_96547_,
                text,
                x + (w - f_96547_.m_92852_(text)) / 2,
                y + 8,
                hovered ? GOLD : -917512,
                0
        );
    }

    /**
     * Re-checks the name on its own, so it is safe to call from any path.
     */
    private void createCompanion() {
        if (f_96541_ == null || nameBox == null) {
            return;
        }

        String name = nameBox.m_94155_().trim();

        if (name.isEmpty()) {
            return;
        }

        // Passing this screen lets the personality screen's back action return here.
        f_96541_.m_91152_(new CompanionPersonalityScreen(this, character, name));
    }

    private void goBack() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(previousScreen);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key codes 257 and 335 are consumed only when the name is valid; otherwise they fall
        // through to super and reach the widgets.
        if (keyCode == 257 || keyCode == 335) {
            if (validName()) {
                createCompanion();
                return true;
            }
        }

        // Key code 256 always goes back, whatever the box contains.
        if (keyCode == 256) {
            goBack();
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left button only. These rectangles repeat the ones in the render pass (Next at x
        // 35..163, Back at 177..305, y 122..146, relative to the origin). A click on Next with an
        // invalid name is still consumed, but it does nothing.
        if (button == 0) {
            int buttonY = top + 122;

            if (mouseY >= buttonY && mouseY < buttonY + 24) {
                if (mouseX >= left + 35 && mouseX < left + 163) {
                    if (validName()) {
                        createCompanion();
                    }

                    return true;
                }

                if (mouseX >= left + 177 && mouseX < left + 305) {
                    goBack();
                    return true;
                }
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        g.m_280509_(left + 3, top + 3, left + 337, top + 167, -16766696);

        border(g, left, top, 340, 170);

        header(g, "Name Companion", left + 12, top + 9, 316);

        g.m_280653_(
                this.f_96547_,
                styled("Choose a name for your companion"),
                left + 170,
                top + 47,
                GOLD
        );

        g.m_280653_(
                this.f_96547_,
                styled("This name will remain attached to your companion."),
                left + 170,
                top + 61,
                -1576725
        );

        // These hover bounds must stay in step with the hit-test in the mouse handler.
        boolean hoverNext =
                mouseX >= left + 35
                        && mouseX < left + 163
                        && mouseY >= top + 122
                        && mouseY < top + 146;

        boolean hoverBack =
                mouseX >= left + 177
                        && mouseX < left + 305
                        && mouseY >= top + 122
                        && mouseY < top + 146;

        button(g, "Next: Personality", left + 35, top + 122, 128, hoverNext);
        button(g, "Back", left + 177, top + 122, 128, hoverBack);

        // Covers the Next button's inner area while the name is invalid, marking it as
        // unavailable.
        if (!validName()) {
            g.m_280509_(
                    left + 39,
                    top + 126,
                    left + 159,
                    top + 142,
                    1912602624
            );
        }

        // Called last so the edit box draws on top of the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Routes this close hook to goBack, so it reopens previousScreen.
     */
    @Override
    public void m_7379_() {
        goBack();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
