// Stand-in for Minecraft's Style (colour, bold, font of a text).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public class Style {
    public static final Style f_131099_ = new Style(null, null, null);
    private final String color;
    private final Boolean bold;
    private final ResourceLocation font;

    private Style(String color, Boolean bold, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.font = font;
    }

    /** The colour as chat JSON writes it: a format name ("gold") or "#RRGGBB". */
    String color() { return color; }

    Boolean bold() { return bold; }

    ResourceLocation font() { return font; }

    Style withColorName(String color) { return new Style(color, bold, font); }

    public Style m_178520_(int rgb) { return withColorName(String.format("#%06X", rgb & 0xFFFFFF)); }

    public Style m_131136_(Boolean bold) { return new Style(color, bold, font); }

    public Style m_131150_(ResourceLocation font) { return new Style(color, bold, font); }

    public Style m_131157_(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return f_131099_;
        if (format == ChatFormatting.BOLD) return m_131136_(true);
        return format.ordinal() <= ChatFormatting.WHITE.ordinal() ? withColorName(format.name().toLowerCase()) : this;
    }

    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, font != null ? font : parent.font);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold) && Objects.equals(s.font, font);
    }

    @Override public int hashCode() { return Objects.hash(color, bold, font); }
}
