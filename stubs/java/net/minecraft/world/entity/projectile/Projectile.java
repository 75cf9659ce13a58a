// Stand-in for Minecraft's Projectile (an entity shot by an owner).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    /**
     * The owner is held only as a reference and never saved; Minecraft keeps its UUID and stores
     * it under Owner.
     */
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public Entity m_19749_() { return owner; }
    public void m_5602_(Entity owner) { this.owner = owner; }

    // Sends the projectile along (x, y, z) at the given speed, spread by the inaccuracy, facing its flight.
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length < 1.0E-7) return;
        double spread = 0.0172275 * inaccuracy;
        Vec3 motion = new Vec3(x / length + spread * (m_217043_().m_188500_() - m_217043_().m_188500_()), y / length + spread * (m_217043_().m_188500_() - m_217043_().m_188500_()),
                z / length + spread * (m_217043_().m_188500_() - m_217043_().m_188500_())).m_82490_(velocity);
        m_20256_(motion);
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(motion.f_82480_, horizontal)));
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }
}
