// Stand-in for Minecraft's Sheep (shearable).
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }

    public void m_29878_(boolean sheared) { this.sheared = sheared; }
    public boolean m_6220_() { return m_6084_() && !sheared && !m_6162_(); }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the sheared flag is saved; Minecraft also stores the wool color.
        tag.m_128379_("Sheared", sheared);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        sheared = tag.m_128471_("Sheared");
    }
}
