package com.galrinor.entity;
import com.galrinor.faction.FactionReputation;
import com.galrinor.faction.FactionRevival;
import com.galrinor.settlement.SettlementCompanionManager;
import com.galrinor.settlement.SettlementResidentData;
import com.galrinor.world.CompanionTrackerData;
import com.galrinor.world.VillageResidentData;
import com.dragonminez.common.init.entities.IBattlePower;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {
    private static final EntityDataAccessor<CompoundTag> CHARACTER_DATA =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> COMPANION_STATS_DATA =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> COMPANION_RESOURCES_DATA =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> COMPANION_DEAD =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> KNOCKED_OUT =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FARMING =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> MUTANT_TRAIT =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private final com.dragonminez.common.stats.character.Character companionCharacter =
            new com.dragonminez.common.stats.character.Character();
    private final CompanionStatsData companionStats = new CompanionStatsData();
    private final CompanionResources companionResources = new CompanionResources(this);

    private void forceSyncCompanionCharacter() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        // Reset first so the following set is always treated as a change and resent.
        this.f_19804_.m_135381_(CHARACTER_DATA, new CompoundTag());
        this.f_19804_.m_135381_(CHARACTER_DATA, this.companionCharacter.save().m_6426_());
    }

    private UUID ownerUUID;
    private boolean companionDead = false;
    private boolean knockedOut = false;
    private int knockoutTicksRemaining = 0;
    private static final ResourceKey<Level> OTHERWORLD_KEY = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld"));
    private boolean staying = false;
    private boolean wandering = false;
    private boolean followEnabled = true;
    private boolean hasHome = false;
    private double homeX, homeY, homeZ;
    private int fastFlightTicks = 0;
    private boolean calledToOwner = false;
    private int followEmergencyCatchupTicks = 0;
    private boolean sharedChargeActive = false;
    private boolean commandedJointChargeActive = false;
    private boolean soloChargeActive = false;
    private LivingEntity combatModeAssignedTarget;
    private boolean hasCombatOrigin = false;
    private double combatOriginX, combatOriginY, combatOriginZ;

    private class CompanionOpenWoodenDoorGoal extends OpenDoorGoal {
        private CompanionOpenWoodenDoorGoal() {
            super(CompanionEntity.this, true);
        }

        @Override
        public boolean m_8036_() {
            if (!super.m_8036_()) {
                return false;
            }
            return CompanionEntity.this.m_9236_().m_8055_(this.f_25190_).m_204336_(BlockTags.f_13095_);
        }
    }

    public void beginCompanionDeath(DamageSource source) {
        if (this.m_9236_().f_46443_ || this.companionDead) return;

        if (this.getPersistentData().m_128471_("DMZFactionMember") && this.getPersistentData().m_128403_("DMZFactionId")
                && this.m_9236_() instanceof ServerLevel factionDeathLevel) {
            UUID attackerId = null;
            if (source.m_7639_() instanceof ServerPlayer attackerPlayer) {
                attackerId = attackerPlayer.m_20148_();
            } else if (this.getPersistentData().m_128403_("DMZFactionKnockoutAttacker")) {
                attackerId = this.getPersistentData().m_128342_("DMZFactionKnockoutAttacker");
            }
            if (attackerId != null) {
                ServerPlayer attackerPlayer = factionDeathLevel.m_7654_().m_6846_().m_11259_(attackerId);
                if (attackerPlayer != null && !this.isSparring()) {
                    FactionReputation.adjust(attackerPlayer, this.getPersistentData().m_128342_("DMZFactionId"), -10);
                }
            }
            this.getPersistentData().m_128473_("DMZFactionKnockoutAttacker");
        }

        this.knockedOut = false;
        this.f_19804_.m_135381_(KNOCKED_OUT, false);
        this.knockoutTicksRemaining = 0;
        this.m_21557_(false);

        if (this.isMeditating()) this.stopMeditation();

        if (this.m_9236_() instanceof ServerLevel settlementLevel
                && SettlementCompanionManager.isResident(settlementLevel.m_7654_(), this.m_20148_())) {
            CompoundTag savedOrder = new CompoundTag();
            savedOrder.m_128379_("Follow", this.getPersistentData().m_128471_("DMZSettlementFollow"));
            savedOrder.m_128379_("GoHome", this.getPersistentData().m_128471_("DMZSettlementGoHome"));
            savedOrder.m_128379_("GoWork", this.getPersistentData().m_128471_("DMZSettlementGoWork"));
            savedOrder.m_128379_("Stay", this.isStaying());
            savedOrder.m_128379_("Wander", this.isWandering());
            this.getPersistentData().m_128365_("DMZSettlementBeforeDeath", savedOrder);
        }

        this.companionDead = true;
        this.f_19804_.m_135381_(COMPANION_DEAD, true);

        if (this.m_9236_() instanceof ServerLevel settlementLevel) {
            SettlementResidentData residents = SettlementResidentData.get(settlementLevel.m_7654_());
            if (residents.isResident(this.m_20148_())) {
                residents.markDeceased(this.m_20148_(), true);
            }
        }

        if (this.getOwnerUUID() == null && this.getPersistentData().m_128471_("DMZVillageResident")
                && this.m_9236_() instanceof ServerLevel villageLevel) {
            VillageResidentData.get(villageLevel.m_7654_()).markResidentDead(
                    this.getPersistentData().m_128461_("DMZVillageId"), this.m_20148_(), true);
        }

        if (this.getPersistentData().m_128471_("DMZFactionMember") && this.getPersistentData().m_128403_("DMZFactionId")
                && this.m_9236_() instanceof ServerLevel factionLevel) {
            FactionRevival.markDead(factionLevel, this);
        }

        this.enforceDeadCompanionState();
    }

    private void enforceDeadCompanionState() {
        if (!this.companionDead) return;
        if (this.m_21223_() <= 0.0f) this.m_21153_(1.0f);
        this.releaseCallChunkTicket();
        this.calledToOwner = false;
        this.followEmergencyCatchupTicks = 0;
        this.m_21557_(false);
        this.setBasicCombatEnabled(false);
        this.setCombatModeEnabled(false);
        this.hasCombatOrigin = false;
        this.combatModeAssignedTarget = null;
        this.m_6710_(null);
        this.sharedChargeActive = false;
        this.commandedJointChargeActive = false;
        this.soloChargeActive = false;
        this.setCompanionKiCharging(false);
        this.setPassiveHealthRegenActive(false);
        this.setFarming(false);
    }

    private void transferDeadCompanionToKingKai() {
        if (!(this.m_9236_() instanceof ServerLevel currentLevel)) return;
        ServerLevel otherworld = currentLevel.m_7654_().m_129880_(OTHERWORLD_KEY);
        if (otherworld == null) return;
        if (this.m_9236_() != otherworld) {
            boolean teleported = this.m_264318_(otherworld, 57.249, 299.0, 1050.782,
                    Collections.emptySet(), 180.0f, 0.0f);
            if (!teleported) return;
        } else this.m_7678_(57.249, 299.0, 1050.782, 180.0f, 0.0f);

        this.companionDead = true;
        this.f_19804_.m_135381_(COMPANION_DEAD, true);
        this.m_5616_(180.0f);
        this.m_5618_(180.0f);
        this.enforceDeadCompanionState();
        this.forceSyncCompanionCharacter();
        if (this.ownerUUID != null && this.m_9236_() instanceof ServerLevel destinationLevel) {
            CompanionTrackerData.get(destinationLevel.m_7654_()).updateCompanion(this);
        }
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new CombatModeGoal());
        this.f_21345_.m_25352_(2, new BasicCombatGoal());
        this.f_21345_.m_25352_(3, new CompanionHomeStorageGoal());
        this.f_21345_.m_25352_(4, new CompanionFarmGoal());
        this.f_21345_.m_25352_(5, new FollowOwnerGoal());
        this.f_21345_.m_25352_(6, new CompanionWanderGoal());
        this.f_21345_.m_25352_(7, new CompanionOpenWoodenDoorGoal());
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
    }

    public com.dragonminez.common.stats.character.Character getCompanionCharacter() {
        if (this.m_9236_().f_46443_) {
            CompoundTag syncedData = this.f_19804_.m_135370_(CHARACTER_DATA);
            if (syncedData != null && !syncedData.m_128456_()) {
                this.companionCharacter.load(syncedData.m_6426_());
            }
        }
        return this.companionCharacter;
    }

    public CompanionStatsData getCompanionStats() {
        if (this.m_9236_().f_46443_) {
            CompoundTag syncedStats = this.f_19804_.m_135370_(COMPANION_STATS_DATA);
            if (syncedStats != null && !syncedStats.m_128456_()) {
                this.companionStats.load(syncedStats.m_6426_());
            }
        }
        if (!this.companionStats.isInitialized()) {
            this.companionStats.initializeFromCharacter(this.getCompanionCharacter());
        }
        return this.companionStats;
    }

    public CompanionResources getCompanionResources() {
        if (this.m_9236_().f_46443_) {
            CompoundTag syncedResources = this.f_19804_.m_135370_(COMPANION_RESOURCES_DATA);
            if (syncedResources != null && !syncedResources.m_128456_()) {
                this.companionResources.load(syncedResources.m_6426_());
            }
        }

        this.companionResources.clampToMaximums();
        return this.companionResources;
    }

    public void syncCompanionResources() {
        if (this.m_9236_().f_46443_) return;
        this.initializeCompanionStatsIfNeeded();
        this.companionResources.clampToMaximums();
        this.f_19804_.m_135381_(COMPANION_RESOURCES_DATA, this.companionResources.save().m_6426_());
    }

    public void refreshTransformationDerivedStats() {
        if (this.m_9236_().f_46443_) return;
        this.applyCompanionVitalityToMaxHealth();
        this.companionResources.clampToMaximums();
        this.syncCompanionResources();
        this.syncCompanionStats();
    }

    public double getCompanionBattlePower() {
        return this.getCompanionStats().getBattlePowerExact(this.getCompanionCharacter());
    }

    @Override
    public int getBattlePower() {
        double battlePower = this.getCompanionBattlePower();
        if (Double.isNaN(battlePower) || battlePower <= 0.0D) {
            return 0;
        }
        if (battlePower >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.floor(battlePower);
    }

    @Override
    public void setBattlePower(int battlePower) {
        // Companion power is derived from its stats, so external values are ignored.
    }

    public void syncCompanionStats() {
        if (this.m_9236_().f_46443_) return;
        this.initializeCompanionStatsIfNeeded();
        this.applyCompanionVitalityToMaxHealth();
        this.f_19804_.m_135381_(COMPANION_STATS_DATA, this.companionStats.save().m_6426_());
        this.syncCompanionResources();
    }

    private void applyCompanionVitalityToMaxHealth() {
        AttributeInstance maxHealthAttribute = this.m_21051_(Attributes.f_22276_);
        if (maxHealthAttribute == null) return;
        double calculatedMaxHealth = this.companionStats.getMaxHealth(this.companionCharacter);
        if (Double.isNaN(calculatedMaxHealth) || Double.isInfinite(calculatedMaxHealth)) return;
        calculatedMaxHealth = Math.max(1.0, calculatedMaxHealth);
        if (this.isEncounterNpc()) {
            double encounterHealthMultiplier = this.getPersistentData().m_128459_("DMZEncounterHealthMultiplier");
            if (encounterHealthMultiplier > 0.0) {
                calculatedMaxHealth *= encounterHealthMultiplier;
            }
        }

        float oldMaxHealth = this.m_21233_();
        float oldHealth = this.m_21223_();
        double healthRatio = oldMaxHealth > 0.0f ? (oldHealth / oldMaxHealth) : 1.0;
        maxHealthAttribute.m_22100_(calculatedMaxHealth);
        float newMaxHealth = this.m_21233_();
        if (oldHealth > 0.0f) {
            this.m_21153_((float) Math.max(0.0, Math.min(newMaxHealth, newMaxHealth * healthRatio)));
        }
    }

    private void initializeCompanionStatsIfNeeded() {
        if (!this.companionStats.isInitialized()) {
            this.companionStats.initializeFromCharacter(this.companionCharacter);
        }
    }

    public String getCompanionClass() {
        String characterClass = this.getCompanionCharacter().getCharacterClass();
        if (characterClass == null || characterClass.isBlank()) {
            return "warrior";
        }
        return characterClass;
    }

    public void setCompanionClass(String characterClass) {
        String safeClass = characterClass;
        if (safeClass == null || safeClass.isBlank()) safeClass = "warrior";
        this.companionCharacter.setCharacterClass(safeClass.toLowerCase(Locale.ROOT));
        this.syncCompanionCharacter();
    }

    public void setCompanionCharacterData(CompoundTag characterData) {
        if (characterData == null) {
            return;
        }

        this.companionCharacter.load(characterData.m_6426_());
        this.initializeCompanionStatsIfNeeded();
        if (!this.m_9236_().f_46443_) {
            this.syncCompanionStats();
            this.f_19804_.m_135381_(CHARACTER_DATA, this.companionCharacter.save().m_6426_());
        }
    }

    public void applyClientMenuSnapshot(CompoundTag characterData, CompoundTag statsData,
                                        CompoundTag resourcesData, String displayName) {
        if (!this.m_9236_().f_46443_) return;

        if (characterData != null && !characterData.m_128456_()) {
            CompoundTag copy = characterData.m_6426_();
            this.f_19804_.m_135381_(CHARACTER_DATA, copy);
            this.companionCharacter.load(copy.m_6426_());
        }
        if (statsData != null && !statsData.m_128456_()) {
            CompoundTag copy = statsData.m_6426_();
            this.f_19804_.m_135381_(COMPANION_STATS_DATA, copy);
            this.companionStats.load(copy.m_6426_());
        }
        if (resourcesData != null && !resourcesData.m_128456_()) {
            CompoundTag copy = resourcesData.m_6426_();
            this.f_19804_.m_135381_(COMPANION_RESOURCES_DATA, copy);
            this.companionResources.load(copy.m_6426_());
            this.companionResources.clampToMaximums();
        }
        if (displayName != null && !displayName.isBlank()) {
            this.m_6593_(Component.m_237113_(displayName));
        }
    }

    public void syncCompanionCharacter() {
        if (this.m_9236_().f_46443_) return;
        this.f_19804_.m_135381_(CHARACTER_DATA, this.companionCharacter.save().m_6426_());
    }

    public boolean hasMutantTrait() {
        return this.f_19804_.m_135370_(MUTANT_TRAIT);
    }

    public void setMutantTrait(boolean mutant) {
        if (this.m_9236_().f_46443_) return;
        this.f_19804_.m_135381_(MUTANT_TRAIT, mutant);
    }

    public UUID getOwnerUUID() { return this.ownerUUID; }
    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }
    public boolean isStaying() { return this.staying; }
    public void setStaying(boolean staying) {
        this.staying = staying;
        if (staying) {
            this.m_21573_().m_26573_();
            this.setFlying(false);
            this.setFastFlying(false);
            this.fastFlightTicks = 0;
            this.m_20242_(false);
            Vec3 motion = this.m_20184_();
            this.m_20334_(motion.f_82479_ * 0.25D, Math.min(motion.f_82480_, 0.0D), motion.f_82481_ * 0.25D);
        }
    }
    public void toggleStay(Player owner) {
        if (owner == null || !isOwnedBy(owner)) return;
        boolean newStayingState = !isStaying();
        if (newStayingState) setWandering(false);
        setStaying(newStayingState);
        owner.m_5661_(Component.m_237113_(getCompanionDisplayName() + " Stay: " + (newStayingState ? "ON" : "OFF")), false);
    }
    public boolean isWandering() { return this.wandering; }
    public boolean isFollowEnabled() { return this.followEnabled; }

    public void toggleFollow(Player owner) {
        if (owner == null || !isOwnedBy(owner)) return;
        this.followEnabled = !this.followEnabled;
        if (!this.followEnabled && this.getCombatModeAssignedTarget() == null) {
            this.m_21573_().m_26573_();
            this.setFlying(false);
            this.setFastFlying(false);
            this.fastFlightTicks = 0;
            this.m_20242_(false);
        }
        owner.m_5661_(Component.m_237113_(getCompanionDisplayName() + " Follow: " + (this.followEnabled ? "ON" : "OFF")), false);
    }

    public void setFollowEnabled(Player owner, boolean enabled) {
        if (owner == null || !isOwnedBy(owner) || isMiningTripActive()) return;
        this.followEnabled = enabled;
        if (enabled) {
            this.calledToOwner = false;
            this.releaseCallChunkTicket();
            this.staying = false;
            this.wandering = false;
            this.m_21573_().m_26573_();
            return;
        }
        if (this.getCombatModeAssignedTarget() == null) {
            this.m_21573_().m_26573_();
            this.setFlying(false);
            this.setFastFlying(false);
            this.fastFlightTicks = 0;
            this.m_20242_(false);
        }
    }

    public boolean stopMeditationForOwner(ServerPlayer owner) {
        if (this.m_9236_().f_46443_ || owner == null || !this.isOwnedBy(owner) || !this.isMeditating()) return false;
        this.stopMeditation();
        return true;
    }

    public boolean returnHomeForCommand(ServerPlayer owner) {
        if (this.m_9236_().f_46443_ || owner == null || !this.isOwnedBy(owner) || this.isMiningTripActive() || !this.hasHome) {
            return false;
        }

        if (this.isMeditating()) this.stopMeditation();
        if (this.isFarming()) this.setFarming(false);
        if (this.sharedChargeActive || this.soloChargeActive || this.commandedJointChargeActive) this.stopChargingForOwner(owner);

        this.releaseCallChunkTicket();
        this.calledToOwner = false;
        this.followEmergencyCatchupTicks = 0;
        this.followEnabled = false;
        this.wandering = false;
        this.setStaying(true);
        this.m_21573_().m_26573_();
        this.m_6021_(this.homeX, this.homeY, this.homeZ);
        this.m_20334_(0.0D, 0.0D, 0.0D);
        this.setFlying(false);
        this.setFastFlying(false);
        this.fastFlightTicks = 0;
        this.m_20242_(false);
        return true;
    }

    public boolean stopCommandedActivity(ServerPlayer owner) {
        if (this.m_9236_().f_46443_ || owner == null || !this.isOwnedBy(owner) || this.isMiningTripActive()) return false;

        if (this.isMeditating()) this.stopMeditation();
        if (this.isFarming()) this.setFarming(false);
        if (this.sharedChargeActive || this.soloChargeActive || this.commandedJointChargeActive) this.stopChargingForOwner(owner);

        this.releaseCallChunkTicket();
        this.calledToOwner = false;
        this.followEmergencyCatchupTicks = 0;
        this.followEnabled = false;
        this.wandering = false;
        this.setStaying(true);
        this.m_21573_().m_26573_();
        this.m_6710_(null);
        if (this.isBasicCombatEnabled()) {
            this.setBasicCombatEnabled(false);
            this.hasCombatOrigin = false;
        }
        if (this.isCombatModeEnabled()) this.setCombatModeEnabled(false);
        this.combatModeAssignedTarget = null;
        this.setFlying(false);
        this.setFastFlying(false);
        this.fastFlightTicks = 0;
        this.m_20242_(false);
        Vec3 motion = this.m_20184_();
        this.m_20334_(motion.f_82479_ * 0.25D, Math.min(motion.f_82480_, 0.0D), motion.f_82481_ * 0.25D);
        return true;
    }

    public void setWandering(boolean wandering) {
        this.wandering = wandering;
        if (wandering) {
            this.staying = false;
            if (this.isBasicCombatEnabled()) {
                this.combatOriginX = this.hasHome() ? this.homeX : this.m_20185_();
                this.combatOriginY = this.hasHome() ? this.homeY : this.m_20186_();
                this.combatOriginZ = this.hasHome() ? this.homeZ : this.m_20189_();
                this.hasCombatOrigin = true;
            }
            this.m_21573_().m_26573_();
            this.setFlying(false);
            this.setFastFlying(false);
            this.fastFlightTicks = 0;
            this.m_20242_(false);
        }
    }

    public boolean isFarming() { return (Boolean) this.f_19804_.m_135370_(FARMING); }
}
