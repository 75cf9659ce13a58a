// Stand-in for Minecraft's StructureManager (structures placed in a level; plain, world generation makes none).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    public StructureStart m_220491_(BlockPos pos, TagKey<Structure> tag) { return StructureStart.f_73561_; }
}
