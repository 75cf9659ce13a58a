// Stand-in for DragonMineZ's MainItems (capsules, senzu beans, scouters, weapons, food and armor sets).
package com.dragonminez.common.init;

import com.dragonminez.common.init.armor.DbzArmorCapeItem;
import com.dragonminez.common.init.armor.DbzArmorItem;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class MainItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");

    public static final RegistryObject<Item> CAPSULE = item("capsule");
    public static final RegistryObject<Item> RED_CAPSULE = item("red_capsule");
    public static final RegistryObject<Item> GREEN_CAPSULE = item("green_capsule");
    public static final RegistryObject<Item> BLUE_CAPSULE = item("blue_capsule");
    public static final RegistryObject<Item> ORANGE_CAPSULE = item("orange_capsule");
    public static final RegistryObject<Item> PURPLE_CAPSULE = item("purple_capsule");
    public static final RegistryObject<Item> YELLOW_CAPSULE = item("yellow_capsule");
    public static final RegistryObject<Item> GETE_RED_CAPSULE = item("gete_red_capsule");
    public static final RegistryObject<Item> GETE_GREEN_CAPSULE = item("gete_green_capsule");
    public static final RegistryObject<Item> GETE_BLUE_CAPSULE = item("gete_blue_capsule");
    public static final RegistryObject<Item> GETE_ORANGE_CAPSULE = item("gete_orange_capsule");
    public static final RegistryObject<Item> GETE_PURPLE_CAPSULE = item("gete_purple_capsule");
    public static final RegistryObject<Item> GETE_YELLOW_CAPSULE = item("gete_yellow_capsule");
    public static final RegistryObject<Item> GETE_SCRAP = item("gete_scrap");
    public static final RegistryObject<Item> SENZU_BEAN = item("senzu_bean");
    public static final RegistryObject<Item> RED_SCOUTER = item("red_scouter");
    public static final RegistryObject<Item> GREEN_SCOUTER = item("green_scouter");
    public static final RegistryObject<Item> BLUE_SCOUTER = item("blue_scouter");
    public static final RegistryObject<Item> PURPLE_SCOUTER = item("purple_scouter");
    public static final RegistryObject<Item> BRAVE_SWORD = item("brave_sword");
    public static final RegistryObject<Item> KATANA_YAJIROBE = item("katana_yajirobe");
    public static final RegistryObject<Item> DINO_MEAT_COOKED = item("dino_meat_cooked");
    public static final RegistryObject<Item> POTHALA_PAIR = item("pothala_pair");
    public static final RegistryObject<Item> GREEN_POTHALA_PAIR = item("green_pothala_pair");
    public static final RegistryObject<Item> BLASTER_CANNON = item("blaster_cannon");
    public static final RegistryObject<Item> MERUS_LASER = item("merus_laser");

    /** Every armor set, by set name (items dragonminez:<set>_armor_chestplate / _leggings / _boots). */
    public static final Map<String, Map<ArmorItem.Type, RegistryObject<Item>>> ARMOR_SETS = new LinkedHashMap<>();
    private static final Set<String> CAPE_SETS = Set.of("piccolo", "beerus");

    public static final Map<ArmorItem.Type, RegistryObject<Item>> BARDOCK_DBZ_ARMOR = armor("bardock_dbz");
    public static final Map<ArmorItem.Type, RegistryObject<Item>> BARDOCK_SUPER_ARMOR = armor("bardock_super");
    public static final Map<ArmorItem.Type, RegistryObject<Item>> RADITZ_ARMOR = armor("raditz");
    public static final Map<ArmorItem.Type, RegistryObject<Item>> VEGETA_SAIYAN_ARMOR = armor("vegeta_saiyan");
    public static final Map<ArmorItem.Type, RegistryObject<Item>> VEGETA_Z_ARMOR = armor("vegeta_z");

    static {
        for (String set : new String[]{"vegeta_namek", "gine", "caulifla", "kale", "turles", "broly_super", "majin_buu",
                "wonder_majin", "mighty_majin", "majin21", "super_buu", "evil_buu", "goku", "goku_super", "goku_gt",
                "future_gohan", "tien", "fighter", "yardrat", "gohan_super", "piccolo", "demon_gi_blue", "dragon_clan",
                "warrior_clan", "beerus", "cooler_soldier"}) {
            armor(set);
        }
    }

    private MainItems() {}

    private static RegistryObject<Item> item(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties()));
    }

    private static Map<ArmorItem.Type, RegistryObject<Item>> armor(String set) {
        Map<ArmorItem.Type, RegistryObject<Item>> pieces = new EnumMap<>(ArmorItem.Type.class);
        for (ArmorItem.Type type : new ArmorItem.Type[]{ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS}) {
            String id = set + "_armor_" + type.name().toLowerCase(java.util.Locale.ROOT);
            boolean cape = type == ArmorItem.Type.CHESTPLATE && CAPE_SETS.contains(set);
            pieces.put(type, ITEMS.register(id, () -> cape
                    ? new DbzArmorCapeItem(new DbzArmorItem.Material(set), type, new Item.Properties(), set + "_armor")
                    : new DbzArmorItem(new DbzArmorItem.Material(set), type, new Item.Properties(), set + "_armor")));
        }
        Map<ArmorItem.Type, RegistryObject<Item>> view = Collections.unmodifiableMap(pieces);
        ARMOR_SETS.put(set, view);
        return view;
    }

    public static void register(IEventBus modBus) { ITEMS.register(modBus); }
}
