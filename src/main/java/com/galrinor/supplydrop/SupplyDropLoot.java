/*
 * Builds the random reward a player gets from a supply drop. grant always gives one TP-valued
 * emerald, one armor piece and 12 cooked dino meat, then makes independent chance rolls for
 * weapons, a capsule, a scouter and rare items, all drawn from the player's own random source.
 * Every reward goes through give, which skips empty stacks and drops what the inventory cannot
 * hold. The emerald carries TPEmeraldEvents.TP_VALUE_TAG so that class can redeem it later.
 */
package com.galrinor.supplydrop;

import com.dragonminez.common.init.MainItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SupplyDropLoot {

    private SupplyDropLoot() {
    }

    public static void grant(ServerPlayer player) {
        RandomSource random = player.m_217043_();

        give(player, randomTPEmerald(random));
        give(player, randomArmor(random));

        // Each roll draws a fresh float in [0, 1), so the odds are independent: 0.05F means about
        // 1 drop in 20 includes the sword.
        if (random.m_188501_() < 0.05F) {
            give(player, new ItemStack(MainItems.BRAVE_SWORD.get()));
        }

        if (random.m_188501_() < 0.15F) {
            give(player, new ItemStack(MainItems.KATANA_YAJIROBE.get()));
        }

        give(player, new ItemStack(MainItems.DINO_MEAT_COOKED.get(), 12));

        if (random.m_188501_() < 0.33F) {
            give(player, new ItemStack(randomCapsule(random)));
        }

        if (random.m_188501_() < 0.50F) {
            give(player, new ItemStack(randomScouter(random)));
        }

        if (random.m_188501_() < 0.01F) {
            // The pair appears in 1% of drops, then a coin flip picks the plain or the green pair,
            // about 0.5% each.
            give(player, new ItemStack(random.m_188499_() ? MainItems.POTHALA_PAIR.get() : MainItems.GREEN_POTHALA_PAIR.get()));
        }

        if (random.m_188501_() < 0.15F) {
            give(player, new ItemStack(MainItems.BLASTER_CANNON.get()));
        }

        if (random.m_188501_() < 0.01F) {
            give(player, new ItemStack(MainItems.MERUS_LASER.get()));
        }
    }

    private static ItemStack randomTPEmerald(RandomSource random) {
        // Rolls 0 to 44 give 2000 (45%), 45 to 79 give 5000 (35%), 80 to 89 give 10000 and 90 to
        // 99 give 25000 (10% each); a roll of 82 yields 10000.
        int roll = random.m_188503_(100);
        int amount;
        if (roll < 45) {
            amount = 2000;
        } else if (roll < 80) {
            amount = 5000;
        } else if (roll < 90) {
            amount = 10000;
        } else {
            amount = 25000;
        }

        ItemStack stack = new ItemStack(Items.f_42616_);
        // The integer tag holds the value that is redeemed; the custom name is only a label.
        stack.m_41784_().m_128405_(TPEmeraldEvents.TP_VALUE_TAG, amount);
        stack.m_41714_(Component.m_237113_("TP Emerald - " + formatTP(amount)));
        return stack;
    }

    private static String formatTP(int amount) {
        if (amount >= 1000) {
            // Integer division drops the remainder, so 2500 would read 2K; every tier here is a
            // whole thousand, so 25000 reads 25K TP.
            return (amount / 1000) + "K TP";
        }
        return amount + " TP";
    }

    private static ItemStack randomArmor(RandomSource random) {
        List<Item> chestplates = new ArrayList<>();
        List<Item> leggings = new ArrayList<>();
        List<Item> boots = new ArrayList<>();
        List<Item> helmets = new ArrayList<>();

        // The slot pools are rebuilt from the whole item registry on every call, keeping only
        // ArmorItems whose registry namespace is dragonminez.
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (!"dragonminez".equals(id.m_135827_())) {
                continue;
            }
            if (!(item instanceof ArmorItem armor)) {
                continue;
            }
            switch (armor.m_266204_()) {
                case CHESTPLATE -> chestplates.add(item);
                case LEGGINGS -> leggings.add(item);
                case BOOTS -> boots.add(item);
                case HELMET -> helmets.add(item);
                default -> {
                }
            }
        }

        // Slot weights are 55% chestplate, 20% leggings, 15% boots and 10% helmet; a roll of 80
        // picks boots.
        int roll = random.m_188503_(100);
        List<Item> selected;
        if (roll < 55) {
            selected = chestplates;
        } else if (roll < 75) {
            selected = leggings;
        } else if (roll < 90) {
            selected = boots;
        } else {
            selected = helmets;
        }

        // If the chosen slot has no items, any dragonminez armor piece is picked instead; if there
        // are none at all, the empty stack is returned and give ignores it.
        if (selected.isEmpty()) {
            List<Item> all = new ArrayList<>();
            all.addAll(chestplates);
            all.addAll(leggings);
            all.addAll(boots);
            all.addAll(helmets);
            if (all.isEmpty()) {
                return ItemStack.f_41583_;
            }
            selected = all;
        }

        return new ItemStack(selected.get(random.m_188503_(selected.size())));
    }

    private static Item randomCapsule(RandomSource random) {
        Item[] capsules = new Item[]{
                MainItems.RED_CAPSULE.get(),
                MainItems.PURPLE_CAPSULE.get(),
                MainItems.YELLOW_CAPSULE.get(),
                MainItems.GREEN_CAPSULE.get(),
                MainItems.ORANGE_CAPSULE.get(),
                MainItems.BLUE_CAPSULE.get(),
                MainItems.GETE_RED_CAPSULE.get(),
                MainItems.GETE_PURPLE_CAPSULE.get(),
                MainItems.GETE_YELLOW_CAPSULE.get(),
                MainItems.GETE_GREEN_CAPSULE.get(),
                MainItems.GETE_ORANGE_CAPSULE.get(),
                MainItems.GETE_BLUE_CAPSULE.get()
        };
        // Each of the twelve capsules is equally likely.
        return capsules[random.m_188503_(capsules.length)];
    }

    private static Item randomScouter(RandomSource random) {
        Item[] scouters = new Item[]{
                MainItems.RED_SCOUTER.get(),
                MainItems.BLUE_SCOUTER.get(),
                MainItems.GREEN_SCOUTER.get(),
                MainItems.PURPLE_SCOUTER.get()
        };
        return scouters[random.m_188503_(scouters.length)];
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // When the inventory cannot take the stack, the player drops it into the world, so the
        // reward is not lost.
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }
}
