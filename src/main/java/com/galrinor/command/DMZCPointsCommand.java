/*
 * Registers the dmzcpoints command with get, add and set branches that read or change a
 * Companion's Training Points. Each executor first resolves the issuing player through getPlayer,
 * then picks a Companion. get, set and the unnamed add use the roster manager's selected loaded
 * Companion. The named add instead scans every entity in every server level. Changing paths sync
 * the stats before composing the reply, and formatPoints renders every number shown. Executors
 * return 1 on success and 0 after reporting a problem.
 */
package com.galrinor.command;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Operator commands for inspecting and adjusting Companion Training Points. */
@Mod.EventBusSubscriber(modid = "galrinor")
public final class DMZCPointsCommand {
    private DMZCPointsCommand() {}

    /** Registers the command during Minecraft's dispatcher creation event. */
    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /** Registers get/add/set as siblings under permission level 2. */
    private static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every amount uses doubleArg(0.0D), so negative values are rejected at parse time and add
        // can never subtract. The named add branch takes companionname as
        // StringArgumentType.string(), so a name with spaces must be quoted, unlike the greedy
        // name in the mastery command.
        dispatcher.register(Commands.m_82127_("dmzcpoints")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("get").executes(context -> getPoints(context.getSource())))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("amount", DoubleArgumentType.doubleArg(0.0D))
                                .executes(context -> addPoints(context.getSource(),
                                        DoubleArgumentType.getDouble(context, "amount"))))
                        .then(Commands.m_82129_("companionname", StringArgumentType.string())
                                .then(Commands.m_82129_("amount",
                                                DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> addNamedPoints(context.getSource(),
                                                StringArgumentType.getString(context, "companionname"),
                                                DoubleArgumentType.getDouble(context, "amount"))))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("amount", DoubleArgumentType.doubleArg(0.0D))
                                .executes(context -> setPoints(context.getSource(),
                                        DoubleArgumentType.getDouble(context, "amount"))))));
    }

    /** Adds Training Points to an explicitly named loaded owned Companion. */
    private static int addNamedPoints(final CommandSourceStack source, final String companionName,
                                      final double amount) {
        final ServerPlayer player = getPlayer(source);
        if (player == null) return 0;
        final List<CompanionEntity> matches = new ArrayList<>();
        // Unlike the other branches, this scan ignores the roster. It searches all loaded entities
        // in every level and keeps those that are Companions, pass the m_6084_ check, are owned by
        // this player's UUID and have a display name equal to the argument, ignoring case.
        for (final ServerLevel level : player.m_20194_().m_129785_()) {
            for (final Entity entity : level.m_8583_()) {
                if (entity instanceof CompanionEntity companion && companion.m_6084_()
                        && player.m_20148_().equals(companion.getOwnerUUID())
                        && companion.getCompanionDisplayName().equalsIgnoreCase(companionName)) {
                    matches.add(companion);
                }
            }
        }
        // One branch handles both zero and several matches. For example, two loaded owned
        // Companions named "Gohan" produce the ambiguity message and no points are added.
        if (matches.size() != 1) {
            source.m_81352_(Component.m_237113_(matches.isEmpty()
                    ? "No loaded owned Companion named " + companionName + " was found."
                    : "Several owned Companions have that name; use a unique name."));
            return 0;
        }
        final CompanionEntity companion = matches.get(0);
        // The stats are synced right after the change. The reply reports only the requested
        // amount, not the new total as addPoints does.
        companion.getCompanionStats().addTrainingPoints(amount);
        companion.syncCompanionStats();
        source.m_288197_(() -> Component.m_237113_("Added " + formatPoints(amount) + " TP to "
                + companion.getCompanionDisplayName() + "."), false);
        return 1;
    }

    /** Reports the selected loaded Companion's current points. */
    private static int getPoints(final CommandSourceStack source) {
        final ServerPlayer player = getPlayer(source);
        if (player == null) return 0;
        // Only the selected Companion is considered. If it is not loaded, the command fails rather
        // than falling back to another owned Companion.
        final CompanionEntity companion = CompanionRosterManager.findSelectedLoadedCompanion(player);
        if (companion == null) {
            source.m_81352_(Component.m_237113_("Your selected Companion is not currently loaded."));
            return 0;
        }
        final double points = companion.getCompanionStats().getTrainingPoints();
        source.m_288197_(() -> Component.m_237113_(companion.getCompanionDisplayName()
                + " TP: " + formatPoints(points)), false);
        return 1;
    }

    /** Adds points to the selected loaded Companion and marks them for client synchronization. */
    private static int addPoints(final CommandSourceStack source, final double amount) {
        final ServerPlayer player = getPlayer(source);
        if (player == null) return 0;
        final CompanionEntity companion = CompanionRosterManager.findSelectedLoadedCompanion(player);
        if (companion == null) {
            source.m_81352_(Component.m_237113_("Your selected Companion is not currently loaded."));
            return 0;
        }
        companion.getCompanionStats().addTrainingPoints(amount);
        companion.syncCompanionStats();
        // The total is read back after the add, so the reply shows what was stored. For example,
        // 12.5 TP plus an amount of 7.5 reports "Added 7.5 TP to X. X TP: 20".
        final double total = companion.getCompanionStats().getTrainingPoints();
        source.m_288197_(() -> Component.m_237113_("Added " + formatPoints(amount) + " TP to "
                + companion.getCompanionDisplayName() + ". " + companion.getCompanionDisplayName()
                + " TP: " + formatPoints(total)), false);
        return 1;
    }

    /** Replaces the selected loaded Companion's current points with an exact value. */
    private static int setPoints(final CommandSourceStack source, final double amount) {
        final ServerPlayer player = getPlayer(source);
        if (player == null) return 0;
        final CompanionEntity companion = CompanionRosterManager.findSelectedLoadedCompanion(player);
        if (companion == null) {
            source.m_81352_(Component.m_237113_("Your selected Companion is not currently loaded."));
            return 0;
        }
        companion.getCompanionStats().setTrainingPoints(amount);
        companion.syncCompanionStats();
        // The reply shows the value read back after setTrainingPoints, not the raw argument, so it
        // reflects whatever that call stored.
        final double total = companion.getCompanionStats().getTrainingPoints();
        source.m_288197_(() -> Component.m_237113_("Set " + companion.getCompanionDisplayName()
                + "'s TP to " + formatPoints(total) + "."), false);
        return 1;
    }

    /** Returns the issuing player, or reports a failure and returns null for non-player sources. */
    private static ServerPlayer getPlayer(final CommandSourceStack source) {
        // Any exception counts as a non-player source. Callers return 0 on null without reporting
        // again, because the message has already been sent here.
        try { return source.m_81375_(); } catch (final Exception ignored) {
            source.m_81352_(Component.m_237113_("This command must be used by a player.")); return null;
        }
    }

    /** Displays integral values without a decimal suffix while leaving fractional values exact. */
    private static String formatPoints(final double points) {
        // Math.rint equality detects whole numbers. For example, 20.0 prints as "20" through the
        // long cast, while 7.5 fails the test and prints as "7.5".
        return points == Math.rint(points) ? Long.toString((long) points) : Double.toString(points);
    }
}
