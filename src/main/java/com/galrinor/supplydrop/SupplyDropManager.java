/*
 * Runs one supply pod per player: the per-player server tick schedules a drop after a random
 * cooldown, and spawn places an immobile pod 300 to 800 blocks away, force-loads its chunk and
 * records it in memory and in the player's persistent data. Later ticks restore that record after
 * a restart, show a world marker and a distance label, and end the drop when it expires or the pod
 * is gone. claim and forceDrop end a drop early. Every path that ends a drop releases the chunk,
 * clears the marker, drops the saved tag and usually sets a fresh cooldown.
 */
package com.galrinor.supplydrop;

import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.WorldMarkerS2C;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.world.ForgeChunkManager;

public final class SupplyDropManager {

    /**
     * Bounds in blocks of the horizontal distance from the player to a drop, both inclusive.
     */
    private static final int MIN_DISTANCE = 300;
    private static final int MAX_DISTANCE = 800;
    private static final long MIN_COOLDOWN = 36000L;   // 30 min
    private static final long MAX_COOLDOWN = 72000L;   // 60 min
    private static final long DROP_LIFETIME = 18000L;  // 15 min

    /**
     * Game time at which each player's next drop may spawn. It lives only in memory, so after a
     * restart the cooldown is drawn again.
     */
    private static final Map<UUID, Long> NEXT_DROP = new HashMap<>();
    /**
     * At most one drop per player, keyed by player UUID, mirrored by the "GalriNorSupplyDrop" tag
     * under "PlayerPersisted".
     */
    private static final Map<UUID, ActiveDrop> ACTIVE_DROPS = new HashMap<>();

    private SupplyDropManager() {
    }

