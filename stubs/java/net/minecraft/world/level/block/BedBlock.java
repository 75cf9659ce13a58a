// Stand-in for Minecraft's BedBlock (two-part bed: HEAD and FOOT, facing from foot to head).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> f_49440_ = EnumProperty.m_61587_("part", BedPart.class);

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_());
        addProperty(f_49440_, BedPart.FOOT);
    }
}
