// Stand-in for Minecraft's EditBox (a one-line text field: typing, deleting, max length, filter, responder).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean isEditable = true;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            onValueChange();
        }
    }

    public String m_94155_() {
        return this.value;
    }

    public void m_94144_(String text) {
        if (!this.filter.test(text)) return;
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        this.cursorPos = this.value.length();
        onValueChange();
    }

    public void m_94186_(boolean editable) {
        this.isEditable = editable;
    }

    private void insertText(String text) {
        String inserted = text.replace("\u00a7", "").replaceAll("[\\p{Cntrl}]", "");
        int room = this.maxLength - this.value.length();
        if (room <= 0) return;
        if (inserted.length() > room) inserted = inserted.substring(0, room);
        String next = this.value.substring(0, this.cursorPos) + inserted + this.value.substring(this.cursorPos);
        if (!this.filter.test(next)) return;
        this.value = next;
        this.cursorPos += inserted.length();
        onValueChange();
    }

    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(this.cursorPos, this.cursorPos + count));
        int to = Math.min(this.value.length(), Math.max(this.cursorPos, this.cursorPos + count));
        if (from == to) return;
        String next = this.value.substring(0, from) + this.value.substring(to);
        if (!this.filter.test(next)) return;
        this.value = next;
        this.cursorPos = from;
        onValueChange();
    }

    private void onValueChange() {
        if (this.responder != null) this.responder.accept(this.value);
    }

    private boolean canConsumeInput() {
        return this.f_93624_ && m_93696_() && this.isEditable;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only these six keys act here, with no selection or Ctrl word jumps; Minecraft also
        // handles shift selection, select-all, copy, cut, paste and whole-word deletes.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> this.cursorPos = Math.min(this.value.length(), this.cursorPos + 1);
            case 263 -> this.cursorPos = Math.max(0, this.cursorPos - 1);
            case 268 -> this.cursorPos = 0;
            case 269 -> this.cursorPos = this.value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * A click here only focuses the box, where Minecraft also moves the cursor to the clicked
     * character.
     */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_93692_(true);
    }

    /**
     * Draws nothing, unlike Minecraft, which draws the border, text, cursor and hint.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
