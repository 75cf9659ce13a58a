// Stand-in for Minecraft's CropBlock (a crop growing through AGE 0..7; drops its crop when grown).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty f_52244_ = IntegerProperty.m_61631_("age", 0, 7);
    private final Supplier<Item> crop;

    public CropBlock(BlockBehaviour.Properties properties, Supplier<Item> crop) {
        super(properties.m_60910_());
        this.crop = crop;
        addProperty(f_52244_, 0);
    }

    public BlockState m_52289_(int age) { return m_49966_().m_61124_(f_52244_, age); }

    public boolean m_52307_(BlockState state) { return state.m_61143_(f_52244_) >= 7; }

    @Override
    protected List<ItemStack> drops(BlockState state) {
        List<ItemStack> drops = new ArrayList<>();
        Item seed = m_5456_();
        if (m_52307_(state)) {
            // Fixed counts here, whereas Minecraft's loot tables give a random number of extra
            // seeds or crops.
            drops.add(new ItemStack(crop.get(), crop.get() == seed ? 3 : 1));
            if (crop.get() != seed) drops.add(new ItemStack(seed, 2));
        } else {
            drops.add(new ItemStack(seed));
        }
        return drops;
    }
}
