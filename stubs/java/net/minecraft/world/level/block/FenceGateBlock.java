// Stand-in for Minecraft's FenceGateBlock (blocks movement unless OPEN).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FenceGateBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty f_53341_ = BooleanProperty.m_61465_("open");

    public FenceGateBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        // Lacks the powered and in_wall properties of Minecraft's fence gate.
        addProperty(f_53341_, false);
    }

    @Override
    public boolean hasCollision(BlockState state) { return !state.m_61143_(f_53341_); }
}
