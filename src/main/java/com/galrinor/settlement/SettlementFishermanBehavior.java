/*
 * Runs a job routine for owned companions whose settlement resident record names them a fisherman,
 * driven by the living-tick event once every 20 ticks. Each pass first delivers carried catches
 * when enough have piled up. It then finds or rechecks a bank block beside surface water inside
 * the owner's fishing areas, walks there, and runs a timed cast that ends in a catch. All progress
 * lives in the companion's persistent data under the keys below, so passes share state only
 * through that tag.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Settlement fisherman routine.
 *
 * <p>The fisherman stands on a bank next to water inside a registered fishing
 * area, simulates casts and catches, and delivers the catches to settlement
 * storage.</p>
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementFishermanBehavior {
    /**
     * Persistent-data keys. SPOT, WATER and NAV_TARGET hold positions packed into a long, ITEMS
     * holds a list of saved item stacks, and SKIPPED holds banks that could not be reached so the
     * search avoids them.
     */
    private static final String SPOT = "DMZFishermanSpot";
    private static final String WATER = "DMZFishermanWater";
    private static final String CAST_AT = "DMZFishermanCastAt";
    private static final String CAST_TIME = "DMZFishermanCastTime";
    private static final String ITEMS = "DMZFishermanItems";
    private static final String ROD = "DMZFishermanRod";
    private static final String PREVIOUS_HAND = "DMZFishermanPreviousHand";
    private static final String WORKING_UNTIL = "DMZFishermanWorkingUntil";
    private static final String NAV_STARTED = "DMZFishermanNavStarted";
    private static final String NAV_TARGET = "DMZFishermanNavTarget";
    private static final String SKIPPED = "DMZFishermanSkipped";

    /**
     * Ticks of game time allowed to reach one destination before navigate gives up; the clock
     * restarts whenever the target changes.
     */
    private static final long NAVIGATION_TIMEOUT = 1200L;
    /**
     * Total carried item count that triggers a delivery trip, summed over all stacks; for example,
     * four single items in separate stacks reach it.
     */
    private static final int DELIVERY_COUNT = 4;
    /**
     * Cap on carried stacks. At this size delivery is tried even below DELIVERY_COUNT, and later
     * catches that cannot merge are dropped on the ground.
     */
    private static final int MAX_CARRY_STACKS = 12;

    private SettlementFishermanBehavior() {
    }

    /**
     * Fires for every living entity but acts only on companions, and only on ticks where the
     * companion's own tick counter is a multiple of 20, so all timing below advances in 20-tick
     * steps.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // A companion flagged as rescuing is left alone so this routine does not compete with it.
        if (event.getEntity() instanceof CompanionEntity rescuer
                && rescuer.getPersistentData().m_128471_("DMZSettlementRescuing")) {
            return;
        }
        if (!(event.getEntity() instanceof CompanionEntity companion)
                || !(companion.m_9236_() instanceof ServerLevel level)
                || (companion.getOwnerUUID() == null) || (companion.f_19797_ % 20 != 0)) {
            return;
        }
        CompoundTag state = companion.getPersistentData();
        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_())
                .getResident(companion.m_20148_());
        // If the resident is gone or has another job, any leftover cast is undone so the saved
        // hand item is restored, and the working marker is dropped.
        if (resident == null || !"fisherman".equalsIgnoreCase(resident.job())) {
            if (state.m_128471_(ROD)) {
                stopCasting(companion);
            }
            state.m_128473_(WORKING_UNTIL);
            return;
        }
        // The resident record must belong to the companion's owner; otherwise nothing is touched,
        // including an active cast.
        if (!resident.ownerId().equals(companion.getOwnerUUID())) {
            return;
        }

        // Night, sleep, follow and go-home orders end any active cast and
        // workplace navigation.
        if (level.m_46462_()
                || companion.m_5803_()
                || state.m_128471_("DMZSettlementFollow")
                || state.m_128471_("DMZSettlementGoHome")) {
            stopCasting(companion);
            state.m_128473_(WORKING_UNTIL);
            state.m_128473_(NAV_STARTED);
            state.m_128473_(NAV_TARGET);
            return;
        }
        if (companion.isStaying()) companion.setStaying(false);
        // After noWork the routine idles until the retry time, unless a go-work order is set,
        // which bypasses the wait.
        if (level.m_46467_() < state.m_128454_("DMZFishermanRetryAt")
                && !state.m_128471_("DMZSettlementGoWork")) return;

        UUID owner = companion.getOwnerUUID();
        ListTag caught = state.m_128437_(ITEMS, 10);
        // Example: catches merged into three stacks totalling five items trigger delivery, and so
        // do twelve stacks of any size.
        if (count(caught) >= DELIVERY_COUNT || caught.size() >= MAX_CARRY_STACKS) {
            SettlementStorageRouting.Destination delivery =
                    SettlementStorageRouting.find(companion, level, owner, caught);
            // A null destination means no storage was found for these items, so fishing goes on
            // until the stack cap is reached.
            if (delivery != null) {
                stopCasting(companion);
                // When storage is out of reach, the companion walks toward an approach point and
                // retries next pass; navigate's timeout applies to this trip, and its return value
                // is ignored here.
                if (!SettlementStorageAccess.canInteract(companion, level, delivery.pos())) {
                    navigate(companion, level, SettlementStorageAccess.approach(
                            level, companion, delivery.pos()));
                    return;
                }
                Container container = SettlementStorageAccess.container(level, delivery.pos());
                if (container != null) {
                    ListTag remaining = SettlementStorageRouting.deposit(container, caught, delivery.food());
                    state.m_128365_(ITEMS, remaining);
                    // If the remaining count did not drop, nothing was accepted, so the retry wait
                    // starts instead of looping on the same container; a partial deposit counts as
                    // progress and resets the navigation clock.
                    if (count(remaining) >= count(caught)) {
                        noWork(companion, level, "The designated storage cannot accept these catches.");
                    } else {
                        state.m_128473_(NAV_STARTED);
                        state.m_128473_(NAV_TARGET);
                        markWorking(companion, level);
                    }
                }
                return;
            }
            // With no storage and a full carry list, fishing stops rather than dropping new
            // catches.
            if (caught.size() >= MAX_CARRY_STACKS) {
                stopCasting(companion);
                noWork(companion, level, "Food Cellar or Warehouse missing or full. Catches are being kept.");
                return;
            }
        }

        BlockPos spot = state.m_128441_(SPOT) ? BlockPos.m_122022_(state.m_128454_(SPOT)) : null;
        BlockPos water = state.m_128441_(WATER) ? BlockPos.m_122022_(state.m_128454_(WATER)) : null;
        // The saved pair is rechecked each pass because blocks or fishing areas may change; on
        // failure the cast ends and the nearest fresh spot is searched.
        if (!validSpot(level, spot, water) || !registeredWater(level, owner, water)) {
            stopCasting(companion);
            FishingSpot found = findFishingSpot(companion, level, owner);
            if (found == null) {
                // Clearing SKIPPED here lets banks that failed before be tried again after the
                // retry wait.
                state.m_128473_(SKIPPED);
                state.m_128473_(SPOT);
                state.m_128473_(WATER);
                noWork(companion, level, "No reachable fishing bank in a registered Fishing Area.");
                return;
            }
            spot = found.bank();
            water = found.water();
            state.m_128356_(SPOT, spot.m_121878_());
            state.m_128356_(WATER, water.m_121878_());
        }

        // Beyond 3.25 from the bank block's centre, by the entity distance measure, the companion
        // counts as not in place and any cast stops while it walks.
        if (companion.m_20275_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5) > 3.25D) {
            stopCasting(companion);
            // A timed-out walk records the bank in SKIPPED and forgets the spot, so the next
            // search picks the nearest bank not yet skipped.
            if (!navigate(companion, level, spot)) {
                ListTag skipped = state.m_128437_(SKIPPED, 10);
                CompoundTag entry = new CompoundTag();
                entry.m_128356_("Pos", spot.m_121878_());
                skipped.add(entry);
                state.m_128365_(SKIPPED, skipped);
                state.m_128473_(SPOT);
                state.m_128473_(WATER);
            }
            return;
        }

        // Once in place the path is stopped and the companion faces the water block's centre; the
        // navigation keys are cleared so a later trip gets a fresh timeout.
        companion.m_21573_().m_26573_();
        companion.m_21563_().m_24946_(water.m_123341_() + 0.5, water.m_123342_() + 0.5, water.m_123343_() + 0.5);
        state.m_128473_(NAV_STARTED);
        state.m_128473_(NAV_TARGET);
        markWorking(companion, level);

        // Each pass either starts a cast or checks the running one. A finished cast calls
        // catchFish, which ends the cast, so the following pass casts again.
        if (!state.m_128471_(ROD)) {
            startCasting(companion, level);
            return;
        }
        long elapsed = level.m_46467_() - state.m_128454_(CAST_AT);
        if (elapsed >= state.m_128451_(CAST_TIME)) catchFish(companion, level, water);
        else if (elapsed > 0 && elapsed % 60L == 0L) {
            level.m_8767_(ParticleTypes.f_123816_, water.m_123341_() + 0.5, water.m_123342_() + 1.0, water.m_123343_() + 0.5,
                    3, 0.2D, 0.05D, 0.2D, 0.02D);
        }
    }

    /**
     * Saves the main-hand stack before equipping the casting item, but only when no cast is
     * flagged, so a repeated call cannot overwrite the saved item with the casting item.
     */
    private static void startCasting(CompanionEntity companion, ServerLevel level) {
        CompoundTag state = companion.getPersistentData();
        if (!state.m_128471_(ROD)) {
            state.m_128365_(PREVIOUS_HAND, companion.m_21205_().m_41739_(new CompoundTag()));
            companion.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42523_));
        }
        state.m_128379_(ROD, true);
        state.m_128356_(CAST_AT, level.m_46467_());
        // A cast lasts between 120 and 299 ticks.
        state.m_128405_(CAST_TIME, 120 + level.f_46441_.m_188503_(180));
        companion.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * The saved item returns only if the companion still holds the casting item type; if the hand
     * changed meanwhile, that item stays and the saved one is discarded. The cast keys are cleared
     * in every case.
     */
    private static void stopCasting(CompanionEntity companion) {
        CompoundTag state = companion.getPersistentData();
        if (state.m_128471_(ROD) && companion.m_21205_().m_150930_(Items.f_42523_)) {
            ItemStack previous = state.m_128425_(PREVIOUS_HAND, 10)
                    ? ItemStack.m_41712_(state.m_128469_(PREVIOUS_HAND)) : ItemStack.f_41583_;
            companion.m_8061_(EquipmentSlot.MAINHAND, previous);
        }
        state.m_128473_(ROD);
        state.m_128473_(PREVIOUS_HAND);
        state.m_128473_(CAST_AT);
        state.m_128473_(CAST_TIME);
    }

    /**
     * Rolls a catch from a fixed weighted table and adds it to the carried
     * catches; anything that does not fit is dropped at the companion's feet.
     */
    private static void catchFish(CompanionEntity companion, ServerLevel level, BlockPos water) {
        CompoundTag state = companion.getPersistentData();
        // The roll is 0 to 99. Values 0-51 give the first item (52 in 100), 52-83 the second (32),
        // 84-90 the third (7) and 91-95 the fourth (5). Values 96, 97, 98 and 99 give one item
        // each, and the results for 96 and 99 are enchanted.
        int roll = level.f_46441_.m_188503_(100);
        List<ItemStack> catches = List.of(roll < 52 ? new ItemStack(Items.f_42526_)
                : roll < 84 ? new ItemStack(Items.f_42527_)
                : roll < 91 ? new ItemStack(Items.f_42528_)
                : roll < 96 ? new ItemStack(Items.f_42529_)
                : roll == 96 ? EnchantmentHelper.m_220292_(level.f_46441_, new ItemStack(Items.f_42517_), 24, true)
                : roll == 97 ? new ItemStack(Items.f_42656_)
                : roll == 98 ? new ItemStack(Items.f_42450_)
                : EnchantmentHelper.m_220292_(level.f_46441_, new ItemStack(Items.f_42523_), 24, true));
        ListTag inventory = state.m_128437_(ITEMS, 10);
        for (ItemStack caught : catches) {
            if (caught.m_41619_()) continue;
            // Top up matching carried stacks before starting a new one.
            for (int i = 0; i < inventory.size() && !caught.m_41619_(); i++) {
                ItemStack existing = ItemStack.m_41712_(inventory.m_128728_(i));
                if (ItemStack.m_150942_(existing, caught)) {
                    int space = existing.m_41741_() - existing.m_41613_();
                    int moved = Math.min(Math.max(0, space), caught.m_41613_());
                    existing.m_41769_(moved);
                    caught.m_41774_(moved);
                    inventory.set(i, existing.m_41739_(new CompoundTag()));
                }
            }
            // A remainder becomes a new stack only below MAX_CARRY_STACKS; otherwise it is spawned
            // as an item entity half a block above the companion.
            if (!caught.m_41619_() && inventory.size() < MAX_CARRY_STACKS) {
                inventory.add(caught.m_41739_(new CompoundTag()));
                continue;
            }
            if (!caught.m_41619_()) {
                level.m_7967_(new ItemEntity(
                        level, companion.m_20185_(), companion.m_20186_() + 0.5D, companion.m_20189_(), caught.m_41777_()));
            }
        }
        state.m_128365_(ITEMS, inventory);
        level.m_8767_(ParticleTypes.f_123769_, water.m_123341_() + 0.5, water.m_123342_() + 1.0, water.m_123343_() + 0.5,
                8, 0.25D, 0.1D, 0.25D, 0.1D);
        companion.m_6674_(InteractionHand.MAIN_HAND);
        // Ending the cast restores the hand item and clears the cast timing, so the next pass
        // starts a cast with a new random duration.
        stopCasting(companion);
        markWorking(companion, level);
    }

    /**
     * Sums item counts across saved stacks, unlike ListTag.size(), which counts stacks; an empty
     * list gives 0.
     */
    private static int count(ListTag items) {
        int count = 0;
        for (int i = 0; i < items.size(); i++) count += ItemStack.m_41712_(items.m_128728_(i)).m_41613_();
        return count;
    }

    /**
     * Returns false only on timeout. When one destination has been pursued for more than
     * NAVIGATION_TIMEOUT ticks, the navigation keys are cleared and noWork starts the retry wait.
     * Otherwise it clears wandering and staying, paths to the block centre and renews the working
     * marker.
     */
    private static boolean navigate(CompanionEntity companion, ServerLevel level, BlockPos destination) {
        CompoundTag state = companion.getPersistentData();
        long now = level.m_46467_();
        if (!state.m_128441_(NAV_TARGET) || state.m_128454_(NAV_TARGET) != destination.m_121878_()) {
            state.m_128356_(NAV_TARGET, destination.m_121878_());
            state.m_128356_(NAV_STARTED, now);
        }
        if (now - state.m_128454_(NAV_STARTED) > NAVIGATION_TIMEOUT) {
            state.m_128473_(NAV_TARGET);
            state.m_128473_(NAV_STARTED);
            noWork(companion, level, "Unable to reach the fishing workplace or storage.");
            return false;
        }
        if (companion.isWandering()) companion.setWandering(false);
        if (companion.isStaying()) companion.setStaying(false);
        companion.m_21573_().m_26519_(destination.m_123341_() + 0.5, destination.m_123342_(), destination.m_123343_() + 0.5, 1.0D);
        markWorking(companion, level);
        return true;
    }

    /**
     * Accepts water inside any of the owner's fishing areas: inclusive on x and z, with two blocks
     * of slack below the lower y and above the upper y, matching the band findFishingSpot scans.
     * bounds[0] is treated as the lower corner and bounds[1] as the upper.
     */
    private static boolean registeredWater(ServerLevel level, UUID owner, BlockPos water) {
        if (water == null) return false;
        for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, "fishing")) {
            if (water.m_123341_() >= bounds[0].m_123341_() && water.m_123341_() <= bounds[1].m_123341_()
                    && water.m_123343_() >= bounds[0].m_123343_() && water.m_123343_() <= bounds[1].m_123343_()
                    && water.m_123342_() >= bounds[0].m_123342_() - 2 && water.m_123342_() <= bounds[1].m_123342_() + 2) return true;
        }
        return false;
    }

    /**
     * Rechecks a stored pair. Both blocks must be loaded, the water block must hold water with
     * none above it, the bank must lie within 5.0 by the block distance measure, and the bank must
     * be standable.
     */
    private static boolean validSpot(ServerLevel level, BlockPos bank, BlockPos water) {
        if (bank == null || water == null || !level.m_46805_(bank) || !level.m_46805_(water)) return false;
        if (!level.m_6425_(water).m_205070_(FluidTags.f_13131_) || level.m_6425_(water.m_7494_()).m_205070_(FluidTags.f_13131_)) return false;
        if (bank.m_123331_(water) > 5.0) return false;
        return clearStanding(level, bank);
    }

    /**
     * Standable means this block and the one above are loaded, hold no fluid and have empty
     * collision shapes, while the block below has a non-empty collision shape to stand on.
     */
    private static boolean clearStanding(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7494_()) || !level.m_46805_(pos.m_7495_())) return false;
        if (!level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7494_()).m_76178_()) return false;
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
                && !level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_();
    }

    /**
     * Scans every block of every fishing area in the extended height band and keeps surface water
     * blocks. For each one it tries the four horizontal neighbours, at water level and one block
     * up, as banks. Standable, non-skipped banks are ranked by distance from the companion, and
     * the nearest is returned, or null if none qualify. The work grows with area volume.
     */
    private static FishingSpot findFishingSpot(CompanionEntity companion, ServerLevel level, UUID owner) {
        List<FishingSpot> candidates = new ArrayList<>();
        ListTag skipped = companion.getPersistentData().m_128437_(SKIPPED, 10);
        for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, "fishing")) {
            for (int x = bounds[0].m_123341_(); x <= bounds[1].m_123341_(); x++) {
                for (int z = bounds[0].m_123343_(); z <= bounds[1].m_123343_(); z++) {
                    for (int y = bounds[0].m_123342_() - 2; y <= bounds[1].m_123342_() + 2; y++) {
                        BlockPos water = new BlockPos(x, y, z);
                        if (!level.m_46805_(water)
                                || !level.m_6425_(water).m_205070_(FluidTags.f_13131_)
                                || level.m_6425_(water.m_7494_()).m_205070_(FluidTags.f_13131_)) continue;
                        for (Direction direction : Direction.Plane.HORIZONTAL) {
                            for (int elevation = 0; elevation <= 1; elevation++) {
                                BlockPos bank = water.m_121945_(direction).m_6630_(elevation);
                                if (clearStanding(level, bank) && !isSkipped(skipped, bank)) {
                                    double distance = companion.m_20183_().m_123331_(bank);
                                    candidates.add(new FishingSpot(bank, water, distance));
                                }
                            }
                        }
                    }
                }
            }
        }
        // List.sort is stable, so equal distances keep scan order.
        candidates.sort(Comparator.comparingDouble(FishingSpot::distance));
        if (candidates.isEmpty()) return null;
        return candidates.get(0);
    }

    /**
     * Pushes the working marker 80 ticks ahead. Refreshed every 20-tick pass, it stays set while
     * work continues and lapses within 80 ticks once these calls stop.
     */
    private static void markWorking(CompanionEntity companion, ServerLevel level) {
        companion.getPersistentData().m_128356_(WORKING_UNTIL, level.m_46467_() + 80L);
        if (companion.isWandering()) companion.setWandering(false);
    }

    /**
     * Sets a 200-tick retry wait. The owner hears the reason only when a go-work order was
     * pending, and that order is then cleared, so the message appears once per order and the wait
     * is no longer bypassed.
     */
    private static void noWork(CompanionEntity companion, ServerLevel level, String reason) {
        CompoundTag state = companion.getPersistentData();
        state.m_128473_(WORKING_UNTIL);
        state.m_128356_("DMZFishermanRetryAt", level.m_46467_() + 200L);
        if (!state.m_128471_("DMZSettlementGoWork")) return;
        state.m_128379_("DMZSettlementGoWork", false);
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(companion.getOwnerUUID());
        if (owner != null) owner.m_213846_(Component.m_237113_("Fisherman: " + reason));
    }

    /**
     * Compares packed positions, so a block matches however many entries precede it.
     */
    private static boolean isSkipped(ListTag skipped, BlockPos bank) {
        for (int i = 0; i < skipped.size(); i++) {
            if (skipped.m_128728_(i).m_128454_("Pos") == bank.m_121878_()) return true;
        }
        return false;
    }

    /**
     * distance is measured from the companion's position at search time and serves only for
     * ordering.
     */
    private record FishingSpot(BlockPos bank, BlockPos water, double distance) {
    }
}
