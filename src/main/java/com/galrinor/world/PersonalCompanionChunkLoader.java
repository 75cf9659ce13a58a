/*
 * Keeps the chunk of each active personal companion force-loaded with a Forge entity ticket, and
 * stores per level which chunk each companion holds. Join events and throttled tick events call
 * sync. Sync moves the ticket to the companion's current chunk, drops it for companions that may
 * not hold one, and clears the companion's records in every other level. Leaving a level releases
 * the ticket unless the entity was only unloaded with its chunk. validateTickets prunes Forge's
 * saved tickets against the stored records, and onServerStarted recreates tickets for tracked
 * companions that still lack a record.
 */
package com.galrinor.world;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementCompanionManager;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PersonalCompanionChunkLoader {
    /**
     * Name of the saved-data entry holding the ticket records; TicketData.get resolves it per
     * ServerLevel, so each level keeps its own map.
     */
    private static final String DATA_NAME = "galrinor_personal_chunk_tickets";
    /**
     * Next game time at which each companion may sync again. It lives only in memory, starts empty
     * after a restart, and onLeave removes a companion's entry.
     */
    private static final Map<UUID, Long> NEXT_CHECK = new HashMap<>();

    private PersonalCompanionChunkLoader() {}

    /** Drops stale ticket records and any forced chunks that no longer match a saved record. */
    public static void validateTickets(ServerLevel level, ForgeChunkManager.TicketHelper tickets) {
        TicketData data = TicketData.get(level);
        Map<UUID, Pair<LongSet, LongSet>> allTickets = tickets.getEntityTickets();
        // Iterates over a copy because records are removed from the map inside the loop. A record
        // whose ticket id has no Forge tickets at all is dropped, since nothing is forced for it.
        for (TicketRecord record : new ArrayList<>(data.records.values())) {
            Pair<LongSet, LongSet> companionTickets = allTickets.get(record.ticketId());
            if (companionTickets == null) {
                data.records.remove(record.companionId());
                data.m_77762_();
                continue;
            }
            // Only ticking tickets are created here, so every non-ticking one is removed.
            for (long packed : companionTickets.getFirst()) {
                tickets.removeTicket(record.ticketId(), packed, false);
            }
            // A record survives only if its exact saved chunk is among the ticking tickets. Any
            // other ticking chunk under the same ticket id is removed, so at most one chunk stays
            // forced per companion.
            long expected = ChunkPos.m_45589_(record.chunkX(), record.chunkZ());
            boolean matched = false;
            for (long packed : companionTickets.getSecond()) {
                if (packed == expected) matched = true;
                else tickets.removeTicket(record.ticketId(), packed, true);
            }
            if (!matched) {
                data.records.remove(record.companionId());
                data.m_77762_();
            }
        }
    }

    /** Restores tickets for active personal companions, skipping settlement residents. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        CompanionTrackerData tracker = CompanionTrackerData.get(server);
        tracker.forEachActiveCompanion((owner, active) -> {
            if (SettlementCompanionManager.isResident(server, active.companionUUID())) return;
            ResourceLocation dimension = ResourceLocation.m_135820_(active.dimension());
            // An unparseable dimension string or an unknown level skips the companion without
            // creating a record.
            ServerLevel level = dimension == null ? null
                    : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
            if (level == null) return;
            TicketData data = TicketData.get(level);
            // A companion that already has a record in this level is left as is, for example one
            // kept by validateTickets.
            if (data.records.containsKey(active.companionUUID())) return;
            // Chunk coordinates come from the tracker's stored position: floor, then shift right
            // by 4. For example, x = -0.5 floors to -1 and -1 >> 4 = -1, while x = 31.9 gives 31
            // >> 4 = 1.
            int cx = ((int) Math.floor(active.x())) >> 4;
            int cz = ((int) Math.floor(active.z())) >> 4;
            // The ticket id is derived from the companion UUID, so later sync and release calls
            // address this same ticket.
            UUID ticket = ticketId(active.companionUUID());
            if (ForgeChunkManager.forceChunk(level, "galrinor", ticket, cx, cz, true, true)) {
                data.records.put(active.companionUUID(),
                        new TicketRecord(active.companionUUID(), owner, ticket, cx, cz));
                data.m_77762_();
            }
        });
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof CompanionEntity companion && event.getLevel() instanceof ServerLevel) {
            sync(companion);
        }
    }

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion) ||
                !(companion.m_9236_() instanceof ServerLevel level)) return;
        long game = level.m_46467_();
        UUID id = companion.m_20148_();
        Long next = NEXT_CHECK.get(id);
        // Throttle syncing to once every five ticks per companion.
        if (next != null && game >= next - 40L && game < next) return;
        NEXT_CHECK.put(id, game + 5L);
        sync(companion);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion) ||
                !(event.getLevel() instanceof ServerLevel level)) return;
        // With the throttle entry gone, the first tick after the companion comes back is not
        // skipped.
        NEXT_CHECK.remove(companion.m_20148_());
        // Keep the ticket when the companion is only unloaded together with its chunk.
        if (companion.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            release(level, companion.m_20148_());
        }
    }

    /** Force-loads an active personal companion and releases the previous ticketed chunk. */
    private static void sync(CompanionEntity companion) {
        if (!(companion.m_9236_() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        UUID id = companion.m_20148_();
        UUID owner = companion.getOwnerUUID();
        // In any of these cases the companion must hold no personal ticket in this level: no
        // owner, encounter NPCs and the flagged visitor or boss companions, settlement residents,
        // and companions their owner has dismissed.
        if (owner == null || companion.isEncounterNpc() ||
            companion.getPersistentData().m_128471_("EncounterAlly") ||
            companion.getPersistentData().m_128471_("DMZSettlementVisitor") ||
            companion.getPersistentData().m_128471_("DMZRedRibbonAssaultBoss") ||
            SettlementCompanionManager.isResident(server, id) ||
            CompanionTrackerData.get(server).isDismissed(owner, id)) {
            release(level, id);
            return;
        }
        // Clearing the records in every other level means at most one level holds a ticket for the
        // companion after it changes dimension.
        for (ServerLevel other : server.m_129785_()) {
            if (other != level) release(other, id);
        }
        TicketData data = TicketData.get(level);
        ChunkPos currentChunk = companion.m_146902_();
        TicketRecord previous = data.records.get(id);
        // Returns early when the record already points at the current chunk for the same owner. A
        // changed owner falls through and rewrites the record for the same chunk.
        if (previous != null &&
            previous.chunkX() == currentChunk.f_45578_ && previous.chunkZ() == currentChunk.f_45579_ &&
            previous.ownerId().equals(owner)) return;

        UUID ticket = ticketId(id);
        // The new chunk is forced before the old one is released, so the companion's area never
        // goes without a ticket in between. If forcing fails, the previous record and its ticket
        // stay untouched.
        if (!ForgeChunkManager.forceChunk(level, "galrinor", ticket,
                currentChunk.f_45578_, currentChunk.f_45579_, true, true)) return;
        // The old ticket is released only if it covers a different chunk or uses a different id.
        // Releasing the same chunk and id just forced would undo the new ticket.
        if (previous != null && (previous.chunkX() != currentChunk.f_45578_ ||
                previous.chunkZ() != currentChunk.f_45579_ || !previous.ticketId().equals(ticket))) {
            ForgeChunkManager.forceChunk(level, "galrinor", previous.ticketId(),
                    previous.chunkX(), previous.chunkZ(), false, true);
        }
        data.records.put(id, new TicketRecord(id, owner, ticket, currentChunk.f_45578_, currentChunk.f_45579_));
        data.m_77762_();
    }

    private static void release(ServerLevel level, UUID companionId) {
        TicketData data = TicketData.get(level);
        TicketRecord record = data.records.remove(companionId);
        if (record == null) return;
        ForgeChunkManager.forceChunk(level, "galrinor", record.ticketId(),
                record.chunkX(), record.chunkZ(), false, true);
        data.m_77762_();
    }

    /**
     * Name-based UUID built from a fixed prefix plus the companion UUID. The same companion always
     * maps to the same ticket id, including across restarts, which validateTickets and
     * onServerStarted depend on.
     */
    private static UUID ticketId(UUID companionId) {
        return UUID.nameUUIDFromBytes(("galrinor:active-personal:" + companionId)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One persisted ticket: the companion, the owner it was granted for, the ticket id and the
     * forced chunk coordinates.
     */
    private record TicketRecord(UUID companionId, UUID ownerId, UUID ticketId, int chunkX, int chunkZ) {}

    private static final class TicketData extends SavedData {
        /**
         * Keyed by companion UUID, so each companion has at most one record per level.
         */
        private final Map<UUID, TicketRecord> records = new HashMap<>();

        private static TicketData get(ServerLevel level) {
            return level.m_8895_().m_164861_(
                    TicketData::load, TicketData::new, DATA_NAME);
        }

        /**
         * Rebuilds records from the Tickets list of compound tags (NBT type 10). An entry missing
         * any of the three UUIDs is skipped, and a later entry for the same companion replaces an
         * earlier one.
         */
        private static TicketData load(CompoundTag tag) {
            TicketData data = new TicketData();
            ListTag list = tag.m_128437_("Tickets", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag item = list.m_128728_(i);
                if (!item.m_128403_("Companion") || !item.m_128403_("Owner") || !item.m_128403_("Ticket")) continue;
                TicketRecord record = new TicketRecord(item.m_128342_("Companion"),
                        item.m_128342_("Owner"), item.m_128342_("Ticket"),
                        item.m_128451_("ChunkX"), item.m_128451_("ChunkZ"));
                data.records.put(record.companionId(), record);
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (TicketRecord record : records.values()) {
                CompoundTag item = new CompoundTag();
                item.m_128362_("Companion", record.companionId());
                item.m_128362_("Owner", record.ownerId());
                item.m_128362_("Ticket", record.ticketId());
                item.m_128405_("ChunkX", record.chunkX());
                item.m_128405_("ChunkZ", record.chunkZ());
                list.add(item);
            }
            tag.m_128365_("Tickets", list);
            return tag;
        }
    }
}
