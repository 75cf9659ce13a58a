/*
 * Periodically sends projections of faction members that a player has already met to appear near
 * that player, and removes them again later. Each player is checked once every 200 ticks at a
 * staggered offset. When the player's scheduled time passes, the code collects eligible member
 * profiles, picks one faction at random and spawns up to four of its members in a small grid.
 * Spawned projections are stamped with their original member, faction and expiry. The cleanup
 * handler discards them once the real member is loaded or the time is up. All times here are
 * measured against the level's game time in ticks.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionRememberedEncounterEvents {
    /**
     * The gap before the next visit is this value plus a random 0 to 12000, so visits come 24000
     * to 36000 ticks apart.
     */
    private static final long INTERVAL = 24_000L;
    /**
     * This is the minimum number of ticks before the same member can appear physically again.
     */
    private static final long REPEAT = 72_000L;
    /**
     * This is how long a projection lives, in ticks, before cleanup removes it.
     */
    private static final long DURATION = 3_600L;

    private FactionRememberedEncounterEvents() {
    }

    /**
     * Skips creative and spectator players, and runs only at the end phase of a server player's
     * tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel level)
                || player.m_7500_() || player.m_5833_()) {
            return;
        }
        long now = level.m_46467_();
        // Spread the check across players: each one is evaluated once every 200 ticks.
        if (Math.floorMod(now + player.m_20148_().hashCode(), 200L) != 0L) {
            return;
        }
        CompoundTag playerData = player.getPersistentData();
        long scheduled = playerData.m_128454_("DMZNextRememberedFactionVisit");
        // A stored value of 0 means no visit is scheduled yet, so the first qualifying check only
        // sets the schedule.
        if (scheduled == 0L) {
            playerData.m_128356_("DMZNextRememberedFactionVisit",
                    now + INTERVAL + level.f_46441_.m_188503_(12_001));
            return;
        }
        if (now < scheduled) {
            return;
        }
        // The next visit is rescheduled before eligibility is checked, so a check that finds no
        // eligible members still uses up this visit.
        playerData.m_128356_("DMZNextRememberedFactionVisit",
                now + INTERVAL + level.f_46441_.m_188503_(12_001));

        FactionPopulation population = FactionPopulation.get(level);
        CompoundTag knownMembers = playerData.m_128469_("DMZKnownFactionCompanions");
        List<CompoundTag> eligible = new ArrayList<>();
        List<UUID> factions = new ArrayList<>();
        for (CompoundTag factionRecord : population.allSettlements()) {
            if (!factionRecord.m_128403_("Id")) {
                continue;
            }
            UUID factionId = factionRecord.m_128342_("Id");
            ListTag members = factionRecord.m_128437_("Profiles", 10);
            for (int i = 0; i < members.size(); i++) {
                CompoundTag profile = members.m_128728_(i);
                // A member is eligible only when it has an id, is not deceased, and has been met
                // by this player according to the player's DMZKnownFactionCompanions record.
                if (!profile.m_128403_("Id") || profile.m_128471_("Deceased")) {
                    continue;
                }
                UUID id = profile.m_128342_("Id");
                if (!knownMembers.m_128469_(id.toString()).m_128471_("Met")) {
                    continue;
                }
                // A last time of 0 means the member was never sent physically, so it passes this
                // gate.
                long last = profile.m_128454_("LastPhysicalRecurringTime");
                if (last > 0L && now - last < REPEAT) {
                    continue;
                }
                // This skips members whose projection window is still open, or who are already
                // present as themselves or as a projection.
                if (now < profile.m_128454_("DMZRecurringProjectionUntil")
                        || FactionRecurringContinuity.isPresent(level, id)) {
                    continue;
                }
                eligible.add(profile);
                factions.add(factionId);
            }
        }
        if (eligible.isEmpty()) {
            return;
        }
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < eligible.size(); i++) {
            indexes.add(i);
        }
        // The shuffle is seeded from the level's random source; the first shuffled entry decides
        // the faction for this visit.
        Collections.shuffle(indexes, new Random(level.f_46441_.m_188505_()));
        UUID targetFaction = factions.get(indexes.get(0));
        // The second roll is independent of the first: 4 members at 12%, 2 at about 88% × 35% ≈
        // 30.8%, otherwise 1.
        int count = level.f_46441_.m_188503_(100) < 12 ? 4 : level.f_46441_.m_188503_(100) < 35 ? 2 : 1;
        // The group appears on a random diagonal quadrant, 26 to 43 blocks from the player on each
        // axis.
        int originX = level.f_46441_.m_188499_() ? 1 : -1;
        int originZ = level.f_46441_.m_188499_() ? 1 : -1;
        int baseX = player.m_20183_().m_123341_() + originX * (26 + level.f_46441_.m_188503_(18));
        int baseZ = player.m_20183_().m_123343_() + originZ * (26 + level.f_46441_.m_188503_(18));
        int placed = 0;
        // The loop walks the shuffled order but places only members of the chosen faction,
        // stopping once count is reached.
        for (int index : indexes) {
            if (placed >= count) {
                break;
            }
            if (!targetFaction.equals(factions.get(index))) {
                continue;
            }
            CompoundTag profile = eligible.get(index);
            UUID original = profile.m_128342_("Id");
            if (FactionRecurringContinuity.isPresent(level, original)) {
                continue;
            }
            // Members are laid out in a 2-wide grid, 3 blocks apart.
            int x = baseX + (placed % 2) * 3;
            int z = baseZ + (placed / 2) * 3;
            BlockPos probe = new BlockPos(x, player.m_20183_().m_123342_(), z);
            // A position that is not loaded at the player's height is skipped, and placed does not
            // advance for it.
            if (!level.m_46805_(probe)) {
                continue;
            }
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y, z);
            // The spot must be inside the world border, and both the feet block and the block
            // above must have no collision shape.
            if (!level.m_6857_().m_61937_(feet)
                    || !level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    || !level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) {
                continue;
            }
            CompanionEntity companion = ModEntities.COMPANION.get().m_20615_(level);
            if (companion == null) {
                continue;
            }
            if (profile.m_128425_("Appearance", 10)) {
                companion.setCompanionCharacterData(profile.m_128469_("Appearance"));
            }
            if (!profile.m_128461_("Class").isBlank()) {
                companion.setCompanionClass(profile.m_128461_("Class"));
            }
            // Saved stats win; battle-power scaling is used only when there are no stats and the
            // stored power is positive.
            if (profile.m_128425_("Stats", 10)) {
                companion.getCompanionStats().load(profile.m_128469_("Stats").m_6426_());
                companion.syncCompanionStats();
            } else if (profile.m_128459_("BattlePower") > 0.0) {
                companion.scaleEncounterAllyToBattlePower(profile.m_128459_("BattlePower"));
            }
            // These tags mark the companion as a projection of the original, which isPresent,
            // onDeath and cleanup all rely on.
            CompoundTag data = companion.getPersistentData();
            data.m_128379_("DMZFactionMember", true);
            data.m_128379_("DMZFactionRecurringProjection", true);
            data.m_128362_("DMZFactionOriginalMember", original);
            data.m_128362_("DMZFactionId", targetFaction);
            CompoundTag factionRecord = population.findSettlementRecord(targetFaction);
            String factionName = factionRecord == null ? "Faction" : factionRecord.m_128461_("Name");
            data.m_128359_("DMZFactionName", factionName);
            data.m_128359_("DMZFactionRank", profile.m_128461_("Rank"));
            data.m_128359_("DMZFactionRawName", profile.m_128461_("Name"));
            data.m_128359_("DMZPersonality", profile.m_128461_("Personality"));
            data.m_128359_("DMZFactionActivity", "Traveling near " + player.m_7755_().getString());
            // The expiry is stored on the entity for cleanup, and the same deadline goes into the
            // profile's DMZRecurringProjectionUntil after a successful spawn.
            data.m_128356_("DMZFactionRecurringExpiry", now + DURATION);
            data.m_128362_("DMZFactionRecurringPlayer", player.m_20148_());
            FactionPopulation.applyFactionName(companion, factionName, profile.m_128461_("Name"),
                    profile.m_128461_("Rank"), FactionPopulation.factionColor(targetFaction));
            companion.setOwnerUUID(null);
            companion.m_21557_(false);
            companion.m_7678_(x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            // restore runs before the entity is added to the level, so gear, techniques and
            // transformation are in place when it appears.
            FactionRecurringContinuity.restore(companion, profile, player);
            // If adding the entity fails, the profile's timestamps are not updated and the member
            // can be picked again on a later visit.
            if (!level.m_7967_(companion)) {
                continue;
            }
            profile.m_128356_("LastPhysicalRecurringTime", now);
            profile.m_128356_("DMZRecurringProjectionUntil", now + DURATION);
            population.m_77762_();
            population.recordMemberActivity(targetFaction, original,
                    "Traveling near " + player.m_7755_().getString(),
                    level.m_46472_().m_135782_() + " " + feet.m_123344_(), now);
            placed++;
        }
        // The player gets the message only when at least one projection was actually spawned.
        if (placed > 0) {
            player.m_213846_(Component.m_237113_("You sense a familiar Ki nearby..."));
        }
    }

    /**
     * Searches the player's bounding box grown by 128 blocks for a projection whose original
     * member matches.
     */
    private static boolean activeProxy(ServerLevel level, UUID original, ServerPlayer player) {
        for (CompanionEntity proxy : level.m_6443_(CompanionEntity.class, player.m_20191_().m_82400_(128.0D),
                candidate -> candidate.getPersistentData().m_128471_("DMZFactionRecurringProjection")
                        && candidate.getPersistentData().m_128403_("DMZFactionOriginalMember")
                        && original.equals(candidate.getPersistentData().m_128342_("DMZFactionOriginalMember")))) {
            return true;
        }
        return false;
    }

    /**
     * Runs every 20 ticks for projections only.
     */
    @SubscribeEvent
    public static void cleanup(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)
                || !(companion.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = companion.getPersistentData();
        if (!data.m_128471_("DMZFactionRecurringProjection") || companion.f_19797_ % 20 != 0) {
            return;
        }
        long now = level.m_46467_();
        // A projection with no original member recorded is discarded at once.
        if (!data.m_128403_("DMZFactionOriginalMember")) {
            companion.m_146870_();
            return;
        }
        // A missing expiry reads as 0, which makes now >= 0 true, so such a projection is removed
        // on its first check.
        if (FactionRecurringContinuity.originalIsLoaded(level, data.m_128342_("DMZFactionOriginalMember"))
                || now >= data.m_128454_("DMZFactionRecurringExpiry")) {
            if (data.m_128403_("DMZFactionId")) {
                FactionPopulation.get(level).recordMemberActivity(data.m_128342_("DMZFactionId"),
                        data.m_128342_("DMZFactionOriginalMember"), "Finished traveling",
                        data.m_128461_("DMZFactionName"), now);
            }
            companion.m_146870_();
        }
    }
}
