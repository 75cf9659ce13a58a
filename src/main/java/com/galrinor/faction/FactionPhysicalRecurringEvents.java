/*
 * Schedules occasional visits from companions the player has met. On a staggered per-player check,
 * once a randomized timer in the player's persistent data has passed, it gathers living faction
 * members at least 96 blocks away and keeps one random faction's group. It then teleports up to
 * four of them to ground spots 28–45 blocks from the player on each horizontal axis. Each visitor
 * is stamped with an end time and the visited player's UUID, and returnHome reads those stamps
 * later to send it back to its stored home. The faction population record is updated both on
 * arrival and on return.
 */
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
    /**
     * The per-player delay between visit attempts is MIN_COOLDOWN plus a random 0–18000 ticks, so
     * it falls between these two values.
     */
    private static final long MIN_COOLDOWN = 18_000L;
    private static final long MAX_COOLDOWN = 36_000L;
    /**
     * A member is not sent again within this many ticks of its last recorded visit, unless that
     * stamp is zero, which means it has never visited.
     */
    private static final long MEMBER_COOLDOWN = 72_000L;
    /**
     * Earliest point after arrival at which returnHome may send the visitor back; it still waits
     * while the visited player is within 32 blocks.
     */
    private static final long VISIT_LENGTH = 6_000L;

    private FactionPhysicalRecurringEvents() {
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the end phase of a server-side player tick is handled, so the check runs once per
        // tick and only on the server.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        // Each player is checked once every 200 ticks, offset by their UUID to spread the work.
        if (now % 200L != Math.floorMod(player.m_20148_().hashCode(), 200)) return;
        if (player.m_5833_() || player.m_7500_()) return;
        CompoundTag playerData = player.getPersistentData();
        // When no timer is stored yet, it is only seeded here and the method returns, so a
        // player's first visit is at least MIN_COOLDOWN ticks away.
        if (!playerData.m_128425_("DMZNextPhysicalFactionVisit", 4)) {
            playerData.m_128356_("DMZNextPhysicalFactionVisit", now + MIN_COOLDOWN + level.f_46441_.m_188503_(18_001));
            return;
        }
        if (now < playerData.m_128454_("DMZNextPhysicalFactionVisit")) return;
        // The timer is rescheduled before any candidate is searched, so a failed attempt (no
        // eligible members, unloaded anchor, no free landing) still waits a full cooldown.
        playerData.m_128356_("DMZNextPhysicalFactionVisit", now + MIN_COOLDOWN + level.f_46441_.m_188503_(18_001));
        CompoundTag known = playerData.m_128469_("DMZKnownFactionCompanions");
        FactionPopulation population = FactionPopulation.get(level);
        List<CompanionEntity> eligible = new ArrayList<>();
        for (CompoundTag faction : population.allSettlements()) {
            ListTag profiles = faction.m_128437_("Profiles", 10);
            for (int i = 0; i < profiles.size(); i++) {
                CompoundTag profile = profiles.m_128728_(i);
                // Profiles without an Id or marked Deceased are skipped, as are companions without
                // the Met flag in this player's known-companions tag.
                if (!profile.m_128403_("Id") || profile.m_128471_("Deceased")) continue;
                UUID id = profile.m_128342_("Id");
                if (!known.m_128469_(id.toString()).m_128471_("Met")) continue;
                // Example: last visit at 10000 and now 50000 gives 40000 < 72000, so the member is
                // skipped.
                if (now - profile.m_128454_("LastPhysicalRecurringTime") < MEMBER_COOLDOWN
                        && profile.m_128454_("LastPhysicalRecurringTime") > 0L) continue;
                // Only members the level can resolve by UUID to a live CompanionEntity count, so
                // entities that are not loaded are never chosen.
                if (!(level.m_8791_(id) instanceof CompanionEntity npc) || !npc.m_6084_()) continue;
                CompoundTag flags = npc.getPersistentData();
                // The entity's own flags must agree with the settlement record, so an entity now
                // tagged with another faction id is not used for this settlement.
                if (!flags.m_128471_("DMZFactionMember") || !flags.m_128403_("DMZFactionId")
                        || !flags.m_128342_("DMZFactionId").equals(faction.m_128342_("Id"))) continue;
                // Skips members already on a visit, sparring or holding a target, and any within
                // 96 blocks (compared squared, 9216) so the arrival is not seen.
                if (flags.m_128454_("DMZPhysicalEncounterUntil") > now || npc.isSparring()
                        || npc.m_5448_() != null || npc.m_20280_(player) < 96.0D * 96.0D) continue;
                eligible.add(npc);
            }
        }
        if (eligible.isEmpty()) return;
        // The shuffle is seeded from the level's random source so the choice of the first member
        // follows the level RNG.
        Collections.shuffle(eligible, new Random(level.f_46441_.m_188505_()));
        CompanionEntity first = eligible.get(0);
        UUID groupFaction = first.getPersistentData().m_128342_("DMZFactionId");
        // Only members of the first member's faction remain, ordered nearest-first to that member,
        // so a group is one faction's closest neighbours of a random pick.
        eligible.removeIf(member -> !groupFaction.equals(member.getPersistentData().m_128342_("DMZFactionId")));
        eligible.sort(Comparator.comparingDouble(member -> member.m_20280_(first)));

        // Group size: a roll under 12 gives 4; otherwise a second roll under 35 gives 2 (about 31%
        // overall), else 1; it is capped at the eligible count.
        int count = Math.min(eligible.size(), level.f_46441_.m_188503_(100) < 12 ? 4
                : level.f_46441_.m_188503_(100) < 35 ? 2 : 1);
        // Each axis gets its own random sign and a 28–45 block offset, e.g. player x=100 gives x
        // in 128..145 or 55..72.
        int x = player.m_20183_().m_123341_() + (level.f_46441_.m_188499_() ? 1 : -1) * (28 + level.f_46441_.m_188503_(18));
        int z = player.m_20183_().m_123343_() + (level.f_46441_.m_188499_() ? 1 : -1) * (28 + level.f_46441_.m_188503_(18));
        BlockPos anchor = new BlockPos(x, player.m_20183_().m_123342_(), z);
        // If the anchor column is not loaded the whole visit is dropped, and the timer has already
        // been reset.
        if (!level.m_46805_(anchor)) return;
        int arrived = 0;
        for (CompanionEntity npc : eligible) {
            if (arrived >= count) break;
            // Slots form a 2-wide grid with 3-block spacing: 0 at (x,z), 1 at (x+3,z), 2 at
            // (x,z+3), 3 at (x+3,z+3). Since arrived grows only on success, a rejected slot is
            // retried by the next member.
            int nx = x + (arrived % 2) * 3;
            int nz = z + (arrived / 2) * 3;
            BlockPos proposed = new BlockPos(nx, anchor.m_123342_(), nz);
            if (!level.m_46805_(proposed)) continue;
            // The landing height is the heightmap top of the column; it must lie inside the world
            // border, with empty collision at that block and the block above.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, nx, nz);
            BlockPos landing = new BlockPos(nx, y, nz);
            if (!level.m_6857_().m_61937_(landing)) continue;
            if (!level.m_8055_(landing).m_60812_(level, landing).m_83281_()) continue;
            if (!level.m_8055_(landing.m_7494_()).m_60812_(level, landing.m_7494_()).m_83281_()) continue;
            CompoundTag flags = npc.getPersistentData();
            // These stamps are what returnHome reads: the end time, and the visited player's UUID
            // for its proximity check.
            flags.m_128356_("DMZPhysicalEncounterUntil", now + VISIT_LENGTH);
            flags.m_128359_("DMZFactionActivity", "Visiting " + player.m_7755_().getString());
            flags.m_128362_("DMZPhysicalEncounterPlayer", player.m_20148_());
            // Navigation is stopped before the teleport so an old path does not drag the companion
            // away from the landing spot.
            npc.m_21573_().m_26573_();
            npc.m_6021_(nx + 0.5D, y, nz + 0.5D);
            CompoundTag profile = population.memberProfile(groupFaction, npc.m_20148_());
            if (profile != null) {
                // The stamp feeds the MEMBER_COOLDOWN check, and the population data is marked
                // changed so the stamp is saved.
                profile.m_128356_("LastPhysicalRecurringTime", now);
                population.m_77762_();
            }
            population.recordMemberActivity(groupFaction, npc.m_20148_(),
                    "Encountered " + player.m_7755_().getString(),
                    level.m_46472_().m_135782_() + " " + landing.m_123344_(), now);
            arrived++;
        }
        // The hint is sent only when at least one companion actually landed.
        if (arrived > 0) {
            player.m_213846_(Component.m_237113_("You sense a familiar Ki nearby..."));
        }
    }

    /**
     * Runs on every living tick but acts on companions only, every 40 ticks of entity age, once
     * the visit end time has passed. It waits while the companion is sparring or targeting
     * something, or while the visited player is in the same level within 32 blocks.
     */
    @SubscribeEvent
    public static void returnHome(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity npc)
                || !(npc.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag flags = npc.getPersistentData();
        long until = flags.m_128454_("DMZPhysicalEncounterUntil");
        // An absent end time reads as 0, so companions that are not on a visit leave at once.
        if (until <= 0L || level.m_46467_() < until || npc.f_19797_ % 40 != 0) return;
        if (npc.isSparring() || npc.m_5448_() != null) return;
        if (flags.m_128403_("DMZPhysicalEncounterPlayer")) {
            ServerPlayer visitor = level.m_7654_().m_6846_()
                    .m_11259_(flags.m_128342_("DMZPhysicalEncounterPlayer"));
            if (visitor != null && visitor.m_9236_() == level && visitor.m_20280_(npc) < 32.0D * 32.0D) return;
        }
        // The stamps are cleared before the faction checks, so a companion that is no longer a
        // member ends its visit without moving, and this block runs once per visit.
        flags.m_128473_("DMZPhysicalEncounterUntil");
        flags.m_128473_("DMZPhysicalEncounterPlayer");
        if (!flags.m_128471_("DMZFactionMember") || !flags.m_128403_("DMZFactionId")) return;
        // The home is stored as a packed position; the teleport happens only if that column is
        // loaded and the landing is inside the world border.
        BlockPos home = BlockPos.m_122022_(flags.m_128454_("DMZFactionHome"));
        if (level.m_46805_(home)) {
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, home.m_123341_(), home.m_123343_());
            BlockPos landing = new BlockPos(home.m_123341_(), y, home.m_123343_());
            if (level.m_6857_().m_61937_(landing)) {
                npc.m_21573_().m_26573_();
                npc.m_6021_(home.m_123341_() + 0.5D, y, home.m_123343_() + 0.5D);
            }
        }
        // The activity and record are updated even when the teleport was skipped.
        flags.m_128359_("DMZFactionActivity", "Returning Home");
        FactionPopulation.get(level).recordMemberActivity(flags.m_128342_("DMZFactionId"), npc.m_20148_(),
                "Returning from travels", flags.m_128461_("DMZFactionName"), level.m_46467_());
    }
}
