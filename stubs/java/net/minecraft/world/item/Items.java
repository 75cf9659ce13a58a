// Stand-in for Minecraft's Items (the vanilla items the mod names), each registered under its minecraft: id in
// BuiltInRegistries.ITEM; block items point at their Blocks stand-in, food items carry their food values.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item f_41852_ = register("air", new BlockItem(Blocks.f_50016_, new Item.Properties()));
    /**
     * This is a plain Item here, though in Minecraft it is a block item that places its block; the
     * same holds for kelp, the flowers, mushrooms, pumpkin, melon, torch, string, redstone, cocoa
     * beans and the pumpkin and melon seeds.
     */
    public static final Item f_42594_ = register("cobblestone", new Item(new Item.Properties()));
    public static final Item f_41837_ = register("oak_log", new BlockItem(Blocks.f_49999_, new Item.Properties()));
    public static final Item f_41838_ = register("spruce_log", new BlockItem(Blocks.f_50000_, new Item.Properties()));
    public static final Item f_41839_ = register("birch_log", new BlockItem(Blocks.f_50001_, new Item.Properties()));
    public static final Item f_41840_ = register("jungle_log", new BlockItem(Blocks.f_50002_, new Item.Properties()));
    public static final Item f_41841_ = register("acacia_log", new BlockItem(Blocks.f_50003_, new Item.Properties()));
    public static final Item f_41842_ = register("dark_oak_log", new BlockItem(Blocks.f_50004_, new Item.Properties()));
    /**
     * Unlike the logs around it and unlike Minecraft, this log is a plain Item, so it places no
     * block.
     */
    public static final Item f_220179_ = register("mangrove_log", new Item(new Item.Properties()));
    public static final Item f_271090_ = register("cherry_log", new BlockItem(Blocks.f_271170_, new Item.Properties()));
    public static final Item f_42799_ = register("oak_sapling", new BlockItem(Blocks.f_50746_, new Item.Properties()));
    public static final Item f_42800_ = register("spruce_sapling", new BlockItem(block("spruce_sapling"), new Item.Properties()));
    public static final Item f_42801_ = register("birch_sapling", new BlockItem(block("birch_sapling"), new Item.Properties()));
    public static final Item f_41826_ = register("jungle_sapling", new BlockItem(block("jungle_sapling"), new Item.Properties()));
    public static final Item f_41827_ = register("acacia_sapling", new BlockItem(block("acacia_sapling"), new Item.Properties()));
    public static final Item f_41828_ = register("dark_oak_sapling", new BlockItem(block("dark_oak_sapling"), new Item.Properties()));
    public static final Item f_271375_ = register("cherry_sapling", new BlockItem(block("cherry_sapling"), new Item.Properties()));
    public static final Item f_41870_ = register("white_wool", new BlockItem(Blocks.f_50041_, new Item.Properties()));
    public static final Item f_41910_ = register("kelp", new Item(new Item.Properties()));
    public static final Item f_41939_ = register("dandelion", new Item(new Item.Properties()));
    public static final Item f_41940_ = register("poppy", new Item(new Item.Properties()));
    public static final Item f_41941_ = register("blue_orchid", new Item(new Item.Properties()));
    public static final Item f_41942_ = register("allium", new Item(new Item.Properties()));
    public static final Item f_41943_ = register("azure_bluet", new Item(new Item.Properties()));
    public static final Item f_41944_ = register("red_tulip", new Item(new Item.Properties()));
    public static final Item f_41945_ = register("orange_tulip", new Item(new Item.Properties()));
    public static final Item f_41946_ = register("white_tulip", new Item(new Item.Properties()));
    public static final Item f_41947_ = register("pink_tulip", new Item(new Item.Properties()));
    public static final Item f_41948_ = register("oxeye_daisy", new Item(new Item.Properties()));
    public static final Item f_41949_ = register("cornflower", new Item(new Item.Properties()));
    public static final Item f_41950_ = register("lily_of_the_valley", new Item(new Item.Properties()));
    public static final Item f_41952_ = register("brown_mushroom", new Item(new Item.Properties()));
    public static final Item f_41953_ = register("red_mushroom", new Item(new Item.Properties()));
    public static final Item f_42028_ = register("pumpkin", new Item(new Item.Properties()));
    public static final Item f_42046_ = register("melon", new Item(new Item.Properties()));
    public static final Item f_42329_ = register("torch", new Item(new Item.Properties()));
    public static final Item f_42401_ = register("string", new Item(new Item.Properties()));
    public static final Item f_42403_ = register("gunpowder", new Item(new Item.Properties()));
    public static final Item f_42404_ = register("wheat_seeds", new BlockItem(Blocks.f_50092_, new Item.Properties()));
    public static final Item f_42405_ = register("wheat", new Item(new Item.Properties()));
    public static final Item f_42408_ = register("leather_chestplate", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item f_42462_ = register("leather_leggings", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item f_42463_ = register("leather_boots", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    public static final Item f_42414_ = register("charcoal", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42419_ = register("netherite_scrap", new Item(new Item.Properties()));
    public static final Item f_151050_ = register("raw_iron", new Item(new Item.Properties()));
    public static final Item f_151052_ = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item f_151053_ = register("raw_gold", new Item(new Item.Properties()));
    /**
     * The sword and pickaxe are plain Items with only durability; in Minecraft they deal extra
     * damage and mine faster.
     */
    public static final Item f_42425_ = register("stone_sword", new Item(new Item.Properties().m_41503_(131)));
    public static final Item f_42427_ = register("stone_pickaxe", new Item(new Item.Properties().m_41503_(131)));
    public static final Item f_42450_ = register("saddle", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42451_ = register("redstone", new Item(new Item.Properties()));
    public static final Item f_42455_ = register("milk_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42485_ = register("porkchop", new Item(new Item.Properties().m_41489_(food(3, 0.3F))));
    public static final Item f_42486_ = register("cooked_porkchop", new Item(new Item.Properties().m_41489_(food(8, 0.8F))));
    public static final Item f_42501_ = register("sugar", new Item(new Item.Properties()));
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42521_ = register("egg", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42523_ = register("fishing_rod", new Item(new Item.Properties().m_41503_(64)));
    public static final Item f_42525_ = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item f_42526_ = register("cod", new Item(new Item.Properties().m_41489_(food(2, 0.1F))));
    public static final Item f_42527_ = register("salmon", new Item(new Item.Properties().m_41489_(food(2, 0.1F))));
    public static final Item f_42528_ = register("tropical_fish", new Item(new Item.Properties().m_41489_(food(1, 0.1F))));
    /**
     * No poison, hunger or nausea on eating, which Minecraft gives for pufferfish.
     */
    public static final Item f_42529_ = register("pufferfish", new Item(new Item.Properties().m_41489_(food(1, 0.1F))));
    public static final Item f_42530_ = register("cooked_cod", new Item(new Item.Properties().m_41489_(food(5, 0.6F))));
    public static final Item f_42531_ = register("cooked_salmon", new Item(new Item.Properties().m_41489_(food(6, 0.8F))));
    public static final Item f_42533_ = register("cocoa_beans", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item f_42576_ = register("dried_kelp", new Item(new Item.Properties().m_41489_(food(1, 0.3F))));
    public static final Item f_42577_ = register("pumpkin_seeds", new Item(new Item.Properties()));
    public static final Item f_42578_ = register("melon_seeds", new Item(new Item.Properties()));
    public static final Item f_42579_ = register("beef", new Item(new Item.Properties().m_41489_(food(3, 0.3F))));
    public static final Item f_42580_ = register("cooked_beef", new Item(new Item.Properties().m_41489_(food(8, 0.8F))));
    /**
     * Minecraft's chance of hunger on eating raw chicken is missing.
     */
    public static final Item f_42581_ = register("chicken", new Item(new Item.Properties().m_41489_(food(2, 0.3F))));
    public static final Item f_42582_ = register("cooked_chicken", new Item(new Item.Properties().m_41489_(food(6, 0.6F))));
    /**
     * Minecraft's likely hunger effect for rotten flesh is missing.
     */
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties().m_41489_(food(4, 0.1F))));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42585_ = register("blaze_rod", new Item(new Item.Properties()));
    /**
     * Minecraft's poison effect for spider eye is missing.
     */
    public static final Item f_42591_ = register("spider_eye", new Item(new Item.Properties().m_41489_(food(2, 0.8F))));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42619_ = register("carrot", new BlockItem(Blocks.f_50249_, new Item.Properties().m_41489_(food(3, 0.6F))));
    public static final Item f_42620_ = register("potato", new BlockItem(Blocks.f_50250_, new Item.Properties().m_41489_(food(1, 0.3F))));
    public static final Item f_42674_ = register("baked_potato", new Item(new Item.Properties().m_41489_(food(5, 0.6F))));
    public static final Item f_42677_ = register("golden_carrot", new Item(new Item.Properties().m_41489_(food(6, 1.2F))));
    public static final Item f_42656_ = register("name_tag", new Item(new Item.Properties()));
    public static final Item f_42658_ = register("mutton", new Item(new Item.Properties().m_41489_(food(2, 0.3F))));
    public static final Item f_42659_ = register("cooked_mutton", new Item(new Item.Properties().m_41489_(food(6, 0.8F))));
    public static final Item f_42690_ = register("enchanted_book", new EnchantedBookItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42692_ = register("quartz", new Item(new Item.Properties()));
    public static final Item f_42697_ = register("rabbit", new Item(new Item.Properties().m_41489_(food(3, 0.3F))));
    public static final Item f_42698_ = register("cooked_rabbit", new Item(new Item.Properties().m_41489_(food(5, 0.6F))));
    public static final Item f_42732_ = register("beetroot", new Item(new Item.Properties().m_41489_(food(1, 0.6F))));
    public static final Item f_42733_ = register("beetroot_seeds", new BlockItem(Blocks.f_50444_, new Item.Properties()));

    /**
     * Sets only nutrition and saturation. There is no meat flag, which Minecraft sets on the raw
     * and cooked meats and rotten flesh, and no fast eating, which Minecraft gives dried kelp.
     */
    private static FoodProperties food(int nutrition, float saturation) {
        return new FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation).m_38767_();
    }

    private static net.minecraft.world.level.block.Block block(String id) {
        return BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
    }

    private static Item register(String id, Item item) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation(id), item);
    }
}
