// Stand-in for Forge's ForgeChunkManager: forced-chunk tickets kept per level, mod and owner; validation callbacks.
package net.minecraftforge.common.world;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();
    /** level -> mod id -> owner -> (non-ticking chunks, ticking chunks), chunks packed as ChunkPos.asLong. */
    private static final Map<ServerLevel, Map<String, Map<UUID, Pair<LongSet, LongSet>>>> TICKETS = new HashMap<>();

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    /** Adds or removes the owner's ticket for the chunk; true when the request was carried out. */
    public static synchronized boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (level == null || modId == null || owner == null) return false;
        // Only records the ticket; Forge's forceChunk also asks the level to keep the chunk
        // loaded, ticking if requested, and saves the tickets with the world.
        update(level, modId, owner, ChunkPos.m_45589_(chunkX, chunkZ), add, ticking);
        return true;
    }

    private static synchronized void update(ServerLevel level, String modId, UUID owner, long chunk, boolean add, boolean ticking) {
        Map<UUID, Pair<LongSet, LongSet>> byOwner = TICKETS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(modId, m -> new HashMap<>());
        if (add) {
            Pair<LongSet, LongSet> sets = byOwner.computeIfAbsent(owner, o -> new Pair<>(new LongOpenHashSet(), new LongOpenHashSet()));
            (ticking ? sets.getSecond() : sets.getFirst()).add(chunk);
        } else {
            Pair<LongSet, LongSet> sets = byOwner.get(owner);
            if (sets != null) {
                (ticking ? sets.getSecond() : sets.getFirst()).remove(chunk);
                if (sets.getFirst().isEmpty() && sets.getSecond().isEmpty()) byOwner.remove(owner);
            }
        }
    }

    /** Host hook (e.g. on server start): runs each mod's validation callback over its tickets in this level. */
    public static synchronized void reinstatePersistentChunks(ServerLevel level) {
        // Every registered callback runs here, even with no tickets, and nothing is loaded
        // afterward; Forge calls only mods with saved tickets and then forces the tickets that
        // remain.
        for (Map.Entry<String, LoadingValidationCallback> e : new HashMap<>(CALLBACKS).entrySet()) {
            Map<UUID, Pair<LongSet, LongSet>> byOwner = TICKETS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(e.getKey(), m -> new HashMap<>());
            e.getValue().validateTickets(level, new TicketHelper(level, e.getKey(), byOwner));
        }
    }

    public static class TicketHelper {
        private final ServerLevel level;
        private final String modId;
        private final Map<UUID, Pair<LongSet, LongSet>> entityTickets;

        private TicketHelper(ServerLevel level, String modId, Map<UUID, Pair<LongSet, LongSet>> entityTickets) {
            this.level = level;
            this.modId = modId;
            this.entityTickets = entityTickets;
        }

        /** A copy: owner -> (non-ticking chunks, ticking chunks). */
        public Map<UUID, Pair<LongSet, LongSet>> getEntityTickets() {
            Map<UUID, Pair<LongSet, LongSet>> copy = new HashMap<>();
            entityTickets.forEach((k, v) -> copy.put(k, new Pair<>(new LongOpenHashSet(v.getFirst()), new LongOpenHashSet(v.getSecond()))));
            return copy;
        }

        public void removeTicket(UUID owner, long chunk, boolean ticking) {
            update(level, modId, owner, chunk, false, ticking);
        }
    }
}
