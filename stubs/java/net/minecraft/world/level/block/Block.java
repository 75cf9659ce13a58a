// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultState = stateWith(new LinkedHashMap<>());
    }

    /** Declares a state property with its default value (what a subclass's state definition does in the game). */
    protected final <T extends Comparable<T>> void addProperty(Property<T> property, T defaultValue) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(defaultState.values());
        values.put(property, defaultValue);
        defaultState = stateWith(values);
    }

    /** The one shared state of this block with these property values. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> {
            BlockState state = new BlockState(this, v);
            STATE_IDS.add(state);
            return state;
        });
    }

    public final BlockState m_49966_() { return defaultState; }

    public boolean hasCollision(BlockState state) { return properties.hasCollision(); }

    public boolean canOcclude() { return properties.canOcclude(); }

    public MapColor mapColor() { return properties.mapColor(); }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    @Override
    public Item m_5456_() { return Item.f_41373_.getOrDefault(this, Items.f_41852_); }

    public String m_7705_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    /** What breaking this block drops: its item, when it has one. */
    protected List<ItemStack> drops(BlockState state) {
        Item item = m_5456_();
        return item == Items.f_41852_ ? new ArrayList<>() : new ArrayList<>(List.of(new ItemStack(item)));
    }

    public static int m_49956_(BlockState state) {
        int id = STATE_IDS.indexOf(state);
        return Math.max(id, 0);
    }

    public static Block m_49814_(Item item) { return item instanceof BlockItem blockItem ? blockItem.m_40614_() : Blocks.f_50016_; }

    /**
     * Drops come only from drops(), not from loot tables as in Minecraft; level, position and
     * block entity are ignored.
     */
    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return state.m_60734_().drops(state);
    }

    /**
     * Entity and tool are ignored too, so enchantments such as Silk Touch change nothing, unlike
     * Minecraft.
     */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                           Entity entity, ItemStack tool) {
        return state.m_60734_().drops(state);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
