// Stand-in for Minecraft's BlockTags (block tag keys).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_13038_ = create("beds");
    public static final TagKey<Block> f_13039_ = create("fences");
    public static final TagKey<Block> f_13076_ = create("fire");
    public static final TagKey<Block> f_13095_ = create("doors");
    public static final TagKey<Block> f_144274_ = create("dirt");

    private static TagKey<Block> create(String name) { return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name)); }
}
