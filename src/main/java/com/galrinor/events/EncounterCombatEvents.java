/*
 * Guards server-side damage at the highest priority for encounter fights. Challenge companions in
 * their grace period take no damage. Active encounter fighters, and players in an active challenge
 * hit by that encounter, stop at a 5% health floor instead of dying. Each cutoff is handed to
 * CompanionEncounterManager.
 */
package com.galrinor.events;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.encounter.CompanionEncounterManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor")
public final class EncounterCombatEvents {
    private EncounterCombatEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        // The grace check runs before the health-floor checks, so damage during grace is cancelled
        // outright.
        if (event.getEntity() instanceof CompanionEntity challengeCompanion
                && CompanionEncounterManager.isChallengeInGracePeriod(challengeCompanion)) {
            event.setCanceled(true);
            return;
        }

        // Encounter fighters stop at 5% health instead of dying
        if (event.getEntity() instanceof CompanionEntity companion
                && companion.isEncounterNpc()
                && companion.getPersistentData().m_128471_("DMZEncounterFightActive")
                && !companion.getPersistentData().m_128471_("DMZEncounterDefeated")) {
            // The floor is max(1, 5% of max health): 100 max health gives 5, and 10 max health
            // gives 1. A hit that would leave health at or below the floor is cancelled, and
            // health is set to the floor instead.
            float threshold = Math.max(1.0F, companion.m_21233_() * 0.05F);
            float incomingHealth = companion.m_21223_() - event.getAmount();
            if (incomingHealth <= threshold) {
                event.setCanceled(true);
                companion.m_21153_(threshold);
                CompanionEncounterManager.handleEncounterFighterCutoff(companion);
            }
            // Returning here for any active fighter keeps the player branch from running for it.
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)
                || !CompanionEncounterManager.hasActiveChallengeFight(player)) {
            return;
        }

        Entity sourceEntity = event.getSource().m_7639_();
        // The player floor applies only to damage from the active encounter; other damage goes
        // through normally.
        if (!CompanionEncounterManager.isDamageFromActiveEncounter(player, sourceEntity)) {
            return;
        }

        // With 40 max health the floor is 2, so a player at 10 health taking 9 would be left at 1
        // and is set to 2 instead.
        float threshold = Math.max(1.0F, player.m_21233_() * 0.05F);
        float incomingHealth = player.m_21223_() - event.getAmount();
        if (incomingHealth > threshold) {
            return;
        }

        event.setCanceled(true);
        player.m_21153_(threshold);
        CompanionEncounterManager.handleFriendlyCutoff(player);
    }
}
