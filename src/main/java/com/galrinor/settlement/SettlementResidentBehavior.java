/*
 * Drives settlement companions on the server every twentieth tick, deciding each cycle whether
 * they follow their owner, work, idle, or go home. The handler runs a chain of early exits
 * (rescue, residency, training, social activities, gate travel) and then reads persistent-data
 * flags to choose a mode. Follow mode wins outright. Otherwise a job other than "resident" or
 * "unassigned" keeps the companion working or wandering, and home mode sends it to a checked bed
 * or assigned house, handling nearby doors and passing travel to gate helpers before falling back
 * to plain pathing. Flags written here stay in the entity's data, so later cycles depend on them.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementResidentBehavior {
    /**
     * The class only holds a static handler that the event bus calls, so no instances are made.
     */
    private SettlementResidentBehavior() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof CompanionEntity rancher
                && rancher.getPersistentData().m_128471_("DMZSettlementRescuing")) return;
        // Only companions on a ServerLevel act, and only when f_19797_ is a multiple of 20, so the
        // rest of the logic runs on one tick in twenty.
        if (!(event.getEntity() instanceof CompanionEntity companion) || !(companion.m_9236_() instanceof ServerLevel level) || companion.f_19797_ % 20 != 0) return;
        // Non-residents are left alone; residency is looked up per server by the companion's UUID.
        if (!SettlementCompanionManager.isResident(level.m_7654_(), companion.m_20148_())) return;
        if (SettlementFriendlyTraining.isTraining(companion)) return;
        // A true result means a social activity claimed this cycle, so no later mode may override
        // it.
        if (SettlementSocialActivities.tick(companion, level)) return;
        var server = level.m_7654_();
        // owner is null when no player with that UUID is in the server's player list, and the
        // follow toggles below are then skipped.
        ServerPlayer owner = server.m_6846_().m_11259_(companion.getOwnerUUID());
        boolean manualFollow = companion.getPersistentData().m_128471_("DMZSettlementFollow");
        boolean explicitWork = companion.getPersistentData().m_128471_("DMZSettlementGoWork");
        // When the level condition that also defines nightRest holds, a standing work order is
        // cleared for everyone except guards, so non-guards fall through to the home routine.
        if (level.m_46462_() && explicitWork && !SettlementResidentSocial.isGuard(level, companion)) {
            companion.getPersistentData().m_128379_("DMZSettlementGoWork", false);
            explicitWork = false;
        }
        // Manual follow overrides every other mode; follow is only re-enabled while the owner is
        // present, and the method stops before any home or work handling.
        if (manualFollow) {
            if (owner != null && !companion.isFollowEnabled()) {
                companion.setFollowEnabled(owner, true);
            }
            return;
        }
        if (owner != null && companion.isFollowEnabled()) {
            companion.setFollowEnabled(owner, false);
        }
        // A stay left over from another mode is released unless a go-home order is active.
        if (companion.isStaying() && !companion.getPersistentData().m_128471_("DMZSettlementGoHome")) {
            companion.setStaying(false);
        }
        var data = SettlementResidentData.get(server);
        BlockPos bed = data.getBed(companion.m_20148_());
        boolean explicitHome = companion.getPersistentData().m_128471_("DMZSettlementGoHome");
        // Without a go-home order a stale night marker is removed, so the release check below
        // cannot act on a go-home flag set later by other code.
        if (!explicitHome) companion.getPersistentData().m_128473_("DMZSettlementNightHome");
        boolean nightRest = level.m_46462_() && !SettlementResidentSocial.isGuard(level, companion);
        // The stored bed is only checked in a loaded chunk. It must be in the BlockTags.f_13038_
        // tag and have BedBlock.f_49440_ equal to HEAD; otherwise the record is dropped and bed
        // becomes null.
        if (bed != null && level.m_46805_(bed)) {
            BlockState bedState = level.m_8055_(bed);
            if (!bedState.m_204336_(BlockTags.f_13038_) || !bedState.m_61138_(BedBlock.f_49440_)
                    || bedState.m_61143_(BedBlock.f_49440_) != BedPart.HEAD) {
                data.clearBed(companion.m_20148_(), companion.getOwnerUUID());
                bed = null;
            }
        }
        // If m_5803_ holds but rest no longer applies or there is no bed, m_5796_ is called,
        // navigation m_26573_ runs, staying is released and the go-home flag is cleared.
        if (companion.m_5803_() && (!nightRest || bed == null || manualFollow)) {
            companion.m_5796_();
            companion.m_21573_().m_26573_();
            companion.setStaying(false);
            if (!manualFollow) companion.getPersistentData().m_128379_("DMZSettlementGoHome", false);
            explicitHome = false;
        }
        // A stay that the night routine started ends once nightRest is false; a go-home flag set
        // without the night marker keeps the companion staying.
        if (!nightRest && explicitHome && companion.isStaying() && companion.getPersistentData().m_128471_("DMZSettlementNightHome")) {
            companion.getPersistentData().m_128379_("DMZSettlementGoHome", false);
            companion.setStaying(false);
            companion.m_21573_().m_26573_();
            explicitHome = false;
        }
        if (SettlementGateNavigation.busy(companion)) return;
        if (explicitHome || explicitWork || nightRest) SettlementResidentSocial.cancel(companion);
        // This reads as (!nightRest && !explicitHome) || bed == null || bed unloaded, so a
        // resident at night with no bed still takes this work/idle branch.
        if (!nightRest && !explicitHome || bed == null || !level.m_46805_(bed)) {
            var resident = data.getResident(companion.m_20148_());
            boolean activeWork = resident != null
                    && !"resident".equalsIgnoreCase(resident.job())
                    && !"unassigned".equalsIgnoreCase(resident.job());
            if (activeWork) {
                if (companion.isStaying()) companion.setStaying(false);
                if (!companion.hasHome()) companion.setHomeToCurrentPosition();
                // This is the latest of six job timestamps; the companion counts as working if any
                // of them is later than level.m_46467_().
                long activeJobUntil = java.lang.Math.max(companion.getPersistentData().m_128454_("DMZRancherWorkingUntil"),
                        java.lang.Math.max(companion.getPersistentData().m_128454_("DMZFishermanWorkingUntil"),
                                java.lang.Math.max(companion.getPersistentData().m_128454_("DMZCookWorkingUntil"),
                                        java.lang.Math.max(companion.getPersistentData().m_128454_("DMZFarmerWorkingUntil"),
                                                java.lang.Math.max(companion.getPersistentData().m_128454_("DMZLumberjackWorkingUntil"),
                                                        companion.getPersistentData().m_128454_("DMZGuardWorkingUntil"))))));
                boolean working = activeJobUntil > level.m_46467_()
                        || companion.getPersistentData().m_128471_("DMZRancherGateTravel")
                        || companion.getPersistentData().m_128471_("DMZFarmerGateTravel")
                        || SettlementGateNavigation.busy(companion)
                        || companion.getPersistentData().m_128471_("DMZFishermanRod");
                if (explicitWork || working) {
                    SettlementResidentSocial.cancel(companion);
                    if (companion.isWandering()) companion.setWandering(false);
                    // Rerouting only happens when no gate travel is under way, so a gate trip
                    // already in progress is not restarted each cycle.
                    if (!SettlementGateNavigation.busy(companion)
                            && !companion.getPersistentData().m_128471_("DMZRancherGateTravel")
                            && !companion.getPersistentData().m_128471_("DMZFarmerGateTravel")) {
                        // This is the navigation's current target, which can be null when nothing
                        // is being pursued.
                        BlockPos workTarget = companion.m_21573_().m_26567_();
                        if (workTarget != null) SettlementGateNavigation.route(companion, level, workTarget);
                    }
                } else if (!SettlementGateNavigation.startIdleExit(companion, level)
                        && !SettlementResidentSocial.tick(companion, level)
                        && companion.m_21573_().m_26571_() && !companion.isWandering()) {
                    companion.setWandering(true);
                }
                return;
            }
            // A jobless resident cannot act on a work order, so the order is cleared here.
            if (explicitWork) companion.getPersistentData().m_128379_("DMZSettlementGoWork", false);
            if (!companion.hasHome()) companion.setHomeToCurrentPosition();
            if (!SettlementGateNavigation.startIdleExit(companion, level)
                    && !SettlementResidentSocial.tick(companion, level)
                    && !companion.isWandering()) companion.setWandering(true);
            return;
        }
        // This marks the go-home as night-started so the release check above can undo it when
        // nightRest ends.
        if (nightRest && !explicitHome) {
            companion.getPersistentData().m_128379_("DMZSettlementGoHome", true);
            companion.getPersistentData().m_128379_("DMZSettlementNightHome", true);
            explicitHome = true;
        }
        // A daytime go-home targets the assigned house interior, with the bed passed in; night
        // rest always targets the bed, and a null interior falls back to it.
        BlockPos destination = explicitHome && !nightRest
                ? SettlementFoundation.assignedHouseInterior(level, companion.getOwnerUUID(), companion.m_20148_(), bed)
                : bed;
        if (destination == null) destination = bed;
        // Let the path finder route through doors while heading home.
        if (explicitHome && companion.m_21573_() instanceof GroundPathNavigation groundNavigation) {
            groundNavigation.m_26477_(true);
            groundNavigation.m_148214_(true);
        }
        if (explicitHome) {
            // Open closed doors around the resident that lie near the destination.
            BlockPos origin = companion.m_20183_();
            // The scan covers a 5 by 4 by 5 box, 100 positions, from one block below the companion
            // to two above.
            for (BlockPos scan : BlockPos.m_121940_(
                    origin.m_7918_(-2, -1, -2),
                    origin.m_7918_(2, 2, 2))) {
                if (!level.m_46805_(scan)) continue;
                BlockState doorState = level.m_8055_(scan);
                // Positions are skipped if they are not a DoorBlock, lack DoorBlock.f_52727_ or
                // have it set true, or lie 15 blocks or more from the destination (225 is 15
                // squared).
                if (!(doorState.m_60734_() instanceof DoorBlock door)
                        || !doorState.m_61138_(DoorBlock.f_52727_)
                        || doorState.m_61143_(DoorBlock.f_52727_)
                        || scan.m_123331_(destination) >= 225.0) continue;
                door.m_153165_(companion, level, doorState, scan, true);
            }
        }
        if (companion.isWandering()) companion.setWandering(false);
        if (companion.isStaying()) companion.setStaying(false);

        if (!companion.m_5803_()) {
            // The far limit is written as 64 * 64, so this is a squared distance, and the 5.0
            // limit means within about 2.2 blocks.
            double distance = companion.m_20275_(
                    destination.m_123341_() + 0.5,
                    destination.m_123342_() + 0.5,
                    destination.m_123343_() + 0.5);
            if (distance < 5.0) {
                companion.m_21573_().m_26573_();
                // On arrival, a daytime go-home ends in staying inside, while night rest calls
                // m_5802_ with the bed.
                if (explicitHome && !nightRest) {
                    companion.setStaying(true);
                } else {
                    companion.m_5802_(bed);
                }
            } else if (distance < 64.0 * 64.0) {
                // Each helper returns true when it takes over the trip, and plain pathing at speed
                // 1.0 is the last resort. Beyond 64 blocks nothing is started this cycle.
                if (!SettlementRancherBehavior.startHomeGateTravel(companion, level, destination)
                        && !SettlementFarmerGateBehavior.startHome(companion, level, destination)
                        && !SettlementGateNavigation.route(companion, level, destination)) {
                    companion.m_21573_().m_26519_(
                            destination.m_123341_() + 0.5,
                            destination.m_123342_(),
                            destination.m_123343_() + 0.5,
                            1.0);
                }
            }
        }
    }

}
