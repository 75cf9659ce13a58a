package com.galrinor.entity;
import com.galrinor.combat.CompanionKiTechniqueHandler;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.IBattlePower;
import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {
    private int fastFlightTicks = 0;
    private LivingEntity combatModeAssignedTarget;
    private double combatOriginX;
    private double combatOriginY;
    private double combatOriginZ;

    private class BasicCombatGoal extends Goal {
        private LivingEntity combatTarget;
        private int patternStep = 0;
        private int actionCooldown = 0;
        private int combatAirborneTicks = 0;
        private int movementTicks = 0;
        private Vec3 movementDestination;

        private void spawnPunchImpactParticle() {
            if (!(CompanionEntity.this.m_9236_() instanceof ServerLevel serverLevel) || combatTarget == null) {
                return;
            }

            double impactX = combatTarget.m_20185_();
            double impactY = combatTarget.m_20186_() + combatTarget.m_20206_() * 0.60D;
            double impactZ = combatTarget.m_20189_();

            serverLevel.m_8767_(
                    MainParticles.PUNCH_PARTICLE.get(),
                    impactX,
                    impactY,
                    impactZ,
                    0,
                    1.0D,
                    1.0D,
                    1.0D,
                    1.0D
            );
        }

        private void playRandomImpactSound() {
            switch (CompanionEntity.this.f_19796_.m_188503_(6)) {
                case 0 -> CompanionEntity.this.m_5496_(MainSounds.GOLPE1.get(), 1.0F, 1.0F);
                case 1 -> CompanionEntity.this.m_5496_(MainSounds.GOLPE2.get(), 1.0F, 1.0F);
                case 2 -> CompanionEntity.this.m_5496_(MainSounds.GOLPE3.get(), 1.0F, 1.0F);
                case 3 -> CompanionEntity.this.m_5496_(MainSounds.GOLPE4.get(), 1.0F, 1.0F);
                case 4 -> CompanionEntity.this.m_5496_(MainSounds.GOLPE5.get(), 1.0F, 1.0F);
                default -> CompanionEntity.this.m_5496_(MainSounds.GOLPE6.get(), 1.0F, 1.0F);
            }
        }

        private void tickReposition() {
            if (movementDestination == null) {
                movementDestination = createSidePosition(3.0D, 4.5D);
                movementTicks = 10;
                CompanionEntity.this.m_21573_().m_26519_(
                        movementDestination.f_82479_,
                        movementDestination.f_82480_,
                        movementDestination.f_82481_,
                        1.35D
                );
            }

            if (movementTicks > 0) {
                movementTicks--;
            }

            double destinationDistanceSqr = CompanionEntity.this.m_20182_().m_82557_(movementDestination);

            if (destinationDistanceSqr <= 2.25D || movementTicks <= 0) {
                CompanionEntity.this.m_21573_().m_26573_();
                movementDestination = null;
                movementTicks = 0;
                patternStep = 3;
                actionCooldown = 2;
            }
        }

        private void tickDashPast() {
            if (movementDestination == null) {
                Vec3 targetPosition = combatTarget.m_20182_();
                Vec3 fromTarget = CompanionEntity.this.m_20182_().m_82546_(targetPosition);
                Vec3 horizontal = new Vec3(fromTarget.f_82479_, 0.0D, fromTarget.f_82481_);

                if (horizontal.m_82556_() < 0.001D) {
                    horizontal = new Vec3(1.0D, 0.0D, 0.0D);
                }

                horizontal = horizontal.m_82541_();

                Vec3 destination = targetPosition.m_82546_(horizontal.m_82490_(3.5D));
                movementDestination = clampToCombatTerritory(destination);

                Vec3 dashVector = movementDestination.m_82546_(CompanionEntity.this.m_20182_());

                if (dashVector.m_82556_() > 0.001D) {
                    dashVector = new Vec3(dashVector.f_82479_, 0.0D, dashVector.f_82481_);

                    if (dashVector.m_82556_() > 0.001D) {
                        CompanionEntity.this.m_20256_(dashVector.m_82541_().m_82490_(0.95D));
                    }
                }

                movementTicks = 6;
            }

            if (movementTicks > 0) {
                movementTicks--;
            }

            double destinationDistanceSqr = CompanionEntity.this.m_20182_().m_82557_(movementDestination);

            if (destinationDistanceSqr <= 2.25D || movementTicks <= 0) {
                Vec3 currentMotion = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(currentMotion.f_82479_ * 0.30D, currentMotion.f_82480_, currentMotion.f_82481_ * 0.30D);

                movementDestination = null;
                movementTicks = 0;
                patternStep = 6;
                actionCooldown = 2;
            }
        }

        private Vec3 createSidePosition(double minimumRadius, double maximumRadius) {
            Vec3 targetPosition = combatTarget.m_20182_();
            Vec3 toCompanion = CompanionEntity.this.m_20182_().m_82546_(targetPosition);

            Vec3 horizontal = new Vec3(toCompanion.f_82479_, 0.0D, toCompanion.f_82481_);

            if (horizontal.m_82556_() < 0.001D) {
                horizontal = new Vec3(1.0D, 0.0D, 0.0D);
            }

            horizontal = horizontal.m_82541_();

            boolean moveLeft = CompanionEntity.this.f_19796_.m_188499_();

            Vec3 side = moveLeft
                    ? new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_)
                    : new Vec3(horizontal.f_82481_, 0.0D, -horizontal.f_82479_);

            double radius = minimumRadius + CompanionEntity.this.f_19796_.m_188500_() * (maximumRadius - minimumRadius);
            Vec3 destination = targetPosition.m_82549_(side.m_82490_(radius));

            return clampToCombatTerritory(destination);
        }

        private Vec3 clampToCombatTerritory(Vec3 position) {
            Vec3 origin = new Vec3(
                    CompanionEntity.this.combatOriginX,
                    CompanionEntity.this.combatOriginY,
                    CompanionEntity.this.combatOriginZ
            );

            Vec3 fromOrigin = position.m_82546_(origin);
            double maximumRadius = 15.0D;

            if (fromOrigin.m_82556_() > maximumRadius * maximumRadius) {
                fromOrigin = fromOrigin.m_82541_().m_82490_(maximumRadius);
            }

            return origin.m_82549_(fromOrigin);
        }

        private void tickCombatPatrol() {
            combatAirborneTicks = 0;
            boolean wasAirborne = CompanionEntity.this.isFlying() || CompanionEntity.this.m_20068_();
            CompanionEntity.this.setFlying(false);
            CompanionEntity.this.setFastFlying(false);
            CompanionEntity.this.fastFlightTicks = 0;
            CompanionEntity.this.m_20242_(false);
            if (wasAirborne) {
                Vec3 motion = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(
                        motion.f_82479_ * 0.15D,
                        Math.min(motion.f_82480_, 0.0D),
                        motion.f_82481_ * 0.15D
                );
                CompanionEntity.this.f_19864_ = true;
            }
        }
    }

    
    private enum CombatAction {
        MELEE,
        TECHNIQUE,
        KI_BLAST,
        FLANK,
        DISENGAGE,
        REPOSITION
    }

    private class CombatModeGoal extends Goal {
        private static final double TARGET_RADIUS = 32.0D;
        private static final double TARGET_RADIUS_SQR = TARGET_RADIUS * TARGET_RADIUS;
        private static final double CLOSE_RANGE_SQR = 9.0D;
        private static final double KI_RANGE_SQR = 64.0D;
        private static final double MOVE_SPEED = 1.15D;
        private static final double MELEE_APPROACH_SPEED = 1.65D;
        private static final int FLIGHT_AIRBORNE_TICKS = 14;
        private static final double FLIGHT_SPEED = 0.90D;
        private static final double FLIGHT_ACCELERATION = 0.32D;
        private static final int DECISION_INTERVAL = 20;

        private static final int MELEE_STRING_MIN_HITS = 2;
        private static final int MELEE_STRING_MAX_HITS = 4;
        private static final int MELEE_STRING_MIN_HIT_DELAY = 3;
        private static final int MELEE_STRING_MAX_HIT_DELAY = 5;
        private static final float KI_BLAST_SPEED = 1.5F;
        private static final float KI_BLAST_SIZE = 0.50F;
        private static final float KI_BLAST_MIN_COST = 5.0F;
        private static final int KI_BLAST_COOLDOWN_TICKS = 30;
        private static final int KI_BLAST_MAX_LIFE_TICKS = 100;

        private static final float MELEE_STRING_TECHNIQUE_FINISHER_CHANCE = 0.25F;
        private static final float MELEE_STRING_BASIC_KI_FALLBACK_CHANCE = 0.25F;

        private static final float STRIKE_FINISHER_SELECTION_CHANCE = 0.55F;

        private static final int TECHNIQUE_ACTION_COMMIT_TICKS = 2;
        private static final int POST_TECHNIQUE_MELEE_DELAY_TICKS = 4;
        private static final int RANGED_ATTACK_LOCKOUT_TICKS = 50;

        private static final String SOLAR_FLARE_TECHNIQUE_ID = "taiyoken";
        private static final double SOLAR_FLARE_MAX_DISTANCE_SQR = 25.0D;
        private static final float SOLAR_FLARE_HEALTH_THRESHOLD = 0.55F;
        private static final float SOLAR_FLARE_USE_CHANCE = 0.35F;
        private static final int TELEPORT_REPOSITION_COOLDOWN_TICKS = 70;

        // Retry delay after a failed teleport reposition.
        private static final int TELEPORT_REPOSITION_FAILED_RETRY_TICKS = 8;

        private static final int POST_TELEPORT_RECOVERY_TICKS = 16;
        private static final float TELEPORT_REPOSITION_CHANCE = 0.22F;

        private static final int FOOTWORK_MIN_TICKS = 8;
        private static final int FOOTWORK_MAX_TICKS = 18;
        private static final int DISENGAGE_MIN_TICKS = 24;
        private static final int DISENGAGE_MAX_TICKS = 55;
        private static final double ORBIT_DISTANCE = 3.25D;
        private static final double DISENGAGE_DISTANCE = 5.50D;

        private LivingEntity combatTarget;
        private CombatAction selectedAction = CombatAction.REPOSITION;
        private int decisionCooldown = 0;
        private int meleeHitCooldown = 0;
        private int meleeStringHitsRemaining = 0;
        private int meleeStringHitNumber = 0;
        private int kiBlastCooldown = 0;
        private int rangedAttackLockout = 0;
        private int teleportRepositionCooldown = 0;
        private int postTeleportRecoveryTicks = 0;

        private int defensivePauseTicks = 0;
        private String queuedTechniqueId = null;
        private boolean suppressNextTechniqueFinisher = false;

        private CombatAction previousAction = CombatAction.REPOSITION;
        private int sameActionStreak = 0;

        private int footworkTicks = 0;
        private int combatAirborneTicks = 0;
        private int footworkDirection = 1;

        private CombatModeGoal() {
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity assignedTarget = CompanionEntity.this.combatModeAssignedTarget;

            return !CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")
                    && !CompanionEntity.this.isMeditating()
                    && (CompanionEntity.this.isCombatModeEnabled()
                        || CompanionEntity.this.getPersistentData().m_128471_("DMZCKiModeOnly")
                            && !CompanionEntity.this.isBasicCombatEnabled())
                    && assignedTarget != null
                    && assignedTarget.m_6084_()
                    && !assignedTarget.m_213877_();
        }

        @Override
        public boolean m_8045_() {
            return this.m_8036_();
        }

        @Override
        public void m_8056_() {
            this.combatTarget = null;
            this.decisionCooldown = 0;
            this.meleeHitCooldown = 0;
            this.meleeStringHitsRemaining = 0;
            this.meleeStringHitNumber = 0;
            this.kiBlastCooldown = 0;
            this.rangedAttackLockout = 0;
            this.teleportRepositionCooldown = 0;
            this.postTeleportRecoveryTicks = 0;
            this.defensivePauseTicks = 0;
            this.queuedTechniqueId = null;
            this.suppressNextTechniqueFinisher = false;
            this.previousAction = CombatAction.REPOSITION;
            this.sameActionStreak = 0;
            this.footworkTicks = 0;
            this.combatAirborneTicks = 0;
            this.footworkDirection = CompanionEntity.this.f_19796_.m_188499_() ? 1 : -1;
            this.selectedAction = CombatAction.REPOSITION;
        }

        @Override
        public void m_8041_() {
            LivingEntity assignedTarget = CompanionEntity.this.combatModeAssignedTarget;

            if (assignedTarget != null && (!assignedTarget.m_6084_() || assignedTarget.m_213877_())) {
                CompanionEntity.this.combatModeAssignedTarget = null;
            }

            this.combatTarget = null;
            this.combatAirborneTicks = 0;
            this.postTeleportRecoveryTicks = 0;
            this.defensivePauseTicks = 0;
            this.queuedTechniqueId = null;
            this.suppressNextTechniqueFinisher = false;
            CompanionEntity.this.m_6710_(null);
            CompanionEntity.this.clearResidualCombatMovement();
        }

        @Override
        public void m_8037_() {
            if (this.kiBlastCooldown > 0) {
                this.kiBlastCooldown--;
            }

            if (this.rangedAttackLockout > 0) {
                this.rangedAttackLockout--;
            }

            if (this.teleportRepositionCooldown > 0) {
                this.teleportRepositionCooldown--;
            }

            if (this.decisionCooldown > 0) {
                this.decisionCooldown--;
            }

            if (this.meleeHitCooldown > 0) {
                this.meleeHitCooldown--;
            }

            if (this.postTeleportRecoveryTicks > 0) {
                this.postTeleportRecoveryTicks--;

                if (this.postTeleportRecoveryTicks <= 0
                        && this.combatTarget != null
                        && this.combatTarget.m_6084_()
                        && !this.combatTarget.m_213877_()
                        && this.selectedAction == CombatAction.MELEE
                        && this.meleeStringHitsRemaining > 0
                        && this.meleeStringHitNumber == 0) {
                    CompanionEntity.this.m_6710_(this.combatTarget);
                    CompanionEntity.this.m_21573_().m_26573_();
                    this.meleeStringHitsRemaining = 0;
                    this.meleeStringHitNumber = 0;
                    this.meleeHitCooldown = 0;
                    this.selectedAction = CombatAction.REPOSITION;
                    this.decisionCooldown = 0;
                }
            }

            LivingEntity assignedTarget = CompanionEntity.this.combatModeAssignedTarget;

            if (assignedTarget != null && (!assignedTarget.m_6084_() || assignedTarget.m_213877_())) {
                CompanionEntity.this.combatModeAssignedTarget = null;
                assignedTarget = null;
            }

            if (assignedTarget != this.combatTarget) {
                this.combatTarget = assignedTarget;
                this.combatAirborneTicks = 0;
                CompanionEntity.this.m_6710_(this.combatTarget);
                CompanionEntity.this.m_21573_().m_26573_();
                this.meleeHitCooldown = 0;
                this.meleeStringHitsRemaining = 0;
                this.meleeStringHitNumber = 0;
                this.postTeleportRecoveryTicks = 0;
                this.queuedTechniqueId = null;
                this.suppressNextTechniqueFinisher = false;

                if (this.combatTarget != null
                        && !CompanionEntity.this.getPersistentData().m_128471_("DMZCKiModeOnly")
                        && this.kiBlastCooldown <= 0
                        && this.rangedAttackLockout <= 0
                        && CompanionEntity.this.m_142582_(this.combatTarget)) {
                    CompanionEntity.this.m_21563_().m_24960_(this.combatTarget, 30.0F, 30.0F);

                    boolean firedOpeningBlast = false;

                    if (firedOpeningBlast) {
                        this.kiBlastCooldown = KI_BLAST_COOLDOWN_TICKS;
                        this.rangedAttackLockout = RANGED_ATTACK_LOCKOUT_TICKS;
                        this.selectedAction = CombatAction.MELEE;
                        beginDynamicMeleeString();
                        this.decisionCooldown = 0;
                    } else {
                        this.selectedAction = CombatAction.REPOSITION;
                        this.decisionCooldown = 0;
                    }
                } else {
                    this.selectedAction = CombatAction.REPOSITION;
                    this.decisionCooldown = 0;
                }
            }

            if (this.combatTarget == null) {
                this.combatAirborneTicks = 0;

                if (CompanionEntity.this.isFlying() || CompanionEntity.this.m_20068_()) {
                    stopDynamicCombatFlight();
                }

                return;
            }

            if (CompanionEntity.this.getPersistentData().m_128471_("DMZCKiModeOnly")) {
                this.tickTechniqueOnlyMode();
                return;
            }

            updateDynamicCombatFlightState();

            if (this.defensivePauseTicks > 0) {
                this.defensivePauseTicks--;
                this.meleeStringHitsRemaining = 0;
                this.queuedTechniqueId = null;
                CompanionEntity.this.m_21573_().m_26573_();
                CompanionEntity.this.m_21563_().m_24960_(this.combatTarget, 30.0F, 30.0F);

                if (this.defensivePauseTicks == 0) {
                    this.selectedAction = CombatAction.REPOSITION;
                    this.decisionCooldown = 0;
                }

                return;
            }

            CompanionEntity.this.m_21563_().m_24960_(this.combatTarget, 30.0F, 30.0F);

            if (this.decisionCooldown <= 0 && this.meleeStringHitsRemaining <= 0) {
                this.selectedAction = chooseNextAction();
                this.decisionCooldown = DECISION_INTERVAL;

                if (this.selectedAction == CombatAction.MELEE) {
                    beginDynamicMeleeString();
                }
            }
            int volley = CompanionEntity.this.getPersistentData().m_128451_("DMZEncounterChaseVolley");
            if (volley > 0
                    && this.combatTarget != null
                    && this.combatTarget.m_6084_()
                    && CompanionEntity.this.m_9236_().m_46467_() >= CompanionEntity.this.getPersistentData().m_128454_("DMZEncounterChaseNextShot")) {
                if (performCombatModeKiBlast()) {
                    CompanionEntity.this.getPersistentData().m_128405_("DMZEncounterChaseVolley", volley - 1);
                    CompanionEntity.this.getPersistentData().m_128356_(
                            "DMZEncounterChaseNextShot",
                            CompanionEntity.this.m_9236_().m_46467_() + 12L
                    );
                } else CompanionEntity.this.getPersistentData().m_128473_("DMZEncounterChaseVolley");
            }

            tickSelectedAction();
        }

        private void tickTechniqueOnlyMode() {
            if (this.combatTarget == null || !this.combatTarget.m_6084_()) {
                return;
            }

            CompanionEntity.this.m_21563_().m_24960_(this.combatTarget, 30.0F, 30.0F);

            double distance = CompanionEntity.this.m_20270_(this.combatTarget);
            Vec3 direction = CompanionEntity.this.m_20182_().m_82546_(this.combatTarget.m_20182_());
            direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
            if (direction.m_82556_() < 0.01D) direction = CompanionEntity.this.m_20154_().m_82490_(-1.0D);
            direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_).m_82541_();
            Vec3 destination = this.combatTarget.m_20182_().m_82549_(direction.m_82490_(12.0D));

            if (distance < 11.0D || distance > 13.0D) {
                CompanionEntity.this.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.25D);
                if (distance < 9.5D) {
                    Vec3 retreat = direction.m_82490_(0.17D);
                    CompanionEntity.this.m_20256_(CompanionEntity.this.m_20184_().m_82549_(retreat));
                }
            } else CompanionEntity.this.m_21573_().m_26573_();

            this.meleeStringHitsRemaining = 0;
            this.queuedTechniqueId = null;
            this.selectedAction = CombatAction.REPOSITION;
            CompanionEntity.this.faceKiModeTarget(this.combatTarget);

            if (CompanionEntity.this.kiModeReady()
                    && this.decisionCooldown <= 0
                    && CompanionEntity.this.m_142582_(this.combatTarget)) {
                String technique = chooseDynamicRangedKiTechnique();
                if (technique != null && CompanionKiTechniqueHandler.tryUseTechnique(
                        CompanionEntity.this, this.combatTarget, technique)) {
                    CompanionEntity.this.markKiModeTechniqueUsed();
                    this.decisionCooldown = DECISION_INTERVAL;
                } else {
                    this.decisionCooldown = 12;
                }
            }
        }

        private boolean defenseKiReady() {
            if (!CompanionEntity.this.getPersistentData().m_128471_("DMZDefenseCombat")) return true;
            return CompanionEntity.this.m_9236_().m_46467_() >= CompanionEntity.this.getPersistentData().m_128454_("DMZDefenseNextKi");
        }

        private boolean defenseSpecialReady() {
            return this.defenseKiReady() && (!CompanionEntity.this.getPersistentData().m_128471_("DMZDefenseCombat")
                    || CompanionEntity.this.m_9236_().m_46467_() >= CompanionEntity.this.getPersistentData().m_128454_("DMZDefenseNextSpecial"));
        }

        private void markDefenseKiUsed(boolean special) {
            if (!CompanionEntity.this.getPersistentData().m_128471_("DMZDefenseCombat")) return;
            long now = CompanionEntity.this.m_9236_().m_46467_();
            CompanionEntity.this.getPersistentData().m_128356_("DMZDefenseNextKi", now + 200L);
            if (special) CompanionEntity.this.getPersistentData().m_128356_(
                    "DMZDefenseNextSpecial", now + 300L + CompanionEntity.this.f_19796_.m_188503_(201));
        }

    }
}
