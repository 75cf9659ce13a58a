// Stand-in for Minecraft's LevelEntityGetter (a level's entity view).
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    Iterable<T> m_142273_();
}
