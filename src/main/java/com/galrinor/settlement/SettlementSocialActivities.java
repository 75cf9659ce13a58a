/*
 * Drives paired recreation between two resident companions that share an owner. All of its state
 * lives in each companion's persistent NBT: the activity name, partner, end tick, next allowed
 * start, flight origin and a flag to restore wandering. tryStart() picks a nearby partner and an
 * activity and writes matching tags onto both companions. tick() then advances each companion on
 * its own and returns true while an activity controls it. stop() clears the tags, undoes seating
 * or flight, and may resume wandering.
 */
package com.galrinor.settlement;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.config.VillageCompanionConfig;
import com.galrinor.entity.CompanionEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative companion-to-companion recreation activities. */
public final class SettlementSocialActivities {
    /**
     * Whether this tag is present decides if an activity is running; its value is the activity
     * name.
     */
    private static final String TYPE = "DMZSocialActivity";
    private static final String PARTNER = "DMZSocialActivityPartner";
    /**
     * Game tick at which the current phase ends.
     */
    private static final String UNTIL = "DMZSocialActivityUntil";
    /**
     * Earliest game tick at which tryStart may try again.
     */
    private static final String NEXT = "DMZSocialActivityNext";
    private SettlementSocialActivities() {}

    /**
     * Returns the stored activity name for display or checks by other code.
     */
    public static String status(CompanionEntity companion) {
        return companion.getPersistentData().m_128461_(TYPE);
    }

    public static void stop(CompanionEntity companion) {
        CompoundTag data = companion.getPersistentData();
        // Seated activities release the companion through CompanionBedSitting.
        if ("Sitting".equals(data.m_128461_(TYPE))
                || "Eating Together".equals(data.m_128461_(TYPE))) {
            CompanionBedSitting.stop(companion);
        }
        // Turn off the escort flight state before the activity tags are
        // cleared, so an interrupted outing doesn't leave it enabled.
        if (data.m_128461_(TYPE).equals("Flying Out")
                || data.m_128461_(TYPE).equals("Out Together")
                || data.m_128461_(TYPE).equals("Returning Home")) {
            companion.setEscortFlightState(false);
        }
        data.m_128473_(TYPE);
        data.m_128473_(PARTNER);
        data.m_128473_(UNTIL);
        data.m_128473_("DMZSocialOriginX");
        data.m_128473_("DMZSocialOriginY");
        data.m_128473_("DMZSocialOriginZ");
        // The restore flag is read before its tag is removed, so the decision survives the
        // clearing.
        boolean resumeWander = data.m_128471_("DMZSocialRestoreWander");
        data.m_128473_("DMZSocialRestoreWander");
        companion.m_21573_().m_26573_();
        // Wandering resumes only if it was on before the activity and nothing else claims the
        // companion: not dead, knocked out or sparring, no target, and no work, home or follow
        // order.
        if (resumeWander && !companion.isCompanionDead()
            && !companion.isKnockedOut() && !companion.isSparring()
            && companion.m_5448_() == null
            && !data.m_128471_("DMZSettlementGoWork")
            && !data.m_128471_("DMZSettlementGoHome")
            && !data.m_128471_("DMZSettlementFollow")) companion.setWandering(true);
    }

