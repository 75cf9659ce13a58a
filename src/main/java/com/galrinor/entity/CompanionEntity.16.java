package com.galrinor.entity;
import com.galrinor.world.FlightTerrainNavigator;
import com.dragonminez.common.init.entities.IBattlePower;
import java.util.UUID;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {

    private int fastFlightTicks = 0;
    private boolean calledToOwner = false;



    private class FollowOwnerGoal extends Goal {
        private static final double FAST_FLIGHT_SPEED_GAIN_PER_TICK = 0.012;
        private static final double FLIGHT_ACCELERATION = 0.16;
        private static final double HOVER_DAMPING = 0.72;
        private static final double CATCH_UP_START_DISTANCE = 24.0;
        private static final double CATCH_UP_EXIT_DISTANCE = 7.0;
        private static final double CATCH_UP_START_SPEED = 2.6;
        private static final double CATCH_UP_MAX_SPEED = 4.2;
        private static final double CATCH_UP_SPEED_GAIN_PER_TICK = 0.02;
        private static final double CATCH_UP_ACCELERATION = 0.22;

        private Player owner;
        private boolean longDistanceCatchUp = false;
        private int longDistanceCatchUpTicks = 0;
        
        @Override
        public boolean m_8036_() {
            if (CompanionEntity.this.m_20159_() || CompanionEntity.this.isFurnitureSitting()
                    || CompanionEntity.this.isEngagedInCombatOrSpar()
                    || CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")) {
                return false;
            }
            if (!CompanionEntity.this.isFollowEnabled() && !CompanionEntity.this.calledToOwner) {
                return false;
            }
            if (CompanionEntity.this.isMeditating() || CompanionEntity.this.isStaying()
                    || CompanionEntity.this.isWandering() || (
                    CompanionEntity.this.isFarming() && !CompanionEntity.this.calledToOwner)) {
                return false;
            }
            if (CompanionEntity.this.isCombatModeEnabled()
                    && CompanionEntity.this.hasActiveDynamicCombatTargetForFollowCatchup()) {
                return false;
            }

            owner = getOwner();
            if (owner == null || owner.m_5833_() || !owner.m_6084_()) {
                return false;
            }

            if (CompanionEntity.this.calledToOwner || owner.m_20072_() || CompanionEntity.this.m_20072_()
                    || shouldFly(owner)) {
                return true;
            }

            return CompanionEntity.this.m_20280_(owner) > 9.0;
        }

        @Override
        public boolean m_8045_() {
            if (CompanionEntity.this.m_20159_() || CompanionEntity.this.isFurnitureSitting()
                    || CompanionEntity.this.isEngagedInCombatOrSpar()
                    || CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")) {
                return false;
            }
            if (!CompanionEntity.this.isFollowEnabled() && !CompanionEntity.this.calledToOwner) {
                return false;
            }
            if (CompanionEntity.this.isMeditating() || CompanionEntity.this.isStaying()
                    || CompanionEntity.this.isWandering() || (
                    CompanionEntity.this.isFarming() && !CompanionEntity.this.calledToOwner)) {
                return false;
            }
            if (CompanionEntity.this.isCombatModeEnabled()) {
                if (CompanionEntity.this.hasActiveDynamicCombatTargetForFollowCatchup()) {
                    return false;
                }
            }

            if (owner == null || owner.m_5833_() || !owner.m_6084_()) {
                return false;
            }

            if (CompanionEntity.this.calledToOwner || owner.m_20072_() || CompanionEntity.this.m_20072_() || CompanionEntity.this.isFlying()) {
                return true;
            }

            return CompanionEntity.this.m_20280_(owner) > 6.25;
        }

        @Override
        public void m_8037_() {
            if (owner == null) {
                return;
            }

            double verticalDifference = owner.m_20186_() - CompanionEntity.this.m_20186_();
            if (owner.m_20072_() || CompanionEntity.this.m_20072_()) {
                tickSwimFollow(owner);
            } else if (owner.m_20096_() && !owner.m_20072_() && !CompanionEntity.this.m_20072_()
                    && verticalDifference <= 3.0
                    && (!CompanionEntity.this.calledToOwner || CompanionEntity.this.m_20280_(owner) <= 14.0 * 14.0)) {
                if (CompanionEntity.this.calledToOwner) {
                    CompanionEntity.this.calledToOwner = false;
                    CompanionEntity.this.releaseCallChunkTicket();
                }
                tickGroundFollow(owner);
            } else if (CompanionEntity.this.calledToOwner || shouldFly(owner) || CompanionEntity.this.isFlying()) {
                tickSearchFlight(owner);
            } else {
                tickGroundFollow(owner);
            }
        }

        private void tickGroundFollow(Player owner) {
            CompanionEntity.this.m_20282_(false);
            if (CompanionEntity.this.isFlying() || CompanionEntity.this.m_20068_()) {
                FlightTerrainNavigator.reset(CompanionEntity.this);
                Vec3 motion = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(motion.f_82479_ * 0.35, Math.min(motion.f_82480_, 0.0), motion.f_82481_ * 0.35);
            }
            CompanionEntity.this.setFlying(false);
            CompanionEntity.this.setFastFlying(false);
            CompanionEntity.this.fastFlightTicks = 0;
            CompanionEntity.this.m_20242_(false);
            double distanceSqr = CompanionEntity.this.m_20280_(owner);

            // Close enough: stop pathing and damp any remaining motion
            if (!CompanionEntity.this.calledToOwner && distanceSqr <= 6.25) {
                CompanionEntity.this.m_21573_().m_26573_();
                if (CompanionEntity.this.m_5448_() == null && !CompanionEntity.this.hasActiveDynamicCombatTargetForFollowCatchup()) {
                    Vec3 motion = CompanionEntity.this.m_20184_();
                    CompanionEntity.this.m_20334_(motion.f_82479_ * 0.2, Math.min(motion.f_82480_, 0.0), motion.f_82481_ * 0.2);
                    CompanionEntity.this.f_19864_ = true;
                }
                return;
            }

            double speed = distanceSqr > 25.0 ? 1.45 : 0.85;
            CompanionEntity.this.m_21573_().m_5624_(owner, speed);
        }

        private void tickSwimFollow(Player owner) {
            CompanionEntity.this.m_21573_().m_26573_();
            CompanionEntity.this.setFlying(false);
            CompanionEntity.this.setFastFlying(false);
            CompanionEntity.this.fastFlightTicks = 0;
            CompanionEntity.this.m_20242_(false);
            CompanionEntity.this.m_20282_(true);
            CompanionEntity.this.f_19789_ = 0.0F;

            Vec3 target = new Vec3(owner.m_20185_(),
                    owner.m_20186_() + owner.m_20206_() * 0.45,
                    owner.m_20189_());
            Vec3 difference = target.m_82546_(CompanionEntity.this.m_20182_());
            double distance = difference.m_82553_();
            if (distance < 0.35) {
                CompanionEntity.this.m_20256_(CompanionEntity.this.m_20184_().m_82490_(0.45));
                CompanionEntity.this.f_19864_ = true;
                return;
            }

            double swimSpeed = distance > 10.0 ? 0.62 : 0.38;
            Vec3 desiredVelocity = difference.m_82541_().m_82490_(swimSpeed);
            Vec3 currentVelocity = CompanionEntity.this.m_20184_();
            Vec3 newVelocity = currentVelocity.m_82549_(desiredVelocity.m_82546_(currentVelocity).m_82490_(0.38));
            CompanionEntity.this.m_20256_(newVelocity);
            CompanionEntity.this.f_19864_ = true;

            double horizontalLengthSqr = newVelocity.f_82479_ * newVelocity.f_82479_ + newVelocity.f_82481_ * newVelocity.f_82481_;
            if (horizontalLengthSqr > 1.0e-4) {
                float yaw = (float)(Math.atan2(newVelocity.f_82481_, newVelocity.f_82479_) * (180.0 / Math.PI)) - 90.0F;
                float smoothedYaw = Mth.m_14189_(0.22F, CompanionEntity.this.m_146908_(), yaw);
                CompanionEntity.this.m_146922_(smoothedYaw);
                CompanionEntity.this.f_20883_ = Mth.m_14189_(0.16F, CompanionEntity.this.f_20883_, smoothedYaw);
                CompanionEntity.this.f_20885_ = Mth.m_14189_(0.28F, CompanionEntity.this.f_20885_, smoothedYaw);
            }
        }

        private boolean shouldFly(Player owner) {
            double verticalDifference = owner.m_20186_() - CompanionEntity.this.m_20186_();
            double dx = owner.m_20185_() - CompanionEntity.this.m_20185_();
            double dz = owner.m_20189_() - CompanionEntity.this.m_20189_();
            double horizontalDistanceSqr = dx * dx + dz * dz;
            if (verticalDifference > 3.0) {
                return true;
            }
            return !owner.m_20096_() && horizontalDistanceSqr > 16.0;
        }

        private void tickSearchFlight(Player owner) {
            CompanionEntity.this.m_20282_(false);
            CompanionEntity.this.setFlying(true);
            CompanionEntity.this.m_20242_(true);
            CompanionEntity.this.f_19789_ = 0.0F;
            CompanionEntity.this.m_21573_().m_26573_();

            Vec3 ownerVelocity = owner.m_20184_();
            double ownerSpeed = ownerVelocity.m_82553_();
            Vec3 lead = ownerSpeed > 0.15 ? ownerVelocity.m_82490_(Math.min(7.0 / ownerSpeed, 2.5)) : Vec3.f_82478_;
            Vec3 target = new Vec3(owner.m_20185_(), owner.m_20186_() + 0.35, owner.m_20189_()).m_82549_(lead);

            Vec3 current = CompanionEntity.this.m_20182_();
            Vec3 difference = target.m_82546_(current);
            double distance = difference.m_82553_();
            if (owner.m_20096_() && !owner.m_20072_() && !CompanionEntity.this.m_20072_() && distance <= 2.75) {
                CompanionEntity.this.releaseCallChunkTicket();
                CompanionEntity.this.calledToOwner = false;
                longDistanceCatchUp = false;
                longDistanceCatchUpTicks = 0;
                CompanionEntity.this.setFlying(false);
                CompanionEntity.this.m_20242_(false);
                Vec3 motion = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(motion.f_82479_ * 0.15, Math.min(motion.f_82480_, 0.0), motion.f_82481_ * 0.15);
                CompanionEntity.this.f_19864_ = true;
                return;
            }
            if (!owner.m_20096_() && !owner.m_20072_() && !CompanionEntity.this.m_20072_() && distance <= 2.75) {
                CompanionEntity.this.releaseCallChunkTicket();
                CompanionEntity.this.calledToOwner = false;
                longDistanceCatchUp = false;
                longDistanceCatchUpTicks = 0;
                CompanionEntity.this.setFastFlying(false);
                CompanionEntity.this.fastFlightTicks = 0;
                Vec3 motion = CompanionEntity.this.m_20184_().m_82490_(HOVER_DAMPING);
                CompanionEntity.this.m_20334_(motion.f_82479_, motion.f_82480_ * 0.45, motion.f_82481_);
                return;
            }
            if (distance < 1.0e-3) {
                CompanionEntity.this.m_20256_(Vec3.f_82478_);
                return;
            }

            if (!longDistanceCatchUp && distance >= CATCH_UP_START_DISTANCE) {
                longDistanceCatchUp = true;
                longDistanceCatchUpTicks = 0;
            } else if (longDistanceCatchUp && distance <= CATCH_UP_EXIT_DISTANCE) {
                longDistanceCatchUp = false;
                longDistanceCatchUpTicks = 0;
            }

            boolean useFastFlight = longDistanceCatchUp
                    || (CompanionEntity.this.isFastFlying() ? distance > 8.0 : distance > 12.0);
            CompanionEntity.this.setFastFlying(useFastFlight);
            double neededSpeed = Math.min(16.0, Math.max(ownerSpeed + 0.55, ownerSpeed * 1.25));
            double targetSpeed;
            double acceleration;
            if (longDistanceCatchUp) {
                longDistanceCatchUpTicks++;
                CompanionEntity.this.fastFlightTicks++;
                double catchUpFloor = Math.max(CATCH_UP_START_SPEED, neededSpeed);
                targetSpeed = Math.min(Math.max(CATCH_UP_MAX_SPEED, neededSpeed + 0.6),
                        catchUpFloor + (longDistanceCatchUpTicks * CATCH_UP_SPEED_GAIN_PER_TICK));
                acceleration = CATCH_UP_ACCELERATION;
            } else if (useFastFlight) {
                CompanionEntity.this.fastFlightTicks++;
                targetSpeed = Math.min(Math.max(2.4, neededSpeed),
                        Math.max(1.2, neededSpeed * 0.88) + (CompanionEntity.this.fastFlightTicks * FAST_FLIGHT_SPEED_GAIN_PER_TICK));
                acceleration = 0.48;
            } else {
                CompanionEntity.this.fastFlightTicks = 0;
                targetSpeed = Math.max(0.42, Math.min(neededSpeed, ownerSpeed + 0.25));
                acceleration = FLIGHT_ACCELERATION;
            }
            targetSpeed = Math.min(16.0, targetSpeed);
            Vec3 routedTarget = FlightTerrainNavigator.route(CompanionEntity.this, target, Math.max(0.5, targetSpeed));
            Vec3 routedDifference = routedTarget.m_82546_(current);
            if (routedDifference.m_82556_() < 1.0e-4) {
                routedDifference = difference;
            }
            Vec3 targetVelocity = routedDifference.m_82541_().m_82490_(targetSpeed);
            Vec3 currentVelocity = CompanionEntity.this.m_20184_();
            Vec3 newVelocity = currentVelocity.m_82549_(targetVelocity.m_82546_(currentVelocity).m_82490_(acceleration));
            if (!FlightTerrainNavigator.canAdvance(CompanionEntity.this, newVelocity)) {
                Vec3 conservative = routedDifference.m_82541_().m_82490_(Math.min(0.65, targetSpeed));
                newVelocity = FlightTerrainNavigator.canAdvance(CompanionEntity.this, conservative) ? conservative : Vec3.f_82478_;
            }
            CompanionEntity.this.m_20256_(newVelocity);

            double horizontalLengthSqr = newVelocity.f_82479_ * newVelocity.f_82479_ + newVelocity.f_82481_ * newVelocity.f_82481_;
            if (horizontalLengthSqr > 1.0e-4) {
                float yaw = (float)(Math.atan2(newVelocity.f_82481_, newVelocity.f_82479_) * (180.0 / Math.PI)) - 90.0F;
                float smoothedYaw = Mth.m_14189_(0.22F, CompanionEntity.this.m_146908_(), yaw);
                CompanionEntity.this.m_146922_(smoothedYaw);
                CompanionEntity.this.f_20883_ = Mth.m_14189_(0.16F, CompanionEntity.this.f_20883_, smoothedYaw);
                CompanionEntity.this.f_20885_ = Mth.m_14189_(0.28F, CompanionEntity.this.f_20885_, smoothedYaw);
            }
        }

        @Override
        public void m_8041_() {
            longDistanceCatchUp = false;
            longDistanceCatchUpTicks = 0;
            CompanionEntity.this.m_21573_().m_26573_();
            FlightTerrainNavigator.reset(CompanionEntity.this);
            if (!CompanionEntity.this.isSparring()
                    && !CompanionEntity.this.isFusionDancing()
                    && !CompanionEntity.this.getPersistentData().m_128471_("DMZFlightSparTravel")
                    && !CompanionEntity.this.getPersistentData().m_128471_("DMZFlightSparActive")
                    && !CompanionEntity.this.getPersistentData().m_128471_("DMZEncounterArriving")
                    && !CompanionEntity.this.getPersistentData().m_128471_("DMZEncounterFlee")
                    && !CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")
                    && CompanionEntity.this.m_5448_() == null
                    && CompanionEntity.this.getCombatModeAssignedTarget() == null) {
                CompanionEntity.this.setFlying(false);
                CompanionEntity.this.setFastFlying(false);
                CompanionEntity.this.fastFlightTicks = 0;
                CompanionEntity.this.m_20242_(false);
                Vec3 motion = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(motion.f_82479_ * 0.25, Math.min(motion.f_82480_, 0.0), motion.f_82481_ * 0.25);
            }
            owner = null;
        }

        private Player getOwner() {
            UUID ownerId = CompanionEntity.this.getOwnerUUID();
            if (ownerId == null) {
                return null;
            }
            return CompanionEntity.this.m_9236_().m_46003_(ownerId);
        }
    }
}
