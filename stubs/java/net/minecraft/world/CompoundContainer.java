// Stand-in for Minecraft's CompoundContainer (two containers seen as one, e.g. a double chest).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    private boolean inFirst(int slot) { return slot < first.m_6643_(); }

    @Override
    public int m_6643_() { return first.m_6643_() + second.m_6643_(); }

    @Override
    public ItemStack m_8020_(int slot) {
        return inFirst(slot) ? first.m_8020_(slot) : second.m_8020_(slot - first.m_6643_());
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        return inFirst(slot) ? first.m_7407_(slot, amount) : second.m_7407_(slot - first.m_6643_(), amount);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (inFirst(slot)) first.m_6836_(slot, stack); else second.m_6836_(slot - first.m_6643_(), stack);
    }

    @Override
    public int m_6893_() { return first.m_6893_(); }

    @Override
    public void m_6596_() { first.m_6596_(); second.m_6596_(); }

    @Override
    public void m_6211_() { first.m_6211_(); second.m_6211_(); }

    @Override
    public void m_5856_(Player player) { first.m_5856_(player); second.m_5856_(player); }

    @Override
    public void m_5785_(Player player) { first.m_5785_(player); second.m_5785_(player); }
}
