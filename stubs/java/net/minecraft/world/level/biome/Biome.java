// Stand-in for Minecraft's Biome (plain: every position of the flat world is plains).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class Biome {
    public static final Holder<Biome> PLAINS = Holder.m_205709_(new Biome());
}
