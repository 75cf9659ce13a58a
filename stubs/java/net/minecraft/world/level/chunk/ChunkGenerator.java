// Stand-in for Minecraft's ChunkGenerator (plain: the flat world generates no structures).
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

public class ChunkGenerator {
    /** The nearest structure of the set; none exist in the flat world, so null. */
    @Nullable
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos from, int radius, boolean skipKnown) {
        // Minecraft would search within radius; this never finds.
        return null;
    }
}
