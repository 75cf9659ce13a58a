// Stand-in for Minecraft's ChestBlock (a chest; two chests side by side form a double chest).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block implements EntityBlock {
    public static final DirectionProperty f_51478_ = BlockStateProperties.f_61374_;
    public static final EnumProperty<ChestType> f_51479_ = EnumProperty.m_61587_("type", ChestType.class);

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        addProperty(f_51478_, Direction.NORTH);
        // Registers no waterlogged property, unlike Minecraft's ChestBlock, which has one besides
        // facing and type.
        addProperty(f_51479_, ChestType.SINGLE);
    }

    // The side the other half of a double chest stands on.
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
}
