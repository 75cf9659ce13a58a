// Stand-in for Minecraft's EnchantmentHelper: random enchanting from the known enchantments, kept in the stack's tag.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class EnchantmentHelper {
    /** Adds one enchantment entry {id, lvl} to the stack's list under key. */
    public static void add(ItemStack stack, String key, EnchantmentInstance instance) {
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(instance.f_44947_);
        CompoundTag tag = stack.m_41784_();
        ListTag list = tag.m_128425_(key, 9) ? tag.m_128437_(key, 10) : new ListTag();
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(id));
        entry.m_128376_("lvl", (short) instance.f_44948_);
        list.add(entry);
        tag.m_128365_(key, list);
    }

    /** Picks one enchantment (no curses unless treasure) at a level scaled by the enchanting level; books become
     *  enchanted books. With no enchantment known the stack comes back as it was. */
    public static ItemStack m_220292_(RandomSource random, ItemStack stack, int level, boolean treasure) {
        List<Enchantment> choices = new ArrayList<>();
        for (Enchantment enchantment : Enchantment.ALL) if (treasure || !enchantment.m_6589_()) choices.add(enchantment);
        if (choices.isEmpty()) return stack;
        Enchantment chosen = choices.get(random.m_188503_(choices.size()));
        int enchantLevel = Math.max(1, Math.min(chosen.m_6586_(), 1 + level / 10));
        boolean book = stack.m_150930_(Items.f_42517_);
        ItemStack result = book ? new ItemStack(Items.f_42690_) : stack;
        add(result, book ? "StoredEnchantments" : "Enchantments", new EnchantmentInstance(chosen, enchantLevel));
        return result;
    }
}
