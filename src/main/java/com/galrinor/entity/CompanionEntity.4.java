package com.galrinor.entity;
import com.galrinor.settlement.SettlementCompanionManager;
import com.galrinor.settlement.SettlementResidentData;
import com.galrinor.world.CompanionTrackerData;
import com.galrinor.world.encounter.CompanionEncounterManager;
import com.dragonminez.common.init.entities.IBattlePower;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {

    private static final EntityDataAccessor<Boolean> COMPANION_DEAD =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> KNOCKED_OUT =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    // Entity event broadcast to clients when a knocked-out companion gets back up.
    private static final int RECOVERY_EVENT = 67;
    private final CompanionResources companionResources = new CompanionResources(this);
    private UUID ownerUUID;
    private boolean companionDead = false;
    private boolean knockedOut = false;
    private int knockoutTicksRemaining = 0;
    private boolean staying = false;
    private boolean followEnabled = true;
    private boolean calledToOwner = false;
    private int followEmergencyCatchupTicks = 0;
    private boolean sharedChargeActive = false;
    private boolean commandedJointChargeActive = false;
    private boolean soloChargeActive = false;
    private LivingEntity combatModeAssignedTarget;
    private boolean hasCombatOrigin = false;

    public boolean forceRecoverToOwner(ServerPlayer owner) {
        if (m_9236_().f_46443_ || owner == null || !isOwnedBy(owner)) {
            return false;
        }
        if (companionDead) {
            return resurrectToOwner(owner);
        }
        knockedOut = false;
        f_19804_.m_135381_(KNOCKED_OUT, false);
        knockoutTicksRemaining = 0;
        m_9236_().m_7605_(this, (byte) RECOVERY_EVENT);
        m_21557_(false);
        m_20242_(false);
        setStaying(false);
        stopEncounterCombat();
        m_21573_().m_26573_();
        m_6710_(null);
        m_20334_(0.0, 0.0, 0.0);
        f_19789_ = 0.0F;
        applyCompanionVitalityToMaxHealth();
        m_21153_(m_21233_());
        companionResources.fillEnergy();
        companionResources.fillStamina();
        if (!m_264318_(owner.m_284548_(), owner.m_20185_() + 1.5, owner.m_20186_(), owner.m_20189_() + 1.5,
                Collections.emptySet(), owner.m_146908_(), 0.0F)) {
            return false;
        }
        syncCompanionStats();
        syncCompanionResources();
        forceSyncCompanionCharacter();
        if (ownerUUID != null && m_9236_() instanceof ServerLevel serverLevel) {
            CompanionTrackerData.get(serverLevel.m_7654_()).updateCompanion(this);
        }
        return true;
    }

    public boolean resurrectToSettlement(ServerLevel level, BlockPos home, UUID ownerId) {
        if (m_9236_().f_46443_ || !companionDead || level == null || home == null
                || ownerId == null || !ownerId.equals(getOwnerUUID())
                || !SettlementCompanionManager.isResident(level.m_7654_(), m_20148_())) {
            return false;
        }
        companionDead = false;
        f_19804_.m_135381_(COMPANION_DEAD, false);
        knockedOut = false;
        f_19804_.m_135381_(KNOCKED_OUT, false);
        knockoutTicksRemaining = 0;
        m_21557_(false);
        m_20242_(false);
        setBasicCombatEnabled(false);
        setCombatModeEnabled(false);
        m_6710_(null);
        m_21573_().m_26573_();
        setStaying(false);
        m_20334_(0.0, 0.0, 0.0);
        applyCompanionVitalityToMaxHealth();
        m_21153_(m_21233_());
        companionResources.fillEnergy();
        companionResources.fillStamina();
        if (!m_264318_(level, home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5,
                Collections.emptySet(), 0.0F, 0.0F)) {
            companionDead = true;
            f_19804_.m_135381_(COMPANION_DEAD, true);
            enforceDeadCompanionState();
            return false;
        }
        setHomeToCurrentPosition();
        CompoundTag previous = getPersistentData().m_128469_("DMZSettlementBeforeDeath");
        boolean follow = previous.m_128471_("Follow");
        boolean goHome = previous.m_128471_("GoHome");
        boolean goWork = previous.m_128471_("GoWork");
        boolean staying = previous.m_128471_("Stay");
        followEnabled = false;
        getPersistentData().m_128379_("DMZSettlementFollow", false);
        getPersistentData().m_128379_("DMZSettlementGoHome", goHome);
        getPersistentData().m_128379_("DMZSettlementGoWork", goWork);
        setStaying(staying && !goWork && !goHome);
        setWandering(!follow && !goHome && !goWork && !staying);
        if (follow) getPersistentData().m_128379_("DMZSettlementFollow", true);
        getPersistentData().m_128473_("DMZSettlementBeforeDeath");
        forceSyncCompanionCharacter();
        syncCompanionStats();
        syncCompanionResources();
        CompanionTrackerData.get(level.m_7654_()).updateCompanion(this);
        return true;
    }

    public boolean resurrectToVillage(ServerLevel level, BlockPos home) {
        if (m_9236_().f_46443_ || !companionDead || getOwnerUUID() != null
                || !getPersistentData().m_128471_("DMZVillageResident") || level == null || home == null) {
            return false;
        }
        companionDead = false;
        f_19804_.m_135381_(COMPANION_DEAD, false);
        knockedOut = false;
        f_19804_.m_135381_(KNOCKED_OUT, false);
        knockoutTicksRemaining = 0;
        m_21557_(false);
        m_20242_(false);
        setBasicCombatEnabled(false);
        setCombatModeEnabled(false);
        m_6710_(null);
        m_21573_().m_26573_();
        setStaying(false);
        setWandering(true);
        m_20334_(0.0, 0.0, 0.0);
        applyCompanionVitalityToMaxHealth();
        m_21153_(m_21233_());
        companionResources.fillEnergy();
        companionResources.fillStamina();
        if (!m_264318_(level, home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5,
                Collections.emptySet(), 0.0F, 0.0F)) {
            companionDead = true;
            f_19804_.m_135381_(COMPANION_DEAD, true);
            enforceDeadCompanionState();
            return false;
        }
        setHomeToCurrentPosition();
        forceSyncCompanionCharacter();
        syncCompanionStats();
        syncCompanionResources();
        return true;
    }

    public boolean resurrectToOwner(ServerPlayer owner) {
        if (m_9236_().f_46443_ || owner == null || !companionDead || !isOwnedBy(owner)) {
            return false;
        }
        ServerLevel level = owner.m_284548_();
        double targetX = owner.m_20185_() + 1.5;
        double targetY = owner.m_20186_();
        double targetZ = owner.m_20189_() + 1.5;
        companionDead = false;
        f_19804_.m_135381_(COMPANION_DEAD, false);
        releaseCallChunkTicket();
        calledToOwner = false;
        followEmergencyCatchupTicks = 0;
        m_21557_(false);
        m_20242_(false);
        f_19789_ = 0.0F;
        m_20334_(0.0, 0.0, 0.0);
        m_21573_().m_26573_();
        m_6710_(null);
        combatModeAssignedTarget = null;
        hasCombatOrigin = false;
        sharedChargeActive = false;
        commandedJointChargeActive = false;
        soloChargeActive = false;
        setCompanionKiCharging(false);
        setPassiveHealthRegenActive(false);
        setBasicCombatEnabled(false);
        setCombatModeEnabled(false);
        applyCompanionVitalityToMaxHealth();
        m_21153_(m_21233_());
        companionResources.fillEnergy();
        companionResources.fillStamina();
        syncCompanionStats();
        syncCompanionResources();
        if (!m_264318_(level, targetX, targetY, targetZ, Collections.emptySet(),
                owner.m_146908_(), 0.0F)) {
            companionDead = true;
            f_19804_.m_135381_(COMPANION_DEAD, true);
            enforceDeadCompanionState();
            return false;
        }
        forceSyncCompanionCharacter();
        syncCompanionStats();
        syncCompanionResources();
        if (ownerUUID != null && m_9236_() instanceof ServerLevel serverLevel) {
            CompanionTrackerData.get(serverLevel.m_7654_()).updateCompanion(this);
        }
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (companionDead || knockedOut) return false;
        if (!m_9236_().f_46443_ && isEncounterNpc()
                && (getPersistentData().m_128471_("DMZEncounterDefeated")
                || getPersistentData().m_128471_("DMZEncounterFlee"))) return false;
        if (!m_9236_().f_46443_ && amount > 0.0F
                && getPersistentData().m_128471_("DMZLiveFactionClash") && m_21223_() - amount <= 1.0F) {
            m_21153_(1.0F);
            beginKnockout();
            return true;
        }
        if (!m_9236_().f_46443_ && amount > 0.0F) {
            float minimumHealth = Math.max(1.0F, m_21233_() * 0.05F);
            if (isEncounterNpc() && getPersistentData().m_128471_("DMZEncounterFightActive")
                    && !getPersistentData().m_128471_("DMZEncounterDefeated")
                    && m_21223_() - amount <= minimumHealth) {
                m_21153_(minimumHealth);
                CompanionEncounterManager.handleEncounterFighterCutoff(this);
                return true;
            }
            if (!isEncounterNpc()
                    && CompanionEncounterManager.isActiveEncounterAlly(this)
                    && m_21223_() - amount <= minimumHealth) {
                m_21153_(minimumHealth);
                CompanionEncounterManager.handleFriendlyCompanionCutoff(this);
                return true;
            }
        }
        float before = m_21223_();
        boolean result = super.m_6469_(source, amount);
        if (!m_9236_().f_46443_ && !companionDead && !knockedOut && result && before > 1.0F
                && m_21223_() <= 1.0F) {
            beginKnockout();
        }
        return result;
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (m_9236_().f_46443_ || companionDead) return;
        if (getPersistentData().m_128471_("DMZLiveFactionClash")) {
            m_21153_(1.0F);
            if (!knockedOut) beginKnockout();
            return;
        }
        if (isEncounterNpc() && getPersistentData().m_128471_("DMZEncounterFightActive")
                && !getPersistentData().m_128471_("DMZEncounterDefeated")) {
            float minimumHealth = Math.max(1.0F, m_21233_() * 0.05F);
            m_21153_(minimumHealth);
            CompanionEncounterManager.handleEncounterFighterCutoff(this);
            return;
        }
        if (!knockedOut) beginKnockout();
    }

    public boolean isKnockedOut() {
        return m_9236_().f_46443_ ? f_19804_.m_135370_(KNOCKED_OUT) : knockedOut;
    }

    public int getKnockoutTicksRemaining() { return knockoutTicksRemaining; }

    public boolean forceSettlementKnockout() {
        if (m_9236_().f_46443_ || companionDead || knockedOut || !(m_9236_() instanceof ServerLevel level)
                || !SettlementCompanionManager.isResident(level.m_7654_(), m_20148_())) return false;
        beginKnockout();
        return knockedOut;
    }

    public boolean recoverSettlementResident() {
        if (m_9236_().f_46443_ || companionDead || !knockedOut || !(m_9236_() instanceof ServerLevel level)
                || !SettlementCompanionManager.isResident(level.m_7654_(), m_20148_())) return false;
        knockedOut = false;
        f_19804_.m_135381_(KNOCKED_OUT, false);
        m_9236_().m_7605_(this, (byte) RECOVERY_EVENT);
        knockoutTicksRemaining = 0;
        m_21557_(false);
        m_6710_(null);
        m_21573_().m_26573_();
        m_20334_(0.0, 0.0, 0.0);
        m_21153_(Math.max(1.0F, m_21233_() * 0.25F));
        return true;
    }

    public boolean forceVillageKnockout() {
        if (m_9236_().f_46443_ || companionDead || knockedOut
                || !getPersistentData().m_128471_("DMZVillageResident") || getOwnerUUID() != null) return false;
        beginKnockout();
        return knockedOut;
    }

    private void beginKnockout() {
        if (m_9236_().f_46443_ || companionDead || knockedOut) return;
        if (isEncounterNpc() && getPersistentData().m_128471_("DMZEncounterFightActive")
                && !getPersistentData().m_128471_("DMZEncounterDefeated")) {
            float minimumHealth = Math.max(1.0F, m_21233_() * 0.05F);
            m_21153_(minimumHealth);
            CompanionEncounterManager.handleEncounterFighterCutoff(this);
            return;
        }
        if (isMeditating()) stopMeditation();
        knockedOut = true;
        f_19804_.m_135381_(KNOCKED_OUT, true);
        knockoutTicksRemaining = 20 * 15; // Player recovery window is 15 seconds.
        m_21153_(Math.max(1.0F, m_21223_()));
        setBasicCombatEnabled(false);
        setCombatModeEnabled(false);
        hasCombatOrigin = false;
        combatModeAssignedTarget = null;
        m_6710_(null);
        m_21573_().m_26573_();
        m_20334_(0.0, 0.0, 0.0);
        m_21557_(true);
        if (getPersistentData().m_128471_("DMZFactionMember")) {
            knockoutTicksRemaining = 20 * 30;
            getPersistentData().m_128473_("DMZFactionKnockoutAttacker");
            if (!isSparring() && m_21188_() instanceof ServerPlayer attacker) {
                getPersistentData().m_128362_("DMZFactionKnockoutAttacker", attacker.m_20148_());
            }
        }
        if (m_9236_() instanceof ServerLevel serverLevel
                && SettlementCompanionManager.isResident(serverLevel.m_7654_(), m_20148_())) {
            knockoutTicksRemaining = 20 * 30;
            notifyOwner(" was knocked out! Residents have 30 seconds to help them.");
        } else if (getPersistentData().m_128471_("DMZVillageResident")) {
            knockoutTicksRemaining = 20 * 30;
        } else {
            notifyOwner(" was knocked out! You have 15 seconds to help them up.");
        }
    }

    private void tickKnockoutState() {
        if (!knockedOut || companionDead) return;
        m_21153_(Math.max(1.0F, m_21223_()));
        m_6710_(null);
        m_21573_().m_26573_();
        m_20334_(0.0, 0.0, 0.0);
        m_21557_(true);
        if (getPersistentData().m_128471_("DMZVillageResident") && f_19797_ % 10 == 0
                && m_9236_() instanceof ServerLevel villageLevel) {
            List<CompanionEntity> residents = villageLevel.m_6443_(CompanionEntity.class,
                    m_20191_().m_82400_(2.5), companion -> companion != this && !companion.isCompanionDead()
                            && !companion.isKnockedOut()
                            && companion.getPersistentData().m_128471_("DMZVillageResident")
                            && companion.getPersistentData().m_128461_("DMZVillageId")
                            .equals(getPersistentData().m_128461_("DMZVillageId")));
            for (CompanionEntity resident : residents) {
                if (recoverVillageResident()) return;
            }
        }
        if (f_19797_ % 10 == 0 && getPersistentData().m_128471_("DMZFactionMember")
                && getPersistentData().m_128403_("DMZFactionId") && m_9236_() instanceof ServerLevel factionLevel) {
            UUID factionId = getPersistentData().m_128342_("DMZFactionId");
            List<CompanionEntity> members = factionLevel.m_6443_(CompanionEntity.class,
                    m_20191_().m_82400_(3.5), companion -> companion != this && companion.m_6084_()
                            && !companion.isCompanionDead() && !companion.isKnockedOut()
                            && companion.getPersistentData().m_128471_("DMZFactionMember")
                            && companion.getPersistentData().m_128403_("DMZFactionId")
                            && factionId.equals(companion.getPersistentData().m_128342_("DMZFactionId")));
            for (CompanionEntity member : members) {
                if (recoverFactionMember()) return;
            }
        }
        if (f_19797_ % 10 == 0 && m_9236_() instanceof ServerLevel settlementLevel) {
            SettlementResidentData residents = SettlementResidentData.get(settlementLevel.m_7654_());
            SettlementResidentData.Resident self = residents.getResident(m_20148_());
            if (self != null) {
                List<CompanionEntity> helpers = settlementLevel.m_6443_(CompanionEntity.class,
                        m_20191_().m_82400_(2.5), companion -> companion != this && !companion.isCompanionDead()
                                && !companion.isKnockedOut());
                for (CompanionEntity helper : helpers) {
                    SettlementResidentData.Resident other = residents.getResident(helper.m_20148_());
                    if (other != null && other.ownerId().equals(self.ownerId())
                            && other.settlementId().equals(self.settlementId())
                            && helper.m_20280_(this) <= 6.25) {
                        if (recoverSettlementResident()) return;
                    }
                }
            }
        }
        if (knockoutTicksRemaining > 0) knockoutTicksRemaining--;
        if (knockoutTicksRemaining <= 0) {
            if (getPersistentData().m_128471_("DMZLiveFactionClash")) {
                m_21153_(1.0F);
                knockoutTicksRemaining = 20;
                return;
            }
            knockedOut = false;
            f_19804_.m_135381_(KNOCKED_OUT, false);
            knockoutTicksRemaining = 0;
            beginCompanionDeath(m_269291_().m_269264_());
        }
    }

    public boolean recoverVillageResident() {
        if (m_9236_().f_46443_ || companionDead || !knockedOut
                || !getPersistentData().m_128471_("DMZVillageResident")) return false;
        knockedOut = false;
        f_19804_.m_135381_(KNOCKED_OUT, false);
        m_9236_().m_7605_(this, (byte) RECOVERY_EVENT);
        knockoutTicksRemaining = 0;
        m_21557_(false);
        m_6710_(null);
        m_20334_(0.0, 0.0, 0.0);
        m_21153_(Math.max(1.0F, m_21233_() * 0.25F));
        return true;
    }

    public boolean recoverFactionMember() {
        if (m_9236_().f_46443_ || companionDead || !knockedOut
                || !getPersistentData().m_128471_("DMZFactionMember")) return false;
        getPersistentData().m_128473_("DMZFactionKnockoutAttacker");
        knockedOut = false;
        f_19804_.m_135381_(KNOCKED_OUT, false);
        m_9236_().m_7605_(this, (byte) RECOVERY_EVENT);
        knockoutTicksRemaining = 0;
        m_21557_(false);
        m_6710_(null);
        m_21573_().m_26573_();
        m_20334_(0.0, 0.0, 0.0);
        m_21153_(Math.max(1.0F, m_21233_() * 0.25F));
        return true;
    }

    public boolean resurrectToFaction(ServerLevel level, BlockPos home) {
        if (m_9236_().f_46443_ || !companionDead || getOwnerUUID() != null
                || !getPersistentData().m_128471_("DMZFactionMember") || level == null || home == null) return false;
        companionDead = false;
        f_19804_.m_135381_(COMPANION_DEAD, false);
        knockedOut = false;
        f_19804_.m_135381_(KNOCKED_OUT, false);
        knockoutTicksRemaining = 0;
        m_21557_(false);
        m_20242_(false);
        setBasicCombatEnabled(false);
        setCombatModeEnabled(false);
        m_6710_(null);
        m_21573_().m_26573_();
        setStaying(false);
        setWandering(true);
        m_20334_(0.0, 0.0, 0.0);
        applyCompanionVitalityToMaxHealth();
        m_21153_(m_21233_());
        companionResources.fillEnergy();
        companionResources.fillStamina();
        if (!m_264318_(level, home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5,
                Collections.emptySet(), 0.0F, 0.0F)) {
            companionDead = true;
            f_19804_.m_135381_(COMPANION_DEAD, true);
            enforceDeadCompanionState();
            return false;
        }
        getPersistentData().m_128356_("DMZFactionHome", home.m_121878_());
        setHomeToCurrentPosition();
        forceSyncCompanionCharacter();
        syncCompanionStats();
        syncCompanionResources();
        return true;
    }

    public boolean helpUp(ServerPlayer player) {
        if (player == null || m_9236_().f_46443_ || companionDead || !knockedOut
                || (!isOwnedBy(player) && !getPersistentData().m_128471_("DMZVillageResident")
                && !getPersistentData().m_128471_("DMZFactionMember"))
                || player.m_9236_() != m_9236_() || player.m_20280_(this) > 9.0) return false;
        knockedOut = false;
        f_19804_.m_135381_(KNOCKED_OUT, false);
        m_9236_().m_7605_(this, (byte) RECOVERY_EVENT);
        knockoutTicksRemaining = 0;
        m_21557_(false);
        m_6710_(null);
        m_21573_().m_26573_();
        m_20334_(0.0, 0.0, 0.0);
        m_21153_(Math.max(1.0F, m_21233_() * 0.20F));
        player.m_5661_(Component.m_237113_("You helped " + getCompanionDisplayName() + " back to their feet!"), false);
        if (ownerUUID != null && m_9236_() instanceof ServerLevel serverLevel) {
            CompanionTrackerData.get(serverLevel.m_7654_()).updateCompanion(this);
        }
        return true;
    }

    @Override
    public void m_7822_(byte id) {
        if (id == RECOVERY_EVENT) {
            knockedOut = false;
            f_19804_.m_135381_(KNOCKED_OUT, false);
            knockoutTicksRemaining = 0;
            return;
        }
        super.m_7822_(id);
    }

}
