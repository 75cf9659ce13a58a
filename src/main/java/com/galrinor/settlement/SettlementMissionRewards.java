/*
 * Keeps per-world saved data for settlement missions: unclaimed reward bundles, per-settlement
 * counters and at most one active defense wave per settlement. beginDefense records a wave,
 * neutralized and tickDefense strike invaders from it, and tickDefense ends it either by expiry or
 * by clearing every invader, the latter calling grant; completeAttack calls grant directly on
 * success. grant rolls random item stacks into a reward tag that snapshot lists and claim moves
 * into the player's inventory. Each path that changes the data marks it dirty so the server writes
 * it to disk.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.supplydrop.TPEmeraldEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

public final class SettlementMissionRewards extends SavedData {
    /**
     * Name of the saved-data file in the overworld's data storage.
     */
    private static final String FILE = "galrinor_settlement_mission_rewards";
    /**
     * Reward tags in creation order, each with Id, Settlement, Owner, Type, Time and an Items
     * list; shared by all settlements and filtered when read.
     */
    private final List<CompoundTag> rewards = new ArrayList<>();
    /**
     * Counter tags keyed by settlement; each tag also carries its own Settlement UUID so load can
     * rebuild the key.
     */
    private final Map<UUID, CompoundTag> stats = new HashMap<>();
    /**
     * Active defense waves keyed by settlement, so a settlement holds only one wave at a time.
     */
    private final Map<UUID, CompoundTag> defenseWaves = new HashMap<>();

    private SettlementMissionRewards() {
    }

    /**
     * Loads the instance from the overworld's data storage, using load when the file exists and
     * the empty constructor otherwise, so every dimension shares the same data.
     */
    public static SettlementMissionRewards get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(SettlementMissionRewards::load,
                SettlementMissionRewards::new, FILE);
    }

    private static SettlementMissionRewards load(CompoundTag tag) {
        SettlementMissionRewards data = new SettlementMissionRewards();
        // Type 10 selects compound entries; a missing or differently typed list reads as empty, so
        // a save without a section still loads.
        ListTag result = tag.m_128437_("Rewards", 10);
        for (int i = 0; i < result.size(); i++) {
            data.rewards.add(result.m_128728_(i).m_6426_());
        }
        ListTag stats = tag.m_128437_("Stats", 10);
        for (int i = 0; i < stats.size(); i++) {
            CompoundTag stat = stats.m_128728_(i);
            // Entries without a Settlement UUID are dropped because the map needs it as the key.
            if (stat.m_128403_("Settlement")) {
                data.stats.put(stat.m_128342_("Settlement"), stat.m_6426_());
            }
        }
        ListTag defenses = tag.m_128437_("DefenseWaves", 10);
        for (int i = 0; i < defenses.size(); i++) {
            CompoundTag defense = defenses.m_128728_(i);
            if (defense.m_128403_("Settlement")) {
                data.defenseWaves.put(defense.m_128342_("Settlement"), defense.m_6426_());
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag result = new ListTag();
        for (CompoundTag reward : rewards) {
            result.add(reward.m_6426_());
        }
        tag.m_128365_("Rewards", result);
        ListTag stats = new ListTag();
        for (CompoundTag stat : this.stats.values()) {
            stats.add(stat.m_6426_());
        }
        tag.m_128365_("Stats", stats);
        ListTag defenses = new ListTag();
        for (CompoundTag defense : defenseWaves.values()) {
            defenses.add(defense.m_6426_());
        }
        tag.m_128365_("DefenseWaves", defenses);
        return tag;
    }

    private CompoundTag counters(UUID settlement) {
        // Creates an empty counter tag on first use and stamps Settlement into it so the save and
        // load round trip stays keyed; snapshot also calls this, so viewing a settlement adds an
        // empty entry.
        return stats.computeIfAbsent(settlement, id -> {
            CompoundTag stat = new CompoundTag();
            stat.m_128362_("Settlement", id);
            return stat;
        });
    }

    private void increment(UUID settlement, String key) {
        CompoundTag stat = counters(settlement);
        // A missing key reads as 0, so the first increment stores 1.
        stat.m_128405_(key, stat.m_128451_(key) + 1);
        m_77762_();
    }

    public boolean activeDefense(UUID settlement) {
        return defenseWaves.containsKey(settlement);
    }

    public void beginDefense(UUID settlement, UUID owner, ServerLevel level,
                             BlockPos centre, List<UUID> invaders) {
        // A second wave for the same settlement, or a wave with no invaders, is ignored, so
        // TotalDefenses counts only waves actually started.
        if (activeDefense(settlement) || invaders.isEmpty()) {
            return;
        }
        CompoundTag defense = new CompoundTag();
        defense.m_128362_("Settlement", settlement);
        defense.m_128362_("Owner", owner);
        defense.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        // The centre is packed into one long and unpacked with the matching decoder in
        // tickDefense.
        defense.m_128356_("Center", centre.m_121878_());
        // The wave lasts 20 ticks per second times 380 seconds, 7,600 game ticks; started at game
        // time 1,000 it expires at 8,600.
        defense.m_128356_("Expires", level.m_46467_() + 20L * 380L);
        ListTag remaining = new ListTag();
        for (UUID invader : invaders) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", invader);
            remaining.add(tag);
        }
        defense.m_128365_("Remaining", remaining);
        defenseWaves.put(settlement, defense);
        increment(settlement, "TotalDefenses");
    }

    public void neutralized(ServerLevel level, UUID invader, UUID settlement) {
        CompoundTag defense = defenseWaves.get(settlement);
        if (defense == null || !defense.m_128461_("Dimension")
                .equals(level.m_46472_().m_135782_().toString())) {
            return;
        }
        // The returned list is the one held inside the wave tag, so removing from it edits the
        // stored wave directly.
        ListTag remaining = defense.m_128437_("Remaining", 10);
        // Walks backwards so a removal does not shift entries still to be checked; every entry
        // with a matching id is removed, duplicates included.
        for (int i = remaining.size() - 1; i >= 0; i--) {
            if (remaining.m_128728_(i).m_128403_("Id")
                    && remaining.m_128728_(i).m_128342_("Id").equals(invader)) {
                remaining.remove(i);
                m_77762_();
            }
        }
    }

    public void tickDefense(ServerPlayer player, UUID settlement, ServerLevel level) {
        CompoundTag defense = defenseWaves.get(settlement);
        // Only the wave's owner advances it, and only while in the wave's dimension with its
        // centre loaded, so a wave in an unloaded area neither expires nor completes.
        if (defense == null || !defense.m_128342_("Owner").equals(player.m_20148_())) {
            return;
        }
        if (!defense.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) {
            return;
        }
        BlockPos centre = BlockPos.m_122022_(defense.m_128454_("Center"));
        if (!level.m_46805_(centre)) {
            return;
        }
        // Expiry is checked before invaders, so a wave whose last invader falls on the expiry tick
        // still fails: Completed rises but Succeeded does not.
        if (level.m_46467_() >= defense.m_128454_("Expires")) {
            defenseWaves.remove(settlement);
            increment(settlement, "Completed");
            player.m_213846_(Component.m_237113_(
                    "Settlement defense failed or expired. No rewards awarded."));
            return;
        }
        ListTag remaining = defense.m_128437_("Remaining", 10);
        for (int i = remaining.size() - 1; i >= 0; i--) {
            UUID id = remaining.m_128728_(i).m_128342_("Id");
            // An invader whose entity is not loaded or is not a CompanionEntity stays listed; only
            // a loaded companion that is not alive, flagged dead or knocked out is struck off
            // here, while neutralized removes by id.
            Entity entity = level.m_8791_(id);
            if (entity instanceof CompanionEntity invader
                    && (!invader.m_6084_() || invader.isCompanionDead()
                    || invader.isKnockedOut())) {
                remaining.remove(i);
                m_77762_();
            }
        }
        // Success needs every invader gone, whether removed by this loop or by earlier neutralized
        // calls.
        if (!remaining.isEmpty()) {
            return;
        }
        defenseWaves.remove(settlement);
        increment(settlement, "Completed");
        increment(settlement, "Succeeded");
        grant(settlement, player.m_20148_(), "Defense", level);
        player.m_213846_(Component.m_237113_(
                "Settlement defense successful! Rewards are waiting under "
                        + "Settlement Menu > Rewards."));
    }

    public void completeAttack(ServerPlayer player, UUID settlement, boolean success) {
        // Attacks count a start and a completion in the same call, and only success adds a reward.
        increment(settlement, "TotalAttacks");
        increment(settlement, "Completed");
        if (success) {
            increment(settlement, "Succeeded");
            grant(settlement, player.m_20148_(), "Attack", player.m_284548_());
        }
    }

    /**
     * Looks up an item in the dragonminez namespace; when it is unregistered or resolves to air
     * the empty stack is returned, which grant later drops.
     */
    private static ItemStack dmz(String path, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(
                ResourceLocation.fromNamespaceAndPath("dragonminez", path));
        return item == null || item == Items.f_41852_ ? ItemStack.f_41583_
                : new ItemStack(item, count);
    }

    private void grant(UUID settlement, UUID owner, String source, ServerLevel level) {
        List<ItemStack> items = new ArrayList<>();
        items.add(dmz("capsule", 2));
        // A bound of 5 yields 0 to 4, so this stack holds 1 to 5 items; the next one holds 1 to 3.
        items.add(new ItemStack(Items.f_42415_, 1 + level.f_46441_.m_188503_(5)));
        items.add(new ItemStack(Items.f_42616_, 1 + level.f_46441_.m_188503_(3)));
        // Each optional drop makes its own float roll in [0, 1): 30% for one of six armour pieces,
        // 25% for 5 to 7 scrap, 2% for the pair.
        if (level.f_46441_.m_188501_() < 0.30f) {
            String[] armour = {"vegeta_saiyan_armor_chestplate",
                    "raditz_armor_chestplate", "gine_armor_chestplate",
                    "bardock_dbz_armor_chestplate", "goku_armor_chestplate",
                    "piccolo_armor_chestplate"};
            items.add(dmz(armour[level.f_46441_.m_188503_(armour.length)], 1));
        }
        if (level.f_46441_.m_188501_() < 0.25f) {
            items.add(dmz("gete_scrap", 5 + level.f_46441_.m_188503_(3)));
        }
        if (level.f_46441_.m_188501_() < 0.02f) {
            items.add(dmz("pothala_pair", 1));
        }
        // One roll picks at most one emerald tier: below 0.05 gives 25,000, 0.05 to 0.20 gives
        // 10,000, 0.20 to 0.50 gives 5,000 and 0.50 or more gives none; a roll of 0.12 yields the
        // 10,000 emerald.
        float emeraldChance = level.f_46441_.m_188501_();
        if (emeraldChance < 0.05f) {
            items.add(TPEmeraldEvents.createEmerald(25_000));
        } else if (emeraldChance < 0.20f) {
            items.add(TPEmeraldEvents.createEmerald(10_000));
        } else if (emeraldChance < 0.50f) {
            items.add(TPEmeraldEvents.createEmerald(5_000));
        }
        CompoundTag reward = new CompoundTag();
        // A random id lets claim target this bundle alone.
        reward.m_128362_("Id", UUID.randomUUID());
        reward.m_128362_("Settlement", settlement);
        reward.m_128362_("Owner", owner);
        reward.m_128359_("Type", source);
        reward.m_128356_("Time", level.m_46467_());
        ListTag stacks = new ListTag();
        for (ItemStack item : items) {
            // Empty stacks from unregistered items are skipped, so Items may hold fewer entries
            // than were rolled.
            if (!item.m_41619_()) {
                stacks.add(item.m_41739_(new CompoundTag()));
            }
        }
        reward.m_128365_("Items", stacks);
        rewards.add(reward);
        m_77762_();
    }

    /**
     * Returns copies of the counters and of this owner's rewards for this settlement, under
     * MissionStats and MissionRewards.
     */
    public CompoundTag snapshot(UUID settlement, UUID owner) {
        CompoundTag result = new CompoundTag();
        CompoundTag stats = counters(settlement);
        result.m_128365_("MissionStats", stats.m_6426_());
        ListTag list = new ListTag();
        for (CompoundTag reward : rewards) {
            if (reward.m_128342_("Settlement").equals(settlement)
                    && reward.m_128342_("Owner").equals(owner)) {
                list.add(reward.m_6426_());
            }
        }
        result.m_128365_("MissionRewards", list);
        return result;
    }

    /**
     * Moves matching rewards into the player's inventory and returns the number of items moved; a
     * null rewardId claims every reward of this settlement and player.
     */
    public int claim(ServerPlayer player, UUID settlement, UUID rewardId) {
        int claimed = 0;
        // Runs backwards so a fully claimed reward can be removed without skipping the next one.
        for (int i = rewards.size() - 1; i >= 0; i--) {
            CompoundTag reward = rewards.get(i);
            if (!reward.m_128342_("Settlement").equals(settlement)
                    || !reward.m_128342_("Owner").equals(player.m_20148_())
                    || rewardId != null
                    && !reward.m_128342_("Id").equals(rewardId)) {
                continue;
            }
            ListTag stacks = reward.m_128437_("Items", 10);
            // Stacks that did not fit into the inventory stay in the reward
            ListTag leftovers = new ListTag();
            for (int slot = 0; slot < stacks.size(); slot++) {
                ItemStack stack = ItemStack.m_41712_(stacks.m_128728_(slot));
                int original = stack.m_41613_();
                if (!stack.m_41619_()) {
                    // Adding shrinks the stack by what fit, so the drop in count is the amount
                    // moved: 7 offered with room for 4 adds 4 to claimed and leaves 3 in the
                    // reward.
                    player.m_150109_().m_36054_(stack);
                }
                claimed += Math.max(0, original - stack.m_41613_());
                if (!stack.m_41619_()) {
                    leftovers.add(stack.m_41739_(new CompoundTag()));
                }
            }
            // The reward is deleted once all its stacks were taken; the data is marked dirty for
            // each matching reward even when nothing fit.
            if (leftovers.isEmpty()) {
                rewards.remove(i);
            } else {
                reward.m_128365_("Items", leftovers);
            }
            m_77762_();
        }
        // Pushes the inventory changes to the client once all rewards are handled.
        player.f_36095_.m_38946_();
        return claimed;
    }
}
