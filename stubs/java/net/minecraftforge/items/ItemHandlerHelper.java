// Stand-in for Forge's ItemHandlerHelper (stack comparison and stacked insertion).
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return false;
        // Forge also requires compatible capabilities, but this stub checks only item and tags.
        return ItemStack.m_150942_(a, b);
    }

    public static ItemStack copyStackWithSize(ItemStack stack, int size) {
        if (size == 0) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(size);
        return copy;
    }

    /** Inserts into slots already holding the same item first, then into empty slots; returns what is left. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.m_41619_()) return stack;
        if (!stack.m_41614_()) return insertItem(inventory, stack, simulate);
        int slots = inventory.getSlots();
        for (int i = 0; i < slots && !stack.m_41619_(); i++) {
            ItemStack inSlot = inventory.getStackInSlot(i);
            if (canItemStacksStack(inSlot, stack)) stack = inventory.insertItem(i, stack, simulate);
        }
        for (int i = 0; i < slots && !stack.m_41619_(); i++) {
            if (inventory.getStackInSlot(i).m_41619_()) stack = inventory.insertItem(i, stack, simulate);
        }
        return stack;
    }

    public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
        if (dest == null || stack.m_41619_()) return stack;
        for (int i = 0; i < dest.getSlots() && !stack.m_41619_(); i++) stack = dest.insertItem(i, stack, simulate);
        return stack;
    }
}
