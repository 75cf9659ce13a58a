// Stand-in for Minecraft's StructureStart (a generated structure; plain, world generation makes none).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;

public class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), null);
    @Nullable private final Structure structure;
    private final ChunkPos chunkPos;
    @Nullable private final BoundingBox box;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, @Nullable BoundingBox box) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.box = box;
    }

    /**
     * A box given means valid; Minecraft's start checks pieces and derives the box.
     */
    public boolean m_73603_() { return box != null; }
    public BoundingBox m_73601_() { return box; }
    public ChunkPos m_163625_() { return chunkPos; }
}
