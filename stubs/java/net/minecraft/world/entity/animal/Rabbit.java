// Stand-in for Minecraft's Rabbit (eats carrots, golden carrots and dandelions).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    public Rabbit(EntityType<? extends Rabbit> type, Level level) { super(type, level); }

    @Override
    public boolean m_6898_(ItemStack stack) { return stack.m_150930_(Items.f_42619_) || stack.m_150930_(Items.f_42677_) || stack.m_150930_(Items.f_41939_); }
}
