// Stand-in for Minecraft's FormattedCharSequence (styled characters streamed to a sink, e.g. a line from Font.split).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean m_13731_(FormattedCharSink sink);

    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.m_6411_(i, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }
}
