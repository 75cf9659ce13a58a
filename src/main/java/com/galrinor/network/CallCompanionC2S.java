/*
 * Handles a player's request to call a companion, or to recall it across dimensions when teleport
 * is set, even if the companion's chunk is unloaded. A loaded companion is served at once.
 * Otherwise the companion's tracked record gives its dimension and position. The chunk containing
 * that position is force-loaded under a ticket owned by the companion's UUID, and a PendingCall is
 * stored for the player. onServerTick polls every pending call each tick until the companion
 * appears, the owner leaves, the dimension can't be resolved, or the countdown ends, and it
 * releases the ticket on all four exits. The shown code touches PENDING_CALLS only from enqueued
 * packet work and the server tick.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CallCompanionC2S {
    private static final String MOD_ID = "galrinor";
    /**
     * Counted in END-phase server ticks, so at the normal 20 ticks per second a pending call waits
     * about ten seconds.
     */
    private static final int LOAD_TIMEOUT_TICKS = 200;
    /**
     * The map is keyed by the requesting player's UUID, so each player has at most one call in
     * flight.
     */
    private static final Map<UUID, PendingCall> PENDING_CALLS = new HashMap<>();

    private final boolean teleport;
    private final UUID companionUUID;

    public CallCompanionC2S(boolean teleport) {
        this(teleport, null);
    }

    public CallCompanionC2S(boolean teleport, UUID companionUUID) {
        this.teleport = teleport;
        this.companionUUID = companionUUID;
    }

    public static void encode(CallCompanionC2S msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.teleport);
        writeOptionalUUID(buf, msg.companionUUID);
    }

    public static CallCompanionC2S decode(FriendlyByteBuf buf) {
        return new CallCompanionC2S(buf.readBoolean(), readOptionalUUID(buf));
    }

    public static void handle(CallCompanionC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }

            // A new request replaces the player's earlier pending call and releases its chunk
            // ticket, so repeated requests don't leave older chunks forced.
            PendingCall previous = PENDING_CALLS.remove(player.m_20148_());
            if (previous != null) {
                releasePendingTicket(server, previous);
            }

            // A companion that is already loaded skips the record lookup and chunk forcing.
            CompanionEntity loadedCompanion = CompanionRosterManager.resolveLoadedCompanion(player, msg.companionUUID);
            if (loadedCompanion != null) {
                executeRequest(player, loadedCompanion, msg.teleport);
                return;
            }

            CompanionTrackerData.CompanionRecord record = CompanionRosterManager.getRecord(player, msg.companionUUID);
            if (record == null) {
                player.m_5661_(Component.m_237113_("The selected Companion could not be found."), false);
                return;
            }

            String companionName = getRecordDisplayName(record);
            ServerLevel companionLevel = server.m_129880_(record.getDimensionKey());
            if (companionLevel == null) {
                player.m_5661_(Component.m_237113_(companionName + " could not be found."), false);
                return;
            }

            // A plain call can't cross dimensions, so it fails here before any chunk is forced. A
            // recall continues.
            if (!msg.teleport && companionLevel.m_46472_() != player.m_284548_().m_46472_()) {
                player.m_5661_(Component.m_237113_(companionName + " is in another dimension. Use Bring Companion to recall them."), false);
                return;
            }

            // Converts to chunk coordinates by flooring and then shifting right by 4, which rounds
            // toward negative infinity. For example, x = -0.5 floors to -1 and -1 >> 4 = -1, while
            // x = 35.9 floors to 35 and 35 >> 4 = 2.
            int chunkX = (int) Math.floor(record.x()) >> 4;
            int chunkZ = (int) Math.floor(record.z()) >> 4;
            UUID ticketOwner = record.companionUUID();
            // The ticket is added (add=true, ticking=false) under this mod id with the companion's
            // UUID as owner. releasePendingTicket passes the same owner and chunk to remove it.
            boolean forced = ForgeChunkManager.forceChunk(companionLevel, MOD_ID, ticketOwner, chunkX, chunkZ, true, false);
            if (!forced) {
                player.m_5661_(Component.m_237113_(companionName + " could not be loaded."), false);
                return;
            }

            companionLevel.m_6325_(chunkX, chunkZ);
            // The dimension is kept as its string id, so each tick looks the level up again with
            // getLevelFromString.
            PendingCall pending = new PendingCall(player.m_20148_(), record.companionUUID(),
                    record.getDimensionKey().m_135782_().toString(), chunkX, chunkZ, msg.teleport, LOAD_TIMEOUT_TICKS,
                    companionName);
            PENDING_CALLS.put(player.m_20148_(), pending);
            // The message confirms only that loading has started. The actual call or recall
            // happens later in onServerTick.
            player.m_5661_(Component.m_237113_(msg.teleport ? "Recalling " + companionName + "..." : "Calling " + companionName + "..."), false);
        });

        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Polling happens once per tick, in the END phase only, and returns at once when nothing
        // is pending.
        if (event.phase != TickEvent.Phase.END || PENDING_CALLS.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, PendingCall>> iterator = PENDING_CALLS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingCall> entry = iterator.next();
            PendingCall pending = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(pending.ownerUUID);
            // When the owner is offline, the ticket is released and the entry is dropped with no
            // message, since there is no player to send one to.
            if (player == null) {
                releasePendingTicket(server, pending);
                iterator.remove();
                continue;
            }

            ServerLevel companionLevel = getLevelFromString(server, pending.dimension);
            if (companionLevel == null) {
                releasePendingTicket(server, pending);
                player.m_5661_(Component.m_237113_(pending.companionName + " could not be found."), false);
                iterator.remove();
                continue;
            }

            // A direct lookup by UUID comes first, and the loop over every entity is the fallback.
            // Both require the same UUID and ownership by the requesting player.
            Entity entity = companionLevel.m_8791_(pending.companionUUID);
            CompanionEntity companion = null;
            if (entity instanceof CompanionEntity candidate
                    && candidate.m_20148_().equals(pending.companionUUID)
                    && candidate.isOwnedBy(player)) {
                companion = candidate;
            }
            if (companion == null) {
                for (Entity loadedEntity : companionLevel.m_8583_()) {
                    if (loadedEntity instanceof CompanionEntity candidate
                            && candidate.m_20148_().equals(pending.companionUUID)
                            && candidate.isOwnedBy(player)) {
                        companion = candidate;
                        break;
                    }
                }
            }

            // The ticket and the entry are removed before executeRequest, so a companion that is
            // found ends the pending call whatever the request's outcome.
            if (companion != null) {
                releasePendingTicket(server, pending);
                iterator.remove();
                executeRequest(player, companion, pending.teleport);
                continue;
            }

            // Starting from 200, the call expires on the 200th tick in a row in which the
            // companion is still missing.
            pending.ticksRemaining--;
            if (pending.ticksRemaining <= 0) {
                releasePendingTicket(server, pending);
                player.m_5661_(Component.m_237113_(pending.companionName + " could not be loaded."), false);
                iterator.remove();
            }
        }
    }

    /**
     * Used by both the immediate path and the deferred path. During an active mining trip, a call
     * or recall only tries completeMiningTripIfReady; if the trip is still running, the player is
     * told the remaining seconds. For a recall, a companion in another level is first passed to
     * m_5489_, and the code continues with the entity that call returns, failing if it is not a
     * CompanionEntity.
     */
    private static void executeRequest(ServerPlayer player, CompanionEntity companion, boolean teleport) {
        if (companion.isMiningTripActive()) {
            if (companion.completeMiningTripIfReady(player)) {
                return;
            }
            player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName()
                    + " is away on a mining trip (" + companion.getMiningTripRemainingSeconds() + "s remaining)."), false);
            return;
        }
        if (teleport) {
            if (companion.m_9236_() != player.m_9236_()) {
                Entity moved = companion.m_5489_(player.m_284548_());
                if (!(moved instanceof CompanionEntity movedCompanion)) {
                    player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " could not be recalled."), false);
                    return;
                }
                companion = movedCompanion;
            }
            companion.teleportToOwner(player);
            player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " recalled."), false);
            return;
        }

        // This check matters for the loaded path, which reaches this point without the dimension
        // check in handle.
        if (companion.m_9236_() != player.m_9236_()) {
            player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " is in another dimension. Use Bring Companion to recall them."), false);
            return;
        }

        companion.callToOwner();
        player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " called."), false);
    }

    /**
     * Removes the ticket added in handle. If the stored dimension no longer resolves, there is no
     * level to pass, and nothing is removed.
     */
    private static void releasePendingTicket(MinecraftServer server, PendingCall pending) {
        ServerLevel level = getLevelFromString(server, pending.dimension);
        if (level == null) {
            return;
        }
        ForgeChunkManager.forceChunk(level, MOD_ID, pending.companionUUID, pending.chunkX, pending.chunkZ, false, false);
    }

    /**
     * Matches the stored string id against every server level in turn, returning null if none
     * matches.
     */
    private static ServerLevel getLevelFromString(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    /**
     * A null record, or a missing or blank name, gives "Companion".
     */
    private static String getRecordDisplayName(CompanionTrackerData.CompanionRecord record) {
        if (record != null && record.displayName() != null && !record.displayName().isBlank()) {
            return record.displayName();
        }
        return "Companion";
    }

    private static void writeOptionalUUID(FriendlyByteBuf buf, UUID uuid) {
        buf.writeBoolean(uuid != null);
        if (uuid != null) {
            buf.m_130077_(uuid);
        }
    }

    private static UUID readOptionalUUID(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130259_() : null;
    }

    /**
     * One in-flight call. Only ticksRemaining changes after construction, and it counts down in
     * onServerTick.
     */
    private static final class PendingCall {
        private final UUID ownerUUID;
        private final UUID companionUUID;
        private final String dimension;
        private final int chunkX;
        private final int chunkZ;
        private final boolean teleport;
        private final String companionName;
        private int ticksRemaining;

        private PendingCall(UUID ownerUUID, UUID companionUUID, String dimension, int chunkX, int chunkZ,
                            boolean teleport, int ticksRemaining, String companionName) {
            this.ownerUUID = ownerUUID;
            this.companionUUID = companionUUID;
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.teleport = teleport;
            this.ticksRemaining = ticksRemaining;
            this.companionName = companionName == null || companionName.isBlank() ? "Companion" : companionName;
        }
    }
}
