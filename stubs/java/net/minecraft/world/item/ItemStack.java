// Stand-in for Minecraft's ItemStack (item, count, NBT tag).
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    private boolean emptyItem() { return item == null || item == Items.f_41852_; }

    public boolean m_41619_() { return this == f_41583_ || emptyItem() || count <= 0; }

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    public boolean m_150930_(Item other) { return m_41720_() == other; }

    public boolean m_204117_(TagKey<Item> key) { return !m_41619_() && key.contains(item); }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public void m_41764_(int count) { if (this != f_41583_) this.count = count; }

    public void m_41769_(int amount) { m_41764_(count + amount); }

    public void m_41774_(int amount) { m_41769_(-amount); }

    public int m_41741_() { return m_41720_().m_41459_(); }

    public boolean m_41614_() { return m_41720_().m_41472_(); }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }

    public CompoundTag m_41783_() { return tag; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public String m_41778_() { return m_41720_().m_5671_(this); }

    /** The custom name kept as JSON text under display.Name, else the item's name. */
    public Component m_41786_() {
        CompoundTag display = tag == null ? null : tag.m_128469_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            String json = display.m_128461_("Name");
            String text = jsonString(json, "\"text\":");
            if (text != null) return Component.m_237113_(text);
            String key = jsonString(json, "\"translate\":");
            if (key != null) return Component.m_237115_(key);
        }
        return m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        if (name == null) display.m_128473_("Name"); else display.m_128359_("Name", Component.Serializer.m_130703_(name));
        tag.m_128365_("display", display);
        return this;
    }

    private static String jsonString(String json, String field) {
        int at = json.indexOf(field);
        if (at < 0) return null;
        StringBuilder out = new StringBuilder();
        for (int i = json.indexOf('"', at + field.length()) + 1; i > 0 && i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return out.toString();
            if (c == '\\' && i + 1 < json.length()) c = json.charAt(++i);
            out.append(c);
        }
        return null;
    }

    /** Forge: whether this stack may be worn in the slot (armor in its own slot, anything else in the main hand). */
    public boolean canEquip(EquipmentSlot slot, Entity entity) {
        // Only armor gets a slot other than the main hand; in Minecraft shields go to the offhand,
        // elytra to the chest, and heads or carved pumpkins to the head.
        return m_41720_() instanceof ArmorItem armor ? armor.m_40402_() == slot : slot == EquipmentSlot.MAINHAND;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.m_41783_(), b.m_41783_());
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) {
        ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
