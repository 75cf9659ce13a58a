// Stand-in for Minecraft's player Inventory (36 main slots with the 9-slot hotbar first, armor, offhand).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) { this.f_35978_ = player; }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    // Adds the stack: first onto matching stacks, then into free slots; true when all of it fit.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Matching stacks are searched only in main-slot order; Minecraft tries the selected slot
        // and the offhand first, and in creative mode accepts everything.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack existing = f_35974_.get(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack) && existing.m_41613_() < existing.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), Math.min(existing.m_41741_(), m_6893_()) - existing.m_41613_());
                existing.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        while (!stack.m_41619_()) {
            int free = m_36062_();
            if (free < 0) return false;
            f_35974_.set(free, stack.m_41777_());
            stack.m_41764_(0);
        }
        return true;
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < 36) return f_35974_;
        if (slot < 40) return f_35975_;
        return f_35976_;
    }

    private int indexFor(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    @Override
    public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < m_6643_() ? listFor(slot).get(indexFor(slot)) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        if (stack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < m_6643_()) listFor(slot).set(indexFor(slot), stack);
    }

    @Override
    public void m_6596_() { }

    @Override
    public void m_6211_() {
        Collections.fill(f_35974_, ItemStack.f_41583_);
        Collections.fill(f_35975_, ItemStack.f_41583_);
        Collections.fill(f_35976_, ItemStack.f_41583_);
    }
}
