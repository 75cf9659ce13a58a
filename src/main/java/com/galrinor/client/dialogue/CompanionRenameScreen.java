/*
 * Shows a dialog for renaming the companion whose UUID is passed in, with a text field filled with
 * its current name and hand-drawn Confirm and Cancel buttons. m_7856_ works out the panel origin
 * (left, top) and creates the field; it must run before drawing or clicks, which both measure from
 * that origin. Confirm sends the trimmed name to the server in a RenameOwnedCompanionC2S packet
 * and closes the screen.
 */
package com.galrinor.client.dialogue;

import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.RenameOwnedCompanionC2S;
import com.dragonminez.client.util.TextUtil;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class CompanionRenameScreen extends Screen {

    /**
     * Every blit below passes 256 by 256 as this sheet's size, so the u and v values are pixel
     * offsets into it.
     */
    private static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final int GOLD = 0xFFFBC51C;

    private final UUID companionId;
    private final String initialName;

    private EditBox companionName;
    /**
     * Top-left corner of the 340 by 170 panel, set in m_7856_ and read by the drawing code and the
     * click tests.
     */
    private int left;
    private int top;

    public CompanionRenameScreen(UUID companionId, String initialName) {
        super(Component.m_237113_("Rename Companion"));
        this.companionId = companionId;
        this.initialName = initialName;
    }

    private Component styled(String value) {
        return Component.m_237113_(value).m_130938_(style -> style.m_131150_(FONT));
    }

    @Override
    protected void m_7856_() {
        // Centres the panel, e.g. f_96543_ = 480 gives left = (480 - 340) / 2 = 70.
        this.left = (this.f_96543_ - 340) / 2;
        this.top = (this.f_96544_ - 170) / 2;

        this.companionName = new EditBox(this.f_96547_, this.left + 35, this.top + 80, 270, 20, Component.m_237113_("Companion Name"));
        this.companionName.m_94199_(24);
        this.companionName.m_94144_(this.initialName);
        this.m_142416_(this.companionName);
        this.m_264313_(this.companionName);
    }

    private void border(GuiGraphics g, int x, int y, int w, int h) {
        // Corners copy fixed 5 by 5 tiles, while each edge stretches a 1-pixel slice of the sheet
        // across w - 10 or h - 10 pixels.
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
        // The middle is tiled in pieces of at most 21 pixels between two 22-pixel caps, and the
        // last piece is cut to fit: for w = 316 the 272 pixels become twelve 21s and one 20.
        for (int cx = x + cap; cx < x + w - cap; cx += Math.min(21, x + w - cap - cx)) {
            int chunk = Math.min(21, x + w - cap - cx);
            g.m_280411_(MENU, cx, y, chunk, 23, 164.0F, 22.0F, chunk, 21, 256, 256);
        }
        g.m_280411_(MENU, x + w - cap, y, cap, 23, 227.0F, 22.0F, cap, 21, 256, 256);
        Component title = styled(label).m_6881_().m_130938_(style -> style.m_131136_(true));
        TextUtil.drawStringWithBorder(g, this.f_96547_, title, x + (w - this.f_96547_.m_92852_(title)) / 2, y + 8, GOLD, 0);
    }

    private void button(GuiGraphics g, String label, int x, int y, int w, boolean hovered) {
        // The fill sits 4 pixels inside the 24-pixel-high border drawn next, and its colour
        // changes on hover.
        g.m_280509_(x + 4, y + 4, x + w - 4, y + 20, hovered ? 0xFF18543B : 0xFF063321);
        border(g, x, y, w, 24);
        Component text = styled(label);
        TextUtil.drawStringWithBorder(g, this.f_96547_, text, x + (w - this.f_96547_.m_92852_(text)) / 2, y + 8,
                hovered ? GOLD : 0xFFF1FFF8, 0);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280509_(this.left + 3, this.top + 3, this.left + 337, this.top + 167, 0xFF002918);
        border(g, this.left, this.top, 340, 170);
        header(g, "Rename Companion", this.left + 12, this.top + 9, 316);
        // left + 170 is the panel's horizontal middle, so both lines are centred on it.
        g.m_280653_(this.f_96547_, styled("Choose a new name for your companion"), this.left + 170, this.top + 47, GOLD);
        g.m_280653_(this.f_96547_, styled("Your companion records will be updated."), this.left + 170, this.top + 61, 0xFFE7F0EB);

        // These hover rectangles must match the hit tests in m_6375_, or the highlighted button
        // and the clicked one will differ.
        button(g, "Confirm", this.left + 35, this.top + 122, 128,
                mouseX >= this.left + 35 && mouseX < this.left + 163 && mouseY >= this.top + 122 && mouseY < this.top + 146);
        button(g, "Cancel", this.left + 177, this.top + 122, 128,
                mouseX >= this.left + 177 && mouseX < this.left + 305 && mouseY >= this.top + 122 && mouseY < this.top + 146);

        // Called last so the text field added in m_7856_ is drawn on top of the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void confirm() {
        String name = this.companionName.m_94155_().trim();
        // A blank or whitespace-only name sends nothing and leaves the screen open.
        if (name.isEmpty()) return;
        CompanionNetwork.sendToServer(new RenameOwnedCompanionC2S(this.companionId, name));
        this.m_7379_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 inside the 24-pixel button row is handled, and a click in the gap between
        // x 163 and 177 falls through.
        if (button == 0 && mouseY >= this.top + 122 && mouseY < this.top + 146) {
            if (mouseX >= this.left + 35 && mouseX < this.left + 163) {
                this.confirm();
                return true;
            }
            if (mouseX >= this.left + 177 && mouseX < this.left + 305) {
                this.m_7379_();
                return true;
            }
        }
        // All other clicks, including those on the text field, go to the base class.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
