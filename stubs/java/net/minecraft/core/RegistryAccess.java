// Stand-in for Minecraft's RegistryAccess (the registries by key; the built-in ones, others created empty on demand).
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    static {
        REGISTRIES.put(BuiltInRegistries.f_257033_.m_123023_(), BuiltInRegistries.f_257033_);
        REGISTRIES.put(BuiltInRegistries.f_256975_.m_123023_(), BuiltInRegistries.f_256975_);
        REGISTRIES.put(BuiltInRegistries.f_256780_.m_123023_(), BuiltInRegistries.f_256780_);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        // An unknown key gets a new empty registry, where Minecraft throws.
        return (Registry<E>) REGISTRIES.computeIfAbsent(key, k -> new Registry((ResourceKey) k));
    }
}
