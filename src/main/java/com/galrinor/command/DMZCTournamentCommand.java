/*
 * Provides the `/dmzc tournament` subcommands `nominate`, `status` and `clear`. They keep one
 * nominated companion per player in a compound tag inside that player's persistent data.
 * `nominate` resolves a typed name against the player's companions in the tracker data and writes
 * the tag. `status` reads it back, and `clear` removes it. The nomination is only stored; the
 * replies state that bracket entry is not active.
 */
package com.galrinor.command;

import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tournament command surface: stores the player's nominated companion
 * under persistent-data keys.
 */
@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DMZCTournamentCommand {
    /**
     * Key of the compound in the player's persistent data that holds the nomination. `ID_KEY` and
     * `NAME_KEY` are entries inside that compound, not top-level keys.
     */
    private static final String KEY = "DMZC_TournamentNomination";
    private static final String ID_KEY = "CompanionUUID";
    private static final String NAME_KEY = "CompanionName";

    private DMZCTournamentCommand() {

    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("tournament")
                        .then(Commands.m_82127_("nominate")
                                .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                                        .executes(context -> nominate(context.getSource(),
                                                StringArgumentType.getString(context, "companionname")))))
                        .then(Commands.m_82127_("status")
                                .executes(context -> status(context.getSource())))
                        .then(Commands.m_82127_("clear")
                                .executes(context -> clear(context.getSource())))));
    }

    /**
     * Finds exactly one owned companion whose tracked display name equals the trimmed input,
     * ignoring case, and stores it as the nomination. Returns 1 on success and 0 on every failure
     * path.
     */
    private static int nominate(CommandSourceStack source, String name) {
        ServerPlayer owner;
        // A source that is not a player makes the player lookup throw; that is turned into a
        // message and result 0.
        try {
            owner = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("Only players can nominate a companion."));
            return 0;
        }
        // With no server there is no tracker to read, so this returns 0 without any message.
        if (owner.m_20194_() == null) {
            return 0;
        }
        // Runs before the tracker is read, so the lookup below sees whatever this call records.
        CompanionRosterManager.registerLoadedCompanions(owner);

        CompanionTrackerData tracker = CompanionTrackerData.get(owner.m_20194_());
        CompanionTrackerData.CompanionRecord found = null;
        // A second match aborts with 0 instead of picking one. For example, companions named "Rex"
        // and "rex" both match the input " REX ".
        for (CompanionTrackerData.CompanionRecord record : tracker.getCompanions(owner.m_20148_())) {
            if (!record.displayName().equalsIgnoreCase(name.trim())) {
                continue;
            }
            if (found != null) {
                source.m_81352_(Component.m_237113_("Multiple owned companions have this name."));
                return 0;
            }
            found = record;
        }
        if (found == null) {
            source.m_81352_(Component.m_237113_("No owned companion named " + name + "."));
            return 0;
        }

        // A fresh compound replaces any earlier nomination as a whole. It stores the record's
        // display name, so the stored name keeps the record's casing while the reply echoes the
        // typed text.
        CompoundTag selection = new CompoundTag();
        selection.m_128362_(ID_KEY, found.companionUUID());
        selection.m_128359_(NAME_KEY, found.displayName());
        owner.getPersistentData().m_128365_(KEY, selection);
        source.m_288197_(() -> Component.m_237113_("Nominated " + name + " for tournament integration. Bracket entry is not active yet."), false);
        return 1;
    }

    /**
     * A missing compound reads back as a tag without the id entry, so "never nominated" and
     * "cleared" both take the first branch. Both branches return 1.
     */
    private static int status(CommandSourceStack source) {
        ServerPlayer owner;
        try {
            owner = source.m_81375_();
        } catch (Exception exception) {
            return 0;
        }
        CompoundTag data = owner.getPersistentData().m_128469_(KEY);
        if (!data.m_128403_(ID_KEY)) {
            source.m_288197_(() -> Component.m_237113_("No companion nominated."), false);
            return 1;
        }
        UUID id = data.m_128342_(ID_KEY);
        String name = data.m_128461_(NAME_KEY);
        source.m_288197_(() -> Component.m_237113_("Nominated: " + name + " (" + id + "). Bracket registration is not enabled."), false);
        return 1;
    }

    /**
     * Removes the whole nomination compound and reports success even when nothing was nominated.
     */
    private static int clear(CommandSourceStack source) {
        ServerPlayer owner;
        try {
            owner = source.m_81375_();
        } catch (Exception exception) {
            return 0;
        }
        owner.getPersistentData().m_128473_(KEY);
        source.m_288197_(() -> Component.m_237113_("Tournament companion nomination cleared."), false);
        return 1;
    }
}
