// Stand-in for Minecraft's Font (fixed 6 px per character, 9 px lines; drawing does nothing).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Sizes text by character count, so each measured width is CHAR_WIDTH times the characters, and
 * trims and wraps by that count, wrapping on newlines and on each single space.
 */
public class Font {
    static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        int[] count = {0};
        text.m_13731_((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** Word-wraps the text into lines no wider than maxWidth (a word longer than a line is cut). */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        lines.add(line(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(line(word.substring(0, perLine)));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(line(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line(line.toString()));
        }
        return lines;
    }

    private static FormattedCharSequence line(String text) {
        // Every wrapped line gets the one style Style.f_131099_, so styles in the source text are
        // lost, whereas Minecraft's line splitter keeps them.
        return FormattedCharSequence.m_13714_(text, Style.f_131099_);
    }

    public int m_272077_(Component text, float x, float y, int color, boolean dropShadow, Matrix4f matrix, MultiBufferSource buffer,
                         DisplayMode displayMode, int backgroundColor, int packedLight) {
        return (int) x + m_92852_(text);
    }

    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                         MultiBufferSource buffer, DisplayMode displayMode, int backgroundColor, int packedLight) {
        return (int) x + m_92724_(text);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
