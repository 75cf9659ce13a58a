/*
 * Moves settlement companions through fence gates in enclosures owned by their owner.
 * startIdleExit and route pick a gate crossing, begin records it in the companion's persistent
 * data, onTick drives the crossing stage by stage, and finish closes the gate and resumes
 * movement. All travel state lives in persistent-data keys prefixed with KEY, so the entry points
 * and the tick handler share it, and the Travel flag stops a second crossing from starting.
 * Enclosure edges come from workplace bounds that normalized snaps to nearby fence lines.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Navigates resident companions through fenced enclosure gates as open doors, then restores them. */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementGateNavigation {
    /**
     * Prefix for every persistent-data key this class writes; finish removes the travel keys
     * together, while NextIdleCheck and RetryAt outlive each trip.
     */
    private static final String KEY = "DMZSettlementGate";
    /**
     * Largest allowed gap between the stored Start time and the current time before onTick aborts
     * the crossing.
     */
    private static final long TIMEOUT = 1200L;
    private static final String[] ENCLOSURES = {"farm", "pen"};
    private SettlementGateNavigation() {}
    /**
     * Travel flag set by begin and removed by finish; while it is true, onTick runs the crossing.
     */
    public static boolean busy(CompanionEntity companion) { return companion.getPersistentData().m_128471_(KEY + "Travel"); }
    public static boolean startIdleExit(CompanionEntity companion, ServerLevel level) {
        // Declines when already travelling, unowned, following, sent home or to work, when the
        // m_5803_ or m_46462_ check holds, or while a job gate trip is running.
        if (busy(companion) || companion.getOwnerUUID() == null || companion.getPersistentData().m_128471_("DMZSettlementFollow") || companion.getPersistentData().m_128471_("DMZSettlementGoHome") || companion.getPersistentData().m_128471_("DMZSettlementGoWork") || companion.m_5803_() || level.m_46462_() || jobGateBusy(companion)) return false;
        CompoundTag data = companion.getPersistentData();
        // Throttles the search: once a check gets past this point, the next one waits 100 time
        // units, even when no exit is found.
        if (level.m_46467_() < data.m_128454_(KEY + "NextIdleCheck")) return false;
        data.m_128356_(KEY + "NextIdleCheck", level.m_46467_() + 100L);
        BlockPos from = companion.m_20183_(); UUID owner = companion.getOwnerUUID(); Candidate nearest = null; double best = Double.MAX_VALUE;
        // Only enclosures that contain the companion count, and the crossing whose near side is
        // closest to the companion wins.
        for (String kind : ENCLOSURES) for (BlockPos[] raw : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, kind)) {
            if (!level.m_46805_(raw[0]) || !level.m_46805_(raw[1])) continue; BlockPos[] area = normalized(level, raw); if (!inside(from, area)) continue;
            Candidate exit = findCrossing(level, from, null, area); if (exit == null) continue; double distance = from.m_123331_(exit.near()); if (distance < best) { best = distance; nearest = exit; }
        }
        // Targets one block past the far side, so the companion ends two blocks out from the gate.
        if (nearest == null) return false; BlockPos exitTarget = nearest.far().m_121945_(nearest.direction());
        return begin(companion, level, nearest, exitTarget, true);
    }
    public static boolean route(CompanionEntity companion, ServerLevel level, BlockPos destination) {
        // Returns true while a crossing is already under way, so callers treat the trip as
        // handled; a null destination returns false.
        if (busy(companion)) return true; if (companion.getOwnerUUID() == null || jobGateBusy(companion) || destination == null || companion.m_5803_() || companion.getPersistentData().m_128471_("DMZSettlementFollow")) return false;
        BlockPos from = companion.m_20183_(); Candidate nearest = null; double best = Double.MAX_VALUE;
        for (String kind : ENCLOSURES) for (BlockPos[] raw : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), companion.getOwnerUUID(), kind)) {
            // An enclosure matters only when exactly one of start and destination lies inside it;
            // otherwise no gate needs crossing.
            if (!level.m_46805_(raw[0]) || !level.m_46805_(raw[1])) continue; BlockPos[] area = normalized(level, raw); boolean fromInside = inside(from, area); boolean destinationInside = inside(destination, area); if (fromInside == destinationInside) continue;
            // Cost adds start-to-near and far-to-destination, so a gate facing the destination
            // wins; for example 9 plus 16 gives 25, beating 4 plus 36.
            Candidate route = findCrossing(level, from, destination, area); if (route == null) continue; double distance = from.m_123331_(route.near()) + destination.m_123331_(route.far()); if (distance < best) { best = distance; nearest = route; }
        }
        return nearest != null && begin(companion, level, nearest, destination, false);
    }
    /**
     * Acts only on busy companions in a server level; every abort goes through finish, so a gate
     * this trip opened is closed again.
     */
    @SubscribeEvent public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion) || !(companion.m_9236_() instanceof ServerLevel level) || !busy(companion)) return;
        CompoundTag data = companion.getPersistentData();
        if (data.m_128471_("DMZSettlementRescuing")) { finish(companion, level, false); return; }
        if (!SettlementCompanionManager.isResident(level.m_7654_(), companion.m_20148_()) || companion.m_5803_() || data.m_128471_("DMZSettlementFollow") || jobGateBusy(companion)) { finish(companion, level, false); return; }
        // Aborts when the gate position is unloaded, is no longer a fence gate, or the trip
        // exceeded TIMEOUT; RetryAt is written after finish so it survives the key clearing and
        // blocks begin for 100 time units.
        BlockPos gate = BlockPos.m_122022_(data.m_128454_(KEY + "Pos")); if (!level.m_46805_(gate) || !(level.m_8055_(gate).m_60734_() instanceof FenceGateBlock) || level.m_46467_() - data.m_128454_(KEY + "Start") > TIMEOUT) { finish(companion, level, false); data.m_128356_(KEY + "RetryAt", level.m_46467_() + 100L); return; }
        Direction direction = Direction.m_122376_(data.m_128451_(KEY + "Direction")); BlockPos near = gate.m_121945_(direction.m_122424_()); BlockPos far = gate.m_121945_(direction);
        // Stage 0 paths to the near side until the m_20275_ measure drops to 3.5; the stages then
        // fall through in the same tick, because each check reads the updated Stage.
        if (data.m_128451_(KEY + "Stage") == 0) {
            if (companion.m_20275_(near.m_123341_() + 0.5, near.m_123342_(), near.m_123343_() + 0.5) > 3.5) { if (companion.isWandering()) companion.setWandering(false); companion.m_21573_().m_26519_(near.m_123341_() + 0.5, near.m_123342_(), near.m_123343_() + 0.5, 1.0); return; }
            data.m_128405_(KEY + "Stage", 1);
        }
        // Opens a closed gate and sets Opened, so finish closes only gates this trip opened;
        // navigation stops so the move control alone drives the crossing.
        if (data.m_128451_(KEY + "Stage") == 1) { BlockState state = level.m_8055_(gate); if (!state.m_61143_(FenceGateBlock.f_53341_)) { level.m_7731_(gate, state.m_61124_(FenceGateBlock.f_53341_, true), 3); data.m_128379_(KEY + "Opened", true); } companion.m_21573_().m_26573_(); data.m_128405_(KEY + "Stage", 2); }
        if (data.m_128451_(KEY + "Stage") == 2) { if (companion.isWandering()) companion.setWandering(false); if (companion.isStaying()) companion.setStaying(false);
            // Signed offset of the companion past the gate centre along the travel direction. For
            // a gate at x 10 facing east, a companion at x 11.2 gives 0.7 and keeps moving; at
            // 11.5 it gives 1.0 and the trip finishes.
            double crossed = (companion.m_20185_() - (gate.m_123341_() + 0.5)) * direction.m_122429_() + (companion.m_20189_() - (gate.m_123343_() + 0.5)) * direction.m_122431_();
            if (crossed < 0.95) { companion.m_21566_().m_6849_(far.m_123341_() + 0.5, far.m_123342_(), far.m_123343_() + 0.5, 1.0); } else finish(companion, level, true); }
    }
    /**
     * Refuses while busy or before RetryAt; otherwise stops current movement and records gate,
     * direction, destination, start time and stage 0, clearing any stale Opened flag.
     */
    private static boolean begin(CompanionEntity companion, ServerLevel level, Candidate route, BlockPos destination, boolean idle) {
        CompoundTag data = companion.getPersistentData(); if (busy(companion) || level.m_46467_() < data.m_128454_(KEY + "RetryAt")) return false;
        if (companion.isWandering()) companion.setWandering(false); if (companion.isStaying()) companion.setStaying(false);
        companion.m_21573_().m_26573_(); data.m_128379_(KEY + "Travel", true); data.m_128356_(KEY + "Pos", route.gate().m_121878_()); data.m_128405_(KEY + "Direction", route.direction().m_122411_()); data.m_128356_(KEY + "Target", destination.m_121878_()); data.m_128356_(KEY + "Start", level.m_46467_()); data.m_128405_(KEY + "Stage", 0); data.m_128379_(KEY + "IdleExit", idle); data.m_128473_(KEY + "Opened"); return true;
    }
    /**
     * Closes the gate only if this trip opened it and it is still an open fence gate, then removes
     * every travel key before choosing the next movement.
     */
    private static void finish(CompanionEntity companion, ServerLevel level, boolean reached) {
        CompoundTag data = companion.getPersistentData(); BlockPos gate = BlockPos.m_122022_(data.m_128454_(KEY + "Pos"));
        if (data.m_128471_(KEY + "Opened") && level.m_46805_(gate)) { BlockState state = level.m_8055_(gate); if (state.m_60734_() instanceof FenceGateBlock && state.m_61143_(FenceGateBlock.f_53341_)) level.m_7731_(gate, state.m_61124_(FenceGateBlock.f_53341_, false), 3); }
        boolean idle = data.m_128471_(KEY + "IdleExit"); BlockPos target = BlockPos.m_122022_(data.m_128454_(KEY + "Target")); data.m_128473_(KEY + "Travel"); data.m_128473_(KEY + "Pos"); data.m_128473_(KEY + "Direction"); data.m_128473_(KEY + "Target"); data.m_128473_(KEY + "Start"); data.m_128473_(KEY + "Stage"); data.m_128473_(KEY + "IdleExit"); data.m_128473_(KEY + "Opened");
        // On success an idle exit resumes wandering unless the m_46462_ check holds or a home or
        // work order is set; otherwise the companion paths to the stored target. A failed trip
        // leaves it without new movement.
        if (!reached) return; if (idle && !level.m_46462_() && !data.m_128471_("DMZSettlementGoHome") && !data.m_128471_("DMZSettlementGoWork")) companion.setWandering(true); else companion.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
    }
    /**
     * Scans the area widened by one block sideways and five vertically for fence gates, and tries
     * both travel directions along each gate's facing.
     */
    private static Candidate findCrossing(ServerLevel level, BlockPos from, BlockPos destination, BlockPos[] area) {
        Candidate best = null; double bestDistance = Double.MAX_VALUE; BlockPos min = area[0].m_7918_(-1, -5, -1), max = area[1].m_7918_(1, 5, 1);
        for (BlockPos raw : BlockPos.m_121940_(min, max)) { BlockPos position = raw.m_7949_(); if (!level.m_46805_(position)) continue; BlockState gate = level.m_8055_(position); if (!(gate.m_60734_() instanceof FenceGateBlock) || !gate.m_61138_(FenceGateBlock.f_54117_)) continue; Direction facing = gate.m_61143_(FenceGateBlock.f_54117_);
            // A direction qualifies only if its near block is on the companion's side, its far
            // block is on the other side, and both blocks pass the empty collision-shape test;
            // with no destination the cost is the near distance alone.
            for (Direction direction : new Direction[] {facing, facing.m_122424_()}) { BlockPos near = position.m_121945_(direction.m_122424_()), far = position.m_121945_(direction); if (inside(near, area) == inside(far, area) || inside(near, area) != inside(from, area)) continue; if (!level.m_8055_(near).m_60812_(level, near).m_83281_() || !level.m_8055_(far).m_60812_(level, far).m_83281_()) continue; double total = from.m_123331_(near) + (destination == null ? 0.0 : destination.m_123331_(far)); if (total < bestDistance) { bestDistance = total; best = new Candidate(position, direction, near, far); } }
        }
        return best;
    }
    /**
     * Snaps each edge of the selected box to the best fence line within three blocks, scanning
     * from five below to five above the selection, kept within the level's height limits. If the
     * snapped edges do not give west below east and north below south, the raw selection is
     * returned.
     */
    private static BlockPos[] normalized(ServerLevel level, BlockPos[] selected) {
        int bottom = Math.max(level.m_141937_(), selected[0].m_123342_() - 5), top = Math.min(level.m_151558_() - 1, selected[1].m_123342_() + 5);
        int west = fenceLine(level, selected[0].m_123341_(), selected[0].m_123343_(), selected[1].m_123343_(), bottom, top, true), east = fenceLine(level, selected[1].m_123341_(), selected[0].m_123343_(), selected[1].m_123343_(), bottom, top, true);
        int north = fenceLine(level, selected[0].m_123343_(), selected[0].m_123341_(), selected[1].m_123341_(), bottom, top, false), south = fenceLine(level, selected[1].m_123343_(), selected[0].m_123341_(), selected[1].m_123341_(), bottom, top, false);
        return west < east && north < south ? new BlockPos[]{new BlockPos(west, selected[0].m_123342_(), north), new BlockPos(east, selected[1].m_123342_(), south)} : selected;
    }
    /**
     * Scores each candidate line from original minus 3 to original plus 3 by counting cross
     * positions, from two before minimum to two after maximum, that hold a fence-tagged block or
     * gate at any height in range.
     */
    private static int fenceLine(ServerLevel level, int original, int minimum, int maximum, int bottom, int top, boolean varyX) {
        int bestCoordinate = original, bestScore = 0;
        for (int step = -3; step <= 3; step++) { int coordinate = original + step, score = 0, gates = 0;
            for (int across = minimum - 2; across <= maximum + 2; across++) {
                boolean segment = false; boolean gate = false;
                // Stops climbing at the first segment found, so gate describes that block.
                for (int y = bottom; y <= top && !segment; y++) {
                    BlockPos position = varyX ? new BlockPos(coordinate, y, across) : new BlockPos(across, y, coordinate);
                    if (level.m_46805_(position)) { BlockState state = level.m_8055_(position); gate = state.m_60734_() instanceof FenceGateBlock; segment = state.m_204336_(BlockTags.f_13039_) || gate; }
                }
                if (segment) { score++; if (gate) gates++; }
            }
            // Score is segments times 4 plus gates times 2 minus twice the offset, and needs at
            // least two segments; ties go to the smaller offset. For example, offset 0 with 5
            // segments and 1 gate scores 22, beating offset 2 with 6 segments and no gate at 20.
            if (score >= 2 && (score * 4 + gates * 2 - Math.abs(step) * 2 > bestScore || score * 4 + gates * 2 - Math.abs(step) * 2 == bestScore && Math.abs(step) < Math.abs(bestCoordinate - original))) { bestCoordinate = coordinate; bestScore = score * 4 + gates * 2 - Math.abs(step) * 2; }
        }
        return bestCoordinate;
    }
    /**
     * Strict comparisons leave the fence line itself outside, and height is ignored.
     */
    private static boolean inside(BlockPos position, BlockPos[] area) { return position.m_123341_() > area[0].m_123341_() && position.m_123341_() < area[1].m_123341_() && position.m_123343_() > area[0].m_123343_() && position.m_123343_() < area[1].m_123343_(); }
    /**
     * Flags from job gate trips run elsewhere; while either is set, this class neither starts nor
     * continues its own crossing.
     */
    private static boolean jobGateBusy(CompanionEntity companion) { CompoundTag data = companion.getPersistentData(); return data.m_128471_("DMZRancherGateTravel") || data.m_128471_("DMZFarmerGateTravel"); }
    /**
     * near and far are the blocks one step before and one step after the gate along direction.
     */
    private record Candidate(BlockPos gate, Direction direction, BlockPos near, BlockPos far) {}
}
