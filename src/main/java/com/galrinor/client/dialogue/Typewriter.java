/*
 * Reveals wrapped dialogue lines one code point per 22 ms, counting across all lines in order.
 * start counts each line's code points, update turns elapsed time into the number shown, and
 * visible cuts one line to its share. finish shows everything from then on.
 */
package com.galrinor.client.dialogue;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

final class Typewriter {
    private static final long MS_PER_CHAR = 22L;
    private List<FormattedCharSequence> lines = List.of();
    private int[] lengths = new int[0];
    private int total;
    private int shown;
    private long startedAt;
    private boolean skipped;

    void start(List<FormattedCharSequence> lines, long now) {
        this.lines = List.copyOf(lines);
        this.lengths = new int[this.lines.size()];
        this.total = 0;
        for (int i = 0; i < this.lengths.length; i++) {
            int[] count = new int[1];
            this.lines.get(i).m_13731_((index, style, codePoint) -> { count[0]++; return true; });
            this.lengths[i] = count[0];
            this.total += count[0];
        }
        this.shown = 0;
        this.startedAt = now;
        this.skipped = false;
    }

    void update(long now) {
        // 110 ms after start shows 5 code points; once skipped, later updates keep the whole text.
        this.shown = this.skipped ? this.total : (int) Math.min(this.total, Math.max(0L, now - this.startedAt) / MS_PER_CHAR);
    }

    List<FormattedCharSequence> lines() {
        return this.lines;
    }

    FormattedCharSequence visible(int line) {
        int before = 0;
        for (int i = 0; i < line; i++) before += this.lengths[i];
        int limit = Math.max(0, Math.min(this.lengths[line], this.shown - before));
        FormattedCharSequence source = this.lines.get(line);
        if (limit >= this.lengths[line]) return source;
        return sink -> {
            int[] count = new int[1];
            // Forwards only the first limit code points; returning false ends the visit there.
            return source.m_13731_((index, style, codePoint) -> count[0]++ < limit && sink.m_6411_(index, style, codePoint));
        };
    }

    boolean finished() {
        return this.shown >= this.total;
    }

    void finish() {
        this.skipped = true;
        this.shown = this.total;
    }
}
