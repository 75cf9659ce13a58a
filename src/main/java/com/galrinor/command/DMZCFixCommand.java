/*
 * Recovers a missing owned Companion to its owner through /dmzc fix or /dmzc restore, and
 * registers /dmzc settlement repairroster which hands off to SettlementCompanionManager.
 * requestRecovery picks the roster record by name and starts one Recovery per owner, either moving
 * a loaded entity or force-loading the chunk where it was last saved. onServerTick then drives
 * each Recovery: FIND waits for the entity to appear and rebuilds it from saved data on timeout,
 * VERIFY waits until it stands loaded beside the owner before clearing flags and updating the
 * tracker. Chunk tickets are held per Recovery and dropped by release whenever a task moves on or
 * ends.
 */
package com.galrinor.command;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModEntities;
import com.galrinor.settlement.SettlementCompanionManager;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DMZCFixCommand {
    /**
     * Active recoveries keyed by owner UUID, so each player has at most one running at a time.
     */
    private static final Map<UUID, Recovery> PENDING = new HashMap<>();
    /**
     * Ticks to wait in FIND for a force-loaded chunk to bring the Companion in before rebuilding
     * it.
     */
    private static final int CHUNK_WAIT = 100;
    /**
     * Ticks a Companion must stay present in VERIFY before the recovery is declared complete.
     */
    private static final int VERIFY_WAIT = 25;
    /**
     * After this many rebuilds, a Companion still missing in VERIFY ends the recovery as failed.
     */
    private static final int MAX_RECONSTRUCTIONS = 2;

    private enum Phase { FIND, VERIFY }

    /**
     * Per-owner recovery state; ticks counts down in the current phase, partial records that a
     * rebuild lacked full saved data, and ticketLevel with the chunk coordinates marks a held
     * forced chunk.
     */
    private static final class Recovery {
        private final UUID ownerId, companionId;
        private final String name;
        private Phase phase = Phase.FIND;
        private int ticks;
        private int reconstructions;
        private boolean partial;
        private ServerLevel ticketLevel;
        private int chunkX, chunkZ;

        private Recovery(UUID ownerId, UUID companionId, String name) {
            this.ownerId = ownerId;
            this.companionId = companionId;
            this.name = name;
        }
    }

    private DMZCFixCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("settlement")
                        .then(Commands.m_82127_("repairroster")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                        .executes(context -> SettlementCompanionManager.repairVisitorRoster(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "name")) ? 1 : 0)))));

        // Same recovery as /dmzc fix.
        dispatcher.register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("restore")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                                .executes(context -> requestRecovery(context.getSource(),
                                        StringArgumentType.getString(context, "companionname"))))));

        // Repairs a missing owned companion beside its owner.
        dispatcher.register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("fix")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                                .executes(context -> requestRecovery(context.getSource(),
                                        StringArgumentType.getString(context, "companionname"))))));
    }

    /**
     * Returns 1 once a recovery has started and 0 when the source is not a player, the server is
     * missing, or the name matches no roster record or more than one.
     */
    public static int requestRecovery(CommandSourceStack source, String name) {
        ServerPlayer owner;
        try {
            owner = source.m_81375_();
        } catch (Exception ignored) {
            source.m_81352_(Component.m_237113_("A player must run this command."));
            return 0;
        }
        MinecraftServer server = owner.m_20194_();
        if (server == null) return 0;

        // Loaded Companions are registered before the roster is read, so the lookup below works
        // from the latest tracker records.
        CompanionRosterManager.registerLoadedCompanions(owner);
        CompanionTrackerData tracker = CompanionTrackerData.get(server);
        CompanionTrackerData.CompanionRecord selected = null;
        for (CompanionTrackerData.CompanionRecord record : tracker.getCompanions(owner.m_20148_())) {
            // Names are matched case-insensitively after trimming; a second match aborts rather
            // than guessing which Companion is meant.
            if (!record.displayName().equalsIgnoreCase(name.trim())) continue;
            if (selected != null) {
                source.m_81352_(Component.m_237113_("More than one companion has that name."));
                return 0;
            }
            selected = record;
        }
        if (selected == null) {
            source.m_81352_(Component.m_237113_("No owned companion named " + name + " is in your roster."));
            return 0;
        }

        // A new request replaces the owner's previous one, releasing its forced chunk first so no
        // ticket is left behind.
        Recovery previous = PENDING.remove(owner.m_20148_());
        if (previous != null) release(previous);
        Recovery task = new Recovery(owner.m_20148_(), selected.companionUUID(), selected.displayName());
        PENDING.put(owner.m_20148_(), task);

        // A Companion already loaded anywhere is moved straight away and only needs verifying.
        CompanionEntity found = find(server, owner, task.companionId);
        if (found != null) {
            moveExisting(owner, found);
            task.phase = Phase.VERIFY;
            task.ticks = VERIFY_WAIT;
        } else {
            ServerLevel savedLevel = server.m_129880_(selected.getDimensionKey());
            if (savedLevel != null) {
                // Block coordinates are floored and shifted right by 4 to get chunk coordinates,
                // so x = 37.9 gives chunk 2 and x = -0.5 gives chunk -1.
                int chunkX = (int) Math.floor(selected.x()) >> 4;
                int chunkZ = (int) Math.floor(selected.z()) >> 4;
                // The ticket is keyed by the companion UUID, and its details are stored on the
                // task so release can remove the same ticket later.
                if (ForgeChunkManager.forceChunk(savedLevel, "galrinor", task.companionId,
                        chunkX, chunkZ, true, false)) {
                    savedLevel.m_6325_(chunkX, chunkZ);
                    task.ticketLevel = savedLevel;
                    task.chunkX = chunkX;
                    task.chunkZ = chunkZ;
                    task.phase = Phase.FIND;
                    task.ticks = CHUNK_WAIT;
                } else {
                    // Without a ticket or a loaded saved dimension, there is nothing to wait for,
                    // so the Companion is rebuilt at once.
                    reconstruct(owner, task, selected, tracker);
                }
            } else {
                reconstruct(owner, task, selected, tracker);
            }
        }
        source.m_288197_(() -> Component.m_237113_("Recovering " + task.name
                + ". Checking saved data and verifying the entity before completion..."), false);
        return 1;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick at the END phase and does nothing while no recovery is
        // pending.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Iterator<Recovery> iterator = PENDING.values().iterator();
        while (iterator.hasNext()) {
            Recovery task = iterator.next();
            // An owner who has logged out ends their recovery and drops its chunk ticket.
            ServerPlayer owner = server.m_6846_().m_11259_(task.ownerId);
            if (owner == null) {
                release(task);
                iterator.remove();
                continue;
            }
            CompanionTrackerData tracker = CompanionTrackerData.get(server);
            CompanionTrackerData.CompanionRecord record = null;
            for (CompanionTrackerData.CompanionRecord candidate : tracker.getCompanions(owner.m_20148_())) {
                if (candidate.companionUUID().equals(task.companionId)) {
                    record = candidate;
                    break;
                }
            }
            if (record == null) {
                owner.m_213846_(Component.m_237113_("Recovery stopped: the companion roster record is missing."));
                release(task);
                iterator.remove();
                continue;
            }

            // The entity is searched afresh each tick, since chunk loading or another process can
            // add or remove it between ticks.
            CompanionEntity companion = find(server, owner, task.companionId);
            if (task.phase == Phase.FIND) {
                if (companion != null) {
                    release(task);
                    moveExisting(owner, companion);
                    task.phase = Phase.VERIFY;
                    task.ticks = VERIFY_WAIT;
                    continue;
                }
                // FIND waits up to CHUNK_WAIT ticks; on timeout the ticket is released and the
                // Companion rebuilt, which also switches the task to VERIFY.
                if (--task.ticks <= 0) {
                    release(task);
                    reconstruct(owner, task, record, tracker);
                }
                continue;
            }

            if (task.phase == Phase.VERIFY) {
                // A Companion that vanished, was removed, or sits in another level than its owner
                // counts as lost, and is rebuilt until MAX_RECONSTRUCTIONS is reached; with two
                // allowed, a first rebuild followed by two lost checks ends the task.
                if (companion == null || companion.m_213877_()
                        || companion.m_9236_() != owner.m_284548_()) {
                    if (task.reconstructions >= MAX_RECONSTRUCTIONS) {
                        owner.m_213846_(Component.m_237113_(task.name
                                + " is still missing after restoration attempts. No successful recovery was recorded."));
                        release(task);
                        iterator.remove();
                    } else reconstruct(owner, task, record, tracker);
                    continue;
                }
                // The Companion must survive the whole VERIFY_WAIT countdown before the distance
                // check runs.
                if (--task.ticks > 0) continue;
                // The squared distance limit 576.0 is 24 blocks; a Companion farther away is moved
                // again and the countdown restarts.
                if (companion.m_20280_(owner) > 576.0) {
                    moveExisting(owner, companion);
                    task.ticks = VERIFY_WAIT;
                    continue;
                }
                // Success clears the hidden, no-AI and no-gravity style flags, drops any dismissed
                // copy, stores the live entity in the tracker and makes it the owner's selected
                // Companion.
                companion.m_6842_(false);
                companion.m_21557_(false);
                companion.m_20242_(false);
                tracker.clearDismissedCompanionData(owner.m_20148_(), task.companionId);
                tracker.updateCompanion(companion);
                tracker.setSelectedCompanion(owner.m_20148_(), task.companionId);
                owner.m_213846_(Component.m_237113_(task.name
                        + " is recovered and confirmed loaded beside you."
                        + (task.partial ? " Some details were unavailable in the saved records." : "")));
                release(task);
                iterator.remove();
            }
        }
    }

    /**
     * Counts an attempt, then prefers an existing entity, then a saved snapshot, then a bare
     * entity from the roster record, and always leaves the task in VERIFY so the next ticks judge
     * the result.
     */
    private static void reconstruct(ServerPlayer owner, Recovery task, CompanionTrackerData.CompanionRecord record,
            CompanionTrackerData tracker) {
        // The counter rises even when the entity turns out to exist, so every call uses up one of
        // the MAX_RECONSTRUCTIONS attempts.
        task.reconstructions++;
        CompanionEntity present = find(owner.m_20194_(), owner, task.companionId);
        if (present != null) {
            moveExisting(owner, present);
            task.phase = Phase.VERIFY;
            task.ticks = VERIFY_WAIT;
            return;
        }
        // The recovery snapshot is used first; if it is empty, a copy of the dismissed data is
        // tried instead.
        CompoundTag snapshot = tracker.getRecoverySnapshot(owner.m_20148_(), task.companionId);
        if (snapshot.m_128456_()) {
            CompoundTag dismissed = tracker.getDismissedCompanionData(owner.m_20148_(), task.companionId);
            if (dismissed != null) snapshot = dismissed.m_6426_();
        }
        CompanionEntity candidate = null;
        boolean partial = snapshot.m_128456_();
        if (!snapshot.m_128456_()) {
            CompoundTag data = snapshot.m_6426_();
            // Position, motion, rotation and passengers are stripped so the entity is placed only
            // by the lambda below and no riders are created with it.
            data.m_128473_("Pos");
            data.m_128473_("Motion");
            data.m_128473_("Rotation");
            data.m_128473_("Passengers");
            try {
                // The loaded entity is placed 1.5 blocks along x and z from the owner, facing the
                // owner's yaw with level pitch, and is kept only if its UUID and owner match the
                // task.
                Entity loaded = EntityType.m_20645_(data, owner.m_284548_(), entity -> {
                    entity.m_7678_(owner.m_20185_() + 1.5, owner.m_20186_(), owner.m_20189_() + 1.5,
                            owner.m_146908_(), 0.0F);
                    return entity;
                });
                if (loaded instanceof CompanionEntity restored
                        && task.companionId.equals(restored.m_20148_())
                        && restored.isOwnedBy(owner)) candidate = restored;
            } catch (RuntimeException ignored) {
                candidate = null;
            }
        }
        // A failed or rejected load falls back to a new Companion that keeps only the UUID, owner,
        // name and class from the roster record, and the task is marked partial.
        if (candidate == null) {
            partial = true;
            candidate = ModEntities.COMPANION.get().m_20615_(owner.m_284548_());
            if (candidate != null) {
                candidate.m_20084_(task.companionId);
                candidate.setOwnerUUID(owner.m_20148_());
                candidate.m_6593_(Component.m_237113_(record.displayName()));
                candidate.m_20340_(true);
                candidate.setCompanionClass(record.companionClass());
                candidate.m_7678_(owner.m_20185_() + 1.5, owner.m_20186_(), owner.m_20189_() + 1.5,
                        owner.m_146908_(), 0.0F);
            }
        }
        // partial is OR-ed in, so once any attempt lacked data, the success message keeps
        // mentioning it.
        task.partial |= partial;
        task.phase = Phase.VERIFY;
        task.ticks = VERIFY_WAIT;
        // A candidate that could not be made, or whose UUID or owner differ, is not spawned;
        // VERIFY then finds it missing and tries again.
        if (candidate == null || !task.companionId.equals(candidate.m_20148_()) || !candidate.isOwnedBy(owner)) return;
        // Never add a second entity if another chunk/process already restored the same UUID.
        if (find(owner.m_20194_(), owner, task.companionId) != null) return;
        candidate.m_6842_(false);
        candidate.m_20331_(false);
        candidate.m_21557_(false);
        candidate.m_20242_(false);
        candidate.m_20334_(0.0, 0.0, 0.0);
        // If the level refuses the entity, the task stays in VERIFY and the next ticks decide
        // whether to rebuild again.
        if (!owner.m_284548_().m_7967_(candidate)) return;
        moveExisting(owner, candidate);
    }

    /**
     * Returns false without changes for a removed or unowned Companion or when forceRecoverToOwner
     * fails; otherwise the UUID is looked up again and the entity now registered under it has its
     * flags cleared.
     */
    private static boolean moveExisting(ServerPlayer owner, CompanionEntity companion) {
        if (companion.m_213877_() || !companion.isOwnedBy(owner)) return false;
        if (!companion.forceRecoverToOwner(owner)) return false;
        CompanionEntity resolved = find(owner.m_20194_(), owner, companion.m_20148_());
        if (resolved == null || resolved.m_213877_()) return false;
        resolved.m_6842_(false);
        resolved.m_21557_(false);
        resolved.m_20242_(false);
        return true;
    }

    /**
     * Checks every level for the UUID and returns the first entity that is a live Companion owned
     * by owner, or null.
     */
    private static CompanionEntity find(MinecraftServer server, ServerPlayer owner, UUID uuid) {
        if (server == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity instanceof CompanionEntity companion && !companion.m_213877_()
                    && companion.isOwnedBy(owner)) return companion;
        }
        return null;
    }

    /**
     * Drops the forced chunk ticket if the task holds one and clears ticketLevel, so later calls
     * for the same task do nothing.
     */
    private static void release(Recovery task) {
        if (task.ticketLevel == null) return;
        ForgeChunkManager.forceChunk(task.ticketLevel, "galrinor", task.companionId,
                task.chunkX, task.chunkZ, false, false);
        task.ticketLevel = null;
    }
}
