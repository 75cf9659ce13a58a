// Stand-in for DragonMineZ's CuriosUtil (items worn in Curios slots; the stand-in keeps the slots itself).
package com.dragonminez.common.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CuriosUtil {
    private static final Map<UUID, Map<String, ItemStack>> SLOTS = new ConcurrentHashMap<>();

    private CuriosUtil() {}

    /** Puts a stack in an entity's curio slot (empty stack clears it). */
    public static void setStackInSlot(LivingEntity entity, String slot, ItemStack stack) {
        Map<String, ItemStack> slots = SLOTS.computeIfAbsent(entity.m_20148_(), id -> new ConcurrentHashMap<>());
        if (stack == null || stack.m_41619_()) slots.remove(slot); else slots.put(slot, stack);
    }

    /** The stack in the slot when its item id contains itemId, else the empty stack. */
    public static ItemStack getFirstStackForItem(LivingEntity entity, String slot, String itemId) {
        Map<String, ItemStack> slots = SLOTS.get(entity.m_20148_());
        ItemStack stack = slots == null ? null : slots.get(slot);
        if (stack == null || stack.m_41619_()) return ItemStack.f_41583_;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && key.m_135815_().contains(itemId) ? stack : ItemStack.f_41583_;
    }
}
