// Stand-in for Minecraft's FormattedCharSink (receives styled characters; false stops the stream).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int index, Style style, int codePoint);
}
