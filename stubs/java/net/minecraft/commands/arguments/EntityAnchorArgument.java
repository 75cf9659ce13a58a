// Stand-in for Minecraft's EntityAnchorArgument.Anchor (feet or eyes of an entity, for looking at a point).
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET, EYES;

        /** The anchor point of the entity: its position, or its position raised to eye height. */
        public Vec3 m_90377_(Entity entity) {
            Vec3 pos = entity.m_20182_();
            return this == EYES ? new Vec3(pos.f_82479_, entity.m_20188_(), pos.f_82481_) : pos;
        }
    }
}
