// Stand-in for Minecraft's ChunkAccess (a chunk column).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    protected final ChunkPos pos;
    /**
     * m_6633_ hands this out mutable, unlike Minecraft.
     */
    private final Map<Structure, StructureStart> starts = new HashMap<>();

    protected ChunkAccess(ChunkPos pos) { this.pos = pos; }

    /** Structure starts in this chunk (world generation is plain, so none unless set). */
    public Map<Structure, StructureStart> m_6633_() { return starts; }
}
