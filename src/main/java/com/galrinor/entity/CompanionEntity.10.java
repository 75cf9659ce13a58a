package com.galrinor.entity;
import com.galrinor.world.FlightTerrainNavigator;
import com.dragonminez.common.init.entities.IBattlePower;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower{
    private static final EntityDataAccessor<CompoundTag> CHARACTER_DATA = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> COMPANION_DEAD = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> KNOCKED_OUT = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> RELATIONSHIP = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> FARMING = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> MINING_TRIP_ACTIVE = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> MINING_TRIP_REMAINING_TICKS = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> MUTANT_TRAIT = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private double relationshipProgress = 0.0D;
    private static final EntityDataAccessor<Boolean> BASIC_COMBAT_ENABLED = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> COMBAT_MODE_ENABLED = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> KI_MODE_ENABLED = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DEFEND_HOME_ENABLED = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private final com.dragonminez.common.stats.character.Character companionCharacter = new com.dragonminez.common.stats.character.Character();
    private final CompanionStatsData companionStats = new CompanionStatsData();
    private final CompanionResources companionResources = new CompanionResources(this);
    private final SimpleContainer companionInventory = new SimpleContainer(42);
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
    private int miningTripLastSyncedSecond = -1;
    private boolean hasHomeStorage = false;
    private BlockPos homeStoragePos = BlockPos.f_121853_;
    private String homeStorageDimensionId = "";
    private int fastFlightTicks = 0;
    private boolean basicCombatEnabled = false;
    private boolean combatModeEnabled = false;
    private boolean hasCombatOrigin = false;
    private double combatOriginX;
    private double combatOriginY;
    private double combatOriginZ;

	@Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (!m_9236_().f_46443_) {
            this.setFlying(false);
            setFastFlying(false);
            this.fastFlightTicks = 0;
            this.m_20242_(false);
            this.m_20256_(Vec3.f_82478_);
            FlightTerrainNavigator.reset(this);
        }
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
        } else {
            this.ownerUUID = null;
        }
        this.companionDead = tag.m_128471_("CompanionDead");
        this.knockedOut = !this.companionDead && tag.m_128471_("KnockedOut");
        this.knockoutTicksRemaining = this.knockedOut ? Math.max(1, tag.m_128451_("KnockoutTicksRemaining")) : 0;
        this.setEncounterNpc(tag.m_128471_("EncounterNpc"));
        this.setGrowthStage(tag.m_128425_("GrowthStage", 8) ? tag.m_128461_("GrowthStage") : "ADULT");
        if (!m_9236_().f_46443_) {
            this.f_19804_.m_135381_(COMPANION_DEAD, this.companionDead);
            this.f_19804_.m_135381_(KNOCKED_OUT, this.knockedOut);
            int loadedRelationship = tag.m_128425_("Relationship", 3) ? tag.m_128451_("Relationship") : 0;
            this.f_19804_.m_135381_(RELATIONSHIP, Math.max(0, Math.min(100, loadedRelationship)));
            this.relationshipProgress = tag.m_128425_("RelationshipProgress", 6) ? Math.max(0.0D, tag.m_128459_("RelationshipProgress")) : 0.0D;
            this.f_19804_.m_135381_(MUTANT_TRAIT, tag.m_128471_("MutantTrait"));
        }
        this.staying = tag.m_128471_("Staying");
        this.wandering = tag.m_128471_("Wandering");
        if (!m_9236_().f_46443_) {
            this.f_19804_.m_135381_(FARMING, tag.m_128471_("Farming"));
        }
        this.hasFarmWorkOrigin = tag.m_128471_("HasFarmWorkOrigin");
        if (this.hasFarmWorkOrigin) {
            this.farmWorkOriginX = tag.m_128459_("FarmWorkOriginX");
            this.farmWorkOriginY = tag.m_128459_("FarmWorkOriginY");
            this.farmWorkOriginZ = tag.m_128459_("FarmWorkOriginZ");
        } else if (tag.m_128471_("Farming")) {
            this.hasFarmWorkOrigin = true;
            this.farmWorkOriginX = this.m_20185_();
            this.farmWorkOriginY = this.m_20186_();
            this.farmWorkOriginZ = this.m_20189_();
        }
        boolean loadedMiningTripActive = tag.m_128471_("MiningTripActive");
        this.miningTripEndGameTime = loadedMiningTripActive ? tag.m_128454_("MiningTripEndGameTime") : 0L;
        this.miningTripLastSyncedSecond = -1;
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(MINING_TRIP_ACTIVE, loadedMiningTripActive);
            int loadedRemainingTicks = 0;
            if (loadedMiningTripActive && this.m_9236_() instanceof ServerLevel serverLevel2) {
                loadedRemainingTicks = (int)Math.min(2147483647L, Math.max(0L, this.miningTripEndGameTime - serverLevel2.m_46467_()));
                this.applyMiningTripAwayState();
            }
            this.f_19804_.m_135381_(MINING_TRIP_REMAINING_TICKS, loadedRemainingTicks);
        }
        this.followEnabled = !tag.m_128425_("FollowEnabled", 1) || tag.m_128471_("FollowEnabled");
        this.hasHome = tag.m_128471_("HasHome");
        if (this.hasHome) {
            this.homeX = tag.m_128459_("HomeX");
            this.homeY = tag.m_128459_("HomeY");
            this.homeZ = tag.m_128459_("HomeZ");
        }
        this.hasHomeStorage = tag.m_128471_("HasHomeStorage");
        if (this.hasHomeStorage) {
            this.homeStoragePos = new BlockPos(
                    tag.m_128451_("HomeStorageX"),
                    tag.m_128451_("HomeStorageY"),
                    tag.m_128451_("HomeStorageZ"));
            this.homeStorageDimensionId = tag.m_128461_("HomeStorageDimension");
        } else {
            this.homeStoragePos = BlockPos.f_121853_;
            this.homeStorageDimensionId = "";
        }
        if (!this.m_9236_().f_46443_) {
            this.syncHomeStorageData();
        }
        this.basicCombatEnabled = tag.m_128471_("BasicCombatEnabled");
        this.combatModeEnabled = tag.m_128471_("CombatModeEnabled");
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(KI_MODE_ENABLED, this.getPersistentData().m_128471_("DMZCKiModeOnly"));
            this.f_19804_.m_135381_(DEFEND_HOME_ENABLED, this.getPersistentData().m_128471_("DMZCDefendHome"));
        }
        if (this.basicCombatEnabled && this.combatModeEnabled) {
            this.combatModeEnabled = false;
        }
        this.hasCombatOrigin = tag.m_128471_("HasCombatOrigin");
        if (this.hasCombatOrigin) {
            this.combatOriginX = tag.m_128459_("CombatOriginX");
            this.combatOriginY = tag.m_128459_("CombatOriginY");
            this.combatOriginZ = tag.m_128459_("CombatOriginZ");
        }
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(BASIC_COMBAT_ENABLED, this.basicCombatEnabled);
            this.f_19804_.m_135381_(COMBAT_MODE_ENABLED, this.combatModeEnabled);
        }
        this.companionInventory.m_6211_();
        if (tag.m_128425_("CompanionInventory", 9)) {
            ListTag companionInventoryTag = tag.m_128437_("CompanionInventory", 10);
            for (int index = 0; index < companionInventoryTag.size(); ++index) {
                CompoundTag itemTag = companionInventoryTag.m_128728_(index);
                int slot = itemTag.m_128445_("Slot") & 0xFF;
                if (slot < 0 || slot >= this.companionInventory.m_6643_()) continue;
                this.companionInventory.m_6836_(slot, ItemStack.m_41712_((CompoundTag)itemTag));
            }
        }
        if (tag.m_128425_("DMZCharacter", 10)) {
            CompoundTag characterData = tag.m_128469_("DMZCharacter");
            this.companionCharacter.load(characterData);
            if (!this.m_9236_().f_46443_) {
                this.f_19804_.m_135381_(CHARACTER_DATA, this.companionCharacter.save().m_6426_());
            }
        }
        if (tag.m_128425_("DMZCompanionStats", 10)) {
            this.companionStats.load(tag.m_128469_("DMZCompanionStats"));
        }
        this.initializeCompanionStatsIfNeeded();
        if (tag.m_128425_("DMZCompanionResources", 10)) {
            this.companionResources.load(tag.m_128469_("DMZCompanionResources"));
        }
        this.companionResources.clampToMaximums();
        if (!this.m_9236_().f_46443_) {
            this.syncCompanionStats();
            if (this.companionDead) {
                this.enforceDeadCompanionState();
            }
        }
    }

    private class BasicCombatGoal extends Goal {
        private static final double COMBAT_MOVE_SPEED = 1.25D;
        private static final double RETURN_SPEED = 1.1D;
        private static final double PATROL_SPEED = 0.75D;
        private static final double MELEE_RANGE_SQR = 7.0D;
        private static final double KI_BLAST_MIN_RANGE_SQR = 25.0D;
        private static final float KI_BLAST_SPEED = 1.5F;
        private static final float KI_BLAST_SIZE = 0.5F;
        private static final float KI_BLAST_MIN_COST = 5.0F;
        private static final int KI_BLAST_COOLDOWN_TICKS = 60;
        private static final int KI_BLAST_MAX_LIFE_TICKS = 100;
        private static final int COMBAT_FLIGHT_AIRBORNE_TICKS = 14;
        private static final double COMBAT_FLIGHT_SPEED = 0.82D;
        private static final double COMBAT_FLIGHT_ACCELERATION = 0.28D;
        private static final int PUNCH_DELAY_TICKS = 10;
        private static final int COMBO_DELAY_TICKS = 14;
        private static final int COMBO_TWO_PUNCH_DELAY_TICKS = 6;
        private static final int COMBO_TWO_TELEPORT_DELAY_TICKS = 2;
        private static final int COMBO_TWO_ATTACK_TO_TELEPORT_DELAY_TICKS = 3;
        private static final int COMBO_TWO_AWAY_DELAY_TICKS = 3;
        private static final int REPOSITION_TICKS = 10;
        private static final int DASH_TICKS = 6;
        private static final int STEP_PUNCH_ONE = 0;
        private static final int STEP_PUNCH_TWO = 1;
        private static final int STEP_REPOSITION = 2;
        private static final int STEP_COMBO_ONE = 3;
        private static final int STEP_PUNCH_THREE = 4;
        private static final int STEP_DASH = 5;
        private static final int STEP_COMBO_TWO = 6;
        private static final int STEP_C2_TELEPORT_BEHIND_ONE = 7;
        private static final int STEP_C2_PUNCH_ONE = 8;
        private static final int STEP_C2_PUNCH_TWO = 9;
        private static final int STEP_C2_TELEPORT_SIDE = 10;
        private static final int STEP_C2_COMBO_ONE = 11;
        private static final int STEP_C2_TELEPORT_BEHIND_TWO = 12;
        private static final int STEP_C2_PUNCH_THREE = 13;
        private static final int STEP_C2_TELEPORT_AWAY = 14;
        private static final int STEP_C2_TELEPORT_BACK_IN = 15;
        private static final int STEP_C2_COMBO_TWO = 16;
        private LivingEntity combatTarget;
        private int patternStep = 0;
        private int actionCooldown = 0;
        private int patrolCooldown = 0;
        private int targetSearchCooldown = 0;
        private int combatAirborneTicks = 0;
        private int movementTicks = 0;
        private Vec3 movementDestination;
        private int protectionKiCooldown;

        private BasicCombatGoal() {
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.TARGET));
        }

        public boolean m_8036_() {
            if (CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing") || CompanionEntity.this.isMeditating() || !CompanionEntity.this.isBasicCombatEnabled() || !CompanionEntity.this.hasCombatOrigin) {
                return false;
            }
            return this.combatTarget != null && this.combatTarget.m_6084_() || this.getOwnerAssistTarget() != null || this.findNearestHostile() != null;
        }

        public boolean m_8045_() {
            return this.m_8036_();
        }

        public void m_8056_() {
            this.resetFightPattern();
            this.patrolCooldown = 0;
            this.combatAirborneTicks = 0;
        }

        public void m_8041_() {
            this.combatTarget = null;
            this.combatAirborneTicks = 0;
            this.resetFightPattern();
            CompanionEntity.this.m_6710_((LivingEntity)null);
            CompanionEntity.this.clearResidualCombatMovement();
            if (!CompanionEntity.this.isWandering() && (!CompanionEntity.this.isFollowEnabled() || CompanionEntity.this.isStaying()) && CompanionEntity.this.hasCombatOrigin) {
                CompanionEntity.this.m_21573_().m_26519_(CompanionEntity.this.combatOriginX, CompanionEntity.this.combatOriginY, CompanionEntity.this.combatOriginZ, RETURN_SPEED);
            }
        }

        public void m_8037_() {
            if (this.patternStep >= STEP_C2_TELEPORT_BEHIND_ONE) {
                this.resetFightPattern();
            }
            if (this.actionCooldown > 0) {
                --this.actionCooldown;
            }
            if (this.patrolCooldown > 0) {
                --this.patrolCooldown;
            }
            if (this.targetSearchCooldown > 0) {
                --this.targetSearchCooldown;
            }
            if (this.combatTarget != null && (!this.combatTarget.m_6084_() || this.combatTarget.m_213877_() || this.combatTarget.m_20182_().m_82557_(this.protectionCenter()) > 256.0D)) {
                this.combatTarget = null;
                this.combatAirborneTicks = 0;
                this.resetFightPattern();
                CompanionEntity.this.m_6710_((LivingEntity)null);
                CompanionEntity.this.m_21573_().m_26573_();
            }
            LivingEntity ownerAssistTarget = this.getOwnerAssistTarget();
            if (ownerAssistTarget != null && this.combatTarget != ownerAssistTarget) {
                this.combatTarget = ownerAssistTarget;
                this.combatAirborneTicks = 0;
                CompanionEntity.this.m_6710_(ownerAssistTarget);
                this.targetSearchCooldown = 10;
                this.resetFightPattern();
            }
            if (this.combatTarget == null && this.targetSearchCooldown <= 0) {
                this.combatTarget = this.findNearestHostile();
                this.combatAirborneTicks = 0;
                CompanionEntity.this.m_6710_(this.combatTarget);
                this.targetSearchCooldown = 10;
                if (this.combatTarget != null) {
                    this.resetFightPattern();
                }
            }
            if (this.combatTarget != null) {
                tickCombatTarget();
            } else {
                tickCombatPatrol();
            }
        }

        private void resetFightPattern() {
            this.patternStep = 0;
            this.actionCooldown = 0;
            this.movementTicks = 0;
            this.movementDestination = null;
        }

        private LivingEntity getOwnerAssistTarget() {
            if (!(CompanionEntity.this.m_9236_() instanceof ServerLevel level)) {
                return null;
            }
            CompoundTag data = CompanionEntity.this.getPersistentData();
            if (!data.m_128403_("DMZCOwnerAssistTarget")) {
                return null;
            }
            if (level.m_46467_() > data.m_128454_("DMZCOwnerAssistUntil")) {
                data.m_128473_("DMZCOwnerAssistTarget");
                data.m_128473_("DMZCOwnerAssistUntil");
                return null;
            }
            Entity entity = level.m_8791_(data.m_128342_("DMZCOwnerAssistTarget"));
            if (entity instanceof LivingEntity target && target.m_6084_() && !target.m_213877_()) {
                if (target != CompanionEntity.this && !(target instanceof CompanionEntity) && !(target instanceof Player) && !(CompanionEntity.this.m_20280_(target) > 2304.0D)) {
                    return target;
                }
                return null;
            }
            return null;
        }

        private Vec3 protectionCenter() {
            if (CompanionEntity.this.isWandering() && CompanionEntity.this.hasHome()) {
                return new Vec3(CompanionEntity.this.homeX, CompanionEntity.this.homeY, CompanionEntity.this.homeZ);
            }
            if (CompanionEntity.this.isFollowEnabled() && !CompanionEntity.this.isStaying()) {
                UUID ownerId = CompanionEntity.this.getOwnerUUID();
                if (ownerId != null && CompanionEntity.this.m_9236_() instanceof ServerLevel serverLevel) {
                    ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerId);
                    if (owner != null && owner.m_9236_() == CompanionEntity.this.m_9236_()) {
                        return owner.m_20182_();
                    }
                }
            }
            return new Vec3(CompanionEntity.this.combatOriginX, CompanionEntity.this.combatOriginY, CompanionEntity.this.combatOriginZ);
        }

        private LivingEntity findNearestHostile() {
            Vec3 center = this.protectionCenter();
            AABB combatArea = new AABB(center.f_82479_ - 16.0D, center.f_82480_ - 16.0D, center.f_82481_ - 16.0D, center.f_82479_ + 16.0D, center.f_82480_ + 16.0D, center.f_82481_ + 16.0D);
            List<LivingEntity> hostiles = CompanionEntity.this.m_9236_().m_6443_(LivingEntity.class, combatArea, this::isAreaProtectionHostile);
            LivingEntity nearest = null;
            double nearestDistanceSqr = Double.MAX_VALUE;
            for (LivingEntity hostile : hostiles) {
                double distanceSqr = CompanionEntity.this.m_20280_((Entity)hostile);
                if (!(distanceSqr < nearestDistanceSqr)) continue;
                nearest = hostile;
                nearestDistanceSqr = distanceSqr;
            }
            return nearest;
        }

        private boolean isAreaProtectionHostile(LivingEntity entity) {
            if (entity == CompanionEntity.this || entity instanceof CompanionEntity || entity instanceof Player || !entity.m_6084_() || entity.m_213877_() || entity.m_20182_().m_82557_(this.protectionCenter()) > 256.0D) {
                return false;
            }
            if (entity instanceof Monster) {
                return true;
            }
            String entityClassName = entity.getClass().getName();
            if (entityClassName.startsWith("com.dragonminez.common.init.entities.sagas.")) {
                return true;
            }
            if (entity instanceof Mob mob) {
                LivingEntity mobTarget = mob.m_5448_();
                if (mobTarget == CompanionEntity.this) {
                    return true;
                }
                if (CompanionEntity.this.getPersistentData().m_128471_("DMZVillageResident") && mobTarget != null && (mobTarget instanceof Villager || mobTarget instanceof CompanionEntity other && other.getPersistentData().m_128471_("DMZVillageResident"))) {
                    return true;
                }
                UUID ownerId = CompanionEntity.this.getOwnerUUID();
                return ownerId != null && mobTarget != null && ownerId.equals(mobTarget.m_20148_());
            }
            return false;
        }
    }
}
