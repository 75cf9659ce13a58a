/*
 * Stops a nominated companion from dying while its owner is in a tournament fight. Both event
 * handlers share one gate. It passes only for a server-side companion whose owner is online,
 * currently fighting, and has this companion's UUID stored as the nomination. Damage is first
 * capped below lethal, and any death that still happens is cancelled.
 */
package com.galrinor.tournament;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.server.world.tournament.Tournament;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a nominated companion non-lethal while its owner is fighting in a tournament.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionTournamentSafety {

    private static final String NOMINATION_KEY = "DMZC_TournamentNomination";
    private static final String COMPANION_KEY = "CompanionUUID";

    private CompanionTournamentSafety() {
    }

    /**
     * Unlike the roster bridge, this gate does not consult the companion tracker; it compares only
     * the stored nomination UUID.
     */
    private static boolean isNominatedInActiveMatch(CompanionEntity companion) {
        if (companion.m_9236_().m_5776_()) return false;
        UUID ownerId = companion.getOwnerUUID();
        if (ownerId == null || companion.m_20194_() == null) return false;

        ServerPlayer owner = companion.m_20194_().m_6846_().m_11259_(ownerId);
        if (owner == null || !Tournament.Manager.isFighting(owner)) return false;

        CompoundTag nomination = owner.getPersistentData().m_128469_(NOMINATION_KEY);
        return nomination.m_128403_(COMPANION_KEY)
                && companion.m_20148_().equals(nomination.m_128342_(COMPANION_KEY));
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)) return;
        if (!isNominatedInActiveMatch(companion)) return;

        float health = companion.m_21223_();
        float incoming = event.getAmount();
        // Only a hit that would bring health to zero or below is reduced, and it is cut to leave
        // one health. With 5 health, an 8-damage hit becomes 4; with 0.5 health, the hit becomes
        // 0.
        if (incoming >= health) {
            event.setAmount(Math.max(0.0F, health - 1.0F));
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)) return;
        if (!isNominatedInActiveMatch(companion)) return;

        // Catches deaths the damage cap did not prevent. Health is raised to at least 1 so the
        // companion is still alive once the death is cancelled.
        event.setCanceled(true);
        companion.m_21153_(Math.max(1.0F, companion.m_21223_()));
    }
}
