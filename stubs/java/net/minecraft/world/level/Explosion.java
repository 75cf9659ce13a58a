// Stand-in for Minecraft's Explosion (plain record of an explosion).
package net.minecraft.world.level;

import org.jetbrains.annotations.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final double x, y, z;
    private final float radius;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius;
    }

    @Nullable public Entity m_253049_() { return source; }

    /** The living entity behind the explosion: the source itself, or the owner of a projectile source. */
    @Nullable public LivingEntity m_252906_() {
        if (source instanceof LivingEntity living) return living;
        if (source instanceof Projectile p && p.m_19749_() instanceof LivingEntity owner) return owner;
        return null;
    }
}
