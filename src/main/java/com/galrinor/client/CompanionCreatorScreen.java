/*
 * Hands off at once to CompanionRaceSelectionScreen: its setup step replaces this screen with that
 * one, passing along the Character created with this screen.
 */
package com.galrinor.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CompanionCreatorScreen extends Screen {

    /**
     * One Character per creator instance, so each opening passes on a new object.
     */
    private final com.dragonminez.common.stats.character.Character companionCharacter =
            new com.dragonminez.common.stats.character.Character();

    public CompanionCreatorScreen() {
        super(Component.m_237113_("Companion Creator"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Because the switch happens during setup, the title drawn by the render method below is
        // normally replaced before it is seen.
        this.f_96541_.m_91152_(new CompanionRaceSelectionScreen(this.companionCharacter));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280137_(this.f_96547_, "Companion Creator", this.f_96543_ / 2, 40, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
