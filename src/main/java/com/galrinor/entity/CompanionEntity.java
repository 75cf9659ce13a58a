package com.galrinor.entity;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.RawAnimation;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {

    private static final EntityDataAccessor<CompoundTag> CHARACTER_DATA =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> COMPANION_STATS_DATA =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> COMPANION_RESOURCES_DATA =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> COMPANION_KI_CHARGING =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> VILLAGE_SPEECH =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> VILLAGE_SPEECH_END =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> VILLAGE_TRAINING_MODE =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> FUSION_DANCING =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> COMPANION_DEAD =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> KNOCKED_OUT =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ENCOUNTER_NPC =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ENCOUNTER_BEAM_CLEARED =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> GROWTH_STAGE =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> RELATIONSHIP =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> SPARRING =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FURNITURE_SITTING =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> MEDITATING =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> MEDITATING_WITH_OWNER =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FARMING =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> MINING_TRIP_ACTIVE =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> MINING_TRIP_REMAINING_TICKS =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> HOME_STORAGE_DATA =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> MUTANT_TRAIT =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    public static final int MIN_RELATIONSHIP = 0;
    public static final int MAX_RELATIONSHIP = 100;
    private static final int MEDITATION_REWARD_TICKS = 1200;
    private static final double MEDITATION_MAX_DISTANCE_SQR = 64.0D;
    private static final double MEDITATION_MOVEMENT_EPSILON_SQR = 0.0025D;
    private static final double MEDITATION_FORM_MASTERY_PER_SECOND = 0.125D;
    private int meditationTicksElapsed = 0;
    private double relationshipProgress = 0.0D;
    private int meditationMasteryTicks = 0;
    private double meditationOwnerStartX = 0.0D;
    private double meditationOwnerStartY = 0.0D;
    private double meditationOwnerStartZ = 0.0D;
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
    private static final EntityDataAccessor<Integer> ATTACK_ANIMATION_SEQUENCE =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ATTACK_ANIMATION_TYPE =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);

    private static final RawAnimation TAIL_ANIMATION = RawAnimation.begin().thenLoop("base.tail");

    private final com.dragonminez.common.stats.character.Character companionCharacter =
            new com.dragonminez.common.stats.character.Character();
    private final CompanionStatsData companionStats = new CompanionStatsData();
    private final CompanionResources companionResources = new CompanionResources(this);
    private static final EntityDataAccessor<CompoundTag> CURIOS_EQUIPMENT_DATA =
            SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);

    private final SimpleContainer companionInventory = new SimpleContainer(42);
    private final AnimatableInstanceCache geoCache = new SingletonAnimatableInstanceCache(this);

    private UUID ownerUUID;
    private boolean companionDead = false;
    private static final int KNOCKOUT_DURATION_TICKS = 300;
    private static final byte EVENT_KNOCKOUT_CLEARED = 67;
    private boolean knockedOut = false;
    private int knockoutTicksRemaining = 0;
    private static final ResourceKey<Level> OTHERWORLD_KEY = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld"));
    private static final double KING_KAI_COMPANION_X = 57.249D;
    private static final double KING_KAI_COMPANION_Y = 299.0D;
    private static final double KING_KAI_COMPANION_Z = 1050.782D;
    private static final float KING_KAI_COMPANION_YAW = 180.0F;
    private boolean staying = false;
    private boolean wandering = false;
    private boolean followEnabled = true;
    private boolean hasHome = false;
    private double homeX;
    private double homeY;
    private double homeZ;
    private static final double WANDER_RADIUS = 32.0D;
    private static final int FARM_SEARCH_RADIUS = 64;
    private static final int FARM_VERTICAL_SEARCH = 4;
    private static final int FARM_HORIZONTAL_SEARCH_BUDGET_PER_TICK = 256;
    private static final double FARM_MOVE_SPEED = 0.9D;
    private static final double FARM_HARVEST_DISTANCE_SQR = 6.25D;
    private static final int COMPANION_STORAGE_SLOT_COUNT = 36;
    private static final List<BlockPos> FARM_HORIZONTAL_SEARCH_OFFSETS = createFarmHorizontalSearchOffsets();
    private boolean hasFarmWorkOrigin = false;
    private double farmWorkOriginX;
    private double farmWorkOriginY;
    private double farmWorkOriginZ;
    private static final int MINING_TRIP_DURATION_TICKS = 1200;
    private long miningTripEndGameTime = 0L;
    private int miningTripLastSyncedSecond = -1;
    private static final double HOME_STORAGE_MAX_DISTANCE_SQR = 1024.0D;
    private static final int HOME_STORAGE_DEPOSIT_ITEM_THRESHOLD = 64;
    private static final double HOME_STORAGE_MOVE_SPEED = 0.95D;
    private static final double HOME_STORAGE_INTERACT_DISTANCE_SQR = 9.0D;
    private boolean hasHomeStorage = false;
    private BlockPos homeStoragePos = BlockPos.f_121853_;
    private String homeStorageDimensionId = "";
    private UUID homeStorageSelectionPlayerUUID;
    private boolean flying = false;
    private boolean fastFlying = false;
    private int fastFlightTicks = 0;
    private boolean calledToOwner = false;
    private boolean hasCallChunkTicket = false;
    private int callTicketChunkX = 0;
    private int callTicketChunkZ = 0;
    private static final double FOLLOW_CHUNK_ASSIST_DISTANCE_SQR = 9216.0D;
    private static final double FOLLOW_EMERGENCY_DISTANCE_SQR = 90000.0D;
    private static final int FOLLOW_EMERGENCY_GRACE_TICKS = 80;
    private int followEmergencyCatchupTicks = 0;
    private boolean passiveHealthRegenActive = false;
    private boolean sharedChargeActive = false;
    private boolean commandedJointChargeActive = false;
    private boolean soloChargeActive = false;
    private int companionChargeSoundTimer = 0;
    private double jointChargeOwnerStartX = 0.0D;
    private double jointChargeOwnerStartY = 0.0D;
    private double jointChargeOwnerStartZ = 0.0D;
    private static final int PASSIVE_FORM_MASTERY_INTERVAL_TICKS = 100;
    private int passiveFormMasteryTicks = 0;
    private boolean basicCombatEnabled = false;
    private boolean combatModeEnabled = false;
    private LivingEntity combatModeAssignedTarget;
    private boolean hasCombatOrigin = false;
    private double combatOriginX;
    private double combatOriginY;
    private double combatOriginZ;
    private static final double BASIC_COMBAT_RADIUS = 16.0D;
    private static final double BASIC_COMBAT_RADIUS_SQR = 256.0D;
    private int lastSeenAttackAnimationSequence = 0;
    private boolean nextAttackAnimationTwo = false;
    private boolean isAttacking = false;
    private int berserkerRegenTicks = 0;
    private static final float PASSIVE_KI_REGEN_PER_SECOND = 1.0F;
    private static final float PASSIVE_STAMINA_REGEN_PER_SECOND = 1.0F;
    private static final float CHARGING_KI_REGEN_PER_SECOND = 12.0F;
    private static final float KI_CHARGE_START_PERCENT = 0.6F;
    private static final float KI_CHARGE_STOP_PERCENT = 0.8F;
    private static final float PASSIVE_HEALTH_REGEN_THRESHOLD_PERCENT = 0.5F;
    private static final float PASSIVE_HEALTH_REGEN_PERCENT_PER_TICK = 0.03F;
    private static final int PASSIVE_HEALTH_REGEN_INTERVAL_TICKS = 200;
    private static final int FOOD_HEAL_INTERVAL_TICKS = 40;
    private static final float FOOD_HEAL_MAX_HEALTH_PERCENT = 0.2F;
    private static final float FOOD_HEAL_PER_NUTRITION_POINT = 2.0F;
    private int residualCombatFlightTicks;
    private int stationaryFollowMotionTicks;
    private int lastActiveFlightControlTick = -100;

    // Companions never despawn, however far away the nearest player is.
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    // Horizontal offsets inside the farm search radius, sorted nearest first.
    private static List<BlockPos> createFarmHorizontalSearchOffsets() {
        ArrayList<BlockPos> offsets = new ArrayList<>();
        int radiusSqr = FARM_SEARCH_RADIUS * FARM_SEARCH_RADIUS;
        for (int dx = -FARM_SEARCH_RADIUS; dx <= FARM_SEARCH_RADIUS; dx++) {
            for (int dz = -FARM_SEARCH_RADIUS; dz <= FARM_SEARCH_RADIUS; dz++) {
                if ((dx * dx) + (dz * dz) <= radiusSqr) {
                    offsets.add(new BlockPos(dx, 0, dz));
                }
            }
        }
        offsets.sort(java.util.Comparator.comparingInt(offset ->
                (offset.m_123341_() * offset.m_123341_()) + (offset.m_123343_() * offset.m_123343_())));
        return Collections.unmodifiableList(offsets);
    }

    public CompanionEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        this.m_21530_();
        if (this.m_21573_() instanceof GroundPathNavigation groundNavigation) {
            groundNavigation.m_26477_(true);
            groundNavigation.m_148214_(true);
        }
    }

    public void setVillageSpeech(String line, long durationTicks) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        this.f_19804_.m_135381_(VILLAGE_SPEECH, line == null ? "" : line);
        this.f_19804_.m_135381_(VILLAGE_SPEECH_END, (int) (this.m_9236_().m_46467_() + durationTicks));
    }

    public String getVillageSpeech() {
        if ((int) this.m_9236_().m_46467_() >= this.f_19804_.m_135370_(VILLAGE_SPEECH_END)) {
            return "";
        }
        return this.f_19804_.m_135370_(VILLAGE_SPEECH);
    }

    public void setVillageTrainingMode(int mode) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        this.f_19804_.m_135381_(VILLAGE_TRAINING_MODE, mode);
        this.setCompanionKiCharging(mode == 2);
    }

    public int getVillageTrainingMode() {
        return this.f_19804_.m_135370_(VILLAGE_TRAINING_MODE);
    }

    public void playVillageTrainingPunch() {
        if (this.m_9236_().f_46443_ || this.getVillageTrainingMode() != 1) {
            return;
        }

        this.m_6674_(InteractionHand.MAIN_HAND);
        int nextSequence = this.f_19804_.m_135370_(ATTACK_ANIMATION_SEQUENCE) + 1;
        this.f_19804_.m_135381_(ATTACK_ANIMATION_TYPE, (nextSequence & 1) == 0 ? 2 : 3);
        this.f_19804_.m_135381_(ATTACK_ANIMATION_SEQUENCE, nextSequence);
    }

    public void playFactionClashStrike(int phase) {
        if (this.m_9236_().f_46443_ || !this.getPersistentData().m_128471_("DMZLiveFactionClash")) {
            return;
        }

        this.m_6674_(InteractionHand.MAIN_HAND);
        this.f_19804_.m_135381_(ATTACK_ANIMATION_TYPE, switch (Math.floorMod(phase, 4)) {
            case 0, 3 -> 1;
            case 1 -> 2;
            default -> 3;
        });
        this.f_19804_.m_135381_(ATTACK_ANIMATION_SEQUENCE, this.f_19804_.m_135370_(ATTACK_ANIMATION_SEQUENCE) + 1);
    }

    private void faceKiModeTarget(LivingEntity target) {
        if (target == null) {
            return;
        }

        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        double dy = target.m_20188_() - this.m_20188_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));

        this.m_146922_(yaw);
        this.m_5616_(yaw);
        this.m_5618_(yaw);
        this.m_146926_(pitch);
        this.f_19859_ = yaw;
        this.f_19860_ = pitch;
    }

    private boolean kiModeReady() {
        return this.m_9236_().m_46467_() >= this.getPersistentData().m_128454_("DMZCKiModeNextTechnique");
    }

    private void markKiModeTechniqueUsed() {
        this.getPersistentData().m_128356_("DMZCKiModeNextTechnique", this.m_9236_().m_46467_() + 200L);
    }

    public boolean isCompanionKiCharging() {
        return this.f_19804_.m_135370_(COMPANION_KI_CHARGING);
    }

    private void setCompanionKiCharging(boolean charging) {
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(COMPANION_KI_CHARGING, charging);
        }
    }

    public void setSharedCharging(Player owner, boolean charging) {
        if (this.m_9236_().f_46443_ || owner == null || !this.isOwnedBy(owner) || this.companionDead
                || this.isBabyGrowthStage() || this.isMiningTripActive()) {
            return;
        }

        this.commandedJointChargeActive = false;
        this.sharedChargeActive = charging;
        if (charging) {
            this.soloChargeActive = false;
            this.prepareCompanionForCharging();
            this.setCompanionKiCharging(true);
        } else {
            CompanionResources resources = this.getCompanionResources();
            boolean shouldContinueAutomaticCharging = resources.getMaxEnergy() > 0.0F
                    && (resources.getCurrentEnergy() / resources.getMaxEnergy()) < KI_CHARGE_START_PERCENT;
            this.setCompanionKiCharging(shouldContinueAutomaticCharging);
        }
    }

    public boolean isSharedCharging() {
        return this.sharedChargeActive;
    }

    public boolean isJointCharging() {
        return this.commandedJointChargeActive;
    }

    public boolean isSoloCharging() {
        return this.soloChargeActive;
    }

    public boolean startJointCharging(ServerPlayer owner) {
        if (this.m_9236_().f_46443_ || owner == null || !this.isOwnedBy(owner)
                || this.companionDead || this.isMiningTripActive()
                || this.m_9236_() != owner.m_9236_()
                || this.m_20280_(owner) > 64.0D) {
            return false;
        }

        if (this.isMeditating()) {
            this.stopMeditation();
        }
        if (this.isFarming()) {
            this.setFarming(false);
        }

        this.soloChargeActive = false;
        this.commandedJointChargeActive = true;
        this.sharedChargeActive = true;
        this.jointChargeOwnerStartX = owner.m_20185_();
        this.jointChargeOwnerStartY = owner.m_20186_();
        this.jointChargeOwnerStartZ = owner.m_20189_();
        this.prepareCompanionForCharging();
        this.setCompanionKiCharging(true);
        this.setOwnerKiCharging(owner, true);
        return true;
    }

    public boolean startSoloCharging(ServerPlayer owner) {
        if (this.m_9236_().f_46443_ || owner == null || !this.isOwnedBy(owner)
                || this.companionDead || this.isMiningTripActive()) {
            return false;
        }

        if (this.isMeditating()) {
            this.stopMeditation();
        }
        if (this.isFarming()) {
            this.setFarming(false);
        }
        if (this.commandedJointChargeActive) {
            this.stopJointCharging(owner);
        } else {
            this.sharedChargeActive = false;
        }

        this.soloChargeActive = true;
        this.prepareCompanionForCharging();
        this.setCompanionKiCharging(true);
        return true;
    }

    public void stopChargingForOwner(Player owner) {
        if (this.m_9236_().f_46443_ || owner == null || !this.isOwnedBy(owner)) {
            return;
        }

        if (this.commandedJointChargeActive && owner instanceof ServerPlayer serverOwner) {
            this.stopJointCharging(serverOwner);
        } else {
            this.commandedJointChargeActive = false;
            this.sharedChargeActive = false;
        }
        this.soloChargeActive = false;
        CompanionResources resources = this.getCompanionResources();
        boolean shouldContinueAutomaticCharging = resources.getMaxEnergy() > 0.0F
                && (resources.getCurrentEnergy() / resources.getMaxEnergy()) < KI_CHARGE_START_PERCENT;
        this.setCompanionKiCharging(shouldContinueAutomaticCharging);
    }

    private void prepareCompanionForCharging() {
        this.m_21573_().m_26573_();
        this.setFlying(false);
        this.setFastFlying(false);
        this.fastFlightTicks = 0;
        this.m_20242_(false);
        this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
    }

    private void stopJointCharging(ServerPlayer owner) {
        this.commandedJointChargeActive = false;
        this.sharedChargeActive = false;
        if (owner != null) {
            setOwnerKiCharging(owner, false);
        }
    }

    private void setOwnerKiCharging(ServerPlayer owner, boolean charging) {
        if (owner == null) {
            return;
        }

        StatsProvider.get(StatsCapability.INSTANCE, owner)
                .ifPresent((StatsData stats) -> _lambda$setOwnerKiCharging$1(charging, owner, stats));
    }
}
