/*
 * Steers farmer companions through a fence gate whenever their destination lies on the other side
 * of a farm's fence line. route finds farms through SettlementFoundation, snaps each one's bounds
 * to its real fence lines with bounds and fenceLine, and picks the cheapest gate. It records the
 * crossing in the companion's persistent NBT under keys starting with PREFIX. tick then advances a
 * stage counter on each living tick until the companion is through. close is the shared exit: it
 * shuts the gate and clears the crossing keys.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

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

/**
 * Routes farmers through a fence gate in the farm's fence line when their
 * destination lies on the other side of it: walk up to the gate, open it,
 * walk through, close it, and then resume the requested destination.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementFarmerGateBehavior {
    /**
     * Every crossing key is this prefix plus a suffix (Travel, Pos, Direction, Target, Start,
     * Stage), and close removes exactly those six.
     */
    private static final String PREFIX = "DMZFarmerGate";
    /**
     * Measured against the Start value from serverLevel.m_46467_(): tick abandons a crossing older
     * than this, and route also uses it to set DMZFarmerWorkingUntil.
     */
    private static final long TIMEOUT = 1_200L;

    private SettlementFarmerGateBehavior() {
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)
                || !(companion.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        CompoundTag data = companion.getPersistentData();
        // A rescue takes priority over a crossing in progress, which is closed, and nothing else
        // runs this tick.
        if (data.m_128471_("DMZSettlementRescuing")) {
            if (data.m_128471_(PREFIX + "Travel")) close(companion, serverLevel);
            return;
        }
        if (!data.m_128471_(PREFIX + "Travel")) return;
        SettlementResidentData.Resident resident = SettlementResidentData.get(serverLevel.m_7654_()).getResident(companion.m_20148_());
        // Because && binds tighter than ||, the serverLevel.m_46462_() case cancels the crossing
        // only when DMZSettlementGoHome is unset. Losing the farmer job, m_5803_(), or following
        // cancels it in every case.
        if (resident == null || !"farmer".equalsIgnoreCase(resident.job())
                || companion.m_5803_()
                || data.m_128471_("DMZSettlementFollow")
                || serverLevel.m_46462_() && !data.m_128471_("DMZSettlementGoHome")) {
            close(companion, serverLevel);
            return;
        }

        // The gate is checked again on every tick because it can be broken or replaced
        // mid-crossing. Example of the timeout: Start 5000 and a current value of 6201 give 1201 >
        // 1200, so the crossing is abandoned.
        BlockPos gate = BlockPos.m_122022_(data.m_128454_(PREFIX + "Pos"));
        if (!serverLevel.m_46805_(gate)
                || !(serverLevel.m_8055_(gate).m_60734_() instanceof FenceGateBlock)
                || serverLevel.m_46467_() - data.m_128454_(PREFIX + "Start") > TIMEOUT) {
            close(companion, serverLevel);
            // This is written after close, which does not remove DMZFarmerRetryAt, so the key
            // survives the cleanup.
            data.m_128356_("DMZFarmerRetryAt", serverLevel.m_46467_() + 100L);
            return;
        }

        // route stored the side pointing from the companion's starting side to the destination
        // side. So farmSide is the approach block on the starting side, which can lie outside the
        // farm, and exteriorSide is the block past the gate.
        Direction towardFarm = Direction.m_122376_(data.m_128451_(PREFIX + "Direction"));
        BlockPos farmSide = towardFarm == null ? gate : gate.m_121945_(towardFarm.m_122424_());
        BlockPos exteriorSide = gate.m_121945_(towardFarm);
        // The stages fall through within a single tick: once the companion is close enough, stage
        // 0 becomes 1, the gate opens and stage 2 starts moving at once.
        int stage = data.m_128451_(PREFIX + "Stage");

        if (stage == 0) {
            double distance = companion.m_20275_(farmSide.m_123341_() + 0.5, farmSide.m_123342_(), farmSide.m_123343_() + 0.5);
            // Until the companion is within 3.5 of the approach block's centre, it keeps
            // navigating there and waits for a later tick.
            if (distance > 3.5) {
                companion.m_21573_().m_26519_(farmSide.m_123341_() + 0.5, farmSide.m_123342_(), farmSide.m_123343_() + 0.5, 1.0D);
                return;
            }
            stage = 1;
            data.m_128405_(PREFIX + "Stage", stage);
        }
        if (stage == 1) {
            BlockState state = serverLevel.m_8055_(gate);
            // The boolean property f_53341_ is what opens and closes the gate both here and in
            // close, and it is only written when it has to change.
            if (!state.m_61143_(FenceGateBlock.f_53341_)) {
                serverLevel.m_7731_(gate, state.m_61124_(FenceGateBlock.f_53341_, true), 3);
            }
            companion.m_21573_().m_26573_();
            stage = 2;
            data.m_128405_(PREFIX + "Stage", stage);
        }
        if (stage == 2) {
            // Both modes are cleared on every tick of stage 2, not only once in route, in case
            // they are set again during the crossing.
            if (companion.isWandering()) companion.setWandering(false);
            if (companion.isStaying()) companion.setStaying(false);
            // How far past the gate centre the companion has moved along the crossing direction
            double progress = (companion.m_20185_() - (gate.m_123341_() + 0.5)) * towardFarm.m_122429_()
                    + (companion.m_20189_() - (gate.m_123343_() + 0.5)) * towardFarm.m_122431_();
            // progress is the offset from the gate centre projected on the crossing direction.
            // Example: centre x 10.5, heading east, companion at x 11.3 gives 0.8, so it keeps
            // moving; at x 11.5 it gives 1.0 and the crossing ends.
            if (progress < 0.95D) {
                companion.m_21566_().m_6849_(exteriorSide.m_123341_() + 0.5, exteriorSide.m_123342_(), exteriorSide.m_123343_() + 0.5, 1.0D);
                return;
            }
            // Target must be read before close, because close deletes that key. The companion then
            // navigates to the original destination.
            BlockPos target = BlockPos.m_122022_(data.m_128454_(PREFIX + "Target"));
            close(companion, serverLevel);
            companion.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0D);
        }
    }

    /**
     * Returns true if a crossing is already running or route found a gate toward home. It returns
     * false for non-farmers, for m_5803_(), or when DMZSettlementGoHome is unset.
     */
    public static boolean startHome(
            CompanionEntity companion,
            ServerLevel serverLevel,
            BlockPos home
    ) {
        SettlementResidentData.Resident resident =
                SettlementResidentData.get(serverLevel.m_7654_())
                        .getResident(companion.m_20148_());
        if (resident == null || !"farmer".equalsIgnoreCase(resident.job())
                || companion.m_5803_()
                || !companion.getPersistentData().m_128471_("DMZSettlementGoHome")) {
            return false;
        }
        if (companion.getPersistentData().m_128471_(PREFIX + "Travel")) {
            return true;
        }
        return route(companion, serverLevel, home);
    }

    /**
     * True from the moment route succeeds until close clears the Travel key.
     */
    public static boolean busy(CompanionEntity companion) {
        return companion.getPersistentData().m_128471_(PREFIX + "Travel");
    }

    /**
     * True if, for any farm whose two corners are loaded, the companion and the target fall on
     * opposite sides of its snapped bounds. Unlike route, it does not look for a usable gate.
     */
    public static boolean differentSides(
            CompanionEntity companion,
            ServerLevel serverLevel,
            BlockPos target
    ) {
        for (BlockPos[] raw : SettlementFoundation.workplaceBoundsAll(
                serverLevel.m_7654_(), companion.getOwnerUUID(), "farm")) {
            if (!serverLevel.m_46805_(raw[0]) || !serverLevel.m_46805_(raw[1])) continue;
            BlockPos[] farm = bounds(serverLevel, raw);
            if (inside(companion.m_20183_(), farm) != inside(target, farm)) {
                return true;
            }
        }
        return false;
    }

    public static boolean route(
            CompanionEntity companion,
            ServerLevel serverLevel,
            BlockPos target
    ) {
        CompoundTag data = companion.getPersistentData();
        // An active crossing is kept as it is: the new target is ignored and no gate is chosen
        // again.
        if (data.m_128471_(PREFIX + "Travel")) return true;
        BlockPos currentPosition = companion.m_20183_();
        BlockPos bestGate = null;
        Direction direction = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (BlockPos[] source : SettlementFoundation.workplaceBoundsAll(
                serverLevel.m_7654_(), companion.getOwnerUUID(), "farm")) {
            if (!serverLevel.m_46805_(source[0]) || !serverLevel.m_46805_(source[1])) continue;
            BlockPos[] farm = bounds(serverLevel, source);
            // Only farms whose fence the trip actually crosses are searched for gates.
            if (inside(currentPosition, farm) == inside(target, farm)) continue;
            // The search box reaches one block past the snapped corners and five blocks up and
            // down, to catch gates set just off the corner line or at a different height.
            BlockPos min = farm[0].m_7918_(-1, -5, -1);
            BlockPos max = farm[1].m_7918_(1, 5, 1);
            for (BlockPos raw : BlockPos.m_121940_(min, max)) {
                BlockPos gate = raw.m_7949_();
                if (!serverLevel.m_46805_(gate)) continue;
                BlockState state = serverLevel.m_8055_(gate);
                if (!(state.m_60734_() instanceof FenceGateBlock)) continue;
                Direction gateDirection = state.m_61143_(FenceGateBlock.f_54117_);
                // Both facings are tried because a gate can be crossed either way, and the check
                // below keeps only the facing whose near block is on the companion's side.
                for (Direction side : new Direction[] {
                        gateDirection,
                        gateDirection.m_122424_()
                }) {
                    BlockPos inside = gate.m_121945_(side.m_122424_());
                    BlockPos outside = gate.m_121945_(side);
                    // The gate must separate the farm from the outside, starting on the companion's side,
                    // with both approach blocks passable
                    if (inside(inside, farm) == inside(outside, farm)
                            || inside(inside, farm) != inside(currentPosition, farm)
                            || !serverLevel.m_8055_(inside)
                                    .m_60812_(serverLevel, inside).m_83281_()
                            || !serverLevel.m_8055_(outside)
                                    .m_60812_(serverLevel, outside).m_83281_()) {
                        continue;
                    }
                    // The cost adds the companion-to-approach distance and the exit-to-target
                    // distance. Because the comparison is strict, ties keep the first gate found.
                    double cost = currentPosition.m_123331_(inside)
                            + target.m_123331_(outside);
                    if (cost < bestScore) {
                        bestScore = cost;
                        bestGate = gate;
                        direction = side;
                    }
                }
            }
        }
        if (bestGate == null) return false;
        if (companion.isWandering()) companion.setWandering(false);
        if (companion.isStaying()) companion.setStaying(false);
        // Stage 0 and the Start value begin the approach and the timeout that tick enforces.
        data.m_128379_(PREFIX + "Travel", true);
        data.m_128356_(PREFIX + "Pos", bestGate.m_121878_());
        data.m_128405_(PREFIX + "Direction", direction.m_122411_());
        data.m_128356_(PREFIX + "Target", target.m_121878_());
        data.m_128356_(PREFIX + "Start", serverLevel.m_46467_());
        data.m_128405_(PREFIX + "Stage", 0);
        // close does not clear DMZFarmerWorkingUntil, so it stays set after the crossing ends.
        data.m_128356_("DMZFarmerWorkingUntil",
                serverLevel.m_46467_() + TIMEOUT);
        return true;
    }

    /**
     * Takes selected[0] as the low corner and selected[1] as the high one. The Y range is the
     * selection widened by 5 and clamped to the two serverLevel limits. Each edge snaps to the
     * best fence line within 3 blocks, for example x 10..20 fenced at 9 and 21 becomes 9..21. An
     * inverted or empty result falls back to the selection.
     */
    private static BlockPos[] bounds(
            ServerLevel serverLevel,
            BlockPos[] selected
    ) {
        int min = Math.max(
                serverLevel.m_141937_(),
                selected[0].m_123342_() - 5);
        int max = Math.min(
                serverLevel.m_151558_() - 1,
                selected[1].m_123342_() + 5);
        int west = fenceLine(serverLevel, selected[0].m_123341_(),
                selected[0].m_123343_(), selected[1].m_123343_(), min, max, true);
        int east = fenceLine(serverLevel, selected[1].m_123341_(),
                selected[0].m_123343_(), selected[1].m_123343_(), min, max, true);
        int north = fenceLine(serverLevel, selected[0].m_123343_(),
                selected[0].m_123341_(), selected[1].m_123341_(), min, max, false);
        int south = fenceLine(serverLevel, selected[1].m_123343_(),
                selected[0].m_123341_(), selected[1].m_123341_(), min, max, false);
        if (west >= east || north >= south) return selected;
        return new BlockPos[] {
                new BlockPos(west, selected[0].m_123342_(), north),
                new BlockPos(east, selected[1].m_123342_(), south)
        };
    }

    /**
     * Searches up to three blocks around the given coordinate for the line
     * holding the most fence pieces (gates count extra), preferring lines
     * closer to the original coordinate.
     */
    private static int fenceLine(
            ServerLevel serverLevel,
            int preferred,
            int fixedMin,
            int fixedMax,
            int min,
            int max,
            boolean xAxis
    ) {
        // If no offset reaches two fence columns, or no score rises above 0, the preferred
        // coordinate is returned unchanged.
        int best = preferred;
        int bestScore = 0;
        for (int offset = -3; offset <= 3; offset++) {
            int value = preferred + offset;
            int walls = 0;
            int gates = 0;
            // The scan runs two blocks past each end of the edge, and each column counts at most
            // once, at its lowest fence or gate within the Y range.
            for (int variable = fixedMin - 2;
                    variable <= fixedMax + 2; variable++) {
                for (int y = min; y <= max; y++) {
                    BlockPos pos = xAxis
                            ? new BlockPos(value, y, variable)
                            : new BlockPos(variable, y, value);
                    if (!serverLevel.m_46805_(pos)) continue;
                    BlockState state = serverLevel.m_8055_(pos);
                    // Blocks count if they are in the f_13039_ tag or are a FenceGateBlock.
                    if (!state.m_204336_(BlockTags.f_13039_)
                            && !(state.m_60734_()
                                    instanceof FenceGateBlock)) {
                        continue;
                    }
                    walls++;
                    if (state.m_60734_()
                            instanceof FenceGateBlock) {
                        gates++;
                    }
                    break;
                }
            }
            if (walls < 2) continue;
            // Example: 12 columns with 1 gate at offset 1 score 48+2-2 = 48, which beats 11
            // gateless columns at offset 0, which score 44.
            int score = walls * 4 + gates * 2 - Math.abs(offset) * 2;
            if (score > bestScore || score == bestScore
                    && Math.abs(offset) < Math.abs(best - preferred)) {
                best = value;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The comparisons are strict on x and z and ignore y, so blocks on the fence line itself count
     * as outside.
     */
    private static boolean inside(BlockPos position, BlockPos[] farm) {
        return position.m_123341_() > farm[0].m_123341_()
                && position.m_123341_() < farm[1].m_123341_()
                && position.m_123343_() > farm[0].m_123343_()
                && position.m_123343_() < farm[1].m_123343_();
    }

    /**
     * The gate is shut only if it is still a FenceGateBlock and open, but the six crossing keys
     * are removed in every case.
     */
    private static void close(CompanionEntity companion, ServerLevel serverLevel) {
        CompoundTag data = companion.getPersistentData();
        if (data.m_128441_(PREFIX + "Pos")) {
            BlockPos gate = BlockPos.m_122022_(data.m_128454_(PREFIX + "Pos"));
            if (serverLevel.m_46805_(gate)) {
                BlockState state = serverLevel.m_8055_(gate);
                if (state.m_60734_() instanceof FenceGateBlock
                        && state.m_61143_(FenceGateBlock.f_53341_)) {
                    serverLevel.m_7731_(gate, state.m_61124_(FenceGateBlock.f_53341_, false), 3);
                }
            }
        }
        data.m_128473_(PREFIX + "Travel");
        data.m_128473_(PREFIX + "Pos");
        data.m_128473_(PREFIX + "Direction");
        data.m_128473_(PREFIX + "Target");
        data.m_128473_(PREFIX + "Start");
        data.m_128473_(PREFIX + "Stage");
    }
}
