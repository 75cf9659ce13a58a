// Stand-in for Forge's InvWrapper (IItemHandler view of a vanilla Container).
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;

public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    @Override
    public int getSlots() { return inv.m_6643_(); }

    @Override
    public ItemStack getStackInSlot(int slot) { return inv.m_8020_(slot); }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack existing = inv.m_8020_(slot);
        if (!existing.m_41619_() && !ItemHandlerHelper.canItemStacksStack(stack, existing)) return stack;
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        int space = limit - existing.m_41613_();
        if (space <= 0) return stack;
        int moved = Math.min(space, stack.m_41613_());
        if (!simulate) {
            inv.m_6836_(slot, ItemHandlerHelper.copyStackWithSize(stack, existing.m_41613_() + moved));
            inv.m_6596_();
        }
        return moved >= stack.m_41613_() ? ItemStack.f_41583_ : ItemHandlerHelper.copyStackWithSize(stack, stack.m_41613_() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = inv.m_8020_(slot);
        if (amount <= 0 || existing.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(amount, existing.m_41613_());
        ItemStack result = ItemHandlerHelper.copyStackWithSize(existing, taken);
        if (!simulate) {
            int left = existing.m_41613_() - taken;
            inv.m_6836_(slot, left <= 0 ? ItemStack.f_41583_ : ItemHandlerHelper.copyStackWithSize(existing, left));
            inv.m_6596_();
        }
        return result;
    }

    @Override
    public int getSlotLimit(int slot) { return inv.m_6893_(); }

    /**
     * Always true in this stub, while Forge's InvWrapper asks the container whether the item may
     * be placed; insertItem here makes no such check either.
     */
    @Override
    public boolean isItemValid(int slot, ItemStack stack) { return true; }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        inv.m_6836_(slot, stack);
        inv.m_6596_();
    }
}
