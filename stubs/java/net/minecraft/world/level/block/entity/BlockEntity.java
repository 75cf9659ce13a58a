// Stand-in for Minecraft's BlockEntity (data attached to one block position), with Forge's capability lookup.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public class BlockEntity implements ICapabilityProvider {
    protected final BlockPos f_58858_;
    protected Level f_58857_;
    private BlockState blockState;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockPos m_58899_() { return f_58858_; }

    public void m_142339_(Level level) { this.f_58857_ = level; }

    /**
     * Does nothing here; Minecraft's setChanged marks the chunk as needing save and updates
     * comparators.
     */
    public void m_6596_() {}

    public void m_142466_(CompoundTag tag) {}

    protected void m_183515_(CompoundTag tag) {}

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return LazyOptional.empty(); }
}
