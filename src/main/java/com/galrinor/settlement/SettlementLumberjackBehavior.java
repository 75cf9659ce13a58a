/*
 * On every twentieth tick of a server-side companion whose settlement resident job is lumberjack,
 * this runs one step of a work loop whose whole state lives in the companion's persistent NBT. The
 * step claims the nearest natural tree inside the owner's lumberyard bounds and cuts logs, then
 * leaves, one block per step into a carried list of stacks. It then gathers dropped saplings,
 * queues the stump for replanting, and delivers the loot to storage. Each step either acts once,
 * issues a path move through move, or stops. work marks the companion busy for 100 ticks. noWork
 * sets a 200 tick retry delay, which tick honours unless the go-work flag is set.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the static tick handler receives living tick events for
 * every entity, which it then filters itself.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementLumberjackBehavior {
    /**
     * Persistent NBT keys. CARRY and PENDING hold lists of compound tags, TREE and TARGET hold
     * packed BlockPos longs, and WORKING, RETRY and START hold game-time values.
     */
    private static final String CARRY = "DMZLumberjackCollected", TREE = "DMZLumberjackTree", SAPLING = "DMZLumberjackSapling",
            PENDING = "DMZLumberjackPendingPlants", LEAF_CUTS = "DMZLumberjackLeafCuts", WORKING = "DMZLumberjackWorkingUntil",
            RETRY = "DMZLumberjackRetryAt", TARGET = "DMZLumberjackNavigationTarget", START = "DMZLumberjackNavigationStart",
            ATTEMPTS = "DMZLumberjackNavigationAttempts";
    /**
     * MAX_STACKS caps the number of entries in the carried list. MAX_LEAVES caps leaf removals per
     * claimed tree, so a canopy that keeps yielding leaves cannot hold the companion on one tree
     * without end.
     */
    private static final int MAX_STACKS = 16, MAX_LEAVES = 120;

    private SettlementLumberjackBehavior() {}

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // A companion with the settlement rescuing flag set is left alone by this handler.
        if (event.getEntity() instanceof CompanionEntity rescuer && rescuer.getPersistentData().m_128471_("DMZSettlementRescuing")) return;
        // Runs only server-side, only for owned companions, and only when f_19797_ is a multiple
        // of 20, so every branch below is at most one action per twenty ticks.
        if (!(event.getEntity() instanceof CompanionEntity companion) || !(companion.m_9236_() instanceof ServerLevel level)
                || companion.getOwnerUUID() == null || companion.f_19797_ % 20 != 0) return;
        CompoundTag data = companion.getPersistentData();
        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_()).getResident(companion.m_20148_());
        // A missing resident, a different job or an owner mismatch clears the working and
        // navigation keys, so a reassigned companion does not resume a stale path; the tree claim
        // and carried items stay.
        if (resident == null || !"lumberjack".equalsIgnoreCase(resident.job()) || !resident.ownerId().equals(companion.getOwnerUUID())) {
            data.m_128473_(WORKING);
            clearNavigation(data);
            return;
        }
        // The same reset happens when the level or companion check holds or the follow or go-home
        // flag is set. The claimed tree and carried list are kept so work resumes at the same
        // point.
        if (level.m_46462_() || companion.m_5803_() || data.m_128471_("DMZSettlementFollow") || data.m_128471_("DMZSettlementGoHome")) {
            data.m_128473_(WORKING);
            clearNavigation(data);
            return;
        }
        // While gate navigation is busy, the tick returns without touching any lumberjack state.
        if (SettlementGateNavigation.busy(companion)) return;
        // After noWork the companion idles until RETRY, 200 ticks later, unless the go-work flag
        // is set, which bypasses the delay.
        if (level.m_46467_() < data.m_128454_(RETRY) && !data.m_128471_("DMZSettlementGoWork")) return;
        UUID owner = companion.getOwnerUUID();
        // Type 10 selects compound elements. Branches that edit these lists write them back into
        // data before returning.
        ListTag carried = data.m_128437_(CARRY, 10), pending = data.m_128437_(PENDING, 10);
        // With a claimed tree, the order is: logs, then leaves, then dropped saplings, then
        // queueing the stump for replanting.
        if (data.m_128441_(TREE)) {
            BlockPos root = BlockPos.m_122022_(data.m_128454_(TREE));
            String type = data.m_128461_(SAPLING);
            // If the lumberyard was removed or shrunk so the root lies outside every bound, the
            // claim is dropped.
            if (!registered(level, owner, root)) { clearTree(data); return; }
            // nearRoot starts a move when too far away, so a tick either walks or cuts, never
            // both.
            if (!nearRoot(companion, level, root)) return;
            BlockPos log = findLog(level, root, type);
            if (log != null) {
                // A matching leaf in the log's own column between root height and the log is cut
                // before that log.
                BlockPos leaf = obstructingLeaf(level, root, log, type);
                if (leaf != null) harvest(companion, level, carried, leaf); else harvest(companion, level, carried, log);
                data.m_128365_(CARRY, carried); work(companion, level); return;
            }
            // Leaves are taken only once no log remains, one per step; LEAF_CUTS was reset to 0
            // when the tree was claimed.
            if (data.m_128451_(LEAF_CUTS) < MAX_LEAVES) {
                BlockPos leaf = findLeaf(level, root, type);
                if (leaf != null) {
                    harvest(companion, level, carried, leaf);
                    data.m_128405_(LEAF_CUTS, data.m_128451_(LEAF_CUTS) + 1);
                    data.m_128365_(CARRY, carried);
                    work(companion, level);
                    return;
                }
            }
            // A true return means a sapling was walked to or picked up, so the stump is not queued
            // yet and the next tick looks again.
            if (collectSapling(companion, level, root, type, carried)) { data.m_128365_(CARRY, carried); return; }
            // Nothing left to take, so the root and type join the replant list and the claim is
            // cleared, freeing the next tick for pending work.
            enqueue(pending, root, type); data.m_128365_(PENDING, pending); clearTree(data); work(companion, level); return;
        }
        // Pending replants take priority over delivery and new trees whenever processPending used
        // the tick.
        if (processPending(companion, level, owner, carried, pending)) { data.m_128365_(CARRY, carried); data.m_128365_(PENDING, pending); return; }
        // Delivery is forced at 16 entries or 48 items in total; three entries of 16 logs already
        // reach it.
        if (carried.size() >= MAX_STACKS || count(carried) >= 48) { deliver(companion, level, owner, carried); return; }
        Tree tree = findTree(companion, level, owner);
        if (tree != null) {
            data.m_128356_(TREE, tree.root().m_121878_());
            data.m_128359_(SAPLING, tree.sapling());
            data.m_128405_(LEAF_CUTS, 0);
            // The claim is stored before walking, so the next tick continues through the
            // claimed-tree branch.
            if (!nearRoot(companion, level, tree.root())) return;
            work(companion, level); return;
        }
        // With no tree found, leftovers are delivered first; otherwise the reason prefers the
        // sapling message while replant entries wait.
        if (!carried.isEmpty()) deliver(companion, level, owner, carried);
        else if (!pending.isEmpty()) noWork(companion, level, "Waiting for matching saplings. Harvested tree locations are saved for replanting.");
        else noWork(companion, level, "No mature trees found in a registered Lumberyard.");
    }

    /**
     * Scans every owner lumberyard and returns the natural tree whose root is nearest to the
     * companion's block position, or null when none qualifies.
     */
    private static Tree findTree(CompanionEntity companion, ServerLevel level, UUID owner) {
        Tree best = null; double bestDistance = Double.POSITIVE_INFINITY;
        for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, "lumberyard")) {
            // Bounds with an unloaded corner are skipped entirely.
            if (!level.m_46805_(bounds[0]) || !level.m_46805_(bounds[1])) continue;
            // At most 15,000 positions per lumberyard are checked, in x, then z, then y order;
            // positions past the cap are not visited.
            int checked = 0;
            for (int x = bounds[0].m_123341_(); x <= bounds[1].m_123341_() && checked < 15_000; x++) {
                for (int z = bounds[0].m_123343_(); z <= bounds[1].m_123343_() && checked < 15_000; z++) {
                    // The y range reaches 3 below and 5 above the bounds, clamped to the level,
                    // matching the box used by registered.
                    int minY = Math.max(level.m_141937_(), bounds[0].m_123342_() - 3);
                    int maxY = Math.min(level.m_151558_() - 1, bounds[1].m_123342_() + 5);
                    for (int y = minY; y <= maxY && checked < 15_000; y++) {
                        checked++; BlockPos candidate = new BlockPos(x, y, z);
                        if (!level.m_46805_(candidate)) continue;
                        String type = supportedLog(level.m_8055_(candidate).m_60734_());
                        // Only a supported log standing on a block tagged f_144274_ counts, so a
                        // trunk base qualifies but logs higher up do not.
                        if (type == null || !level.m_8055_(candidate.m_7495_()).m_204336_(BlockTags.f_144274_)) continue;
                        // For dark oak the base may shift to a neighbouring trunk log, and the 2x2
                        // planting loops later start from that position.
                        BlockPos root = "dark_oak".equals(type) ? darkOakRoot(level, candidate) : candidate;
                        // Log structures without matching leaves above are skipped.
                        if (!hasNaturalCrown(level, root, type)) continue;
                        double distance = companion.m_20183_().m_123331_(root);
                        // A strict comparison keeps the first candidate found when distances tie.
                        if (distance < bestDistance) { bestDistance = distance; best = new Tree(root, type); }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Moves at most one block along each of two fixed directions, taking each step only when that
     * neighbour is a dark oak log on tagged ground.
     */
    private static BlockPos darkOakRoot(ServerLevel level, BlockPos start) {
        BlockPos root = start; if (sameLog(level, root.m_122024_(), "dark_oak") && level.m_8055_(root.m_122024_().m_7495_()).m_204336_(BlockTags.f_144274_)) root = root.m_122024_();
        if (sameLog(level, root.m_122012_(), "dark_oak") && level.m_8055_(root.m_122012_().m_7495_()).m_204336_(BlockTags.f_144274_)) root = root.m_122012_();
        return root;
    }

    // Logs are counted cumulatively upward; once three are found, matching leaves at that height mark a natural tree.
    private static boolean hasNaturalCrown(ServerLevel level, BlockPos root, String type) {
        // Logs are counted in a 5x5 square per layer up to 17 above the root. Any unloaded
        // position in that square rejects the tree.
        int logs = 0;
        for (int y = 0; y <= 17; y++) {
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                BlockPos pos = root.m_7918_(x, y, z); if (!level.m_46805_(pos)) return false; if (sameLog(level, pos, type)) logs++;
            }
            // For a straight three-log trunk, the third log is counted at y=2, so leaves are
            // searched from that layer up, in a wider 7x7 square.
            if (logs < 3) continue;
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
                BlockPos nearby = root.m_7918_(x, y, z); if (level.m_46805_(nearby) && matchingLeaf(level.m_8055_(nearby).m_60734_(), type)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the lowest same-type log up to 17 above the root, so trunks come down from the
     * bottom. The base layer counts only the 3x3 around the root, while higher layers reach 5x5.
     */
    private static BlockPos findLog(ServerLevel level, BlockPos root, String type) {
        for (int y = 0; y <= 17; y++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            if (y == 0 && (Math.abs(x) > 1 || Math.abs(z) > 1)) continue;
            BlockPos candidate = root.m_7918_(x, y, z); if (level.m_46805_(candidate) && sameLog(level, candidate, type)) return candidate;
        }
        return null;
    }

    /**
     * Searches the log's column strictly between the root height and the log height. The result is
     * null when the log is at or one above the root.
     */
    private static BlockPos obstructingLeaf(ServerLevel level, BlockPos root, BlockPos log, String type) {
        for (int y = root.m_123342_() + 1; y < log.m_123342_(); y++) {
            BlockPos candidate = new BlockPos(log.m_123341_(), y, log.m_123343_());
            if (level.m_46805_(candidate) && matchingLeaf(level.m_8055_(candidate).m_60734_(), type)) return candidate;
        }
        return null;
    }

    /**
     * Layers 1 to 18 are searched lowest first within a rough disc: offset (3,2) gives 9+4=13 and
     * is kept, while (3,3) gives 18 and is skipped.
     */
    private static BlockPos findLeaf(ServerLevel level, BlockPos root, String type) {
        for (int y = 1; y <= 18; y++) for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            if (x * x + z * z > 13) continue;
            BlockPos candidate = root.m_7918_(x, y, z); if (level.m_46805_(candidate) && matchingLeaf(level.m_8055_(candidate).m_60734_(), type)) return candidate;
        }
        return null;
    }

    /**
     * Drops are read before the block is replaced with Blocks.f_50016_ using flag 3, since the
     * drop call takes the current state and block entity. Level event 2001 is fired with the old
     * state's id.
     */
    private static void harvest(CompanionEntity companion, ServerLevel level, ListTag carried, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        List<ItemStack> drops = Block.m_49869_(state, level, pos, level.m_7702_(pos));
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_46796_(2001, pos, Block.m_49956_(state));
        for (ItemStack drop : drops) {
            ItemStack rest = store(carried, drop);
            // Whatever the carried list cannot take is spawned as an item entity at the block
            // centre, so nothing is lost.
            if (!rest.m_41619_()) level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, rest));
        }
        companion.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * Looks in the root block's box grown by 4 horizontally and 3 vertically, and handles only the
     * first matching live item per tick.
     */
    private static boolean collectSapling(CompanionEntity companion, ServerLevel level, BlockPos root, String type, ListTag carried) {
        Item sapling = sapling(type);
        if (sapling == Items.f_41852_) return false;
        for (ItemEntity item : level.m_6443_(ItemEntity.class, new AABB(root).m_82377_(4.0D, 3.0D, 4.0D),
                candidate -> candidate.m_6084_() && candidate.m_32055_().m_150930_(sapling))) {
            // A sapling beyond 6.25 by the m_20280_ measure is walked to, and true keeps the stump
            // from being queued this tick.
            if (companion.m_20280_(item) > 6.25D) { move(companion, level, item.m_20183_()); return true; }
            ItemStack original = item.m_32055_(), rest = store(carried, original);
            // If nothing fit, false lets the stump be queued now instead of retrying against a
            // full carried list each tick.
            if (rest.m_41613_() == original.m_41613_()) return false;
            // A partial pickup leaves the remainder on the item entity; a full pickup discards it.
            if (rest.m_41619_()) item.m_146870_(); else item.m_32045_(rest);
            work(companion, level); return true;
        }
        return false;
    }

    /**
     * Entries are keyed by packed root position, so a repeat harvest at the same spot keeps the
     * existing entry and type.
     */
    private static void enqueue(ListTag pending, BlockPos root, String type) {
        for (int i = 0; i < pending.size(); i++) if (pending.m_128728_(i).m_128454_("Pos") == root.m_121878_()) return;
        CompoundTag tag = new CompoundTag(); tag.m_128356_("Pos", root.m_121878_()); tag.m_128359_("Type", type); pending.add(tag);
    }

    /**
     * Handles the first entry that needs action, one per tick. True means the tick was used: a
     * move, a plant, a withdrawal or a removal. False lets tick fall through to delivery and tree
     * search.
     */
    private static boolean processPending(CompanionEntity companion, ServerLevel level, UUID owner, ListTag carried, ListTag pending) {
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag entry = pending.m_128728_(i); BlockPos root = BlockPos.m_122022_(entry.m_128454_("Pos"));
            String type = entry.m_128461_("Type"); Item sapling = sapling(type);
            // The method returns right after each removal, so the loop never continues over
            // shifted indices.
            if (sapling == Items.f_41852_ || !registered(level, owner, root)) { pending.remove(i); return true; }
            // Entries with an unloaded root stay queued and are skipped.
            if (!level.m_46805_(root)) continue;
            // A dark oak footprint is 2x2, so it needs four saplings.
            int required = "dark_oak".equals(type) ? 4 : 1;
            if (alreadyPlanted(level, root, type)) { pending.remove(i); return true; }
            // A blocked footprint stays queued for a later tick.
            if (!canPlant(level, root, type)) continue;
            if (countItem(carried, sapling) >= required) {
                if (!nearRoot(companion, level, root)) return true;
                // If planting fails, no saplings are consumed and the entry stays.
                if (plant(level, root, type)) { consume(carried, sapling, required); pending.remove(i); companion.m_6674_(InteractionHand.MAIN_HAND); work(companion, level); }
                return true;
            }
            // With two dark oak saplings carried, missing is 2. When the carried list cannot take
            // that many, false stops the scan, leaving later entries for a later tick.
            int missing = required - countItem(carried, sapling); if (!capacity(carried, sapling, missing)) return false;
            BlockPos source = findSaplings(level, owner, sapling, missing);
            // Without a warehouse holding enough saplings, the next entry is tried.
            if (source == null) continue;
            // An out-of-reach container is approached, and the withdrawal happens on a later tick.
            if (!SettlementStorageAccess.canInteract(companion, level, source)) { move(companion, level, SettlementStorageAccess.approach(level, companion, source)); return true; }
            Container container = SettlementStorageAccess.container(level, source);
            if (container != null && SettlementStorageAccess.withdraw(container, sapling, missing)) { store(carried, new ItemStack(sapling, missing)); work(companion, level); }
            return true;
        }
        return false;
    }

    /**
     * Dark oak needs all four cells from the root to offset (1,0,1) to hold the sapling block;
     * other types check the root only.
     */
    private static boolean alreadyPlanted(ServerLevel level, BlockPos root, String type) {
        Block sapling = Block.m_49814_(sapling(type)); if (!"dark_oak".equals(type)) return level.m_8055_(root).m_60713_(sapling);
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) if (!level.m_8055_(root.m_7918_(x, 0, z)).m_60713_(sapling)) return false;
        return true;
    }

    /**
     * Every cell of the 1x1 or 2x2 footprint must be loaded, pass m_60795_, stand on tagged ground
     * and pass the sapling state's m_60710_ check; any failing cell rejects the footprint.
     */
    private static boolean canPlant(ServerLevel level, BlockPos root, String type) {
        Item item = sapling(type); if (item == Items.f_41852_) return false;
        BlockState sapling = Block.m_49814_(item).m_49966_(); int size = "dark_oak".equals(type) ? 2 : 1;
        for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) {
            BlockPos pos = root.m_7918_(x, 0, z); if (!level.m_46805_(pos) || !level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7495_()).m_204336_(BlockTags.f_144274_) || !sapling.m_60710_(level, pos)) return false;
        }
        return true;
    }

    /**
     * Re-checks the footprint so no cell is set unless all of them pass, then places each cell
     * with flag 3.
     */
    private static boolean plant(ServerLevel level, BlockPos root, String type) {
        if (!canPlant(level, root, type)) return false;
        BlockState sapling = Block.m_49814_(sapling(type)).m_49966_(); int size = "dark_oak".equals(type) ? 2 : 1;
        for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) level.m_7731_(root.m_7918_(x, 0, z), sapling, 3);
        return true;
    }

    /**
     * Visits every block of every owner warehouse bound with no cap and returns the first
     * container position holding at least amount of the sapling.
     */
    private static BlockPos findSaplings(ServerLevel level, UUID owner, Item sapling, int amount) {
        for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, "warehouse")) for (BlockPos pos : BlockPos.m_121940_(bounds[0], bounds[1])) {
            BlockPos immutable = pos.m_7949_(); if (!level.m_46805_(immutable)) continue;
            Container container = SettlementStorageAccess.container(level, immutable); if (container != null && SettlementStorageAccess.amount(container, sapling) >= amount) return immutable;
        }
        return null;
    }

    /**
     * Each entry is decoded, topped up to its max stack size and re-encoded, because the list
     * holds tags. With one oak log entry of 60 and max 64, adding 10 fills it to 64 and appends a
     * new entry of 6.
     */
    private static ItemStack store(ListTag carried, ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < carried.size() && !rest.m_41619_(); i++) {
            ItemStack inv = ItemStack.m_41712_(carried.m_128728_(i)); if (!ItemStack.m_150942_(inv, rest)) continue;
            int move = Math.min(inv.m_41741_() - inv.m_41613_(), rest.m_41613_()); if (move <= 0) continue;
            inv.m_41769_(move); rest.m_41774_(move); carried.set(i, inv.m_41739_(new CompoundTag()));
        }
        // A remainder becomes one new entry only while fewer than MAX_STACKS exist; otherwise it
        // is returned to the caller.
        if (!rest.m_41619_() && carried.size() < MAX_STACKS) { carried.add(rest.m_41739_(new CompoundTag())); return ItemStack.f_41583_; }
        return rest;
    }

    /**
     * Space is the free entries times the sapling's max stack, plus room left in sapling entries.
     * Fourteen entries, one holding 60 of 64, gives 2*64+4=132.
     */
    private static boolean capacity(ListTag carried, Item sapling, int amount) {
        int space = (MAX_STACKS - carried.size()) * sapling.m_7968_().m_41741_();
        for (int i = 0; i < carried.size(); i++) { ItemStack stack = ItemStack.m_41712_(carried.m_128728_(i)); if (stack.m_150930_(sapling)) space += stack.m_41741_() - stack.m_41613_(); }
        return space >= amount;
    }

    private static int countItem(ListTag carried, Item item) {
        int total = 0; for (int i = 0; i < carried.size(); i++) { ItemStack stack = ItemStack.m_41712_(carried.m_128728_(i)); if (stack.m_150930_(item)) total += stack.m_41613_(); }
        return total;
    }

    /**
     * Walks from the end, so removing an emptied entry does not shift entries not yet visited.
     */
    private static void consume(ListTag carried, Item item, int amount) {
        for (int i = carried.size() - 1; i >= 0 && amount > 0; i--) {
            ItemStack stack = ItemStack.m_41712_(carried.m_128728_(i)); if (!stack.m_150930_(item)) continue;
            int take = Math.min(stack.m_41613_(), amount); stack.m_41774_(take); amount -= take;
            if (stack.m_41619_()) carried.remove(i); else carried.set(i, stack.m_41739_(new CompoundTag()));
        }
    }

    /**
     * False for unloaded positions and for logs of another type.
     */
    private static boolean sameLog(ServerLevel level, BlockPos pos, String type) { return level.m_46805_(pos) && type.equals(supportedLog(level.m_8055_(pos).m_60734_())); }

    /**
     * Returns the type key used in NBT and in the switches below; any other block gives null, so
     * seven types are handled.
     */
    private static String supportedLog(Block block) {
        if (block == Blocks.f_49999_) return "oak"; if (block == Blocks.f_50000_) return "spruce"; if (block == Blocks.f_50001_) return "birch";
        if (block == Blocks.f_50002_) return "jungle"; if (block == Blocks.f_50003_) return "acacia"; if (block == Blocks.f_50004_) return "dark_oak";
        if (block == Blocks.f_271170_) return "cherry"; return null;
    }

    /**
     * An unknown type never matches a leaf.
     */
    private static boolean matchingLeaf(Block block, String type) {
        return switch (type) {
            case "oak" -> block == Blocks.f_50050_; case "spruce" -> block == Blocks.f_50051_; case "birch" -> block == Blocks.f_50052_;
            case "jungle" -> block == Blocks.f_50053_; case "acacia" -> block == Blocks.f_50054_; case "dark_oak" -> block == Blocks.f_50055_;
            case "cherry" -> block == Blocks.f_271115_; default -> false;
        };
    }

    /**
     * An unknown type gives Items.f_41852_, which callers treat as having no sapling.
     */
    private static Item sapling(String type) {
        return switch (type) {
            case "oak" -> Items.f_42799_; case "spruce" -> Items.f_42800_; case "birch" -> Items.f_42801_;
            case "jungle" -> Items.f_41826_; case "acacia" -> Items.f_41827_; case "dark_oak" -> Items.f_41828_;
            case "cherry" -> Items.f_271375_; default -> Items.f_41852_;
        };
    }

    /**
     * Uses the same box as findTree: x and z inside the bounds, y from 3 below to 5 above.
     */
    private static boolean registered(ServerLevel level, UUID owner, BlockPos pos) {
        for (BlockPos[] b : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, "lumberyard"))
            if (pos.m_123341_() >= b[0].m_123341_() && pos.m_123341_() <= b[1].m_123341_() && pos.m_123343_() >= b[0].m_123343_() && pos.m_123343_() <= b[1].m_123343_()
                    && pos.m_123342_() >= b[0].m_123342_() - 3 && pos.m_123342_() <= b[1].m_123342_() + 5) return true;
        return false;
    }

    private static boolean nearRoot(CompanionEntity companion, ServerLevel level, BlockPos root) {
        // Within 7.5 of the root's centre, navigation state is cleared, the path is stopped, and
        // the companion looks at a point 2 above the root.
        if (companion.m_20275_(root.m_123341_() + 0.5D, root.m_123342_(), root.m_123343_() + 0.5D) <= 7.5D) {
            clearNavigation(companion.getPersistentData()); companion.m_21573_().m_26573_(); companion.m_21563_().m_24946_(root.m_123341_() + 0.5D, root.m_123342_() + 2.0D, root.m_123343_() + 0.5D); return true;
        }
        // Otherwise it picks the nearest horizontal neighbour with empty shapes at and above it
        // and a non-empty one below, falling back to the root itself.
        BlockPos best = root; double distance = Double.POSITIVE_INFINITY;
        for (Direction direction : Direction.Plane.HORIZONTAL) { BlockPos spot = root.m_121945_(direction); if (!level.m_46805_(spot)) continue;
            if (!level.m_8055_(spot).m_60812_(level, spot).m_83281_() || !level.m_8055_(spot.m_7494_()).m_60812_(level, spot.m_7494_()).m_83281_() || level.m_8055_(spot.m_7495_()).m_60812_(level, spot.m_7495_()).m_83281_()) continue;
            double d = companion.m_20183_().m_123331_(spot); if (d < distance) { distance = d; best = spot; } }
        // False tells callers to wait while the companion walks.
        move(companion, level, best); return false;
    }

    private static void deliver(CompanionEntity companion, ServerLevel level, UUID owner, ListTag carried) {
        // When no destination is found, the items stay carried and noWork reports the reason.
        if (carried.isEmpty()) return;
        SettlementStorageRouting.Destination destination = SettlementStorageRouting.find(companion, level, owner, carried);
        if (destination == null) { noWork(companion, level, "Warehouse or Food Cellar missing or full; collected items are kept."); return; }
        if (!SettlementStorageAccess.canInteract(companion, level, destination.pos())) { move(companion, level, SettlementStorageAccess.approach(level, companion, destination.pos())); return; }
        Container target = SettlementStorageAccess.container(level, destination.pos());
        // The list returned by deposit replaces CARRY and holds whatever the container did not
        // take.
        if (target != null) { companion.getPersistentData().m_128365_(CARRY, SettlementStorageRouting.deposit(target, carried, destination.food())); clearNavigation(companion.getPersistentData()); work(companion, level); }
    }

    /**
     * Totals item counts across all entries, regardless of type.
     */
    private static int count(ListTag carried) { int total = 0; for (int i = 0; i < carried.size(); i++) total += ItemStack.m_41712_(carried.m_128728_(i)).m_41613_(); return total; }

    private static void move(CompanionEntity companion, ServerLevel level, BlockPos target) {
        CompoundTag data = companion.getPersistentData();
        // A new target resets the timer and attempt counter; repeat calls for the same target keep
        // the timer running.
        if (!data.m_128441_(TARGET) || data.m_128454_(TARGET) != target.m_121878_()) { data.m_128356_(TARGET, target.m_121878_()); data.m_128356_(START, level.m_46467_()); data.m_128405_(ATTEMPTS, 0); }
        // Each 1200-tick timeout adds an attempt and restarts the timer. The third timeout, after
        // about 3600 ticks, gives up.
        if (level.m_46467_() - data.m_128454_(START) > 1200L) {
            int attempts = data.m_128451_(ATTEMPTS) + 1; if (attempts >= 3) { clearNavigation(data); companion.m_21573_().m_26573_(); noWork(companion, level, "Cannot reach the Lumberyard, saplings, or storage after three attempts."); return; }
            data.m_128405_(ATTEMPTS, attempts); data.m_128356_(START, level.m_46467_()); companion.m_21573_().m_26573_();
        }
        // Wandering and staying are cleared so they do not override the path issued next.
        if (companion.isWandering()) companion.setWandering(false);
        if (companion.isStaying()) companion.setStaying(false);
        companion.m_21573_().m_26519_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D, 1.0D); work(companion, level);
    }

    /**
     * Drops navigation progress so the next move starts a fresh timer.
     */
    private static void clearNavigation(CompoundTag data) { data.m_128473_(TARGET); data.m_128473_(START); data.m_128473_(ATTEMPTS); }
    /**
     * Forgets the claimed tree; CARRY and PENDING are kept.
     */
    private static void clearTree(CompoundTag data) { data.m_128473_(TREE); data.m_128473_(SAPLING); data.m_128473_(LEAF_CUTS); clearNavigation(data); }

    private static void work(CompanionEntity companion, ServerLevel level) {
        // WORKING is set 100 ticks ahead and the go-work request is consumed.
        CompoundTag data = companion.getPersistentData(); data.m_128356_(WORKING, level.m_46467_() + 100L); data.m_128379_("DMZSettlementGoWork", false); if (companion.isWandering()) companion.setWandering(false);
    }

    private static void noWork(CompanionEntity companion, ServerLevel level, String reason) {
        // The owner is messaged only when a go-work request was pending, and clearing it means
        // each request yields at most one message.
        CompoundTag data = companion.getPersistentData(); data.m_128473_(WORKING); data.m_128356_(RETRY, level.m_46467_() + 200L); if (!data.m_128471_("DMZSettlementGoWork")) return;
        data.m_128379_("DMZSettlementGoWork", false); ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(companion.getOwnerUUID()); if (owner != null) owner.m_213846_(Component.m_237113_("Lumberjack: " + reason));
    }
    /**
     * The tree chosen by findTree: its base position and its log type key.
     */
    private record Tree(BlockPos root, String sapling) {}
}
