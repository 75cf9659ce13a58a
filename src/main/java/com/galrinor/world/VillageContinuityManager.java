/*
 * Every 160 server ticks, works out which chunks owned companions and village residents need, then
 * reconciles Forge chunk tickets, keyed by each companion's own UUID, against the in-memory ACTIVE
 * map. Needed chunks come first from tracked companion records, then from saved village resident
 * data, and last from live companion entities, whose positions win. The same tick handler also
 * runs two revival countdowns: a village-wide one started by reviveVillageResidents and
 * per-resident ones queued by queueIndividualVillageRevival. Both move dead companions from the
 * otherworld back to their village anchor and clear their Deceased flag. onServerStopping releases
 * every ticket and resets the static state.
 */
package com.galrinor.world;

import com.galrinor.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the chunks of tracked companions and village residents force-loaded, and revives
 * deceased village residents from the otherworld back to their village.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VillageContinuityManager {
    /**
     * A force-loaded chunk. The reconciliation compares tickets with record equality, that is by
     * dimension and chunk coordinates.
     */
    private record Ticket(ResourceKey<Level> dimension, int x, int z) {}

    /**
     * Tickets currently held, keyed by resident or companion UUID; an entry is stored only after
     * its forceChunk call succeeds.
     */
    private static final Map<UUID, Ticket> ACTIVE = new HashMap<>();
    /**
     * Counts server ticks up to 160 between reconciliation passes.
     */
    private static int ticks;
    /**
     * Remaining ticks of the village-wide revival window; zero means no window is running.
     */
    private static int villageReviveTicks;
    /**
     * Remaining attempt ticks for each queued individual revival, starting at 600.
     */
    private static final Map<UUID, Integer> INDIVIDUAL_REVIVES = new HashMap<>();
    private static final int KING_KAI_X = 57; private static final int KING_KAI_Z = 1050;
    /**
     * The chunk constants equal the block constants shifted right by 4: 57 >> 4 = 3 and 1050 >> 4
     * = 65.
     */
    private static final int KING_KAI_CHUNK_X = 3; private static final int KING_KAI_CHUNK_Z = 65;

    private VillageContinuityManager() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // Revivals run on every END tick, before the 160-tick gate below.
        if (villageReviveTicks > 0) { villageReviveTicks--; processVillageRevival(event.getServer()); }
        if (!INDIVIDUAL_REVIVES.isEmpty()) processIndividualRevivals(event.getServer());
        if (++ticks < 160) return;
        ticks = 0;
        MinecraftServer server = event.getServer();
        VillageResidentData villageData = VillageResidentData.get(server);
        // Later puts overwrite earlier ones for the same UUID. Live entities therefore override
        // resident data, which in turn overrides tracker records.
        Map<UUID, Ticket> required = new HashMap<>();

        for (CompanionTrackerData.CompanionRecord active :
                CompanionTrackerData.get(server).getAllTrackedCompanions()) {
            if (active == null) continue;
            ServerLevel level = resolveLevel(server, active.dimension());
            if (level == null) continue;
            required.put(active.companionUUID(), new Ticket(level.m_46472_(),
                    (int) Math.floor(active.x()) >> 4, (int) Math.floor(active.z()) >> 4));
        }

        for (String villageId : villageData.villageIds()) {
            CompoundTag village = villageData.getVillage(villageId);
            ServerLevel level = resolveLevel(server, village.m_128461_("Dimension"));
            if (level == null) continue;
            int cx = village.m_128451_("X") >> 4;
            int cz = village.m_128451_("Z") >> 4;
            ListTag residents = village.m_128437_("Residents", 10);
            for (int i = 0; i < residents.size(); i++) {
                CompoundTag resident = residents.m_128728_(i);
                if (!resident.m_128403_("Uuid")) continue;
                // Deceased residents are pinned to the fixed otherworld chunk. Living ones use
                // their saved chunk when ChunkX and ChunkZ are int tags (type 3); otherwise they
                // fall back to the village's own chunk.
                if (resident.m_128471_("Deceased")) {
                    ServerLevel otherworld = resolveLevel(server, "dragonminez:otherworld");
                    if (otherworld != null) {
                        required.put(resident.m_128342_("Uuid"), new Ticket(otherworld.m_46472_(), KING_KAI_CHUNK_X, KING_KAI_CHUNK_Z));
                    }
                } else {
                    required.put(resident.m_128342_("Uuid"), new Ticket(level.m_46472_(),
                            resident.m_128425_("ChunkX", 3) ? resident.m_128451_("ChunkX") : cx,
                            resident.m_128425_("ChunkZ", 3) ? resident.m_128451_("ChunkZ") : cz));
                }
            }
        }

        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof CompanionEntity companion) {
                    UUID companionId = companion.m_20148_();
                    // Only owned companions and village residents are kept loaded.
                    if (companion.getOwnerUUID() == null
                            && !companion.getPersistentData().m_128471_("DMZVillageResident")) continue;
                    if (companion.getOwnerUUID() != null) {
                        CompanionTrackerData.get(server).updateCompanion(companion);
                    }
                    // Living residents without an owner write their current position back to the
                    // village data, so later passes use their real chunk.
                    if (!companion.isCompanionDead()
                            && companion.getPersistentData().m_128471_("DMZVillageResident")
                            && companion.getOwnerUUID() == null) {
                        villageData.updateResidentLocation(
                                companion.getPersistentData().m_128461_("DMZVillageId"), companionId,
                                companion.m_20185_(), companion.m_20186_(), companion.m_20189_());
                    }
                    required.put(companionId, new Ticket(level.m_46472_(),
                            companion.m_146902_().f_45578_, companion.m_146902_().f_45579_));
                }
            }
        }

        // Tickets whose chunk changed, or that are no longer required, are released first.
        // Iterating a copy lets entries be removed during the loop.
        for (Map.Entry<UUID, Ticket> current : new ArrayList<>(ACTIVE.entrySet())) {
            if (!current.getValue().equals(required.get(current.getKey()))) {
                changeTicket(server, current.getKey(), current.getValue(), false);
                ACTIVE.remove(current.getKey());
            }
        }
        // New or moved tickets are forced next. If forceChunk fails, the entry stays out of
        // ACTIVE, so the next pass tries it again.
        for (Map.Entry<UUID, Ticket> entry : required.entrySet()) {
            if (!entry.getValue().equals(ACTIVE.get(entry.getKey())) &&
                    changeTicket(server, entry.getKey(), entry.getValue(), true)) {
                ACTIVE.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static fields outlive a single server instance in the same JVM, so the tickets are
        // released and every counter is reset here.
        INDIVIDUAL_REVIVES.clear();
        for (Map.Entry<UUID, Ticket> active : ACTIVE.entrySet()) {
            changeTicket(event.getServer(), active.getKey(), active.getValue(), false);
        }
        ACTIVE.clear();
        ticks = 0;
        villageReviveTicks = 0;
    }

    /**
     * Uses the resident UUID itself as the ticket owner id. Returns false when the dimension is
     * not loaded or Forge rejects the change.
     */
    private static boolean changeTicket(MinecraftServer server, UUID residentId,
                                        Ticket ticket, boolean enabled) {
        ServerLevel level = server.m_129880_(ticket.dimension());
        return level != null && ForgeChunkManager.forceChunk(level, "galrinor",
                residentId, ticket.x(), ticket.z(), enabled, true);
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dimensionId) {
        // Null or blank ids, and ids whose parse yields null, all resolve to null.
        if (dimensionId == null || dimensionId.isBlank()) return null;
        ResourceLocation id = ResourceLocation.m_135820_(dimensionId);
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /** Queues the revival of a deceased village resident; returns false if it is not one. */
    public static boolean queueIndividualVillageRevival(MinecraftServer server, UUID companionId) {
        VillageResidentData data = VillageResidentData.get(server);
        String villageId = data.findVillageIdByResident(companionId);
        // A blank village id is treated as the companion not being a village resident.
        if (villageId.isBlank()) return false;
        boolean deceased = false;
        ListTag residents = data.getVillage(villageId).m_128437_("Residents", 10);
        for (int i = 0; i < residents.size(); i++) {
            CompoundTag resident = residents.m_128728_(i);
            if (resident.m_128403_("Uuid") && companionId.equals(resident.m_128342_("Uuid"))
                    && resident.m_128471_("Deceased")) { deceased = true; break; }
        }
        if (!deceased) return false;
        // 600 ticks give the resident about thirty seconds of retries at 20 ticks per second; the
        // first attempt is made immediately.
        INDIVIDUAL_REVIVES.put(companionId, 600);
        processIndividualRevivals(server);
        return true;
    }

    private static void processIndividualRevivals(MinecraftServer server) {
        ServerLevel otherworld = resolveLevel(server, "dragonminez:otherworld");
        if (otherworld == null) return;
        // Every 20 ticks, measured by the game time of the level from m_129783_, m_6325_ is called
        // on the 3×3 chunks centred on KING_KAI_CHUNK_X/Z.
        if (server.m_129783_().m_46467_() % 20L == 0L) {
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                otherworld.m_6325_(KING_KAI_CHUNK_X + x, KING_KAI_CHUNK_Z + z);
            }
        }
        VillageResidentData data = VillageResidentData.get(server);
        for (UUID companionId : new ArrayList<>(INDIVIDUAL_REVIVES.keySet())) {
            // Each call uses up one tick. An entry queued with 600 holds 599 after its first
            // attempt and is dropped once the count reaches 0, or at once when resurrection
            // succeeds.
            int remaining = INDIVIDUAL_REVIVES.get(companionId) - 1;
            String villageId = data.findVillageIdByResident(companionId);
            CompoundTag village = data.getVillage(villageId);
            ServerLevel destination = resolveLevel(server, village.m_128461_("Dimension"));
            Entity entity = otherworld.m_8791_(companionId);
            // Revival happens only when the entity is found in the otherworld, is still dead, and
            // the village dimension resolves. Otherwise the attempt just counts down.
            if (entity instanceof CompanionEntity companion && companion.isCompanionDead() && destination != null) {
                BlockPos anchor = new BlockPos(village.m_128451_("X"), village.m_128451_("Y"), village.m_128451_("Z"));
                // m_6325_ is called for the anchor's chunk in the village dimension before
                // resurrectToVillage moves the companion there.
                destination.m_6325_(anchor.m_123341_() >> 4, anchor.m_123343_() >> 4);
                if (companion.resurrectToVillage(destination, anchor)) {
                    data.markResidentDead(villageId, companionId, false);
                    INDIVIDUAL_REVIVES.remove(companionId); continue;
                }
            }
            if (remaining <= 0) INDIVIDUAL_REVIVES.remove(companionId);
            else INDIVIDUAL_REVIVES.put(companionId, remaining);
        }
    }

    public static int reviveVillageResidents(MinecraftServer server) {
        // Opens a 600-tick window and returns only the count revived by this first pass; later
        // passes run from onServerTick.
        villageReviveTicks = 600;
        return processVillageRevival(server);
    }

    public static boolean hasDeceasedVillageResidents(MinecraftServer server) {
        VillageResidentData data = VillageResidentData.get(server);
        for (String villageId : data.villageIds()) {
            ListTag residents = data.getVillage(villageId).m_128437_("Residents", 10);
            // Any Deceased flag counts, even on an entry without a Uuid.
            for (int i = 0; i < residents.size(); i++) if (residents.m_128728_(i).m_128471_("Deceased")) return true;
        }
        return false;
    }

    private static int processVillageRevival(MinecraftServer server) {
        VillageResidentData data = VillageResidentData.get(server);
        int revived = 0; boolean remaining = false;
        ServerLevel otherworld = resolveLevel(server, "dragonminez:otherworld");
        if (otherworld == null) return 0;
        // On the first pass villageReviveTicks is 600, and 600 % 20 == 0, so the otherworld chunks
        // are touched right away. onServerTick decrements the counter before calling, so later
        // touches fall on 580, 560 and so on.
        if (villageReviveTicks % 20 == 0) {
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                otherworld.m_6325_(KING_KAI_CHUNK_X + x, KING_KAI_CHUNK_Z + z);
        }
        for (String villageId : data.villageIds()) {
            CompoundTag village = data.getVillage(villageId);
            ServerLevel destinationLevel = resolveLevel(server, village.m_128461_("Dimension"));
            if (destinationLevel == null) continue;
            BlockPos destination = new BlockPos(village.m_128451_("X"), village.m_128451_("Y"), village.m_128451_("Z"));
            ListTag residents = village.m_128437_("Residents", 10);
            for (int i = 0; i < residents.size(); i++) {
                CompoundTag resident = residents.m_128728_(i);
                if (!resident.m_128403_("Uuid") || !resident.m_128471_("Deceased")) continue;
                // Set for every deceased resident seen, even one revived in this same pass. The
                // window therefore ends only on a later pass that finds no deceased residents.
                remaining = true;
                UUID companionId = resident.m_128342_("Uuid");
                Entity entity = otherworld.m_8791_(companionId);
                // Falls back to scanning the otherworld's entities when the direct UUID lookup
                // returns null.
                if (entity == null) for (Entity candidate : otherworld.m_8583_()) if (candidate.m_20148_().equals(companionId)) { entity = candidate; break; }
                if (!(entity instanceof CompanionEntity companion) || !companion.isCompanionDead()) continue;
                destinationLevel.m_6325_(destination.m_123341_() >> 4, destination.m_123343_() >> 4);
                if (companion.resurrectToVillage(destinationLevel, destination)) { data.markResidentDead(villageId, companionId, false); revived++; }
            }
        }
        if (!remaining) villageReviveTicks = 0;
        return revived;
    }
}
