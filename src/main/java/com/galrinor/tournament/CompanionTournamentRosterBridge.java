/*
 * Verifies a player's companion nomination against the companion tracker and keeps a per-player
 * session record in step with the tournament run the player is in. nominatedCompanion does the
 * roster check, and both the public query and the tick handler use it. The tick handler clears the
 * session whenever there is no unfinished run or no verified companion. It rewrites the session,
 * with a single chat notice, only when the tournament id or the companion changes.
 */
package com.galrinor.tournament;

import com.galrinor.world.CompanionTrackerData;
import com.dragonminez.server.world.tournament.Tournament;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Records which companion a player nominated for an active tournament.
 *
 * This bridge does not create active bracket entries.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionTournamentRosterBridge {

    /**
     * The nomination compound is read here but never written by this class. It is expected to hold
     * the companion UUID under COMPANION_KEY and may hold a display name under NAME_KEY.
     */
    private static final String NOMINATION_KEY = "DMZC_TournamentNomination";
    private static final String COMPANION_KEY = "CompanionUUID";
    private static final String NAME_KEY = "CompanionName";
    private static final String SESSION_KEY = "DMZC_TournamentSession";
    private static final String TOURNAMENT_KEY = "TournamentId";
    /**
     * This is the same string as COMPANION_KEY but is used inside the session compound, which
     * CompanionTournamentStaging also writes with these same two keys.
     */
    private static final String SESSION_COMPANION_KEY = "CompanionUUID";

    private CompanionTournamentRosterBridge() {
    }

    /**
     * Returns the nominated UUID only while it still appears in the player's tracked roster. It
     * returns null when nothing is nominated, when the player has no server, or when the companion
     * has left the roster.
     */
    public static UUID nominatedCompanion(ServerPlayer player) {
        CompoundTag nomination = player.getPersistentData().m_128469_(NOMINATION_KEY);
        if (!nomination.m_128403_(COMPANION_KEY) || player.m_20194_() == null) return null;
        UUID companionId = nomination.m_128342_(COMPANION_KEY);
        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        return tracker.getCompanions(player.m_20148_()).stream()
                .anyMatch(record -> record.companionUUID().equals(companionId))
                ? companionId : null;
    }

    public static boolean hasNominatedCompanionInTournament(ServerPlayer player) {
        return Tournament.Manager.runOf(player) != null && nominatedCompanion(player) != null;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Limits the work to player ticks whose counter is a multiple of 20.
        if (player.f_19797_ % 20 != 0) return;

        Tournament.Run run = Tournament.Manager.runOf(player);
        CompoundTag data = player.getPersistentData();
        if (run == null || run.isFinished()) {
            data.m_128473_(SESSION_KEY);
            return;
        }

        UUID companionId = nominatedCompanion(player);
        if (companionId == null) {
            data.m_128473_(SESSION_KEY);
            return;
        }

        String tournamentId = run.getTournamentId();
        CompoundTag session = data.m_128469_(SESSION_KEY);
        // When the stored tournament id and companion both match the current ones, the session is
        // already up to date and the player is not messaged again.
        if (tournamentId.equals(session.m_128461_(TOURNAMENT_KEY))
                && session.m_128403_(SESSION_COMPANION_KEY)
                && companionId.equals(session.m_128342_(SESSION_COMPANION_KEY))) {
            return;
        }

        // A new compound replaces the old session entirely, so any other keys it held are dropped.
        CompoundTag updated = new CompoundTag();
        updated.m_128359_(TOURNAMENT_KEY, tournamentId);
        updated.m_128362_(SESSION_COMPANION_KEY, companionId);
        data.m_128365_(SESSION_KEY, updated);
        String name = data.m_128469_(NOMINATION_KEY).m_128461_(NAME_KEY);
        player.m_213846_(Component.m_237113_(
                "Tournament nomination verified: " + name + " for " + tournamentId
                        + ". Companion bracket entry is not active yet."));
    }
}