    /**
     * Meant to run for each player on each tick. It either maintains the current drop or counts
     * toward the next one, never both in one call.
     */
    public static void tick(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        UUID playerId = player.m_20148_();

        ActiveDrop active = ACTIVE_DROPS.get(playerId);
        CompoundTag saved = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("GalriNorSupplyDrop");
        // Rebuilds the drop from saved data when memory is empty, as after a server restart.
        if (active == null && saved.m_128403_("Pod")) {
            active = new ActiveDrop(saved.m_128342_("Pod"), saved.m_128454_("ExpiresAt"), saved.m_128451_("ChunkX"), saved.m_128451_("ChunkZ"));
            ACTIVE_DROPS.put(playerId, active);
        }
        if (active != null) {
            Entity raw = level.m_8791_(active.podId());
            // The pod is looked up only in the player's current level. A pod in another level, or
            // a claimed or removed pod, goes to the else branch.
            if (raw instanceof SpacePodEntity pod) {
                CompanionNetwork.sendToPlayer(
                        WorldMarkerS2C.show("supplydrop", level.m_46472_().m_135782_().toString(),
                                pod.m_20185_(), pod.m_20186_(), pod.m_20189_()), player);
                // Horizontal distance only. For example, dx 30 and dz 40 give a label of "50m".
                double dx = pod.m_20185_() - player.m_20185_();
                double dz = pod.m_20189_() - player.m_20189_();
                int meters = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
                pod.m_6593_(Component.m_237113_("SUPPLY POD - " + meters + "m"));
                pod.m_20340_(true);
                if (now >= active.expiresAt()) {
                    removePod(level, active.podId());
                    releaseChunk(player, active);
                    CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("supplydrop"), player);
                    ACTIVE_DROPS.remove(playerId);
                    player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("GalriNorSupplyDrop");
                    scheduleNext(player, now);
                }
            } else {
                // ActiveDrop records no dimension, so every level is searched for the pod before
                // the drop is cleared.
                for (ServerLevel other : player.f_8924_.m_129785_()) {
                    removePod(other, active.podId());
                }
                releaseChunk(player, active);
                CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("supplydrop"), player);
                ACTIVE_DROPS.remove(playerId);
                player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("GalriNorSupplyDrop");
                scheduleNext(player, now);
            }
            return;
        }

        // The first tick with no entry sets the deadline rather than spawning at once.
        long next = NEXT_DROP.computeIfAbsent(playerId, id -> now + randomCooldown(player.m_217043_()));
        if (now >= next) {
            spawn(player, false);
        }
    }

    /**
     * Command handler. It returns 1 on a successful spawn and 0 otherwise, so the command reports
     * failure when no position is found.
     */
    public static int forceDrop(CommandSourceStack source) {
        ServerPlayer player;
        try {
            // This call throws when the source is not a player, and that exception is how
            // non-player callers are rejected.
            player = source.m_81375_();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("This command must be run by a player."));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        ActiveDrop active = ACTIVE_DROPS.remove(player.m_20148_());
        player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("GalriNorSupplyDrop");
        if (active != null) {
            // Only the player's current level is searched here, unlike the else branch in tick.
            removePod(level, active.podId());
            releaseChunk(player, active);
            CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("supplydrop"), player);
        }
        return spawn(player, true) ? 1 : 0;
    }

    /**
     * Returns false for any pod that is not this player's active drop, so another player's pod
     * gives no loot.
     */
    public static boolean claim(ServerPlayer player, SpacePodEntity pod) {
        ActiveDrop active = ACTIVE_DROPS.get(player.m_20148_());
        if (active == null || !active.podId().equals(pod.m_20148_())) {
            return false;
        }
        // Loot is granted before the records are cleared. The pod is discarded last, after the new
        // cooldown is stored.
        SupplyDropLoot.grant(player);
        releaseChunk(player, active);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("supplydrop"), player);
        ACTIVE_DROPS.remove(player.m_20148_());
        player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("GalriNorSupplyDrop");
        NEXT_DROP.put(player.m_20148_(), player.m_284548_().m_46467_() + randomCooldown(player.m_217043_()));
        pod.m_146870_();
        player.m_213846_(Component.m_237113_("Supply Pod claimed."));
        return true;
    }

    /**
     * On failure it retries after 6000 ticks instead of a full cooldown, and nothing is recorded.
     */
    private static boolean spawn(ServerPlayer player, boolean forced) {
        ServerLevel level = player.m_284548_();
        BlockPos pos = findSafePosition(level, player.m_20183_(), player.m_217043_());
        if (pos == null) {
            NEXT_DROP.put(player.m_20148_(), level.m_46467_() + 6000L);
            return false;
        }
        SpacePodEntity pod = MainEntities.SPACE_POD.get().m_20615_(level);
        if (pod == null) {
            NEXT_DROP.put(player.m_20148_(), level.m_46467_() + 6000L);
            return false;
        }
        pod.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_217043_().m_188501_() * 360.0F, 0.0F);
        pod.m_21557_(true);
        pod.m_20331_(true);
        pod.m_6593_(Component.m_237113_("SUPPLY POD"));
        pod.m_20340_(true);
        pod.m_21530_();
        level.m_7967_(pod);
        // Arithmetic shift gives the floor-divided chunk index. For example, x = -17 gives chunk
        // -2, and x = 31 gives chunk 1.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        // The ticket is owned by the player's UUID, so releaseChunk can remove it with the same
        // owner and coordinates.
        ForgeChunkManager.forceChunk(level, "galrinor", player.m_20148_(), chunkX, chunkZ, true, true);
        ACTIVE_DROPS.put(player.m_20148_(), new ActiveDrop(pod.m_20148_(), level.m_46467_() + DROP_LIFETIME, chunkX, chunkZ));
        // Kept with the player too, so a drop still active when the server stops is found again after it starts.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag drop = new CompoundTag();
        drop.m_128362_("Pod", pod.m_20148_());
        drop.m_128356_("ExpiresAt", level.m_46467_() + DROP_LIFETIME);
        drop.m_128405_("ChunkX", chunkX);
        drop.m_128405_("ChunkZ", chunkZ);
        persisted.m_128365_("GalriNorSupplyDrop", drop);
        // Writes the compound back explicitly in case the read above returned a fresh tag that is
        // not yet attached.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.show("supplydrop", level.m_46472_().m_135782_().toString(),
                pod.m_20185_(), pod.m_20186_(), pod.m_20189_()), player);
        player.m_213846_(Component.m_237113_(
                "A Saiyan Supply Pod has landed nearby at X: " + pos.m_123341_() + " Z: " + pos.m_123343_() + "."));
        return true;
    }

    /**
     * Makes up to 128 random tries and returns the air block above solid ground, or null if every
     * try fails.
     */
    private static BlockPos findSafePosition(ServerLevel level, BlockPos origin, RandomSource random) {
        for (int attempt = 0; attempt < 128; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            // The bound 501 makes distance uniform over 300..800. For example, angle 0 and
            // distance 300 give x = origin + 300 and z = origin.
            int distance = MIN_DISTANCE + random.m_188503_(MAX_DISTANCE - MIN_DISTANCE + 1);
            int x = origin.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = origin.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            // Loads the target chunk so the heightmap and block reads below see real terrain.
            level.m_6325_(x >> 4, z >> 4);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The heightmap gives the first free Y, so the block below it is the surface the pod
            // stands on.
            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockPos spawn = ground.m_7494_();
            BlockState groundState = level.m_8055_(ground);
            if (groundState.m_60795_()) {
                continue;
            }
            // Rejects water or lava surfaces and waterlogged blocks.
            if (!groundState.m_60819_().m_76178_()) {
                continue;
            }
            if (!level.m_8055_(spawn).m_60795_()) {
                continue;
            }
            // Requires two free blocks, the spawn cell and the one above it.
            if (!level.m_8055_(spawn.m_7494_()).m_60795_()) {
                continue;
            }
            // The surface must have a full upward face, which excludes slabs, fences and the like.
            if (!groundState.m_60783_(level, ground, Direction.UP)) {
                continue;
            }
            return spawn;
        }
        return null;
    }

    private static void removePod(ServerLevel level, UUID podId) {
        Entity entity = level.m_8791_(podId);
        if (entity instanceof SpacePodEntity pod) {
            pod.m_146870_();
        }
    }

    /**
     * The chunk is unforced in every level because the drop does not record which level forced it.
     */
    private static void releaseChunk(ServerPlayer player, ActiveDrop active) {
        for (ServerLevel candidate : player.f_8924_.m_129785_()) {
            ForgeChunkManager.forceChunk(candidate, "galrinor", player.m_20148_(),
                    active.chunkX(), active.chunkZ(), false, true);
        }
    }

    private static void scheduleNext(ServerPlayer player, long now) {
        NEXT_DROP.put(player.m_20148_(), now + randomCooldown(player.m_217043_()));
    }

    /**
     * Uniform over 36000..71999 ticks. For example, a draw of 0.5 gives 36000 + 18000 = 54000.
     */
    private static long randomCooldown(RandomSource random) {
        return MIN_COOLDOWN + (long) (random.m_188500_() * (MAX_COOLDOWN - MIN_COOLDOWN));
    }

    /**
     * expiresAt is an absolute game time. chunkX and chunkZ are the forced chunk, not block
     * coordinates.
     */
    private record ActiveDrop(UUID podId, long expiresAt, int chunkX, int chunkZ) {
    }
}
