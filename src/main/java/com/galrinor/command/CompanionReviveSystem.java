/*
 * Registers the /dmzc command tree and resurrects dead companions owned by the issuing player. A
 * companion whose entity is already loaded is revived at once; otherwise a revival is queued.
 * Queuing force-loads the chunk at the companion's last tracked position, plus one fixed chunk in
 * the Other World dimension, and stores a PendingRevive keyed by companion UUID. At the end of
 * each server tick, onServerTick checks every pending entry until the entity appears, the owner
 * goes offline, the dimension is missing or a 600-tick timeout runs out, then releases the chunk
 * tickets and tells the player. Companions the settlement manager reports as residents are refused
 * or skipped by all three revive entry points.
 */
package com.galrinor.command;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.integration.CompanionWishIntegration;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.OpenCompanionMenuS2C;
import com.galrinor.settlement.SettlementCompanionManager;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;
import com.galrinor.world.VillageContinuityManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge's event bus picks up the static handlers below, so command registration and the
 * pending-revive tick run without an instance; the private constructor keeps the class
 * static-only.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionReviveSystem {

    private static final String MOD_ID = "galrinor";
    /**
     * How long a queued revival waits for its companion entity to appear: 20 × 30 = 600 server
     * ticks, about 30 seconds at the normal 20 ticks per second. The counter only goes down on
     * ticks when the entity is still missing.
     */
    private static final int LOAD_TIMEOUT_TICKS = 20 * 30;
    /**
     * Queued revivals keyed by companion UUID, so a companion has at most one pending entry.
     * queueTrackedRevival releases and replaces an older entry before adding a new one, and
     * onServerTick removes entries as they finish.
     */
    private static final Map<UUID, PendingRevive> PENDING_REVIVES = new HashMap<>();
    // Chunk on Old King Kai's planet in Other World, kept loaded while a revival is pending.
    private static final String OTHERWORLD_DIMENSION = "dragonminez:otherworld";
    /**
     * Block coordinates are floored and shifted right by 4 to get the chunk index: floor(57.249) =
     * 57, and 57 >> 4 = 3; for Z, floor(1050.782) = 1050, and 1050 >> 4 = 65.
     */
    private static final int KING_KAI_CHUNK_X = (int) Math.floor(57.249) >> 4;
    private static final int KING_KAI_CHUNK_Z = (int) Math.floor(1050.782) >> 4;

    private CompanionReviveSystem() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds /dmzc with four literals: menu, wishfix, revive <companionname> and reviveall.
        // The name argument is a greedy string, so everything after "revive", spaces included,
        // becomes the name. Each executor returns 1 on success and 0 otherwise.
        dispatcher.register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("menu")
                        .executes(context -> openMenu(context.getSource())))
                .then(Commands.m_82127_("wishfix")
                        .executes(context -> forceWishInstall(context.getSource())))
                .then(Commands.m_82127_("revive")
                        .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                                .executes(context -> revive(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "companionname")))))
                .then(Commands.m_82127_("reviveall")
                        .executes(context -> reviveAllOwnedCompanions(context.getSource()))));
    }

    private static int forceWishInstall(CommandSourceStack source) {
        ServerPlayer player;
        try {
            // Any exception from resolving the source as a player is treated as a non-player
            // source, and the command fails with 0; the other commands below follow the same
            // pattern.
            player = source.m_81375_();
        } catch (Exception ignored) {
            source.m_81352_(Component.m_237113_("This command must be used by a player."));
            return 0;
        }

        String result = CompanionWishIntegration.forceInstallAndSync(player);
        source.m_288197_(() -> Component.m_237113_(result), false);
        // Success is judged by the text the integration returns: the command reports 1 only when
        // that text contains revive=true, and the text is echoed to the player either way.
        return result.contains("revive=true") ? 1 : 0;
    }

    private static int openMenu(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception ignored) {
            source.m_81352_(Component.m_237113_("This command must be used by a player."));
            return 0;
        }

        // Only a companion that is both selected and currently loaded can open the menu; an
        // unloaded one fails here rather than being fetched.
        CompanionEntity companion = CompanionRosterManager.findSelectedLoadedCompanion(player);
        if (companion == null) {
            source.m_81352_(Component.m_237113_("Your selected Companion could not be found."));
            return 0;
        }
        companion.syncCompanionCharacter();
        companion.syncCompanionStats();
        // The packet carries the companion's UUID and a second entity id, its name and stored
        // personality string, saved snapshots of character, stats and resources, and five
        // behaviour flags, all read after the two sync calls above.
        CompanionNetwork.sendToPlayer(new OpenCompanionMenuS2C(
                companion.m_20148_(),
                companion.m_19879_(),
                companion.getCompanionDisplayName(),
                companion.getPersistentData().m_128461_("DMZPersonality"),
                companion.getCompanionCharacter().save(),
                companion.getCompanionStats().save(),
                companion.getCompanionResources().save(),
                companion.isFollowEnabled(),
                companion.isStaying(),
                companion.isWandering(),
                companion.isBasicCombatEnabled(),
                companion.isCombatModeEnabled()), player);
        return 1;
    }

    /**
     * Lets wish code revive one companion by UUID. It returns false for a null UUID, a missing
     * server, a settlement resident, or a UUID not in the player's roster. A loaded companion is
     * revived directly only if it is dead. An unloaded one is queued only when its record's
     * dimension is Other World, and in that case true means the revival was queued, not that it
     * has finished.
     */
    public static boolean reviveSingleFromWish(ServerPlayer player, UUID companionUUID) {
        MinecraftServer server = player.m_20194_();
        if (server == null || companionUUID == null) {
            return false;
        }
        if (SettlementCompanionManager.isResident(server, companionUUID)) {
            return false;
        }
        for (CompanionTrackerData.CompanionRecord record : CompanionRosterManager.getRoster(player)) {
            if (!companionUUID.equals(record.companionUUID())) {
                continue;
            }
            CompanionEntity loaded = findLoadedCompanionByUUID(server, player, companionUUID);
            if (loaded != null) {
                return loaded.isCompanionDead() && loaded.resurrectToOwner(player);
            }
            if (!OTHERWORLD_DIMENSION.equals(record.dimension())) {
                return false;
            }
            return queueTrackedRevival(player.m_20203_(), player, record, record.displayName()) != 0;
        }
        return false;
    }

    /**
     * Revives every roster companion that isn't a settlement resident. Loaded dead companions are
     * resurrected at once and gain 1 relationship point, and unloaded ones whose record lies in
     * Other World are queued. Village residents are restored afterwards through the village
     * continuity manager.
     */
    private static int reviveAllOwnedCompanions(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception ignored) {
            source.m_81352_(Component.m_237113_("A player must make this wish."));
            return 0;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return 0;
        }

        int initiated = 0;
        int queued = 0;
        for (CompanionTrackerData.CompanionRecord record : CompanionRosterManager.getRoster(player)) {
            if (SettlementCompanionManager.isResident(server, record.companionUUID())) {
                continue;
            }
            CompanionEntity loaded = findLoadedCompanionByUUID(server, player, record.companionUUID());
            if (loaded != null) {
                // Loaded companions that are alive are passed over without a message; the continue
                // keeps a loaded companion from also being queued.
                if (loaded.isCompanionDead() && loaded.resurrectToOwner(player)) {
                    loaded.addRelationship(1);
                    initiated++;
                }
                continue;
            }
            if (OTHERWORLD_DIMENSION.equals(record.dimension())
                    && queueTrackedRevival(source, player, record, record.displayName()) != 0) {
                queued++;
            }
        }
        // The deceased check runs before the revive call, so it still reflects residents who were
        // dead before this command ran.
        boolean villageDead = VillageContinuityManager.hasDeceasedVillageResidents(server);
        int villageRevived = VillageContinuityManager.reviveVillageResidents(server);
        initiated += villageRevived;
        // Village deaths count as one unit of work even when none were revived right away, so the
        // command does not report that there is nothing to do. Example: 0 revived, 1 queued,
        // villageDead true and villageRevived 0 gives 0 + 1 + 1 = 2; with villageRevived 2,
        // initiated is already 2, giving 2 + 1 + 0 = 3.
        int total = initiated + queued + (villageDead && villageRevived == 0 ? 1 : 0);
        if (total == 0) {
            source.m_288197_(() -> Component.m_237113_("You have no tracked dead companions to resurrect."), false);
        } else {
            // Copies are needed because initiated was reassigned, and the lambda may only capture
            // effectively final locals.
            int finalInitiated = initiated;
            int finalQueued = queued;
            source.m_288197_(() -> Component.m_237113_("Companion resurrection: " + finalInitiated
                    + " revived, " + finalQueued + " owned loading from Other World."
                    + (villageDead ? " Village residents are also being restored." : "")), false);
        }
        return total > 0 ? 1 : 0;
    }

    /**
     * Looks first for a loaded owned companion with this name and revives it on the spot. Only
     * when none is loaded does it fall back to the roster record and queue a load, and that
     * fallback queues whatever dimension the record names.
     */
    private static int revive(CommandSourceStack source, String rawCompanionName) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception ignored) {
            source.m_81352_(Component.m_237113_("This command must be used by a player."));
            return 0;
        }

        // A null name is treated as empty and the name is trimmed before matching; a blank result
        // prints the usage line.
        String companionName = rawCompanionName == null ? "" : rawCompanionName.trim();
        if (companionName.isEmpty()) {
            source.m_81352_(Component.m_237113_("Usage: /dmzc revive <companionname>"));
            return 0;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            source.m_81352_(Component.m_237113_("The server is not available."));
            return 0;
        }

        // Matching ignores case on the display name and returns the first owned companion met
        // while walking levels and their entities. Two loaded companions with the same name
        // therefore resolve to whichever is found first.
        CompanionEntity loadedCompanion = findLoadedOwnedCompanion(player, companionName);
        if (loadedCompanion != null) {
            if (SettlementCompanionManager.isResident(server, loadedCompanion.m_20148_())) {
                source.m_81352_(Component.m_237113_("Use the separate Settlement Companion Shenron wish or an OP settlement revive command."));
                return 0;
            }
            if (!loadedCompanion.isCompanionDead()) {
                source.m_81352_(Component.m_237113_(companionName + " is already alive."));
                return 0;
            }
            return executeRevival(source, player, loadedCompanion);
        }

        CompanionTrackerData.CompanionRecord record = findRosterRecordByName(player, companionName);
        if (record == null) {
            source.m_81352_(Component.m_237113_("No tracked Companion named " + companionName + " could be found."));
            return 0;
        }
        if (SettlementCompanionManager.isResident(server, record.companionUUID())) {
            source.m_81352_(Component.m_237113_("Use the separate Settlement Companion Shenron wish or an OP settlement revive command."));
            return 0;
        }
        return queueTrackedRevival(source, player, record, companionName);
    }

    /**
     * Returns the first roster record whose display name equals the trimmed name, ignoring case.
     * Records with a null name are skipped, and null or blank input gives null.
     */
    private static CompanionTrackerData.CompanionRecord findRosterRecordByName(ServerPlayer player, String companionName) {
        if (player == null || companionName == null || companionName.isBlank()) {
            return null;
        }
        for (CompanionTrackerData.CompanionRecord record : CompanionRosterManager.getRoster(player)) {
            String displayName = record.displayName();
            if (displayName != null && displayName.equalsIgnoreCase(companionName.trim())) {
                return record;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work happens once per tick, in the END phase, and the handler returns early when nothing
        // is queued.
        if (event.phase != TickEvent.Phase.END || PENDING_REVIVES.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, PendingRevive>> iterator = PENDING_REVIVES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingRevive> entry = iterator.next();
            PendingRevive pending = entry.getValue();
            // If the owner is offline, the entry is dropped without a message, and its chunk
            // tickets are released first so they are not left held.
            ServerPlayer player = server.m_6846_().m_11259_(pending.ownerUUID);
            if (player == null) {
                releasePendingTicket(server, pending);
                iterator.remove();
                continue;
            }

            ServerLevel level = getLevelFromString(server, pending.dimension);
            if (level == null) {
                releasePendingTicket(server, pending);
                player.m_5661_(Component.m_237113_("The Companion's dimension could not be loaded."), false);
                iterator.remove();
                continue;
            }

            // Once the entity shows up in any level, the entry ends on this tick whatever the
            // outcome: the tickets are released and the entry removed before the result is
            // reported.
            CompanionEntity companion = findLoadedCompanionByUUID(server, player, pending.companionUUID);
            if (companion != null) {
                releasePendingTicket(server, pending);
                iterator.remove();
                // A non-blank requested name must still match the loaded companion's name,
                // ignoring case; an empty requested name skips this check.
                if (!pending.requestedName.isBlank()
                        && !companion.getCompanionDisplayName().equalsIgnoreCase(pending.requestedName)) {
                    player.m_5661_(Component.m_237113_("The tracked Companion did not match the requested name."), false);
                } else if (!companion.isCompanionDead()) {
                    player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " is already alive."), false);
                } else if (companion.resurrectToOwner(player)) {
                    player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " has been resurrected."), false);
                } else {
                    player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " could not be resurrected."), false);
                }
                continue;
            }

            // The countdown only runs while the entity is missing: an entry queued with 600
            // reaches 0 and times out on the 600th tick without the entity.
            pending.ticksRemaining--;
            if (pending.ticksRemaining <= 0) {
                releasePendingTicket(server, pending);
                player.m_5661_(Component.m_237113_("The dead Companion could not be loaded for revival."), false);
                iterator.remove();
            }
        }
    }

    /**
     * Force-loads the chunk holding the companion's last tracked position, plus the fixed Other
     * World chunk, and records a PendingRevive for onServerTick to finish. It returns 1 when the
     * revival is queued; otherwise it returns 0 and reports an error on the given source.
     */
    private static int queueTrackedRevival(
            CommandSourceStack source,
            ServerPlayer player,
            CompanionTrackerData.CompanionRecord record,
            String requestedName) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            source.m_81352_(Component.m_237113_("The server is not available."));
            return 0;
        }
        // The record's own dimension key is used here, while later lookups for the same entry go
        // by the dimension id string.
        ServerLevel level = server.m_129880_(record.getDimensionKey());
        if (level == null) {
            source.m_81352_(Component.m_237113_("The Companion's dimension could not be loaded."));
            return 0;
        }

        // Any older entry for this companion is released before the new ticket is added. Both
        // tickets use the companion UUID as owner, so releasing after forcing could drop the
        // ticket just added.
        PendingRevive previous = PENDING_REVIVES.remove(record.companionUUID());
        if (previous != null) {
            releasePendingTicket(server, previous);
        }

        // Flooring then shifting right by 4 also gives the right chunk for negative coordinates: x
        // = -17.3 floors to -18, and -18 >> 4 = -2, the chunk covering blocks -32 to -17.
        int chunkX = (int) Math.floor(record.x()) >> 4;
        int chunkZ = (int) Math.floor(record.z()) >> 4;
        // The ticket is owned by this mod id and the companion UUID; the two flags ask to add it
        // and to keep it non-ticking.
        boolean forced = ForgeChunkManager.forceChunk(level, MOD_ID, record.companionUUID(),
                chunkX, chunkZ, true, false);
        if (!forced) {
            source.m_81352_(Component.m_237113_("The dead Companion's chunk could not be loaded."));
            return 0;
        }
        level.m_6325_(chunkX, chunkZ);
        boolean kingKaiForced = false;
        ServerLevel otherworldLevel = getLevelFromString(server, OTHERWORLD_DIMENSION);
        // The Other World chunk is skipped when the companion's own chunk is that same one, since
        // the first ticket already covers it. kingKaiForced then stays false, so release does not
        // remove the ticket a second time.
        if (otherworldLevel != null && !(OTHERWORLD_DIMENSION.equals(record.dimension())
                && chunkX == KING_KAI_CHUNK_X && chunkZ == KING_KAI_CHUNK_Z)) {
            kingKaiForced = ForgeChunkManager.forceChunk(otherworldLevel, MOD_ID, record.companionUUID(),
                    KING_KAI_CHUNK_X, KING_KAI_CHUNK_Z, true, false);
            if (kingKaiForced) {
                otherworldLevel.m_6325_(KING_KAI_CHUNK_X, KING_KAI_CHUNK_Z);
            }
        }

        // A null name becomes empty; onServerTick then skips the name check, and the message says
        // "your Companion".
        String cleanName = requestedName == null ? "" : requestedName.trim();
        PENDING_REVIVES.put(record.companionUUID(), new PendingRevive(player.m_20148_(),
                record.companionUUID(), cleanName, record.dimension(), chunkX, chunkZ,
                kingKaiForced, LOAD_TIMEOUT_TICKS));
        String name = cleanName.isBlank() ? "your Companion" : cleanName;
        source.m_288197_(() -> Component.m_237113_("Loading " + name + " from Other World for revival..."), false);
        return 1;
    }

    /**
     * Resurrects a loaded companion directly; only a successful resurrection adds 1 relationship
     * point and sends the confirmation.
     */
    private static int executeRevival(
            CommandSourceStack source, ServerPlayer player, CompanionEntity companion) {
        if (!companion.resurrectToOwner(player)) {
            source.m_81352_(Component.m_237113_(companion.getCompanionDisplayName() + " could not be resurrected."));
            return 0;
        }
        companion.addRelationship(1);
        source.m_288197_(() -> Component.m_237113_(companion.getCompanionDisplayName()
                + " has been resurrected. Relationship progress increased."), false);
        return 1;
    }

    private static CompanionEntity findLoadedOwnedCompanion(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof CompanionEntity companion && companion.isOwnedBy(player)) {
                    return companion;
                }
            }
        }
        return null;
    }

    private static CompanionEntity findLoadedOwnedCompanion(ServerPlayer player, String companionName) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof CompanionEntity companion
                        && companion.isOwnedBy(player)
                        && companion.getCompanionDisplayName().equalsIgnoreCase(companionName)) {
                    return companion;
                }
            }
        }
        return null;
    }

    /**
     * Searches each level in turn and returns the first owned match, or null if no level has one.
     */
    private static CompanionEntity findLoadedCompanionByUUID(
            MinecraftServer server, ServerPlayer player, UUID companionUUID) {
        for (ServerLevel level : server.m_129785_()) {
            CompanionEntity companion = findLoadedCompanionByUUID(level, player, companionUUID);
            if (companion != null) {
                return companion;
            }
        }
        return null;
    }

    /**
     * Tries the level's direct UUID lookup first, then scans all its entities with the same test.
     * Either way the companion must be owned by this player, so another player's companion with
     * the UUID gives null.
     */
    private static CompanionEntity findLoadedCompanionByUUID(
            ServerLevel level, ServerPlayer player, UUID companionUUID) {
        Entity entity = level.m_8791_(companionUUID);
        if (entity instanceof CompanionEntity companion && companion.isOwnedBy(player)) {
            return companion;
        }
        for (Entity loaded : level.m_8583_()) {
            if (loaded instanceof CompanionEntity companion
                    && companion.m_20148_().equals(companionUUID)
                    && companion.isOwnedBy(player)) {
                return companion;
            }
        }
        return null;
    }

    /**
     * Removes the tickets that queueTrackedRevival added, using the same mod id, owner UUID and
     * coordinates. The Other World ticket is removed only if it was granted, and nothing is
     * removed when the entry's dimension can't be found.
     */
    private static void releasePendingTicket(MinecraftServer server, PendingRevive pending) {
        ServerLevel level = getLevelFromString(server, pending.dimension);
        if (level == null) {
            return;
        }
        ForgeChunkManager.forceChunk(level, MOD_ID, pending.companionUUID, pending.chunkX,
                pending.chunkZ, false, false);
        if (pending.kingKaiTicketForced) {
            ServerLevel otherworldLevel = getLevelFromString(server, OTHERWORLD_DIMENSION);
            if (otherworldLevel != null) {
                ForgeChunkManager.forceChunk(otherworldLevel, MOD_ID, pending.companionUUID,
                        KING_KAI_CHUNK_X, KING_KAI_CHUNK_Z, false, false);
            }
        }
    }

    /**
     * Compares a dimension id string, such as OTHERWORLD_DIMENSION, with each level's key as text,
     * and returns null when no level matches.
     */
    private static ServerLevel getLevelFromString(MinecraftServer server, String dimensionName) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimensionName)) {
                return level;
            }
        }
        return null;
    }

    /**
     * State of one queued revival: who asked, which companion and name to expect, and which chunks
     * to release later; only ticksRemaining changes after creation.
     */
    private static final class PendingRevive {
        private final UUID ownerUUID;
        private final UUID companionUUID;
        private final String requestedName;
        private final String dimension;
        private final int chunkX;
        private final int chunkZ;
        /**
         * True only when the second Other World ticket was actually granted, so release removes it
         * only in that case.
         */
        private final boolean kingKaiTicketForced;
        private int ticksRemaining;

        private PendingRevive(
                UUID ownerUUID, UUID companionUUID, String requestedName, String dimension, int chunkX,
                int chunkZ, boolean kingKaiTicketForced, int ticksRemaining) {
            this.ownerUUID = ownerUUID;
            this.companionUUID = companionUUID;
            this.requestedName = requestedName;
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.kingKaiTicketForced = kingKaiTicketForced;
            this.ticksRemaining = ticksRemaining;
        }
    }
}
