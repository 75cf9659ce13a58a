// Stand-in for Minecraft's LevelChunk (a loaded chunk of a level).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, int x, int z) {
        super(new ChunkPos(x, z));
        this.level = level;
    }
}
