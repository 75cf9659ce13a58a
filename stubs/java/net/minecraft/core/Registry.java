// Stand-in for Minecraft's Registry: a map of ids to values, filled through register (m_122965_).
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    private final ResourceLocation defaultId;

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** A defaulted registry (items, blocks): an unknown id answers the default entry, as air for items and blocks. */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /**
     * A repeated id just overwrites the value, where Minecraft throws on a duplicate key or a
     * frozen registry.
     */
    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    public ResourceLocation m_7981_(T value) { return byValue.get(value); }

    public T m_7745_(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    /**
     * Returns a new direct holder, not Minecraft's registered reference holder.
     */
    public Optional<Holder<T>> m_203636_(ResourceKey<T> id) {
        T value = byId.get(id.m_135782_());
        return value == null ? Optional.empty() : Optional.of(Holder.m_205709_(value));
    }

    @Override public Iterator<T> iterator() { return byValue.keySet().iterator(); }
}