    /**
     * Returns false when no activity is set or it just ended, and true while the activity is still
     * controlling the companion.
     */
    public static boolean tick(CompanionEntity self, ServerLevel level) {
        CompoundTag data = self.getPersistentData();
        if (!data.m_128441_(TYPE)) return false;
        long now = level.m_46467_();
        // Any of these conditions cancels the activity on the spot.
        if (self.isCompanionDead() || self.isKnockedOut() || self.isSparring()
            || self.m_5448_() != null || data.m_128471_("DMZSettlementGoHome")
            || data.m_128471_("DMZSettlementGoWork")
            || data.m_128471_("DMZSettlementFollow")) { stop(self); return false; }

        String activity = data.m_128461_(TYPE);
        // When the end tick passes, an outing switches to Returning Home with 200 more ticks. Any
        // other activity, including a Returning Home that ran out, stops and sets a 4800-tick
        // (four-minute) cooldown. The local activity still holds the old name, so this tick
        // continues with the outgoing flight logic.
        if (now >= data.m_128454_(UNTIL)) {
            if (activity.equals("Flying Out") || activity.equals("Out Together")) {
                data.m_128359_(TYPE, "Returning Home");
                data.m_128356_(UNTIL, now + 200L);
            }
            else { stop(self); data.m_128356_(NEXT, now + 20L * 60L * 4L); return false; }
        }

        if (activity.equals("Flying Out") || activity.equals("Out Together") || activity.equals("Returning Home")) {
            self.setEscortFlightState(true);
            self.m_21573_().m_26573_();
            Vec3 origin = new Vec3(data.m_128459_("DMZSocialOriginX"),
                data.m_128459_("DMZSocialOriginY"), data.m_128459_("DMZSocialOriginZ"));
            // Outings fly to a fixed offset from the starting point, then return to it.
            Vec3 offset = new Vec3(22, 9, 17);
            // For example, an origin of (100, 64, 200) gives an outbound target of (122, 73, 217).
            Vec3 destination = activity.equals("Returning Home") ? origin : origin.m_82549_(offset);
            Vec3 delta = destination.m_82546_(self.m_20182_());
            // Squared distance above 2, about 1.41 blocks, keeps the companion moving; inside that
            // it stops.
            if (delta.m_82556_() > 2.0D) {
                // Velocity is the normalised direction scaled to 0.45 blocks per tick in both
                // directions.
                self.m_20256_(delta.m_82541_().m_82490_(activity.equals("Returning Home") ? 0.45D : 0.45D));
                self.f_19864_ = true;
            } else {
                self.m_20256_(Vec3.f_82478_);
                // Arriving turns Flying Out into Out Together, which hovers at the target until
                // the end tick sends it home.
                if (activity.equals("Flying Out")) data.m_128359_(TYPE, "Out Together");
                if (activity.equals("Returning Home")) { stop(self); data.m_128356_(NEXT, now + 20L * 60L * 4L); return false; }
            }
            return true;
        }

        if (activity.equals("Fishing")) { self.m_21573_().m_26573_(); self.m_20256_(Vec3.f_82478_); }
        else if (activity.equals("Sitting") || activity.equals("Eating Together")) {
            self.m_21573_().m_26573_();
            // An unseated companion retries a seat every 80 ticks.
            if (!self.isFurnitureSitting() && now % 80L == 0L) trySeat(self, level);
        }
        return true;
    }

