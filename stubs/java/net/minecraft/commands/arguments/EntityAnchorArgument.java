// Stand-in for Minecraft's EntityAnchorArgument.Anchor (feet or eyes of an entity, for looking at a point).
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET, EYES;

    }
}
