/*
 * Derives repeatable faction site positions from a 640-block grid. candidate accepts or rejects
 * one cell using a seed built from the level and the cell coordinates. nearestCandidate searches
 * cells in rings around a position, and isNear tests a flat 128-block box.
 */
package com.galrinor.faction;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.levelgen.Heightmap;

public final class FactionLocationSearch {
    private static final int CELL = 640;
    private FactionLocationSearch() {}
    public static BlockPos candidate(ServerLevel level, int cellX, int cellZ) {
        // The same level and cell always give the same seed, so each cell's result repeats; about
        // one cell in three passes the roll below.
        long seed = level.m_7328_() ^ (long)cellX * 341873128712L ^ (long)cellZ * 132897987541L;
        Random random = new Random(seed);
        if(random.nextInt(3) != 0) return null;
        // 320 is half of CELL, placing the candidate at the cell centre; cell (-1, 0) gives x =
        // -320.
        int x = cellX * CELL + 320;
        int z = cellZ * CELL + 320;
        BlockPos at = new BlockPos(x, level.m_5736_() + 20, z);
        // Cells within 1024 blocks of the position returned here are rejected.
        if(at.m_123331_(level.m_220360_()) < 1024D * 1024D) return null;
        if(level.m_204166_(at).m_203656_(BiomeTags.f_207603_) || level.m_204166_(at).m_203656_(BiomeTags.f_207604_) || level.m_204166_(at).m_203656_(BiomeTags.f_207605_)) return null;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos center = new BlockPos(x, y, z);
        // Rejects ground lower than 3 above the reference height used earlier, or ground with
        // fluid beneath it.
        return center.m_123342_() < level.m_5736_() + 3 || !level.m_6425_(center.m_7495_()).m_76178_() ? null : center;
    }
    public static BlockPos nearestCandidate(ServerLevel level, BlockPos from, int searchRadiusCells) {
        // floorDiv keeps negative coordinates in the right cell: x = -1 maps to cell -1, not 0.
        int cx = Math.floorDiv(from.m_123341_(), CELL), cz = Math.floorDiv(from.m_123343_(), CELL);
        BlockPos nearest = null; double distance = Double.POSITIVE_INFINITY;
        // Example: after ring 3 the bound is (1920 minus 640) squared, 1,638,400, so a best
        // squared distance below that ends the search. Returns null when no cell within
        // searchRadiusCells yields a candidate.
        for(int ring=0;ring<=searchRadiusCells;ring++) {
            for(int dx=-ring;dx<=ring;dx++) for(int dz=-ring;dz<=ring;dz++) {
                if(Math.max(Math.abs(dx),Math.abs(dz))!=ring) continue;
                BlockPos pos = candidate(level, cx+dx, cz+dz);
                if(pos==null) continue;
                double d = pos.m_123331_(from);
                if(d < distance) { nearest = pos; distance = d; }
            }
            // Stop only after a complete ring whose minimum possible distance exceeds the best found.
            if(nearest != null && (double)(ring*CELL-CELL)*(ring*CELL-CELL) > distance) break;
        }
        return nearest;
    }
    /**
     * Inclusive on both axes; height is ignored.
     */
    public static boolean isNear(BlockPos here, BlockPos target) { return Math.abs(here.m_123341_()-target.m_123341_())<=128 && Math.abs(here.m_123343_()-target.m_123343_())<=128; }
}
