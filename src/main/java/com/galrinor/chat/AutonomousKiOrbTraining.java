/*
 * Periodically scans the companions near each player in a server level and may start a short Ki
 * Orb session for idle ones through FactionTrainingEvents. Eligible companions are settlement
 * residents, or non-resident companions that wander and have an owner; DMZFactionMember companions
 * are excluded. A per-companion DMZAutoKiOrbNext value in persistent data spaces out attempts.
 * Each attempt that clears that spacing has a one-in-three chance to start a session.
 */
package com.galrinor.chat;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.faction.FactionTrainingEvents;
import com.galrinor.settlement.SettlementCompanionManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Short autonomous Ki Orb practice sessions for settlement residents and
 * wandering personal companions.
 * <p>
 * The sessions start rarely and reuse the faction training events.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AutonomousKiOrbTraining {
    private AutonomousKiOrbTraining() {}

    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        // Only the END phase on a server level is handled, so each level is processed once per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        // A scan happens only when now is a multiple of 200, which keeps most ticks free of entity
        // searches. With no players there is nothing to search around.
        if (now % 200L != 0L || level.m_6907_().isEmpty()) return;
        // Nearby players share companions within their 28-block boxes. add returns false for a
        // repeated UUID, so each companion is considered once per scan.
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            for (CompanionEntity companion : level.m_45976_(CompanionEntity.class,
                    player.m_20191_().m_82400_(28.0))) {
                if (!seen.add(companion.m_20148_()) || !companion.m_6084_()
                        || companion.isCompanionDead() || companion.isKnockedOut()) continue;
                if (companion.getPersistentData().m_128471_("DMZFactionMember")) continue;
                boolean settlement = SettlementCompanionManager
                        .isResident(level.m_7654_(), companion.m_20148_());
                // Freelance needs both wandering and an owner. A resident is counted as settlement
                // even if it also wanders.
                boolean freelance = !settlement && companion.isWandering()
                        && companion.getOwnerUUID() != null;
                if (!settlement && !freelance) continue;
                // Only occupy otherwise idle companions; never override combat,
                // charging, support-work, or active faction scripts.
                if (companion.m_5448_() != null || companion.isSparring()
                        || companion.m_5803_() || companion.isMeditating()
                        || companion.isStaying() || companion.m_20159_()
                        || companion.isSoloCharging() || companion.isJointCharging()
                        || companion.isSharedCharging()
                        || companion.getPersistentData().m_128471_("DMZSettlementGoWork")
                        || companion.getPersistentData().m_128471_("DMZSettlementGoHome")
                        || companion.getPersistentData().m_128471_("DMZSettlementFollow")
                        || companion.getPersistentData().m_128471_("DMZSettlementRescuing")) continue;
                // Also skips companions already taking part in a faction training event.
                if (FactionTrainingEvents.busy(companion, level)) continue;
                if (now < companion.getPersistentData().m_128454_("DMZAutoKiOrbNext")) continue;
                // Schedule the next check before rolling whether this one starts a session.
                companion.getPersistentData().m_128356_("DMZAutoKiOrbNext",
                        now + 2400L + level.f_46441_.m_188503_(2400));
                // The cooldown was stored before this roll, so a failed roll still waits out the
                // full delay; that makes sessions rare.
                if (level.f_46441_.m_188503_(3) == 0) {
                    FactionTrainingEvents.start(companion, level, true);
                }
            }
        }
    }
}
