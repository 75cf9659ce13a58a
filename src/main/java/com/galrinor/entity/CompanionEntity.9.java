package com.galrinor.entity;
import com.galrinor.network.CompanionFusionAnimationS2C;
import com.galrinor.settlement.CompanionBedSitting;
import com.galrinor.settlement.SettlementResidentData;
import com.dragonminez.common.init.entities.IBattlePower;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {

    private static final EntityDataAccessor<String> GROWTH_STAGE =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135030_);

    private double relationshipProgress = 0.0;

    private static final EntityDataAccessor<Integer> ATTACK_ANIMATION_SEQUENCE =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> ATTACK_ANIMATION_TYPE =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);

    private static final RawAnimation TAIL_ANIMATION = RawAnimation.begin().thenLoop("base.tail");

    private final com.dragonminez.common.stats.character.Character companionCharacter = new com.dragonminez.common.stats.character.Character();
    private final CompanionStatsData companionStats = new CompanionStatsData();
    private final CompanionResources companionResources = new CompanionResources(this);
    private final SimpleContainer companionInventory = new SimpleContainer(6 * 7);

    private final AnimatableInstanceCache geoCache = new SingletonAnimatableInstanceCache(this);

    private UUID ownerUUID;

    private boolean companionDead = false;

    private boolean knockedOut = false;
    private int knockoutTicksRemaining = 0;

    private boolean staying = false;

    private boolean wandering = false;

    private boolean followEnabled = true;

    private boolean hasHome = false;
    private double homeX;
    private double homeY;
    private double homeZ;

    private boolean hasFarmWorkOrigin = false;
    private double farmWorkOriginX;
    private double farmWorkOriginY;
    private double farmWorkOriginZ;

    private long miningTripEndGameTime = 0L;

    private boolean hasHomeStorage = false;
    private BlockPos homeStoragePos = BlockPos.f_121853_;
    private String homeStorageDimensionId = "";

    private boolean calledToOwner = false;

    private boolean basicCombatEnabled = false;
    private boolean combatModeEnabled = false;
    private LivingEntity combatModeAssignedTarget;

    private boolean hasCombatOrigin = false;
    private double combatOriginX;
    private double combatOriginY;
    private double combatOriginZ;

    private int lastSeenAttackAnimationSequence = 0;
    private boolean nextAttackAnimationTwo = false;
    private boolean isAttacking = false;

    public void startSettlementDefenseCombat(LivingEntity target) {
        // Residents of the same settlement never fight each other
        if (target instanceof CompanionEntity targetCompanion && this.m_9236_() instanceof ServerLevel serverLevel) {
            SettlementResidentData data = SettlementResidentData.get(serverLevel.m_7654_());
            SettlementResidentData.Resident self = data.getResident(this.m_20148_());
            SettlementResidentData.Resident other = data.getResident(targetCompanion.m_20148_());
            if (self != null && other != null && self.settlementId().equals(other.settlementId())) return;
        }
        if (this.m_9236_().f_46443_ || target == null || !target.m_6084_() || this.isKnockedOut() || this.isCompanionDead()) return;
        if (this.getPersistentData().m_128471_("DMZSettlementRescuing")) return;
        if (!this.isCombatModeEnabled() || this.combatModeAssignedTarget != target) this.startEncounterCombat(target);
        this.getPersistentData().m_128379_("DMZDefenseCombat", true);
        this.getPersistentData().m_128356_("DMZDefenseLastTarget", this.m_9236_().m_46467_());
    }

    public void stopSettlementDefenseCombat() {
        if (!this.getPersistentData().m_128471_("DMZDefenseCombat")) return;
        this.getPersistentData().m_128473_("DMZDefenseCombat");
        this.getPersistentData().m_128473_("DMZDefenseNextKi");
        this.getPersistentData().m_128473_("DMZDefenseNextSpecial");
        this.combatModeAssignedTarget = null;
        this.setCombatModeEnabled(false);
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        this.setFlying(false);
        this.setFastFlying(false);
        this.m_20242_(false);
    }

    public void startEncounterCombat(LivingEntity target) {
        if (this.m_9236_().f_46443_ || target == null || !target.m_6084_() || target.m_213877_()) {
            return;
        }

        this.setBasicCombatEnabled(false);
        this.hasCombatOrigin = false;
        this.releaseCallChunkTicket();
        this.calledToOwner = false;
        this.staying = false;
        this.wandering = false;
        this.m_21557_(false);
        this.m_20242_(false);
        this.m_21573_().m_26573_();
        this.combatModeAssignedTarget = target;
        this.m_6710_(target);
        this.setCombatModeEnabled(true);
    }

    public void scaleEncounterToBattlePower(double targetBattlePower, double healthMultiplier) {
        if (this.m_9236_().f_46443_ || !this.isEncounterNpc()) {
            return;
        }
        this.scaleStatsToBattlePower(targetBattlePower, healthMultiplier, 1.10D, true);
    }

    public void scaleEncounterAllyToBattlePower(double targetBattlePower) {
        if (this.m_9236_().f_46443_) return;
        this.scaleStatsToBattlePower(targetBattlePower, 1.0D, 1.0D, false);
    }

    private void scaleStatsToBattlePower(double targetBattlePower, double healthMultiplier, double resistanceMultiplier, boolean keepEncounterHealthMultiplier) {
        CompanionStatsData stats = this.getCompanionStats();
        com.dragonminez.common.stats.character.Character character = this.getCompanionCharacter();
        double safeTarget = Math.max(1.0D, targetBattlePower);
        double currentBattlePower = Math.max(1.0D, stats.getBattlePowerExact(character));
        double statMultiplier = Math.pow(safeTarget / currentBattlePower, 5.0D / 6.0D);
        statMultiplier = Math.max(0.05D, Math.min(1000000.0D, statMultiplier));

        CompoundTag scaled = stats.save().m_6426_();
        scaled.m_128405_("STR", scaleEncounterStat(scaled.m_128451_("STR"), statMultiplier));
        scaled.m_128405_("SKP", scaleEncounterStat(scaled.m_128451_("SKP"), statMultiplier));
        scaled.m_128405_("RES", scaleEncounterStat(scaled.m_128451_("RES"), statMultiplier * resistanceMultiplier));
        scaled.m_128405_("VIT", scaleEncounterStat(scaled.m_128451_("VIT"), statMultiplier));
        scaled.m_128405_("PWR", scaleEncounterStat(scaled.m_128451_("PWR"), statMultiplier));
        scaled.m_128405_("ENE", scaleEncounterStat(scaled.m_128451_("ENE"), statMultiplier));
        stats.load(scaled);

        // Refine the stats until the resulting battle power is close enough to the target
        for (int pass = 0; pass < 8; pass++) {
            double actualBattlePower = Math.max(1.0D, stats.getBattlePowerExact(character));
            double error = Math.abs(actualBattlePower - safeTarget) / safeTarget;
            if (error <= 0.015D) break;

            double correction = Math.pow(safeTarget / actualBattlePower, 5.0D / 6.0D);
            correction = Math.max(0.25D, Math.min(4.0D, correction));
            CompoundTag corrected = stats.save().m_6426_();
            corrected.m_128405_("STR", scaleEncounterStat(corrected.m_128451_("STR"), correction));
            corrected.m_128405_("SKP", scaleEncounterStat(corrected.m_128451_("SKP"), correction));
            corrected.m_128405_("RES", scaleEncounterStat(corrected.m_128451_("RES"), correction));
            corrected.m_128405_("VIT", scaleEncounterStat(corrected.m_128451_("VIT"), correction));
            corrected.m_128405_("PWR", scaleEncounterStat(corrected.m_128451_("PWR"), correction));
            corrected.m_128405_("ENE", scaleEncounterStat(corrected.m_128451_("ENE"), correction));
            stats.load(corrected);
        }

        if (keepEncounterHealthMultiplier) {
            this.getPersistentData().m_128347_("DMZEncounterHealthMultiplier", Math.max(1.0D, healthMultiplier));
        } else {
            this.getPersistentData().m_128473_("DMZEncounterHealthMultiplier");
        }

        this.applyCompanionVitalityToMaxHealth();
        this.syncCompanionStats();
        this.getCompanionResources().fillEnergy();
        this.getCompanionResources().fillStamina();
        this.syncCompanionResources();
        this.m_21153_(this.m_21233_());
    }

    public void limitVillageDefensiveStats(double maximumRatio) {
        if (this.m_9236_().f_46443_ || !this.getPersistentData().m_128471_("DMZVillageResident") || this.getOwnerUUID() != null) return;
        CompoundTag values = this.getCompanionStats().save().m_6426_();
        int offense = Math.max(1, Math.max(values.m_128451_("STR"), Math.max(values.m_128451_("SKP"), values.m_128451_("PWR"))));
        int limit = (int) Math.min(Integer.MAX_VALUE, Math.max(1.0D, offense * maximumRatio));
        boolean changed = false;
        for (String attribute : new String[]{"RES", "VIT"}) {
            if (values.m_128451_(attribute) > limit) { values.m_128405_(attribute, limit); changed = true; }
        }
        if (!changed) return;
        float healthRatio = this.m_21233_() > 0.0F ? this.m_21223_() / this.m_21233_() : 1.0F;
        this.getCompanionStats().load(values);
        this.applyCompanionVitalityToMaxHealth();
        this.syncCompanionStats();
        this.m_21153_(Math.max(1.0F, this.m_21233_() * Math.min(1.0F, healthRatio)));
    }

    private static int scaleEncounterStat(int value, double multiplier) {
        double scaled = Math.max(1.0D, Math.round(Math.max(1, value) * multiplier));
        return scaled >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) scaled;
    }

    private double distanceToCombatOriginSqr() {
        if (!this.hasCombatOrigin) return 0.0D;
        double dx = this.m_20185_() - this.combatOriginX;
        double dy = this.m_20186_() - this.combatOriginY;
        double dz = this.m_20189_() - this.combatOriginZ;
        return dx * dx + dy * dy + dz * dz;
    }

    private double targetDistanceToCombatOriginSqr(LivingEntity target) {
        double dx = target.m_20185_() - this.combatOriginX;
        double dy = target.m_20186_() - this.combatOriginY;
        double dz = target.m_20189_() - this.combatOriginZ;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement_controller", 5, state -> {
            if (this.isFusionDancing()) {
                state.getController().setAnimationSpeed(1.0D);
                if (this.m_9236_().f_46443_ && CompanionFusionAnimationS2C.isPotaraCompanion(this.m_19879_())) {
                    boolean leftQuadrant = CompanionFusionAnimationS2C.isPotaraLeftCompanion(this.m_19879_());
                    state.getController().setAnimation(RawAnimation.begin().thenLoop(leftQuadrant
                            ? "base.fusion_pothala_left" : "base.fusion_pothala_right"));
                } else {
                    state.getController().setAnimation(RawAnimation.begin().thenPlayAndHold("base.fusion_dance_left"));
                }
                return PlayState.CONTINUE;
            }

            state.getController().setAnimationSpeed(1.0D);

            if (this.isFurnitureSitting() || (this.m_20159_() && CompanionBedSitting.isSupportedPassengerVehicle(this.m_20202_()))) {
                state.getController().setAnimation(RawAnimation.begin().thenLoop("base.sit"));
                return PlayState.CONTINUE;
            }

            if (this.isMeditating()) {
                state.getController().setAnimation(RawAnimation.begin().thenLoop("base.meditation"));
                return PlayState.CONTINUE;
            }

            if (this.isCompanionKiCharging() && !this.isFlying()) {
                state.getController().setAnimation(RawAnimation.begin().thenLoop("base.ki_charge"));
                return PlayState.CONTINUE;
            }

            if (this.isFlying()) {
                double flightSpeed = this.m_20184_().m_82553_();
                if (this.isFastFlying()) {
                    state.getController().setAnimation(RawAnimation.begin().thenLoop("base.fly_fast"));
                } else if (flightSpeed > 0.08D) {
                    state.getController().setAnimation(RawAnimation.begin().thenLoop("base.fly_front"));
                } else {
                    state.getController().setAnimation(RawAnimation.begin().thenLoop("base.fly_idle"));
                }
                return PlayState.CONTINUE;
            }

            if (state.isMoving()) {
                double horizontalSpeed = this.m_20184_().m_165924_();
                if (horizontalSpeed > 0.18D) {
                    state.getController().setAnimation(RawAnimation.begin().thenLoop("base.run"));
                } else {
                    state.getController().setAnimation(RawAnimation.begin().thenLoop("base.walk"));
                }
                return PlayState.CONTINUE;
            }

            state.getController().setAnimation(RawAnimation.begin().thenLoop("base.idle"));
            return PlayState.CONTINUE;
        }));

        controllers.add(new AnimationController<>(this, "attack_controller", 0, state -> {
            int attackSequence = this.f_19804_.m_135370_(ATTACK_ANIMATION_SEQUENCE);

            if (attackSequence != this.lastSeenAttackAnimationSequence) {
                this.lastSeenAttackAnimationSequence = attackSequence;
                this.isAttacking = true;
                state.getController().setAnimationSpeed(1.25D);
                state.getController().forceAnimationReset();

                int attackType = this.f_19804_.m_135370_(ATTACK_ANIMATION_TYPE);

                if (attackType == 1) {
                    state.getController().setAnimation(RawAnimation.begin().thenPlay("base.combo_1"));
                } else if (attackType == 2) {
                    state.getController().setAnimation(RawAnimation.begin().thenPlay("base.attack2"));
                } else if (attackType == 3) {
                    state.getController().setAnimation(RawAnimation.begin().thenPlay("base.attack1"));
                } else {
                    // Alternate between the two basic attack animations
                    if (this.nextAttackAnimationTwo) {
                        state.getController().setAnimation(RawAnimation.begin().thenPlay("base.attack2"));
                        this.nextAttackAnimationTwo = false;
                    } else {
                        state.getController().setAnimation(RawAnimation.begin().thenPlay("base.attack1"));
                        this.nextAttackAnimationTwo = true;
                    }
                }

                return PlayState.CONTINUE;
            }

            if (this.isAttacking) {
                if (state.getController().getAnimationState() == AnimationController.State.STOPPED) {
                    this.isAttacking = false;
                    state.getController().setAnimationSpeed(1.0D);
                    return PlayState.STOP;
                }

                return PlayState.CONTINUE;
            }

            state.getController().setAnimationSpeed(1.0D);
            return PlayState.STOP;
        }));

        controllers.add(new AnimationController<>(this, "tailcontroller", 0, state -> {
            com.dragonminez.common.stats.character.Character c = this.getCompanionCharacter();
            if (c == null) return PlayState.STOP;

            String race = c.getRaceName();
            if (race == null) return PlayState.STOP;

            boolean isSaiyan = race.equalsIgnoreCase("saiyan");
            boolean isFrostDemon = race.equalsIgnoreCase("frostdemon");
            boolean isBioAndroid = race.equalsIgnoreCase("bioandroid");

            if (isFrostDemon || isBioAndroid) {
                state.getController().setAnimation(TAIL_ANIMATION);
                return PlayState.CONTINUE;
            }

            if (isSaiyan && c.isHasSaiyanTail()) {
                state.getController().setAnimation(TAIL_ANIMATION);
                return PlayState.CONTINUE;
            }

            return PlayState.STOP;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    public String getGrowthStage() {
        String stage = this.f_19804_.m_135370_(GROWTH_STAGE);
        return stage == null || stage.isBlank() ? "ADULT" : stage;
    }

    public void setGrowthStage(String growthStage) {
        String resolved = growthStage == null || growthStage.isBlank()
                ? "ADULT"
                : growthStage.trim().toUpperCase(Locale.ROOT);
        this.f_19804_.m_135381_(GROWTH_STAGE, resolved);
        this.m_6210_();
    }

    public boolean isBabyOffspring() {
        return "BABY".equalsIgnoreCase(this.getGrowthStage());
    }

    public boolean isBabyGrowthStage() {
        return this.isBabyOffspring();
    }

    public boolean isChildGrowthStage() {
        return "CHILD".equalsIgnoreCase(this.getGrowthStage());
    }

    public boolean isTeenGrowthStage() {
        return "TEEN".equalsIgnoreCase(this.getGrowthStage());
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions base = super.m_6972_(pose);
        if (this.isBabyOffspring()) {
            return base.m_20390_(0.52F, 0.52F);
        }
        if (this.isChildGrowthStage()) {
            return base.m_20390_(0.72F, 0.72F);
        }
        if (this.isTeenGrowthStage()) {
            return base.m_20390_(0.90F, 0.90F);
        }
        return base;
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        if (this.isBabyOffspring()) {
            return dimensions.f_20378_ * 0.82F;
        }
        if (this.isChildGrowthStage()) {
            return dimensions.f_20378_ * 0.86F;
        }
        if (this.isTeenGrowthStage()) {
            return dimensions.f_20378_ * 0.90F;
        }
        return super.m_6431_(pose, dimensions);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }

        tag.m_128379_("CompanionDead", this.companionDead);
        tag.m_128379_("KnockedOut", this.knockedOut);
        tag.m_128405_("KnockoutTicksRemaining", this.knockoutTicksRemaining);
        tag.m_128379_("EncounterNpc", this.isEncounterNpc());
        tag.m_128359_("GrowthStage", this.getGrowthStage());
        tag.m_128405_("Relationship", this.getRelationship());
        tag.m_128347_("RelationshipProgress", this.relationshipProgress);
        tag.m_128379_("MutantTrait", this.hasMutantTrait());
        tag.m_128379_("Staying", this.staying);
        tag.m_128379_("Wandering", this.wandering);
        tag.m_128379_("Farming", this.isFarming());
        tag.m_128379_("HasFarmWorkOrigin", this.hasFarmWorkOrigin);
        if (this.hasFarmWorkOrigin) {
            tag.m_128347_("FarmWorkOriginX", this.farmWorkOriginX);
            tag.m_128347_("FarmWorkOriginY", this.farmWorkOriginY);
            tag.m_128347_("FarmWorkOriginZ", this.farmWorkOriginZ);
        }
        tag.m_128379_("MiningTripActive", this.isMiningTripActive());
        if (this.isMiningTripActive()) {
            tag.m_128356_("MiningTripEndGameTime", this.miningTripEndGameTime);
        }
        tag.m_128379_("FollowEnabled", this.followEnabled);
        tag.m_128379_("HasHome", this.hasHome);
        if (this.hasHome) {
            tag.m_128347_("HomeX", this.homeX);
            tag.m_128347_("HomeY", this.homeY);
            tag.m_128347_("HomeZ", this.homeZ);
        }
        tag.m_128379_("HasHomeStorage", this.hasHomeStorage);
        if (this.hasHomeStorage) {
            tag.m_128405_("HomeStorageX", this.homeStoragePos.m_123341_());
            tag.m_128405_("HomeStorageY", this.homeStoragePos.m_123342_());
            tag.m_128405_("HomeStorageZ", this.homeStoragePos.m_123343_());
            tag.m_128359_("HomeStorageDimension", this.homeStorageDimensionId);
        }
        tag.m_128379_("BasicCombatEnabled", this.basicCombatEnabled);
        tag.m_128379_("CombatModeEnabled", this.combatModeEnabled);
        tag.m_128379_("HasCombatOrigin", this.hasCombatOrigin);
        if (this.hasCombatOrigin) {
            tag.m_128347_("CombatOriginX", this.combatOriginX);
            tag.m_128347_("CombatOriginY", this.combatOriginY);
            tag.m_128347_("CombatOriginZ", this.combatOriginZ);
        }

        ListTag companionInventoryTag = new ListTag();
        for (int slot = 0; slot < this.companionInventory.m_6643_(); slot++) {
            ItemStack stack = this.companionInventory.m_8020_(slot);
            if (!stack.m_41619_()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.m_128344_("Slot", (byte) slot);
                stack.m_41739_(itemTag);
                companionInventoryTag.add(itemTag);
            }
        }
        tag.m_128365_("CompanionInventory", companionInventoryTag);
        tag.m_128365_("DMZCharacter", this.companionCharacter.save());
        this.initializeCompanionStatsIfNeeded();
        tag.m_128365_("DMZCompanionStats", this.companionStats.save());
        this.companionResources.clampToMaximums();
        tag.m_128365_("DMZCompanionResources", this.companionResources.save());
    }

}
