/*
 * Shows a text prompt for naming the companion child identified by childUUID, and on confirmation
 * sends the trimmed name to the server in a RenameCompanionChildC2S message before returning to
 * previousScreen. The setup method builds the name box and two buttons, and the box's change
 * listener keeps the confirm button's active flag in step with whether the text has any non-space
 * character. That flag also gates the Enter key, while the Back button, Escape and the m_7379_
 * override all lead to goBack, so every exit path returns to the screen this one was opened from.
 */
package com.galrinor.client;

import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.RenameCompanionChildC2S;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CompanionChildNamingScreen extends Screen {
    /**
     * Applied to the name box at setup, so the text sent, after trimming, is at most 24
     * characters.
     */
    private static final int MAX_NAME_LENGTH = 24;

    private final Screen previousScreen;
    private final UUID childUUID;

    private EditBox nameBox;
    private Button confirmButton;

    public CompanionChildNamingScreen(Screen previousScreen, UUID childUUID) {
        super(Component.m_237113_("Name Your Child"));
        this.previousScreen = previousScreen;
        this.childUUID = childUUID;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        this.nameBox = new EditBox(
                this.f_96547_,
                centerX - 100,
                centerY - 10,
                200,
                20,
                Component.m_237113_("Child Name")
        );
        this.nameBox.m_94199_(MAX_NAME_LENGTH);
        this.nameBox.m_257771_(Component.m_237113_("Enter child name..."));
        // Re-evaluated on every edit, so the confirm button turns inactive as soon as the box is
        // empty or holds only spaces.
        this.nameBox.m_94151_(value -> this.updateConfirmButton());
        this.m_142416_(this.nameBox);

        this.confirmButton = Button.m_253074_(Component.m_237113_("Name Child"), button -> this.confirmName())
                .m_252987_(centerX - 100, centerY + 25, 200, 20)
                .m_253136_();
        this.m_142416_(this.confirmButton);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> this.goBack())
                .m_252987_(centerX - 100, centerY + 50, 200, 20)
                .m_253136_());

        this.m_264313_(this.nameBox);
        this.nameBox.m_93692_(true);
        // Run once after all widgets exist, because the listener only fires on edits and the
        // button must start inactive for an empty box.
        this.updateConfirmButton();
    }

    private void updateConfirmButton() {
        // Both fields stay null until setup assigns them, so an early call does nothing instead of
        // failing.
        if (this.confirmButton != null && this.nameBox != null) {
            this.confirmButton.f_93623_ = !this.nameBox.m_94155_().trim().isEmpty();
        }
    }

    private void confirmName() {
        if (this.f_96541_ == null || this.nameBox == null || this.childUUID == null) {
            return;
        }

        // Trimmed again here so padded text is never sent; for example "  Kai " is sent as "Kai".
        String name = this.nameBox.m_94155_().trim();
        if (name.isEmpty()) {
            return;
        }

        CompanionNetwork.sendToServer(new RenameCompanionChildC2S(this.childUUID, name));
        // Returns straight after sending, without waiting for any server reply.
        this.f_96541_.m_91152_(this.previousScreen);
    }

    private void goBack() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.previousScreen);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter / keypad enter confirms, escape goes back
        if ((keyCode == 257 || keyCode == 335) && this.confirmButton != null && this.confirmButton.f_93623_) {
            this.confirmName();
            return true;
        }

        if (keyCode == 256) {
            this.goBack();
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280137_(this.f_96547_, "Name Your Child", this.f_96543_ / 2, this.f_96544_ / 2 - 55, 0xFFFFFF);
        graphics.m_280137_(
                this.f_96547_,
                "This changes the Family Tree and Companion roster name.",
                this.f_96543_ / 2,
                this.f_96544_ / 2 - 38,
                0xAAAAAA
        );
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.goBack();
    }
}
