// Stand-in for Minecraft's MoveControl (moves the mob straight toward a wanted position).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob f_24974_;
    private boolean hasWanted;
    private double wantedX, wantedY, wantedZ, speedModifier;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    public void m_6849_(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        hasWanted = true;
    }

    public void m_8126_() {
        if (!hasWanted) return;
        hasWanted = false;
        double dx = wantedX - f_24974_.m_20185_(), dy = wantedY - f_24974_.m_20186_(), dz = wantedZ - f_24974_.m_20189_();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 1.0E-4) return;
        double f = Math.min(1.0, speedModifier * f_24974_.m_21133_(Attributes.f_22279_) / dist);
        // The position is set directly with no collision; Minecraft sets a walking speed and lets
        // normal movement carry the mob.
        f_24974_.m_6034_(f_24974_.m_20185_() + dx * f, f_24974_.m_20186_() + dy * f, f_24974_.m_20189_() + dz * f);
    }
}
