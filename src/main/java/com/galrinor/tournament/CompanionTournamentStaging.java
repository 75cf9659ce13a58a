/*
 * Registers the dmzc tournament stage command, which moves a player's nominated companion beside
 * them and tags both for the current tournament. The handler runs a chain of checks, and each
 * failure sends an error and returns 0. The source must be a player in an unfinished run, outside
 * a bout, and in the run's dimension. The player also needs a nomination that is still in the
 * roster and a loaded companion they own in the same level. On success the handler records the
 * companion and tournament id in the player's session, in the shape the roster bridge compares
 * against, and returns 1.
 */
package com.galrinor.tournament;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionTrackerData;
import com.dragonminez.server.world.tournament.Tournament;
import com.mojang.brigadier.CommandDispatcher;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionTournamentStaging {

    private static final String NOMINATION_KEY = "DMZC_TournamentNomination";
    private static final String SESSION_KEY = "DMZC_TournamentSession";
    /**
     * The same key string is used inside both the nomination compound and the session compound.
     */
    private static final String FIGHTER_KEY = "CompanionUUID";
    private static final String TOURNAMENT_KEY = "TournamentId";
    /**
     * The staged, owner and tournament keys are written to the companion's own persistent data,
     * not to the player's.
     */
    private static final String STAGED_KEY = "DMZC_TournamentStaged";
    private static final String OWNER_KEY = "DMZC_TournamentOwner";

    private CompanionTournamentStaging() {
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("tournament")
                        .then(Commands.m_82127_("stage")
                                .executes(context -> stage(context.getSource())))));
    }

    private static int stage(CommandSourceStack source) {
        ServerPlayer owner;
        // Getting the player throws when the command source is not a player, such as the console.
        // The catch turns that into an error message instead of a failed command.
        try {
            owner = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("Only a player can stage a companion."));
            return 0;
        }

        Tournament.Run run = Tournament.Manager.runOf(owner);
        if (run == null || run.isFinished()) {
            source.m_81352_(Component.m_237113_("Enter an active tournament before staging a companion."));
            return 0;
        }
        if (run.getPhase() == Tournament.Run.Phase.BOUT) {
            source.m_81352_(Component.m_237113_("Wait until the current tournament bout ends."));
            return 0;
        }
        if (!owner.m_9236_().m_46472_().equals(run.getDimension())) {
            source.m_81352_(Component.m_237113_("Travel to the tournament dimension first."));
            return 0;
        }

        CompoundTag nomination = owner.getPersistentData().m_128469_(NOMINATION_KEY);
        if (!nomination.m_128403_(FIGHTER_KEY)) {
            source.m_81352_(Component.m_237113_("Nominate an owned companion first."));
            return 0;
        }
        UUID fighterId = nomination.m_128342_(FIGHTER_KEY);
        // Repeats the roster check from CompanionTournamentRosterBridge.nominatedCompanion inline,
        // so a nomination of a companion that has left the roster is refused.
        boolean owned = CompanionTrackerData.get(owner.m_20194_()).getCompanions(owner.m_20148_()).stream()
                .anyMatch(record -> fighterId.equals(record.companionUUID()));
        if (!owned) {
            source.m_81352_(Component.m_237113_("Your nominated companion is no longer in your roster."));
            return 0;
        }

        CompanionEntity companion = null;
        // Looks up the UUID in each server level and keeps the first CompanionEntity found. An
        // entity with that UUID that is not a CompanionEntity is skipped.
        var levels = owner.m_20194_().m_129785_();
        for (var candidateLevel : levels) {
            Entity candidate = candidateLevel.m_8791_(fighterId);
            if (candidate instanceof CompanionEntity found) {
                companion = found;
                break;
            }
        }
        if (companion == null) {
            source.m_81352_(Component.m_237113_("Summon the nominated companion before staging."));
            return 0;
        }
        if (!owner.m_20148_().equals(companion.getOwnerUUID())) {
            source.m_81352_(Component.m_237113_("Companion ownership could not be verified."));
            return 0;
        }
        // This is a reference comparison: the companion must be in the very level object the owner
        // is in, which the earlier dimension check ties to the run.
        if (companion.m_9236_() != owner.m_9236_()) {
            source.m_81352_(Component.m_237113_("Bring the companion into this dimension first."));
            return 0;
        }

        // Clears the companion's target, then places it 2 blocks along the x axis from the owner
        // at the owner's height. For example, an owner at x=100 gets the companion at x=102.
        companion.m_6710_(null);
        companion.m_6021_(owner.m_20185_() + 2.0D, owner.m_20186_(), owner.m_20189_());
        CompoundTag fighterData = companion.getPersistentData();
        fighterData.m_128379_(STAGED_KEY, true);
        fighterData.m_128362_(OWNER_KEY, owner.m_20148_());
        fighterData.m_128359_(TOURNAMENT_KEY, run.getTournamentId());

        // Writing the compound back under SESSION_KEY ensures the session is stored even if it did
        // not exist before. Other keys already in the session are kept.
        CompoundTag session = owner.getPersistentData().m_128469_(SESSION_KEY);
        session.m_128362_(FIGHTER_KEY, fighterId);
        session.m_128359_(TOURNAMENT_KEY, run.getTournamentId());
        owner.getPersistentData().m_128365_(SESSION_KEY, session);

        source.m_288197_(() -> Component.m_237113_(
                "Companion staged for " + run.getTournamentId()
                        + ". Bracket registration is not active yet."), false);
        return 1;
    }
}
