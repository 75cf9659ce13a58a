/*
 * Runs a cook settler as a small state machine whose progress lives in the companion's persistent
 * data, taking one step per check. Each step does the first job that applies: deliver carried
 * cooked food, empty the furnace output slot, load or fetch raw food, fuel an unlit furnace, or
 * otherwise stand at the oven. Steps that need the oven or a storage block first walk there
 * through move, which gives up after a timeout. markWorking and noWork record the WORKING and
 * RETRY times, and noWork tells the owner why the cook is idle only when a work order was pending.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Implements the looping work of a settler whose job is cook. The companion
 * uses a smoker or furnace inside a registered Kitchen, fuels it and loads raw
 * food taken from a Food Cellar or Warehouse, collects the cooked output and
 * delivers it to storage through {@link SettlementStorageRouting}. Night,
 * sleeping, follow and go-home orders pause the work.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementCookBehavior {

    /**
     * Persistent-data keys: OVEN holds a packed block position, RAW and FUEL hold the one carried
     * stack as a compound, OUTPUT holds a list of collected stacks, and NAV_TARGET and NAV_START
     * hold the current walk destination and the time it began.
     */
    private static final String OVEN = "DMZCookOven";
    private static final String RAW = "DMZCookRaw";
    private static final String FUEL = "DMZCookFuel";
    private static final String OUTPUT = "DMZCookOutput";
    private static final String WORKING = "DMZCookWorkingUntil";
    private static final String NAV_TARGET = "DMZCookNavTarget";
    private static final String NAV_START = "DMZCookNavStart";
    private static final String RETRY = "DMZCookRetryAt";
    /**
     * Compared in move against the time elapsed since NAV_START; 1200 ticks at 20 ticks per second
     * gives the 60 s in the note.
     */
    private static final long NAV_TIMEOUT = 1200L; // 60 s
    /**
     * Caps how many raw items are taken from storage in one step and how many are put into the
     * furnace in one step.
     */
    private static final int BATCH = 8;

    /** Raw foods the cook loads into the furnace input slot. */
    private static final Item[] RAW_FOODS = {
            Items.f_42579_, Items.f_42485_, Items.f_42581_, Items.f_42658_, Items.f_42697_,
            Items.f_42526_, Items.f_42527_, Items.f_42620_, Items.f_41910_
    };

    /** Fuels the cook loads into the furnace fuel slot. */
    private static final Item[] FUELS = {Items.f_42413_, Items.f_42414_};

    /**
     * Only static event handling is used, so the class is never instantiated.
     */
    private SettlementCookBehavior() {}

    /**
     * Entry point for the whole cook cycle; every branch below returns after at most one action,
     * so a full cycle spans many calls.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // A companion flagged as rescuing is left alone for its whole rescue.
        if (event.getEntity() instanceof CompanionEntity rescuer
                && rescuer.getPersistentData().m_128471_("DMZSettlementRescuing")) return;
        if (!(event.getEntity() instanceof CompanionEntity companion)) return;
        if (!(companion.m_9236_() instanceof ServerLevel level)) return;
        // Unowned companions are skipped, and the tick-count check limits the work to one step
        // every 20 ticks.
        if (companion.getOwnerUUID() == null || companion.f_19797_ % 20 != 0) return;

        CompoundTag state = companion.getPersistentData();
        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_())
                .getResident(companion.m_20148_());
        // The job is compared without regard to case, and the resident record must name this
        // companion's current owner; otherwise the working marker is dropped and nothing else
        // runs.
        if (resident == null || !"cook".equalsIgnoreCase(resident.job())
                || !resident.ownerId().equals(companion.getOwnerUUID())) {
            state.m_128473_(WORKING);
            return;
        }

        // Night, sleeping, follow and go-home orders stop cooking and clear
        // any pending navigation.
        if (level.m_46462_() || companion.m_5803_()
                || state.m_128471_("DMZSettlementFollow")
                || state.m_128471_("DMZSettlementGoHome")) {
            state.m_128473_(WORKING);
            state.m_128473_(NAV_TARGET);
            state.m_128473_(NAV_START);
            return;
        }
        // After noWork the cook waits until the RETRY time, 200 ticks later, unless the
        // DMZSettlementGoWork order is set, which skips the wait.
        if (level.m_46467_() < state.m_128454_(RETRY) && !state.m_128471_("DMZSettlementGoWork")) return;
        if (companion.isStaying()) companion.setStaying(false);

        UUID owner = companion.getOwnerUUID();
        // The cached oven is checked again on every step; if it was removed, moved out of a
        // kitchen or lies in an unloaded chunk, the nearest oven in any kitchen takes its place.
        BlockPos oven = state.m_128441_(OVEN) ? BlockPos.m_122022_(state.m_128454_(OVEN)) : null;
        if (!registeredOven(level, owner, oven)) {
            oven = findOven(companion, level, owner);
            if (oven == null) {
                state.m_128473_(OVEN);
                noWork(companion, level, "Register a Kitchen containing a loaded smoker or furnace.");
                return;
            }
            state.m_128356_(OVEN, oven.m_121878_());
        }
        // The position no longer holds a furnace block entity, so the cache is dropped and the
        // next step searches again.
        if (!(level.m_7702_(oven) instanceof AbstractFurnaceBlockEntity furnace)) {
            state.m_128473_(OVEN);
            return;
        }

        // Deliver carried cooked food before doing anything else.
        ListTag pending = state.m_128437_(OUTPUT, 10);
        if (!pending.isEmpty()) {
            SettlementStorageRouting.Destination target = SettlementStorageRouting.find(companion, level, owner, pending);
            if (target == null) {
                noWork(companion, level, "No Food Cellar has room for cooked food.");
                return;
            }
            if (!SettlementStorageAccess.canInteract(companion, level, target.pos())) {
                move(companion, level, SettlementStorageAccess.approach(level, companion, target.pos()));
                return;
            }
            Container destination = SettlementStorageAccess.container(level, target.pos());
            if (destination != null) {
                // Whatever did not fit is written back to OUTPUT, and delivery is tried again on
                // the next step; if the container lookup fails, OUTPUT is left untouched.
                ListTag leftover = SettlementStorageRouting.deposit(destination, pending, target.food());
                state.m_128365_(OUTPUT, leftover);
                markWorking(companion, level);
            }
            return;
        }

        // Remove a completed stack before loading the next ingredient.
        ItemStack cooked = furnace.m_8020_(2);
        if (!cooked.m_41619_()) {
            if (!isCooked(cooked.m_41720_())) {
                noWork(companion, level, "The Kitchen furnace output contains a non-food item.");
                return;
            }
            // Nothing leaves the furnace until the cook is within reach of it.
            if (!access(companion, level, oven)) return;
            // The whole output stack is taken at once and becomes the only entry in OUTPUT, which
            // the delivery branch above proved empty at this point.
            ItemStack finished = furnace.m_7407_(2, cooked.m_41613_());
            if (!finished.m_41619_()) {
                ListTag collected = new ListTag();
                collected.add(finished.m_41739_(new CompoundTag()));
                state.m_128365_(OUTPUT, collected);
                furnace.m_6596_();
                markWorking(companion, level);
            }
            return;
        }

        // Slot 0 is the input slot, and held is the raw stack saved under RAW, or an empty stack
        // when that key is missing.
        ItemStack input = furnace.m_8020_(0);
        ItemStack held = state.m_128425_(RAW, 10)
                ? ItemStack.m_41712_(state.m_128469_(RAW)) : ItemStack.f_41583_;
        if (!input.m_41619_() && !isRaw(input.m_41720_())) {
            noWork(companion, level, "The Kitchen furnace input contains something other than raw food.");
            return;
        }
        // The && binds tighter than ||, so this branch runs when the input slot is empty, or when
        // it is not full, matches the held item and something is held; a full or mismatched input
        // falls through to fuelling.
        if (input.m_41619_() || input.m_41613_() < input.m_41741_()
                && ItemStack.m_150942_(input, held) && !held.m_41619_()) {
            // Load carried raw food, at most one batch per step.
            if (!held.m_41619_()) {
                if (!access(companion, level, oven)) return;
                // The amount is capped by the held count, BATCH and the free room in the slot; for
                // example, 10 held with 60 of 64 already in the slot gives min(10, min(8, 4)) = 4.
                int move = Math.min(held.m_41613_(), Math.min(BATCH, input.m_41741_() - input.m_41613_()));
                if (move > 0) {
                    // An empty slot gets a new stack built from held, while an existing matching
                    // stack is grown in place and the furnace is marked changed.
                    if (input.m_41619_()) furnace.m_6836_(0, held.m_255036_(move));
                    else {
                        input.m_41769_(move);
                        furnace.m_6596_();
                    }
                    // Held shrinks by the same amount, and saveItem removes the RAW key once
                    // nothing is left.
                    held.m_41774_(move);
                    saveItem(state, RAW, held);
                    markWorking(companion, level);
                }
                return;
            }
            // Storage is visited only when the input slot is empty and nothing is carried.
            if (input.m_41619_()) {
                Supply raw = findSupply(companion, level, owner, RAW_FOODS);
                if (raw == null) {
                    noWork(companion, level, "No raw meat, fish, potatoes, or kelp found in Food Cellar or Warehouse.");
                    return;
                }
                if (!reachStorage(companion, level, raw.pos())) return;
                Container source = SettlementStorageAccess.container(level, raw.pos());
                // At most one batch is taken; a container holding 3 of the item yields 3, one
                // holding 20 yields 8, and a missing container yields 0 so nothing is saved.
                int move = source == null ? 0 : Math.min(BATCH, SettlementStorageAccess.amount(source, raw.item()));
                if (move > 0 && SettlementStorageAccess.withdraw(source, raw.item(), move)) {
                    saveItem(state, RAW, new ItemStack(raw.item(), move));
                    markWorking(companion, level);
                }
                return;
            }
        }

        // Refuel only when the furnace is unlit and its fuel slot is empty.
        boolean burning = level.m_8055_(oven).m_61138_(AbstractFurnaceBlock.f_48684_)
                && level.m_8055_(oven).m_61143_(AbstractFurnaceBlock.f_48684_);
        ItemStack fuel = furnace.m_8020_(1);
        // Fuel is handled one item at a time and only while the furnace is unlit with an empty
        // fuel slot, so a burning furnace is never topped up.
        if (!burning && fuel.m_41619_()) {
            ItemStack carried = state.m_128425_(FUEL, 10)
                    ? ItemStack.m_41712_(state.m_128469_(FUEL)) : ItemStack.f_41583_;
            if (!carried.m_41619_()) {
                if (!access(companion, level, oven)) return;
                // The fuel slot is known to be empty here, so placing a copy of the carried stack
                // loses nothing.
                furnace.m_6836_(1, carried.m_41777_());
                state.m_128473_(FUEL);
                markWorking(companion, level);
                return;
            }
            Supply coal = findSupply(companion, level, owner, FUELS);
            if (coal == null) {
                noWork(companion, level, "No coal or charcoal available to fuel the Kitchen furnace.");
                return;
            }
            if (!reachStorage(companion, level, coal.pos())) return;
            Container source = SettlementStorageAccess.container(level, coal.pos());
            // Exactly one fuel item is withdrawn and carried under FUEL until the next step puts
            // it into the furnace.
            if (source != null && SettlementStorageAccess.withdraw(source, coal.item(), 1)) {
                saveItem(state, FUEL, new ItemStack(coal.item()));
                markWorking(companion, level);
            }
            return;
        }

        // The furnace runs the cook cycle itself; the cooked item is collected
        // on a later tick.
        if (!access(companion, level, oven)) return;
        companion.m_21563_().m_24946_(oven.m_123341_() + 0.5, oven.m_123342_() + 0.5, oven.m_123343_() + 0.5);
        markWorking(companion, level);
    }

    /**
     * Identity comparison against RAW_FOODS; only items in that array count as raw.
     */
    private static boolean isRaw(Item item) {
        for (Item raw : RAW_FOODS) {
            if (raw == item) return true;
        }
        return false;
    }

    /**
     * Output items must be one of these nine; anything else in the output slot stops the cook with
     * a message instead of being collected.
     */
    private static boolean isCooked(Item item) {
        return item == Items.f_42580_ || item == Items.f_42486_ || item == Items.f_42582_
                || item == Items.f_42659_ || item == Items.f_42698_
                || item == Items.f_42530_ || item == Items.f_42531_
                || item == Items.f_42674_ || item == Items.f_42576_;
    }

    /**
     * An empty stack removes the key rather than saving it, so the compound-type checks on RAW and
     * FUEL read it as nothing carried.
     */
    private static void saveItem(CompoundTag state, String key, ItemStack item) {
        if (item.m_41619_()) state.m_128473_(key);
        else state.m_128365_(key, item.m_41739_(new CompoundTag()));
    }

    /**
     * An oven is valid only if its chunk is loaded, it is one of the two oven blocks, and it lies
     * inside some kitchen registered to this owner.
     */
    private static boolean registeredOven(ServerLevel level, UUID owner, BlockPos oven) {
        if (oven == null || !level.m_46805_(oven) || !isOven(level, oven)) return false;
        for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, "kitchen")) {
            if (contains(bounds, oven)) return true;
        }
        return false;
    }

    /**
     * Inclusive box test that treats bounds[0] as the low corner and bounds[1] as the high corner
     * on every axis.
     */
    private static boolean contains(BlockPos[] bounds, BlockPos pos) {
        return pos.m_123341_() >= bounds[0].m_123341_() && pos.m_123341_() <= bounds[1].m_123341_()
                && pos.m_123342_() >= bounds[0].m_123342_() && pos.m_123342_() <= bounds[1].m_123342_()
                && pos.m_123343_() >= bounds[0].m_123343_() && pos.m_123343_() <= bounds[1].m_123343_();
    }

    /**
     * Accepts exactly two block types as ovens.
     */
    private static boolean isOven(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60713_(Blocks.f_50619_) || level.m_8055_(pos).m_60713_(Blocks.f_50094_);
    }

    /**
     * Scans every loaded position in every kitchen of the owner and keeps the closest oven; with
     * equal distances the first one found wins because the comparison is strict.
     */
    private static BlockPos findOven(CompanionEntity companion, ServerLevel level, UUID owner) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, "kitchen")) {
            for (BlockPos pos : BlockPos.m_121940_(bounds[0], bounds[1])) {
                if (!level.m_46805_(pos) || !isOven(level, pos)) continue;
                double distance = companion.m_20183_().m_123331_(pos);
                if (distance < bestDistance) {
                    best = pos.m_7949_();
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Cellars are scanned before warehouses, and the closest container holding any listed item
     * wins; within one container the earliest item in the array is chosen, since later items at
     * the same distance are not strictly closer.
     */
    private static Supply findSupply(CompanionEntity companion, ServerLevel level, UUID owner, Item[] items) {
        Supply best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String type : new String[]{"cellar", "warehouse"}) {
            for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, type)) {
                for (BlockPos pos : BlockPos.m_121940_(bounds[0], bounds[1])) {
                    if (!level.m_46805_(pos)) continue;
                    Container inventory = SettlementStorageAccess.container(level, pos);
                    if (inventory == null) continue;
                    for (Item item : items) {
                        if (SettlementStorageAccess.amount(inventory, item) == 0) continue;
                        double distance = companion.m_20183_().m_123331_(pos);
                        if (distance < bestDistance) {
                            best = new Supply(pos.m_7949_(), item);
                            bestDistance = distance;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * When in reach, navigation is stopped and the nav keys are cleared, so the next walk starts a
     * new timeout; otherwise one movement step is taken toward an approach position.
     */
    private static boolean access(CompanionEntity companion, ServerLevel level, BlockPos oven) {
        if (SettlementStorageAccess.canInteract(companion, level, oven)) {
            companion.m_21573_().m_26573_();
            companion.getPersistentData().m_128473_(NAV_START);
            companion.getPersistentData().m_128473_(NAV_TARGET);
            return true;
        }
        move(companion, level, SettlementStorageAccess.approach(level, companion, oven));
        return false;
    }

    /**
     * Same reach-or-walk logic as access, applied to a storage block.
     */
    private static boolean reachStorage(CompanionEntity companion, ServerLevel level, BlockPos storage) {
        if (SettlementStorageAccess.canInteract(companion, level, storage)) {
            companion.m_21573_().m_26573_();
            companion.getPersistentData().m_128473_(NAV_START);
            companion.getPersistentData().m_128473_(NAV_TARGET);
            return true;
        }
        move(companion, level, SettlementStorageAccess.approach(level, companion, storage));
        return false;
    }

    /**
     * The timer restarts whenever the destination changes; for example, a walk started at time
     * 1000 toward the same target gives up at time 2200, when 1200 ticks have passed.
     */
    private static void move(CompanionEntity companion, ServerLevel level, BlockPos destination) {
        CompoundTag state = companion.getPersistentData();
        long now = level.m_46467_();
        if (!state.m_128441_(NAV_TARGET) || state.m_128454_(NAV_TARGET) != destination.m_121878_()) {
            state.m_128356_(NAV_TARGET, destination.m_121878_());
            state.m_128356_(NAV_START, now);
        }
        if (now - state.m_128454_(NAV_START) >= NAV_TIMEOUT) {
            state.m_128473_(NAV_TARGET);
            state.m_128473_(NAV_START);
            companion.m_21573_().m_26573_();
            noWork(companion, level, "Cannot reach the Kitchen or storage. Check the path and entrances.");
            return;
        }
        if (companion.isWandering()) companion.setWandering(false);
        if (companion.isStaying()) companion.setStaying(false);
        // The path is aimed at the horizontal centre of the destination block and issued again on
        // every step.
        companion.m_21573_().m_26519_(destination.m_123341_() + 0.5, destination.m_123342_(), destination.m_123343_() + 0.5, 1.0);
        markWorking(companion, level);
    }

    /**
     * Sets WORKING to 80 ticks ahead and consumes the DMZSettlementGoWork order, so a work order
     * ends with the first productive step.
     */
    private static void markWorking(CompanionEntity companion, ServerLevel level) {
        CompoundTag state = companion.getPersistentData();
        state.m_128356_(WORKING, level.m_46467_() + 80L);
        state.m_128379_("DMZSettlementGoWork", false);
        if (companion.isWandering()) companion.setWandering(false);
    }

    /**
     * Every idle reason sets RETRY 200 ticks ahead, but the owner gets a message only when
     * DMZSettlementGoWork was set, and clearing it here limits that to one message per order.
     */
    private static void noWork(CompanionEntity companion, ServerLevel level, String message) {
        CompoundTag state = companion.getPersistentData();
        state.m_128473_(WORKING);
        state.m_128356_(RETRY, level.m_46467_() + 200L);
        if (!state.m_128471_("DMZSettlementGoWork")) return;
        state.m_128379_("DMZSettlementGoWork", false);
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(companion.getOwnerUUID());
        if (owner != null) owner.m_213846_(Component.m_237113_("Cook: " + message));
    }

    /**
     * The storage position chosen by findSupply, together with the item found there.
     */
    private record Supply(BlockPos pos, Item item) {}
}
