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
    private static final String DATA_NAME = "galrinor_personal_chunk_tickets";
    private static final Map<UUID, Long> NEXT_CHECK = new HashMap<>();

    private PersonalCompanionChunkLoader() {}

    /** Drops stale ticket records and any forced chunks that no longer match a saved record. */
    public static void validateTickets(ServerLevel level, ForgeChunkManager.TicketHelper tickets) {
        TicketData data = TicketData.get(level);
        Map<UUID, Pair<LongSet, LongSet>> allTickets = tickets.getEntityTickets();
        for (TicketRecord record : new ArrayList<>(data.records.values())) {
            Pair<LongSet, LongSet> companionTickets = allTickets.get(record.ticketId());
            if (companionTickets == null) {
                data.records.remove(record.companionId());
                data.setDirty();
                continue;
            }
            // Only ticking tickets are created here, so every non-ticking one is removed.
            for (long packed : companionTickets.getFirst()) {
                tickets.removeTicket(record.ticketId(), packed, false);
            }
            long expected = ChunkPos.asLong(record.chunkX(), record.chunkZ());
            boolean matched = false;
            for (long packed : companionTickets.getSecond()) {
                if (packed == expected) matched = true;
                else tickets.removeTicket(record.ticketId(), packed, true);
            }
            if (!matched) {
                data.records.remove(record.companionId());
                data.setDirty();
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
            ResourceLocation dimension = ResourceLocation.tryParse(active.dimension());
            ServerLevel level = dimension == null ? null
                    : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
            if (level == null) return;
            TicketData data = TicketData.get(level);
            if (data.records.containsKey(active.companionUUID())) return;
            int cx = ((int) Math.floor(active.x())) >> 4;
            int cz = ((int) Math.floor(active.z())) >> 4;
            UUID ticket = ticketId(active.companionUUID());
            if (ForgeChunkManager.forceChunk(level, "galrinor", ticket, cx, cz, true, true)) {
                data.records.put(active.companionUUID(),
                        new TicketRecord(active.companionUUID(), owner, ticket, cx, cz));
                data.setDirty();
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
                !(companion.level() instanceof ServerLevel level)) return;
        long game = level.getGameTime();
        UUID id = companion.getUUID();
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
        NEXT_CHECK.remove(companion.getUUID());
        // Keep the ticket when the companion is only unloaded together with its chunk.
        if (companion.getRemovalReason() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            release(level, companion.getUUID());
        }
    }

    /** Force-loads an active personal companion and releases the previous ticketed chunk. */
    private static void sync(CompanionEntity companion) {
        if (!(companion.level() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();
        UUID id = companion.getUUID();
        UUID owner = companion.getOwnerUUID();
        if (owner == null || companion.isEncounterNpc() ||
            companion.getPersistentData().getBoolean("EncounterAlly") ||
            companion.getPersistentData().getBoolean("DMZSettlementVisitor") ||
            companion.getPersistentData().getBoolean("DMZRedRibbonAssaultBoss") ||
            SettlementCompanionManager.isResident(server, id) ||
            CompanionTrackerData.get(server).isDismissed(owner, id)) {
            release(level, id);
            return;
        }
        for (ServerLevel other : server.getAllLevels()) {
            if (other != level) release(other, id);
        }
        TicketData data = TicketData.get(level);
        ChunkPos currentChunk = companion.chunkPosition();
        TicketRecord previous = data.records.get(id);
        if (previous != null &&
            previous.chunkX() == currentChunk.x && previous.chunkZ() == currentChunk.z &&
            previous.ownerId().equals(owner)) return;

        UUID ticket = ticketId(id);
        if (!ForgeChunkManager.forceChunk(level, "galrinor", ticket,
                currentChunk.x, currentChunk.z, true, true)) return;
        if (previous != null && (previous.chunkX() != currentChunk.x ||
                previous.chunkZ() != currentChunk.z || !previous.ticketId().equals(ticket))) {
            ForgeChunkManager.forceChunk(level, "galrinor", previous.ticketId(),
                    previous.chunkX(), previous.chunkZ(), false, true);
        }
        data.records.put(id, new TicketRecord(id, owner, ticket, currentChunk.x, currentChunk.z));
        data.setDirty();
    }

    private static void release(ServerLevel level, UUID companionId) {
        TicketData data = TicketData.get(level);
        TicketRecord record = data.records.remove(companionId);
        if (record == null) return;
        ForgeChunkManager.forceChunk(level, "galrinor", record.ticketId(),
                record.chunkX(), record.chunkZ(), false, true);
        data.setDirty();
    }

    private static UUID ticketId(UUID companionId) {
        return UUID.nameUUIDFromBytes(("galrinor:active-personal:" + companionId)
                .getBytes(StandardCharsets.UTF_8));
    }

    private record TicketRecord(UUID companionId, UUID ownerId, UUID ticketId, int chunkX, int chunkZ) {}

    private static final class TicketData extends SavedData {
        private final Map<UUID, TicketRecord> records = new HashMap<>();

        private static TicketData get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    TicketData::load, TicketData::new, DATA_NAME);
        }

        private static TicketData load(CompoundTag tag) {
            TicketData data = new TicketData();
            ListTag list = tag.getList("Tickets", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag item = list.getCompound(i);
                if (!item.hasUUID("Companion") || !item.hasUUID("Owner") || !item.hasUUID("Ticket")) continue;
                TicketRecord record = new TicketRecord(item.getUUID("Companion"),
                        item.getUUID("Owner"), item.getUUID("Ticket"),
                        item.getInt("ChunkX"), item.getInt("ChunkZ"));
                data.records.put(record.companionId(), record);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag) {
            ListTag list = new ListTag();
            for (TicketRecord record : records.values()) {
                CompoundTag item = new CompoundTag();
                item.putUUID("Companion", record.companionId());
                item.putUUID("Owner", record.ownerId());
                item.putUUID("Ticket", record.ticketId());
                item.putInt("ChunkX", record.chunkX());
                item.putInt("ChunkZ", record.chunkZ());
                list.add(item);
            }
            tag.put("Tickets", list);
            return tag;
        }
    }
}
