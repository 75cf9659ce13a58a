package com.galrinor.entity;
import com.galrinor.combat.CompanionKiTechniqueHandler;
import com.galrinor.combat.CompanionTechniqueCatalog;
import com.dragonminez.common.init.entities.IBattlePower;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {

    private static final EntityDataAccessor<Integer> ATTACK_ANIMATION_SEQUENCE =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ATTACK_ANIMATION_TYPE =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private enum CombatAction {
        MELEE,
        TECHNIQUE,
        KI_BLAST,
        FLANK,
        DISENGAGE,
        REPOSITION
    }

    private class CombatModeGoal extends Goal {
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
        private int footworkDirection = 1;

        // Weighted roll by companion class; repeating the same action too often forces a different one.
        private CombatAction chooseNextAction() {
            double distanceSqr = m_20280_(combatTarget);
            boolean canSpecial = rangedAttackLockout <= 0
                    && defenseSpecialReady()
                    && !getPersistentData().m_128471_("DMZCKiDisabled")
                    && CompanionEntity.this.m_142582_(combatTarget);
            boolean canBlast = defenseKiReady()
                    && kiBlastCooldown <= 0
                    && rangedAttackLockout <= 0
                    && !getPersistentData().m_128471_("DMZCKiDisabled")
                    && CompanionEntity.this.m_142582_(combatTarget);
            String companionClass = getCompanionClass();
            boolean spiritualist = "spiritualist".equalsIgnoreCase(companionClass);
            boolean martialArtist = "martial_artist".equalsIgnoreCase(companionClass)
                    || "martialartist".equalsIgnoreCase(companionClass);
            int meleeWeight = spiritualist ? 20 : martialArtist ? 55 : 40;
            int kiWeight = spiritualist ? 50 : martialArtist ? 10 : 20;
            int positionWeight = spiritualist ? 15 : 20;
            int defenseWeight = spiritualist ? 15 : martialArtist ? 15 : 20;
            if (distanceSqr < 9.0 && previousAction == CombatAction.MELEE) {
                meleeWeight = Math.max(10, meleeWeight - 15);
                defenseWeight += 15;
            }

            int roll = CompanionEntity.this.f_19796_.m_188503_(meleeWeight + kiWeight + positionWeight + defenseWeight);
            CombatAction choice;
            if (roll < meleeWeight) {
                choice = CombatAction.MELEE;
            } else if ((roll -= meleeWeight) < kiWeight) {
                String technique = canSpecial ? chooseDynamicRangedKiTechnique() : null;
                if (technique != null && (spiritualist || !canBlast || CompanionEntity.this.f_19796_.m_188499_())) {
                    queuedTechniqueId = technique;
                    choice = CombatAction.TECHNIQUE;
                } else if (canBlast) {
                    choice = CombatAction.KI_BLAST;
                } else if (technique != null) {
                    queuedTechniqueId = technique;
                    choice = CombatAction.TECHNIQUE;
                } else {
                    choice = CombatAction.FLANK;
                }
            } else if ((roll -= kiWeight) < positionWeight) {
                choice = CompanionEntity.this.f_19796_.m_188499_() ? CombatAction.FLANK : CombatAction.REPOSITION;
            } else {
                choice = CombatAction.DISENGAGE;
            }

            if (choice == previousAction) {
                sameActionStreak++;
                if (sameActionStreak >= 2 && choice != CombatAction.TECHNIQUE) {
                    choice = pickDifferentAction(choice, distanceSqr);
                    sameActionStreak = 0;
                }
            } else {
                sameActionStreak = 0;
            }

            previousAction = choice;
            return choice;
        }

        private String chooseDynamicRangedKiTechnique() {
            if (!defenseSpecialReady()) return null;
            LivingEntity target = combatTarget;
            if (target == null || !target.m_6084_() || target.m_213877_()) return null;

            CompanionResources resources = getCompanionResources();
            double distanceSqr = m_20280_(target);
            int totalWeight = 0;
            for (CompanionTechniqueCatalog.Entry entry : CompanionTechniqueCatalog.getAll()) {
                if (entry.resourceType() != CompanionTechniqueCatalog.ResourceType.KI) continue;
                if (!isDynamicComboTechniqueEligible(entry, resources, distanceSqr)) continue;
                totalWeight += getDynamicComboTechniqueWeight(entry);
            }

            if (totalWeight <= 0) return null;

            int roll = CompanionEntity.this.f_19796_.m_188503_(totalWeight);
            for (CompanionTechniqueCatalog.Entry entry : CompanionTechniqueCatalog.getAll()) {
                if (entry.resourceType() != CompanionTechniqueCatalog.ResourceType.KI) continue;
                if (!isDynamicComboTechniqueEligible(entry, resources, distanceSqr)) continue;
                roll -= getDynamicComboTechniqueWeight(entry);
                if (roll < 0) return entry.techniqueId();
            }

            return null;
        }

        private CombatAction pickDifferentAction(CombatAction excluded, double distanceSqr) {
            if (distanceSqr <= 9.0) {
                return excluded != CombatAction.FLANK ? CombatAction.FLANK : (excluded != CombatAction.DISENGAGE ? CombatAction.DISENGAGE : CombatAction.MELEE);
            }
            if (distanceSqr >= 64.0 && kiBlastCooldown <= 0 && excluded != CombatAction.KI_BLAST) {
                return CombatAction.KI_BLAST;
            }
            return excluded != CombatAction.MELEE ? CombatAction.MELEE : CombatAction.FLANK;
        }

        private void tickSelectedAction() {
            double distanceSqr = m_20280_(combatTarget);
            switch (selectedAction) {
                case MELEE -> {
                    if (meleeStringHitsRemaining <= 0) {
                        decisionCooldown = 0;
                        return;
                    }
                    if (distanceSqr > 9.0) {
                        if (CompanionEntity.this.m_20072_() || combatTarget.m_20072_()) {
                            tickDynamicCombatSwimPursuit();
                        } else if (CompanionEntity.this.isFlying()) {
                            tickDynamicCombatFlightPursuit();
                        } else {
                            CompanionEntity.this.m_21573_().m_5624_(combatTarget, 1.65);
                        }
                    } else {
                        if (!CompanionEntity.this.m_142582_(combatTarget)) {
                            if (CompanionEntity.this.isFlying()) {
                                tickDynamicCombatFlightPursuit();
                            } else {
                                CompanionEntity.this.m_21573_().m_5624_(combatTarget, 1.65);
                            }
                            return;
                        }
                        CompanionEntity.this.m_21573_().m_26573_();
                        if (meleeHitCooldown <= 0) {
                            boolean hitPerformed = performCombatModeMeleeHit();
                            if (!hitPerformed) {
                                meleeHitCooldown = 10;
                                return;
                            }

                            meleeStringHitsRemaining--;
                            meleeStringHitNumber++;
                            if (meleeStringHitsRemaining <= 0) {
                                finishDynamicMeleeString();
                                return;
                            }

                            meleeHitCooldown = 3 + CompanionEntity.this.f_19796_.m_188503_(3);
                            if (meleeStringHitNumber > 0 && CompanionEntity.this.f_19796_.m_188501_() < 0.35F) {
                                moveToCloseTargetSide();
                            }
                        }
                    }
                }
                case TECHNIQUE -> {
                    if (combatTarget == null || !combatTarget.m_6084_() || combatTarget.m_213877_() || queuedTechniqueId == null || queuedTechniqueId.isBlank()) {
                        queuedTechniqueId = null;
                        selectedAction = CombatAction.REPOSITION;
                        decisionCooldown = 0;
                        return;
                    }

                    CompanionEntity.this.m_21573_().m_26573_();
                    CompanionEntity.this.m_21563_().m_24960_(combatTarget, 30.0F, 30.0F);
                    String techniqueId = queuedTechniqueId;
                    queuedTechniqueId = null;
                    CompanionTechniqueCatalog.Entry queuedEntry = CompanionTechniqueCatalog.findTechnique(techniqueId);
                    if (queuedEntry != null && queuedEntry.resourceType() == CompanionTechniqueCatalog.ResourceType.STAMINA) {
                        playDynamicStrikeTechniqueAnimation(techniqueId);
                    }
                    boolean isKiTechnique = queuedEntry != null && queuedEntry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI;
                    boolean usedTechnique = (!isKiTechnique || defenseSpecialReady())
                            && CompanionKiTechniqueHandler.tryUseTechnique(CompanionEntity.this, combatTarget, techniqueId);
                    if (usedTechnique && isKiTechnique) {
                        markDefenseKiUsed(true);
                    }
                    boolean firedFallback = false;
                    if (!usedTechnique && kiBlastCooldown <= 0 && CompanionEntity.this.m_142582_(combatTarget)) {
                        firedFallback = performCombatModeKiBlast();
                        if (firedFallback) {
                            kiBlastCooldown = 30;
                            rangedAttackLockout = 50;
                        }
                    }
                    if (usedTechnique) {
                        rangedAttackLockout = 50;
                        suppressNextTechniqueFinisher = true;
                        selectedAction = CombatAction.DISENGAGE;
                        footworkTicks = 0;
                        meleeHitCooldown = 4;
                        decisionCooldown = 0;
                    } else if (firedFallback) {
                        suppressNextTechniqueFinisher = true;
                        selectedAction = CombatAction.DISENGAGE;
                        footworkTicks = 0;
                        meleeHitCooldown = 4;
                        decisionCooldown = 0;
                    } else {
                        selectedAction = CombatAction.REPOSITION;
                        decisionCooldown = 0;
                    }
                }
                case KI_BLAST -> {
                    if (combatTarget == null || !combatTarget.m_6084_() || combatTarget.m_213877_() || !CompanionEntity.this.m_142582_(combatTarget)) {
                        selectedAction = CombatAction.REPOSITION;
                        decisionCooldown = 0;
                        return;
                    }

                    CompanionEntity.this.m_21573_().m_26573_();
                    CompanionEntity.this.m_21563_().m_24960_(combatTarget, 30.0F, 30.0F);
                    if (kiBlastCooldown <= 0) {
                        boolean fired = performCombatModeKiBlast();
                        if (fired) {
                            kiBlastCooldown = 30;
                            rangedAttackLockout = 50;
                            selectedAction = CombatAction.FLANK;
                            footworkTicks = 0;
                            decisionCooldown = 0;
                        } else {
                            selectedAction = CombatAction.REPOSITION;
                            decisionCooldown = 20;
                        }
                    }
                }
                case FLANK -> {
                    if (footworkTicks <= 0) {
                        footworkTicks = 8 + CompanionEntity.this.f_19796_.m_188503_(11);
                        if (CompanionEntity.this.f_19796_.m_188501_() < 0.35F) {
                            footworkDirection *= -1;
                        }
                    }
                    tickOrbitFootwork();
                    footworkTicks--;
                    if (footworkTicks <= 0) {
                        selectedAction = CombatAction.REPOSITION;
                        decisionCooldown = 0;
                    }
                }
                case DISENGAGE -> {
                    if (footworkTicks <= 0) {
                        footworkTicks = 24 + CompanionEntity.this.f_19796_.m_188503_(32);
                    }
                    tickDisengageFootwork();
                    footworkTicks--;
                    if (footworkTicks <= 0) {
                        selectedAction = CombatAction.REPOSITION;
                        decisionCooldown = 0;
                    }
                }
                case REPOSITION -> {
                    boolean canTeleport = isActiveSparCombatTarget(combatTarget)
                            && teleportRepositionCooldown <= 0
                            && CompanionEntity.this.f_19796_.m_188501_() < (getPersistentData().m_128471_("DMZDefenseCombat") ? 0.78F : 0.22F);
                    if (canTeleport) {
                        boolean teleported = teleportRepositionAroundTarget();
                        if (teleported) {
                            teleportRepositionCooldown = 70;
                            CompanionEntity.this.m_6710_(combatTarget);
                            CompanionEntity.this.m_21563_().m_24960_(combatTarget, 30.0F, 30.0F);
                            meleeStringHitsRemaining = 0;
                            queuedTechniqueId = null;
                            selectedAction = CombatAction.DISENGAGE;
                            defensivePauseTicks = 25 + CompanionEntity.this.f_19796_.m_188503_(36);
                            postTeleportRecoveryTicks = 0;
                            decisionCooldown = defensivePauseTicks;
                            if (CompanionEntity.this.m_20072_() || combatTarget.m_20072_()) {
                                tickDynamicCombatSwimPursuit();
                            } else if (CompanionEntity.this.isFlying()) {
                                tickDynamicCombatFlightPursuit();
                            } else {
                                CompanionEntity.this.m_21573_().m_5624_(combatTarget, 1.65);
                            }
                            return;
                        }
                        teleportRepositionCooldown = 8;
                    }
                    if (CompanionEntity.this.m_20072_() || combatTarget.m_20072_()) {
                        tickDynamicCombatSwimPursuit();
                    } else {
                        moveToTargetSide();
                    }
                    decisionCooldown = 20;
                }
            }
        }

        private void beginDynamicMeleeString() {
            meleeStringHitsRemaining = 2 + CompanionEntity.this.f_19796_.m_188503_(3);
            meleeStringHitNumber = 0;
            meleeHitCooldown = 0;
        }

        private void finishDynamicMeleeString() {
            meleeStringHitsRemaining = 0;
            meleeStringHitNumber = 0;
            meleeHitCooldown = 0;
            queuedTechniqueId = null;
            if (suppressNextTechniqueFinisher) {
                suppressNextTechniqueFinisher = false;
                decisionCooldown = 0;
                return;
            }
            if (tryQueueDefensiveUtilityTechnique()) {
                return;
            }
            if (combatTarget != null
                    && combatTarget.m_6084_()
                    && !combatTarget.m_213877_()
                    && rangedAttackLockout <= 0
                    && CompanionEntity.this.m_142582_(combatTarget)
                    && CompanionEntity.this.f_19796_.m_188501_() < 0.25F) {
                String techniqueId = chooseDynamicComboTechnique();
                if (techniqueId != null) {
                    queuedTechniqueId = techniqueId;
                    selectedAction = CombatAction.TECHNIQUE;
                    decisionCooldown = 2;
                    return;
                }
            }

            if (kiBlastCooldown <= 0
                    && rangedAttackLockout <= 0
                    && combatTarget != null
                    && combatTarget.m_6084_()
                    && !combatTarget.m_213877_()
                    && CompanionEntity.this.m_142582_(combatTarget)
                    && CompanionEntity.this.f_19796_.m_188501_() < 0.25F) {
                selectedAction = CombatAction.KI_BLAST;
                decisionCooldown = 20;
                return;
            }

            decisionCooldown = 0;
        }

        private boolean tryQueueDefensiveUtilityTechnique() {
            if (!defenseSpecialReady()) return false;
            if (combatTarget == null || !combatTarget.m_6084_() || combatTarget.m_213877_()) return false;
            if (m_20280_(combatTarget) > 25.0) return false;
            float maxHealth = m_21233_();
            if (maxHealth <= 0.0F || m_21223_() / maxHealth > 0.55F) return false;
            if (CompanionEntity.this.f_19796_.m_188501_() >= 0.35F) return false;

            CompanionTechniqueCatalog.Entry solarFlare = CompanionTechniqueCatalog.findTechnique("taiyoken");
            if (solarFlare == null || solarFlare.requiresTarget() || solarFlare.resourceType() != CompanionTechniqueCatalog.ResourceType.KI) return false;
            if (!getCompanionStats().hasKiTechnique("taiyoken")) return false;
            if (CompanionKiTechniqueHandler.getRemainingCooldownTicks(CompanionEntity.this, "taiyoken") > 0L) return false;

            float kiCost = CompanionKiTechniqueHandler.getTechniqueKiCost(CompanionEntity.this, "taiyoken");
            if (kiCost <= 0.0F || !getCompanionResources().hasEnergy(kiCost)) return false;

            queuedTechniqueId = "taiyoken";
            selectedAction = CombatAction.TECHNIQUE;
            decisionCooldown = 2;
            return true;
        }

        private String chooseDynamicComboTechnique() {
            if (combatTarget == null || !combatTarget.m_6084_() || combatTarget.m_213877_()) return null;

            CompanionResources resources = getCompanionResources();
            double distanceSqr = m_20280_(combatTarget);
            int strikeWeight = 0;
            int kiWeight = 0;

            for (CompanionTechniqueCatalog.Entry entry : CompanionTechniqueCatalog.getAll()) {
                if (!isDynamicComboTechniqueEligible(entry, resources, distanceSqr)) continue;
                int weight = getDynamicComboTechniqueWeight(entry);
                if (entry.resourceType() == CompanionTechniqueCatalog.ResourceType.STAMINA) {
                    strikeWeight += weight;
                } else {
                    kiWeight += weight;
                }
            }

            if (strikeWeight <= 0 && kiWeight <= 0) return null;
            CompanionTechniqueCatalog.ResourceType selectedType;
            if (strikeWeight > 0 && kiWeight > 0) {
                selectedType = CompanionEntity.this.f_19796_.m_188501_() < 0.55F
                        ? CompanionTechniqueCatalog.ResourceType.STAMINA
                        : CompanionTechniqueCatalog.ResourceType.KI;
            } else {
                selectedType = strikeWeight > 0
                        ? CompanionTechniqueCatalog.ResourceType.STAMINA
                        : CompanionTechniqueCatalog.ResourceType.KI;
            }

            int selectedWeight = selectedType == CompanionTechniqueCatalog.ResourceType.STAMINA ? strikeWeight : kiWeight;
            int roll = CompanionEntity.this.f_19796_.m_188503_(selectedWeight);
            for (CompanionTechniqueCatalog.Entry entry : CompanionTechniqueCatalog.getAll()) {
                if (entry.resourceType() != selectedType) continue;
                if (!isDynamicComboTechniqueEligible(entry, resources, distanceSqr)) continue;
                roll -= getDynamicComboTechniqueWeight(entry);
                if (roll < 0) {
                    return entry.techniqueId();
                }
            }
            return null;
        }

        private void playDynamicStrikeTechniqueAnimation(String techniqueId) {
            int animationType = switch (techniqueId) {
                case "wolf_fang", "dragon_fist", "deadly_dance", "deadly_dance_vegetto" -> 1;
                case "meteor", "oozaru_fist" -> 2;
                case "super_god_fist", "kaioken_attack" -> 3;
                default -> 1 + CompanionEntity.this.f_19796_.m_188503_(3);
            };
            CompanionEntity.this.f_19804_.m_135381_(ATTACK_ANIMATION_TYPE, animationType);
            CompanionEntity.this.f_19804_.m_135381_(ATTACK_ANIMATION_SEQUENCE, CompanionEntity.this.f_19804_.m_135370_(ATTACK_ANIMATION_SEQUENCE) + 1);
            CompanionEntity.this.m_6674_(InteractionHand.MAIN_HAND);
        }

        private boolean isDynamicComboTechniqueEligible(CompanionTechniqueCatalog.Entry entry, CompanionResources resources, double distanceSqr) {
            if (entry == null || resources == null || !entry.requiresTarget()) return false;
            if (!getCompanionStats().hasKiTechnique(entry.techniqueId())) return false;
            if (CompanionKiTechniqueHandler.getRemainingCooldownTicks(CompanionEntity.this, entry.techniqueId()) > 0L) return false;
            if (entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI) {
                if (!defenseSpecialReady()) return false;
                float kiCost = CompanionKiTechniqueHandler.getTechniqueKiCost(CompanionEntity.this, entry.techniqueId());
                return kiCost > 0.0F && resources.hasEnergy(kiCost);
            }
            float staminaCost = CompanionKiTechniqueHandler.getTechniqueStaminaCost(CompanionEntity.this, entry.techniqueId());
            return staminaCost > 0.0F && resources.hasStamina(staminaCost);
        }

        private int getDynamicComboTechniqueWeight(CompanionTechniqueCatalog.Entry entry) {
            float costPercent = entry.resourcePercent();
            if (costPercent <= 0.30F) return 6;
            if (costPercent <= 0.45F) return 4;
            if (costPercent <= 0.60F) return 2;
            return 1;
        }

    }
}
