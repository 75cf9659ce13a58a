/*
 * Confirmation screen for creating a child with a given partner. The Create Child button or Enter
 * sends CreateCompanionChildC2S with the partner UUID and an empty string, then returns to the
 * parent menu. Cancel, Escape and closing the screen all return to the parent without sending
 * anything.
 */
package com.galrinor.client;

import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.CreateCompanionChildC2S;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CompanionChildCreationScreen extends Screen {
    /**
     * Every exit path switches back to this screen, so the player lands in the companion menu
     * again.
     */
    private final CompanionMenuScreen parent;
    private final UUID partnerUUID;

    public CompanionChildCreationScreen(CompanionMenuScreen parent, UUID partnerUUID) {
        super(Component.m_237113_("Create Child"));
        this.parent = parent;
        this.partnerUUID = partnerUUID;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        // Two 86-pixel buttons sit 12 pixels below center, the left from centerX - 90 and the
        // right from centerX + 4, leaving an 8-pixel gap around the center.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Create Child"), button -> submit())
                .m_252987_(centerX - 90, centerY + 12, 86, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> this.f_96541_.m_91152_(this.parent))
                .m_252987_(centerX + 4, centerY + 12, 86, 20)
                .m_253136_());
    }

    private void submit() {
        // With no partner nothing is sent and the screen stays open, because the return to the
        // parent is skipped too.
        if (this.partnerUUID == null) return;
        CompanionNetwork.sendToServer(new CreateCompanionChildC2S(this.partnerUUID, ""));
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter or keypad Enter
        if (keyCode == 257 || keyCode == 335) {
            this.submit();
            return true;
        }
        // Escape
        if (keyCode == 256) {
            this.f_96541_.m_91152_(this.parent);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        // 6553599 and 14155509 are 0x63FFFF and 0xD7FEF5 in decimal, the same cyan and pale label
        // colors the character screen uses.
        graphics.m_280137_(this.f_96547_, "CREATE CHILD", centerX, centerY - 55, 6553599);
        graphics.m_280137_(this.f_96547_, "Gender is rolled at birth. You can name the child afterward.", centerX, centerY - 38, 14155509);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent, matching Cancel and Escape.
        this.f_96541_.m_91152_(this.parent);
    }
}
