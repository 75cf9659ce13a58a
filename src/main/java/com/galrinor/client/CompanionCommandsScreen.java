/*
 * Client screen that shows a companion's display name under a title, with a fixed notice in the
 * middle, all drawn inside the UI scale supplied by BaseMenuScreen. Drawing converts the raw mouse
 * position into UI coordinates before handing it to the parent renderer. initNavigationButtons
 * adds two 20x20 texture buttons, the first of which switches to CompanionCharacterScreen for the
 * same companion.
 */
package com.galrinor.client;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.client.gui.buttons.CustomTextureButton;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Placeholder screen for companion command selection.
 */
@OnlyIn(Dist.CLIENT)
public class CompanionCommandsScreen extends BaseMenuScreen {

    private static final ResourceLocation SCREEN_BUTTONS =
        ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/buttons/menubuttons.png");

    /**
     * May be null; rendering then shows only an unavailable notice.
     */
    private final CompanionEntity companion;

    public CompanionCommandsScreen(CompanionEntity companion) {
        super(Component.m_237113_("Companion Commands"));
        this.companion = companion;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
    }

    protected void initNavigationButtons() {
        int centerX = getUiWidth() / 2;
        // Buttons sit 30 pixels above the bottom of the UI area; at x = centerX - 30 and centerX +
        // 10 with width 20 they span centerX - 30 to centerX - 10 and centerX + 10 to centerX +
        // 30, symmetric around the centre with a 20 pixel gap.
        int bottomY = getUiHeight() - 30;

        this.m_142416_(new CustomTextureButton.Builder()
            .position(centerX - 30, bottomY)
            .size(20, 20)
            .texture(SCREEN_BUTTONS)
            .textureSize(20, 20)
            .textureCoords(0, 0, 0, 20)
            .onPress(btn -> switchMenu(new CompanionCharacterScreen(companion)))
            .build());

        this.m_142416_(new CustomTextureButton.Builder()
            .position(centerX + 10, bottomY)
            .size(20, 20)
            .texture(SCREEN_BUTTONS)
            .textureSize(20, 20)
            .textureCoords(120, 0, 120, 20)
            .onPress(btn -> {})
            .build());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        // Mouse coordinates are mapped into UI space and rounded, so the parent renderer's hover
        // checks compare against the same scaled positions the widgets are drawn at.
        int uiMouseX = (int) Math.round(toUiX(mx));
        int uiMouseY = (int) Math.round(toUiY(my));
        beginUiScale(g);

        if (companion == null) {
            g.m_280137_(this.f_96547_, "Companion unavailable", getUiWidth() / 2, getUiHeight() / 2, 0xFFFFFF);
            super.m_88315_(g, uiMouseX, uiMouseY, pt);
            // endUiScale must pair with beginUiScale on this early return too, or the scale would
            // stay applied to whatever is drawn next.
            endUiScale(g);
            return;
        }

        g.m_280137_(this.f_96547_, "Companion Commands", getUiWidth() / 2, 25, 0xFFFFFF);
        g.m_280137_(this.f_96547_, companion.getCompanionDisplayName(), getUiWidth() / 2, 40, 0x63FFFF);
        g.m_280137_(this.f_96547_, "Commands Coming Soon", getUiWidth() / 2, getUiHeight() / 2, 0xFBC51C);
        super.m_88315_(g, uiMouseX, uiMouseY, pt);
        endUiScale(g);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
