// Stand-in for Minecraft's StructureTemplate (a saved building: its size and blocks, read from a structure file).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class StructureTemplate {
    private final Vec3i size;
    private final List<String> palette;
    private final List<int[]> blocks;

    StructureTemplate(Vec3i size, List<String> palette, List<int[]> blocks) {
        this.size = size;
        this.palette = palette;
        this.blocks = blocks;
    }

    public Vec3i m_163801_() { return size; }

    /** Sets each block of the template (its block's default state; properties and rotation are not applied) at pos + offset. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (int[] b : blocks) {
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(palette.get(b[3])));
            if (block == null) continue;
            level.m_7731_(new BlockPos(pos.m_123341_() + b[0], pos.m_123342_() + b[1], pos.m_123343_() + b[2]), block.m_49966_(), flags);
        }
        return true;
    }
}
