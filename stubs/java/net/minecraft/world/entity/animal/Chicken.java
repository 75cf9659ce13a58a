// Stand-in for Minecraft's Chicken (eats seeds).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) { super(type, level); }

    @Override
    public boolean m_6898_(ItemStack stack) { return stack.m_150930_(Items.f_42404_) || stack.m_150930_(Items.f_42578_) || stack.m_150930_(Items.f_42577_) || stack.m_150930_(Items.f_42733_); }
}
