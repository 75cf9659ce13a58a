// Stand-in for Minecraft's BlockState (a block with its property values).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Map<Property<?>, Comparable<?>> values() { return values; }

    public Block m_60734_() { return block; }

    public boolean m_60713_(Block other) { return block == other; }

    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(block); }

    /**
     * Only the plain air block counts here; Minecraft also counts cave air and void air.
     */
    public boolean m_60795_() { return block == Blocks.f_50016_; }

    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateWith(changed);
    }

    /**
     * Solidity is collision plus occlusion for every face, where Minecraft tests the block's
     * shape.
     */
    private boolean solidCube() { return block.hasCollision(this) && block.canOcclude(); }

    public boolean m_60804_(BlockGetter level, BlockPos pos) { return solidCube(); }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return solidCube(); }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.hasCollision(this) ? Shapes.m_83144_() : Shapes.m_83040_(); }

    public FluidState m_60819_() {
        // Water always gives a source state here, since no level is kept, unlike Minecraft's
        // flowing water.
        return block == Blocks.f_49990_ ? Fluids.f_76193_.m_76145_() : Fluids.f_76191_.m_76145_();
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) { return block.m_7898_(this, level, pos); }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) { return block.mapColor(); }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
