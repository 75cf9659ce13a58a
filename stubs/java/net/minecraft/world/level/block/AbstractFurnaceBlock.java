// Stand-in for Minecraft's AbstractFurnaceBlock (furnace or smoker; LIT while burning fuel).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class AbstractFurnaceBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final BooleanProperty f_48684_ = BooleanProperty.m_61465_("lit");

    protected AbstractFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(f_48684_, false);
    }
}
