// Stand-in for Minecraft's DoorInteractGoal (finds a door block right next to a moving mob).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;

public abstract class DoorInteractGoal extends Goal {
    protected Mob f_25186_;
    protected BlockPos f_25190_ = BlockPos.f_121853_;
    protected boolean f_25191_;

    public DoorInteractGoal(Mob mob) { this.f_25186_ = mob; }

    @Override
    public boolean m_8036_() {
        // Only the feet and head blocks are checked; Minecraft scans the next path nodes and needs
        // a horizontal collision.
        if (f_25186_.m_21573_().m_26571_()) return false;
        BlockPos feet = f_25186_.m_20183_();
        for (BlockPos pos : new BlockPos[] { feet, feet.m_7494_() }) {
            if (f_25186_.m_9236_().m_8055_(pos).m_60734_() instanceof DoorBlock) {
                f_25190_ = pos;
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8056_() { f_25191_ = false; }
}
