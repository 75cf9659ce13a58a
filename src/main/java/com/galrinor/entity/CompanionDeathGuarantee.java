/*
 * Intercepts the death event for companions that have an owner or carry the DMZVillageResident
 * persistent flag. It cancels the death and hands the companion to beginCompanionDeath instead. It
 * does nothing for companions already dying, for protected flight-spar participants, for other
 * entities, or when m_9236_ reports f_46443_.
 */
package com.galrinor.entity;

import com.galrinor.world.CompanionFlightSpar;

import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionDeathGuarantee {
    private CompanionDeathGuarantee() {}

    @SubscribeEvent
    public static void onCompanionDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)
                || companion.m_9236_().f_46443_ || companion.isCompanionDead()) return;

        if (CompanionFlightSpar.isParticipantProtected(companion)) return;

        if (companion.getOwnerUUID() == null
                && !companion.getPersistentData().m_128471_("DMZVillageResident")) return;

        event.setCanceled(true);
        // Keeps the value passed to m_21153_ at 1 or more, so the cancelled entity stays alive
        // while the companion's own death handling runs.
        companion.m_21153_(Math.max(1.0F, companion.m_21223_()));
        companion.beginCompanionDeath(event.getSource());
    }
}