    public static boolean tryStart(CompanionEntity self, ServerLevel level) {
        if (!VillageCompanionConfig.AUTO_SOCIAL_ACTIVITIES.get()) return false;
        CompoundTag data = self.getPersistentData();
        // Gated by the cooldown and then by a 1-in-8 random roll on each call.
        long now = level.m_46467_(); if (now < data.m_128454_(NEXT) || level.f_46441_.m_188503_(8) != 0) return false;
        // The next time is set before any partner search, so a failed attempt still uses up the
        // cooldown. That is the configured seconds times 20, plus up to 399 random ticks.
        data.m_128356_(NEXT, now + VillageCompanionConfig.SOCIAL_COOLDOWN_SECONDS.get() * 20L + level.f_46441_.m_188503_(400));
        // Partners come from the box grown by 12 blocks; they must be alive, not sparring, free of
        // any activity, settlement residents and owned by the same owner. A companion with no
        // owner finds none, because equals(null) is false.
        List<CompanionEntity> peers = level.m_6443_(CompanionEntity.class, self.m_20191_().m_82400_(12),
            e -> e != self && e.m_6084_() && !e.isSparring() && !e.isCompanionDead()
                && !e.getPersistentData().m_128441_(TYPE) && e.getOwnerUUID() != null
                && e.getOwnerUUID().equals(self.getOwnerUUID())
                && SettlementCompanionManager.isResident(level.m_7654_(), e.m_20148_()));
        if (peers.isEmpty()) return false;
        CompanionEntity child = peers.get(level.f_46441_.m_188503_(peers.size()));
        int bond = SettlementRelationshipData.get(level.m_7654_()).bond(self.m_20148_(), child.m_20148_());
        // Below bond 55 nothing starts; above it the chance is min(70, bond − 25) percent, e.g.
        // 30% at 55, 55% at 80, capped at 70% from 95.
        if (bond < 55 || level.f_46441_.m_188503_(100) >= Math.min(70, bond - 25)) return false;
        String personality = data.m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        String other = child.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        // If either companion is shy, the activity is declined half the time.
        if ((personality.equals("shy") || other.equals("shy")) && level.f_46441_.m_188499_()) {
            return false;
        }
        String[] options = {"Sitting", "Eating Together", "Fishing", "Flying Out"};
        // The activity is picked uniformly. If Fishing has no water nearby or a seated activity
        // has no seat, the attempt ends without trying another option.
        String chosen = options[level.f_46441_.m_188503_(options.length)];
        if (chosen.equals("Fishing") && !nearWater(level, self.m_20183_())) return false;
        if ((chosen.equals("Sitting") || chosen.equals("Eating Together")) && !hasSeat(level, self.m_20183_())) return false;

        // Both companions get the same activity and end tick: 1200 ticks for Flying Out, 800 for
        // the others. Each stores its own position as its flight origin.
        for (CompanionEntity c : new CompanionEntity[]{self, child}) {
            CompoundTag tag = c.getPersistentData();
            tag.m_128359_(TYPE, chosen); tag.m_128362_(PARTNER, c == self ? child.m_20148_() : self.m_20148_()); tag.m_128356_(UNTIL, now + (chosen.equals("Flying Out") ? 20L * 60L : 20L * 40L));
            tag.m_128347_("DMZSocialOriginX", c.m_20185_()); tag.m_128347_("DMZSocialOriginY", c.m_20186_()); tag.m_128347_("DMZSocialOriginZ", c.m_20189_());
            c.m_21573_().m_26573_();
            // Remember whether the companion was wandering so stop() can resume it.
            tag.m_128379_("DMZSocialRestoreWander", c.isWandering());
            if (c.isWandering()) c.setWandering(false);
            if (chosen.equals("Sitting") || chosen.equals("Eating Together")) trySeat(c, level);
        }
        String line = switch (chosen) {
            case "Sitting" -> "Want to sit and talk for a while?";
            case "Eating Together" -> "Let's have a meal together.";
            case "Fishing" -> "Want to go fishing with me?";
            default -> "Want to go out for a little while?";
        };
        CompanionSpeechFormatter.speakNearby(self, line, 24);
        // The partner's reply depends only on the partner's own personality.
        CompanionSpeechFormatter.speakNearby(child, other.equals("shy") ? "Alright... that sounds nice." : "Sure, let's go!", 24);
        return true;
    }

    private static boolean nearWater(ServerLevel level, BlockPos origin) {
        // Scans a 17 × 4 × 17 box and checks fluid only at loaded positions, so the scan doesn't
        // load chunks.
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-8, -2, -8), origin.m_7918_(8, 1, 8)))
            if (level.m_46805_(p) && level.m_6425_(p).m_76170_()) return true;
        return false;
    }

    private static boolean hasSeat(ServerLevel level, BlockPos origin) {
        // Scans an 11 × 5 × 11 box, again skipping unloaded positions.
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-5, -2, -5), origin.m_7918_(5, 2, 5)))
            if (level.m_46805_(p) && isSeat(level, p)) return true;
        return false;
    }

    private static boolean isSeat(ServerLevel level, BlockPos p) {
        String id = level.m_8055_(p).m_60734_().m_7705_().toLowerCase(Locale.ROOT);
        // Any block whose id text contains chair, sofa, bench or stool counts, as long as the
        // state test on the block above returns false.
        return (id.contains("chair") || id.contains("sofa") || id.contains("bench") || id.contains("stool")) && !level.m_8055_(p.m_7494_()).m_60804_(level, p.m_7494_());
    }

    private static void trySeat(CompanionEntity companion, ServerLevel level) {
        String activity = companion.getPersistentData().m_128461_(TYPE);
        // The flag tells the sitting helper whether this seat is for Eating Together.
        CompanionBedSitting.trySitNearby(companion,
            "Eating Together".equals(activity));
    }
}
