// Stand-in for Minecraft's BuiltInRegistries (item, block and entity-type registries, filled by those stand-ins).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_, new ResourceLocation("minecraft", "air"));
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_, new ResourceLocation("minecraft", "air"));
    /**
     * Not defaulted here; Minecraft's entity-type registry falls back to the pig.
     */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(Registries.f_256939_);
}
