package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionPhysicalRecurringEvents {
    private static final long MIN_COOLDOWN = 18_000L;
    private static final long MAX_COOLDOWN = 36_000L;
    private static final long MEMBER_COOLDOWN = 72_000L;
    private static final long VISIT_LENGTH = 6_000L;

    private FactionPhysicalRecurringEvents() {
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Each player is checked once every 200 ticks, offset by their UUID to spread the work.
        if (now % 200L != Math.floorMod(player.getUUID().hashCode(), 200)) return;
        if (player.isSpectator() || player.isCreative()) return;
        CompoundTag playerData = player.getPersistentData();
        if (!playerData.contains("DMZNextPhysicalFactionVisit", Tag.TAG_LONG)) {
            playerData.putLong("DMZNextPhysicalFactionVisit", now + MIN_COOLDOWN + level.random.nextInt(18_001));
            return;
        }
        if (now < playerData.getLong("DMZNextPhysicalFactionVisit")) return;
        playerData.putLong("DMZNextPhysicalFactionVisit", now + MIN_COOLDOWN + level.random.nextInt(18_001));
        CompoundTag known = playerData.getCompound("DMZKnownFactionCompanions");
        FactionPopulation population = FactionPopulation.get(level);
        List<CompanionEntity> eligible = new ArrayList<>();
        for (CompoundTag faction : population.allSettlements()) {
            ListTag profiles = faction.getList("Profiles", Tag.TAG_COMPOUND);
            for (int i = 0; i < profiles.size(); i++) {
                CompoundTag profile = profiles.getCompound(i);
                if (!profile.hasUUID("Id") || profile.getBoolean("Deceased")) continue;
                UUID id = profile.getUUID("Id");
                if (!known.getCompound(id.toString()).getBoolean("Met")) continue;
                if (now - profile.getLong("LastPhysicalRecurringTime") < MEMBER_COOLDOWN
                        && profile.getLong("LastPhysicalRecurringTime") > 0L) continue;
                if (!(level.getEntity(id) instanceof CompanionEntity npc) || !npc.isAlive()) continue;
                CompoundTag flags = npc.getPersistentData();
                if (!flags.getBoolean("DMZFactionMember") || !flags.hasUUID("DMZFactionId")
                        || !flags.getUUID("DMZFactionId").equals(faction.getUUID("Id"))) continue;
                if (flags.getLong("DMZPhysicalEncounterUntil") > now || npc.isSparring()
                        || npc.getTarget() != null || npc.distanceToSqr(player) < 96.0D * 96.0D) continue;
                eligible.add(npc);
            }
        }
        if (eligible.isEmpty()) return;
        Collections.shuffle(eligible, new Random(level.random.nextLong()));
        CompanionEntity first = eligible.get(0);
        UUID groupFaction = first.getPersistentData().getUUID("DMZFactionId");
        eligible.removeIf(member -> !groupFaction.equals(member.getPersistentData().getUUID("DMZFactionId")));
        eligible.sort(Comparator.comparingDouble(member -> member.distanceToSqr(first)));

        int count = Math.min(eligible.size(), level.random.nextInt(100) < 12 ? 4
                : level.random.nextInt(100) < 35 ? 2 : 1);
        int x = player.blockPosition().getX() + (level.random.nextBoolean() ? 1 : -1) * (28 + level.random.nextInt(18));
        int z = player.blockPosition().getZ() + (level.random.nextBoolean() ? 1 : -1) * (28 + level.random.nextInt(18));
        BlockPos anchor = new BlockPos(x, player.blockPosition().getY(), z);
        if (!level.isLoaded(anchor)) return;
        int arrived = 0;
        for (CompanionEntity npc : eligible) {
            if (arrived >= count) break;
            int nx = x + (arrived % 2) * 3;
            int nz = z + (arrived / 2) * 3;
            BlockPos proposed = new BlockPos(nx, anchor.getY(), nz);
            if (!level.isLoaded(proposed)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, nx, nz);
            BlockPos landing = new BlockPos(nx, y, nz);
            if (!level.getWorldBorder().isWithinBounds(landing)) continue;
            if (!level.getBlockState(landing).getCollisionShape(level, landing).isEmpty()) continue;
            if (!level.getBlockState(landing.above()).getCollisionShape(level, landing.above()).isEmpty()) continue;
            CompoundTag flags = npc.getPersistentData();
            flags.putLong("DMZPhysicalEncounterUntil", now + VISIT_LENGTH);
            flags.putString("DMZFactionActivity", "Visiting " + player.getName().getString());
            flags.putUUID("DMZPhysicalEncounterPlayer", player.getUUID());
            npc.getNavigation().stop();
            npc.teleportTo(nx + 0.5D, y, nz + 0.5D);
            CompoundTag profile = population.memberProfile(groupFaction, npc.getUUID());
            if (profile != null) {
                profile.putLong("LastPhysicalRecurringTime", now);
                population.setDirty();
            }
            population.recordMemberActivity(groupFaction, npc.getUUID(),
                    "Encountered " + player.getName().getString(),
                    level.dimension().location() + " " + landing.toShortString(), now);
            arrived++;
        }
        if (arrived > 0) {
            player.sendSystemMessage(Component.literal("You sense a familiar Ki nearby..."));
        }
    }

    @SubscribeEvent
    public static void returnHome(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity npc)
                || !(npc.level() instanceof ServerLevel level)) return;
        CompoundTag flags = npc.getPersistentData();
        long until = flags.getLong("DMZPhysicalEncounterUntil");
        if (until <= 0L || level.getGameTime() < until || npc.tickCount % 40 != 0) return;
        if (npc.isSparring() || npc.getTarget() != null) return;
        if (flags.hasUUID("DMZPhysicalEncounterPlayer")) {
            ServerPlayer visitor = level.getServer().getPlayerList()
                    .getPlayer(flags.getUUID("DMZPhysicalEncounterPlayer"));
            if (visitor != null && visitor.level() == level && visitor.distanceToSqr(npc) < 32.0D * 32.0D) return;
        }
        flags.remove("DMZPhysicalEncounterUntil");
        flags.remove("DMZPhysicalEncounterPlayer");
        if (!flags.getBoolean("DMZFactionMember") || !flags.hasUUID("DMZFactionId")) return;
        BlockPos home = BlockPos.of(flags.getLong("DMZFactionHome"));
        if (level.isLoaded(home)) {
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, home.getX(), home.getZ());
            BlockPos landing = new BlockPos(home.getX(), y, home.getZ());
            if (level.getWorldBorder().isWithinBounds(landing)) {
                npc.getNavigation().stop();
                npc.teleportTo(home.getX() + 0.5D, y, home.getZ() + 0.5D);
            }
        }
        flags.putString("DMZFactionActivity", "Returning Home");
        FactionPopulation.get(level).recordMemberActivity(flags.getUUID("DMZFactionId"), npc.getUUID(),
                "Returning from travels", flags.getString("DMZFactionName"), level.getGameTime());
    }
}
