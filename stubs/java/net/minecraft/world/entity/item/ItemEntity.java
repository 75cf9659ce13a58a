// Stand-in for Minecraft's ItemEntity (an item stack lying in the world; falls and rests on the ground).
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        this.m_6034_(x, y, z);
        this.item = stack;
    }

    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { this.item = stack; }
    public void m_32010_(int ticks) { this.pickupDelay = ticks; }

    @Override
    protected void m_8097_() { }

    @Override
    public void m_8119_() {
        // Items never despawn or merge here; Minecraft removes them after five minutes and merges
        // nearby equal stacks.
        m_6075_();
        if (pickupDelay > 0) pickupDelay--;
        Vec3 motion = m_20184_();
        if (!m_20068_() && !m_20096_()) motion = motion.m_82520_(0.0, -0.04, 0.0);
        if (motion.m_82556_() > 1.0E-7) {
            m_20256_(motion);
            m_6478_(MoverType.SELF, motion);
            Vec3 after = m_20184_();
            double friction = m_20096_() ? 0.588 : 0.98;
            m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction);
        }
        if (item.m_41619_()) m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Age, health, thrower and owner are not saved, unlike Minecraft.
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        pickupDelay = tag.m_128448_("PickupDelay");
        item = tag.m_128441_("Item") ? ItemStack.m_41712_(tag.m_128469_("Item")) : ItemStack.f_41583_;
        if (item.m_41619_()) m_146870_();
    }
}
