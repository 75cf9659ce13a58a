// Stand-in for Minecraft's SmokerBlockEntity (cooks food in 100 ticks, burning fuel twice as fast).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SmokerBlockEntity extends AbstractFurnaceBlockEntity {
    public SmokerBlockEntity(BlockPos pos, BlockState state) { super(pos, state, 100); }
}
