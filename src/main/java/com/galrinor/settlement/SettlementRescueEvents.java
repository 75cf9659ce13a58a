/*
 * On each living tick of a companion in a server level, looks for a knocked-out companion of the
 * same settlement or village within 96 blocks and sends the helper to revive it. All state lives
 * in the helper's persistent data: the target id, rescue and flight flags, a stall counter with
 * the last distance, and the helper's earlier stay and wander flags so stop can restore them. The
 * helper paths on foot first and switches to direct flight when it stalls or the height gap
 * exceeds 5; within 2.5 blocks it revives the target, and stop clears every rescue key.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementRescueEvents {
    private static final String ACTIVE = "DMZSettlementRescuing";
    private static final String FLYING = "DMZSettlementRescueFlying";
    private static final String TARGET = "DMZSettlementRescueTarget";
    private static final String STALLED = "DMZSettlementRescueStalled";
    private static final String LAST_DISTANCE = "DMZSettlementRescueDistance";
    private static final String WAS_STAYING = "DMZSettlementRescueWasStaying";
    private static final String WAS_WANDERING = "DMZSettlementRescueWasWandering";
    /**
     * Search radius in blocks; distances are compared squared against RESCUE_RANGE * RESCUE_RANGE.
     */
    private static final double RESCUE_RANGE = 96.0;

    private SettlementRescueEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity helper) || !(helper.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag data = helper.getPersistentData();
        SettlementResidentData residents = SettlementResidentData.get(level.m_7654_());
        SettlementResidentData.Resident self = residents.getResident(helper.m_20148_());
        // A helper counts as a village resident only when it has no resident record, no owner and
        // the DMZVillageResident flag; such helpers are matched by village id rather than by
        // settlement.
        boolean villager = self == null && helper.getOwnerUUID() == null
            && data.m_128471_("DMZVillageResident");
        // An ineligible, dead or knocked-out helper drops any rescue in progress rather than
        // continuing it.
        if ((self == null && !villager) || helper.isCompanionDead() || helper.isKnockedOut()) {
            if (data.m_128471_(ACTIVE)) stop(helper, data); return;
        }
        // Idle helpers scan only every fifth tick; once a rescue is active the rest of the method
        // runs every tick so movement stays smooth.
        if (helper.f_19797_ % 5 != 0 && !data.m_128471_(ACTIVE)) return;

        CompanionEntity downed = null;
        // The remembered target is kept while it is still downed, alive, in range and in the same
        // group, so the helper does not switch to a nearer casualty mid-rescue.
        if (data.m_128403_(TARGET) && level.m_8791_(data.m_128342_(TARGET)) instanceof CompanionEntity candidate
            && candidate.isKnockedOut() && !candidate.isCompanionDead()
            && helper.m_20280_(candidate) <= RESCUE_RANGE * RESCUE_RANGE
            && sameSettlement(residents, self, candidate, villager, helper)) downed = candidate;
        if (downed == null) {
            // Starting from the squared range means only candidates strictly inside 96 blocks can
            // win, and the closest one found is kept.
            double nearest = RESCUE_RANGE * RESCUE_RANGE;
            for (CompanionEntity candidate : level.m_6443_(CompanionEntity.class,
                helper.m_20191_().m_82400_(RESCUE_RANGE), c -> c != helper && c.isKnockedOut()
                && !c.isCompanionDead())) {
                if (!sameSettlement(residents, self, candidate, villager, helper)) continue;
                double distance = helper.m_20280_(candidate);
                if (distance < nearest) { downed = candidate; nearest = distance; }
            }
        }
        if (downed == null) {
            // Also ends a rescue that was flagged only through DMZVillageRescuing.
            if (data.m_128471_(ACTIVE) || data.m_128471_("DMZVillageRescuing")) stop(helper, data); return;
        }
        // The stay and wander flags are saved only when a rescue starts, so later ticks do not
        // overwrite them with the false values set below.
        if (!data.m_128471_(ACTIVE)) {
            data.m_128379_(WAS_STAYING, helper.isStaying()); data.m_128379_(WAS_WANDERING, helper.isWandering());
            helper.m_21573_().m_26573_(); if (self != null) SettlementResidentSocial.cancel(helper);
        }
        data.m_128379_(ACTIVE, true); if (villager) data.m_128379_("DMZVillageRescuing", true);
        data.m_128362_(TARGET, downed.m_20148_());
        if (helper.m_5803_()) helper.m_5796_();
        // Sparring is ended through the village or settlement variant that matches the helper's
        // kind.
        if (helper.isSparring()) {
            if (villager) helper.endVillageSparCombat();
            else helper.endSparCombat();
        }
        if (helper.isMeditating() && helper.getOwnerUUID() != null) {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(helper.getOwnerUUID());
            if (owner != null) helper.stopMeditationForOwner(owner);
        }
        helper.m_6710_(null);
        if (helper.isStaying()) helper.setStaying(false); if (helper.isWandering()) helper.setWandering(false);

        double distance = helper.m_20280_(downed);
        // Within 2.5 blocks the target is revived with the variant for the helper's kind, and the
        // rescue ends at once.
        if (distance <= 2.5 * 2.5) {
            if (villager) downed.recoverVillageResident();
            else downed.recoverSettlementResident(); stop(helper, data); return;
        }
        // Count seconds without getting meaningfully closer.
        if (helper.f_19797_ % 20 == 0) {
            double previous = data.m_128441_(LAST_DISTANCE) ? data.m_128459_(LAST_DISTANCE) : Double.MAX_VALUE;
            // Example: a distance of 20.0 one second ago and 19.5 now gives 19.5 + 1.0 >= 20.0, so
            // the counter grows; closing by more than a block resets it to 0. The first sample
            // compares against Double.MAX_VALUE and therefore resets it.
            data.m_128405_(STALLED, distance + 1.0 >= previous ? data.m_128451_(STALLED) + 1 : 0);
            data.m_128347_(LAST_DISTANCE, distance);
        }
        // Switch to flight when pathing stalls or the height gap is large.
        boolean fly = data.m_128471_(FLYING) || data.m_128451_(STALLED) >= 4
            || Math.abs(helper.m_20186_() - downed.m_20186_()) > 5.0;
        // On foot the helper keeps pathing toward the target at speed 1.65 every tick.
        if (!fly) { helper.m_21573_().m_5624_(downed, 1.65); return; }
        // Once on, flight stays on until stop clears FLYING, even if walking would work again.
        if (!data.m_128471_(FLYING)) {
            helper.m_21573_().m_26573_(); helper.setEscortFlightState(true); helper.m_20242_(true); data.m_128379_(FLYING, true);
        }
        // Aims 1.2 blocks above the downed companion and does not move once within 0.2 blocks,
        // since a squared length under 0.04 means a length under 0.2.
        Vec3 target = downed.m_20182_().m_82520_(0.0, 1.2, 0.0); Vec3 delta = target.m_82546_(helper.m_20182_());
        if (delta.m_82556_() < 0.04) return;
        // Moves at most 0.55 blocks per tick toward that point, and only the remaining distance
        // when closer, so it does not overshoot.
        Vec3 move = delta.m_82541_().m_82490_(Math.min(0.55, delta.m_82553_()));
        helper.m_20256_(Vec3.f_82478_); helper.m_6478_(MoverType.SELF, move); helper.f_19864_ = true;
        // Turns the helper to face its direction of travel.
        helper.m_146922_((float) Math.toDegrees(Math.atan2(-move.f_82479_, move.f_82481_)));
    }

    /**
     * Village helpers match unowned, flagged village residents with an equal DMZVillageId;
     * settlement helpers match residents with the same owner and settlement id. self is read only
     * on the settlement path, where the caller's checks guarantee it is non-null.
     */
    private static boolean sameSettlement(SettlementResidentData residents, SettlementResidentData.Resident self,
                                          CompanionEntity candidate, boolean villager, CompanionEntity helper) {
        if (villager) return candidate.getOwnerUUID() == null
            && candidate.getPersistentData().m_128471_("DMZVillageResident")
            && candidate.getPersistentData().m_128461_("DMZVillageId")
                .equals(helper.getPersistentData().m_128461_("DMZVillageId"));
        SettlementResidentData.Resident other = residents.getResident(candidate.m_20148_());
        return other != null && other.ownerId().equals(self.ownerId())
            && other.settlementId().equals(self.settlementId());
    }

    /**
     * Lands a flying helper, halts navigation and removes every rescue key; staying is restored in
     * preference to wandering only if the helper is still up, and the saved flags are cleared
     * either way.
     */
    private static void stop(CompanionEntity helper, CompoundTag data) {
        if (data.m_128471_(FLYING)) { helper.setEscortFlightState(false); helper.m_20242_(false); helper.m_20256_(Vec3.f_82478_); }
        helper.m_21573_().m_26573_(); data.m_128473_(ACTIVE); data.m_128473_("DMZVillageRescuing");
        data.m_128473_("DMZVillageRescueAttempts");
        data.m_128473_(FLYING); data.m_128473_(TARGET); data.m_128473_(STALLED); data.m_128473_(LAST_DISTANCE);
        if (!helper.isCompanionDead() && !helper.isKnockedOut()) {
            if (data.m_128471_(WAS_STAYING)) helper.setStaying(true);
            else if (data.m_128471_(WAS_WANDERING)) helper.setWandering(true);
        }
        data.m_128473_(WAS_STAYING); data.m_128473_(WAS_WANDERING);
    }
}
