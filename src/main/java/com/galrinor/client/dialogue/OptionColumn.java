/*
 * Lays out dialogue options as a scrollable column and animates them in one after another. sync
 * replaces the list, resets scroll and drag state and writes each option's availableAt, which both
 * the slide-in and click handling read. place sets the geometry and clamps scroll to the rows that
 * now fit. The mouse methods report whether they used an event, and render runs onReady once per
 * sync as soon as every option is available.
 */
package com.galrinor.client.dialogue;

import com.dragonminez.client.gui.hud.HudRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class OptionColumn {
    static final int WIDTH = 150;
    static final int ROW_HEIGHT = 20;
    /**
     * Timings in milliseconds: each row slides in over APPEAR_MS, rows start STAGGER_MS apart, and
     * a newly opened dialogue first waits OPENING_DELAY_MS.
     */
    private static final long APPEAR_MS = 160L;
    private static final long STAGGER_MS = 45L;
    private static final long OPENING_DELAY_MS = 260L;
    private final List<DialogueOption> options = new ArrayList<>();
    /**
     * Per-option hover blend, indexed like options and reallocated by sync.
     */
    private float[] hover = new float[0];
    private int x;
    private int y;
    private int height;
    private int scroll;
    private boolean dragging;
    private boolean readyFired;

    void place(int x, int y, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.scroll = Mth.m_14045_(this.scroll, 0, maxScroll());
    }

    /**
     * Writes into the passed options. With now 1000 and opening, start is 1260, so option 0
     * becomes available at 1420 and option 2 at 1510; each row's slide starts APPEAR_MS before
     * that.
     */
    void sync(List<DialogueOption> options, long now, boolean opening) {
        this.options.clear();
        this.options.addAll(options);
        this.hover = new float[options.size()];
        long start = now + (opening ? OPENING_DELAY_MS : 0L);
        for (int i = 0; i < options.size(); i++) options.get(i).availableAt = start + i * STAGGER_MS + APPEAR_MS;
        this.scroll = 0;
        this.dragging = false;
        this.readyFired = false;
    }

    List<DialogueOption> options() {
        return this.options;
    }

    /**
     * The number of whole rows that fit, at least one; height 70 gives 3.
     */
    private int visibleRows() {
        return Math.max(1, this.height / ROW_HEIGHT);
    }

    private int maxScroll() {
        return Math.max(0, this.options.size() - visibleRows());
    }

    /**
     * Only full visible rows count, so pixels below the last whole row are outside.
     */
    private boolean inside(double mouseX, double mouseY) {
        return mouseX >= this.x && mouseX < this.x + WIDTH && mouseY >= this.y && mouseY < this.y + visibleRows() * ROW_HEIGHT;
    }

    /**
     * A 6-pixel strip right of the column that is active only while there is something to scroll.
     */
    private boolean onScrollbar(double mouseX, double mouseY) {
        return maxScroll() > 0 && mouseX >= this.x + WIDTH && mouseX < this.x + WIDTH + 6
            && mouseY >= this.y && mouseY < this.y + visibleRows() * ROW_HEIGHT;
    }

    /**
     * Maps a point to an option through the scroll offset: with scroll 1, a point 45 pixels below
     * y is slot 2, option 3. Empty slots give -1.
     */
    int rowAt(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY)) return -1;
        int row = this.scroll + (int) ((mouseY - this.y) / ROW_HEIGHT);
        return row < this.options.size() ? row : -1;
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 is handled and the scrollbar is tested first. An option still appearing is
        // not run, and its click is not consumed.
        if (button != 0) return false;
        if (onScrollbar(mouseX, mouseY)) {
            this.dragging = true;
            dragTo(mouseY);
            return true;
        }
        int row = rowAt(mouseX, mouseY);
        if (row < 0) return false;
        DialogueOption option = this.options.get(row);
        if (!option.available(net.minecraft.Util.m_137550_())) return false;
        option.action.run();
        return true;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        // Moves one row per event whatever the amount; positive amounts scroll toward the top.
        if (maxScroll() == 0 || !(inside(mouseX, mouseY) || onScrollbar(mouseX, mouseY))) return false;
        this.scroll = Mth.m_14045_(this.scroll - (int) Math.signum(amount), 0, maxScroll());
        return true;
    }

    boolean mouseDragged(double mouseX, double mouseY) {
        if (!this.dragging) return false;
        dragTo(mouseY);
        return true;
    }

    boolean mouseReleased() {
        if (!this.dragging) return false;
        this.dragging = false;
        return true;
    }

    private void dragTo(double mouseY) {
        // Maps the pointer's place on the track to a row offset. With 3 rows (60 pixels) and
        // maxScroll 2, a pointer 30 pixels down gives t 0.5 and scroll 1; points past either end
        // are clamped.
        float t = (float) ((mouseY - this.y) / (visibleRows() * ROW_HEIGHT));
        this.scroll = Mth.m_14045_(Math.round(t * maxScroll()), 0, maxScroll());
    }

    void render(GuiGraphics graphics, Font font, double mouseX, double mouseY, float open, float ease, long now, String selectedId, boolean blocked, Runnable onReady) {
        int hovered = blocked ? -1 : rowAt(mouseX, mouseY);
        int rows = visibleRows();
        boolean allReady = true;
        for (int i = 0; i < this.options.size(); i++) {
            DialogueOption option = this.options.get(i);
            allReady &= option.available(now);
            // Each frame, hover moves by the fraction ease toward its target, e.g. 0 to 0.25 to
            // 0.4375 with ease 0.25. This also runs for scrolled-out rows, so they settle while
            // hidden.
            this.hover[i] += ((i == hovered && option.available(now) ? 1F : 0F) - this.hover[i]) * ease;
            int slot = i - this.scroll;
            if (slot < 0 || slot >= rows) continue;
            // The value passed to ease goes from 0 when the row's slide starts to 1 at
            // availableAt; nearly invisible rows are skipped.
            float appear = CompanionDialogueScreen.ease((now - (option.availableAt - APPEAR_MS)) / (float) APPEAR_MS) * open;
            if (appear <= 0.01F) continue;
            int rowY = this.y + slot * ROW_HEIGHT;
            // Rows slide in from 24 pixels to the right and shift up to 6 pixels left when
            // hovered.
            int rowX = this.x + Math.round((1F - appear) * 24F) - Math.round(this.hover[i] * 6F);
            boolean selected = option.id.equals(selectedId);
            int fill = selected ? 0x2B5F9E : 0x182336;
            graphics.m_280509_(rowX, rowY, rowX + WIDTH, rowY + ROW_HEIGHT - 2, HudRender.argb((0.78F + 0.2F * this.hover[i]) * appear, fill));
            graphics.m_280509_(rowX, rowY, rowX + 2, rowY + ROW_HEIGHT - 2, HudRender.argb(appear * (0.4F + 0.6F * this.hover[i]), 0xFBC51C));
            // Labels wider than 128 pixels are cut to 116 pixels plus an ellipsis; renderTooltip
            // shows the full text.
            Component label = font.m_92852_(option.label) <= WIDTH - 22 ? option.label
                : Component.m_237113_(font.m_92834_(option.label.getString(), WIDTH - 34) + "...");
            label = label.m_6881_().m_130938_(style -> style.m_131150_(CompanionDialogueScreen.FONT));
            graphics.m_280614_(font, label, rowX + 8, rowY + 5, HudRender.argb(appear, 0xF5F1FF), false);
            if (option.submenu) graphics.m_280056_(font, ">", rowX + WIDTH - 10, rowY + 5, HudRender.argb(appear, 0xFBC51C), false);
        }
        if (maxScroll() > 0) {
            int trackH = rows * ROW_HEIGHT;
            // The thumb matches the visible share, with a minimum of 10 pixels: 3 of 5 rows on a
            // 60-pixel track gives 36, and scroll 1 of 2 starts it 12 pixels down.
            int thumbH = Math.max(10, trackH * rows / this.options.size());
            int thumbY = this.y + (trackH - thumbH) * this.scroll / maxScroll();
            graphics.m_280509_(this.x + WIDTH + 2, this.y, this.x + WIDTH + 4, this.y + trackH, HudRender.argb(0.35F * open, 0xFFFFFF));
            graphics.m_280509_(this.x + WIDTH + 2, thumbY, this.x + WIDTH + 4, thumbY + thumbH, HudRender.argb(open, 0xF2F2FF));
        }
        // Only sync resets readyFired, so onReady runs once per option set; with no options it
        // runs on the first frame.
        if (allReady && !this.readyFired) {
            this.readyFired = true;
            if (onReady != null) onReady.run();
        }
    }

    /**
     * Shows the full label only for an available row whose label was truncated, pulled left so it
     * stays inside the screen width.
     */
    void renderTooltip(GuiGraphics graphics, Font font, double mouseX, double mouseY, int screenWidth, int screenHeight, long now) {
        int row = rowAt(mouseX, mouseY);
        if (row < 0 || !this.options.get(row).available(now)) return;
        Component label = this.options.get(row).label;
        if (font.m_92852_(label) <= WIDTH - 22) return;
        int tipX = Math.min((int) mouseX, screenWidth - font.m_92852_(label) - 12);
        int tipY = Math.min((int) mouseY, screenHeight - 20);
        graphics.m_280557_(font, label, tipX, tipY);
    }
}
