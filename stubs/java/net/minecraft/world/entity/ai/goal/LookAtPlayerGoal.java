// Stand-in for Minecraft's LookAtPlayerGoal (now and then look at the nearest entity of a class for a while).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    protected Entity f_25513_;
    protected final float f_25514_;
    protected final Class<? extends LivingEntity> f_25517_;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.f_25512_ = mob;
        this.f_25517_ = lookAtType;
        this.f_25514_ = lookDistance;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Unlike Minecraft, a current attack target is not preferred as the entity to look at, and
        // entities the mob rides with are not excluded.
        if (mob().m_217043_().m_188501_() >= 0.02F) return false;
        Entity nearest = null;
        double best = f_25514_ * f_25514_;
        for (LivingEntity e : mob().m_9236_().m_45976_(f_25517_, mob().m_20191_().m_82400_(f_25514_))) {
            double d = e.m_20280_(mob());
            if (e != mob() && d <= best) { best = d; nearest = e; }
        }
        f_25513_ = nearest;
        return nearest != null;
    }

    private Mob mob() { return f_25512_; }

    @Override
    public boolean m_8045_() {
        return f_25513_ != null && f_25513_.m_6084_() && mob().m_20280_(f_25513_) <= f_25514_ * f_25514_ && lookTime > 0;
    }

    @Override
    public void m_8056_() { lookTime = 40 + mob().m_217043_().m_188503_(40); }

    @Override
    public void m_8041_() { f_25513_ = null; }

    @Override
    public void m_8037_() {
        if (f_25513_ != null && f_25513_.m_6084_()) {
            mob().m_21563_().m_24946_(f_25513_.m_20185_(), f_25513_.m_20188_(), f_25513_.m_20189_());
            lookTime--;
        }
    }
}
