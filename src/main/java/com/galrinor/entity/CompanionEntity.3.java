package com.galrinor.entity;
import com.galrinor.world.FlightTerrainNavigator;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {

    private static final EntityDataAccessor<CompoundTag> CHARACTER_DATA = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> COMPANION_STATS_DATA = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> COMPANION_RESOURCES_DATA = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> COMPANION_KI_CHARGING = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> VILLAGE_SPEECH = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> VILLAGE_SPEECH_END = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> VILLAGE_TRAINING_MODE = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> FUSION_DANCING = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> COMPANION_DEAD = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> KNOCKED_OUT = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ENCOUNTER_NPC = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ENCOUNTER_BEAM_CLEARED = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<String> GROWTH_STAGE = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> RELATIONSHIP = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> SPARRING = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FURNITURE_SITTING = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> MEDITATING = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> MEDITATING_WITH_OWNER = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FARMING = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> MINING_TRIP_ACTIVE = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> MINING_TRIP_REMAINING_TICKS = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> HOME_STORAGE_DATA = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);

    private static final EntityDataAccessor<Boolean> MUTANT_TRAIT = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> IS_FLYING = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> IS_FAST_FLYING = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> BASIC_COMBAT_ENABLED = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private boolean companionDead = false;

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CURIOS_EQUIPMENT_DATA, new CompoundTag());
        this.f_19804_.m_135372_(CHARACTER_DATA, new CompoundTag());
        this.f_19804_.m_135372_(COMPANION_STATS_DATA, new CompoundTag());
        this.f_19804_.m_135372_(COMPANION_RESOURCES_DATA, new CompoundTag());
        this.f_19804_.m_135372_(COMPANION_KI_CHARGING, false);
        this.f_19804_.m_135372_(VILLAGE_SPEECH, "");
        this.f_19804_.m_135372_(VILLAGE_SPEECH_END, 0);
        this.f_19804_.m_135372_(VILLAGE_TRAINING_MODE, 0);
        this.f_19804_.m_135372_(FUSION_DANCING, false);
        this.f_19804_.m_135372_(COMPANION_DEAD, false);
        this.f_19804_.m_135372_(KNOCKED_OUT, false);
        this.f_19804_.m_135372_(ENCOUNTER_NPC, false);
        this.f_19804_.m_135372_(ENCOUNTER_BEAM_CLEARED, false);
        this.f_19804_.m_135372_(GROWTH_STAGE, "ADULT");
        this.f_19804_.m_135372_(RELATIONSHIP, 0);
        this.f_19804_.m_135372_(SPARRING, false);
        this.f_19804_.m_135372_(FURNITURE_SITTING, false);
        this.f_19804_.m_135372_(MEDITATING, false);
        this.f_19804_.m_135372_(MEDITATING_WITH_OWNER, false);
        this.f_19804_.m_135372_(FARMING, false);
        this.f_19804_.m_135372_(MINING_TRIP_ACTIVE, false);
        this.f_19804_.m_135372_(MINING_TRIP_REMAINING_TICKS, 0);
        this.f_19804_.m_135372_(HOME_STORAGE_DATA, new CompoundTag());
        this.f_19804_.m_135372_(MUTANT_TRAIT, false);
        this.f_19804_.m_135372_(IS_FLYING, false);
        this.f_19804_.m_135372_(IS_FAST_FLYING, false);
        this.f_19804_.m_135372_(BASIC_COMBAT_ENABLED, false);
        this.f_19804_.m_135372_(COMBAT_MODE_ENABLED, false);
        this.f_19804_.m_135372_(KI_MODE_ENABLED, false);
        this.f_19804_.m_135372_(DEFEND_HOME_ENABLED, false);
        this.f_19804_.m_135372_(ATTACK_ANIMATION_SEQUENCE, 0);
        this.f_19804_.m_135372_(ATTACK_ANIMATION_TYPE, 0);
    }

    public boolean isFusionDancing() {
        return this.f_19804_.m_135370_(FUSION_DANCING);
    }

    public void setFusionDancing(boolean fusionDancing) {
        this.f_19804_.m_135381_(FUSION_DANCING, fusionDancing);
        if (fusionDancing) {
            this.m_21573_().m_26573_();
            this.m_20334_(0.0, 0.0, 0.0);
        }
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        if (companionDead || isMiningTripActive()) {
            return true;
        }

        if (source.m_276093_(DamageTypes.f_268671_)) {
            return true;
        }

        return super.m_6673_(source);
    }

    public int getRelationship() {
        return this.f_19804_.m_135370_(RELATIONSHIP);
    }

    public void setRelationship(int value) {
        if (this.m_9236_().f_46443_) return;
        this.f_19804_.m_135381_(RELATIONSHIP, Math.max(0, Math.min(100, value)));
    }

    public void addRelationship(int amount) {
        if (this.m_9236_().f_46443_) {
            return;
        }

        if (amount == 0) {
            return;
        }

        // Losses apply in full at once and discard any fractional progress
        if (amount < 0) {
            this.setRelationship(this.getRelationship() + amount);
            this.relationshipProgress = 0.0;
            return;
        }

        // Gains accumulate as fractional progress; from 40 on they count at 0.75, from 70 on at 0.5
        int relationship = this.getRelationship();
        double multiplier;
        if (relationship >= 70) {
            multiplier = 0.5;
        } else if (relationship >= 40) {
            multiplier = 0.75;
        } else {
            multiplier = 1.0;
        }

        this.relationshipProgress += amount * multiplier;
        int gained = (int) Math.floor(this.relationshipProgress);
        if (gained <= 0) {
            return;
        }

        this.relationshipProgress -= gained;
        this.setRelationship(relationship + gained);

        if (this.getRelationship() >= 100) {
            this.relationshipProgress = 0.0;
        }
    }

    public String getRelationshipTierName() {
        int relationship = this.getRelationship();
        if (relationship >= 80) return "Bonded";
        if (relationship >= 60) return "Close Friend";
        if (relationship >= 40) return "Friend";
        if (relationship >= 20) return "Acquaintance";
        return "Stranger";
    }

    public int getRelationshipTierFloor() {
        int relationship = this.getRelationship();
        if (relationship >= 80) return 80;
        if (relationship >= 60) return 60;
        if (relationship >= 40) return 40;
        if (relationship >= 20) return 20;
        return 0;
    }

    public int getRelationshipTierCeiling() {
        int relationship = this.getRelationship();
        if (relationship >= 80) return 100;
        if (relationship >= 60) return 80;
        if (relationship >= 40) return 60;
        if (relationship >= 20) return 40;
        return 20;
    }

    public boolean isSparring() {
        return this.f_19804_.m_135370_(SPARRING);
    }

    private boolean isActiveSparCombatTarget(LivingEntity target) {
        if (!isSparring() || isBasicCombatEnabled() || target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != this.m_9236_() || this.combatModeAssignedTarget != target) return false;
        // Only players and other companions count as spar opponents
        return target instanceof Player || target instanceof CompanionEntity;
    }

    public boolean beginSparCombat(ServerPlayer owner) {
        if (this.m_9236_().f_46443_ || owner == null || companionDead || knockedOut || isBabyGrowthStage() || isMiningTripActive() || isMeditating() || !isOwnedBy(owner) || this.m_9236_() != owner.m_9236_() || !owner.m_6084_()) return false;

        // Sparring runs on the ground: stop other activities, drop flight and lock onto the owner
        if (this.isFarming()) this.setFarming(false);
        if (this.sharedChargeActive || this.soloChargeActive || this.commandedJointChargeActive) {
            this.stopChargingForOwner(owner);
        }

        this.setBasicCombatEnabled(false);
        this.hasCombatOrigin = false;
        this.releaseCallChunkTicket();
        this.calledToOwner = false;
        this.staying = false;
        this.wandering = false;
        this.followEnabled = false;
        this.setFlying(false);
        this.setFastFlying(false);
        this.fastFlightTicks = 0;
        this.m_20242_(false);
        this.m_21573_().m_26573_();

        this.combatModeAssignedTarget = owner;
        this.m_6710_(owner);
        this.setCombatModeEnabled(false);
        this.f_19804_.m_135381_(SPARRING, true);
        return true;
    }

    public void activateSparCombat() {
        if (this.m_9236_().f_46443_ || !isSparring() || this.combatModeAssignedTarget == null || !this.combatModeAssignedTarget.m_6084_()) return;

        this.setCombatModeEnabled(true);
    }

    /**
     * Halts pursuit during a spar without ending it: combat mode and the current target are cleared, while the
     * assigned spar opponent is kept so combat can be activated again.
     */
    public void pauseSparCombatPursuit() {
        if (this.m_9236_().f_46443_ || !isSparring()) return;

        if (this.isCombatModeEnabled()) this.setCombatModeEnabled(false);
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        FlightTerrainNavigator.reset(this);

        // Drop any flight, damp horizontal drift and cancel upward motion so the companion settles on the ground
        this.setFlying(false);
        this.setFastFlying(false);
        this.fastFlightTicks = 0;
        this.m_20242_(false);
        Vec3 velocity = this.m_20184_();
        this.m_20334_(velocity.f_82479_ * 0.15, Math.min(velocity.f_82480_, 0.0), velocity.f_82481_ * 0.15);

        this.f_19864_ = true;
    }

    public boolean beginVillageSparCombat(ServerPlayer player) {
        // Only unowned village residents sparring with players use this shortcut
        if (this.m_9236_().f_46443_ || player == null || !player.m_6084_() || this.getOwnerUUID() != null || !this.getPersistentData().m_128471_("DMZVillageResident") || this.isCompanionDead() || this.isKnockedOut() || this.m_9236_() != player.m_9236_()) return false;

        this.m_21573_().m_26573_();
        this.combatModeAssignedTarget = player;
        this.m_6710_(player);
        this.setCombatModeEnabled(true);
        this.f_19804_.m_135381_(SPARRING, true);
        return true;
    }

    public void endVillageSparCombat() {
        if (this.m_9236_().f_46443_ || !this.getPersistentData().m_128471_("DMZVillageResident")) return;
        this.f_19804_.m_135381_(SPARRING, false);
        this.setCombatModeEnabled(false);
        this.combatModeAssignedTarget = null;
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        this.setFlying(false);
        this.setFastFlying(false);
        this.m_20242_(false);
    }

    public void endSparCombat() {
        if (this.m_9236_().f_46443_) return;

        this.f_19804_.m_135381_(SPARRING, false);
        this.setCombatModeEnabled(false);
        this.combatModeAssignedTarget = null;
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        this.setFlying(false);
        this.setFastFlying(false);
        this.fastFlightTicks = 0;
        this.m_20242_(false);
    }

    public void restoreAfterSpar(ServerPlayer owner, boolean follow, boolean stay, boolean wander, boolean areaProtection, boolean dynamicCombat) {
        if (this.m_9236_().f_46443_ || owner == null || !isOwnedBy(owner) || companionDead || knockedOut) return;

        this.followEnabled = follow;
        this.staying = stay;
        this.wandering = wander;
        this.setBasicCombatEnabled(areaProtection);
        this.setCombatModeEnabled(dynamicCombat);
        this.hasCombatOrigin = false;
        this.combatModeAssignedTarget = null;
        this.m_6710_(null);
        this.m_21573_().m_26573_();

        if (areaProtection) {
            this.combatOriginX = this.m_20185_();
            this.combatOriginY = this.m_20186_();
            this.combatOriginZ = this.m_20189_();
            this.hasCombatOrigin = true;
        }
    }

    public boolean isMeditating() {
        return this.f_19804_.m_135370_(MEDITATING);
    }

    public boolean isMeditatingWithOwner() {
        return this.isMeditating() && this.f_19804_.m_135370_(MEDITATING_WITH_OWNER);
    }

    public boolean isMeditatingAlone() {
        return this.isMeditating() && !this.f_19804_.m_135370_(MEDITATING_WITH_OWNER);
    }

    public boolean startMeditation(ServerPlayer owner) {
        if (this.m_9236_().f_46443_ || owner == null || companionDead || isBabyGrowthStage() || isMiningTripActive() || !isOwnedBy(owner)) return false;
        if (this.m_9236_() != owner.m_9236_() || this.m_20280_(owner) > 64.0) return false;
        if (isMeditating()) return false;

        this.meditationTicksElapsed = 0;
        this.meditationMasteryTicks = 0;
        this.passiveFormMasteryTicks = 0;
        this.stopChargingForOwner(owner);
        this.setFarming(false);

        this.meditationOwnerStartX = owner.m_20185_();
        this.meditationOwnerStartY = owner.m_20186_();
        this.meditationOwnerStartZ = owner.m_20189_();

        this.f_19804_.m_135381_(MEDITATING_WITH_OWNER, true);
        this.f_19804_.m_135381_(MEDITATING, true);
        this.prepareCompanionForMeditation();
        owner.m_6858_(false);
        owner.m_20256_(Vec3.f_82478_);
        this.startMeditationPlayerAnimation(owner);
        return true;
    }

    public boolean startSoloMeditation(ServerPlayer owner) {
        if (this.m_9236_().f_46443_ || owner == null || companionDead || isMiningTripActive() || !isOwnedBy(owner)) return false;
        if (isMeditating()) return false;

        this.meditationTicksElapsed = 0;
        this.meditationMasteryTicks = 0;
        this.passiveFormMasteryTicks = 0;
        this.stopChargingForOwner(owner);
        this.setFarming(false);
        this.f_19804_.m_135381_(MEDITATING_WITH_OWNER, false);
        this.f_19804_.m_135381_(MEDITATING, true);
        this.prepareCompanionForMeditation();
        // No player lock and no relationship progress: the companion meditates for its own mastery and training points.

        return true;
    }

    private void prepareCompanionForMeditation() {
        this.m_21573_().m_26573_();
        this.m_6710_(null);
        this.combatModeAssignedTarget = null;
        this.setFlying(false);
        this.setFastFlying(false);
        this.fastFlightTicks = 0;
        this.m_20242_(false);
        this.m_20334_(0.0, 0.0, 0.0);
    }

    private void startMeditationPlayerAnimation(ServerPlayer owner) {
        if (owner == null) return;
        NetworkHandler.sendToTrackingEntityAndSelf(
                new TriggerAnimationS2C(owner.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, -1, "base.meditation"),
                owner
        );
    }

    private void stopMeditationPlayerAnimation(ServerPlayer owner) {
        if (owner == null) return;
        NetworkHandler.sendToTrackingEntityAndSelf(
                new TriggerAnimationS2C(owner.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1, ""),
                owner
        );
    }

    private void stopMeditation() {
        boolean wasJointMeditation = this.isMeditatingWithOwner();
        ServerPlayer owner = null;

        if (wasJointMeditation && !this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel serverLevel && ownerUUID != null) {
            owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerUUID);
        }

        this.meditationTicksElapsed = 0;
        this.meditationMasteryTicks = 0;

        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(MEDITATING, false);
            this.f_19804_.m_135381_(MEDITATING_WITH_OWNER, false);

            if (wasJointMeditation) {
                this.stopMeditationPlayerAnimation(owner);
            }
        }
    }

    private boolean hasMeditationOwnerMoved(ServerPlayer owner) {
        double dx = owner.m_20185_() - this.meditationOwnerStartX;
        double dy = owner.m_20186_() - this.meditationOwnerStartY;
        double dz = owner.m_20189_() - this.meditationOwnerStartZ;
        return dx * dx + dy * dy + dz * dz > 0.0025;
    }

    private void tickMeditationSession() {
        if (!this.isMeditating()) return;

        this.prepareCompanionForMeditation();

        ServerPlayer owner = null;
        if (this.isMeditatingWithOwner()) {
            if (!(this.m_9236_() instanceof ServerLevel serverLevel) || ownerUUID == null) {
                this.stopMeditation();
                return;
            }

            owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerUUID);
            if (owner == null || owner.m_9236_() != this.m_9236_() || this.m_20280_(owner) > 64.0 || !owner.m_6084_()) {
                this.stopMeditation();
                return;
            }

            if (this.hasMeditationOwnerMoved(owner)) {
                this.stopMeditation();
                owner.m_5661_(Component.m_237113_("Meditation ended."), false);
                return;
            }

            owner.m_6858_(false);
            owner.m_20256_(Vec3.f_82478_);
        }

        this.meditationMasteryTicks++;
        if (this.meditationMasteryTicks >= 20) {
            this.meditationMasteryTicks = 0;

            int meditationTP = 10;
            if (this.m_9236_() instanceof ServerLevel serverLevel && ownerUUID != null) {
                ServerPlayer tpOwner = serverLevel.m_7654_().m_6846_().m_11259_(ownerUUID);
                if (tpOwner != null) {
                    meditationTP = StatsProvider.get(StatsCapability.INSTANCE, tpOwner).map(data -> data.getTrainingStats().getCurrentMeditation()).orElse(10);
                }
            }
            if (meditationTP > 0) {
                this.getCompanionStats().addTrainingPoints(meditationTP);
                this.syncCompanionStats();
            }

            com.dragonminez.common.stats.character.Character character = this.getCompanionCharacter();
            if (character != null) {
                if (character.hasActiveForm() && character.getActiveFormData() != null) {
                    String activeGroup = character.getActiveFormGroup();
                    String activeForm = character.getActiveForm();
                    if (activeGroup != null && !activeGroup.isBlank() && activeForm != null && !activeForm.isBlank()) {
                        character.gainMastery(activeGroup, activeForm, 0.125);
                        this.syncCompanionCharacter();
                    }
                }
            }
        }

        if (!this.isMeditatingWithOwner() || owner == null) {
            return;
        }

        this.meditationTicksElapsed++;
        if (this.meditationTicksElapsed >= 1200) {
            this.meditationTicksElapsed = 0;
            int relationshipBefore = this.getRelationship();
            this.addRelationship(1);
            int relationshipAfter = this.getRelationship();

            if (relationshipAfter > relationshipBefore) {
                owner.m_5661_(Component.m_237113_(this.getCompanionDisplayName() + " strengthened their bond with you. Relationship +1."), false);
            } else if (relationshipAfter >= 100) {
                owner.m_5661_(Component.m_237113_(this.getCompanionDisplayName() + " is already at maximum relationship."), false);
            }
        }
    }

    public boolean isCompanionDead() {
        if (this.m_9236_().f_46443_) return this.f_19804_.m_135370_(COMPANION_DEAD);
        return this.companionDead;
    }

}
