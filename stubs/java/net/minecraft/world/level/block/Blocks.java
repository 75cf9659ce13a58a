// Stand-in for Minecraft's Blocks (the vanilla blocks the mod names, plus the few it reaches through items/tags),
// each registered under its minecraft: id in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public class Blocks {
    /**
     * Air and water are plain blocks without collision here, not Minecraft's AirBlock and
     * LiquidBlock.
     */
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().m_60910_()));
    public static final Block f_49990_ = register("water", new Block(Properties.m_284310_().m_60910_()));
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_()), BlockTags.f_144274_);
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_()), BlockTags.f_144274_);
    public static final Block f_50093_ = register("farmland", new FarmBlock(Properties.m_284310_()));
    /**
     * Logs are plain blocks with no axis property, unlike Minecraft's rotated pillar logs.
     */
    public static final Block f_49999_ = register("oak_log", new Block(Properties.m_284310_()));
    public static final Block f_50000_ = register("spruce_log", new Block(Properties.m_284310_()));
    public static final Block f_50001_ = register("birch_log", new Block(Properties.m_284310_()));
    public static final Block f_50002_ = register("jungle_log", new Block(Properties.m_284310_()));
    public static final Block f_50003_ = register("acacia_log", new Block(Properties.m_284310_()));
    public static final Block f_50004_ = register("dark_oak_log", new Block(Properties.m_284310_()));
    public static final Block f_271170_ = register("cherry_log", new Block(Properties.m_284310_()));
    /**
     * Leaves are plain blocks with no distance, persistent or waterlogged properties, unlike
     * Minecraft's LeavesBlock.
     */
    public static final Block f_50050_ = register("oak_leaves", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50051_ = register("spruce_leaves", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50052_ = register("birch_leaves", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50053_ = register("jungle_leaves", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50054_ = register("acacia_leaves", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50055_ = register("dark_oak_leaves", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_271115_ = register("cherry_leaves", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50746_ = register("oak_sapling", new SaplingBlock(Properties.m_284310_()));
    static final Block SPRUCE_SAPLING = register("spruce_sapling", new SaplingBlock(Properties.m_284310_()));
    static final Block BIRCH_SAPLING = register("birch_sapling", new SaplingBlock(Properties.m_284310_()));
    static final Block JUNGLE_SAPLING = register("jungle_sapling", new SaplingBlock(Properties.m_284310_()));
    static final Block ACACIA_SAPLING = register("acacia_sapling", new SaplingBlock(Properties.m_284310_()));
    static final Block DARK_OAK_SAPLING = register("dark_oak_sapling", new SaplingBlock(Properties.m_284310_()));
    static final Block CHERRY_SAPLING = register("cherry_sapling", new SaplingBlock(Properties.m_284310_()));
    public static final Block f_50041_ = register("white_wool", new Block(Properties.m_284310_()));
    public static final Block f_50092_ = register("wheat", new CropBlock(Properties.m_284310_(), () -> Items.f_42405_));
    public static final Block f_50249_ = register("carrots", new CropBlock(Properties.m_284310_(), () -> Items.f_42619_));
    public static final Block f_50250_ = register("potatoes", new CropBlock(Properties.m_284310_(), () -> Items.f_42620_));
    public static final Block f_50444_ = register("beetroots", new CropBlock(Properties.m_284310_(), () -> Items.f_42732_));
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_()));
    public static final Block f_50325_ = register("trapped_chest", new ChestBlock(Properties.m_284310_()));
    public static final Block f_50618_ = register("barrel", new BarrelBlock(Properties.m_284310_()));
    public static final Block f_50094_ = register("furnace", new FurnaceBlock(Properties.m_284310_()));
    public static final Block f_50619_ = register("smoker", new SmokerBlock(Properties.m_284310_()));
    /**
     * Campfire, lectern and target are plain blocks without the state properties they have in
     * Minecraft.
     */
    public static final Block f_50683_ = register("campfire", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50624_ = register("lectern", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50716_ = register("target", new Block(Properties.m_284310_()));
    static final Block RED_BED = register("red_bed", new BedBlock(Properties.m_284310_()), BlockTags.f_13038_);
    static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.m_284310_()), BlockTags.f_13095_);
    /**
     * Fence and fire are plain blocks too, without Minecraft's fence connections or fire age.
     */
    static final Block OAK_FENCE = register("oak_fence", new Block(Properties.m_284310_().m_60955_()), BlockTags.f_13039_);
    static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(Properties.m_284310_()));
    static final Block FIRE = register("fire", new Block(Properties.m_284310_().m_60910_()), BlockTags.f_13076_);

    @SafeVarargs
    private static Block register(String id, Block block, TagKey<Block>... tags) {
        // Tag membership is bound here in code; in Minecraft, block tags are loaded from data
        // packs.
        for (TagKey<Block> tag : tags) tag.bind(block);
        return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation(id), block);
    }
}
