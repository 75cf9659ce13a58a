// Stand-in for Minecraft's BlockBehaviour (block base, with its Properties).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        MapColor mapColor = MapColor.f_283808_;

        public static Properties m_284310_() { return new Properties(); }

        public Properties m_60910_() { hasCollision = false; canOcclude = false; return this; }

        public Properties m_60955_() { canOcclude = false; return this; }

        public boolean hasCollision() { return hasCollision; }

        public boolean canOcclude() { return canOcclude; }

        public MapColor mapColor() { return mapColor; }
    }
}
