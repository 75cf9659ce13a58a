// Stand-in for Minecraft's FloatGoal (swim up in water; the stand-in world has no water, so it never starts).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() { return mob.m_20072_(); }

    @Override
    public void m_8037_() { mob.m_5997_(0.0, 0.04, 0.0); }
}
