/*
 * Records a faction member's visit to a player. It looks up the host settlement record, logs a
 * faction event and a personal encounter, and then changes the visitor's target. A settlement that
 * is not allied and has a Hostile or Enemy standing counts as hostile territory: this chooses the
 * "attacked" wording and the danger category, and can make the visitor target the player.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class FactionVisitOutcome {
    private FactionVisitOutcome() {}

    public static void record(
            ServerLevel level,
            ServerPlayer player,
            CompanionEntity visitor,
            UUID visitingFaction,
            UUID visitorId,
            String visitorName
    ) {
        FactionPopulation population = FactionPopulation.get(level);
        CompoundTag hostRecord = population.findSettlementRecord(visitingFaction);
        // An unknown faction id records nothing and leaves the visitor's target unchanged.
        if (hostRecord == null) return;
        String hostName = hostRecord.m_128461_("Name");
        String standing = hostRecord.m_128461_("Standing");
        boolean hostileTerritory = !hostRecord.m_128471_("Allied")
                && (standing.equalsIgnoreCase("Hostile")
                || standing.equalsIgnoreCase("Enemy"));
        long gameTime = level.m_46467_();
        String message = visitorName + " of " + hostName
                + (hostileTerritory ? " visited and attacked " : " visited and spotted ")
                + player.m_7755_().getString() + ".";
        population.logEvent(visitingFaction, hostileTerritory ? "danger" : "good",
                message, gameTime);
        population.recordPersonalEncounter(visitingFaction, visitorId, player.m_20148_(),
                hostileTerritory ? "Visited and attacked" : "Visited and spotted", gameTime);
        // An allied visitor stops targeting this player.
        if (hostRecord.m_128471_("Allied") && visitor.m_5448_() == player) {
            visitor.m_6710_(null);
        }
        // Only a visitor that is not sparring and has no current target is set on the player, so
        // an existing target is never replaced.
        if (hostileTerritory && !visitor.isSparring() && visitor.m_5448_() == null
                && !player.m_7500_() && !player.m_5833_()) {
            visitor.m_6710_(player);
        }
    }
}
