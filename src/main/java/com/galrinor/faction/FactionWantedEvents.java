/*
 * Turns harm done by faction-member companions into records on FactionPopulation for their
 * faction. The attacker is the companion returned by the damage source's m_7639_, and both
 * handlers return early unless the level is a ServerLevel. Hurting a player always logs a personal
 * encounter and, unless the companion is sparring or retaliating, an offense limited per companion
 * by a stored stamp. Killing a player logs only an encounter. Killing a member of another faction
 * logs an offense unless it was retaliation.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "galrinor",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class FactionWantedEvents {
    private FactionWantedEvents() {}

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof CompanionEntity companion)) {
            return;
        }
        CompoundTag data = companion.getPersistentData();
        if (!data.m_128471_("DMZFactionMember")
                || !data.m_128403_("DMZFactionId")) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID factionId = data.m_128342_("DMZFactionId");
        FactionPopulation population = FactionPopulation.get(level);
        population.recordPersonalEncounter(factionId, companion.m_20148_(),
                player.m_20148_(), "Attacked you near "
                        + player.m_20183_().m_123344_(), level.m_46467_());
        // The encounter above is already logged; only the offense is skipped while sparring or
        // when m_21188_ is this player.
        if (companion.isSparring() || companion.m_21188_() == player) return;
        // At most one aggression offense per companion per day.
        long lastOffense = data.m_128454_(
                "DMZLastPlayerAggressionOffense");
        // A stamp of zero means no earlier offense, so the first one always passes. With the last
        // at 10000, now 30000 is skipped, since 20000 < 24000, while now 34000 is recorded.
        if (lastOffense > 0L
                && level.m_46467_() - lastOffense < 24000L) return;
        // The stamp is written before recordOffense, so the window starts even if recording fails.
        data.m_128356_("DMZLastPlayerAggressionOffense",
                level.m_46467_());

        // The location is the dimension id followed by the player's short position string.
        population.recordOffense(
                factionId,
                companion.m_20148_(),
                "Unprovoked attack on " + player.m_7755_().getString(),
                level.m_46472_().m_135782_().toString()
                        + " " + player.m_20183_().m_123344_(),
                level.m_46467_()
        );
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof CompanionEntity companion)) {
            return;
        }
        CompoundTag data = companion.getPersistentData();
        if (!data.m_128471_("DMZFactionMember")
                || !data.m_128403_("DMZFactionId")) {
            return;
        }

        FactionPopulation population = FactionPopulation.get(level);
        UUID factionId = data.m_128342_("DMZFactionId");
        // A slain player yields only an encounter, never an offense, with no rate limit.
        if (event.getEntity() instanceof ServerPlayer player) {
            population.recordPersonalEncounter(factionId, companion.m_20148_(),
                    player.m_20148_(), "Defeated you in battle",
                    level.m_46467_());
            return;
        }
        if (!(event.getEntity() instanceof CompanionEntity target)) return;
        CompoundTag targetData = target.getPersistentData();
        if (!targetData.m_128471_("DMZFactionMember")
                || !targetData.m_128403_("DMZFactionId")) return;
        UUID targetFaction = targetData.m_128342_("DMZFactionId");
        // Kills within the same faction and kills of the companion's own m_21188_ are not
        // offenses, and unlike onHurt there is no daily limit. The location omits the dimension.
        if (targetFaction.equals(factionId) || companion.m_21188_() == target) return;
        population.recordOffense(factionId, companion.m_20148_(),
                "Defeated " + target.getCompanionDisplayName(),
                target.m_20183_().m_123344_(), level.m_46467_());
    }
}
