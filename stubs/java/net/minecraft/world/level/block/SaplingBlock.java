// Stand-in for Minecraft's SaplingBlock (a sapling; stays only on dirt-like ground).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SaplingBlock extends Block {
    /**
     * Declares no stage property, unlike Minecraft's sapling.
     */
    public SaplingBlock(BlockBehaviour.Properties properties) { super(properties.m_60910_()); }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.m_8055_(pos.m_7495_());
        return below.m_204336_(BlockTags.f_144274_) || below.m_60734_() instanceof FarmBlock;
    }
}
