package com.galrinor.entity;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {
    private static final EntityDataAccessor<Integer> ATTACK_ANIMATION_SEQUENCE = SynchedEntityData.m_135353_(CompanionEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ATTACK_ANIMATION_TYPE = SynchedEntityData.m_135353_(CompanionEntity.class,
            EntityDataSerializers.f_135028_);
    private int fastFlightTicks = 0;

    private class CombatModeGoal extends Goal {
        private LivingEntity combatTarget;
        private int postTeleportRecoveryTicks = 0;
        private int combatAirborneTicks = 0;
        private int footworkDirection = 1;

        private void moveToCloseTargetSide() {
            if (this.combatTarget == null) return;

            if (!m_20072_() && !this.combatTarget.m_20072_()) {
                Vec3 toTarget = this.combatTarget.m_20182_().m_82546_(m_20182_());
                Vec3 horizontal = new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_);
                if (horizontal.m_82556_() < 0.001) {
                    horizontal = new Vec3(0.0, 0.0, 1.0);
                }
                horizontal = horizontal.m_82541_();
                // Elige al azar uno de los dos flancos del target.
                Vec3 side = f_19796_.m_188499_()
                        ? new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_)
                        : new Vec3(horizontal.f_82481_, 0.0, -horizontal.f_82479_);
                Vec3 destination = this.combatTarget.m_20182_().m_82549_(side.m_82490_(1.75));
                m_21573_().m_26519_(destination.f_82479_, m_20186_(), destination.f_82481_, 1.15);
                return;
            }
            tickDynamicCombatSwimPursuit();
        }

        private boolean performCombatModeMeleeHit() {
            if (this.combatTarget == null || !this.combatTarget.m_6084_()) return false;

            CompanionResources resources = getCompanionResources();
            double calculatedStaminaCost = getCompanionStats().getStaminaPerHit(getCompanionCharacter());
            float staminaCost = calculatedStaminaCost >= Float.MAX_VALUE ? Float.MAX_VALUE
                    : (float) Math.max(0.0, calculatedStaminaCost);
            if (!resources.tryConsumeStamina(staminaCost)) return false;

            syncCompanionResources();
            m_6674_(InteractionHand.MAIN_HAND);
            int dynamicAttackType = 1 + f_19796_.m_188503_(3);
            f_19804_.m_135381_(ATTACK_ANIMATION_TYPE, dynamicAttackType);
            f_19804_.m_135381_(ATTACK_ANIMATION_SEQUENCE, f_19804_.m_135370_(ATTACK_ANIMATION_SEQUENCE) + 1);

            // Modificadores temporales: ajustan el daño base al de las stats del compañero
            // y aplican el multiplicador pasivo; se retiran tras el golpe.
            AttributeInstance attackDamage = m_21051_(Attributes.f_22281_);
            AttributeModifier companionMeleeDamageModifier = null;
            if (attackDamage != null) {
                double companionMeleeDamage = getCompanionStats().getMeleeDamage(getCompanionCharacter());
                double companionDamageAdjustment = companionMeleeDamage - attackDamage.m_22135_();
                if (Math.abs(companionDamageAdjustment) > 1e-06) {
                    companionMeleeDamageModifier = new AttributeModifier("dmz_companions_combat_mode_melee_damage",
                            companionDamageAdjustment, AttributeModifier.Operation.ADDITION);
                    attackDamage.m_22118_(companionMeleeDamageModifier);
                }
            }
            double unversedMultiplier = CompanionClassPassives.getUnversedMeleeMultiplier(CompanionEntity.this);
            AttributeModifier unversedModifier = null;
            if (attackDamage != null && unversedMultiplier > 1.0) {
                unversedModifier = new AttributeModifier("dmz_companions_unversed_melee", unversedMultiplier - 1.0,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                attackDamage.m_22118_(unversedModifier);
            }

            boolean hit;
            try {
                hit = m_7327_(this.combatTarget);
            } finally {
                if (attackDamage != null && companionMeleeDamageModifier != null) {
                    attackDamage.m_22130_(companionMeleeDamageModifier);
                }
                if (attackDamage != null && unversedModifier != null) {
                    attackDamage.m_22130_(unversedModifier);
                }
            }

            if (hit) {
                this.postTeleportRecoveryTicks = 0;
                CompanionClassPassives.onSuccessfulMeleeHit(CompanionEntity.this);
                playDynamicCombatImpactSound();
                spawnDynamicCombatPunchImpactParticle();
            }
            return true;
        }

        private void spawnDynamicCombatPunchImpactParticle() {
            if (m_9236_() instanceof ServerLevel serverLevel && this.combatTarget != null) {
                double x = this.combatTarget.m_20185_();
                double y = this.combatTarget.m_20186_() + this.combatTarget.m_20206_() * 0.6;
                double z = this.combatTarget.m_20189_();
                serverLevel.m_8767_(MainParticles.PUNCH_PARTICLE.get(), x, y, z, 0, 1.0, 1.0, 1.0, 1.0);
            }
        }

        private void playDynamicCombatImpactSound() {
            switch (f_19796_.m_188503_(6)) {
                case 0:
                    m_5496_(MainSounds.GOLPE1.get(), 1.0f, 1.0f);
                    break;
                case 1:
                    m_5496_(MainSounds.GOLPE2.get(), 1.0f, 1.0f);
                    break;
                case 2:
                    m_5496_(MainSounds.GOLPE3.get(), 1.0f, 1.0f);
                    break;
                case 3:
                    m_5496_(MainSounds.GOLPE4.get(), 1.0f, 1.0f);
                    break;
                case 4:
                    m_5496_(MainSounds.GOLPE5.get(), 1.0f, 1.0f);
                    break;
                default:
                    m_5496_(MainSounds.GOLPE6.get(), 1.0f, 1.0f);
                    break;
            }
        }

        private boolean performCombatModeKiBlast() {
            if (!defenseKiReady()) return false;

            if (this.combatTarget == null || !this.combatTarget.m_6084_() || this.combatTarget.m_213877_()
                    || !m_142582_(this.combatTarget) || m_9236_().f_46443_) {
                return false;
            }

            CompanionResources resources = getCompanionResources();
            double calculatedKiDamage = getCompanionStats().getKiDamage(getCompanionCharacter());
            if (!Double.isFinite(calculatedKiDamage)) {
                calculatedKiDamage = 1.0;
            }
            calculatedKiDamage = Math.max(1.0, calculatedKiDamage);
            float kiCost = 5.0f;
            if (!resources.tryConsumeEnergy(kiCost)) return false;

            float kiDamage = calculatedKiDamage >= Float.MAX_VALUE ? Float.MAX_VALUE : (float) calculatedKiDamage;
            Vec3 spawnPosition = m_146892_();
            Vec3 targetPosition = this.combatTarget.m_146892_();
            Vec3 direction = targetPosition.m_82546_(spawnPosition);
            if (direction.m_82556_() <= 1e-06) {
                // Se devuelve el ki si no hay dirección de disparo.
                resources.addEnergy(kiCost);
                return false;
            }
            direction = direction.m_82541_();

            KiBlastEntity blast = new KiBlastEntity(m_9236_(), CompanionEntity.this);
            blast.m_5602_(CompanionEntity.this);
            blast.setBlockDestructionEnabled(false);
            blast.setKiType(0);
            blast.setKiRenderType(0);
            blast.setSize(0.5f);
            blast.setKiSpeed(1.5f);
            blast.setKiDamage(kiDamage);
            blast.setColors(5219327, 14217727, 16777215);
            blast.setCastTime(0);
            blast.setMaxLife(100);
            blast.setTechniqueId("");
            blast.setArmorPenetration(0);
            blast.setHeal(false);
            blast.setHomingTarget(this.combatTarget.m_19879_());
            blast.setFiring(true);

            Vec3 projectileSpawn = spawnPosition.m_82549_(direction.m_82490_(0.5));
            blast.m_6034_(projectileSpawn.f_82479_, projectileSpawn.f_82480_ - 0.2, projectileSpawn.f_82481_);
            blast.m_20256_(direction.m_82490_(1.5));
            blast.m_146922_(m_146908_());
            blast.m_146926_(m_146909_());
            blast.playInitialSound(MainSounds.KIBLAST_ATTACK.get());

            boolean spawned = m_9236_().m_7967_(blast);
            if (!spawned) {
                resources.addEnergy(kiCost);
                return false;
            }
            syncCompanionResources();
            markDefenseKiUsed(false);
            return true;
        }

        private boolean targetNeedsDynamicFlight() {
            if (this.combatTarget == null) {
                this.combatAirborneTicks = 0;
                return false;
            }
            boolean airborneTarget = !this.combatTarget.m_20096_() && !this.combatTarget.m_20072_();
            if (airborneTarget && (this.combatTarget.m_20186_() > m_20186_() + 1.5 || isFlying())) {
                this.combatAirborneTicks = Math.min(14, this.combatAirborneTicks + 1);
            } else {
                this.combatAirborneTicks = 0;
            }
            return this.combatAirborneTicks >= 14 && airborneTarget;
        }

        private void updateDynamicCombatFlightState() {
            if (this.combatTarget != null && (m_20072_() || this.combatTarget.m_20072_())) {
                tickDynamicCombatSwimPursuit();
                return;
            }
            m_20282_(false);
            if (targetNeedsDynamicFlight()) {
                m_21573_().m_26573_();
                setFlying(true);
                setFastFlying(false);
                fastFlightTicks = 0;
                m_20242_(true);
                f_19789_ = 0.0f;
                tickDynamicCombatFlightPursuit();
                return;
            }
            if (isFlying() || m_20068_()) stopDynamicCombatFlight();
        }

        private void tickDynamicCombatSwimPursuit() {
            if (this.combatTarget == null) return;

            m_21573_().m_26573_();
            setFlying(false);
            setFastFlying(false);
            fastFlightTicks = 0;
            m_20242_(false);
            m_20282_(true);
            f_19789_ = 0.0f;

            Vec3 targetPoint = new Vec3(
                    this.combatTarget.m_20185_(),
                    this.combatTarget.m_20186_() + this.combatTarget.m_20206_() * 0.45,
                    this.combatTarget.m_20189_()
            );
            Vec3 toTarget = targetPoint.m_82546_(m_20182_());
            if (toTarget.m_82556_() < 0.001) {
                m_20256_(Vec3.f_82478_);
                f_19864_ = true;
                return;
            }

            double distance = toTarget.m_82553_();
            double speed = distance > 8.0 ? 0.68 : 0.46;
            Vec3 desiredVelocity = toTarget.m_82541_().m_82490_(speed);
            Vec3 currentVelocity = m_20184_();
            Vec3 newVelocity = currentVelocity.m_82549_(desiredVelocity.m_82546_(currentVelocity).m_82490_(0.45));

            m_20256_(newVelocity);
            f_19864_ = true;
        }

        private void tickDynamicCombatFlightPursuit() {
            if (this.combatTarget == null) return;

            m_21573_().m_26573_();
            m_20282_(false);
            setFlying(true);
            setFastFlying(false);
            fastFlightTicks = 0;
            m_20242_(true);
            f_19789_ = 0.0f;

            Vec3 targetPoint = new Vec3(
                    this.combatTarget.m_20185_(),
                    this.combatTarget.m_20186_() + this.combatTarget.m_20206_() * 0.45,
                    this.combatTarget.m_20189_()
            );
            Vec3 toTarget = targetPoint.m_82546_(m_20182_());
            if (toTarget.m_82556_() < 0.001) {
                m_20256_(Vec3.f_82478_);
                return;
            }

            Vec3 desiredVelocity = toTarget.m_82541_().m_82490_(0.90);
            Vec3 currentVelocity = m_20184_();
            Vec3 newVelocity = new Vec3(
                    Mth.m_14139_(0.32, currentVelocity.f_82479_, desiredVelocity.f_82479_),
                    Mth.m_14139_(0.32, currentVelocity.f_82480_, desiredVelocity.f_82480_),
                    Mth.m_14139_(0.32, currentVelocity.f_82481_, desiredVelocity.f_82481_)
            );

            m_20256_(newVelocity);
            f_19864_ = true;
        }

        private void stopDynamicCombatFlight() {
            this.combatAirborneTicks = 0;
            clearResidualCombatMovement();
        }

        private boolean teleportRepositionAroundTarget() {
            if (!isActiveSparCombatTarget(this.combatTarget)) return false;

            Vec3 targetPos = this.combatTarget.m_20182_();
            Vec3 selfPos = m_20182_();

            Vec3 outward = selfPos.m_82546_(targetPos);
            outward = new Vec3(outward.f_82479_, 0.0, outward.f_82481_);
            if (outward.m_82556_() < 0.01) {
                outward = new Vec3(1.0, 0.0, 0.0);
            }
            outward = outward.m_82541_();

            // Gira la dirección de alejamiento 45° hacia un flanco al azar.
            double flankSign = f_19796_.m_188499_() ? 1.0 : -1.0;
            double angle = flankSign * (Math.PI / 4.0);
            double cosAngle = Math.cos(angle);
            double sinAngle = Math.sin(angle);
            Vec3 flankDirection = new Vec3(
                    outward.f_82479_ * cosAngle - outward.f_82481_ * sinAngle,
                    0.0,
                    outward.f_82479_ * sinAngle + outward.f_82481_ * cosAngle
            );

            double distance = 7.0 + f_19796_.m_188500_() * 3.0;
            Vec3 preferredDestination = targetPos.m_82549_(flankDirection.m_82490_(distance));

            Vec3 destination = new Vec3(
                    preferredDestination.f_82479_,
                    this.combatTarget.m_20186_() + this.combatTarget.m_20206_() * 0.35,
                    preferredDestination.f_82481_
            );

            m_21573_().m_26573_();
            m_20256_(Vec3.f_82478_);

            destination = findDynamicTeleportPosition(destination);
            if (destination == null) return false;

            if (m_9236_() instanceof ServerLevel serverLevel) {
                double particleY = m_20186_() + m_20206_() * 0.5;
                serverLevel.m_8767_(ParticleTypes.f_123789_, m_20185_(), particleY, m_20189_(), 24, 0.3, 0.55, 0.3, 0.08);
                serverLevel.m_8767_(ParticleTypes.f_123759_, m_20185_(), particleY, m_20189_(), 10, 0.2, 0.4, 0.2, 0.03);
                serverLevel.m_8767_(MainParticles.KI_FLASH.get(), m_20185_(), particleY, m_20189_(), 1, 0, 0, 0, 0);
            }

            m_6034_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            m_20256_(Vec3.f_82478_);

            if (m_9236_() instanceof ServerLevel serverLevel) {
                double particleY = m_20186_() + m_20206_() * 0.5;
                serverLevel.m_8767_(ParticleTypes.f_123789_, m_20185_(), particleY, m_20189_(), 24, 0.3, 0.55, 0.3, 0.08);
                serverLevel.m_8767_(ParticleTypes.f_123759_, m_20185_(), particleY, m_20189_(), 10, 0.2, 0.4, 0.2, 0.03);
                serverLevel.m_8767_(MainParticles.KI_FLASH.get(), m_20185_(), particleY, m_20189_(), 1, 0, 0, 0, 0);
            }

            m_21563_().m_24960_(this.combatTarget, 30.0f, 30.0f);
            m_5496_(MainSounds.TP_SHORT.get(), 1.0f, 1.0f);
            return true;
        }

        // Busca en una rejilla de desplazamientos alrededor del destino un hueco sin colisiones.
        private Vec3 findDynamicTeleportPosition(Vec3 preferredDestination) {
            double[] offsets = {0.0, 0.75, -0.75, 1.5, -1.5, 2.25, -2.25};

            for (double offsetX : offsets) {
                for (double offsetZ : offsets) {
                    Vec3 candidate = new Vec3(
                            preferredDestination.f_82479_ + offsetX,
                            preferredDestination.f_82480_,
                            preferredDestination.f_82481_ + offsetZ
                    );
                    double dx = candidate.f_82479_ - m_20185_();
                    double dy = candidate.f_82480_ - m_20186_();
                    double dz = candidate.f_82481_ - m_20189_();
                    AABB destinationBox = m_20191_().m_82386_(dx, dy, dz);
                    if (m_9236_().m_45756_(CompanionEntity.this, destinationBox)) return candidate;
                }
            }
            return null;
        }

        private void tickOrbitFootwork() {
            if (this.combatTarget == null) return;

            Vec3 radial = m_20182_().m_82546_(this.combatTarget.m_20182_());
            radial = new Vec3(radial.f_82479_, 0.0, radial.f_82481_);
            if (radial.m_82556_() < 0.001) radial = new Vec3(1.0, 0.0, 0.0);
            radial = radial.m_82541_();
            Vec3 tangent = new Vec3(-radial.f_82481_ * this.footworkDirection, 0.0, radial.f_82479_ * this.footworkDirection);
            Vec3 targetPos = this.combatTarget.m_20182_()
                    .m_82549_(radial.m_82490_(3.25))
                    .m_82549_(tangent.m_82490_(2.2));

            if (isFlying()) {
                m_21573_().m_26573_();
                Vec3 flightStep = tangent.m_82490_(0.16).m_82549_(radial.m_82490_(0.015));
                Vec3 vel = m_20184_();
                m_20334_(flightStep.f_82479_, vel.f_82480_ * 0.65, flightStep.f_82481_);
                f_19812_ = true;
            } else {
                m_21573_().m_26519_(targetPos.f_82479_, m_20186_(), targetPos.f_82481_, 1.45);
            }
            m_21563_().m_24960_(this.combatTarget, 30.0f, 30.0f);
        }
    }
}
