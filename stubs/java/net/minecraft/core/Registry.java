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

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    public ResourceLocation m_7981_(T value) { return byValue.get(value); }

    public T m_7745_(ResourceLocation id) { return byId.get(id); }

    public Optional<Holder<T>> m_203636_(ResourceKey<T> id) {
        T value = byId.get(id.m_135782_());
        return value == null ? Optional.empty() : Optional.of(Holder.m_205709_(value));
    }

    @Override public Iterator<T> iterator() { return byValue.keySet().iterator(); }
}
