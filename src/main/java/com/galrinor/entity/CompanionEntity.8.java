package com.galrinor.entity;
import com.galrinor.world.FlightTerrainNavigator;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.IBattlePower;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {

    private static final EntityDataAccessor<Boolean> ENCOUNTER_BEAM_CLEARED =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> IS_FLYING =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> IS_FAST_FLYING =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> BASIC_COMBAT_ENABLED =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> COMBAT_MODE_ENABLED =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> KI_MODE_ENABLED =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> DEFEND_HOME_ENABLED =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);

    private boolean companionDead = false;

    private boolean staying = false;

    private boolean wandering = false;
    private boolean hasHome = false;
    private double homeX;
    private double homeY;
    private double homeZ;
    private boolean flying = false;
    private boolean fastFlying = false;
    private int fastFlightTicks = 0;

    private boolean calledToOwner = false;

    private boolean sharedChargeActive = false;

    private boolean commandedJointChargeActive = false;

    private boolean soloChargeActive = false;
    private boolean basicCombatEnabled = false;
    private boolean combatModeEnabled = false;
    private LivingEntity combatModeAssignedTarget;

    private boolean hasCombatOrigin = false;
    private double combatOriginX;
    private double combatOriginY;
    private double combatOriginZ;
    private int residualCombatFlightTicks;

    private int stationaryFollowMotionTicks;
    private int lastActiveFlightControlTick = -100;

    private void clearResidualCombatMovement() {
        m_21573_().m_26573_();
        FlightTerrainNavigator.reset(this);
        setFlying(false);
        setFastFlying(false);
        fastFlightTicks = 0;
        m_20242_(false);
        f_19789_ = 0.0F;
        Vec3 motion = m_20184_();
        m_20334_(0.0D, Math.min(motion.f_82480_, 0.0D), 0.0D);
        f_19864_ = true;
        residualCombatFlightTicks = 0;
    }

    private void tickResidualCombatMovementRecovery(Player owner) {
        if (owner == null || owner.m_9236_() != m_9236_() || !owner.m_20096_() || isEncounterNpc()
                || isCompanionDead() || isKnockedOut() || isSparring() || isFusionDancing() || isMeditating()
                || isMiningTripActive() || m_20072_()
                || getPersistentData().m_128471_("DMZFlightSparTravel")
                || getPersistentData().m_128471_("DMZFlightSparActive")
                || getPersistentData().m_128471_("DMZEncounterArriving")
                || getPersistentData().m_128471_("DMZEncounterFlee")
                || getPersistentData().m_128471_("DMZSettlementRescuing")) {
            residualCombatFlightTicks = 0;
            stationaryFollowMotionTicks = 0;
            return;
        }

        LivingEntity target = m_5448_();
        LivingEntity assigned = getCombatModeAssignedTarget();
        boolean airborneCombat = (target != null && target.m_6084_() && !target.m_213877_()
                && (!target.m_20096_() || target.m_20072_())
                && target.m_20186_() > m_20186_() + 1.5D)
                || (assigned != null && assigned.m_6084_() && !assigned.m_213877_()
                && (!assigned.m_20096_() || assigned.m_20072_())
                && assigned.m_20186_() > m_20186_() + 1.5D);
        double dx = m_20185_() - owner.m_20185_();
        double dz = m_20189_() - owner.m_20189_();
        double horizontalDistanceSqr = dx * dx + dz * dz;
        boolean withinGroundRecoveryRange = horizontalDistanceSqr <= 196.0D
                && m_20186_() >= owner.m_20186_() - 3.0D;

        // Drop leftover flight after combat once the companion has hovered near the grounded owner long enough
        if ((isFlying() || m_20068_()) && withinGroundRecoveryRange && !airborneCombat) {
            residualCombatFlightTicks++;
            if (residualCombatFlightTicks >= 10) {
                clearResidualCombatMovement();
            }
        } else {
            residualCombatFlightTicks = 0;
        }

        boolean idleNearOwner = (isFollowEnabled() || isStaying()) && horizontalDistanceSqr <= 6.25D
                && Math.abs(m_20186_() - owner.m_20186_()) <= 2.0D
                && (target == null || !target.m_6084_() || target.m_213877_())
                && assigned == null
                && !isFlying()
                && !m_20068_()
                && m_20096_()
                && !calledToOwner
                && owner.m_20184_().m_165925_() < 0.0025D;
        if (!idleNearOwner) {
            stationaryFollowMotionTicks = 0;
            return;
        }

        if (++stationaryFollowMotionTicks >= 8) {
            Vec3 motion = m_20184_();
            if (motion.m_165925_() > 0.0025D) {
                m_21573_().m_26573_();
                m_20334_(0.0D, Math.min(0.0D, motion.f_82480_), 0.0D);
                f_19864_ = true;
            }
        }
    }

    private void tickFollowLandingRecovery(Player owner) {
        if (owner == null || owner.m_9236_() != m_9236_()
                || !owner.m_20096_()
                || f_19797_ % 10 != 0
                || (!isFlying() && !m_20068_())
                || !(isFollowEnabled() || isStaying())
                || isCompanionDead() || isKnockedOut() || isSparring() || isMeditating()
                || isMiningTripActive() || isFusionDancing() || m_20072_()
                || m_5448_() != null || getCombatModeAssignedTarget() != null
                || getPersistentData().m_128471_("DMZFlightSparTravel")
                || getPersistentData().m_128471_("DMZFlightSparActive")
                || getPersistentData().m_128471_("DMZEncounterArriving")
                || getPersistentData().m_128471_("DMZEncounterFlee")
                || getPersistentData().m_128471_("DMZSettlementRescuing")) {
            return;
        }
        double dx = m_20185_() - owner.m_20185_();
        double dz = m_20189_() - owner.m_20189_();
        if (dx * dx + dz * dz > 100.0D || m_20186_() < owner.m_20186_() - 3.0D) {
            return;
        }

        setFlying(false);
        setFastFlying(false);
        fastFlightTicks = 0;
        m_20242_(false);
        f_19789_ = 0.0F;
        Vec3 velocity = m_20184_();
        m_20334_(velocity.f_82479_ * 0.35D, Math.min(velocity.f_82480_, 0.0D),
                velocity.f_82481_ * 0.35D);
        FlightTerrainNavigator.reset(this);
        f_19864_ = true;
    }

    // Places the companion 12 blocks behind the owner's movement, or behind where the owner faces when standing still
    private void performEmergencyFollowCatchup(Player owner) {
        Vec3 ownerMotion = owner.m_20184_();
        Vec3 horizontalMotion = new Vec3(ownerMotion.f_82479_, 0.0D, ownerMotion.f_82481_);
        Vec3 behindDirection;
        if (horizontalMotion.m_82556_() > 0.01D) {
            behindDirection = horizontalMotion.m_82541_().m_82490_(-12.0D);
        } else {
            double radians = Math.toRadians(owner.m_146908_());
            behindDirection = new Vec3(Math.sin(radians) * 12.0D, 0.0D, -Math.cos(radians) * 12.0D);
        }
        Vec3 destination = owner.m_20182_().m_82549_(behindDirection).m_82520_(0.0D, 1.0D, 0.0D);
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        f_19789_ = 0.0F;
        m_6034_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        m_146922_(owner.m_146908_());
        f_20883_ = owner.m_146908_();
        f_20885_ = owner.m_146908_();
        releaseCallChunkTicket();
        if (!owner.m_20096_()) {
            setFlying(true);
            m_20242_(true);
        } else {
            setFlying(false);
            setFastFlying(false);
            fastFlightTicks = 0;
            m_20242_(false);
        }
    }

    public void callToOwner() {
        if (companionDead || isMiningTripActive()) return;
        if (isFarming()) setFarming(false);
        calledToOwner = true;
        staying = false;
        wandering = false;
        m_21573_().m_26573_();
        updateCallChunkTicket();
    }

    public void teleportToOwner(Player owner) {
        if (companionDead || isMiningTripActive() || owner == null || !isOwnedBy(owner)) return;
        if (isFarming()) setFarming(false);
        releaseCallChunkTicket();
        calledToOwner = false;
        staying = false;
        wandering = false;
        m_21573_().m_26573_();
        setFlying(false);
        setFastFlying(false);
        fastFlightTicks = 0;
        m_20242_(false);
        m_20256_(Vec3.f_82478_);
        f_19789_ = 0.0F;
        double radians = Math.toRadians(owner.m_146908_());
        double offsetX = Math.sin(radians) * 1.5D;
        double offsetZ = -Math.cos(radians) * 1.5D;
        m_6021_(owner.m_20185_() + offsetX, owner.m_20186_(), owner.m_20189_() + offsetZ);
    }

    public boolean isFlying() {
        if (m_9236_().f_46443_) {
            return f_19804_.m_135370_(IS_FLYING);
        }
        return flying;
    }

    public void setFastFlightAnimation(boolean fast) {
        setFastFlying(fast);
    }

    public void setEscortFlightState(boolean flying) {
        setFlying(flying);
        setFastFlying(flying);
        m_20242_(flying);
        if (!flying) {
            f_19789_ = 0.0F;
        }
    }

    private void setFlying(boolean flying) {
        this.flying = flying;
        if (!m_9236_().f_46443_) {
            if (flying) lastActiveFlightControlTick = f_19797_;
            f_19804_.m_135381_(IS_FLYING, flying);
        }
    }

    public boolean isFastFlying() {
        if (m_9236_().f_46443_) {
            return f_19804_.m_135370_(IS_FAST_FLYING);
        }
        return fastFlying;
    }

    private void setFastFlying(boolean fastFlying) {
        this.fastFlying = fastFlying;
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(IS_FAST_FLYING, fastFlying);
        }
    }

    public boolean isBasicCombatEnabled() {
        if (m_9236_().f_46443_) {
            return f_19804_.m_135370_(BASIC_COMBAT_ENABLED);
        }
        return basicCombatEnabled;
    }

    public void enableVillageDefensiveCombat() {
        if (m_9236_().f_46443_
                || getOwnerUUID() != null
                || !getPersistentData().m_128471_("DMZVillageResident")
                || companionDead
                || isBabyGrowthStage()
                || isMiningTripActive()
                || isBasicCombatEnabled()) {
            return;
        }
        combatOriginX = m_20185_();
        combatOriginY = m_20186_();
        combatOriginZ = m_20189_();
        hasCombatOrigin = true;
        setBasicCombatEnabled(true);
    }

    private void setBasicCombatEnabled(boolean enabled) {
        basicCombatEnabled = enabled;
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(BASIC_COMBAT_ENABLED, enabled);
        }
    }

    public boolean setAreaProtectionEnabled(
            Player owner, boolean enabled) {
        if (owner == null || !isOwnedBy(owner) || isMiningTripActive()) {
            return false;
        }
        if (enabled && (companionDead || isBabyGrowthStage())) {
            return false;
        }
        if (enabled == isBasicCombatEnabled()) {
            return true;
        }
        if (!enabled) {
            setBasicCombatEnabled(false);
            hasCombatOrigin = false;
            m_6710_(null);
            return true;
        }
        if (isMeditating()) {
            stopMeditation();
        }
        if (isFarming()) {
            setFarming(false);
        }
        if (sharedChargeActive || soloChargeActive || commandedJointChargeActive) {
            stopChargingForOwner(owner);
        }
        setCombatModeEnabled(false);
        combatModeAssignedTarget = null;
        boolean defendHome = getPersistentData().m_128471_("DMZCDefendHome") && hasHome();
        combatOriginX = defendHome ? homeX : m_20185_();
        combatOriginY = defendHome ? homeY : m_20186_();
        combatOriginZ = defendHome ? homeZ : m_20189_();
        hasCombatOrigin = true;
        m_6710_(null);
        setBasicCombatEnabled(true);
        return true;
    }

    public void toggleBasicCombat(Player owner) {
        if (owner == null || !isOwnedBy(owner)) return;
        boolean enabled = !isBasicCombatEnabled();
        if (!setAreaProtectionEnabled(owner, enabled)) {
            owner.m_5661_(Component.m_237113_(getCompanionDisplayName() + " cannot enter Protection mode."), false);
            return;
        }
        owner.m_5661_(Component.m_237113_(getCompanionDisplayName() + " Protection: " + (enabled ? "ON" : "OFF")), false);
    }

    public boolean isKiModeEnabled() {
        return m_9236_().f_46443_
                ? f_19804_.m_135370_(KI_MODE_ENABLED)
                : getPersistentData().m_128471_("DMZCKiModeOnly");
    }

    public void setKiModeEnabled(boolean enabled) {
        if (m_9236_().f_46443_) return;
        getPersistentData().m_128379_("DMZCKiModeOnly", enabled);
        getPersistentData().m_128379_("DMZCKiDisabled", false);
        f_19804_.m_135381_(KI_MODE_ENABLED, enabled);
        if (!enabled && !isCombatModeEnabled()) {
            clearCombatModeTarget();
        }
    }

    public boolean isDefendHomeEnabled() {
        return m_9236_().f_46443_
                ? f_19804_.m_135370_(DEFEND_HOME_ENABLED)
                : getPersistentData().m_128471_("DMZCDefendHome");
    }

    public void setDefendHomeEnabled(boolean enabled) {
        if (m_9236_().f_46443_) return;
        getPersistentData().m_128379_("DMZCDefendHome", enabled);
        f_19804_.m_135381_(DEFEND_HOME_ENABLED, enabled);
    }

    public void clearCombatModeTarget() {
        combatModeAssignedTarget = null;
        m_6710_(null);
        m_21573_().m_26573_();
    }

    public boolean isCombatModeEnabled() {
        if (m_9236_().f_46443_) {
            return f_19804_.m_135370_(COMBAT_MODE_ENABLED);
        }
        return combatModeEnabled;
    }

    private void setCombatModeEnabled(boolean enabled) {
        combatModeEnabled = enabled;
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(COMBAT_MODE_ENABLED, enabled);
        }
    }

    public void toggleCombatMode(Player owner) {
        if (owner == null || !isOwnedBy(owner)) return;

        if (isBabyGrowthStage()) {
            setCombatModeEnabled(false);
            combatModeAssignedTarget = null;
            m_6710_(null);
            owner.m_5661_(Component.m_237113_(getCompanionDisplayName()
                    + " is too young for Dynamic Combat."), false);
            return;
        }

        if (isCombatModeEnabled()) {
            setCombatModeEnabled(false);
            combatModeAssignedTarget = null;
            m_6710_(null);
            m_21573_().m_26573_();
            owner.m_5661_(Component.m_237113_(getCompanionDisplayName()
                    + " Combat Mode: OFF"), false);
            return;
        }

        setBasicCombatEnabled(false);
        hasCombatOrigin = false;
        releaseCallChunkTicket();
        calledToOwner = false;
        staying = false;
        wandering = false;
        setFlying(false);
        setFastFlying(false);
        fastFlightTicks = 0;
        m_20242_(false);
        m_21573_().m_26573_();
        combatModeAssignedTarget = null;
        m_6710_(null);
        setCombatModeEnabled(true);
        owner.m_5661_(Component.m_237113_(getCompanionDisplayName()
                + " Combat Mode: ON"), false);
    }

    public void assignCombatModeTarget(Player owner, LivingEntity target) {
        if (owner == null
                || target == null
                || !isOwnedBy(owner)
                || !(isCombatModeEnabled() || getPersistentData().m_128471_("DMZCKiModeOnly"))
                || target == this
                || !target.m_6084_()
                || target.m_213877_()) {
            return;
        }

        combatModeAssignedTarget = target;
        m_6710_(target);
        m_21573_().m_26573_();
    }

    public LivingEntity getCombatModeAssignedTarget() {
        if (combatModeAssignedTarget != null
                && (!combatModeAssignedTarget.m_6084_()
                || combatModeAssignedTarget.m_213877_())) {
            combatModeAssignedTarget = null;
        }
        return combatModeAssignedTarget;
    }

    public void stopEncounterCombat() {
        if (m_9236_().f_46443_) return;
        setBasicCombatEnabled(false);
        hasCombatOrigin = false;
        setCombatModeEnabled(false);
        combatModeAssignedTarget = null;
        m_6710_(null);
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        setFlying(false);
        setFastFlying(false);
        fastFlightTicks = 0;
        m_20242_(false);
    }

    private void tickEncounterBeamProximity() {
        CompoundTag data = getPersistentData();
        if (isEncounterBeamCleared() || data.m_128471_("DMZEncounterBeamCleared")) {
            if (data.m_128471_("DMZEncounterBeamCleared") && !isEncounterBeamCleared()) {
                f_19804_.m_135381_(ENCOUNTER_BEAM_CLEARED, true);
            }
            return;
        }
        if (!data.m_128403_("DMZEncounterOwner")
                || !(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(
                data.m_128342_("DMZEncounterOwner"));
        if (owner != null && owner.m_20280_(this) <= 9.0D) {
            setEncounterBeamCleared(true);
        }
    }

    private boolean tickEncounterFlee() {
        CompoundTag data = getPersistentData();
        if (!data.m_128471_("DMZEncounterFlee")) return false;
        int ticks = data.m_128451_("DMZEncounterFleeTicks");
        if (ticks <= 0) {
            m_146870_();
            return true;
        }
        data.m_128405_("DMZEncounterFleeTicks", ticks - 1);
        m_6710_(null);
        setCombatModeEnabled(false);
        combatModeAssignedTarget = null;
        m_21573_().m_26573_();
        m_20242_(true);
        setFlying(true);
        setFastFlying(true);
        setStaying(false);
        double fromX = data.m_128459_("DMZEncounterFleeFromX");
        double fromZ = data.m_128459_("DMZEncounterFleeFromZ");
        Vec3 away = new Vec3(m_20185_() - fromX, 0.0D, m_20189_() - fromZ);
        if (away.m_82556_() < 0.01D) away = m_20154_();
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_).m_82541_();
        Vec3 desired = new Vec3(away.f_82479_ * 0.9D, 0.24D, away.f_82481_ * 0.9D);
        Vec3 current = m_20184_();
        m_20256_(current.m_82490_(0.35D).m_82549_(desired.m_82490_(0.65D)));
        f_19864_ = true;
        return true;
    }

    private void tickEncounterTransformationPhase() {
        CompoundTag data = getPersistentData();
        if (!data.m_128471_("DMZEncounterFightActive")
                || data.m_128471_("DMZEncounterTransformUsed")
                || m_21223_() <= 0.0F || m_21233_() <= 0.0F
                || m_21223_() > m_21233_() * 0.5F) return;

        String groupName = data.m_128461_("DMZEncounterTransformGroup");
        String formName = data.m_128461_("DMZEncounterTransformForm");
        if (groupName.isBlank() || formName.isBlank()) return;
        com.dragonminez.common.stats.character.Character character = getCompanionCharacter();
        if (character == null) return;
        FormConfig group = ConfigManager.getFormGroup(
                character.getRaceName(), groupName);
        if (group == null || group.getForm(formName) == null) {
            data.m_128379_("DMZEncounterTransformUsed", true);
            return;
        }

        data.m_128379_("DMZEncounterTransformUsed", true);
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        m_5496_(MainSounds.TRANSFORM_ON.get(), 1.15F, 1.0F);
        m_5496_(MainSounds.AURA_START.get(), 0.9F, 1.0F);
        character.setActiveForm(groupName, formName);
        syncCompanionCharacter();
        m_6210_();
        refreshTransformationDerivedStats();
        m_21153_(m_21233_());
        getCompanionResources().fillEnergy();
        getCompanionResources().fillStamina();
        syncCompanionResources();
        if (m_9236_() instanceof ServerLevel level && data.m_128403_("DMZEncounterOwner")) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(
                    data.m_128342_("DMZEncounterOwner"));
            if (player != null) {
                player.m_5661_(Component.m_237113_(getCompanionDisplayName()
                        + " transformed into " + formName + "!"), false);
            }
        }
    }

    public void setEncounterChaseAura(boolean enabled) {
        if (!m_9236_().f_46443_) setCompanionKiCharging(enabled);
    }

    public void setSettlementDefenseArrivalAura(boolean enabled) {
        if (!m_9236_().f_46443_) setCompanionKiCharging(enabled);
    }
}
