// Stand-in for Forge's ForgeRegistry: an IForgeRegistry view over a vanilla Registry (shared content).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;
    private final ResourceKey<Registry<V>> key;

    @SuppressWarnings("unchecked")
    public ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
        this.key = (ResourceKey<Registry<V>>) registry.m_123023_();
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override
    public void register(ResourceLocation id, V value) {
        if (registry.m_7745_(id) != null) throw new IllegalArgumentException("Duplicate registration " + id + " in " + key);
        Registry.m_122965_(registry, id, value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) { return id != null && id.equals(registry.m_7981_(registry.m_7745_(id))); }

    @Override
    public boolean containsValue(V value) { return registry.m_7981_(value) != null; }

    @Override
    public V getValue(ResourceLocation id) { return id == null ? null : registry.m_7745_(id); }

    @Override
    public ResourceLocation getKey(V value) { return value == null ? null : registry.m_7981_(value); }

    @Override
    public Set<ResourceLocation> getKeys() {
        // This is a fresh, modifiable copy in registry order, unlike Forge's unmodifiable live
        // view of the key set.
        Set<ResourceLocation> keys = new LinkedHashSet<>();
        for (V value : registry) keys.add(registry.m_7981_(value));
        return keys;
    }

    @Override
    public Collection<V> getValues() {
        List<V> values = new ArrayList<>();
        for (V value : registry) values.add(value);
        return values;
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Map<ResourceKey<V>, V> entries = new LinkedHashMap<>();
        for (V value : registry) entries.put(ResourceKey.m_135785_(key, registry.m_7981_(value)), value);
        return entries.entrySet();
    }

    @Override
    public Iterator<V> iterator() { return getValues().iterator(); }
}
