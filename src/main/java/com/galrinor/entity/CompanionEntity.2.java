package com.galrinor.entity;
import com.galrinor.fusion.CompanionFusionManager;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionTrackerData;
import com.galrinor.world.encounter.EncounterChaseSystem;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.IBattlePower;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {

    private static final EntityDataAccessor<Boolean> ENCOUNTER_NPC = SynchedEntityData.m_135353_(
            CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ENCOUNTER_BEAM_CLEARED = SynchedEntityData.m_135353_(
            CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FURNITURE_SITTING = SynchedEntityData.m_135353_(
            CompanionEntity.class, EntityDataSerializers.f_135035_);
    private final SimpleContainer companionInventory = new SimpleContainer(42);
    private UUID ownerUUID;
    private boolean companionDead = false;
    private boolean knockedOut = false;
    private static final ResourceKey<Level> OTHERWORLD_KEY =
            ResourceKey.m_135785_(
                    Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld"));
    private boolean calledToOwner = false;
    private boolean passiveHealthRegenActive = false;
    private boolean sharedChargeActive = false;
    private boolean commandedJointChargeActive = false;
    private boolean soloChargeActive = false;
    private int companionChargeSoundTimer = 0;
    private static final int PASSIVE_REGEN_INTERVAL = 200;
    private static final float PASSIVE_REGEN_MAX_PERCENT = 0.03f;
    private static final float PASSIVE_REGEN_THRESHOLD = 0.5f;
    private static final int INVENTORY_FOOD_HEAL_INTERVAL = 40;
    private static final int RESOURCE_REGEN_INTERVAL = 20;
    private static final float AURA_CHARGE_REGEN = 12.0f;
    private static final float PASSIVE_REGEN = 1.0f;

    private double jointChargeOwnerStartX = 0.0;
    private double jointChargeOwnerStartY = 0.0;
    private double jointChargeOwnerStartZ = 0.0;

    private int passiveFormMasteryTicks = 0;
    private LivingEntity combatModeAssignedTarget;
    private boolean hasCombatOrigin = false;
    private int berserkerRegenTicks = 0;

    private boolean hasJointChargeOwnerMoved(ServerPlayer owner) {
        double dx = owner.m_20185_() - this.jointChargeOwnerStartX;
        double dy = owner.m_20186_() - this.jointChargeOwnerStartY;
        double dz = owner.m_20189_() - this.jointChargeOwnerStartZ;
        return dx * dx + dy * dy + dz * dz > 0.0025D;
    }

    private void tickCommandedCharging() {
        if (this.soloChargeActive) {
            this.prepareCompanionForCharging();
            this.setCompanionKiCharging(true);
        }

        if (!this.commandedJointChargeActive) return;
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || this.ownerUUID == null) {
            this.commandedJointChargeActive = false;
            this.sharedChargeActive = false;
            return;
        }

        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(this.ownerUUID);
        boolean valid = owner != null
                && owner.m_6084_()
                && owner.m_9236_() == this.m_9236_()
                && !(this.m_20280_(owner) > 64.0D)
                && !this.hasJointChargeOwnerMoved(owner);

        if (!valid) {
            this.stopJointCharging(owner);
            return;
        }

        this.prepareCompanionForCharging();
        this.setCompanionKiCharging(true);
        this.setOwnerKiCharging(owner, true);
    }

    private void tickCompanionFormEffectSounds() {
        if (this.isCompanionKiCharging()) {
            if (this.companionChargeSoundTimer <= 0) {
                this.m_5496_((SoundEvent) MainSounds.KI_CHARGE_LOOP.get(), 0.8f, 1.0f);
                this.companionChargeSoundTimer = 40;
            }
            --this.companionChargeSoundTimer;
        } else {
            this.companionChargeSoundTimer = 0;
        }

        com.dragonminez.common.stats.character.Character character = this.getCompanionCharacter();
        if (character == null) {
            return;
        }

        boolean hasLightning = false;
        if (character.hasActiveStackForm() && character.getActiveStackFormData() != null) {
            hasLightning = Boolean.TRUE.equals(character.getActiveStackFormData().getHasLightnings());
        } else if (character.hasActiveForm() && character.getActiveFormData() != null) {
            hasLightning = Boolean.TRUE.equals(character.getActiveFormData().getHasLightnings());
        }

        if (hasLightning && this.f_19796_.m_188503_(30) == 0) {
            float pitch = 0.9f + this.f_19796_.m_188501_() * 0.2f;
            this.m_5496_((SoundEvent) MainSounds.KI_SPARKS.get(), 0.3f, pitch);
        }
    }

    private boolean isPassiveHealthRegenActive() {
        return this.passiveHealthRegenActive;
    }

    private void setPassiveHealthRegenActive(boolean active) {
        this.passiveHealthRegenActive = active;
    }

    private void tickPassiveHealthRegeneration() {
        if (this.f_19797_ % PASSIVE_REGEN_INTERVAL != 0) return;
        float maxHealth = this.m_21233_();
        if (maxHealth <= 0.0f || this.m_21223_() <= 0.0f || this.m_21223_() >= maxHealth) return;

        if (!isPassiveHealthRegenActive()) {
            if (this.m_21223_() >= maxHealth * PASSIVE_REGEN_THRESHOLD) return;
            setPassiveHealthRegenActive(true);
        }

        float healAmount = maxHealth * PASSIVE_REGEN_MAX_PERCENT;
        this.m_5634_(Math.min(healAmount, maxHealth - this.m_21223_()));

        if (this.m_21223_() >= maxHealth) {
            setPassiveHealthRegenActive(false);
        }
    }

    private void tickInventoryFoodHealing() {
        if (this.ownerUUID == null || this.companionDead || this.knockedOut) return;
        if (this.m_21223_() <= 0.0f) return;
        if (this.m_21223_() >= this.m_21233_()) return;
        if (this.f_19797_ % INVENTORY_FOOD_HEAL_INTERVAL != 0) return;

        for (int slot = 0; slot < this.companionInventory.m_6643_(); ++slot) {
            ItemStack stack = this.companionInventory.m_8020_(slot);
            if (stack.m_41619_() || !stack.m_41614_()) continue;

            FoodProperties foodProperties = stack.m_41720_().m_41473_();
            int nutrition = foodProperties != null ? Math.max(1, foodProperties.m_38744_()) : 1;
            float healAmount = this.m_21233_() * 0.2f + (float) nutrition * 2.0f;
            stack.m_41774_(1);
            this.companionInventory.m_6596_();
            this.m_5634_(Math.min(healAmount, this.m_21233_() - this.m_21223_()));
            if (this.m_21223_() >= this.m_21233_()) {
                setPassiveHealthRegenActive(false);
            }
            return;
        }
    }

    private void tickCompanionResourceRegeneration() {
        CompanionResources resources = this.getCompanionResources();
        float maxEnergy = resources.getMaxEnergy();
        float currentEnergy = resources.getCurrentEnergy();

        if (this.getVillageTrainingMode() == 2) {
            this.setCompanionKiCharging(true);
        } else if (this.sharedChargeActive || this.soloChargeActive) {
            this.setCompanionKiCharging(true);
        } else if (maxEnergy > 0.0f) {
            float energyPercent = currentEnergy / maxEnergy;
            if (!this.isCompanionKiCharging() && energyPercent < 0.6f) {
                this.setCompanionKiCharging(true);
            } else if (this.isCompanionKiCharging() && energyPercent >= 0.8f) {
                this.setCompanionKiCharging(false);
            }
        } else {
            this.setCompanionKiCharging(false);
        }

        if (this.f_19797_ % RESOURCE_REGEN_INTERVAL != 0) return;

        float oldEnergy = resources.getCurrentEnergy();
        float oldStamina = resources.getCurrentStamina();

        if (this.isCompanionKiCharging()) {
            resources.addEnergy(AURA_CHARGE_REGEN);
        } else {
            resources.addEnergy(PASSIVE_REGEN);
        }
        resources.addStamina(PASSIVE_REGEN);

        if (this.getVillageTrainingMode() != 2 && !this.sharedChargeActive && !this.soloChargeActive && this.isCompanionKiCharging()
                && resources.getMaxEnergy() > 0.0f && resources.getCurrentEnergy() / resources.getMaxEnergy() >= 0.8f) {
            this.setCompanionKiCharging(false);
        }

        if (resources.getCurrentEnergy() != oldEnergy || resources.getCurrentStamina() != oldStamina) {
            this.syncCompanionResources();
        }
    }

    private void tickPassiveFormMastery() {
        if (this.isMeditating()) {
            this.passiveFormMasteryTicks = 0;
            return;
        }

        com.dragonminez.common.stats.character.Character character = this.getCompanionCharacter();
        if (character == null || !character.hasActiveForm() || character.getActiveFormData() == null) {
            this.passiveFormMasteryTicks = 0;
            return;
        }

        ++this.passiveFormMasteryTicks;
        if (this.passiveFormMasteryTicks < 100) return;
        this.passiveFormMasteryTicks = 0;

        String activeGroup = character.getActiveFormGroup();
        String activeForm = character.getActiveForm();
        if (activeGroup == null || activeGroup.isBlank() || activeForm == null || activeForm.isBlank()) return;

        double maxMastery = character.getActiveFormData().getMaxMastery();
        double currentMastery = character.getFormMasteries().getMastery(activeGroup, activeForm);
        if (maxMastery > 0.0D && currentMastery >= maxMastery) return;

        double masteryGain = character.getActiveFormData().getPassiveMasteryEveryFiveSeconds();
        if (masteryGain <= 0.0D) masteryGain = 0.001D;
        character.gainMastery(activeGroup, activeForm, masteryGain);
        this.syncCompanionCharacter();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.f_19794_ && !this.isMiningTripActive()) {
            this.f_19794_ = false;
        }
        if (!this.m_9236_().f_46443_ && this.getPersistentData().m_128471_("DMZFlightSparTravel")) {
            this.setEscortFlightState(true);
        }

        if (!this.m_9236_().f_46443_ && this.f_19797_ % 5 == 0) {
            this.syncCompanionCurios();
        }

        if (!this.m_9236_().f_46443_ && this.f_19797_ % 20 == 0) {
            CompanionFusionManager.recoverCompanionIfOrphaned(this);
        }

        if (!this.m_9236_().f_46443_
                && this.getPersistentData().m_128471_("DMZCKiModeOnly")
                && !this.isCompanionDead()
                && !this.isKnockedOut()) {
            LivingEntity lockedTarget = this.getCombatModeAssignedTarget();
            if (lockedTarget != null && lockedTarget.m_9236_() == this.m_9236_()) {
                this.m_6710_(lockedTarget);
                this.m_21563_().m_24960_(lockedTarget, 180.0f, 180.0f);
                this.faceKiModeTarget(lockedTarget);
            }
        }

        if (!this.m_9236_().f_46443_
                && this.m_9236_() instanceof ServerLevel encounterLevel
                && this.getPersistentData().m_128471_("DMZEncounterArriving")
                && this.getPersistentData().m_128403_("DMZEncounterArrivalTarget")) {
            Entity targetEntity = encounterLevel.m_8791_(this.getPersistentData().m_128342_("DMZEncounterArrivalTarget"));
            if (targetEntity instanceof CompanionEntity target && target.m_6084_()) {
                Vec3 destination = new Vec3(target.m_20185_() + 2.25, target.m_20186_() + 0.15, target.m_20189_());
                Vec3 delta = destination.m_82546_(this.m_20182_());
                double distance = delta.m_82553_();
                if (distance <= 2.6) {
                    this.m_20256_(Vec3.f_82478_);
                    this.m_20242_(false);
                    this.setStaying(true);
                    this.getPersistentData().m_128379_("DMZEncounterArriving", false);
                    this.getPersistentData().m_128473_("DMZEncounterArrivalTarget");
                } else {
                    this.m_20242_(true);
                    this.setStaying(false);
                    this.m_6710_(null);
                    this.m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
                    this.m_20256_(delta.m_82541_().m_82490_(Math.min(0.72, 0.32 + distance * 0.012)));
                    this.f_19864_ = true;
                }
            } else {
                this.m_20242_(false);
                this.getPersistentData().m_128379_("DMZEncounterArriving", false);
                this.getPersistentData().m_128473_("DMZEncounterArrivalTarget");
            }
        }

        if (!this.m_9236_().f_46443_ && this.isEncounterNpc()) {
            this.tickEncounterBeamProximity();
            if (this.tickEncounterFlee()) return;
            if (this.m_9236_() instanceof ServerLevel chaseLevel && EncounterChaseSystem.tick(this, chaseLevel)) return;
            this.tickEncounterTransformationPhase();
        }

        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel serverLevel && this.f_19797_ % 20 == 1) {
            CompanionFamilyData.OffspringRecord offspring = CompanionFamilyData.get(serverLevel.m_7654_()).getOffspring(this.m_20148_());
            if (offspring != null && offspring.growthStage() != null) {
                String familyStage = offspring.growthStage().name();
                if (!familyStage.equalsIgnoreCase(this.getGrowthStage())) {
                    this.setGrowthStage(familyStage);
                }
            }
        }
        if (!this.m_9236_().f_46443_ && this.isBabyGrowthStage()) {
            if (this.isBasicCombatEnabled()) {
                this.setBasicCombatEnabled(false);
                this.hasCombatOrigin = false;
            }
            if (this.isCombatModeEnabled()) {
                this.setCombatModeEnabled(false);
                this.combatModeAssignedTarget = null;
            }
            if (this.isFarming()) this.setFarming(false);
            this.m_6710_(null);
        }

        if (!this.m_9236_().f_46443_ && this.knockedOut && !this.companionDead) {
            this.tickKnockoutState();
            if (this.knockedOut) {
                if (this.ownerUUID != null && this.m_9236_() instanceof ServerLevel trackerLevel) {
                    CompanionTrackerData.get(trackerLevel.m_7654_()).updateCompanion(this);
                }
                return;
            }
        }

        if (!this.m_9236_().f_46443_ && this.companionDead) {
            this.enforceDeadCompanionState();
            // Already in the Otherworld near King Kai's spot: stay there, otherwise move there
            if (this.m_9236_().m_46472_().equals(OTHERWORLD_KEY)
                    && !(this.m_20275_(57.249, 299.0, 1050.782) > 6400.0)) {
                if (this.ownerUUID != null && this.m_9236_() instanceof ServerLevel trackerLevel) {
                    CompanionTrackerData.get(trackerLevel.m_7654_()).updateCompanion(this);
                }
                return;
            }
            this.transferDeadCompanionToKingKai();
            return;
        }

        if (!this.m_9236_().f_46443_ && this.isMiningTripActive()) {
            this.tickMiningTrip();
            if (this.ownerUUID != null && this.m_9236_() instanceof ServerLevel trackerLevel) {
                CompanionTrackerData.get(trackerLevel.m_7654_()).updateCompanion(this);
            }
            return;
        }

        if (!this.m_9236_().f_46443_) {
            if (this.isFarming() && (this.isFlying() || this.isFastFlying() || this.m_20068_())) {
                this.clearResidualCombatMovement();
            }
            this.tickMeditationSession();
            this.tickCommandedCharging();
            if (this.sharedChargeActive && !this.isMeditating()) {
                this.prepareCompanionForCharging();
            }
            this.tickPassiveFormMastery();
            CompanionClassPassives.tick(this);
            this.tickBerserkerHealthRegen();
            this.tickInventoryFoodHealing();
            this.tickPassiveHealthRegeneration();
            this.tickCompanionResourceRegeneration();
            this.tickCompanionFormEffectSounds();
        }

        if (!this.m_9236_().f_46443_ && this.ownerUUID != null && this.m_9236_() instanceof ServerLevel trackerLevel) {
            CompanionTrackerData.get(trackerLevel.m_7654_()).updateCompanion(this);
            if (this.calledToOwner) {
                this.updateCallChunkTicket();
            }
            Player followOwner = trackerLevel.m_8791_(this.ownerUUID) instanceof Player player ? player : null;
            this.tickLongDistanceFollowCatchup(followOwner);
            this.tickFollowLandingRecovery(followOwner);
            this.tickResidualCombatMovementRecovery(followOwner);
            this.tickOrphanedFlightStateRecovery();
        }
    }

    private void tickBerserkerHealthRegen() {
        if (this.m_21223_() <= 0.0f || this.m_21223_() >= this.m_21233_()) {
            this.berserkerRegenTicks = 0;
            return;
        }

        double multiplier = CompanionClassPassives.getBerserkerHealthRegenMultiplier(this);
        if (multiplier <= 1.0) {
            this.berserkerRegenTicks = 0;
            return;
        }

        ++this.berserkerRegenTicks;
        if (this.berserkerRegenTicks < 20) return;
        this.berserkerRegenTicks = 0;
        float bonusHealing = (float) (multiplier - 1.0);
        if (bonusHealing > 0.0f) this.m_5634_(bonusHealing);
    }

    public boolean isEncounterNpc() {
        return (Boolean) this.f_19804_.m_135370_(ENCOUNTER_NPC);
    }

    public void setEncounterNpc(boolean encounterNpc) {
        this.f_19804_.m_135381_(ENCOUNTER_NPC, encounterNpc);
    }

    public boolean isEncounterBeamCleared() {
        return (Boolean) this.f_19804_.m_135370_(ENCOUNTER_BEAM_CLEARED);
    }

    public void setEncounterBeamCleared(boolean cleared) {
        this.f_19804_.m_135381_(ENCOUNTER_BEAM_CLEARED, cleared);
        if (!this.m_9236_().f_46443_) {
            this.getPersistentData().m_128379_("DMZEncounterBeamCleared", cleared);
        }
    }

    public boolean isFurnitureSitting() {
        return (Boolean) this.f_19804_.m_135370_(FURNITURE_SITTING);
    }

    public void setFurnitureSitting(boolean seated) {
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(FURNITURE_SITTING, seated);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1000.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22281_, 8.0)
                .m_22268_(Attributes.f_22277_, 32.0);
    }
}
