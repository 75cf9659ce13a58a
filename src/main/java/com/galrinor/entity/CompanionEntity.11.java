package com.galrinor.entity;
import com.galrinor.combat.CompanionKiTechniqueHandler;
import com.galrinor.combat.CompanionTechniqueCatalog;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
    private static final EntityDataAccessor<Integer> ATTACK_ANIMATION_SEQUENCE = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ATTACK_ANIMATION_TYPE = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private int fastFlightTicks = 0;
    private class BasicCombatGoal extends Goal {
        private static final double TELEPORT_BEHIND_DISTANCE = 2.0;
        private static final double TELEPORT_SIDE_DISTANCE = 2.25;
        private static final double TELEPORT_AWAY_DISTANCE = 6.0;
        private static final double TELEPORT_BACK_IN_DISTANCE = 2.0;
        private static final double MELEE_REACH_SQR = 7.0;
        private static final double APPROACH_SPEED = 1.25;
        private static final double MANUAL_FLIGHT_TARGET_HEIGHT_RATIO = 0.45;
        private static final double MANUAL_FLIGHT_STEERING = 0.28;
        private static final double MANUAL_FLIGHT_MAX_SPEED = 0.82;
        private static final double KI_PROTECTION_MIN_DISTANCE = 9.5;
        private static final double KI_PROTECTION_PREFERRED_DISTANCE = 12.0;
        private static final double KI_PROTECTION_MAX_DISTANCE = 13.0;
        private static final double KI_PROTECTION_SPEED = 1.25;
        private static final double KI_PROTECTION_RADIAL_STEERING = 0.17;

        private LivingEntity combatTarget;
        private int patternStep = 0;
        private int actionCooldown = 0;
        private int combatAirborneTicks = 0;
        private int movementTicks = 0;
        private Vec3 movementDestination;

        private void tickProtectionTechniqueMode() {
            if (combatTarget == null) return;
            CompanionEntity.this.m_21563_().m_24960_(combatTarget, 30.0F, 30.0F);
            Vec3 radial = CompanionEntity.this.m_20182_().m_82546_(combatTarget.m_20182_());
            radial = new Vec3(radial.f_82479_, 0.0D, radial.f_82481_);
            if (radial.m_82556_() < 0.01D) {
                radial = CompanionEntity.this.m_20154_().m_82490_(-1.0D);
            }
            radial = new Vec3(radial.f_82479_, 0.0D, radial.f_82481_).m_82541_();
            Vec3 desired = combatTarget.m_20182_().m_82549_(radial.m_82490_(KI_PROTECTION_PREFERRED_DISTANCE));
            double distance = CompanionEntity.this.m_20270_(combatTarget);
            // Hold position while inside the 11..13 block band, otherwise walk back to the preferred ring
            if (distance < 11.0D || distance > KI_PROTECTION_MAX_DISTANCE) {
                CompanionEntity.this.m_21573_().m_26519_(desired.f_82479_, desired.f_82480_, desired.f_82481_, KI_PROTECTION_SPEED);
                if (distance < KI_PROTECTION_MIN_DISTANCE) {
                    CompanionEntity.this.m_20256_(CompanionEntity.this.m_20184_().m_82549_(radial.m_82490_(KI_PROTECTION_RADIAL_STEERING)));
                }
            } else {
                CompanionEntity.this.m_21573_().m_26573_();
            }
            faceKiModeTarget(combatTarget);
            if (!kiModeReady() || !CompanionEntity.this.m_142582_(combatTarget)) return;
            List<String> ready = new ArrayList<>();
            CompanionResources resources = CompanionEntity.this.getCompanionResources();
            for (CompanionTechniqueCatalog.Entry technique : CompanionTechniqueCatalog.getAll()) {
                if (technique.resourceType() != CompanionTechniqueCatalog.ResourceType.KI
                        || !technique.requiresTarget()
                        || !CompanionEntity.this.getCompanionStats().hasKiTechnique(technique.techniqueId())
                        || CompanionKiTechniqueHandler.getRemainingCooldownTicks(CompanionEntity.this, technique.techniqueId()) > 0L) {
                    continue;
                }
                float cost = CompanionKiTechniqueHandler.getTechniqueKiCost(CompanionEntity.this, technique.techniqueId());
                if (cost > 0.0F && resources.hasEnergy(cost)) ready.add(technique.techniqueId());
            }
            if (ready.isEmpty()) return;
            String techniqueId = ready.get(CompanionEntity.this.f_19796_.m_188503_(ready.size()));
            faceKiModeTarget(combatTarget);
            if (CompanionKiTechniqueHandler.tryUseTechnique(CompanionEntity.this, combatTarget, techniqueId)) {
                markKiModeTechniqueUsed();
            }
        }

        private void tickCombatTarget() {
            if (CompanionEntity.this.getPersistentData().m_128471_("DMZCKiModeOnly")) {
                tickProtectionTechniqueMode();
                return;
            }
            boolean targetAirborne = !this.combatTarget.m_20096_() && !this.combatTarget.m_20072_();
            if (targetAirborne && (this.combatTarget.m_20186_() > CompanionEntity.this.m_20186_() + 1.5D
                    || CompanionEntity.this.isFlying())) {
                this.combatAirborneTicks = Math.min(14, this.combatAirborneTicks + 1);
            } else {
                this.combatAirborneTicks = 0;
            }
            boolean shouldFlyForCombat = CompanionEntity.this.m_20072_()
                    || this.combatTarget.m_20072_()
                    || targetAirborne && this.combatAirborneTicks >= 14;
            if (shouldFlyForCombat) {
                tickCombatFlightPursuit();
            } else if (CompanionEntity.this.isFlying() || CompanionEntity.this.m_20068_()) {
                clearResidualCombatMovement();
            }
            CompanionEntity.this.m_21563_().m_24960_(this.combatTarget, 30.0F, 30.0F);

            // Steps 2 and 5 are movement phases between the melee strikes
            if (this.patternStep == 2) {
                tickReposition();
                return;
            }
            if (this.patternStep == 5) {
                tickDashPast();
                return;
            }

            double dist = CompanionEntity.this.m_20280_(this.combatTarget);
            if (dist > MELEE_REACH_SQR) {
                if (!CompanionEntity.this.isFlying()) {
                    CompanionEntity.this.m_21573_().m_5624_(this.combatTarget, APPROACH_SPEED);
                }
                return;
            }

            CompanionEntity.this.m_21573_().m_26573_();
            if (CompanionEntity.this.isFlying()) {
                CompanionEntity.this.m_20256_(CompanionEntity.this.m_20184_().m_82490_(0.35D));
            }
            if (this.actionCooldown > 0) {
                return;
            }
            if (!CompanionEntity.this.m_142582_(this.combatTarget)) {
                return;
            }

            // Steps 7 to 16 form the teleport combo chain
            switch (this.patternStep) {
                case 0 -> {
                    performMeleeHit(false);
                    this.patternStep = 1;
                    this.actionCooldown = 10;
                }
                case 1 -> {
                    performMeleeHit(false);
                    this.patternStep = 2;
                    this.movementTicks = 0;
                    this.movementDestination = null;
                }
                case 3 -> {
                    performMeleeHit(true);
                    this.patternStep = 4;
                    this.actionCooldown = 14;
                }
                case 4 -> {
                    performMeleeHit(false);
                    this.patternStep = 5;
                    this.movementTicks = 0;
                    this.movementDestination = null;
                }
                case 6 -> {
                    performMeleeHit(true);
                    this.patternStep = 0;
                    this.actionCooldown = 14;
                }
                case 7 -> {
                    teleportBehindTarget();
                    this.patternStep = 8;
                    this.actionCooldown = 2;
                }
                case 8 -> {
                    performMeleeHit(false);
                    this.patternStep = 9;
                    this.actionCooldown = 6;
                }
                case 9 -> {
                    performMeleeHit(false);
                    this.patternStep = 10;
                    this.actionCooldown = 3;
                }
                case 10 -> {
                    teleportToTargetSide();
                    this.patternStep = 11;
                    this.actionCooldown = 2;
                }
                case 11 -> {
                    performMeleeHit(true);
                    this.patternStep = 12;
                    this.actionCooldown = 3;
                }
                case 12 -> {
                    teleportBehindTarget();
                    this.patternStep = 13;
                    this.actionCooldown = 2;
                }
                case 13 -> {
                    performMeleeHit(false);
                    this.patternStep = 14;
                    this.actionCooldown = 3;
                }
                case 14 -> {
                    teleportAwayFromTarget();
                    this.patternStep = 15;
                    this.actionCooldown = 3;
                }
                case 15 -> {
                    teleportBackInToTarget();
                    this.patternStep = 16;
                    this.actionCooldown = 2;
                }
                case 16 -> {
                    performMeleeHit(true);
                    this.patternStep = 0;
                    this.actionCooldown = 14;
                }
                default -> resetFightPattern();
            }
        }

        private void tickCombatFlightPursuit() {
            if (this.combatTarget == null) return;

            CompanionEntity.this.m_21573_().m_26573_();
            CompanionEntity.this.setFlying(true);
            CompanionEntity.this.setFastFlying(false);
            CompanionEntity.this.fastFlightTicks = 0;
            CompanionEntity.this.m_20242_(true);
            CompanionEntity.this.f_19789_ = 0.0F;

            Vec3 targetPoint = new Vec3(
                    this.combatTarget.m_20185_(),
                    this.combatTarget.m_20186_() + this.combatTarget.m_20206_() * MANUAL_FLIGHT_TARGET_HEIGHT_RATIO,
                    this.combatTarget.m_20189_());
            Vec3 pursuit = targetPoint.m_82546_(CompanionEntity.this.m_20182_());

            if (pursuit.m_82556_() < 0.001D) {
                CompanionEntity.this.m_20256_(Vec3.f_82478_);
                return;
            }

            Vec3 desired = pursuit.m_82541_().m_82490_(MANUAL_FLIGHT_MAX_SPEED);
            Vec3 current = CompanionEntity.this.m_20184_();
            Vec3 motion = new Vec3(
                    Mth.m_14139_(MANUAL_FLIGHT_STEERING, current.f_82479_, desired.f_82479_),
                    Mth.m_14139_(MANUAL_FLIGHT_STEERING, current.f_82480_, desired.f_82480_),
                    Mth.m_14139_(MANUAL_FLIGHT_STEERING, current.f_82481_, desired.f_82481_));
            CompanionEntity.this.m_20256_(motion);
            CompanionEntity.this.f_19864_ = true;
        }

        private void teleportBehindTarget() {
            if (combatTarget == null) return;

            Vec3 targetLook = combatTarget.m_20154_();
            Vec3 back = new Vec3(targetLook.f_82479_, 0.0D, targetLook.f_82481_);
            if (back.m_82556_() < 0.001D) {
                back = combatTarget.m_20182_().m_82546_(CompanionEntity.this.m_20182_());
                back = new Vec3(back.f_82479_, 0.0D, back.f_82481_);
            }
            if (back.m_82556_() < 0.001D) {
                back = new Vec3(0.0D, 0.0D, 1.0D);
            }

            back = back.m_82541_();
            Vec3 destination = combatTarget.m_20182_().m_82546_(back.m_82490_(TELEPORT_BEHIND_DISTANCE));
            teleportForCombo(destination);
        }

        private void teleportToTargetSide() {
            if (combatTarget == null) return;

            Vec3 targetLook = combatTarget.m_20154_();
            Vec3 forward = new Vec3(targetLook.f_82479_, 0.0D, targetLook.f_82481_);
            if (forward.m_82556_() < 0.001D) {
                forward = new Vec3(0.0D, 0.0D, 1.0D);
            }
            forward = forward.m_82541_();

            Vec3 side = CompanionEntity.this.f_19796_.m_188499_()
                    ? new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_)
                    : new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
            Vec3 destination = combatTarget.m_20182_().m_82549_(side.m_82490_(TELEPORT_SIDE_DISTANCE));
            teleportForCombo(destination);
        }

        private void teleportAwayFromTarget() {
            if (combatTarget == null) return;

            Vec3 away = CompanionEntity.this.m_20182_().m_82546_(combatTarget.m_20182_());
            away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
            if (away.m_82556_() < 0.001D) {
                Vec3 targetLook = combatTarget.m_20154_();
                away = new Vec3(-targetLook.f_82479_, 0.0D, -targetLook.f_82481_);
            }
            if (away.m_82556_() < 0.001D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }

            Vec3 destination = combatTarget.m_20182_().m_82549_(away.m_82541_().m_82490_(TELEPORT_AWAY_DISTANCE));
            teleportForCombo(destination);
        }

        private void teleportBackInToTarget() {
            if (combatTarget == null) return;

            Vec3 fromTarget = CompanionEntity.this.m_20182_().m_82546_(combatTarget.m_20182_());
            fromTarget = new Vec3(fromTarget.f_82479_, 0.0D, fromTarget.f_82481_);
            if (fromTarget.m_82556_() < 0.001D) {
                fromTarget = new Vec3(1.0D, 0.0D, 0.0D);
            }

            Vec3 destination = combatTarget.m_20182_().m_82549_(fromTarget.m_82541_().m_82490_(TELEPORT_BACK_IN_DISTANCE));
            teleportForCombo(destination);
        }

        private void teleportForCombo(Vec3 destination) {
            if (!isActiveSparCombatTarget(combatTarget)) return;

            destination = clampToCombatTerritory(new Vec3(destination.f_82479_, combatTarget.m_20186_(), destination.f_82481_));
            CompanionEntity.this.m_21573_().m_26573_();
            CompanionEntity.this.m_20256_(Vec3.f_82478_);

            double dx = destination.f_82479_ - CompanionEntity.this.m_20185_();
            double dy = destination.f_82480_ - CompanionEntity.this.m_20186_();
            double dz = destination.f_82481_ - CompanionEntity.this.m_20189_();
            AABB candidateBox = CompanionEntity.this.m_20191_().m_82386_(dx, dy, dz);
            if (!CompanionEntity.this.m_9236_().m_45756_(CompanionEntity.this, candidateBox)) {
                destination = findNearbyTeleportPosition(destination);
            }

            CompanionEntity.this.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            CompanionEntity.this.m_20256_(Vec3.f_82478_);
            CompanionEntity.this.m_21563_().m_24960_(combatTarget, 30.0F, 30.0F);
            CompanionEntity.this.m_5496_(MainSounds.TP_SHORT.get(), 1.0F, 1.0F);
        }

        private Vec3 findNearbyTeleportPosition(Vec3 preferred) {
            double[] offsets = {0.75D, -0.75D, 1.5D, -1.5D, 2.25D, -2.25D};
            for (double xOffset : offsets) {
                for (double zOffset : offsets) {
                    Vec3 candidate = clampToCombatTerritory(new Vec3(
                            preferred.f_82479_ + xOffset,
                            preferred.f_82480_,
                            preferred.f_82481_ + zOffset));
                    double dx = candidate.f_82479_ - CompanionEntity.this.m_20185_();
                    double dy = candidate.f_82480_ - CompanionEntity.this.m_20186_();
                    double dz = candidate.f_82481_ - CompanionEntity.this.m_20189_();
                    AABB candidateBox = CompanionEntity.this.m_20191_().m_82386_(dx, dy, dz);
                    if (CompanionEntity.this.m_9236_().m_45756_(CompanionEntity.this, candidateBox)) {
                        return candidate;
                    }
                }
            }
            return CompanionEntity.this.m_20182_();
        }

        private boolean performBasicKiBlast() {
            if (this.combatTarget == null || !this.combatTarget.m_6084_() || CompanionEntity.this.m_9236_().f_46443_)
                return false;

            CompanionResources resources = CompanionEntity.this.getCompanionResources();
            double calculatedKiDamage = CompanionEntity.this.getCompanionStats().getKiDamage(CompanionEntity.this.getCompanionCharacter());
            if (!Double.isFinite(calculatedKiDamage) || calculatedKiDamage <= 0.0D)
                return false;

            float kiCost = 5.0F;
            if (!resources.tryConsumeEnergy(kiCost)) return false;

            float kiDamage = calculatedKiDamage >= Float.MAX_VALUE
                    ? Float.MAX_VALUE
                    : (float) calculatedKiDamage;
            Vec3 origin = CompanionEntity.this.m_146892_();
            Vec3 targetPos = this.combatTarget.m_146892_();
            Vec3 direction = targetPos.m_82546_(origin);
            if (direction.m_82556_() <= 0.000001D) {
                resources.addEnergy(kiCost);
                return false;
            }
            direction = direction.m_82541_();

            KiBlastEntity kiBlast = new KiBlastEntity(CompanionEntity.this.m_9236_(), CompanionEntity.this);
            kiBlast.m_5602_(CompanionEntity.this);
            kiBlast.setBlockDestructionEnabled(false);
            kiBlast.setKiType(0);
            kiBlast.setKiRenderType(0);
            kiBlast.setSize(0.5F);
            kiBlast.setKiSpeed(1.5F);
            kiBlast.setKiDamage(kiDamage);
            kiBlast.setColors(0x4FA3FF, 0xD8F1FF, 0xFFFFFF);
            kiBlast.setCastTime(0);
            kiBlast.setMaxLife(100);
            kiBlast.setTechniqueId("");
            kiBlast.setArmorPenetration(0);
            kiBlast.setHeal(false);
            kiBlast.setHomingTarget(this.combatTarget.m_19879_());
            kiBlast.setFiring(true);
            Vec3 spawn = origin.m_82549_(direction.m_82490_(0.5D));
            kiBlast.m_6034_(spawn.f_82479_, spawn.f_82480_ - 0.2D, spawn.f_82481_);
            kiBlast.m_20256_(direction.m_82490_(1.5D));
            kiBlast.m_146922_(CompanionEntity.this.m_146908_());
            kiBlast.m_146926_(CompanionEntity.this.m_146909_());
            kiBlast.playInitialSound(MainSounds.KIBLAST_ATTACK.get());

            boolean spawned = CompanionEntity.this.m_9236_().m_7967_(kiBlast);
            if (!spawned) {
                resources.addEnergy(kiCost);
                return false;
            }

            CompanionEntity.this.syncCompanionResources();
            return true;
        }

        private void performMeleeHit(boolean finisher) {
            CompanionResources resources = CompanionEntity.this.getCompanionResources();
            double calculatedStaminaCost = CompanionEntity.this.getCompanionStats().getStaminaPerHit(CompanionEntity.this.getCompanionCharacter());
            float staminaCost = calculatedStaminaCost >= Float.MAX_VALUE
                    ? Float.MAX_VALUE
                    : (float) Math.max(0.0D, calculatedStaminaCost);
            if (!resources.tryConsumeStamina(staminaCost)) return;
            CompanionEntity.this.syncCompanionResources();

            CompanionEntity.this.m_6674_(InteractionHand.MAIN_HAND);
            CompanionEntity.this.f_19804_.m_135381_(ATTACK_ANIMATION_TYPE, finisher ? 1 : 0);
            int animationSequence = CompanionEntity.this.f_19804_.m_135370_(ATTACK_ANIMATION_SEQUENCE) + 1;
            CompanionEntity.this.f_19804_.m_135381_(ATTACK_ANIMATION_SEQUENCE, animationSequence);
            double martialMultiplier = CompanionClassPassives.getMartialArtistStrikeDamageMultiplier(CompanionEntity.this, this.combatTarget);
            double critChance = CompanionClassPassives.getBerserkerCriticalChance(CompanionEntity.this);
            boolean critical = critChance > 0.0D && CompanionEntity.this.f_19796_.m_188500_() < critChance;
            AttributeInstance attackDamage = CompanionEntity.this.m_21051_(Attributes.f_22281_);
            AttributeModifier temporaryDamageModifier = null;
            AttributeModifier temporaryMultiplier = null;
            AttributeModifier criticalModifier = null;
            if (attackDamage != null) {
                double desiredDamage = CompanionEntity.this.getCompanionStats().getMeleeDamage(CompanionEntity.this.getCompanionCharacter());
                double baseDamage = attackDamage.m_22135_();
                double adjustment = desiredDamage - baseDamage;
                if (Math.abs(adjustment) > 0.000001D) {
                    temporaryDamageModifier = new AttributeModifier(
                            "dmz_companions_companion_melee_damage",
                            adjustment,
                            AttributeModifier.Operation.ADDITION);
                    attackDamage.m_22118_(temporaryDamageModifier);
                }
            }
            if (attackDamage != null && martialMultiplier > 1.0D) {
                temporaryMultiplier = new AttributeModifier(
                        "dmz_companions_martial_artist",
                        martialMultiplier - 1.0D,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                attackDamage.m_22118_(temporaryMultiplier);
            }
            if (attackDamage != null && critical) {
                criticalModifier = new AttributeModifier(
                        "dmz_companions_berserker_critical",
                        1.0D,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                attackDamage.m_22118_(criticalModifier);
            }
            double unversedMultiplier = CompanionClassPassives.getUnversedMeleeMultiplier(CompanionEntity.this);
            AttributeModifier unversedModifier = null;
            if (attackDamage != null && unversedMultiplier > 1.0D) {
                unversedModifier = new AttributeModifier(
                        "dmz_companions_unversed_melee",
                        unversedMultiplier - 1.0D,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                attackDamage.m_22118_(unversedModifier);
            }
            boolean hit;
            try {
                hit = CompanionEntity.this.m_7327_(this.combatTarget);
            } finally {
                if (attackDamage != null && temporaryDamageModifier != null) attackDamage.m_22130_(temporaryDamageModifier);
                if (attackDamage != null && temporaryMultiplier != null) attackDamage.m_22130_(temporaryMultiplier);
                if (attackDamage != null && criticalModifier != null) attackDamage.m_22130_(criticalModifier);
                if (attackDamage != null && unversedModifier != null) attackDamage.m_22130_(unversedModifier);
            }
            if (hit) {
                CompanionClassPassives.onSuccessfulMeleeHit(CompanionEntity.this);
                playRandomImpactSound();
                spawnPunchImpactParticle();
            }
        }
    }
}
