// Stand-in for Minecraft's Holder (reference to a registry value).
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    default boolean m_203656_(TagKey<T> tag) { return tag.contains(m_203334_()); }

    static <T> Holder<T> m_205709_(T value) { return () -> value; }
}
