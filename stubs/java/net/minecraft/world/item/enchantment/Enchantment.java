// Stand-in for Minecraft's Enchantment (max level, curse flag); every instance made is known to EnchantmentHelper.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;

public abstract class Enchantment {
    static final List<Enchantment> ALL = new ArrayList<>();

    protected Enchantment() { ALL.add(this); }

    public int m_6586_() { return 1; }

    public boolean m_6589_() { return false; }
}
