/*
 * Each player is checked once every 100 ticks, staggered by a hash of the player's UUID. Every
 * check scans living faction-member companions within 48 blocks and stores a sighting record per
 * member under DMZKnownFactionCompanions in the player's persistent data. Companions of allied
 * settlements drop the player as a target. A reunion after at least 12000 ticks apart logs an
 * encounter, may notify the player, and for Hostile or Enemy settlements may make the companion
 * target the player.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionEncounterEvents {
    private FactionEncounterEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
            || !(player.m_9236_() instanceof ServerLevel level)) return;
        // Same staggering as the growth tick: the player's UUID hash, taken modulo 100, chooses
        // which tick out of every 100 the check runs on.
        if (level.m_46467_() % 100L != Math.floorMod(player.m_20148_().hashCode(), 100)) return;
        CompoundTag known = player.getPersistentData().m_128469_("DMZKnownFactionCompanions");
        long now = level.m_46467_();
        List<CompanionEntity> nearby = level.m_6443_(
            CompanionEntity.class,
            player.m_20191_().m_82400_(48.0D),
            candidate -> candidate.m_6084_()
                && candidate.getPersistentData().m_128471_("DMZFactionMember")
                && candidate.getPersistentData().m_128403_("DMZFactionId")
        );
        for (CompanionEntity entity : nearby) {
            // When DMZFactionOriginalMember is present, records use that UUID instead of the
            // entity's own, so entities with the same original id share one history.
            UUID npcId = entity.getPersistentData().m_128403_("DMZFactionOriginalMember")
                ? entity.getPersistentData().m_128342_("DMZFactionOriginalMember") : entity.m_20148_();
            String npcKey = npcId.toString();
            CompoundTag record = known.m_128469_(npcKey);
            long last = record.m_128454_("LastSeen");
            boolean met = record.m_128471_("Met");
            // A reunion counts only after being apart for a while
            boolean separated = met && last > 0L && now - last >= 12_000L;
            record.m_128379_("Met", true);
            record.m_128356_("LastSeen", now);
            // The record is put back explicitly because a missing key yields a fresh compound that
            // is not yet stored in known.
            known.m_128365_(npcKey, record);
            CompoundTag npcData = entity.getPersistentData();
            FactionPopulation currentPopulation = FactionPopulation.get(level);
            CompoundTag faction = currentPopulation.findSettlementRecord(
                npcData.m_128342_("DMZFactionId")
            );
            // This allied de-targeting happens on every scan, not only on reunions.
            if (faction != null && faction.m_128471_("Allied") && entity.m_5448_() == player) {
                entity.m_6710_(null);
            }
            if (!separated) continue;
            UUID factionId = npcData.m_128342_("DMZFactionId");
            FactionPopulation population = FactionPopulation.get(level);
            population.recordPersonalEncounter(factionId, npcId, player.m_20148_(),
                "Met again near " + player.m_20183_().m_123344_(), now);
            population.recordMemberActivity(factionId, npcId,
                "Encountered " + player.m_7755_().getString(),
                level.m_46472_().m_135782_() + " " + entity.m_20183_().m_123344_(), now);
            // The familiar-Ki message is limited to once per 1200 ticks per player, across all
            // companions.
            if (now - player.getPersistentData().m_128454_("DMZLastFamiliarKiNotice") >= 1200L) {
                player.m_213846_(Component.m_237113_("You sense a familiar Ki nearby..."));
                player.getPersistentData().m_128356_("DMZLastFamiliarKiNotice", now);
            }
            CompoundTag settlement = population.findSettlementRecord(factionId);
            if (settlement == null) continue;
            String standing = settlement.m_128461_("Standing");
            if (settlement.m_128471_("Allied")) {
                if (entity.m_5448_() == player) entity.m_6710_(null);
                continue;
            }
            // Only the standings "Hostile" or "Enemy" (in any case) go on to the hostility roll.
            if (!standing.equalsIgnoreCase("Hostile") && !standing.equalsIgnoreCase("Enemy")) continue;
            // Skips the roll when the companion is sparring or already has a target, or the player
            // is in creative or spectator mode.
            if (entity.isSparring() || entity.m_5448_() != null || player.m_7500_()
                || player.m_5833_()) continue;
            if (now - record.m_128454_("LastHostility") < 24_000L) continue;
            // The timestamp is set before the roll, so a failed roll also uses up the 24000-tick
            // cooldown. Because record is the same object already in known, the change is saved. A
            // roll of 0..11 out of 100 (12%) starts the hostility.
            record.m_128356_("LastHostility", now);
            if (level.f_46441_.m_188503_(100) >= 12) continue;
            entity.m_6710_(player);
            population.recordPersonalEncounter(factionId, npcId, player.m_20148_(),
                "Initiated a hostile encounter", now);
        }
        // Writes the updated map back so the sightings persist on the player.
        player.getPersistentData().m_128365_("DMZKnownFactionCompanions", known);
    }
}
