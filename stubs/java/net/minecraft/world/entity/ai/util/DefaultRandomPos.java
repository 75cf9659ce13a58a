// Stand-in for Minecraft's DefaultRandomPos (a random spot around a mob, on the same level as its feet).
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    public static Vec3 m_148403_(PathfinderMob mob, int radius, int verticalDistance) {
        RandomSource random = mob.m_217043_();
        int dx = random.m_188503_(2 * radius + 1) - radius;
        int dz = random.m_188503_(2 * radius + 1) - radius;
        if (dx == 0 && dz == 0) return null;
        return new Vec3(Math.floor(mob.m_20185_()) + dx + 0.5, mob.m_20186_(), Math.floor(mob.m_20189_()) + dz + 0.5);
    }
}
