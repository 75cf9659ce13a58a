// Stand-in for Forge's RegistryObject: a registered entry, created from its supplier at the RegisterEvent or on first get.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final IForgeRegistry<? super T> registry;
    private final Supplier<? extends T> supplier;
    private T value;
    private boolean creating;

    RegistryObject(ResourceLocation id, IForgeRegistry<? super T> registry, Supplier<? extends T> supplier) {
        this.id = id;
        this.registry = registry;
        this.supplier = supplier;
    }

    /** Creates the value and puts it in the registry, once. */
    synchronized void create() {
        if (value != null) return;
        if (creating) throw new IllegalStateException("Registry object " + id + " requested while being created");
        creating = true;
        try {
            T made = supplier.get();
            if (made == null) throw new NullPointerException("Supplier of " + id + " returned null");
            registry.register(id, made);
            value = made;
        } finally {
            creating = false;
        }
    }

    @Override
    public T get() {
        // Forge's get() throws when the entry is not yet registered; here the first get() creates
        // and registers it early.
        if (value == null) create();
        return value;
    }

    public ResourceLocation getId() { return id; }

    @SuppressWarnings("unchecked")
    public ResourceKey<T> getKey() { return ResourceKey.m_135785_((ResourceKey) registry.getRegistryKey(), id); }

    public boolean isPresent() { return value != null; }

    @Override
    public String toString() { return "RegistryObject[" + id + "]"; }
}
