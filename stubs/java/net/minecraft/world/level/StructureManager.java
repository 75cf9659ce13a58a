// Stand-in for Minecraft's StructureManager (structures placed in a level; world generation is plain, so only placed starts exist).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final java.util.List<java.util.Map.Entry<TagKey<Structure>, StructureStart>> placed = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The start of a placed structure of the tag whose box holds the position, else the invalid start. */
    public StructureStart m_220491_(BlockPos pos, TagKey<Structure> tag) {
        // Box only; Minecraft also needs a piece at the position.
        for (var entry : placed)
            if (entry.getKey() == tag && entry.getValue().m_73603_() && entry.getValue().m_73601_().m_71051_(pos)) return entry.getValue();
        return StructureStart.f_73561_;
    }

    /** Places a structure start, as world generation would (the generator is plain and places none itself). */
    public void place(TagKey<Structure> tag, StructureStart start) { placed.add(java.util.Map.entry(tag, start)); }
}
