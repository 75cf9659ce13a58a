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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.world.ForgeChunkManager;

public final class SupplyDropManager {

    private static final int MIN_DISTANCE = 300;
    private static final int MAX_DISTANCE = 800;
    private static final long MIN_COOLDOWN = 36000L;   // 30 min
    private static final long MAX_COOLDOWN = 72000L;   // 60 min
    private static final long DROP_LIFETIME = 18000L;  // 15 min

    private static final Map<UUID, Long> NEXT_DROP = new HashMap<>();
    private static final Map<UUID, ActiveDrop> ACTIVE_DROPS = new HashMap<>();

    private SupplyDropManager() {
    }

    public static void tick(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        UUID playerId = player.getUUID();

        ActiveDrop active = ACTIVE_DROPS.get(playerId);
        if (active != null) {
            Entity raw = level.getEntity(active.podId());
            if (raw instanceof SpacePodEntity pod) {
                CompanionNetwork.sendToPlayer(
                        WorldMarkerS2C.show("supplydrop", level.dimension().location().toString(),
                                pod.getX(), pod.getY(), pod.getZ()), player);
                double dx = pod.getX() - player.getX();
                double dz = pod.getZ() - player.getZ();
                int meters = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
                pod.setCustomName(Component.literal("SUPPLY POD - " + meters + "m"));
                pod.setCustomNameVisible(true);
                if (now >= active.expiresAt()) {
                    removePod(level, active.podId());
                    releaseChunk(player, active);
                    CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("supplydrop"), player);
                    ACTIVE_DROPS.remove(playerId);
                    scheduleNext(player, now);
                }
            } else {
                releaseChunk(player, active);
                CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("supplydrop"), player);
                ACTIVE_DROPS.remove(playerId);
                scheduleNext(player, now);
            }
            return;
        }

        long next = NEXT_DROP.computeIfAbsent(playerId, id -> now + randomCooldown(player.getRandom()));
        if (now >= next) {
            spawn(player, false);
        }
    }

    public static int forceDrop(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        ServerLevel level = player.serverLevel();
        ActiveDrop active = ACTIVE_DROPS.remove(player.getUUID());
        if (active != null) {
            removePod(level, active.podId());
            releaseChunk(player, active);
            CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("supplydrop"), player);
        }
        return spawn(player, true) ? 1 : 0;
    }

    public static boolean claim(ServerPlayer player, SpacePodEntity pod) {
        ActiveDrop active = ACTIVE_DROPS.get(player.getUUID());
        if (active == null || !active.podId().equals(pod.getUUID())) {
            return false;
        }
        SupplyDropLoot.grant(player);
        releaseChunk(player, active);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("supplydrop"), player);
        ACTIVE_DROPS.remove(player.getUUID());
        NEXT_DROP.put(player.getUUID(), player.serverLevel().getGameTime() + randomCooldown(player.getRandom()));
        pod.discard();
        player.sendSystemMessage(Component.literal("Supply Pod claimed."));
        return true;
    }

    private static boolean spawn(ServerPlayer player, boolean forced) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = findSafePosition(level, player.blockPosition(), player.getRandom());
        if (pos == null) {
            NEXT_DROP.put(player.getUUID(), level.getGameTime() + 6000L);
            return false;
        }
        SpacePodEntity pod = MainEntities.SPACE_POD.get().create(level);
        if (pod == null) {
            NEXT_DROP.put(player.getUUID(), level.getGameTime() + 6000L);
            return false;
        }
        pod.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, player.getRandom().nextFloat() * 360.0F, 0.0F);
        pod.setNoAi(true);
        pod.setInvulnerable(true);
        pod.setCustomName(Component.literal("SUPPLY POD"));
        pod.setCustomNameVisible(true);
        pod.setPersistenceRequired();
        level.addFreshEntity(pod);
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        ForgeChunkManager.forceChunk(level, "galrinor", player.getUUID(), chunkX, chunkZ, true, true);
        ACTIVE_DROPS.put(player.getUUID(), new ActiveDrop(pod.getUUID(), level.getGameTime() + DROP_LIFETIME, chunkX, chunkZ));
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.show("supplydrop", level.dimension().location().toString(),
                pod.getX(), pod.getY(), pod.getZ()), player);
        player.sendSystemMessage(Component.literal(
                "A Saiyan Supply Pod has landed nearby at X: " + pos.getX() + " Z: " + pos.getZ() + "."));
        return true;
    }

    private static BlockPos findSafePosition(ServerLevel level, BlockPos origin, RandomSource random) {
        for (int attempt = 0; attempt < 128; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            int distance = MIN_DISTANCE + random.nextInt(MAX_DISTANCE - MIN_DISTANCE + 1);
            int x = origin.getX() + (int) Math.round(Math.cos(angle) * distance);
            int z = origin.getZ() + (int) Math.round(Math.sin(angle) * distance);
            level.getChunk(x >> 4, z >> 4);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockPos spawn = ground.above();
            BlockState groundState = level.getBlockState(ground);
            if (groundState.isAir()) {
                continue;
            }
            if (!groundState.getFluidState().isEmpty()) {
                continue;
            }
            if (!level.getBlockState(spawn).isAir()) {
                continue;
            }
            if (!level.getBlockState(spawn.above()).isAir()) {
                continue;
            }
            if (!groundState.isFaceSturdy(level, ground, Direction.UP)) {
                continue;
            }
            return spawn;
        }
        return null;
    }

    private static void removePod(ServerLevel level, UUID podId) {
        Entity entity = level.getEntity(podId);
        if (entity instanceof SpacePodEntity pod) {
            pod.discard();
        }
    }

    private static void releaseChunk(ServerPlayer player, ActiveDrop active) {
        ForgeChunkManager.forceChunk(player.serverLevel(), "galrinor", player.getUUID(),
                active.chunkX(), active.chunkZ(), false, true);
    }

    private static void scheduleNext(ServerPlayer player, long now) {
        NEXT_DROP.put(player.getUUID(), now + randomCooldown(player.getRandom()));
    }

    private static long randomCooldown(RandomSource random) {
        return MIN_COOLDOWN + (long) (random.nextDouble() * (MAX_COOLDOWN - MIN_COOLDOWN));
    }

    private record ActiveDrop(UUID podId, long expiresAt, int chunkX, int chunkZ) {
    }
}
