// Stand-in for Minecraft's PathNavigation: no path finding, the mob walks straight toward its target each tick.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    private boolean moving;
    private double targetX, targetY, targetZ, speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /**
     * Always succeeds; Minecraft returns false when no path to the point can be found.
     */
    public boolean m_26519_(double x, double y, double z, double speed) {
        targetX = x;
        targetY = y;
        targetZ = z;
        speedModifier = speed;
        moving = true;
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
    }

    public void m_26573_() { moving = false; }
    public boolean m_26571_() { return !moving; }
    public boolean m_26572_() { return moving; }
    public BlockPos m_26567_() {
        return moving ? new BlockPos((int) Math.floor(targetX), (int) Math.floor(targetY), (int) Math.floor(targetZ)) : null;
    }

    /**
     * No path is computed: the mob is moved straight at the target, through blocks, instead of
     * following a found path through the move control as Minecraft does.
     */
    public void m_7638_() {
        if (!moving) return;
        double dx = targetX - f_26494_.m_20185_(), dy = targetY - f_26494_.m_20186_(), dz = targetZ - f_26494_.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double step = Math.max(0.05, speedModifier * f_26494_.m_21133_(Attributes.f_22279_));
        double dist = Math.sqrt(horizontal * horizontal + dy * dy);
        if (horizontal < 0.5 && Math.abs(dy) < 1.0) {
            moving = false;
            return;
        }
        double f = Math.min(1.0, step / dist);
        f_26494_.m_6034_(f_26494_.m_20185_() + dx * f, f_26494_.m_20186_() + dy * f, f_26494_.m_20189_() + dz * f);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        f_26494_.m_146922_(yaw);
        f_26494_.m_5618_(yaw);
    }
}
