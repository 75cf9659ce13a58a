/*
 * Runs the duty loop for settlement residents whose job is "guard". Every 20 ticks on the server
 * it decides whether the companion fights, pauses or walks a patrol loop around a remembered
 * origin. All duty state lives in the companion's persistent NBT under prefixed keys, so it
 * survives reloads and is cleared when the job changes. Each pass fixes the origin first, then
 * checks settlement threats, the current target and nearby monsters, and refreshes owner area
 * protection before calling patrol. Patrol posts come from cachedPosts, which rebuilds them from
 * workplace bounds through patrolPosts and addSafe, and travel moves the guard toward the current
 * post.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered as a static listener on the Forge event bus, so onLivingTick fires for every living
 * entity and must filter out everything but companions itself.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementGuardBehavior {
    /**
     * Every NBT key this class writes starts with this prefix, e.g. "DMZGuardOrigin", which keeps
     * its state apart from other settlement behaviors on the same tag.
     */
    private static final String PREFIX = "DMZGuard";
    /**
     * Measured in blocks from the origin and compared as a squared distance (44 * 44 = 1936)
     * everywhere it is used.
     */
    private static final int PATROL_RADIUS = 44;
    /**
     * In game ticks: 1200 ticks is 60 seconds before a stalled trip to a post counts as one failed
     * try.
     */
    private static final long TRAVEL_TIMEOUT = 1_200L;
    private static final String[] PATROL_BUILDINGS = {"house", "warehouse", "cellar", "kitchen", "training", "fishing", "lumberyard", "farm", "pen"};

    private SettlementGuardBehavior() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // A companion flagged as rescuing is left alone entirely; none of its guard state is
        // touched.
        if (event.getEntity() instanceof CompanionEntity rescuer && rescuer.getPersistentData().m_128471_("DMZSettlementRescuing")) return;
        // The tick-count modulo throttles the work to one pass per second (20 ticks), which also
        // sets the granularity of every timer below.
        if (!(event.getEntity() instanceof CompanionEntity companion) || !(companion.m_9236_() instanceof ServerLevel level) || companion.f_19797_ % 20 != 0) return;
        CompoundTag data = companion.getPersistentData();
        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_()).getResident(companion.m_20148_());
        ServerPlayer owner = companion.getOwnerUUID() == null ? null : level.m_7654_().m_6846_().m_11259_(companion.getOwnerUUID());
        // Losing the guard job, or having no resident record, clears settlement, origin, posts and
        // post index so a later guard assignment starts fresh.
        if (resident == null || !"guard".equalsIgnoreCase(resident.job())) {
            stopDuty(companion, owner, data);
            data.m_128473_(PREFIX + "Settlement");
            data.m_128473_(PREFIX + "Origin");
            data.m_128473_(PREFIX + "Posts");
            data.m_128473_(PREFIX + "PostIndex");
            return;
        }
        // While dead, knocked out, a baby, sleeping, sparring or meditating, the guard drops its
        // patrol target and releases managed protection but keeps its origin and posts.
        if (companion.isCompanionDead() || companion.isKnockedOut() || companion.isBabyGrowthStage()
            || companion.m_5803_() || companion.isSparring() || companion.isMeditating()) {
            stopDuty(companion, owner, data);
            return;
        }
        // Explicit follow or go-home orders override guard duty for this pass.
        if (data.m_128471_("DMZSettlementFollow") || data.m_128471_("DMZSettlementGoHome")) { stopDuty(companion, owner, data); return; }
        // A guard on duty is neither staying nor wandering.
        if (companion.isStaying()) companion.setStaying(false);
        if (companion.isWandering()) companion.setWandering(false);
        data.m_128379_("DMZSettlementGoWork", false);
        // Rewritten on every pass, so the marker lapses about 120 ticks after the last pass that
        // reached this point; stopDuty removes it at once.
        data.m_128356_(PREFIX + "WorkingUntil", level.m_46467_() + 120L);
        // Cache the origin the first time this guard enters the behavior path.
        BlockPos origin = origin(companion, level, resident, data);
        // The origin must be saved before the gate-travel check below, so a guard that is passing
        // through a gate still keeps its anchor.
        if (origin == null) return;

        if (SettlementGateNavigation.busy(companion) || data.m_128471_("DMZRancherGateTravel") || data.m_128471_("DMZFarmerGateTravel")) return;
        // Hostile companions tied to the settlement take priority over monsters and are handed to
        // SettlementDefenseEvents.
        CompanionEntity threat = SettlementDefenseEvents.findThreat(level, companion, resident.settlementId());
        if (threat != null) {
            SettlementDefenseEvents.engageGuard(companion, threat, level);
            data.m_128356_(PREFIX + "LastFight", level.m_46467_());
            return;
        }
        LivingEntity current = companion.m_5448_();
        // A living target that has not been removed keeps the guard in its fight; refreshing
        // LastFight keeps the 60-tick patrol pause from starting until the target is gone.
        if (current != null && current.m_6084_() && !current.m_213877_()) {
            data.m_128356_(PREFIX + "LastFight", level.m_46467_());
            return;
        }
        // Reached only when there is no live target, so a defense-combat flag still set here
        // belongs to a finished fight and is ended before a new search.
        if (data.m_128471_("DMZDefenseCombat")) companion.stopSettlementDefenseCombat();
        Monster monster = findThreat(level, companion, origin);
        if (monster != null) {
            companion.startSettlementDefenseCombat(monster);
            BlockPos returnPoint = data.m_128441_(PREFIX + "ProtectionPos")
                ? BlockPos.m_122022_(data.m_128454_(PREFIX + "ProtectionPos")) : companion.m_20183_();
            data.m_128356_(PREFIX + "LastFight", level.m_46467_());
            return;
        }
        // Runs only when the guard is not fighting, so protection is re-anchored from a calm
        // position.
        updateProtection(companion, owner, level, data, false);
        // Wait a few seconds after the last fight before resuming the patrol.
        if (level.m_46467_() < data.m_128454_(PREFIX + "LastFight") + 60L) return;

        // With LastFight at 1000, patrol resumes on the first pass at game time 1060 or later.
        patrol(companion, level, origin, data);
    }

    private static BlockPos origin(CompanionEntity companion, ServerLevel level,
                                   SettlementResidentData.Resident resident, CompoundTag data) {
        // Moving to another settlement invalidates the old origin and patrol target.
        if (data.m_128403_(PREFIX + "Settlement") && !data.m_128342_(PREFIX + "Settlement").equals(resident.settlementId())) {
            data.m_128473_(PREFIX + "Origin");
            data.m_128473_(PREFIX + "PatrolTarget");
        }
        data.m_128362_(PREFIX + "Settlement", resident.settlementId());
        // The first pass simply takes the guard's current block as its origin.
        if (!data.m_128441_(PREFIX + "Origin")) {
            BlockPos selected = companion.m_20183_();
            data.m_128356_(PREFIX + "Origin", selected.m_121878_());
        }
        BlockPos saved = BlockPos.m_122022_(data.m_128454_(PREFIX + "Origin"));
        // If the guard is more than 128 blocks away (squared distance above 16384), the origin is
        // moved to its current spot and cached posts and the target are dropped, so the patrol is
        // not anchored to a far-off place.
        if (saved.m_123331_(companion.m_20183_()) > 128 * 128) {
            saved = companion.m_20183_();
            data.m_128356_(PREFIX + "Origin", saved.m_121878_());
            data.m_128473_(PREFIX + "Posts");
            data.m_128473_(PREFIX + "PatrolTarget");
        }
        return saved;
    }

    /** Refresh area protection only after the refresh delay and once the guard has moved away. */
    private static void updateProtection(CompanionEntity companion, ServerPlayer owner, ServerLevel level,
                                         CompoundTag data, boolean immediate) {
        // Protection is tied to the owner, so it is only changed while the owner is online in this
        // same level and the guard is not sparring.
        if (owner == null || owner.m_9236_() != level || companion.isSparring()) return;
        BlockPos current = companion.m_20183_();
        // When basic combat is off, protection is switched on and this class marks it as managed,
        // so stopDuty will later turn off only what it turned on.
        if (!companion.isBasicCombatEnabled()) {
            if (companion.setAreaProtectionEnabled(owner, true)) {
                data.m_128379_(PREFIX + "ManagedProtection", true);
                data.m_128356_(PREFIX + "ProtectionPos", current.m_121878_());
                data.m_128356_(PREFIX + "RefreshAt", level.m_46467_() + 100L);
            }
            return;
        }
        if (!data.m_128471_(PREFIX + "ManagedProtection")) return;
        if (!immediate && level.m_46467_() < data.m_128454_(PREFIX + "RefreshAt")) return;
        // Re-anchoring needs at least 7 blocks of movement: a squared distance under 49 from the
        // last anchor skips the refresh.
        if (data.m_128441_(PREFIX + "ProtectionPos") &&
            BlockPos.m_122022_(data.m_128454_(PREFIX + "ProtectionPos")).m_123331_(current) < 7 * 7) return;
        if (companion.m_5448_() != null) return;
        // Turning protection off and then on again moves its anchor to the guard's current block;
        // the new position and a 100-tick delay are stored only if both calls succeed.
        if (companion.setAreaProtectionEnabled(owner, false) && companion.setAreaProtectionEnabled(owner, true)) {
            data.m_128356_(PREFIX + "ProtectionPos", current.m_121878_());
            data.m_128356_(PREFIX + "RefreshAt", level.m_46467_() + 100L);
        }
    }

    private static Monster findThreat(ServerLevel level, CompanionEntity companion, BlockPos origin) {
        Monster best = null;
        double search = Double.MAX_VALUE;
        // The search box extends 28 blocks horizontally and 12 vertically around the guard, but a
        // monster counts only within the patrol radius of the origin, so the guard does not chase
        // threats far from its beat.
        for (Monster monster : level.m_6443_(Monster.class, companion.m_20191_().m_82377_(28.0, 12.0, 28.0),
                candidate -> candidate.m_6084_() && !candidate.m_213877_() && candidate.m_20183_().m_123331_(origin) <= PATROL_RADIUS * PATROL_RADIUS)) {
            // Squared distance is enough to compare candidates; the closest monster wins.
            double distance = companion.m_20280_(monster);
            if (distance < search) {
                search = distance;
                best = monster;
            }
        }
        return best;
    }

    /** Simple approach-and-strike melee against a monster. */
    private static void fallbackCombat(CompanionEntity companion, Monster monster, ServerLevel level, CompoundTag data) {
        if (companion.m_20280_(monster) > 7.0D) {
            if (companion.m_21573_().m_26571_() || companion.f_19797_ % 60 == 0)
                companion.m_21573_().m_5624_(monster, 1.25D);
            return;
        }
        if (level.m_46467_() >= data.m_128454_(PREFIX + "NextStrike")) {
            companion.m_21563_().m_24960_(monster, 40.0F, 40.0F);
            companion.m_6674_(InteractionHand.MAIN_HAND);
            companion.m_7327_(monster);
            data.m_128356_(PREFIX + "NextStrike", level.m_46467_() + 20L);
        }
    }

    private static void patrol(CompanionEntity companion, ServerLevel level, BlockPos origin, CompoundTag data) {
        List<BlockPos> posts = cachedPosts(companion, level, origin, data);
        if (posts.isEmpty()) return;
        // floorMod keeps a stored index valid after the post list shrinks: a stored index of 7
        // with 5 posts gives post 2.
        int index = Math.floorMod(data.m_128451_(PREFIX + "PostIndex"), posts.size());
        BlockPos post = posts.get(index);
        if (!data.m_128441_(PREFIX + "PatrolTarget") ||
            BlockPos.m_122022_(data.m_128454_(PREFIX + "PatrolTarget")).m_123331_(post) > 4) startPost(data, post, level.m_46467_());
        // Arrival means within about 2.2 blocks (squared distance 5) of the block's center.
        if (companion.m_20275_(post.m_123341_() + 0.5D, post.m_123342_(), post.m_123343_() + 0.5D) <= 5.0D) {
            // WaitUntil is counted from when the post was assigned, not from arrival, so a trip
            // longer than 100 ticks means the guard moves on right away.
            if (level.m_46467_() < data.m_128454_(PREFIX + "WaitUntil")) return;
            data.m_128405_(PREFIX + "PostIndex", (index + 1) % posts.size());
            post = posts.get((index + 1) % posts.size());
            startPost(data, post, level.m_46467_());
            return;
        }
        // Each timeout clears the path and restarts the clock; the third timeout on one post skips
        // to the next.
        if (level.m_46467_() - data.m_128454_(PREFIX + "Start") > TRAVEL_TIMEOUT) {
            int tries = data.m_128451_(PREFIX + "Tries") + 1;
            if (tries >= 3) {
                data.m_128405_(PREFIX + "PostIndex", (index + 1) % posts.size());
                startPost(data, posts.get((index + 1) % posts.size()), level.m_46467_());
            } else {
                data.m_128405_(PREFIX + "Tries", tries);
                data.m_128356_(PREFIX + "Start", level.m_46467_());
                companion.m_21573_().m_26573_();
            }
        } else {
            travel(companion, level, data, post, 1.0D);
        }
    }

    private static void startPost(CompoundTag data, BlockPos post, long now) {
        data.m_128356_(PREFIX + "PatrolTarget", post.m_121878_());
        data.m_128356_(PREFIX + "Start", now);
        // The pause at a post is 100 ticks, or 5 seconds, counted from this call.
        data.m_128356_(PREFIX + "WaitUntil", now + 100L);
        data.m_128405_(PREFIX + "Tries", 0);
    }

    /**
     * Gate routing takes over when SettlementGateNavigation.route returns true; otherwise the path
     * is re-issued only when it has finished, has no target, ends more than about 2.4 blocks from
     * the post, or on every fourth pass (80 ticks over 20-tick passes).
     */
    private static void travel(CompanionEntity companion, ServerLevel level, CompoundTag data, BlockPos target, double speed) {
        if (SettlementGateNavigation.route(companion, level, target)) return;
        BlockPos nav = companion.m_21573_().m_26567_();
        if (companion.m_21573_().m_26571_() || nav == null || nav.m_123331_(target) > 6.0D || companion.f_19797_ % 80 == 0)
            companion.m_21573_().m_26519_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D, speed);
    }

    private static List<BlockPos> cachedPosts(CompanionEntity companion, ServerLevel level, BlockPos origin, CompoundTag data) {
        // Cached posts are reused until NextRefresh; an expired or empty cache triggers a rebuild,
        // which may itself be empty.
        if (data.m_128441_(PREFIX + "Posts") && level.m_46467_() < data.m_128454_(PREFIX + "NextRefresh")) {
            ArrayList<BlockPos> result = new ArrayList<>();
            for (long encoded : data.m_128467_(PREFIX + "Posts")) result.add(BlockPos.m_122022_(encoded));
            if (!result.isEmpty()) return result;
        }
        List<BlockPos> posts = patrolPosts(companion, level, origin);
        long[] encoded = new long[posts.size()];
        for (int i = 0; i < posts.size(); i++) encoded[i] = posts.get(i).m_121878_();
        data.m_128388_(PREFIX + "Posts", encoded);
        // A rebuild is good for 400 ticks (20 seconds), after which new or moved workplaces are
        // picked up.
        data.m_128356_(PREFIX + "NextRefresh", level.m_46467_() + 400L);
        return posts;
    }

    private static List<BlockPos> patrolPosts(CompanionEntity companion, ServerLevel level, BlockPos origin) {
        ArrayList<BlockPos> result = new ArrayList<>();
        // The origin is tried first, so when its ground is standable it becomes post 0.
        addSafe(result, level, origin, origin);
        UUID owner = companion.getOwnerUUID();
        if (owner == null) return result;
        for (String kind : PATROL_BUILDINGS) {
            for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, kind)) {
                BlockPos center = midpoint(bounds);
                // Buildings whose center is outside the patrol radius add no posts.
                if (center.m_123331_(origin) > PATROL_RADIUS * PATROL_RADIUS) continue;
                int y = center.m_123342_(); int cx = center.m_123341_(); int cz = center.m_123343_();
                // Four candidates sit 3 blocks outside the building's edges on the x and z axes,
                // at the building's middle height.
                addSafe(result, level, origin, new BlockPos(bounds[0].m_123341_() - 3, y, cz));
                addSafe(result, level, origin, new BlockPos(bounds[1].m_123341_() + 3, y, cz));
                addSafe(result, level, origin, new BlockPos(cx, y, bounds[0].m_123343_() - 3));
                addSafe(result, level, origin, new BlockPos(cx, y, bounds[1].m_123343_() + 3));
                // Checked after each building, so the list can end a few above 24.
                if (result.size() >= 24) return result;
            }
        }
        // With fewer than 3 posts, four extra points 9 blocks out on each axis give the guard a
        // minimal loop around the origin.
        if (result.size() < 3) {
            addSafe(result, level, origin, origin.m_7918_(9, 0, 0));
            addSafe(result, level, origin, origin.m_7918_(0, 0, 9));
            addSafe(result, level, origin, origin.m_7918_(-9, 0, 0));
            addSafe(result, level, origin, origin.m_7918_(0, 0, -9));
        }
        return result;
    }

    private static BlockPos midpoint(BlockPos[] bounds) {
        // Integer division rounds toward zero: bounds at x 10 and 21 give 15, at x -3 and 0 give
        // -1.
        return new BlockPos((bounds[0].m_123341_() + bounds[1].m_123341_()) / 2,
            (bounds[0].m_123342_() + bounds[1].m_123342_()) / 2,
            (bounds[0].m_123343_() + bounds[1].m_123343_()) / 2);
    }

    /**
     * Adds at most one post near the given point; it gives up silently if the point or every
     * candidate is out of range, unloaded or blocked.
     */
    private static void addSafe(List<BlockPos> output, ServerLevel level, BlockPos origin, BlockPos near) {
        if (near.m_123331_(origin) > PATROL_RADIUS * PATROL_RADIUS) return;
        // Columns are searched in widening squares of radius 0 to 2, and each column from 3 blocks
        // above to 4 below, so the first standable spot nearest the point wins.
        for (int radius = 0; radius <= 2; radius++)
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                BlockPos ground = new BlockPos(near.m_123341_() + dx, near.m_123342_(), near.m_123343_() + dz);
                for (int dy = 3; dy >= -4; dy--) {
                    BlockPos feet = ground.m_7918_(0, dy, 0);
                    if (!level.m_46805_(feet) || feet.m_123331_(origin) > PATROL_RADIUS * PATROL_RADIUS) continue;
                    BlockState below = level.m_8055_(feet.m_7495_());
                    // A spot counts as standable when the block below has a sturdy top face, both
                    // the feet and head blocks have no collision shape, and there is no fluid at
                    // the feet.
                    if (!below.m_60783_(level, feet.m_7495_(), Direction.UP)
                        || !level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                        || !level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                        || !level.m_6425_(feet).m_76178_()) continue;
                    // A spot within about 4.5 blocks (squared distance under 20) of an existing
                    // post ends the search for this point instead of trying further columns.
                    for (BlockPos existing : output) if (existing.m_123331_(feet) < 20) return;
                    // Stored as an immutable copy, since the positions used in the search come
                    // from offset calls.
                    output.add(feet.m_7949_());
                    return;
                }
            }
    }

    private static void stopDuty(CompanionEntity companion, ServerPlayer owner, CompoundTag data) {
        data.m_128473_(PREFIX + "WorkingUntil");
        data.m_128473_(PREFIX + "PatrolTarget");
        // Protection is turned off only if this class enabled it, the owner is online, combat is
        // enabled and the guard has no target, so a fight in progress keeps its protection.
        if (data.m_128471_(PREFIX + "ManagedProtection") && owner != null && companion.isBasicCombatEnabled() && companion.m_5448_() == null) {
            companion.setAreaProtectionEnabled(owner, false);
            data.m_128473_(PREFIX + "ManagedProtection");
            data.m_128473_(PREFIX + "ProtectionPos");
        }
    }
}
