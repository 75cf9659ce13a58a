/*
 * Runs a settlement farmer companion's work loop on the server, checking once a second. It first
 * confirms the companion is a resident with the farmer job under the same owner, then takes one
 * action per check: deliver a full load, plant held seeds on the nearest empty plot, harvest the
 * nearest mature crop, fetch seeds from storage, or drop off a partial load. All progress is kept
 * in the companion's persistent NBT under the keys below, so each check picks up from the stored
 * carry list, seed stack, navigation target and retry time. Walking goes through move, which gives
 * up on stuck targets, and most outcomes end in markWorking or noWork, which set the working and
 * retry stamps.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed to the Forge event bus, so onLivingTick sees every living entity's tick and must
 * filter down to farmer companions itself.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementFarmerBehavior {
    /**
     * Keys in the companion's persistent data: CARRY holds a list of item compounds, SEED holds
     * one item compound, and the rest hold long values (times or a packed position).
     */
    private static final String CARRY = "DMZFarmerCollected";
    private static final String SEED = "DMZFarmerSeed";
    private static final String WORKING = "DMZFarmerWorkingUntil";
    private static final String NAV_TARGET = "DMZFarmerNavTarget";
    private static final String NAV_START = "DMZFarmerNavStart";
    private static final String RETRY = "DMZFarmerRetryAt";
    /**
     * Carried entries at or above this count, or more than 24 items in total, force a delivery
     * before any other work.
     */
    private static final int CARRY_LIMIT = 12;
    /**
     * Ticks a single navigation target may be pursued before move gives up; at 20 ticks per second
     * this is one minute.
     */
    private static final long NAV_TIMEOUT = 1200L;
    /**
     * Items findSeeds looks for in storage, in this order of preference within one container.
     */
    private static final Item[] PLANTABLES = {Items.f_42404_, Items.f_42619_, Items.f_42620_, Items.f_42733_};
    private SettlementFarmerBehavior() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // A companion flagged as rescuing skips farming for this tick, and none of its stored
        // state is touched.
        if (event.getEntity() instanceof CompanionEntity rescuer
                && rescuer.getPersistentData().m_128471_("DMZSettlementRescuing")) return;
        // Only server-side, owned companions are handled, and only on every twentieth tick of
        // their age.
        if (!(event.getEntity() instanceof CompanionEntity companion)
                || !(companion.m_9236_() instanceof ServerLevel level)
                || companion.getOwnerUUID() == null || companion.f_19797_ % 20 != 0) return;
        CompoundTag state = companion.getPersistentData();
        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_())
                .getResident(companion.m_20148_());
        // A non-farmer, or a resident registered to a different owner, loses the working stamp so
        // it no longer counts as busy farming.
        if (resident == null || !"farmer".equalsIgnoreCase(resident.job())
                || !resident.ownerId().equals(companion.getOwnerUUID())) {
            state.m_128473_(WORKING);
            return;
        }
        // The navigation target and start are cleared as well, so when work resumes the timeout
        // starts fresh instead of counting this pause.
        if (level.m_46462_() || companion.m_5803_() || state.m_128471_("DMZSettlementFollow")
                || state.m_128471_("DMZSettlementGoHome")) {
            state.m_128473_(WORKING); state.m_128473_(NAV_TARGET); state.m_128473_(NAV_START); return;
        }
        // Active gate handling takes priority; nothing is reset so it can finish.
        if (SettlementFarmerGateBehavior.busy(companion)
                || SettlementGateNavigation.busy(companion)) return;
        // After noWork the farmer waits until RETRY, 200 ticks later; a pending
        // DMZSettlementGoWork command skips the wait.
        if (level.m_46467_() < state.m_128454_(RETRY) && !state.m_128471_("DMZSettlementGoWork"))
            return;
        if (companion.isStaying()) companion.setStaying(false);
        UUID owner = companion.getOwnerUUID();
        ListTag carrying = state.m_128437_(CARRY, 10);
        // Example: 5 entries of 6 items each make 30 items, above 24, so delivery starts even
        // though there are fewer than 12 entries.
        if (carrying.size() >= CARRY_LIMIT || count(carrying) >= 24) {
            SettlementStorageRouting.Destination delivery = SettlementStorageRouting.find(companion,
                    level, owner, carrying);
            // With no destination the load stays in CARRY, and noWork postpones the next attempt.
            if (delivery == null) {
                noWork(companion, level, "Food Cellar or Warehouse missing or full. Harvests are being kept.");
                return;
            }
            if (!SettlementStorageAccess.canInteract(companion, level, delivery.pos())) {
                move(companion, level, SettlementStorageAccess.approach(level, companion, delivery.pos()));
                return;
            }
            Container storage = SettlementStorageAccess.container(level, delivery.pos());
            if (storage != null) {
                // The list returned by deposit replaces CARRY.
                state.m_128365_(CARRY, SettlementStorageRouting.deposit(storage, carrying, delivery.food()));
                markWorking(companion, level);
            }
            return;
        }
        // Plots are rescanned on every check; nothing is cached between checks.
        List<Plot> fields = scanPlots(level, owner);
        if (fields.isEmpty()) { noWork(companion, level, "No farmland found inside a loaded registered Farm."); return; }
        // The nearest mature plot and the nearest empty plot are tracked separately, both by
        // distance from the companion's block position.
        Plot mature = null, open = null;
        double farDist = Double.POSITIVE_INFINITY, openDist = Double.POSITIVE_INFINITY;
        for (Plot plot : fields) {
            double d = companion.m_20183_().m_123331_(plot.crop());
            if (plot.mature() && d < farDist) { mature = plot; farDist = d; }
            if (plot.empty() && d < openDist) { open = plot; openDist = d; }
        }
        // SEED is only read when it holds a compound (tag type 10); otherwise the farmer counts as
        // holding nothing.
        ItemStack heldSeeds = state.m_128425_(SEED, 10)
                ? ItemStack.m_41712_(state.m_128469_(SEED)) : ItemStack.f_41583_;
        // Planting is tried before harvesting, so a farmer holding seeds fills empty plots first.
        if (open != null && !heldSeeds.m_41619_()) {
            // When out of reach, atPlot issues movement and the planting waits for a later check.
            if (!atPlot(companion, level, open.crop())) return;
            BlockState crop = cropFor(heldSeeds.m_41720_());
            // The spot is checked again so that nothing is placed unless it is still empty and the
            // block below is a FarmBlock.
            if (crop != null && level.m_8055_(open.crop()).m_60795_()
                    && level.m_8055_(open.crop().m_7495_()).m_60734_() instanceof FarmBlock) {
                level.m_7731_(open.crop(), crop, 3);
                // One item is used per planted plot; saveSeed removes SEED once the stack runs
                // out.
                heldSeeds.m_41774_(1);
                saveSeed(state, heldSeeds);
                companion.m_6674_(InteractionHand.MAIN_HAND);
                markWorking(companion, level);
            }
            return;
        }
        if (mature != null) {
            if (!atPlot(companion, level, mature.crop())) return;
            BlockState state2 = level.m_8055_(mature.crop());
            // If the block is no longer a crop, or not mature, nothing happens on this check.
            if (!(state2.m_60734_() instanceof CropBlock crop) || !crop.m_52307_(state2)) return;
            // Drops are worked out here, and the block is then replaced directly rather than
            // broken.
            List<ItemStack> drops = Block.m_49869_(state2, level, mature.crop(), level.m_7702_(mature.crop()));
            Item seedItem = seedFor(state2.m_60734_());
            boolean reseeded = false;
            for (ItemStack drop : drops) {
                // Only the first non-empty matching drop gives up one item for replanting; a
                // matching drop of 2 leaves 1 to carry.
                if (!reseeded && drop.m_150930_(seedItem) && !drop.m_41619_()) { drop.m_41774_(1); reseeded = true; }
            }
            // Held seeds are used for replanting only when the drops held none of the crop's seed
            // item.
            if (!reseeded && heldSeeds.m_150930_(seedItem)) { heldSeeds.m_41774_(1); saveSeed(state, heldSeeds); reseeded = true; }
            // If reseeded, the block goes back to the crop's default state; otherwise it is set to
            // the default state of Blocks.f_50016_.
            level.m_7731_(mature.crop(), reseeded ? crop.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            // Empty drops are skipped, and appendCarried merges the rest into the carried stacks.
            for (ItemStack drop : drops) if (!drop.m_41619_()) appendCarried(level, companion, carrying, drop);
            state.m_128365_(CARRY, carrying);
            companion.m_6674_(InteractionHand.MAIN_HAND);
            markWorking(companion, level); return;
        }
        // Reaching this point means there is an empty plot but no held seeds and no mature crop.
        if (open != null) {
            Supply supply = findSeeds(companion, level, owner);
            if (supply == null) { noWork(companion, level, "Empty farmland needs seeds, carrots, or potatoes in storage."); return; }
            if (!SettlementStorageAccess.canInteract(companion, level, supply.pos())) {
                move(companion, level, SettlementStorageAccess.approach(level, companion, supply.pos())); return;
            }
            Container storage = SettlementStorageAccess.container(level, supply.pos());
            if (storage != null) {
                // At most 16 items are withdrawn: a container with 40 gives 16, one with 5 gives
                // 5. SEED is empty on this path, so overwriting it loses nothing.
                int wanted = Math.min(16, SettlementStorageAccess.amount(storage, supply.item()));
                if (wanted > 0 && SettlementStorageAccess.withdraw(storage, supply.item(), wanted)) {
                    saveSeed(state, new ItemStack(supply.item(), wanted));
                    markWorking(companion, level);
                }
            }
            return;
        }
        // With nothing to plant or harvest, any partial load is delivered; if there is no
        // destination, control falls through to noWork.
        if (!carrying.isEmpty()) {
            SettlementStorageRouting.Destination delivery = SettlementStorageRouting.find(companion,
                    level, owner, carrying);
            if (delivery != null) {
                if (!SettlementStorageAccess.canInteract(companion, level, delivery.pos())) {
                    move(companion, level, SettlementStorageAccess.approach(level, companion, delivery.pos()));
                } else {
                    Container storage = SettlementStorageAccess.container(level, delivery.pos());
                    if (storage != null) {
                        state.m_128365_(CARRY, SettlementStorageRouting.deposit(storage, carrying, delivery.food()));
                    }
                    // markWorking runs here even when no container was found at the destination.
                    markWorking(companion, level);
                }
                return;
            }
        }
        noWork(companion, level, "All registered crops are still growing.");
    }

    /**
     * Decodes every entry and adds up the stack counts, for the 24-item delivery threshold.
     */
    private static int count(ListTag list) {
        int total = 0;
        for (int i = 0; i < list.size(); ++i) total += ItemStack.m_41712_(list.m_128728_(i)).m_41613_();
        return total;
    }

    /**
     * Fills matching carried stacks first and then adds a new entry; a copy is used so the
     * caller's drop is left unchanged.
     */
    private static void appendCarried(ServerLevel level, CompanionEntity companion, ListTag list,
                                      ItemStack incoming) {
        ItemStack stack = incoming.m_41777_();
        for (int i = 0; i < list.size() && !stack.m_41619_(); ++i) {
            ItemStack existing = ItemStack.m_41712_(list.m_128728_(i));
            // Only entries that pass this same-item check receive items, up to each entry's max
            // size: with an existing 60 of 64 and 10 incoming, 4 move and 6 remain.
            if (ItemStack.m_150942_(existing, stack)) {
                int moved = Math.min(stack.m_41613_(), existing.m_41741_() - existing.m_41613_());
                if (moved > 0) {
                    existing.m_41769_(moved); stack.m_41774_(moved);
                    // The decoded stack is separate from the tag, so the updated stack is written
                    // back into the list.
                    list.set(i, existing.m_41739_(new CompoundTag()));
                }
            }
        }
        // Whatever does not fit into the carried stacks is dropped at the companion's feet.
        if (!stack.m_41619_() && list.size() < CARRY_LIMIT) list.add(stack.m_41739_(new CompoundTag()));
        else if (!stack.m_41619_()) level.m_7967_(new ItemEntity(level, companion.m_20185_(),
                companion.m_20186_() + 0.5D, companion.m_20189_(), stack));
    }

    /**
     * For each farm of the owner, checks every x and z column from two blocks below to two above
     * the bounds; loaded f_50093_ blocks with a loaded block above them become plots.
     */
    private static List<Plot> scanPlots(ServerLevel level, UUID owner) {
        List<Plot> result = new ArrayList<>();
        for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, "farm")) {
            for (int x = bounds[0].m_123341_(); x <= bounds[1].m_123341_(); ++x)
                for (int z = bounds[0].m_123343_(); z <= bounds[1].m_123343_(); ++z)
                    for (int y = bounds[0].m_123342_() - 2; y <= bounds[1].m_123342_() + 2; ++y) {
                        BlockPos mound = new BlockPos(x, y, z);
                        if (!level.m_46805_(mound) || !level.m_8055_(mound).m_60713_(Blocks.f_50093_)) continue;
                        BlockPos crop = mound.m_7494_();
                        if (!level.m_46805_(crop)) continue;
                        BlockState state = level.m_8055_(crop);
                        if (state.m_60734_() instanceof CropBlock block && supportedCrop(state.m_60734_()))
                            result.add(new Plot(crop, block.m_52307_(state), false));
                        else if (state.m_60795_()) result.add(new Plot(crop, false, true));
                    }
        }
        return result;
    }

    /**
     * Only these crop blocks produce plots; any other non-air block above the base is ignored and
     * is not counted as empty.
     */
    private static boolean supportedCrop(Block block) {
        return block == Blocks.f_50092_ || block == Blocks.f_50249_
                || block == Blocks.f_50250_ || block == Blocks.f_50444_;
    }

    /**
     * Returns f_42404_ for any block not matched above.
     */
    private static Item seedFor(Block block) {
        if (block == Blocks.f_50249_) return Items.f_42619_;
        if (block == Blocks.f_50250_) return Items.f_42620_;
        if (block == Blocks.f_50444_) return Items.f_42733_;
        return Items.f_42404_;
    }

    /**
     * Returns null for an item not listed, and the planting branch then places nothing.
     */
    private static BlockState cropFor(Item item) {
        if (item == Items.f_42404_) return Blocks.f_50092_.m_49966_();
        if (item == Items.f_42619_) return Blocks.f_50249_.m_49966_();
        if (item == Items.f_42620_) return Blocks.f_50250_.m_49966_();
        if (item == Items.f_42733_) return Blocks.f_50444_.m_49966_();
        return null;
    }

    /**
     * Scans every position in the owner's warehouse and cellar bounds. It returns the nearest
     * container holding any plantable, paired with the first PLANTABLES item it holds; on equal
     * distances the first container found is kept.
     */
    private static Supply findSeeds(CompanionEntity companion, ServerLevel level, UUID owner) {
        Supply best = null; double bestDist = Double.POSITIVE_INFINITY;
        for (String type : new String[]{"warehouse", "cellar"})
            for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, type))
                for (BlockPos mutable : BlockPos.m_121940_(bounds[0], bounds[1])) {
                    // A copy of the iterated position is kept, since BlockPos iteration can reuse
                    // one mutable position.
                    BlockPos pos = mutable.m_7949_();
                    if (!level.m_46805_(pos)) continue;
                    Container storage = SettlementStorageAccess.container(level, pos);
                    if (storage == null) continue;
                    for (Item item : PLANTABLES)
                        if (SettlementStorageAccess.amount(storage, item) != 0) {
                            double d = companion.m_20183_().m_123331_(pos);
                            if (d < bestDist) { bestDist = d; best = new Supply(pos, item); }
                        }
                }
        return best;
    }

    /**
     * Within 7.5 by m_20275_ of the block centre and on the same gate side, the farmer stops and
     * looks at the crop; otherwise it walks toward the nearest standing spot and returns false.
     */
    private static boolean atPlot(CompanionEntity companion, ServerLevel level, BlockPos crop) {
        if (companion.m_20275_(crop.m_123341_() + 0.5D, crop.m_123342_(), crop.m_123343_() + 0.5D) <= 7.5D
                && !SettlementFarmerGateBehavior.differentSides(companion, level, crop)) {
            companion.m_21573_().m_26573_();
            companion.m_21563_().m_24946_(crop.m_123341_() + 0.5D, crop.m_123342_() + 0.5D, crop.m_123343_() + 0.5D);
            return true;
        }
        BlockPos stand = crop; double best = Double.POSITIVE_INFINITY;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos spot = crop.m_121945_(dir);
            if (!level.m_46805_(spot) || !level.m_46805_(spot.m_7495_())) continue;
            // A spot qualifies when its own and upper collision shapes are empty and the block
            // below has a non-empty shape; if none qualifies, the crop position itself is the
            // target.
            if (!level.m_8055_(spot).m_60812_(level, spot).m_83281_()
                    || !level.m_8055_(spot.m_7494_()).m_60812_(level, spot.m_7494_()).m_83281_()
                    || level.m_8055_(spot.m_7495_()).m_60812_(level, spot.m_7495_()).m_83281_()) continue;
            double d = companion.m_20183_().m_123331_(spot);
            if (d < best) { best = d; stand = spot; }
        }
        // Across a gate the crop itself is targeted so gate routing can take over.
        if (SettlementFarmerGateBehavior.differentSides(companion, level, crop)) stand = crop;
        move(companion, level, stand); return false;
    }

    /**
     * A new packed target restarts the timer: started at 1000 and still on the same target at
     * 2201, 1201 exceeds 1200 and the farmer gives up.
     */
    private static void move(CompanionEntity companion, ServerLevel level, BlockPos target) {
        CompoundTag state = companion.getPersistentData();
        long now = level.m_46467_();
        if (!state.m_128441_(NAV_TARGET) || state.m_128454_(NAV_TARGET) != target.m_121878_()) {
            state.m_128356_(NAV_TARGET, target.m_121878_()); state.m_128356_(NAV_START, now);
        }
        if (now - state.m_128454_(NAV_START) > NAV_TIMEOUT) {
            state.m_128473_(NAV_TARGET); state.m_128473_(NAV_START); companion.m_21573_().m_26573_();
            noWork(companion, level, "Cannot reach the Farm or storage. Check the path."); return;
        }
        if (companion.isWandering()) companion.setWandering(false);
        if (companion.isStaying()) companion.setStaying(false);
        // When gate routing handles the movement, normal navigation is skipped.
        if (SettlementFarmerGateBehavior.route(companion, level, target)) { markWorking(companion, level); return; }
        companion.m_21573_().m_26519_(target.m_123341_() + 0.5D, target.m_123342_(),
                target.m_123343_() + 0.5D, 1.0D);
        markWorking(companion, level);
    }

    private static void saveSeed(CompoundTag state, ItemStack seed) {
        if (seed.m_41619_()) state.m_128473_(SEED);
        else state.m_128365_(SEED, seed.m_41739_(new CompoundTag()));
    }

    /**
     * Marks the farmer busy for 80 ticks and consumes any pending DMZSettlementGoWork command.
     */
    private static void markWorking(CompanionEntity companion, ServerLevel level) {
        CompoundTag state = companion.getPersistentData();
        state.m_128356_(WORKING, level.m_46467_() + 80L);
        state.m_128379_("DMZSettlementGoWork", false);
        if (companion.isWandering()) companion.setWandering(false);
    }

    /**
     * The owner is messaged only when a DMZSettlementGoWork command was pending, so a reason is
     * sent once per command rather than on every check.
     */
    private static void noWork(CompanionEntity companion, ServerLevel level, String reason) {
        CompoundTag state = companion.getPersistentData();
        state.m_128473_(WORKING); state.m_128356_(RETRY, level.m_46467_() + 200L);
        if (!state.m_128471_("DMZSettlementGoWork")) return;
        state.m_128379_("DMZSettlementGoWork", false);
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(companion.getOwnerUUID());
        if (owner != null) owner.m_213846_(Component.m_237113_("Farmer: " + reason));
    }

    /**
     * empty is true only for air above the base block; mature is set only for supported crops.
     */
    private record Plot(BlockPos crop, boolean mature, boolean empty) {}
    private record Supply(BlockPos pos, Item item) {}
}
