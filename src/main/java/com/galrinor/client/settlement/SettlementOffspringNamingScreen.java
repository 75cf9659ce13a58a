/*
 * Shows a modal-style dialog where the player names a newborn companion child and sends the name
 * to the server as RenameCompanionChildC2S through CompanionNetwork. init() centres a 340×170
 * panel and builds the text box; render() draws the panel, header and two buttons with hover
 * highlighting; mouseClicked uses the same button rectangles to confirm or close. The game keeps
 * running while it is open.
 */
package com.galrinor.client.settlement;

import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.RenameCompanionChildC2S;
import com.dragonminez.client.util.TextUtil;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class SettlementOffspringNamingScreen extends Screen {
    private static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final int GOLD = -277220;
    private final UUID childId;
    private final String initialName;
    private EditBox childName;
    private int left;
    private int top;

    public SettlementOffspringNamingScreen(UUID childId, String initialName) {
        super(Component.m_237113_("Name Your Offspring"));
        this.childId = childId;
        this.initialName = initialName;
    }

    private Component styled(String value) {
        return Component.m_237113_(value).m_130938_(style -> style.m_131150_(FONT));
    }

    @Override
    protected void m_7856_() {
        // The panel position is recomputed on each init, so resizing re-centres it and the text
        // box.
        left = (this.f_96543_ - 340) / 2;
        top = (this.f_96544_ - 170) / 2;
        childName = new EditBox(this.f_96547_, left + 35, top + 80, 270, 20, Component.m_237113_("Child Name"));
        // The name is capped at 24 characters.
        childName.m_94199_(24);
        // A placeholder name starting with "Unnamed Baby" shows an empty box instead, so the
        // player does not have to delete it.
        childName.m_94144_(initialName.startsWith("Unnamed Baby") ? "" : initialName);
        m_142416_(childName);
        m_264313_(childName);
    }

    /**
     * Draws a frame from 5-pixel corner pieces, stretching 1-pixel texture slices along each edge;
     * w and h must be at least 10 so the edge lengths are not negative.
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
     * Draws a 22-pixel cap on each side and tiles the middle in chunks of up to 21 pixels; for w =
     * 316 the middle spans 272 pixels, drawn as twelve 21-pixel chunks and a final 20-pixel chunk.
     */
    private void header(GuiGraphics g, String label, int x, int y, int w) {
        int cap = 22;
        g.m_280411_(MENU, x, y, cap, 23, 142.0F, 22.0F, cap, 21, 256, 256);
        for (int cx = x + cap; cx < x + w - cap; cx += 21) {
            int chunk = Math.min(21, x + w - cap - cx);
            g.m_280411_(MENU, cx, y, chunk, 23, 164.0F, 22.0F, chunk, 21, 256, 256);
        }
        g.m_280411_(MENU, x + w - cap, y, cap, 23, 227.0F, 22.0F, cap, 21, 256, 256);
        var text = styled(label).m_6881_().m_130938_(style -> style.m_131136_(true));
        TextUtil.drawStringWithBorder(g, this.f_96547_, text, x + (w - this.f_96547_.m_92852_(text)) / 2, y + 8, GOLD, 0x000000);
    }

    private void button(GuiGraphics g, String label, int x, int y, int w, boolean hovered) {
        g.m_280509_(x + 4, y + 4, x + w - 4, y + 20, hovered ? -15182789 : -16370911);
        border(g, x, y, w, 24);
        var text = styled(label);
        TextUtil.drawStringWithBorder(g, this.f_96547_, text, x + (w - this.f_96547_.m_92852_(text)) / 2, y + 8,
                hovered ? GOLD : -917512, 0x000000);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280509_(left + 3, top + 3, left + 337, top + 167, -16766696);
        border(g, left, top, 340, 170);
        header(g, "Name Your Offspring", left + 12, top + 9, 316);
        g.m_280653_(this.f_96547_, styled("Choose a name for your newborn"), left + 170, top + 47, GOLD);
        g.m_280653_(this.f_96547_, styled("You can rename your child later."), left + 170, top + 61, -1576725);
        // These hover rectangles must match the ones tested in the mouse click handler, or
        // highlighting and clicks will disagree.
        boolean confirm = mouseX >= left + 35 && mouseX < left + 163 && mouseY >= top + 122 && mouseY < top + 146;
        boolean later = mouseX >= left + 177 && mouseX < left + 305 && mouseY >= top + 122 && mouseY < top + 146;
        button(g, "Confirm", left + 35, top + 122, 128, confirm);
        button(g, "Later", left + 177, top + 122, 128, later);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void confirm() {
        // Surrounding whitespace is trimmed; an empty or all-blank name sends nothing and keeps
        // the screen open.
        String name = childName.m_94155_().trim();
        if (!name.isEmpty()) {
            CompanionNetwork.sendToServer(new RenameCompanionChildC2S(childId, name));
            m_7379_();
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks inside the button row are handled here; everything else goes to the
        // superclass so the text box can still take focus and clicks.
        if (button == 0 && mouseY >= top + 122 && mouseY < top + 146) {
            if (mouseX >= left + 35 && mouseX < left + 163) {
                confirm();
                return true;
            }
            if (mouseX >= left + 177 && mouseX < left + 305) {
                // "Later" closes without sending anything, leaving the child's current name as it
                // is.
                m_7379_();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game from pausing while the dialog is open.
        return false;
    }
}
