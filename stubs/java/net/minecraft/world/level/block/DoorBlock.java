// Stand-in for Minecraft's DoorBlock (a door with an OPEN state).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class DoorBlock extends Block {
    public static final BooleanProperty f_52727_ = BooleanProperty.m_61465_("open");

    public DoorBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        // Only open is declared; Minecraft's door also has facing, half, hinge and powered.
        addProperty(f_52727_, false);
    }

    public void m_153165_(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (state.m_60713_(this) && state.m_61143_(f_52727_) != open) level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
    }

    @Override
    public boolean hasCollision(BlockState state) { return !state.m_61143_(f_52727_); }
}
