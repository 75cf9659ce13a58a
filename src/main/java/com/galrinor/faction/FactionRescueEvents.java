/*
 * Runs on every living-entity tick for companions on the server side and lets an idle faction
 * member walk to a knocked-out companion of the same faction and recover it. The chosen patient's
 * UUID is kept in the helper's persistent data under RESCUE_TARGET, so later passes re-check that
 * patient first and scan the area only when it no longer qualifies. valid() is the one test used
 * for both the stored patient and scan candidates.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sends idle faction members to nearby knocked-out allies of the same faction
 *  and recovers them once they are close enough. */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionRescueEvents {
    /**
     * Key in the helper's persistent data that holds the current patient's UUID between ticks.
     */
    private static final String RESCUE_TARGET = "DMZFactionRescueTarget";
    /**
     * Search radius: distances are compared with RANGE * RANGE (1024), and the scan box is grown
     * by the same 32.
     */
    private static final double RANGE = 32.0D;

    private FactionRescueEvents() {}

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity helper)
                || !(helper.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag helperData = helper.getPersistentData();
        if (!helperData.m_128471_("DMZFactionMember")
                || !helperData.m_128403_("DMZFactionId")
                || helper.isKnockedOut()
                || helper.isCompanionDead()
                || !helper.m_6084_()) {
            // Clearing here drops a stale target once the helper stops qualifying, for example
            // when it is knocked out itself.
            helperData.m_128473_(RESCUE_TARGET);
            return;
        }
        // Work happens only when the tick count is a multiple of 10, and not while the helper has
        // a target or is sparring; the stored target is kept in those cases.
        if (helper.f_19797_ % 10 != 0
                || helper.m_5448_() != null
                || helper.isSparring()) {
            return;
        }

        CompanionEntity patient = null;
        // The stored patient is reused only if it still resolves in this level, passes valid() and
        // is within range.
        if (helperData.m_128403_(RESCUE_TARGET)
                && level.m_8791_(helperData.m_128342_(RESCUE_TARGET))
                        instanceof CompanionEntity current
                && valid(helper, current)
                && helper.m_20280_(current) <= RANGE * RANGE) {
            patient = current;
        }

        if (patient == null) {
            // Because the comparison is strict, a candidate exactly at the range limit is never
            // picked; the closest wins, and the first found wins ties.
            double nearest = RANGE * RANGE;
            for (CompanionEntity candidate : level.m_6443_(CompanionEntity.class,
                    helper.m_20191_().m_82400_(RANGE), other -> valid(helper, other))) {
                double distance = helper.m_20280_(candidate);
                if (distance < nearest) {
                    nearest = distance;
                    patient = candidate;
                }
            }
        }
        if (patient == null) {
            helperData.m_128473_(RESCUE_TARGET);
            return;
        }
        helperData.m_128362_(RESCUE_TARGET, patient.m_20148_());

        if (helper.m_5803_()) {
            helper.m_5796_();
        }
        // 9.0 is measured the same way as RANGE * RANGE, so it matches a radius of 3; recovery
        // clears the target so the next pass searches anew.
        if (helper.m_20280_(patient) <= 9.0D) {
            patient.recoverFactionMember();
            helperData.m_128473_(RESCUE_TARGET);
        } else {
            // The target stays stored, so the next pass keeps heading for the same patient at
            // speed 1.55.
            helper.m_21573_().m_5624_(patient, 1.55D);
        }
    }

    /**
     * Relies on onTick having checked that the helper has a DMZFactionId before calling.
     */
    private static boolean valid(CompanionEntity helper, CompanionEntity patient) {
        if (helper == patient || !patient.isKnockedOut() || patient.isCompanionDead()) {
            return false;
        }
        CompoundTag helperData = helper.getPersistentData();
        CompoundTag patientData = patient.getPersistentData();
        return patientData.m_128471_("DMZFactionMember")
                && patientData.m_128403_("DMZFactionId")
                && helperData.m_128342_("DMZFactionId")
                        .equals(patientData.m_128342_("DMZFactionId"));
    }
}
