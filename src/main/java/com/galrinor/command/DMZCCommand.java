/*
 * Builds and registers the "/dmzc" command tree and routes each typed path to an inline lambda or
 * to one of the private handlers below. Those handlers call the companion, village, fusion, chat
 * and roster managers and their saved data. Most handlers follow the same order: resolve the
 * calling player through getPlayer, trim and check the name argument, search for exactly one
 * matching companion or record, then apply the change and send feedback. Handlers return 1 on
 * success and 0 when they reject the input. The exceptions are the village relationship command,
 * which returns how many residents changed, and a few status paths that return 1 even when nothing
 * happened.
 */
package com.galrinor.command;

import com.galrinor.chat.CompanionChatSettings;
import com.galrinor.config.VillageCompanionConfig;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.fusion.CompanionFusionManager;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.OpenCompanionAppearanceEditorS2C;
import com.galrinor.network.VillageMenuRequestC2S;
import com.galrinor.supplydrop.SupplyDropManager;
import com.galrinor.world.CompanionExplorationManager;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;
import com.galrinor.world.VillageMissionManager;
import com.galrinor.world.VillageResidentData;
import com.galrinor.world.encounter.CompanionEncounterManager;
import com.galrinor.world.encounter.RedRibbonAssaultManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribing on the Forge bus is what makes onRegisterCommands run. Without this annotation the
 * tree below would never reach the dispatcher.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DMZCCommand
{
    /**
     * Private constructor because every member is static and the class is only reached through its
     * event subscription.
     */
    private DMZCCommand()
    {
    }

    /**
     * Writes the village-events config flag. Turning it off also resolves every village attack
     * that is running at that moment, so disabling events does not leave an attack half-finished.
     * Turning it on starts nothing by itself.
     */
    private static int setVillageEvents(CommandSourceStack source, boolean enabled)
    {
        VillageCompanionConfig.VILLAGE_EVENTS.set(enabled);
        // Attacks are cancelled only on the disable path, and only after the flag has been
        // written.
        if (!enabled)
            cancelAllVillageAttacks(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_(
                "Village events " + (enabled ? "enabled" : "disabled") + "."), true);
        // Always returns 1, because once the on/off literal has parsed there is no failing case.
        return 1;
    }

    /**
     * Only the spawn flag for new residents changes. As the feedback says, residents that already
     * exist are not touched.
     */
    private static int setVillageSpawns(CommandSourceStack source, boolean enabled)
    {
        VillageCompanionConfig.RESIDENT_SPAWNS.set(enabled);
        source.m_288197_(() -> Component.m_237113_(
                "New Village Companion spawning " + (enabled ? "enabled" : "disabled")
                        + ". Existing residents are unchanged."), true);
        return 1;
    }

    /**
     * Read-only handler shared by the bare "events" and "spawns" nodes. The boolean chooses both
     * the config flag to read and the label to print. For example, events=false with spawns
     * enabled prints "Village Companion spawning: ON".
     */
    private static int showVillageSetting(CommandSourceStack source, boolean events)
    {
        boolean enabled = events
                ? VillageCompanionConfig.VILLAGE_EVENTS.get()
                : VillageCompanionConfig.RESIDENT_SPAWNS.get();
        source.m_288197_(() -> Component.m_237113_(
                (events ? "Village events" : "Village Companion spawning")
                        + ": " + (enabled ? "ON" : "OFF")), false);
        return 1;
    }

    /**
     * Knocks out the nearest loaded, unowned village resident whose display name matches the
     * argument, ignoring case, within the 128 radius named in the error. A player source is
     * required because the search is centred on that player; any other source gets the error and
     * 0.
     */
    private static int knockoutVillageResident(
            CommandSourceStack source, String requestedName)
    {
        ServerPlayer player;
        try
        {
            player = source.m_81375_();
        }
        catch (CommandSyntaxException exception)
        {
            source.m_81352_(Component.m_237113_(
                    "Run this command as a player near the village resident."));
            return 0;
        }

        // best starts at Double.MAX_VALUE so the first match always replaces it. Later matches
        // replace the target only when strictly closer, so on a tie the earlier entity in
        // iteration order is kept.
        CompanionEntity target = null;
        double best = Double.MAX_VALUE;

        // The filter keeps only entities that carry the DMZVillageResident flag in persistent data
        // and have no owner UUID. A recruited, owned companion with the same name is therefore
        // never picked, even if it stands closer.
        for (CompanionEntity companion : player.m_284548_().m_6443_(
                CompanionEntity.class,
                player.m_20191_().m_82400_(128D),
                entity -> entity.getPersistentData().m_128471_("DMZVillageResident")
                        && entity.getOwnerUUID() == null
                        && entity.getCompanionDisplayName()
                                .equalsIgnoreCase(requestedName)))
        {
            double distance = companion.m_20280_(player);
            if (distance < best)
            {
                best = distance;
                target = companion;
            }
        }

        // Reached when nothing passed the filter, including the case where matching residents
        // exist but are unloaded or farther away than the search radius.
        if (target == null)
        {
            source.m_81352_(Component.m_237113_(
                    "No loaded village resident named "
                            + requestedName + " found within 128 blocks."));
            return 0;
        }

        // A false result from forceVillageKnockout is reported as the resident already being
        // knocked out or deceased, and the command returns 0 with no other change.
        if (!target.forceVillageKnockout())
        {
            source.m_81352_(Component.m_237113_(
                    "That village resident is already knocked out or deceased."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_(
                requestedName + " has been knocked out."), true);
        return 1;
    }

    /**
     * Uses wall-clock milliseconds as "now" for the under-attack test, so attack times stored in
     * VillageResidentData must use the same clock. Each village still under attack at that instant
     * is resolved with the reason "Cancelled". Villages whose attack already ended are skipped.
     */
    private static void cancelAllVillageAttacks(MinecraftServer server)
    {
        VillageResidentData data = VillageResidentData.get(server);
        long now = System.currentTimeMillis();

        for (String villageId : data.villageIds())
        {
            // Checking the attack state first means resolveVillageAttack is called only for
            // villages with a live attack.
            if (data.isVillageUnderAttack(villageId, now))
                data.resolveVillageAttack(villageId, "Cancelled");
        }
    }

    /**
     * Event entry point. It passes the event's dispatcher straight to register, so the tree is
     * rebuilt each time this event fires.
     */
    @SubscribeEvent
    public static void onRegisterCommands(
            RegisterCommandsEvent event)
    {
        // All command wiring lives in register; this method only forwards the dispatcher.
        register(event.getDispatcher());
    }

    /**
     * Builds the whole tree in one dispatcher.register call. Nodes guarded by requires(source ->
     * source.m_6761_(2)) are unavailable to sources that fail that predicate. Partner, menu, task,
     * chat, name, fusionname, recover, edit, encounter end and the companions status, select and
     * unlock paths have no such guard. Every greedy string argument comes last in its path because
     * it consumes the rest of the input. That is why "relationship" and "stage" take their number
     * or stage word before the companion name, which may contain spaces.
     */
    private static void register(
            CommandDispatcher<CommandSourceStack> dispatcher)
    {
        // Slot unlock and lock accept 2 to 5 only, so slot 1 can never be targeted by these admin
        // paths.
        dispatcher.register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("slot")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("unlock")
                .then(Commands.m_82129_("number", IntegerArgumentType.integer(2, 5))
                .executes(context -> forceCompanionSlot(context.getSource(),
                IntegerArgumentType.getInteger(context, "number"), true))))
                .then(Commands.m_82127_("lock")
                .then(Commands.m_82129_("number", IntegerArgumentType.integer(2, 5))
                .executes(context -> forceCompanionSlot(context.getSource(),
                IntegerArgumentType.getInteger(context, "number"), false)))))
                .then(Commands.m_82127_("partner")
                .then(Commands.m_82127_("clear")
                .executes(context ->
                {
                    // Partner clear is keyed by the caller's own UUID. Calling m_81375_ directly
                    // here lets a non-player source fail with the command exception that Brigadier
                    // reports.
                    ServerPlayer player = context.getSource().m_81375_();
                    boolean cleared = CompanionFamilyData.get(player.f_8924_)
                            .clearPartner(player.m_20148_());
                    player.m_213846_(Component.m_237113_(cleared
                            ? "Companion partnership cleared. Existing family connections are preserved."
                            : "You do not have an active companion partner."));
                    // Returns 0 when there was no active partner, so the command counts as failed
                    // in that case.
                    return cleared ? 1 : 0;
                })))
                .then(Commands.m_82127_("menu")
                .then(Commands.m_82127_("village")
                .executes(context ->
                {
                    // Opens the village menu for the caller; this path has no permission guard.
                    VillageMenuRequestC2S.open(
                            context.getSource().m_81375_());
                    return 1;
                })))
                .then(Commands.m_82127_("village")
                .then(Commands.m_82127_("events")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("on")
                .executes(context -> setVillageEvents(context.getSource(), true)))
                .then(Commands.m_82127_("off")
                .executes(context -> setVillageEvents(context.getSource(), false)))
                .executes(context -> showVillageSetting(context.getSource(), true)))
                .then(Commands.m_82127_("spawns")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("on")
                .executes(context -> setVillageSpawns(context.getSource(), true)))
                .then(Commands.m_82127_("off")
                .executes(context -> setVillageSpawns(context.getSource(), false)))
                .executes(context -> showVillageSetting(context.getSource(), false)))
                .then(Commands.m_82127_("relationship")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                .executes(context ->
                {
                    // The value is already limited to 0..100 by the argument type before this
                    // lambda runs.
                    ServerPlayer player = context.getSource().m_81375_();
                    int value = IntegerArgumentType.getInteger(context, "value");
                    // The command result is the number of residents whose relationship changed, so
                    // a player with no village residents gets 0.
                    int changed = VillageResidentData.get(player.m_20194_())
                            .setAllVillageRelationships(player.m_20148_(), value);
                    player.m_5661_(Component.m_237113_(
                            "Set relationship to " + value + "/100 for "
                                    + changed + " village residents across all villages."), false);
                    return changed;
                })))
                .then(Commands.m_82127_("knockout")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                .executes(context -> knockoutVillageResident(
                        context.getSource(),
                        StringArgumentType.getString(context, "name")))))
                .then(Commands.m_82127_("spar")
                .executes(context ->
                {
                    // Hands the caller and the "spar" mission key to
                    // VillageMissionManager.startNearest, which chooses the village; the command
                    // itself always reports 1.
                    VillageMissionManager.startNearest(
                            context.getSource().m_81375_(), "spar");
                    return 1;
                }))
                .then(Commands.m_82127_("supply")
                .executes(context ->
                {
                    // Same as spar but with the "supply" mission key.
                    VillageMissionManager.startNearest(
                            context.getSource().m_81375_(), "supply");
                    return 1;
                }))
                .then(Commands.m_82127_("defense")
                .executes(context ->
                {
                    context.getSource().m_288197_(() -> Component.m_237113_(
                            "Village Defense is not playable yet."), false);
                    return 1;
                }))
                .then(Commands.m_82127_("raid")
                .executes(context ->
                {
                    context.getSource().m_288197_(() -> Component.m_237113_(
                            "Pillager Outpost Raid is not playable yet."), false);
                    return 1;
                })))
                .then(Commands.m_82127_("task")
                .then(Commands.m_82127_("end")
                .executes(context ->
                {
                    // Task end tries both kinds of companion task for the caller.
                    ServerPlayer player = context.getSource().m_81375_();
                    boolean ended = CompanionExplorationManager.cancelAll(player);
                    // The |= operator evaluates cancel even when exploration already ended
                    // something, so one command clears both an exploration and a mission. A plain
                    // || would skip the mission cancel whenever exploration returned true.
                    ended |= VillageMissionManager.cancel(player);
                    player.m_5661_(Component.m_237113_(ended
                            ? "Active companion task cancelled."
                            : "No active companion task."), false);
                    // Returns 1 whether or not anything was cancelled; only the chat message tells
                    // the two cases apart.
                    return 1;
                })))
                .then(Commands.m_82127_("chat")
                .executes(context -> showChatStatus(context.getSource()))
                .then(Commands.m_82127_("commands")
                .executes(context -> showCommandsStatus(context.getSource()))
                .then(Commands.m_82127_("on")
                .executes(context -> setCommands(context.getSource(), true)))
                .then(Commands.m_82127_("off")
                .executes(context -> setCommands(context.getSource(), false))))
                .then(Commands.m_82127_("rp")
                .executes(context -> showRpStatus(context.getSource()))
                .then(Commands.m_82127_("on")
                .executes(context -> setRp(context.getSource(), true)))
                .then(Commands.m_82127_("off")
                .executes(context -> setRp(context.getSource(), false)))))
                .then(Commands.m_82127_("name")
                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                .executes(context -> setPlayerDisplayName(context.getSource(),
                StringArgumentType.getString(context, "name")))))
                .then(Commands.m_82127_("fusionname")
                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                .executes(context -> setFusionName(context.getSource(),
                StringArgumentType.getString(context, "name")))))
                .then(Commands.m_82127_("fusion")
                .then(Commands.m_82127_("resetcooldown")
                .requires(source -> source.m_6761_(2))
                .executes(context -> resetFusionCooldown(context.getSource()))))
                .then(Commands.m_82127_("delete")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                .executes(context -> deleteCompanion(context.getSource(),
                StringArgumentType.getString(context, "companionname")))))
                .then(Commands.m_82127_("recover")
                .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                .executes(context -> recoverCompanion(context.getSource(),
                StringArgumentType.getString(context, "companionname")))))
                .then(Commands.m_82127_("edit")
                .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                .executes(context -> editCompanionAppearance(context.getSource(),
                StringArgumentType.getString(context, "companionname")))))
                .then(Commands.m_82127_("relationship")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                .executes(context -> setCompanionRelationship(context.getSource(),
                IntegerArgumentType.getInteger(context, "value"),
                StringArgumentType.getString(context, "companionname"))))))
                .then(Commands.m_82127_("encounter")
                .then(Commands.m_82127_("end")
                .executes(context ->
                {
                    // Encounter end is open to any player and first finishes an active Red Ribbon
                    // assault, passing true and the shown message.
                    ServerPlayer player = context.getSource().m_81375_();
                    if (RedRibbonAssaultManager.isActive(player))
                        RedRibbonAssaultManager.finish(player, true, "Red Ribbon Assault ended.");
                    // The result of endAllEncounters becomes the command result, regardless of
                    // whether an assault was finished above.
                    return CompanionEncounterManager.endAllEncounters(context.getSource());
                }))
                .then(Commands.m_82127_("start")
                .requires(source -> source.m_6761_(2))
                .executes(context -> CompanionEncounterManager.forceRandomEncounter(context.getSource())))
                .then(Commands.m_82127_("escort")
                .requires(source -> source.m_6761_(2))
                .executes(context -> CompanionEncounterManager.forceEscortEncounter(context.getSource()))))
                .then(Commands.m_82127_("supplydrop")
                .requires(source -> source.m_6761_(2))
                .executes(context -> SupplyDropManager.forceDrop(context.getSource())))
                .then(Commands.m_82127_("stage")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("stage", StringArgumentType.word())
                .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                .executes(context -> setCompanionStage(context.getSource(),
                StringArgumentType.getString(context, "stage"),
                StringArgumentType.getString(context, "companionname"))))))
                .then(Commands.m_82127_("companions")
                .executes(context -> showCompanionRoster(context.getSource()))
                .then(Commands.m_82127_("status")
                .executes(context -> showCompanionRoster(context.getSource())))
                .then(Commands.m_82127_("select")
                .then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 5))
                .executes(context -> selectCompanionSlot(context.getSource(),
                IntegerArgumentType.getInteger(context, "slot")))))
                .then(Commands.m_82127_("unlock")
                .executes(context -> purchaseSecondCompanionSlot(context.getSource())))
                .then(Commands.m_82127_("slots")
                .then(Commands.m_82127_("set")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("count",
                IntegerArgumentType.integer(1, 5))
                .executes(context -> setCompanionSlotsForTesting(
                context.getSource(),
                IntegerArgumentType.getInteger(context, "count")))))))
                );
    }

    /**
     * Deletes one of the caller's own tracked companions by display name. Matching is
     * case-insensitive over tracker records rather than loaded entities, so a companion that is
     * not loaded can still be deleted. Two records with the same name block deletion, so the wrong
     * one cannot be removed.
     */
    private static int deleteCompanion(CommandSourceStack source, String requestedName)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null || player.m_20194_() == null)
            return 0;

        // A null argument becomes the empty string, and trimming turns an all-whitespace argument
        // into the empty name that is rejected just below.
        String name = requestedName == null ? "" : requestedName.trim();
        if (name.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Usage: /dmzc delete <companionname>"));
            return 0;
        }

        // Loaded companions are registered with the roster before the tracker is read, the same
        // order used by the roster and select commands.
        CompanionRosterManager.registerLoadedCompanions(player);
        CompanionTrackerData data = CompanionTrackerData.get(player.m_20194_());
        List<CompanionTrackerData.CompanionRecord> matches = new java.util.ArrayList<>();
        for (CompanionTrackerData.CompanionRecord record
                : data.getCompanions(player.m_20148_()))
        {
            String recordName = record.displayName();
            // Records with a null display name can never match; the comparison ignores case, so
            // "nova" matches "Nova".
            if (recordName != null && recordName.equalsIgnoreCase(name))
                matches.add(record);
        }

        if (matches.isEmpty())
        {
            source.m_81352_(Component.m_237113_(
                    "You do not own a Companion named \"" + name + "\"."));
            return 0;
        }
        // Stops with an error when two or more records share the name, and asks the player to
        // rename one instead of guessing.
        if (matches.size() > 1)
        {
            source.m_81352_(Component.m_237113_(
                    "More than one of your Companions is named \"" + name
                            + "\". Rename one before deleting."));
            return 0;
        }

        CompanionTrackerData.CompanionRecord record = matches.get(0);
        UUID companionId = record.companionUUID();

        // Searches every level for the live entity. The owner check means an entity with this UUID
        // that belongs to someone else is never discarded. The loop stops at the first entity it
        // discards.
        for (ServerLevel level : player.m_20194_().m_129785_())
        {
            Entity entity = level.m_8791_(companionId);
            if (entity instanceof CompanionEntity companion
                    && player.m_20148_().equals(companion.getOwnerUUID()))
            {
                companion.m_146870_();
                break;
            }
        }

        // The tracker record is removed whether or not a live entity was found above, so deleting
        // an unloaded companion still clears its record.
        if (!data.removeCompanion(player.m_20148_(), companionId))
        {
            source.m_81352_(Component.m_237113_("Could not delete " + name + "."));
            return 0;
        }

        // Clears any partnership keyed by the companion's own id, the same call the partner clear
        // path makes with the player's id.
        CompanionFamilyData.get(player.f_8924_).clearPartner(companionId);
        source.m_288197_(() -> Component.m_237113_(
                name + " was permanently deleted."), true);
        return 1;
    }

    private static int recoverCompanion(CommandSourceStack source, String requestedName)
    {
        // All checks and messages for recovery belong to DMZCFixCommand.requestRecovery; its
        // result is returned unchanged.
        return DMZCFixCommand.requestRecovery(source, requestedName);
    }

    /**
     * Sets the growth stage of a loaded offspring companion in the caller's current level. Unlike
     * delete, it matches companions of any owner. The stage is written both to the family saved
     * data and to the entity so the two agree.
     */
    private static int setCompanionStage(
            CommandSourceStack source,
            String requestedStage,
            String requestedName)
    {
        ServerPlayer admin = getPlayer(source);
        if (admin == null || admin.m_20194_() == null)
            return 0;

        CompanionFamilyData.GrowthStage stage;
        try
        {
            // Upper-casing with Locale.ROOT keeps the enum lookup independent of the server's
            // default locale; for example, "teen" becomes "TEEN". An unknown word makes valueOf
            // throw IllegalArgumentException, which is caught below.
            stage = CompanionFamilyData.GrowthStage.valueOf(requestedStage
                    .trim().toUpperCase(java.util.Locale.ROOT));
        }
        catch (IllegalArgumentException exception)
        {
            source.m_81352_(Component.m_237113_(
                    "Stage must be baby, child, teen, or adult."));
            return 0;
        }

        // The stage is validated before the name, so a bad stage word is reported even when the
        // name is also missing.
        String name = requestedName == null ? "" : requestedName.trim();
        if (name.isEmpty())
        {
            source.m_81352_(Component.m_237113_(
                    "Usage: /dmzc stage <baby|child|teen|adult> <companion name>"));
            return 0;
        }

        List<CompanionEntity> matches = new java.util.ArrayList<>();
        // Scans every entity in the level the caller is in. Companions in other dimensions or in
        // unloaded areas are not found, which is what the "summon first" error refers to.
        for (Entity entity : admin.m_284548_().m_142646_().m_142273_())
        {
            if (entity instanceof CompanionEntity companion)
            {
                String companionName = companion.getCompanionDisplayName();
                if (companionName != null && companionName.equalsIgnoreCase(name))
                    matches.add(companion);
            }
        }

        if (matches.isEmpty())
        {
            source.m_81352_(Component.m_237113_(
                    "No loaded Companion named \"" + name + "\" was found in your "
                            + "current dimension. Summon the Companion first, then try again."));
            return 0;
        }
        if (matches.size() > 1)
        {
            source.m_81352_(Component.m_237113_(
                    "More than one loaded Companion is named \"" + name + "\"."));
            return 0;
        }

        CompanionEntity companion = matches.get(0);
        CompanionFamilyData family = CompanionFamilyData.get(admin.m_20194_());
        // Companions that the family data does not list as offspring are rejected before anything
        // is written.
        if (!family.isOffspring(companion.m_20148_()))
        {
            source.m_81352_(Component.m_237113_(
                    name + " is not an offspring Companion."));
            return 0;
        }

        // Family data is updated first and the entity second, then m_6210_ is called on the entity
        // after its stage has changed.
        family.setGrowthStage(companion.m_20148_(), stage);
        companion.setGrowthStage(stage.name());
        companion.m_6210_();
        // The feedback lower-cases the enum name, so TEEN is printed as "teen".
        source.m_288197_(() -> Component.m_237113_(
                "Set " + companion.getCompanionDisplayName() + " to "
                        + stage.name().toLowerCase(java.util.Locale.ROOT) + "."), true);
        return 1;
    }

    /**
     * Sets one loaded companion's relationship value. It uses the same current-level, any-owner,
     * unique-name search as the stage command, and the value is already limited to 0..100 by the
     * argument.
     */
    private static int setCompanionRelationship(
            CommandSourceStack source,
            int value,
            String requestedName)
    {
        ServerPlayer admin = getPlayer(source);
        if (admin == null)
            return 0;

        String name = requestedName == null ? "" : requestedName.trim();
        if (name.isEmpty())
        {
            source.m_81352_(Component.m_237113_(
                    "Usage: /dmzc relationship <value> <companionname>"));
            return 0;
        }

        List<CompanionEntity> matches = new java.util.ArrayList<>();
        for (Entity entity : admin.m_284548_().m_142646_().m_142273_())
        {
            if (entity instanceof CompanionEntity companion)
            {
                String companionName = companion.getCompanionDisplayName();
                if (companionName != null && companionName.equalsIgnoreCase(name))
                    matches.add(companion);
            }
        }

        if (matches.isEmpty())
        {
            source.m_81352_(Component.m_237113_(
                    "No loaded Companion named \"" + name + "\" was found in your "
                            + "current dimension. Summon the Companion first, then try again."));
            return 0;
        }
        if (matches.size() > 1)
        {
            source.m_81352_(Component.m_237113_(
                    "More than one loaded Companion is named \"" + name + "\". "
                            + "Rename or separate them before using the relationship command."));
            return 0;
        }

        CompanionEntity companion = matches.get(0);
        // The value goes straight to the entity; this command writes no saved data itself.
        companion.setRelationship(value);
        // The relationship is read back from the entity after setting it, so the feedback shows
        // the value the entity actually holds, together with its tier name.
        source.m_288197_(() -> Component.m_237113_(
                "Set " + companion.getCompanionDisplayName()
                        + "'s relationship to " + companion.getRelationship()
                        + " (" + companion.getRelationshipTierName() + ")."), false);
        return 1;
    }

    /**
     * Stores a custom name for the caller in persistent data under GalriNorPlayerName. The word
     * "reset", in any case, removes that key, and the message then shows the profile name instead.
     */
    private static int setPlayerDisplayName(CommandSourceStack source, String requestedName)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null)
            return 0;

        String name = requestedName == null ? "" : requestedName.trim();
        // The reset check runs before length validation, so "reset" itself can never be stored as
        // a name.
        if (name.equalsIgnoreCase("reset"))
        {
            player.getPersistentData().m_128473_("GalriNorPlayerName");
            source.m_288197_(() -> Component.m_237113_(
                    "Companion display name reset to " + player.m_36316_().getName() + "."), false);
            return 1;
        }

        // After trimming, the length must be 1 to 32. For example, "  Nova  " is stored as "Nova",
        // and a 33-character name is rejected.
        if (name.isEmpty() || name.length() > 32)
        {
            source.m_81352_(Component.m_237113_(
                    "Name must be between 1 and 32 characters."));
            return 0;
        }

        player.getPersistentData().m_128359_("GalriNorPlayerName", name);
        source.m_288197_(() -> Component.m_237113_(
                "Companion display name set to " + name + "."), false);
        return 1;
    }

    /**
     * Names the fusion between the caller and a companion. The target is the active fusion
     * companion if there is one; otherwise it is the caller's selected loaded companion.
     */
    private static int setFusionName(CommandSourceStack source, String requestedName)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null)
            return 0;

        String name = requestedName == null ? "" : requestedName.trim();
        // The same 1-to-32 trimmed length rule as the player display name, checked before any
        // companion lookup.
        if (name.isEmpty() || name.length() > 32)
        {
            source.m_81352_(Component.m_237113_(
                    "Fusion name must be between 1 and 32 characters."));
            return 0;
        }

        // An active fusion takes priority. In that case loaded stays null, because the fallback
        // lookup is skipped.
        UUID fusionId = CompanionFusionManager.getActiveFusionCompanionUUID(player);
        CompanionEntity loaded = null;
        if (fusionId == null)
        {
            loaded = CompanionRosterManager.findSelectedLoadedCompanion(player);
            if (loaded != null)
                fusionId = loaded.m_20148_();
        }

        // Neither an active fusion nor a selected loaded companion was found, so there is no id to
        // store the name against.
        if (fusionId == null)
        {
            source.m_81352_(Component.m_237113_(
                    "Fuse first or select a loaded Companion before setting a Fusion name."));
            return 0;
        }

        // If setFusionName reports failure, only an error is sent.
        if (!CompanionFusionManager.setFusionName(player, fusionId, name))
        {
            source.m_81352_(Component.m_237113_("Could not save that Fusion name."));
            return 0;
        }

        // Because loaded is set only in the fallback branch, an active fusion prints "this
        // Companion" instead of the companion's name.
        String companionName = loaded == null ? "this Companion" : loaded.getCompanionDisplayName();
        source.m_288197_(() -> Component.m_237113_(
                "Fusion name with " + companionName + " set to " + name + "."), false);
        return 1;
    }

    /**
     * Resets only the caller's own fusion cooldown; the node is behind the requires guard.
     */
    private static int resetFusionCooldown(CommandSourceStack source)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null)
            return 0;

        CompanionFusionManager.resetFusionCooldown(player);
        source.m_288197_(() -> Component.m_237113_(
                "Fusion cooldown reset. You can fuse again immediately."), false);
        return 1;
    }

    /**
     * Opens the appearance editor on the caller's client for one companion the caller owns, found
     * within 48 of them in the same level. This method only sends the packet.
     */
    private static int editCompanionAppearance(CommandSourceStack source, String requestedName)
    {
        ServerPlayer admin = getPlayer(source);
        if (admin == null)
            return 0;

        String name = requestedName == null ? "" : requestedName.trim();
        if (name.isEmpty())
        {
            source.m_81352_(Component.m_237113_(
                    "Usage: /dmzc edit <companionname>"));
            return 0;
        }

        List<CompanionEntity> matches = new java.util.ArrayList<>();
        for (Entity entity : admin.m_284548_().m_142646_().m_142273_())
        {
            // Non-companion entities are skipped with continue before any ownership or name work.
            if (!(entity instanceof CompanionEntity companion))
                continue;

            // Ownership and distance are checked before the name. 48D * 48D is 2304, which matches
            // the 48-block radius in the error message, so the distance value compared here is a
            // squared distance.
            if (!admin.m_20148_().equals(companion.getOwnerUUID())
                    || companion.m_20280_(admin) > 48D * 48D)
                continue;

            String companionName = companion.getCompanionDisplayName();
            if (companionName != null && companionName.equalsIgnoreCase(name))
                matches.add(companion);
        }

        if (matches.isEmpty())
        {
            source.m_81352_(Component.m_237113_(
                    "No owned Companion named \"" + name + "\" was found within 48 "
                            + "blocks. Summon the Companion nearby first."));
            return 0;
        }
        if (matches.size() > 1)
        {
            source.m_81352_(Component.m_237113_(
                    "More than one loaded Companion is named \"" + name + "\". "
                            + "Rename or separate them before using the edit command."));
            return 0;
        }

        CompanionEntity companion = matches.get(0);
        // The packet carries two identifiers of the chosen entity and is sent only to the caller.
        CompanionNetwork.sendToPlayer(new OpenCompanionAppearanceEditorS2C(
                companion.m_19879_(), companion.m_20148_()), admin);
        source.m_288197_(() -> Component.m_237113_(
                "Opening appearance editor for "
                        + companion.getCompanionDisplayName() + "."), false);
        return 1;
    }

    /**
     * Per-player flag for companion chat commands. It has no permission guard, so each player
     * changes only their own setting.
     */
    private static int setCommands(CommandSourceStack source, boolean enabled)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null)
            return 0;

        CompanionChatSettings.setCommandsEnabled(player, enabled);
        source.m_288197_(() -> Component.m_237113_(
                "Companion Chat Commands: " + (enabled ? "ON" : "OFF")), false);
        return 1;
    }

    /**
     * Per-player flag for RP dialogue; it works the same way as setCommands.
     */
    private static int setRp(CommandSourceStack source, boolean enabled)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null)
            return 0;

        CompanionChatSettings.setRpEnabled(player, enabled);
        source.m_288197_(() -> Component.m_237113_(
                "Companion RP Dialogue: " + (enabled ? "ON" : "OFF")), false);
        return 1;
    }

    /**
     * Reports both chat flags on one line, for example "Companion Chat - Commands: ON | RP
     * Dialogue: OFF".
     */
    private static int showChatStatus(CommandSourceStack source)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null)
            return 0;

        boolean commands = CompanionChatSettings.areCommandsEnabled(player);
        boolean rp = CompanionChatSettings.isRpEnabled(player);
        source.m_288197_(() -> Component.m_237113_(
                "Companion Chat - Commands: " + (commands ? "ON" : "OFF")
                        + " | RP Dialogue: " + (rp ? "ON" : "OFF")), false);
        return 1;
    }

    /**
     * Reports the commands flag using the same text that setCommands prints.
     */
    private static int showCommandsStatus(CommandSourceStack source)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null)
            return 0;

        boolean enabled = CompanionChatSettings.areCommandsEnabled(player);
        source.m_288197_(() -> Component.m_237113_(
                "Companion Chat Commands: " + (enabled ? "ON" : "OFF")), false);
        return 1;
    }

    /**
     * Reports the RP flag using the same text that setRp prints.
     */
    private static int showRpStatus(CommandSourceStack source)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null)
            return 0;

        boolean enabled = CompanionChatSettings.isRpEnabled(player);
        source.m_288197_(() -> Component.m_237113_(
                "Companion RP Dialogue: " + (enabled ? "ON" : "OFF")), false);
        return 1;
    }

    /**
     * Prints the caller's roster: a header with used and unlocked slot counts, one line per
     * record, then either the next unlock cost or a hint to open the creator. Slot numbers are
     * list positions plus one, so the numbering follows the order in which getCompanions returns
     * records.
     */
    private static int showCompanionRoster(CommandSourceStack source)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null || player.m_20194_() == null)
            return 0;

        // Registering loaded companions first lets freshly loaded ones appear in the counts below.
        CompanionRosterManager.registerLoadedCompanions(player);
        CompanionTrackerData data = CompanionTrackerData.get(player.m_20194_());
        List<CompanionTrackerData.CompanionRecord> companions =
                data.getCompanions(player.m_20148_());
        int unlockedSlots = data.getUnlockedSlots(player.m_20148_());
        int selectedSlot = CompanionRosterManager.getSelectedSlot(player);

        // For example, two records with three slots unlocked prints "Companion Roster: 2/3 slots
        // used."
        source.m_288197_(() -> Component.m_237113_(
                "Companion Roster: " + companions.size()
                        + "/" + unlockedSlots + " slots used."), false);

        for (int index = 0; index < companions.size(); index++)
        {
            CompanionTrackerData.CompanionRecord record = companions.get(index);
            // Copies into final locals because the lambda cannot capture the changing loop index.
            // A record is marked selected when its position plus one equals the selected slot.
            final int slot = index + 1;
            final boolean selected = slot == selectedSlot;
            source.m_288197_(() -> Component.m_237113_(
                    (selected ? "> " : "  ") + "Slot " + slot + ": "
                            + displayName(record) + formatRosterDetails(record)
                            + (selected ? " [SELECTED]" : "")), false);
        }

        // Below five unlocked slots, the cost comes from getNextSlotCost(unlockedSlots). For
        // example, with two unlocked it prints the Slot 3 cost.
        if (unlockedSlots < 5)
        {
            int nextSlot = unlockedSlots + 1;
            source.m_288197_(() -> Component.m_237113_(
                    "Slot " + nextSlot + " unlock cost: "
                            + formatTp(CompanionRosterManager.getNextSlotCost(unlockedSlots))
                            + " player TP. Use /dmzc companions unlock."), false);
        }
        else if (data.hasAvailableSlot(player.m_20148_()))
        {
            // With all five unlocked, the creator hint appears only when the tracker reports a
            // free slot; otherwise nothing more is printed.
            source.m_288197_(() -> Component.m_237113_(
                    "A created Companion slot is available. Open the Companion Creator."), false);
        }

        return 1;
    }

    /**
     * Selects a roster slot from 1 to 5. The record is looked up first so that its name can go
     * into the success message.
     */
    private static int selectCompanionSlot(CommandSourceStack source, int slot)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null || player.m_20194_() == null)
            return 0;

        CompanionRosterManager.registerLoadedCompanions(player);
        CompanionTrackerData.CompanionRecord record = CompanionTrackerData.get(player.m_20194_())
                .getCompanionBySlot(player.m_20148_(), slot);
        // Short-circuiting means selectSlot is never called for an empty slot. A missing record
        // and a failed selection both produce the same error.
        if (record == null || !CompanionRosterManager.selectSlot(player, slot))
        {
            source.m_81352_(Component.m_237113_("There is no Companion in slot " + slot + "."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_(
                displayName(record) + " is now your selected Companion."), false);
        return 1;
    }

    /**
     * Buys the next roster slot with player TP through purchaseNextSlot and reports one message
     * per result.
     */
    private static int purchaseSecondCompanionSlot(CommandSourceStack source)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null || player.m_20194_() == null)
            return 0;

        // The slot number and cost are read before the purchase, because a successful purchase
        // raises the unlocked count. For example, with two unlocked the success message names Slot
        // 3 and the cost for moving from two.
        int currentSlots = CompanionTrackerData.get(player.m_20194_())
                .getUnlockedSlots(player.m_20148_());
        int nextSlot = currentSlots + 1;
        float cost = CompanionRosterManager.getNextSlotCost(currentSlots);
        CompanionRosterManager.SlotUnlockResult result =
                CompanionRosterManager.purchaseNextSlot(player);

        // The switch has one branch for each of the four result values shown.
        switch (result)
        {
            case UNLOCKED ->
                    source.m_288197_(() -> Component.m_237113_(
                            "Companion Slot " + nextSlot + " unlocked for "
                                    + formatTp(cost) + " TP."), false);
            case ALREADY_UNLOCKED ->
                    source.m_81352_(Component.m_237113_("All five slots are already unlocked."));
            case NOT_ENOUGH_TP ->
                    source.m_81352_(Component.m_237113_("You need " + formatTp(cost)
                            + " TP for Slot " + nextSlot + ". You have "
                            + formatTp(CompanionRosterManager.getPlayerTrainingPoints(player)) + " TP."));
            case NO_PLAYER_DATA ->
                    source.m_81352_(Component.m_237113_("Your Dragon Mine Z player data could not be read."));
        }

        // Only UNLOCKED returns 1; every other result returns 0.
        return result == CompanionRosterManager.SlotUnlockResult.UNLOCKED ? 1 : 0;
    }

    /**
     * Admin command that moves the unlocked count up to a slot or down below it without charging
     * TP. Unlock never lowers the count and lock never raises it.
     */
    private static int forceCompanionSlot(
            CommandSourceStack source, int desiredSlot, boolean unlock)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null || player.m_20194_() == null)
            return 0;

        CompanionTrackerData data = CompanionTrackerData.get(player.m_20194_());
        int current = data.getUnlockedSlots(player.m_20148_());
        // For example, with current 3: unlock 5 asks for max(3,5)=5, unlock 2 keeps 3, lock 2 asks
        // for min(3,1)=1, and lock 5 asks for min(3,4)=3, which leaves the count unchanged.
        int requested = unlock
                ? Math.max(current, desiredSlot)
                : Math.min(current, desiredSlot - 1);
        // setUnlockedSlots returns the count it actually stored, which can be higher than
        // requested when occupied slots must stay unlocked.
        int actual = data.setUnlockedSlots(player.m_20148_(), requested);

        // A lock fails when the stored count stayed above the request. For example, asking for 1
        // and getting 2 back reports that slot 2 cannot be locked. An unlock that stores more than
        // requested is not treated as an error.
        if (!unlock && actual > requested)
        {
            source.m_81352_(Component.m_237113_(
                    "Cannot lock slot " + desiredSlot + ": occupied created-"
                            + "companion slots must remain unlocked. Current "
                            + "unlocked slots: " + actual + "."));
            return 0;
        }

        // The message always lists slots 1 through the stored count, followed by a clause that
        // depends on unlock versus lock.
        source.m_288197_(() -> Component.m_237113_(
                "Created Companion slots 1-" + actual + " are now unlocked. "
                        + (unlock
                        ? "Slot " + desiredSlot + " is available."
                        : "Slot " + desiredSlot + " is locked.") +
                        " Village recruits use separate slots."), false);
        return 1;
    }

    /**
     * Sets the unlocked slot count directly to a value from 1 to 5, in either direction. It always
     * returns 1; when the stored count differs from the request, an explanatory sentence is
     * appended.
     */
    private static int setCompanionSlotsForTesting(CommandSourceStack source, int requestedSlots)
    {
        ServerPlayer player = getPlayer(source);
        if (player == null || player.m_20194_() == null)
            return 0;

        CompanionTrackerData data = CompanionTrackerData.get(player.m_20194_());
        int actual = data.setUnlockedSlots(player.m_20148_(), requestedSlots);
        source.m_288197_(() -> Component.m_237113_(
                "Companion roster slots set to " + actual + "."
                        + (actual != requestedSlots ? " The value cannot be lower than the number of Companions you already own." : "")), false);
        return 1;
    }

    /**
     * A null record or a null or blank display name falls back to "Unnamed Companion", so roster
     * and select messages never show an empty name.
     */
    private static String displayName(CompanionTrackerData.CompanionRecord record)
    {
        if (record == null || record.displayName() == null || record.displayName().isBlank())
            return "Unnamed Companion";
        return record.displayName();
    }

    /**
     * Builds the roster suffix from the trimmed race and class, leaving out empty parts. For
     * example, race "Human" with no class gives " (Human)", both present give " (Human /
     * Warrior)", and neither gives "".
     */
    private static String formatRosterDetails(CompanionTrackerData.CompanionRecord record)
    {
        String race = record.race() == null ? "" : record.race().trim();
        String characterClass = record.companionClass() == null
                ? "" : record.companionClass().trim();
        if (race.isEmpty() && characterClass.isEmpty())
            return "";

        StringBuilder details = new StringBuilder(" (");
        if (!race.isEmpty())
            details.append(race);
        // The separator is added only when both parts are non-empty, so a lone class prints as "
        // (Warrior)" with no slash.
        if (!race.isEmpty() && !characterClass.isEmpty())
            details.append(" / ");
        if (!characterClass.isEmpty())
            details.append(characterClass);
        details.append(')');
        return details.toString();
    }

    /**
     * Rounds to a whole number and groups thousands using US separators whatever the server locale
     * is. For example, 12345.6f becomes "12,346".
     */
    private static String formatTp(float amount)
    {
        return java.lang.String.format(java.util.Locale.US, "%,.0f", amount);
    }

    /**
     * Catches any exception from the player lookup, sends one error, and returns null. Callers
     * then return 0 without adding a message of their own.
     */
    private static ServerPlayer getPlayer(CommandSourceStack source)
    {
        try
        {
            return source.m_81375_();
        }
        catch (Exception exception)
        {
            source.m_81352_(Component.m_237113_(
                    "This command must be used by a player."));
            return null;
        }
    }
}
