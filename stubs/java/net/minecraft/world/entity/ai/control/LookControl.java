// Stand-in for Minecraft's LookControl (turns the mob's head toward a wanted point; plain: at once).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob f_24937_;
    private boolean lookAtCooldown;
    private double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.f_24937_ = mob; }

    public void m_148051_(Entity entity) { m_24946_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_()); }
    /**
     * The two rotation limits are ignored; Minecraft turns the head by at most them each tick.
     */
    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) { m_148051_(entity); }
    public void m_24946_(double x, double y, double z) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        lookAtCooldown = true;
    }

    public void m_8128_() {
        if (!lookAtCooldown) return;
        lookAtCooldown = false;
        double dx = wantedX - f_24937_.m_20185_(), dy = wantedY - f_24937_.m_20188_(), dz = wantedZ - f_24937_.m_20189_();
        if (dx * dx + dz * dz < 1.0E-7 && Math.abs(dy) < 1.0E-7) return;
        f_24937_.m_5616_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        f_24937_.m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
