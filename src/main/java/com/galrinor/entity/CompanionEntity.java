package com.galrinor.entity;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.combat.CompanionKiTechniqueHandler;
import com.galrinor.combat.CompanionTechniqueCatalog;
import com.galrinor.faction.FactionPopulation;
import com.galrinor.faction.FactionReputation;
import com.galrinor.faction.FactionRevival;
import com.galrinor.fusion.CompanionFusionManager;
import com.galrinor.menu.CompanionInventoryMenu;
import com.galrinor.network.CompanionFusionAnimationS2C;
import com.galrinor.settlement.CompanionBedSitting;
import com.galrinor.settlement.SettlementCompanionManager;
import com.galrinor.settlement.SettlementResidentData;
import com.galrinor.settlement.SettlementVisitorEvents;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionTrackerData;
import com.galrinor.world.FlightTerrainNavigator;
import com.galrinor.world.VillageResidentData;
import com.galrinor.world.encounter.CompanionEncounterManager;
import com.galrinor.world.encounter.EncounterChaseSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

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

    /*
     * 42 slots:
     * 0-35  general inventory
     * 36-39 armor, 40 weights, 41 head tech
     */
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
    // Home position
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

    public void playClashStrikeAnimation(int strikeIndex) {
        if (this.m_9236_().f_46443_) {
            return;
        }

        this.m_6674_(InteractionHand.MAIN_HAND);
        this.f_19804_.m_135381_(ATTACK_ANIMATION_TYPE, switch (Math.floorMod(strikeIndex, 4)) {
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
                .ifPresent((StatsData stats) -> {
                    stats.getStatus().setChargingKi(charging);
                    if (!charging) {
                        owner.m_21195_(MainEffects.KICHARGE.get());
                    } else if (!owner.m_21023_(MainEffects.KICHARGE.get())) {
                        owner.m_7292_(new MobEffectInstance(MainEffects.KICHARGE.get(), -1, 0, false, false, false));
                    }
                    NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(owner), owner);
                });
    }

    private static final int PASSIVE_REGEN_INTERVAL = 200;
    private static final float PASSIVE_REGEN_MAX_PERCENT = 0.03f;
    private static final float PASSIVE_REGEN_THRESHOLD = 0.5f;
    private static final int INVENTORY_FOOD_HEAL_INTERVAL = 40;
    private static final int RESOURCE_REGEN_INTERVAL = 20;
    private static final float AURA_CHARGE_REGEN = 12.0f;
    private static final float PASSIVE_REGEN = 1.0f;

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
                this.m_5496_(MainSounds.KI_CHARGE_LOOP.get(), 0.8f, 1.0f);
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
            this.m_5496_(MainSounds.KI_SPARKS.get(), 0.3f, pitch);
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
            float healAmount = this.m_21233_() * FOOD_HEAL_MAX_HEALTH_PERCENT + (float) nutrition * FOOD_HEAL_PER_NUTRITION_POINT;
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
            if (!this.isCompanionKiCharging() && energyPercent < KI_CHARGE_START_PERCENT) {
                this.setCompanionKiCharging(true);
            } else if (this.isCompanionKiCharging() && energyPercent >= KI_CHARGE_STOP_PERCENT) {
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
                && resources.getMaxEnergy() > 0.0f && resources.getCurrentEnergy() / resources.getMaxEnergy() >= KI_CHARGE_STOP_PERCENT) {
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
        if (this.passiveFormMasteryTicks < PASSIVE_FORM_MASTERY_INTERVAL_TICKS) return;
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
                    && !(this.m_20275_(KING_KAI_COMPANION_X, KING_KAI_COMPANION_Y, KING_KAI_COMPANION_Z) > 6400.0)) {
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
        return this.f_19804_.m_135370_(ENCOUNTER_NPC);
    }

    public void setEncounterNpc(boolean encounterNpc) {
        this.f_19804_.m_135381_(ENCOUNTER_NPC, encounterNpc);
    }

    public boolean isEncounterBeamCleared() {
        return this.f_19804_.m_135370_(ENCOUNTER_BEAM_CLEARED);
    }

    public void setEncounterBeamCleared(boolean cleared) {
        this.f_19804_.m_135381_(ENCOUNTER_BEAM_CLEARED, cleared);
        if (!this.m_9236_().f_46443_) {
            this.getPersistentData().m_128379_("DMZEncounterBeamCleared", cleared);
        }
    }

    public boolean isFurnitureSitting() {
        return this.f_19804_.m_135370_(FURNITURE_SITTING);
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
        this.f_19804_.m_135381_(RELATIONSHIP, Math.max(MIN_RELATIONSHIP, Math.min(MAX_RELATIONSHIP, value)));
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

        if (this.getRelationship() >= MAX_RELATIONSHIP) {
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
        if (this.m_9236_() != owner.m_9236_() || this.m_20280_(owner) > MEDITATION_MAX_DISTANCE_SQR) return false;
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
        return dx * dx + dy * dy + dz * dz > MEDITATION_MOVEMENT_EPSILON_SQR;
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
            if (owner == null || owner.m_9236_() != this.m_9236_() || this.m_20280_(owner) > MEDITATION_MAX_DISTANCE_SQR || !owner.m_6084_()) {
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
                        character.gainMastery(activeGroup, activeForm, MEDITATION_FORM_MASTERY_PER_SECOND);
                        this.syncCompanionCharacter();
                    }
                }
            }
        }

        if (!this.isMeditatingWithOwner() || owner == null) {
            return;
        }

        this.meditationTicksElapsed++;
        if (this.meditationTicksElapsed >= MEDITATION_REWARD_TICKS) {
            this.meditationTicksElapsed = 0;
            int relationshipBefore = this.getRelationship();
            this.addRelationship(1);
            int relationshipAfter = this.getRelationship();

            if (relationshipAfter > relationshipBefore) {
                owner.m_5661_(Component.m_237113_(this.getCompanionDisplayName() + " strengthened their bond with you. Relationship +1."), false);
            } else if (relationshipAfter >= MAX_RELATIONSHIP) {
                owner.m_5661_(Component.m_237113_(this.getCompanionDisplayName() + " is already at maximum relationship."), false);
            }
        }
    }

    public boolean isCompanionDead() {
        if (this.m_9236_().f_46443_) return this.f_19804_.m_135370_(COMPANION_DEAD);
        return this.companionDead;
    }

    // Entity event broadcast to clients when a knocked-out companion gets back up.
    private static final int RECOVERY_EVENT = 67;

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
        knockoutTicksRemaining = KNOCKOUT_DURATION_TICKS; // Player recovery window is 15 seconds.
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

    private void forceSyncCompanionCharacter() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        // Reset first so the following set is always treated as a change and resent.
        this.f_19804_.m_135381_(CHARACTER_DATA, new CompoundTag());
        this.f_19804_.m_135381_(CHARACTER_DATA, this.companionCharacter.save().m_6426_());
    }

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
            boolean teleported = this.m_264318_(otherworld, KING_KAI_COMPANION_X, KING_KAI_COMPANION_Y, KING_KAI_COMPANION_Z,
                    Collections.emptySet(), KING_KAI_COMPANION_YAW, 0.0f);
            if (!teleported) return;
        } else this.m_7678_(KING_KAI_COMPANION_X, KING_KAI_COMPANION_Y, KING_KAI_COMPANION_Z, KING_KAI_COMPANION_YAW, 0.0f);

        this.companionDead = true;
        this.f_19804_.m_135381_(COMPANION_DEAD, true);
        this.m_5616_(KING_KAI_COMPANION_YAW);
        this.m_5618_(KING_KAI_COMPANION_YAW);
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

    public boolean isFarming() { return this.f_19804_.m_135370_(FARMING); }

    public void setFarming(final boolean farming) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (farming && (this.companionDead || this.isBabyGrowthStage() || this.isMiningTripActive())) {
            return;
        }
        this.f_19804_.m_135381_(FARMING, farming);
        this.m_21573_().m_26573_();
        if (farming) {
            this.hasFarmWorkOrigin = true;
            this.farmWorkOriginX = this.m_20185_();
            this.farmWorkOriginY = this.m_20186_();
            this.farmWorkOriginZ = this.m_20189_();
            this.setFlying(false);
            this.setFastFlying(false);
            this.fastFlightTicks = 0;
            this.m_20242_(false);
            FlightTerrainNavigator.reset(this);
            Vec3 motion = this.m_20184_();
            this.m_20334_(0.0, Math.min(motion.f_82480_, 0.0), 0.0);
        } else {
            this.hasFarmWorkOrigin = false;
        }
    }

    public boolean isMiningTripActive() {
        return this.f_19804_.m_135370_(MINING_TRIP_ACTIVE);
    }

    public int getMiningTripRemainingTicks() {
        return Math.max(0, this.f_19804_.m_135370_(MINING_TRIP_REMAINING_TICKS));
    }

    public int getMiningTripRemainingSeconds() {
        int ticks = this.getMiningTripRemainingTicks();
        return (ticks + 19) / 20;
    }

    public boolean startMiningTrip(final ServerPlayer owner) {
        if (!this.m_9236_().f_46443_ && owner != null && this.isOwnedBy(owner) && !this.companionDead && !this.isBabyGrowthStage() && !this.isMiningTripActive() && !this.isMeditating() && !this.isSparring() && !this.isFusionDancing() && !this.isBasicCombatEnabled() && !this.isCombatModeEnabled() && this.m_9236_() instanceof ServerLevel) {
            ServerLevel serverLevel = (ServerLevel)this.m_9236_();
            if (this.isFarming()) {
                this.setFarming(false);
            }
            if (this.commandedJointChargeActive) {
                this.stopJointCharging(owner);
            }
            this.sharedChargeActive = false;
            this.soloChargeActive = false;
            this.setCompanionKiCharging(false);
            this.releaseCallChunkTicket();
            this.calledToOwner = false;
            this.followEmergencyCatchupTicks = 0;
            this.m_21573_().m_26573_();
            FlightTerrainNavigator.reset(this);
            this.m_6710_(null);
            this.setFlying(false);
            this.setFastFlying(false);
            this.fastFlightTicks = 0;
            this.m_20256_(Vec3.f_82478_);
            this.miningTripEndGameTime = serverLevel.m_46467_() + MINING_TRIP_DURATION_TICKS;
            this.miningTripLastSyncedSecond = 60;
            this.f_19804_.m_135381_(MINING_TRIP_ACTIVE, true);
            this.f_19804_.m_135381_(MINING_TRIP_REMAINING_TICKS, MINING_TRIP_DURATION_TICKS);
            this.applyMiningTripAwayState();
            return true;
        }
        return false;
    }

    public boolean startGatheringTrip(final ServerPlayer owner, final String resource) {
        if (!"wood".equals(resource) && !"flowers".equals(resource) && !"mob_drops".equals(resource) && !"food".equals(resource)) {
            return false;
        }
        if (!this.startMiningTrip(owner)) {
            return false;
        }
        this.getPersistentData().m_128359_("DMZGatheringTripResource", resource);
        return true;
    }

    public boolean completeMiningTripIfReady(final ServerPlayer owner) {
        if (this.isMiningTripActive() && owner != null && this.isOwnedBy(owner) && this.m_9236_() instanceof ServerLevel serverLevel) {
            if (serverLevel.m_46467_() < this.miningTripEndGameTime) {
                return false;
            }
            this.completeMiningTripReturn(owner);
            return true;
        }
        return false;
    }

    private void tickMiningTrip() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        this.applyMiningTripAwayState();
        ServerPlayer owner = this.ownerUUID == null ? null : serverLevel.m_7654_().m_6846_().m_11259_(this.ownerUUID);
        if (owner != null) {
            if (owner.m_284548_() != serverLevel) {
                Entity moved = this.m_5489_(owner.m_284548_());
                if (moved instanceof CompanionEntity) {
                    CompanionEntity movedCompanion = (CompanionEntity)moved;
                    movedCompanion.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
                    movedCompanion.applyMiningTripAwayState();
                }
                return;
            }
            if (this.m_20280_(owner) > 16.0) {
                this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
            }
        }
        long remainingLong = Math.max(0L, this.miningTripEndGameTime - serverLevel.m_46467_());
        int remainingTicks = (int)Math.min(2147483647L, remainingLong);
        int remainingSeconds = (remainingTicks + 19) / 20;
        if (remainingSeconds != this.miningTripLastSyncedSecond) {
            this.miningTripLastSyncedSecond = remainingSeconds;
            this.f_19804_.m_135381_(MINING_TRIP_REMAINING_TICKS, remainingTicks);
        }
        if (remainingTicks <= 0 && owner != null) {
            this.completeMiningTripReturn(owner);
        }
    }

    private void applyMiningTripAwayState() {
        this.m_21573_().m_26573_();
        this.m_21557_(true);
        this.m_6842_(true);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20225_(true);
        this.setFlying(false);
        this.setFastFlying(false);
        this.fastFlightTicks = 0;
        this.m_20256_(Vec3.f_82478_);
        this.f_19789_ = 0.0F;
    }

    private void clearMiningTripAwayState() {
        this.m_21573_().m_26573_();
        FlightTerrainNavigator.reset(this);
        this.setFlying(false);
        this.setFastFlying(false);
        this.fastFlightTicks = 0;
        this.m_21557_(false);
        this.m_6842_(false);
        this.f_19794_ = false;
        this.m_20242_(false);
        this.m_20225_(false);
        this.m_20256_(Vec3.f_82478_);
        this.f_19789_ = 0.0F;
        this.f_19864_ = true;
    }

    private void completeMiningTripReturn(final ServerPlayer owner) {
        if (owner == null || !this.isOwnedBy(owner) || !this.isMiningTripActive()) {
            return;
        }
        if (owner.m_284548_() != this.m_9236_()) {
            Entity moved = this.m_5489_(owner.m_284548_());
            if (moved instanceof CompanionEntity) {
                CompanionEntity movedCompanion = (CompanionEntity)moved;
                movedCompanion.completeMiningTripReturn(owner);
            }
            return;
        }
        this.f_19804_.m_135381_(MINING_TRIP_ACTIVE, false);
        this.f_19804_.m_135381_(MINING_TRIP_REMAINING_TICKS, 0);
        this.miningTripEndGameTime = 0L;
        this.miningTripLastSyncedSecond = -1;
        this.clearMiningTripAwayState();
        String gatheringResource = this.getPersistentData().m_128461_("DMZGatheringTripResource");
        this.getPersistentData().m_128473_("DMZGatheringTripResource");
        boolean inventoryLimited = gatheringResource.isEmpty() ? this.generateMiningTripLoot() : this.generateGatheringTripLoot(owner, gatheringResource);
        this.m_21573_().m_26573_();
        this.setFlying(false);
        this.setFastFlying(false);
        this.fastFlightTicks = 0;
        this.m_20242_(false);
        this.m_20256_(Vec3.f_82478_);
        this.f_19789_ = 0.0F;
        double radians = Math.toRadians((double)owner.m_146908_());
        double offsetX = Math.sin(radians) * 1.5;
        double offsetZ = -Math.cos(radians) * 1.5;
        this.m_6021_(owner.m_20185_() + offsetX, owner.m_20186_(), owner.m_20189_() + offsetZ);
        this.m_146922_(owner.m_146908_());
        this.f_20883_ = owner.m_146908_();
        this.f_20885_ = owner.m_146908_();
        this.f_19864_ = true;
        owner.m_5661_(Component.m_237113_(this.getCompanionDisplayName() + (gatheringResource.equals("wood") ? " has returned with wood." : (gatheringResource.equals("flowers") ? " has returned with flowers." : (gatheringResource.equals("mob_drops") ? " has returned with mob drops." : (gatheringResource.equals("food") ? " has returned with food and supplies." : " has returned from the mining trip."))))), false);
        if (inventoryLimited) {
            owner.m_5661_(Component.m_237113_(this.getCompanionDisplayName() + " could not carry the entire haul because their inventory was full."), false);
        }
        if ("mob_drops".equals(gatheringResource) || "food".equals(gatheringResource)) {
            String personality = this.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
            String s;
            switch (personality) {
                case "shy":
                    s = "I found everything you asked for... I hope it helps.";
                    break;
                case "prideful":
                    s = "Naturally. I returned with the whole haul.";
                    break;
                case "hotheaded":
                    s = "I'm back! That was a good run!";
                    break;
                case "calm":
                    s = "The supplies are ready. Everything went smoothly.";
                    break;
                case "playful":
                    s = "Guess who's back with all the good stuff?";
                    break;
                default:
                    s = "I'm back! I brought everything you requested.";
            }
            String line = s;
            CompanionSpeechFormatter.speak(owner, this, line);
        }
    }

    private boolean generateGatheringTripLoot(final ServerPlayer owner, final String resource) {
        if ("mob_drops".equals(resource)) {
            this.storeGuaranteedGatheringStack(owner, Items.f_42584_, 8);
            this.storeGuaranteedGatheringStack(owner, Items.f_42585_, 4);
            this.storeGuaranteedGatheringStack(owner, Items.f_42403_, 12);
            this.storeGuaranteedGatheringStack(owner, Items.f_42583_, 12);
            this.storeGuaranteedGatheringStack(owner, Items.f_42401_, 4);
            this.companionInventory.m_6596_();
            return false;
        } else if ("food".equals(resource)) {
            this.storeGuaranteedGatheringStack(owner, Items.f_42579_, 3);
            this.storeGuaranteedGatheringStack(owner, Items.f_42485_, 2);
            this.storeGuaranteedGatheringStack(owner, Items.f_42581_, 3);
            this.storeGuaranteedGatheringStack(owner, Items.f_42521_, 10);
            this.storeGuaranteedGatheringStack(owner, Items.f_42405_, 12);
            this.storeGuaranteedGatheringStack(owner, Items.f_42658_, 2);
            this.storeGuaranteedGatheringStack(owner, Items.f_41870_, 10);
            this.companionInventory.m_6596_();
            return false;
        } else {
            int primaryAmount = 32;
            int secondaryAmount = 16;
            Item primary;
            Item secondary;
            if ("wood".equals(resource)) {
                primary = Items.f_41837_;
                Item[] woods = new Item[]{Items.f_41838_, Items.f_41839_, Items.f_41840_, Items.f_41841_, Items.f_41842_, Items.f_220179_, Items.f_271090_};
                secondary = woods[this.f_19796_.m_188503_(woods.length)];
            } else {
                if (!"flowers".equals(resource)) {
                    return this.generateMiningTripLoot();
                }
                primary = Items.f_41940_;
                Item[] flowers = new Item[]{Items.f_41939_, Items.f_41941_, Items.f_41942_, Items.f_41943_, Items.f_41944_, Items.f_41945_, Items.f_41946_, Items.f_41947_, Items.f_41948_, Items.f_41949_, Items.f_41950_};
                secondary = flowers[this.f_19796_.m_188503_(flowers.length)];
            }
            int firstStored = this.storeMiningTripStack(new ItemStack(primary, primaryAmount));
            int secondStored = this.storeMiningTripStack(new ItemStack(secondary, secondaryAmount));
            this.companionInventory.m_6596_();
            return firstStored < primaryAmount || secondStored < secondaryAmount;
        }
    }

    // Whatever does not fit in the companion's inventory goes to the owner, or is dropped.
    private void storeGuaranteedGatheringStack(final ServerPlayer owner, final Item item, final int amount) {
        ItemStack stack = new ItemStack(item, amount);
        int stored = this.storeMiningTripStack(stack);
        if (stored < amount) {
            ItemStack overflow = new ItemStack(item, amount - stored);
            owner.m_150109_().m_36054_(overflow);
            if (!overflow.m_41619_()) {
                owner.m_36176_(overflow, false);
            }
        }
    }

    private boolean generateMiningTripLoot() {
        int rolls = 4 + this.f_19796_.m_188503_(4);
        int coalAmount = 16 + this.f_19796_.m_188503_(17);
        int coalStored = this.storeMiningTripStack(new ItemStack(Items.f_42413_, coalAmount));
        boolean inventoryLimited = coalStored < coalAmount;
        for (int rollIndex = 0; rollIndex < rolls; ++rollIndex) {
            int roll = this.f_19796_.m_188503_(100);
            Item item;
            int minimum;
            int maximum;
            if (roll < 35) {
                item = Items.f_151050_;
                minimum = 4;
                maximum = 12;
            } else if (roll < 60) {
                item = Items.f_42451_;
                minimum = 6;
                maximum = 18;
            } else if (roll < 78) {
                item = Items.f_42534_;
                minimum = 4;
                maximum = 14;
            } else if (roll < 90) {
                item = Items.f_151053_;
                minimum = 12;
                maximum = 16;
            } else if (roll < 97) {
                item = Items.f_42415_;
                minimum = 1;
                maximum = 3;
            } else {
                item = Items.f_42616_;
                minimum = 1;
                maximum = 2;
            }
            if (this.f_19796_.m_188503_(100) < 25) {
                Item mekanismOre = this.pickMekanismMiningOre();
                if (mekanismOre != null) {
                    item = mekanismOre;
                    ResourceLocation oreId = ForgeRegistries.ITEMS.getKey(mekanismOre);
                    if (oreId != null && (oreId.m_135815_().equals("raw_osmium") || oreId.m_135815_().equals("raw_tin"))) {
                        minimum = 12;
                        maximum = 16;
                    } else {
                        minimum = 2;
                        maximum = 8;
                    }
                }
            }
            int amount = minimum + this.f_19796_.m_188503_(maximum - minimum + 1);
            ItemStack haul = new ItemStack(item, amount);
            int stored = this.storeMiningTripStack(haul);
            if (stored < amount) {
                inventoryLimited = true;
            }
        }
        Item certus = this.findOptionalMiningItem("ae2", "certus_quartz_crystal");
        Item chargedCertus = this.findOptionalMiningItem("ae2", "charged_certus_quartz_crystal");
        if (certus != null && this.f_19796_.m_188503_(100) < 25 && this.storeMiningTripStack(new ItemStack(certus, 16)) < 16) {
            inventoryLimited = true;
        }
        if (chargedCertus != null && this.f_19796_.m_188503_(100) < 25 && this.storeMiningTripStack(new ItemStack(chargedCertus, 16)) < 16) {
            inventoryLimited = true;
        }
        if (this.f_19796_.m_188503_(100) < 10 && this.storeMiningTripStack(new ItemStack(Items.f_42692_, 24)) < 24) {
            inventoryLimited = true;
        }
        if (this.f_19796_.m_188503_(100) < 10 && this.storeMiningTripStack(new ItemStack(Items.f_42525_, 24)) < 24) {
            inventoryLimited = true;
        }
        this.companionInventory.m_6596_();
        return inventoryLimited;
    }

    private Item findOptionalMiningItem(final String namespace, final String path) {
        ResourceLocation id = new ResourceLocation(namespace, path);
        return ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
    }

    private Item pickMekanismMiningOre() {
        String[] oreIds = new String[]{"raw_osmium", "raw_tin", "raw_lead", "raw_uranium"};
        int start = this.f_19796_.m_188503_(oreIds.length);
        for (int index = 0; index < oreIds.length; ++index) {
            String oreId = oreIds[(start + index) % oreIds.length];
            ResourceLocation id = new ResourceLocation("mekanism", oreId);
            if (ForgeRegistries.ITEMS.containsKey(id)) {
                return ForgeRegistries.ITEMS.getValue(id);
            }
        }
        return null;
    }

    // Returns how many items were stored; only the first 36 slots are filled.
    private int storeMiningTripStack(final ItemStack incoming) {
        if (incoming == null || incoming.m_41619_()) {
            return 0;
        }
        int originalCount = incoming.m_41613_();
        ItemStack remaining = incoming.m_41777_();
        int storageSlots = Math.min(COMPANION_STORAGE_SLOT_COUNT, this.companionInventory.m_6643_());
        for (int slot = 0; slot < storageSlots && !remaining.m_41619_(); ++slot) {
            ItemStack stored = this.companionInventory.m_8020_(slot);
            if (!stored.m_41619_() && ItemStack.m_150942_(stored, remaining)) {
                int capacity = Math.min(stored.m_41741_(), remaining.m_41741_()) - stored.m_41613_();
                if (capacity > 0) {
                    int moved = Math.min(capacity, remaining.m_41613_());
                    stored.m_41769_(moved);
                    remaining.m_41774_(moved);
                }
            }
        }
        for (int slot = 0; slot < storageSlots && !remaining.m_41619_(); ++slot) {
            if (this.companionInventory.m_8020_(slot).m_41619_()) {
                int moved = Math.min(remaining.m_41613_(), remaining.m_41741_());
                ItemStack placed = remaining.m_41777_();
                placed.m_41764_(moved);
                this.companionInventory.m_6836_(slot, placed);
                remaining.m_41774_(moved);
            }
        }
        return originalCount - remaining.m_41613_();
    }

    public boolean hasHome() {
        return this.hasHome;
    }

    public void setHomeToCurrentPosition() {
        this.homeX = this.m_20185_();
        this.homeY = this.m_20186_();
        this.homeZ = this.m_20189_();
        this.hasHome = true;
    }

    private double distanceToHomeSqr() {
        if (!this.hasHome) {
            return 0.0;
        }
        double dx = this.m_20185_() - this.homeX;
        double dy = this.m_20186_() - this.homeY;
        double dz = this.m_20189_() - this.homeZ;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isWithinHomeStorageRange(final BlockPos pos) {
        if (!this.hasHome || pos == null) {
            return false;
        }
        double dx = pos.m_123341_() + 0.5 - this.homeX;
        double dy = pos.m_123342_() + 0.5 - this.homeY;
        double dz = pos.m_123343_() + 0.5 - this.homeZ;
        return dx * dx + dy * dy + dz * dz <= HOME_STORAGE_MAX_DISTANCE_SQR;
    }

    public void beginHomeStorageSelection(final ServerPlayer player) {
        if (this.m_9236_().f_46443_ || player == null || !this.isOwnedBy(player)) {
            return;
        }
        this.homeStorageSelectionPlayerUUID = player.m_20148_();
    }

    public boolean isHomeStorageSelectionPendingFor(final ServerPlayer player) {
        return player != null && this.homeStorageSelectionPlayerUUID != null && this.homeStorageSelectionPlayerUUID.equals(player.m_20148_()) && this.isOwnedBy(player);
    }

    public void finishHomeStorageSelection() {
        this.homeStorageSelectionPlayerUUID = null;
    }

    public boolean hasHomeStorage() {
        if (this.m_9236_().f_46443_) {
            return this.f_19804_.m_135370_(HOME_STORAGE_DATA).m_128471_("HasStorage");
        }
        return this.hasHomeStorage;
    }

    public BlockPos getHomeStoragePos() {
        if (this.m_9236_().f_46443_) {
            CompoundTag tag = this.f_19804_.m_135370_(HOME_STORAGE_DATA);
            if (!tag.m_128471_("HasStorage")) {
                return BlockPos.f_121853_;
            }
            return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
        }
        return this.homeStoragePos;
    }

    public String getHomeStorageDimensionId() {
        if (this.m_9236_().f_46443_) {
            return this.f_19804_.m_135370_(HOME_STORAGE_DATA).m_128461_("Dimension");
        }
        return this.homeStorageDimensionId;
    }

    public void assignHomeStorage(final ServerLevel level, final BlockPos pos) {
        if (this.m_9236_().f_46443_ || level == null || pos == null) {
            return;
        }
        this.hasHomeStorage = true;
        this.homeStoragePos = pos.m_7949_();
        this.homeStorageDimensionId = level.m_46472_().m_135782_().toString();
        this.finishHomeStorageSelection();
        this.syncHomeStorageData();
    }

    public void clearHomeStorage() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        this.hasHomeStorage = false;
        this.homeStoragePos = BlockPos.f_121853_;
        this.homeStorageDimensionId = "";
        this.finishHomeStorageSelection();
        this.syncHomeStorageData();
    }

    private void syncHomeStorageData() {
        if (this.m_9236_().f_46443_) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("HasStorage", this.hasHomeStorage);
        if (this.hasHomeStorage) {
            tag.m_128405_("X", this.homeStoragePos.m_123341_());
            tag.m_128405_("Y", this.homeStoragePos.m_123342_());
            tag.m_128405_("Z", this.homeStoragePos.m_123343_());
            tag.m_128359_("Dimension", this.homeStorageDimensionId);
        }
        this.f_19804_.m_135381_(HOME_STORAGE_DATA, tag);
    }

    public boolean canUseAsHomeStorage(ServerLevel level, BlockPos pos) {
        return findItemHandler(level, pos) != null;
    }

    private IItemHandler findItemHandler(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return null;

        // Check unsided capability first
        LazyOptional<IItemHandler> unsided = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER);
        if (unsided.isPresent()) {
            IItemHandler handler = unsided.orElse(null);
            if (handler != null && handler.getSlots() > 0) return handler;
        }

        // Check sided capabilities in case unsided doesn't expose items
        for (Direction dir : Direction.values()) {
            LazyOptional<IItemHandler> sided = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER, dir);
            if (sided.isPresent()) {
                IItemHandler handler = sided.orElse(null);
                if (handler != null && handler.getSlots() > 0) return handler;
            }
        }
        return null;
    }

    private boolean isHomeStorageInCurrentDimension() {
        return this.hasHomeStorage && !this.homeStorageDimensionId.isBlank()
                && this.homeStorageDimensionId.equals(this.m_9236_().m_46472_().m_135782_().toString());
    }

    private int getGeneralInventoryItemCount() {
        int count = 0;
        int generalInventoryLimit = Math.min(COMPANION_STORAGE_SLOT_COUNT, this.companionInventory.m_6643_());
        for (int i = 0; i < generalInventoryLimit; i++) {
            ItemStack stack = this.companionInventory.m_8020_(i);
            if (!stack.m_41619_()) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private boolean shouldDepositIntoHomeStorage() {
        return this.isFarming()
                && !this.calledToOwner
                && this.hasHomeStorage
                && isHomeStorageInCurrentDimension()
                && this.getGeneralInventoryItemCount() >= HOME_STORAGE_DEPOSIT_ITEM_THRESHOLD;
    }

    private int depositGeneralInventoryIntoHomeStorage(ServerLevel serverLevel) {
        if (!this.hasHomeStorage || !isHomeStorageInCurrentDimension()) return 0;
        IItemHandler handler = findItemHandler(serverLevel, this.homeStoragePos);
        if (handler == null) return -1;

        int moved = 0;
        int generalInventoryLimit = Math.min(COMPANION_STORAGE_SLOT_COUNT, this.companionInventory.m_6643_());
        for (int i = 0; i < generalInventoryLimit; i++) {
            ItemStack stack = this.companionInventory.m_8020_(i);
            if (stack.m_41619_()) continue;

            int beforeCount = stack.m_41613_();
            ItemStack remainder = ItemHandlerHelper.insertItemStacked(handler, stack.m_41777_(), false);
            int inserted = beforeCount - remainder.m_41613_();
            if (inserted <= 0) continue;

            moved += inserted;
            this.companionInventory.m_6836_(i, remainder.m_41619_() ? ItemStack.f_41583_ : remainder.m_41777_());
        }

        if (moved > 0) {
            this.companionInventory.m_6596_();
        }
        return moved;
    }

    private boolean removeReplantItemFromDrops(List<ItemStack> drops, Item replantItem) {
        for (ItemStack drop : drops) {
            if (!drop.m_41619_() && drop.m_150930_(replantItem)) {
                drop.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    private int findReplantItemSlot(Item replantItem) {
        for (int i = 0; i < Math.min(COMPANION_STORAGE_SLOT_COUNT, this.companionInventory.m_6643_()); i++) {
            ItemStack stack = this.companionInventory.m_8020_(i);
            if (!stack.m_41619_() && stack.m_150930_(replantItem)) {
                return i;
            }
        }
        return -1;
    }

    private void consumeReplantItemFromInventory(int slot) {
        if (slot < 0 || slot >= Math.min(COMPANION_STORAGE_SLOT_COUNT, this.companionInventory.m_6643_())) return;
        ItemStack stack = this.companionInventory.m_8020_(slot);
        if (stack.m_41619_()) return;

        stack.m_41774_(1);
        if (stack.m_41619_()) {
            this.companionInventory.m_6836_(slot, ItemStack.f_41583_);
        }
        this.companionInventory.m_6596_();
    }

    private boolean canStoreHarvest(List<ItemStack> drops) {
        int limit = Math.min(COMPANION_STORAGE_SLOT_COUNT, this.companionInventory.m_6643_());
        ItemStack[] simulated = new ItemStack[limit];
        for (int i = 0; i < limit; i++) {
            simulated[i] = this.companionInventory.m_8020_(i).m_41777_();
        }

        for (ItemStack drop : drops) {
            ItemStack remaining = drop.m_41777_();
            if (remaining.m_41619_()) continue;

            for (int i = 0; i < limit && !remaining.m_41619_(); i++) {
                ItemStack existing = simulated[i];
                if (!existing.m_41619_() && ItemStack.m_150942_(existing, remaining)) {
                    int space = Math.min(existing.m_41741_(), remaining.m_41741_()) - existing.m_41613_();
                    if (space > 0) {
                        int transferred = Math.min(space, remaining.m_41613_());
                        existing.m_41769_(transferred);
                        remaining.m_41774_(transferred);
                    }
                }
            }

            for (int i = 0; i < limit && !remaining.m_41619_(); i++) {
                if (simulated[i].m_41619_()) {
                    int transferred = Math.min(remaining.m_41613_(), remaining.m_41741_());
                    ItemStack placed = remaining.m_41777_();
                    placed.m_41764_(transferred);
                    simulated[i] = placed;
                    remaining.m_41774_(transferred);
                }
            }

            if (!remaining.m_41619_()) return false;
        }
        return true;
    }

    private void storeHarvest(List<ItemStack> drops) {
        int limit = Math.min(COMPANION_STORAGE_SLOT_COUNT, this.companionInventory.m_6643_());
        for (ItemStack drop : drops) {
            ItemStack remaining = drop.m_41777_();
            if (remaining.m_41619_()) continue;

            for (int i = 0; i < limit && !remaining.m_41619_(); i++) {
                ItemStack existing = this.companionInventory.m_8020_(i);
                if (!existing.m_41619_() && ItemStack.m_150942_(existing, remaining)) {
                    int space = Math.min(existing.m_41741_(), remaining.m_41741_()) - existing.m_41613_();
                    if (space > 0) {
                        int transferred = Math.min(space, remaining.m_41613_());
                        existing.m_41769_(transferred);
                        remaining.m_41774_(transferred);
                    }
                }
            }

            for (int i = 0; i < limit && !remaining.m_41619_(); i++) {
                if (this.companionInventory.m_8020_(i).m_41619_()) {
                    int transferred = Math.min(remaining.m_41613_(), remaining.m_41741_());
                    ItemStack placed = remaining.m_41777_();
                    placed.m_41764_(transferred);
                    this.companionInventory.m_6836_(i, placed);
                    remaining.m_41774_(transferred);
                }
            }
        }
    }

    private void notifyOwner(String suffix) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || this.ownerUUID == null) return;
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(this.ownerUUID);
        if (owner != null) {
            owner.m_5661_(Component.m_237113_(this.getCompanionDisplayName() + suffix), false);
        }
    }

    public ItemStack getVisibleCurio(String slotId) {
        if ("weights".equals(slotId)) {
            if (!this.m_9236_().f_46443_) return this.companionInventory.m_8020_(40);
            return ItemStack.m_41712_(this.f_19804_.m_135370_(CURIOS_EQUIPMENT_DATA).m_128469_("weights"));
        }
        if ("head_tech".equals(slotId)) {
            if (!this.m_9236_().f_46443_) return this.companionInventory.m_8020_(41);
            return ItemStack.m_41712_(this.f_19804_.m_135370_(CURIOS_EQUIPMENT_DATA).m_128469_("head_tech"));
        }
        return ItemStack.f_41583_;
    }

    private void syncCompanionCurios() {
        CompoundTag encoded = new CompoundTag();
        ItemStack weights = this.companionInventory.m_8020_(40);
        ItemStack headTech = this.companionInventory.m_8020_(41);
        if (!weights.m_41619_()) encoded.m_128365_("weights", weights.m_41739_(new CompoundTag()));
        if (!headTech.m_41619_()) encoded.m_128365_("head_tech", headTech.m_41739_(new CompoundTag()));
        if (!encoded.equals(this.f_19804_.m_135370_(CURIOS_EQUIPMENT_DATA))) {
            this.f_19804_.m_135381_(CURIOS_EQUIPMENT_DATA, encoded);
        }
    }

    public SimpleContainer getCompanionInventory() { return this.companionInventory; }

    /**
     * Armor slots are backed by the companion inventory (feet, legs, chest, head).
     */
    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of(
                this.companionInventory.m_8020_(39),
                this.companionInventory.m_8020_(38),
                this.companionInventory.m_8020_(37),
                this.companionInventory.m_8020_(36));
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> this.companionInventory.m_8020_(36);
            case CHEST -> this.companionInventory.m_8020_(37);
            case LEGS -> this.companionInventory.m_8020_(38);
            case FEET -> this.companionInventory.m_8020_(39);
            default -> super.m_6844_(slot);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case HEAD -> this.companionInventory.m_6836_(36, stack);
            case CHEST -> this.companionInventory.m_6836_(37, stack);
            case LEGS -> this.companionInventory.m_6836_(38, stack);
            case FEET -> this.companionInventory.m_6836_(39, stack);
            default -> super.m_8061_(slot, stack);
        }
    }

    public boolean isOwnedBy(Player player) { return ownerUUID != null && ownerUUID.equals(player.m_20148_()); }

    public String getCompanionDisplayName() {
        Component customName = this.m_7770_();
        if (customName != null && !customName.getString().isBlank()) {
            return customName.getString();
        }
        return "Companion";
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (this.getPersistentData().m_128471_("DMZFactionMember") && hand == InteractionHand.MAIN_HAND) {
            if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
                FactionPopulation.interact(serverPlayer, this);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        if (this.getPersistentData().m_128471_("DMZSettlementVisitor")) {
            if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
                SettlementVisitorEvents.interact(serverPlayer, this);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        if (this.isEncounterNpc()) {
            if (this.isCombatModeEnabled()) return InteractionResult.PASS;
            if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
                CompanionEncounterManager.openEncounterProfile(serverPlayer, this);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }

        if (!this.isOwnedBy(player)) {
            if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!this.m_9236_().f_46443_) player.m_5661_(Component.m_237113_(this.getCompanionDisplayName() + " belongs to another player."), false);
            return InteractionResult.CONSUME;
        }

        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        if (player.m_21120_(hand).m_150930_(Items.f_42415_)) {
            if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer serverPlayer) {
                CompanionFamilyData familyData = CompanionFamilyData.get(serverPlayer.m_20194_());
                CompanionFamilyData.OffspringRecord record = familyData.getOffspring(this.m_20148_());
                if (record == null || record.growthStage() == null) return InteractionResult.PASS;

                CompanionFamilyData.GrowthStage nextStage = switch (record.growthStage()) {
                    case BABY -> CompanionFamilyData.GrowthStage.CHILD;
                    case CHILD -> CompanionFamilyData.GrowthStage.TEEN;
                    case TEEN -> CompanionFamilyData.GrowthStage.ADULT;
                    case ADULT -> null;
                };

                if (nextStage == null) {
                    player.m_5661_(Component.m_237113_(this.getCompanionDisplayName() + " is already an Adult."), false);
                    return InteractionResult.CONSUME;
                }

                if (!familyData.setGrowthStage(this.m_20148_(), nextStage)) return InteractionResult.CONSUME;
                this.setGrowthStage(nextStage.name());
                this.m_6210_();

                if (!player.m_150110_().f_35937_) {
                    player.m_21120_(hand).m_41774_(1);
                }

                String stageName = switch (nextStage) {
                    case BABY -> "Baby";
                    case CHILD -> "Child";
                    case TEEN -> "Teen";
                    case ADULT -> "Adult";
                };
                player.m_5661_(Component.m_237113_(this.getCompanionDisplayName() + " grew into a " + stageName + "!"), false);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.CONSUME;
        }

        if (!player.m_6144_()) return InteractionResult.PASS;

        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer serverPlayer) {
            if (player.m_20280_(this) > 4.0D) return InteractionResult.CONSUME;
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                    (id, inv, p) -> new CompanionInventoryMenu(id, inv, this),
                    Component.m_237113_(this.getCompanionDisplayName() + " Inventory")
            ), buf -> buf.m_130130_(this.m_19879_()));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.CONSUME;
    }

    private void releaseCallChunkTicket() {
        if (this.hasCallChunkTicket && this.m_9236_() instanceof ServerLevel serverLevel) {
            ForgeChunkManager.forceChunk(serverLevel, "galrinor", this.m_20148_(),
                    this.callTicketChunkX, this.callTicketChunkZ, false, true);
            this.hasCallChunkTicket = false;
        } else {
            this.hasCallChunkTicket = false;
        }
    }

    private void updateCallChunkTicket() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return;

        int cx = this.m_146902_().f_45578_;
        int cz = this.m_146902_().f_45579_;

        if (this.hasCallChunkTicket && this.callTicketChunkX == cx && this.callTicketChunkZ == cz) return;

        if (this.hasCallChunkTicket) {
            ForgeChunkManager.forceChunk(serverLevel, "galrinor", this.m_20148_(),
                    this.callTicketChunkX, this.callTicketChunkZ, false, true);
        }

        ForgeChunkManager.forceChunk(serverLevel, "galrinor", this.m_20148_(),
                cx, cz, true, true);
        this.callTicketChunkX = cx;
        this.callTicketChunkZ = cz;
        this.hasCallChunkTicket = true;
    }

    // True while combat mode has an assigned target that is still alive and present.
    private boolean hasActiveDynamicCombatTargetForFollowCatchup() {
        return this.isCombatModeEnabled()
                && this.combatModeAssignedTarget != null
                && this.combatModeAssignedTarget.m_6084_()
                && !this.combatModeAssignedTarget.m_213877_();
    }

    // Sparring, flight spar, a live target in this level, or a live combat-mode target in this level.
    private boolean isEngagedInCombatOrSpar() {
        LivingEntity target = this.m_5448_();
        LivingEntity combatTarget = this.combatModeAssignedTarget;
        return this.isSparring()
                || this.getPersistentData().m_128471_("DMZFlightSparActive")
                || this.getPersistentData().m_128471_("DMZFlightSparTravel")
                || (target != null && target.m_6084_() && !target.m_213877_() && target.m_9236_() == this.m_9236_())
                || (this.isCombatModeEnabled() && combatTarget != null && combatTarget.m_6084_() && !combatTarget.m_213877_() && combatTarget.m_9236_() == this.m_9236_());
    }

    private boolean disableOwnerDistanceCatchup() {
        return this.isEngagedInCombatOrSpar()
                || this.isFarming()
                || this.isMiningTripActive()
                || this.isBasicCombatEnabled()
                || this.isCombatModeEnabled()
                || this.getPersistentData().m_128471_("DMZDefenseCombat");
    }

    // Chunk ticket only when far away from the owner.
    private void tickLongDistanceFollowCatchup(Player owner) {
        boolean eligible = owner != null && owner.m_6084_() && !owner.m_5833_()
                && !this.isMeditating() && !this.isFarming()
                && this.isFollowEnabled() && !this.m_20159_() && !this.isFurnitureSitting() && !this.isStaying() && !this.isWandering()
                && !this.disableOwnerDistanceCatchup()
                && this.m_9236_() == owner.m_9236_();

        if (!eligible) {
            this.followEmergencyCatchupTicks = 0;
            if (!this.calledToOwner) this.releaseCallChunkTicket();
            return;
        }

        double distanceSq = this.m_20280_(owner);

        if (distanceSq >= FOLLOW_CHUNK_ASSIST_DISTANCE_SQR) {
            this.updateCallChunkTicket();
        } else if (!this.calledToOwner) {
            this.releaseCallChunkTicket();
        }

        // Last-resort hard catch-up after 80 ticks at 300+ blocks.
        if (distanceSq >= FOLLOW_EMERGENCY_DISTANCE_SQR) {
            this.followEmergencyCatchupTicks++;
            if (this.followEmergencyCatchupTicks >= FOLLOW_EMERGENCY_GRACE_TICKS) {
                this.performEmergencyFollowCatchup(owner);
                this.followEmergencyCatchupTicks = 0;
            }
        } else {
            this.followEmergencyCatchupTicks = 0;
        }
    }

    /**
     * For an owned companion still in a flight state that no active activity or flag
     * accounts for (and that is not a settlement resident), clears residual movement
     * once flight control has been idle for more than 8 ticks.
     */
    private void tickOrphanedFlightStateRecovery() {
        if (!this.m_9236_().f_46443_
                && (this.isFlying() || this.m_20068_())
                && this.getOwnerUUID() != null
                && !this.isEncounterNpc()
                && !this.isCompanionDead()
                && !this.isKnockedOut()
                && !this.isMiningTripActive()
                && !this.isSparring()
                && !this.isFusionDancing()
                && !this.m_20159_()
                && !this.isFurnitureSitting()
                && !this.getPersistentData().m_128471_("DMZFlightSparTravel")
                && !this.getPersistentData().m_128471_("DMZFlightSparActive")
                && !this.getPersistentData().m_128471_("DMZEncounterArriving")
                && !this.getPersistentData().m_128471_("DMZEncounterFlee")
                && !this.getPersistentData().m_128471_("DMZSettlementRescuing")
                && this.m_9236_() instanceof ServerLevel level
                && !SettlementCompanionManager.isResident(level.m_7654_(), this.m_20148_())) {
            if ((this.isFlying() || this.m_20068_()) && this.f_19797_ - this.lastActiveFlightControlTick > 8) {
                this.clearResidualCombatMovement();
            }
        }
    }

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
            this.f_19804_.m_135381_(RELATIONSHIP, Math.max(MIN_RELATIONSHIP, Math.min(MAX_RELATIONSHIP, loadedRelationship)));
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
                this.companionInventory.m_6836_(slot, ItemStack.m_41712_(itemTag));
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
            if (this.combatTarget != null && (!this.combatTarget.m_6084_() || this.combatTarget.m_213877_() || this.combatTarget.m_20182_().m_82557_(this.protectionCenter()) > BASIC_COMBAT_RADIUS_SQR)) {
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
            this.patternStep = STEP_PUNCH_ONE;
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
            AABB combatArea = new AABB(center.f_82479_ - BASIC_COMBAT_RADIUS, center.f_82480_ - BASIC_COMBAT_RADIUS, center.f_82481_ - BASIC_COMBAT_RADIUS, center.f_82479_ + BASIC_COMBAT_RADIUS, center.f_82480_ + BASIC_COMBAT_RADIUS, center.f_82481_ + BASIC_COMBAT_RADIUS);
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
            if (entity == CompanionEntity.this || entity instanceof CompanionEntity || entity instanceof Player || !entity.m_6084_() || entity.m_213877_() || entity.m_20182_().m_82557_(this.protectionCenter()) > BASIC_COMBAT_RADIUS_SQR) {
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
                this.combatAirborneTicks = Math.min(COMBAT_FLIGHT_AIRBORNE_TICKS, this.combatAirborneTicks + 1);
            } else {
                this.combatAirborneTicks = 0;
            }
            boolean shouldFlyForCombat = CompanionEntity.this.m_20072_()
                    || this.combatTarget.m_20072_()
                    || targetAirborne && this.combatAirborneTicks >= COMBAT_FLIGHT_AIRBORNE_TICKS;
            if (shouldFlyForCombat) {
                tickCombatFlightPursuit();
            } else if (CompanionEntity.this.isFlying() || CompanionEntity.this.m_20068_()) {
                clearResidualCombatMovement();
            }
            CompanionEntity.this.m_21563_().m_24960_(this.combatTarget, 30.0F, 30.0F);

            // Steps 2 and 5 are movement phases between the melee strikes
            if (this.patternStep == STEP_REPOSITION) {
                tickReposition();
                return;
            }
            if (this.patternStep == STEP_DASH) {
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
                case STEP_PUNCH_ONE -> {
                    performMeleeHit(false);
                    this.patternStep = STEP_PUNCH_TWO;
                    this.actionCooldown = PUNCH_DELAY_TICKS;
                }
                case STEP_PUNCH_TWO -> {
                    performMeleeHit(false);
                    this.patternStep = STEP_REPOSITION;
                    this.movementTicks = 0;
                    this.movementDestination = null;
                }
                case STEP_COMBO_ONE -> {
                    performMeleeHit(true);
                    this.patternStep = STEP_PUNCH_THREE;
                    this.actionCooldown = COMBO_DELAY_TICKS;
                }
                case STEP_PUNCH_THREE -> {
                    performMeleeHit(false);
                    this.patternStep = STEP_DASH;
                    this.movementTicks = 0;
                    this.movementDestination = null;
                }
                case STEP_COMBO_TWO -> {
                    performMeleeHit(true);
                    this.patternStep = STEP_PUNCH_ONE;
                    this.actionCooldown = COMBO_DELAY_TICKS;
                }
                case STEP_C2_TELEPORT_BEHIND_ONE -> {
                    teleportBehindTarget();
                    this.patternStep = STEP_C2_PUNCH_ONE;
                    this.actionCooldown = COMBO_TWO_TELEPORT_DELAY_TICKS;
                }
                case STEP_C2_PUNCH_ONE -> {
                    performMeleeHit(false);
                    this.patternStep = STEP_C2_PUNCH_TWO;
                    this.actionCooldown = COMBO_TWO_PUNCH_DELAY_TICKS;
                }
                case STEP_C2_PUNCH_TWO -> {
                    performMeleeHit(false);
                    this.patternStep = STEP_C2_TELEPORT_SIDE;
                    this.actionCooldown = COMBO_TWO_ATTACK_TO_TELEPORT_DELAY_TICKS;
                }
                case STEP_C2_TELEPORT_SIDE -> {
                    teleportToTargetSide();
                    this.patternStep = STEP_C2_COMBO_ONE;
                    this.actionCooldown = COMBO_TWO_TELEPORT_DELAY_TICKS;
                }
                case STEP_C2_COMBO_ONE -> {
                    performMeleeHit(true);
                    this.patternStep = STEP_C2_TELEPORT_BEHIND_TWO;
                    this.actionCooldown = COMBO_TWO_ATTACK_TO_TELEPORT_DELAY_TICKS;
                }
                case STEP_C2_TELEPORT_BEHIND_TWO -> {
                    teleportBehindTarget();
                    this.patternStep = STEP_C2_PUNCH_THREE;
                    this.actionCooldown = COMBO_TWO_TELEPORT_DELAY_TICKS;
                }
                case STEP_C2_PUNCH_THREE -> {
                    performMeleeHit(false);
                    this.patternStep = STEP_C2_TELEPORT_AWAY;
                    this.actionCooldown = COMBO_TWO_ATTACK_TO_TELEPORT_DELAY_TICKS;
                }
                case STEP_C2_TELEPORT_AWAY -> {
                    teleportAwayFromTarget();
                    this.patternStep = STEP_C2_TELEPORT_BACK_IN;
                    this.actionCooldown = COMBO_TWO_AWAY_DELAY_TICKS;
                }
                case STEP_C2_TELEPORT_BACK_IN -> {
                    teleportBackInToTarget();
                    this.patternStep = STEP_C2_COMBO_TWO;
                    this.actionCooldown = COMBO_TWO_TELEPORT_DELAY_TICKS;
                }
                case STEP_C2_COMBO_TWO -> {
                    performMeleeHit(true);
                    this.patternStep = STEP_PUNCH_ONE;
                    this.actionCooldown = COMBO_DELAY_TICKS;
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

            float kiCost = KI_BLAST_MIN_COST;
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
            kiBlast.setSize(KI_BLAST_SIZE);
            kiBlast.setKiSpeed(KI_BLAST_SPEED);
            kiBlast.setKiDamage(kiDamage);
            kiBlast.setColors(0x4FA3FF, 0xD8F1FF, 0xFFFFFF);
            kiBlast.setCastTime(0);
            kiBlast.setMaxLife(KI_BLAST_MAX_LIFE_TICKS);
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

        private void spawnPunchImpactParticle() {
            if (!(CompanionEntity.this.m_9236_() instanceof ServerLevel serverLevel) || combatTarget == null) {
                return;
            }

            double impactX = combatTarget.m_20185_();
            double impactY = combatTarget.m_20186_() + combatTarget.m_20206_() * 0.60D;
            double impactZ = combatTarget.m_20189_();

            serverLevel.m_8767_(
                    MainParticles.PUNCH_PARTICLE.get(),
                    impactX,
                    impactY,
                    impactZ,
                    0,
                    1.0D,
                    1.0D,
                    1.0D,
                    1.0D
            );
        }

        private void playRandomImpactSound() {
            switch (CompanionEntity.this.f_19796_.m_188503_(6)) {
                case 0 -> CompanionEntity.this.m_5496_(MainSounds.GOLPE1.get(), 1.0F, 1.0F);
                case 1 -> CompanionEntity.this.m_5496_(MainSounds.GOLPE2.get(), 1.0F, 1.0F);
                case 2 -> CompanionEntity.this.m_5496_(MainSounds.GOLPE3.get(), 1.0F, 1.0F);
                case 3 -> CompanionEntity.this.m_5496_(MainSounds.GOLPE4.get(), 1.0F, 1.0F);
                case 4 -> CompanionEntity.this.m_5496_(MainSounds.GOLPE5.get(), 1.0F, 1.0F);
                default -> CompanionEntity.this.m_5496_(MainSounds.GOLPE6.get(), 1.0F, 1.0F);
            }
        }

        private void tickReposition() {
            if (movementDestination == null) {
                movementDestination = createSidePosition(3.0D, 4.5D);
                movementTicks = REPOSITION_TICKS;
                CompanionEntity.this.m_21573_().m_26519_(
                        movementDestination.f_82479_,
                        movementDestination.f_82480_,
                        movementDestination.f_82481_,
                        1.35D
                );
            }

            if (movementTicks > 0) {
                movementTicks--;
            }

            double destinationDistanceSqr = CompanionEntity.this.m_20182_().m_82557_(movementDestination);

            if (destinationDistanceSqr <= 2.25D || movementTicks <= 0) {
                CompanionEntity.this.m_21573_().m_26573_();
                movementDestination = null;
                movementTicks = 0;
                patternStep = STEP_COMBO_ONE;
                actionCooldown = 2;
            }
        }

        private void tickDashPast() {
            if (movementDestination == null) {
                Vec3 targetPosition = combatTarget.m_20182_();
                Vec3 fromTarget = CompanionEntity.this.m_20182_().m_82546_(targetPosition);
                Vec3 horizontal = new Vec3(fromTarget.f_82479_, 0.0D, fromTarget.f_82481_);

                if (horizontal.m_82556_() < 0.001D) {
                    horizontal = new Vec3(1.0D, 0.0D, 0.0D);
                }

                horizontal = horizontal.m_82541_();

                Vec3 destination = targetPosition.m_82546_(horizontal.m_82490_(3.5D));
                movementDestination = clampToCombatTerritory(destination);

                Vec3 dashVector = movementDestination.m_82546_(CompanionEntity.this.m_20182_());

                if (dashVector.m_82556_() > 0.001D) {
                    dashVector = new Vec3(dashVector.f_82479_, 0.0D, dashVector.f_82481_);

                    if (dashVector.m_82556_() > 0.001D) {
                        CompanionEntity.this.m_20256_(dashVector.m_82541_().m_82490_(0.95D));
                    }
                }

                movementTicks = DASH_TICKS;
            }

            if (movementTicks > 0) {
                movementTicks--;
            }

            double destinationDistanceSqr = CompanionEntity.this.m_20182_().m_82557_(movementDestination);

            if (destinationDistanceSqr <= 2.25D || movementTicks <= 0) {
                Vec3 currentMotion = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(currentMotion.f_82479_ * 0.30D, currentMotion.f_82480_, currentMotion.f_82481_ * 0.30D);

                movementDestination = null;
                movementTicks = 0;
                patternStep = STEP_COMBO_TWO;
                actionCooldown = 2;
            }
        }

        private Vec3 createSidePosition(double minimumRadius, double maximumRadius) {
            Vec3 targetPosition = combatTarget.m_20182_();
            Vec3 toCompanion = CompanionEntity.this.m_20182_().m_82546_(targetPosition);

            Vec3 horizontal = new Vec3(toCompanion.f_82479_, 0.0D, toCompanion.f_82481_);

            if (horizontal.m_82556_() < 0.001D) {
                horizontal = new Vec3(1.0D, 0.0D, 0.0D);
            }

            horizontal = horizontal.m_82541_();

            boolean moveLeft = CompanionEntity.this.f_19796_.m_188499_();

            Vec3 side = moveLeft
                    ? new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_)
                    : new Vec3(horizontal.f_82481_, 0.0D, -horizontal.f_82479_);

            double radius = minimumRadius + CompanionEntity.this.f_19796_.m_188500_() * (maximumRadius - minimumRadius);
            Vec3 destination = targetPosition.m_82549_(side.m_82490_(radius));

            return clampToCombatTerritory(destination);
        }

        private Vec3 clampToCombatTerritory(Vec3 position) {
            Vec3 origin = new Vec3(
                    CompanionEntity.this.combatOriginX,
                    CompanionEntity.this.combatOriginY,
                    CompanionEntity.this.combatOriginZ
            );

            Vec3 fromOrigin = position.m_82546_(origin);
            double maximumRadius = 15.0D;

            if (fromOrigin.m_82556_() > maximumRadius * maximumRadius) {
                fromOrigin = fromOrigin.m_82541_().m_82490_(maximumRadius);
            }

            return origin.m_82549_(fromOrigin);
        }

        private void tickCombatPatrol() {
            combatAirborneTicks = 0;
            boolean wasAirborne = CompanionEntity.this.isFlying() || CompanionEntity.this.m_20068_();
            CompanionEntity.this.setFlying(false);
            CompanionEntity.this.setFastFlying(false);
            CompanionEntity.this.fastFlightTicks = 0;
            CompanionEntity.this.m_20242_(false);
            if (wasAirborne) {
                Vec3 motion = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(
                        motion.f_82479_ * 0.15D,
                        Math.min(motion.f_82480_, 0.0D),
                        motion.f_82481_ * 0.15D
                );
                CompanionEntity.this.f_19864_ = true;
            }
        }
    }

    
    private enum CombatAction {
        MELEE,
        TECHNIQUE,
        KI_BLAST,
        FLANK,
        DISENGAGE,
        REPOSITION
    }

    private class CombatModeGoal extends Goal {
        private static final double TARGET_RADIUS = 32.0D;
        private static final double TARGET_RADIUS_SQR = TARGET_RADIUS * TARGET_RADIUS;
        private static final double CLOSE_RANGE_SQR = 9.0D;
        private static final double KI_RANGE_SQR = 64.0D;
        private static final double MOVE_SPEED = 1.15D;
        private static final double MELEE_APPROACH_SPEED = 1.65D;
        private static final int FLIGHT_AIRBORNE_TICKS = 14;
        private static final double FLIGHT_SPEED = 0.90D;
        private static final double FLIGHT_ACCELERATION = 0.32D;
        private static final int DECISION_INTERVAL = 20;

        private static final int MELEE_STRING_MIN_HITS = 2;
        private static final int MELEE_STRING_MAX_HITS = 4;
        private static final int MELEE_STRING_MIN_HIT_DELAY = 3;
        private static final int MELEE_STRING_MAX_HIT_DELAY = 5;
        private static final float KI_BLAST_SPEED = 1.5F;
        private static final float KI_BLAST_SIZE = 0.50F;
        private static final float KI_BLAST_MIN_COST = 5.0F;
        private static final int KI_BLAST_COOLDOWN_TICKS = 30;
        private static final int KI_BLAST_MAX_LIFE_TICKS = 100;

        private static final float MELEE_STRING_TECHNIQUE_FINISHER_CHANCE = 0.25F;
        private static final float MELEE_STRING_BASIC_KI_FALLBACK_CHANCE = 0.25F;

        private static final float STRIKE_FINISHER_SELECTION_CHANCE = 0.55F;

        private static final int TECHNIQUE_ACTION_COMMIT_TICKS = 2;
        private static final int POST_TECHNIQUE_MELEE_DELAY_TICKS = 4;
        private static final int RANGED_ATTACK_LOCKOUT_TICKS = 50;

        private static final String SOLAR_FLARE_TECHNIQUE_ID = "taiyoken";
        private static final double SOLAR_FLARE_MAX_DISTANCE_SQR = 25.0D;
        private static final float SOLAR_FLARE_HEALTH_THRESHOLD = 0.55F;
        private static final float SOLAR_FLARE_USE_CHANCE = 0.35F;
        private static final int TELEPORT_REPOSITION_COOLDOWN_TICKS = 70;

        // Retry delay after a failed teleport reposition.
        private static final int TELEPORT_REPOSITION_FAILED_RETRY_TICKS = 8;

        private static final int POST_TELEPORT_RECOVERY_TICKS = 16;
        private static final float TELEPORT_REPOSITION_CHANCE = 0.22F;

        private static final int FOOTWORK_MIN_TICKS = 8;
        private static final int FOOTWORK_MAX_TICKS = 18;
        private static final int DISENGAGE_MIN_TICKS = 24;
        private static final int DISENGAGE_MAX_TICKS = 55;
        private static final double ORBIT_DISTANCE = 3.25D;
        private static final double DISENGAGE_DISTANCE = 5.50D;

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
        private int combatAirborneTicks = 0;
        private int footworkDirection = 1;

        private CombatModeGoal() {
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity assignedTarget = CompanionEntity.this.combatModeAssignedTarget;

            return !CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")
                    && !CompanionEntity.this.isMeditating()
                    && (CompanionEntity.this.isCombatModeEnabled()
                        || CompanionEntity.this.getPersistentData().m_128471_("DMZCKiModeOnly")
                            && !CompanionEntity.this.isBasicCombatEnabled())
                    && assignedTarget != null
                    && assignedTarget.m_6084_()
                    && !assignedTarget.m_213877_();
        }

        @Override
        public boolean m_8045_() {
            return this.m_8036_();
        }

        @Override
        public void m_8056_() {
            this.combatTarget = null;
            this.decisionCooldown = 0;
            this.meleeHitCooldown = 0;
            this.meleeStringHitsRemaining = 0;
            this.meleeStringHitNumber = 0;
            this.kiBlastCooldown = 0;
            this.rangedAttackLockout = 0;
            this.teleportRepositionCooldown = 0;
            this.postTeleportRecoveryTicks = 0;
            this.defensivePauseTicks = 0;
            this.queuedTechniqueId = null;
            this.suppressNextTechniqueFinisher = false;
            this.previousAction = CombatAction.REPOSITION;
            this.sameActionStreak = 0;
            this.footworkTicks = 0;
            this.combatAirborneTicks = 0;
            this.footworkDirection = CompanionEntity.this.f_19796_.m_188499_() ? 1 : -1;
            this.selectedAction = CombatAction.REPOSITION;
        }

        @Override
        public void m_8041_() {
            LivingEntity assignedTarget = CompanionEntity.this.combatModeAssignedTarget;

            if (assignedTarget != null && (!assignedTarget.m_6084_() || assignedTarget.m_213877_())) {
                CompanionEntity.this.combatModeAssignedTarget = null;
            }

            this.combatTarget = null;
            this.combatAirborneTicks = 0;
            this.postTeleportRecoveryTicks = 0;
            this.defensivePauseTicks = 0;
            this.queuedTechniqueId = null;
            this.suppressNextTechniqueFinisher = false;
            CompanionEntity.this.m_6710_(null);
            CompanionEntity.this.clearResidualCombatMovement();
        }

        @Override
        public void m_8037_() {
            if (this.kiBlastCooldown > 0) {
                this.kiBlastCooldown--;
            }

            if (this.rangedAttackLockout > 0) {
                this.rangedAttackLockout--;
            }

            if (this.teleportRepositionCooldown > 0) {
                this.teleportRepositionCooldown--;
            }

            if (this.decisionCooldown > 0) {
                this.decisionCooldown--;
            }

            if (this.meleeHitCooldown > 0) {
                this.meleeHitCooldown--;
            }

            if (this.postTeleportRecoveryTicks > 0) {
                this.postTeleportRecoveryTicks--;

                if (this.postTeleportRecoveryTicks <= 0
                        && this.combatTarget != null
                        && this.combatTarget.m_6084_()
                        && !this.combatTarget.m_213877_()
                        && this.selectedAction == CombatAction.MELEE
                        && this.meleeStringHitsRemaining > 0
                        && this.meleeStringHitNumber == 0) {
                    CompanionEntity.this.m_6710_(this.combatTarget);
                    CompanionEntity.this.m_21573_().m_26573_();
                    this.meleeStringHitsRemaining = 0;
                    this.meleeStringHitNumber = 0;
                    this.meleeHitCooldown = 0;
                    this.selectedAction = CombatAction.REPOSITION;
                    this.decisionCooldown = 0;
                }
            }

            LivingEntity assignedTarget = CompanionEntity.this.combatModeAssignedTarget;

            if (assignedTarget != null && (!assignedTarget.m_6084_() || assignedTarget.m_213877_())) {
                CompanionEntity.this.combatModeAssignedTarget = null;
                assignedTarget = null;
            }

            if (assignedTarget != this.combatTarget) {
                this.combatTarget = assignedTarget;
                this.combatAirborneTicks = 0;
                CompanionEntity.this.m_6710_(this.combatTarget);
                CompanionEntity.this.m_21573_().m_26573_();
                this.meleeHitCooldown = 0;
                this.meleeStringHitsRemaining = 0;
                this.meleeStringHitNumber = 0;
                this.postTeleportRecoveryTicks = 0;
                this.queuedTechniqueId = null;
                this.suppressNextTechniqueFinisher = false;

                if (this.combatTarget != null
                        && !CompanionEntity.this.getPersistentData().m_128471_("DMZCKiModeOnly")
                        && this.kiBlastCooldown <= 0
                        && this.rangedAttackLockout <= 0
                        && CompanionEntity.this.m_142582_(this.combatTarget)) {
                    CompanionEntity.this.m_21563_().m_24960_(this.combatTarget, 30.0F, 30.0F);

                    boolean firedOpeningBlast = false;

                    if (firedOpeningBlast) {
                        this.kiBlastCooldown = KI_BLAST_COOLDOWN_TICKS;
                        this.rangedAttackLockout = RANGED_ATTACK_LOCKOUT_TICKS;
                        this.selectedAction = CombatAction.MELEE;
                        beginDynamicMeleeString();
                        this.decisionCooldown = 0;
                    } else {
                        this.selectedAction = CombatAction.REPOSITION;
                        this.decisionCooldown = 0;
                    }
                } else {
                    this.selectedAction = CombatAction.REPOSITION;
                    this.decisionCooldown = 0;
                }
            }

            if (this.combatTarget == null) {
                this.combatAirborneTicks = 0;

                if (CompanionEntity.this.isFlying() || CompanionEntity.this.m_20068_()) {
                    stopDynamicCombatFlight();
                }

                return;
            }

            if (CompanionEntity.this.getPersistentData().m_128471_("DMZCKiModeOnly")) {
                this.tickTechniqueOnlyMode();
                return;
            }

            updateDynamicCombatFlightState();

            if (this.defensivePauseTicks > 0) {
                this.defensivePauseTicks--;
                this.meleeStringHitsRemaining = 0;
                this.queuedTechniqueId = null;
                CompanionEntity.this.m_21573_().m_26573_();
                CompanionEntity.this.m_21563_().m_24960_(this.combatTarget, 30.0F, 30.0F);

                if (this.defensivePauseTicks == 0) {
                    this.selectedAction = CombatAction.REPOSITION;
                    this.decisionCooldown = 0;
                }

                return;
            }

            CompanionEntity.this.m_21563_().m_24960_(this.combatTarget, 30.0F, 30.0F);

            if (this.decisionCooldown <= 0 && this.meleeStringHitsRemaining <= 0) {
                this.selectedAction = chooseNextAction();
                this.decisionCooldown = DECISION_INTERVAL;

                if (this.selectedAction == CombatAction.MELEE) {
                    beginDynamicMeleeString();
                }
            }
            int volley = CompanionEntity.this.getPersistentData().m_128451_("DMZEncounterChaseVolley");
            if (volley > 0
                    && this.combatTarget != null
                    && this.combatTarget.m_6084_()
                    && CompanionEntity.this.m_9236_().m_46467_() >= CompanionEntity.this.getPersistentData().m_128454_("DMZEncounterChaseNextShot")) {
                if (performCombatModeKiBlast()) {
                    CompanionEntity.this.getPersistentData().m_128405_("DMZEncounterChaseVolley", volley - 1);
                    CompanionEntity.this.getPersistentData().m_128356_(
                            "DMZEncounterChaseNextShot",
                            CompanionEntity.this.m_9236_().m_46467_() + 12L
                    );
                } else CompanionEntity.this.getPersistentData().m_128473_("DMZEncounterChaseVolley");
            }

            tickSelectedAction();
        }

        private void tickTechniqueOnlyMode() {
            if (this.combatTarget == null || !this.combatTarget.m_6084_()) {
                return;
            }

            CompanionEntity.this.m_21563_().m_24960_(this.combatTarget, 30.0F, 30.0F);

            double distance = CompanionEntity.this.m_20270_(this.combatTarget);
            Vec3 direction = CompanionEntity.this.m_20182_().m_82546_(this.combatTarget.m_20182_());
            direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
            if (direction.m_82556_() < 0.01D) direction = CompanionEntity.this.m_20154_().m_82490_(-1.0D);
            direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_).m_82541_();
            Vec3 destination = this.combatTarget.m_20182_().m_82549_(direction.m_82490_(12.0D));

            if (distance < 11.0D || distance > 13.0D) {
                CompanionEntity.this.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.25D);
                if (distance < 9.5D) {
                    Vec3 retreat = direction.m_82490_(0.17D);
                    CompanionEntity.this.m_20256_(CompanionEntity.this.m_20184_().m_82549_(retreat));
                }
            } else CompanionEntity.this.m_21573_().m_26573_();

            this.meleeStringHitsRemaining = 0;
            this.queuedTechniqueId = null;
            this.selectedAction = CombatAction.REPOSITION;
            CompanionEntity.this.faceKiModeTarget(this.combatTarget);

            if (CompanionEntity.this.kiModeReady()
                    && this.decisionCooldown <= 0
                    && CompanionEntity.this.m_142582_(this.combatTarget)) {
                String technique = chooseDynamicRangedKiTechnique();
                if (technique != null && CompanionKiTechniqueHandler.tryUseTechnique(
                        CompanionEntity.this, this.combatTarget, technique)) {
                    CompanionEntity.this.markKiModeTechniqueUsed();
                    this.decisionCooldown = DECISION_INTERVAL;
                } else {
                    this.decisionCooldown = 12;
                }
            }
        }

        private boolean defenseKiReady() {
            if (!CompanionEntity.this.getPersistentData().m_128471_("DMZDefenseCombat")) return true;
            return CompanionEntity.this.m_9236_().m_46467_() >= CompanionEntity.this.getPersistentData().m_128454_("DMZDefenseNextKi");
        }

        private boolean defenseSpecialReady() {
            return this.defenseKiReady() && (!CompanionEntity.this.getPersistentData().m_128471_("DMZDefenseCombat")
                    || CompanionEntity.this.m_9236_().m_46467_() >= CompanionEntity.this.getPersistentData().m_128454_("DMZDefenseNextSpecial"));
        }

        private void markDefenseKiUsed(boolean special) {
            if (!CompanionEntity.this.getPersistentData().m_128471_("DMZDefenseCombat")) return;
            long now = CompanionEntity.this.m_9236_().m_46467_();
            CompanionEntity.this.getPersistentData().m_128356_("DMZDefenseNextKi", now + 200L);
            if (special) CompanionEntity.this.getPersistentData().m_128356_(
                    "DMZDefenseNextSpecial", now + 300L + CompanionEntity.this.f_19796_.m_188503_(201));
        }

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
            if (distanceSqr < CLOSE_RANGE_SQR && previousAction == CombatAction.MELEE) {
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
            if (distanceSqr <= CLOSE_RANGE_SQR) {
                return excluded != CombatAction.FLANK ? CombatAction.FLANK : (excluded != CombatAction.DISENGAGE ? CombatAction.DISENGAGE : CombatAction.MELEE);
            }
            if (distanceSqr >= KI_RANGE_SQR && kiBlastCooldown <= 0 && excluded != CombatAction.KI_BLAST) {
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
                    if (distanceSqr > CLOSE_RANGE_SQR) {
                        if (CompanionEntity.this.m_20072_() || combatTarget.m_20072_()) {
                            tickDynamicCombatSwimPursuit();
                        } else if (CompanionEntity.this.isFlying()) {
                            tickDynamicCombatFlightPursuit();
                        } else {
                            CompanionEntity.this.m_21573_().m_5624_(combatTarget, MELEE_APPROACH_SPEED);
                        }
                    } else {
                        if (!CompanionEntity.this.m_142582_(combatTarget)) {
                            if (CompanionEntity.this.isFlying()) {
                                tickDynamicCombatFlightPursuit();
                            } else {
                                CompanionEntity.this.m_21573_().m_5624_(combatTarget, MELEE_APPROACH_SPEED);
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

                            meleeHitCooldown = MELEE_STRING_MIN_HIT_DELAY + CompanionEntity.this.f_19796_.m_188503_(3);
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
                            kiBlastCooldown = KI_BLAST_COOLDOWN_TICKS;
                            rangedAttackLockout = RANGED_ATTACK_LOCKOUT_TICKS;
                        }
                    }
                    if (usedTechnique) {
                        rangedAttackLockout = RANGED_ATTACK_LOCKOUT_TICKS;
                        suppressNextTechniqueFinisher = true;
                        selectedAction = CombatAction.DISENGAGE;
                        footworkTicks = 0;
                        meleeHitCooldown = POST_TECHNIQUE_MELEE_DELAY_TICKS;
                        decisionCooldown = 0;
                    } else if (firedFallback) {
                        suppressNextTechniqueFinisher = true;
                        selectedAction = CombatAction.DISENGAGE;
                        footworkTicks = 0;
                        meleeHitCooldown = POST_TECHNIQUE_MELEE_DELAY_TICKS;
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
                            kiBlastCooldown = KI_BLAST_COOLDOWN_TICKS;
                            rangedAttackLockout = RANGED_ATTACK_LOCKOUT_TICKS;
                            selectedAction = CombatAction.FLANK;
                            footworkTicks = 0;
                            decisionCooldown = 0;
                        } else {
                            selectedAction = CombatAction.REPOSITION;
                            decisionCooldown = DECISION_INTERVAL;
                        }
                    }
                }
                case FLANK -> {
                    if (footworkTicks <= 0) {
                        footworkTicks = FOOTWORK_MIN_TICKS + CompanionEntity.this.f_19796_.m_188503_(11);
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
                        footworkTicks = DISENGAGE_MIN_TICKS + CompanionEntity.this.f_19796_.m_188503_(32);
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
                            && CompanionEntity.this.f_19796_.m_188501_() < (getPersistentData().m_128471_("DMZDefenseCombat") ? 0.78F : TELEPORT_REPOSITION_CHANCE);
                    if (canTeleport) {
                        boolean teleported = teleportRepositionAroundTarget();
                        if (teleported) {
                            teleportRepositionCooldown = TELEPORT_REPOSITION_COOLDOWN_TICKS;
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
                                CompanionEntity.this.m_21573_().m_5624_(combatTarget, MELEE_APPROACH_SPEED);
                            }
                            return;
                        }
                        teleportRepositionCooldown = TELEPORT_REPOSITION_FAILED_RETRY_TICKS;
                    }
                    if (CompanionEntity.this.m_20072_() || combatTarget.m_20072_()) {
                        tickDynamicCombatSwimPursuit();
                    } else {
                        moveToTargetSide();
                    }
                    decisionCooldown = DECISION_INTERVAL;
                }
            }
        }

        private void beginDynamicMeleeString() {
            meleeStringHitsRemaining = MELEE_STRING_MIN_HITS + CompanionEntity.this.f_19796_.m_188503_(3);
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
                    && CompanionEntity.this.f_19796_.m_188501_() < MELEE_STRING_TECHNIQUE_FINISHER_CHANCE) {
                String techniqueId = chooseDynamicComboTechnique();
                if (techniqueId != null) {
                    queuedTechniqueId = techniqueId;
                    selectedAction = CombatAction.TECHNIQUE;
                    decisionCooldown = TECHNIQUE_ACTION_COMMIT_TICKS;
                    return;
                }
            }

            if (kiBlastCooldown <= 0
                    && rangedAttackLockout <= 0
                    && combatTarget != null
                    && combatTarget.m_6084_()
                    && !combatTarget.m_213877_()
                    && CompanionEntity.this.m_142582_(combatTarget)
                    && CompanionEntity.this.f_19796_.m_188501_() < MELEE_STRING_BASIC_KI_FALLBACK_CHANCE) {
                selectedAction = CombatAction.KI_BLAST;
                decisionCooldown = DECISION_INTERVAL;
                return;
            }

            decisionCooldown = 0;
        }

        private boolean tryQueueDefensiveUtilityTechnique() {
            if (!defenseSpecialReady()) return false;
            if (combatTarget == null || !combatTarget.m_6084_() || combatTarget.m_213877_()) return false;
            if (m_20280_(combatTarget) > SOLAR_FLARE_MAX_DISTANCE_SQR) return false;
            float maxHealth = m_21233_();
            if (maxHealth <= 0.0F || m_21223_() / maxHealth > SOLAR_FLARE_HEALTH_THRESHOLD) return false;
            if (CompanionEntity.this.f_19796_.m_188501_() >= SOLAR_FLARE_USE_CHANCE) return false;

            CompanionTechniqueCatalog.Entry solarFlare = CompanionTechniqueCatalog.findTechnique(SOLAR_FLARE_TECHNIQUE_ID);
            if (solarFlare == null || solarFlare.requiresTarget() || solarFlare.resourceType() != CompanionTechniqueCatalog.ResourceType.KI) return false;
            if (!getCompanionStats().hasKiTechnique(SOLAR_FLARE_TECHNIQUE_ID)) return false;
            if (CompanionKiTechniqueHandler.getRemainingCooldownTicks(CompanionEntity.this, SOLAR_FLARE_TECHNIQUE_ID) > 0L) return false;

            float kiCost = CompanionKiTechniqueHandler.getTechniqueKiCost(CompanionEntity.this, SOLAR_FLARE_TECHNIQUE_ID);
            if (kiCost <= 0.0F || !getCompanionResources().hasEnergy(kiCost)) return false;

            queuedTechniqueId = SOLAR_FLARE_TECHNIQUE_ID;
            selectedAction = CombatAction.TECHNIQUE;
            decisionCooldown = TECHNIQUE_ACTION_COMMIT_TICKS;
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
                selectedType = CompanionEntity.this.f_19796_.m_188501_() < STRIKE_FINISHER_SELECTION_CHANCE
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

        private void moveToCloseTargetSide() {
            if (this.combatTarget == null) return;

            if (!m_20072_() && !this.combatTarget.m_20072_()) {
                Vec3 toTarget = this.combatTarget.m_20182_().m_82546_(m_20182_());
                Vec3 horizontal = new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_);
                if (horizontal.m_82556_() < 0.001) {
                    horizontal = new Vec3(0.0, 0.0, 1.0);
                }
                horizontal = horizontal.m_82541_();
                // Elige al azar uno de los dos flancos del target.
                Vec3 side = f_19796_.m_188499_()
                        ? new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_)
                        : new Vec3(horizontal.f_82481_, 0.0, -horizontal.f_82479_);
                Vec3 destination = this.combatTarget.m_20182_().m_82549_(side.m_82490_(1.75));
                m_21573_().m_26519_(destination.f_82479_, m_20186_(), destination.f_82481_, MOVE_SPEED);
                return;
            }
            tickDynamicCombatSwimPursuit();
        }

        private boolean performCombatModeMeleeHit() {
            if (this.combatTarget == null || !this.combatTarget.m_6084_()) return false;

            CompanionResources resources = getCompanionResources();
            double calculatedStaminaCost = getCompanionStats().getStaminaPerHit(getCompanionCharacter());
            float staminaCost = calculatedStaminaCost >= Float.MAX_VALUE ? Float.MAX_VALUE
                    : (float) Math.max(0.0, calculatedStaminaCost);
            if (!resources.tryConsumeStamina(staminaCost)) return false;

            syncCompanionResources();
            m_6674_(InteractionHand.MAIN_HAND);
            int dynamicAttackType = 1 + f_19796_.m_188503_(3);
            f_19804_.m_135381_(ATTACK_ANIMATION_TYPE, dynamicAttackType);
            f_19804_.m_135381_(ATTACK_ANIMATION_SEQUENCE, f_19804_.m_135370_(ATTACK_ANIMATION_SEQUENCE) + 1);

            // Modificadores temporales: ajustan el daño base al de las stats del compañero
            // y aplican el multiplicador pasivo; se retiran tras el golpe.
            AttributeInstance attackDamage = m_21051_(Attributes.f_22281_);
            AttributeModifier companionMeleeDamageModifier = null;
            if (attackDamage != null) {
                double companionMeleeDamage = getCompanionStats().getMeleeDamage(getCompanionCharacter());
                double companionDamageAdjustment = companionMeleeDamage - attackDamage.m_22135_();
                if (Math.abs(companionDamageAdjustment) > 1e-06) {
                    companionMeleeDamageModifier = new AttributeModifier("dmz_companions_combat_mode_melee_damage",
                            companionDamageAdjustment, AttributeModifier.Operation.ADDITION);
                    attackDamage.m_22118_(companionMeleeDamageModifier);
                }
            }
            double unversedMultiplier = CompanionClassPassives.getUnversedMeleeMultiplier(CompanionEntity.this);
            AttributeModifier unversedModifier = null;
            if (attackDamage != null && unversedMultiplier > 1.0) {
                unversedModifier = new AttributeModifier("dmz_companions_unversed_melee", unversedMultiplier - 1.0,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                attackDamage.m_22118_(unversedModifier);
            }

            boolean hit;
            try {
                hit = m_7327_(this.combatTarget);
            } finally {
                if (attackDamage != null && companionMeleeDamageModifier != null) {
                    attackDamage.m_22130_(companionMeleeDamageModifier);
                }
                if (attackDamage != null && unversedModifier != null) {
                    attackDamage.m_22130_(unversedModifier);
                }
            }

            if (hit) {
                this.postTeleportRecoveryTicks = 0;
                CompanionClassPassives.onSuccessfulMeleeHit(CompanionEntity.this);
                playDynamicCombatImpactSound();
                spawnDynamicCombatPunchImpactParticle();
            }
            return true;
        }

        private void spawnDynamicCombatPunchImpactParticle() {
            if (m_9236_() instanceof ServerLevel serverLevel && this.combatTarget != null) {
                double x = this.combatTarget.m_20185_();
                double y = this.combatTarget.m_20186_() + this.combatTarget.m_20206_() * 0.6;
                double z = this.combatTarget.m_20189_();
                serverLevel.m_8767_(MainParticles.PUNCH_PARTICLE.get(), x, y, z, 0, 1.0, 1.0, 1.0, 1.0);
            }
        }

        private void playDynamicCombatImpactSound() {
            switch (f_19796_.m_188503_(6)) {
                case 0:
                    m_5496_(MainSounds.GOLPE1.get(), 1.0f, 1.0f);
                    break;
                case 1:
                    m_5496_(MainSounds.GOLPE2.get(), 1.0f, 1.0f);
                    break;
                case 2:
                    m_5496_(MainSounds.GOLPE3.get(), 1.0f, 1.0f);
                    break;
                case 3:
                    m_5496_(MainSounds.GOLPE4.get(), 1.0f, 1.0f);
                    break;
                case 4:
                    m_5496_(MainSounds.GOLPE5.get(), 1.0f, 1.0f);
                    break;
                default:
                    m_5496_(MainSounds.GOLPE6.get(), 1.0f, 1.0f);
                    break;
            }
        }

        private boolean performCombatModeKiBlast() {
            if (!defenseKiReady()) return false;

            if (this.combatTarget == null || !this.combatTarget.m_6084_() || this.combatTarget.m_213877_()
                    || !m_142582_(this.combatTarget) || m_9236_().f_46443_) {
                return false;
            }

            CompanionResources resources = getCompanionResources();
            double calculatedKiDamage = getCompanionStats().getKiDamage(getCompanionCharacter());
            if (!Double.isFinite(calculatedKiDamage)) {
                calculatedKiDamage = 1.0;
            }
            calculatedKiDamage = Math.max(1.0, calculatedKiDamage);
            float kiCost = KI_BLAST_MIN_COST;
            if (!resources.tryConsumeEnergy(kiCost)) return false;

            float kiDamage = calculatedKiDamage >= Float.MAX_VALUE ? Float.MAX_VALUE : (float) calculatedKiDamage;
            Vec3 spawnPosition = m_146892_();
            Vec3 targetPosition = this.combatTarget.m_146892_();
            Vec3 direction = targetPosition.m_82546_(spawnPosition);
            if (direction.m_82556_() <= 1e-06) {
                // Se devuelve el ki si no hay dirección de disparo.
                resources.addEnergy(kiCost);
                return false;
            }
            direction = direction.m_82541_();

            KiBlastEntity blast = new KiBlastEntity(m_9236_(), CompanionEntity.this);
            blast.m_5602_(CompanionEntity.this);
            blast.setBlockDestructionEnabled(false);
            blast.setKiType(0);
            blast.setKiRenderType(0);
            blast.setSize(KI_BLAST_SIZE);
            blast.setKiSpeed(KI_BLAST_SPEED);
            blast.setKiDamage(kiDamage);
            blast.setColors(5219327, 14217727, 16777215);
            blast.setCastTime(0);
            blast.setMaxLife(KI_BLAST_MAX_LIFE_TICKS);
            blast.setTechniqueId("");
            blast.setArmorPenetration(0);
            blast.setHeal(false);
            blast.setHomingTarget(this.combatTarget.m_19879_());
            blast.setFiring(true);

            Vec3 projectileSpawn = spawnPosition.m_82549_(direction.m_82490_(0.5));
            blast.m_6034_(projectileSpawn.f_82479_, projectileSpawn.f_82480_ - 0.2, projectileSpawn.f_82481_);
            blast.m_20256_(direction.m_82490_(1.5));
            blast.m_146922_(m_146908_());
            blast.m_146926_(m_146909_());
            blast.playInitialSound(MainSounds.KIBLAST_ATTACK.get());

            boolean spawned = m_9236_().m_7967_(blast);
            if (!spawned) {
                resources.addEnergy(kiCost);
                return false;
            }
            syncCompanionResources();
            markDefenseKiUsed(false);
            return true;
        }

        private boolean targetNeedsDynamicFlight() {
            if (this.combatTarget == null) {
                this.combatAirborneTicks = 0;
                return false;
            }
            boolean airborneTarget = !this.combatTarget.m_20096_() && !this.combatTarget.m_20072_();
            if (airborneTarget && (this.combatTarget.m_20186_() > m_20186_() + 1.5 || isFlying())) {
                this.combatAirborneTicks = Math.min(FLIGHT_AIRBORNE_TICKS, this.combatAirborneTicks + 1);
            } else {
                this.combatAirborneTicks = 0;
            }
            return this.combatAirborneTicks >= FLIGHT_AIRBORNE_TICKS && airborneTarget;
        }

        private void updateDynamicCombatFlightState() {
            if (this.combatTarget != null && (m_20072_() || this.combatTarget.m_20072_())) {
                tickDynamicCombatSwimPursuit();
                return;
            }
            m_20282_(false);
            if (targetNeedsDynamicFlight()) {
                m_21573_().m_26573_();
                setFlying(true);
                setFastFlying(false);
                fastFlightTicks = 0;
                m_20242_(true);
                f_19789_ = 0.0f;
                tickDynamicCombatFlightPursuit();
                return;
            }
            if (isFlying() || m_20068_()) stopDynamicCombatFlight();
        }

        private void tickDynamicCombatSwimPursuit() {
            if (this.combatTarget == null) return;

            m_21573_().m_26573_();
            setFlying(false);
            setFastFlying(false);
            fastFlightTicks = 0;
            m_20242_(false);
            m_20282_(true);
            f_19789_ = 0.0f;

            Vec3 targetPoint = new Vec3(
                    this.combatTarget.m_20185_(),
                    this.combatTarget.m_20186_() + this.combatTarget.m_20206_() * 0.45,
                    this.combatTarget.m_20189_()
            );
            Vec3 toTarget = targetPoint.m_82546_(m_20182_());
            if (toTarget.m_82556_() < 0.001) {
                m_20256_(Vec3.f_82478_);
                f_19864_ = true;
                return;
            }

            double distance = toTarget.m_82553_();
            double speed = distance > 8.0 ? 0.68 : 0.46;
            Vec3 desiredVelocity = toTarget.m_82541_().m_82490_(speed);
            Vec3 currentVelocity = m_20184_();
            Vec3 newVelocity = currentVelocity.m_82549_(desiredVelocity.m_82546_(currentVelocity).m_82490_(0.45));

            m_20256_(newVelocity);
            f_19864_ = true;
        }

        private void tickDynamicCombatFlightPursuit() {
            if (this.combatTarget == null) return;

            m_21573_().m_26573_();
            m_20282_(false);
            setFlying(true);
            setFastFlying(false);
            fastFlightTicks = 0;
            m_20242_(true);
            f_19789_ = 0.0f;

            Vec3 targetPoint = new Vec3(
                    this.combatTarget.m_20185_(),
                    this.combatTarget.m_20186_() + this.combatTarget.m_20206_() * 0.45,
                    this.combatTarget.m_20189_()
            );
            Vec3 toTarget = targetPoint.m_82546_(m_20182_());
            if (toTarget.m_82556_() < 0.001) {
                m_20256_(Vec3.f_82478_);
                return;
            }

            Vec3 desiredVelocity = toTarget.m_82541_().m_82490_(FLIGHT_SPEED);
            Vec3 currentVelocity = m_20184_();
            Vec3 newVelocity = new Vec3(
                    Mth.m_14139_(FLIGHT_ACCELERATION, currentVelocity.f_82479_, desiredVelocity.f_82479_),
                    Mth.m_14139_(FLIGHT_ACCELERATION, currentVelocity.f_82480_, desiredVelocity.f_82480_),
                    Mth.m_14139_(FLIGHT_ACCELERATION, currentVelocity.f_82481_, desiredVelocity.f_82481_)
            );

            m_20256_(newVelocity);
            f_19864_ = true;
        }

        private void stopDynamicCombatFlight() {
            this.combatAirborneTicks = 0;
            clearResidualCombatMovement();
        }

        private boolean teleportRepositionAroundTarget() {
            if (!isActiveSparCombatTarget(this.combatTarget)) return false;

            Vec3 targetPos = this.combatTarget.m_20182_();
            Vec3 selfPos = m_20182_();

            Vec3 outward = selfPos.m_82546_(targetPos);
            outward = new Vec3(outward.f_82479_, 0.0, outward.f_82481_);
            if (outward.m_82556_() < 0.01) {
                outward = new Vec3(1.0, 0.0, 0.0);
            }
            outward = outward.m_82541_();

            // Gira la dirección de alejamiento 45° hacia un flanco al azar.
            double flankSign = f_19796_.m_188499_() ? 1.0 : -1.0;
            double angle = flankSign * (Math.PI / 4.0);
            double cosAngle = Math.cos(angle);
            double sinAngle = Math.sin(angle);
            Vec3 flankDirection = new Vec3(
                    outward.f_82479_ * cosAngle - outward.f_82481_ * sinAngle,
                    0.0,
                    outward.f_82479_ * sinAngle + outward.f_82481_ * cosAngle
            );

            double distance = 7.0 + f_19796_.m_188500_() * 3.0;
            Vec3 preferredDestination = targetPos.m_82549_(flankDirection.m_82490_(distance));

            Vec3 destination = new Vec3(
                    preferredDestination.f_82479_,
                    this.combatTarget.m_20186_() + this.combatTarget.m_20206_() * 0.35,
                    preferredDestination.f_82481_
            );

            m_21573_().m_26573_();
            m_20256_(Vec3.f_82478_);

            destination = findDynamicTeleportPosition(destination);
            if (destination == null) return false;

            if (m_9236_() instanceof ServerLevel serverLevel) {
                double particleY = m_20186_() + m_20206_() * 0.5;
                serverLevel.m_8767_(ParticleTypes.f_123789_, m_20185_(), particleY, m_20189_(), 24, 0.3, 0.55, 0.3, 0.08);
                serverLevel.m_8767_(ParticleTypes.f_123759_, m_20185_(), particleY, m_20189_(), 10, 0.2, 0.4, 0.2, 0.03);
                serverLevel.m_8767_(MainParticles.KI_FLASH.get(), m_20185_(), particleY, m_20189_(), 1, 0, 0, 0, 0);
            }

            m_6034_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            m_20256_(Vec3.f_82478_);

            if (m_9236_() instanceof ServerLevel serverLevel) {
                double particleY = m_20186_() + m_20206_() * 0.5;
                serverLevel.m_8767_(ParticleTypes.f_123789_, m_20185_(), particleY, m_20189_(), 24, 0.3, 0.55, 0.3, 0.08);
                serverLevel.m_8767_(ParticleTypes.f_123759_, m_20185_(), particleY, m_20189_(), 10, 0.2, 0.4, 0.2, 0.03);
                serverLevel.m_8767_(MainParticles.KI_FLASH.get(), m_20185_(), particleY, m_20189_(), 1, 0, 0, 0, 0);
            }

            m_21563_().m_24960_(this.combatTarget, 30.0f, 30.0f);
            m_5496_(MainSounds.TP_SHORT.get(), 1.0f, 1.0f);
            return true;
        }

        // Busca en una rejilla de desplazamientos alrededor del destino un hueco sin colisiones.
        private Vec3 findDynamicTeleportPosition(Vec3 preferredDestination) {
            double[] offsets = {0.0, 0.75, -0.75, 1.5, -1.5, 2.25, -2.25};

            for (double offsetX : offsets) {
                for (double offsetZ : offsets) {
                    Vec3 candidate = new Vec3(
                            preferredDestination.f_82479_ + offsetX,
                            preferredDestination.f_82480_,
                            preferredDestination.f_82481_ + offsetZ
                    );
                    double dx = candidate.f_82479_ - m_20185_();
                    double dy = candidate.f_82480_ - m_20186_();
                    double dz = candidate.f_82481_ - m_20189_();
                    AABB destinationBox = m_20191_().m_82386_(dx, dy, dz);
                    if (m_9236_().m_45756_(CompanionEntity.this, destinationBox)) return candidate;
                }
            }
            return null;
        }

        private void tickOrbitFootwork() {
            if (this.combatTarget == null) return;

            Vec3 radial = m_20182_().m_82546_(this.combatTarget.m_20182_());
            radial = new Vec3(radial.f_82479_, 0.0, radial.f_82481_);
            if (radial.m_82556_() < 0.001) radial = new Vec3(1.0, 0.0, 0.0);
            radial = radial.m_82541_();
            Vec3 tangent = new Vec3(-radial.f_82481_ * this.footworkDirection, 0.0, radial.f_82479_ * this.footworkDirection);
            Vec3 targetPos = this.combatTarget.m_20182_()
                    .m_82549_(radial.m_82490_(ORBIT_DISTANCE))
                    .m_82549_(tangent.m_82490_(2.2));

            if (isFlying()) {
                m_21573_().m_26573_();
                Vec3 flightStep = tangent.m_82490_(0.16).m_82549_(radial.m_82490_(0.015));
                Vec3 vel = m_20184_();
                m_20334_(flightStep.f_82479_, vel.f_82480_ * 0.65, flightStep.f_82481_);
                f_19812_ = true;
            } else {
                m_21573_().m_26519_(targetPos.f_82479_, m_20186_(), targetPos.f_82481_, 1.45);
            }
            m_21563_().m_24960_(this.combatTarget, 30.0f, 30.0f);
        }

        private void tickDisengageFootwork() {
            if (combatTarget == null) return;

            Vec3 away = CompanionEntity.this.m_20182_().m_82546_(combatTarget.m_20182_());
            away = new Vec3(away.f_82479_, 0.0, away.f_82481_);
            if (away.m_82556_() < 0.001) {
                away = new Vec3(1.0, 0.0, 0.0);
            }
            away = away.m_82541_();
            // Sidestep perpendicular to the retreat direction, alternating sides by footworkDirection.
            Vec3 side = new Vec3(-away.f_82481_ * footworkDirection, 0.0, away.f_82479_ * footworkDirection);
            Vec3 destination = combatTarget.m_20182_().m_82549_(away.m_82490_(DISENGAGE_DISTANCE)).m_82549_(side.m_82490_(1.6));

            if (CompanionEntity.this.isFlying()) {
                CompanionEntity.this.m_21573_().m_26573_();
                Vec3 flightStep = away.m_82490_(0.15).m_82549_(side.m_82490_(0.09));
                Vec3 current = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(flightStep.f_82479_, current.f_82480_ * 0.65, flightStep.f_82481_);
                CompanionEntity.this.f_19812_ = true;
            } else {
                CompanionEntity.this.m_21573_().m_26519_(destination.f_82479_, CompanionEntity.this.m_20186_(), destination.f_82481_, 1.55);
            }
            CompanionEntity.this.m_21563_().m_24960_(combatTarget, 30.0F, 30.0F);
        }

        private void moveAwayFromTarget() {
            Vec3 away = CompanionEntity.this.m_20182_().m_82546_(combatTarget.m_20182_());
            away = new Vec3(away.f_82479_, 0.0, away.f_82481_);
            if (away.m_82556_() < 0.001) {
                away = new Vec3(1.0, 0.0, 0.0);
            }
            Vec3 destination = CompanionEntity.this.m_20182_().m_82549_(away.m_82541_().m_82490_(4.0));
            CompanionEntity.this.m_21573_().m_26519_(destination.f_82479_, CompanionEntity.this.m_20186_(), destination.f_82481_, MOVE_SPEED);
        }

        private void moveToTargetSide() {
            Vec3 toTarget = combatTarget.m_20182_().m_82546_(CompanionEntity.this.m_20182_());
            Vec3 horizontal = new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_);
            if (horizontal.m_82556_() < 0.001) {
                horizontal = new Vec3(0.0, 0.0, 1.0);
            }
            horizontal = horizontal.m_82541_();
            Vec3 side = CompanionEntity.this.f_19796_.m_188499_()
                    ? new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_)
                    : new Vec3(horizontal.f_82481_, 0.0, -horizontal.f_82479_);
            Vec3 destination = combatTarget.m_20182_().m_82549_(side.m_82490_(5.0));
            CompanionEntity.this.m_21573_().m_26519_(destination.f_82479_, CompanionEntity.this.m_20186_(), destination.f_82481_, MOVE_SPEED);
        }
    }

    private class CompanionHomeStorageGoal extends Goal {
        private BlockPos targetStorage;
        private BlockPos targetStandPos;
        private int         pathRetryTicks = 0;
        private long nextAttemptGameTime = 0L;

        private CompanionHomeStorageGoal() {
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (!(CompanionEntity.this.m_9236_() instanceof ServerLevel serverLevel)) return false;
            if (CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")) return false;
            if (!CompanionEntity.this.shouldDepositIntoHomeStorage()) return false;
            if (serverLevel.m_46467_() < nextAttemptGameTime) return false;

            if (!CompanionEntity.this.isWithinHomeStorageRange(CompanionEntity.this.homeStoragePos)) {
                CompanionEntity.this.notifyOwner(" cannot use Home Storage because it is outside the 32-block Home radius.");
                CompanionEntity.this.clearHomeStorage();
                return false;
            }
            if (CompanionEntity.this.findItemHandler(serverLevel, CompanionEntity.this.homeStoragePos) == null) {
                CompanionEntity.this.notifyOwner(" lost access to their assigned Home Storage.");
                CompanionEntity.this.clearHomeStorage();
                return false;
            }

            targetStorage = CompanionEntity.this.homeStoragePos.m_7949_();
            return true;
        }

        @Override
        public boolean m_8045_() {
            return targetStorage != null
                    && CompanionEntity.this.isFarming()
                    && CompanionEntity.this.shouldDepositIntoHomeStorage();
        }

        @Override
        public void m_8056_() {
            pathRetryTicks = 0;
            tryMoveTowardStorage();
        }

        @Override
        public void m_8037_() {
            if (!(CompanionEntity.this.m_9236_() instanceof ServerLevel  serverLevel) || targetStorage == null) return;

            CompanionEntity.this.m_21563_().m_24946_(
                    targetStorage.m_123341_() + 0.5,
                    targetStorage.m_123342_() + 0.5,
                    targetStorage.m_123343_() + 0.5);

            double distanceSqr = CompanionEntity.this.m_20275_(
                    targetStorage.m_123341_() + 0.5,
                    targetStorage.m_123342_() + 0.5,
                    targetStorage.m_123343_() + 0.5
            );

            if (distanceSqr <= HOME_STORAGE_INTERACT_DISTANCE_SQR) {
                CompanionEntity.this.m_21573_().m_26573_();
                int moved = CompanionEntity.this.depositGeneralInventoryIntoHomeStorage(serverLevel);

                if (moved < 0) {
                    CompanionEntity.this.notifyOwner(" lost access to their assigned Home Storage.");
                    CompanionEntity.this.clearHomeStorage();
                } else if (moved == 0) {
                    nextAttemptGameTime = serverLevel.m_46467_() + 100;
                    if (!CompanionEntity.this.canStoreHarvest(List.of(new ItemStack(Items.f_42405_, 1)))) {
                        CompanionEntity.this.setFarming(false);
                        CompanionEntity.this.notifyOwner(" stopped farming because Home Storage is full.");
                    }
                } else {
                    nextAttemptGameTime = serverLevel.m_46467_() + 20;
                }

                targetStorage = null;
                targetStandPos = null;
                return;
            }

            if (pathRetryTicks > 0) pathRetryTicks--;
            if (CompanionEntity.this.m_21573_().m_26571_() || pathRetryTicks <= 0) {
                tryMoveTowardStorage();
                pathRetryTicks = 20;
            }
        }

        @Override
        public void m_8041_() {
            targetStorage  = null;
            targetStandPos = null;
            pathRetryTicks = 0;
            CompanionEntity.this.m_21573_().m_26573_();
        }

        private void tryMoveTowardStorage() {
            if (targetStorage == null) return;

            BlockPos[] candidates = new BlockPos[] {
                    targetStorage.m_122012_(),
                    targetStorage.m_122019_(),
                    targetStorage.m_122029_(),
                    targetStorage.m_122024_(),
                    targetStorage.m_122012_().m_122029_(),
                    targetStorage.m_122012_().m_122024_(),
                    targetStorage.m_122019_().m_122029_(),
                    targetStorage.m_122019_().m_122024_()
            };
            Arrays.sort(candidates, Comparator.comparingDouble(pos -> CompanionEntity.this.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5)));

            for (BlockPos candidate : candidates) {
                if (!isUsableStandPosition(candidate)) continue;
                boolean started = CompanionEntity.this.m_21573_().m_26519_(candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5, HOME_STORAGE_MOVE_SPEED);
                if (started) {
                    targetStandPos = candidate.m_7949_();
                    return;
                }
            }

            CompanionEntity.this.m_21573_().m_26519_(targetStorage.m_123341_() + 0.5,
                    targetStorage.m_123342_(), targetStorage.m_123343_() + 0.5,
                    HOME_STORAGE_MOVE_SPEED);
        }

        private boolean isUsableStandPosition(BlockPos pos) {
            Level level = CompanionEntity.this.m_9236_();
            BlockState feetState = level.m_8055_(pos);
            BlockState headState = level.m_8055_(pos.m_7494_());
            BlockState floorState = level.m_8055_(pos.m_7495_());
            boolean feetClear = feetState.m_60812_(level, pos).m_83281_();
            boolean headClear = headState.m_60812_(level, pos.m_7494_()).m_83281_();
            boolean hasFloor  = !floorState.m_60812_(level, pos.m_7495_()).m_83281_();
            return feetClear && headClear && hasFloor;
        }
    }

    private class CompanionFarmGoal extends Goal {
        private BlockPos targetCrop;
        private BlockPos targetStandPos;
        private long nextSearchGameTime = 0L;
        private int pathRetryTicks = 0;
        private int horizontalSearchCursor = 0;

        private CompanionFarmGoal() {
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        private boolean farmingStateAllowsWork() {
            return CompanionEntity.this.isFarming()
                    && CompanionEntity.this.hasFarmWorkOrigin
                    && !CompanionEntity.this.calledToOwner
                    && !CompanionEntity.this.shouldDepositIntoHomeStorage()
                    && !CompanionEntity.this.isMeditating()
                    && !CompanionEntity.this.isCompanionDead()
                    && !CompanionEntity.this.isBasicCombatEnabled()
                    && !CompanionEntity.this.isCombatModeEnabled();
        }

        @Override
        public boolean m_8036_() {
            if (!farmingStateAllowsWork()) {
                return false;
            }
            long gameTime = CompanionEntity.this.m_9236_().m_46467_();
            if (gameTime < nextSearchGameTime) {
                return false;
            }
            nextSearchGameTime = gameTime + 1L;
            targetCrop = findNearestMatureCrop();
            targetStandPos = null;
            return targetCrop != null;
        }

        @Override
        public boolean m_8045_() {
            if (!farmingStateAllowsWork() || targetCrop == null) return false;
            BlockState state = CompanionEntity.this.m_9236_().m_8055_(targetCrop);
            return isMatureSupportedCrop(state);
        }

        @Override
        public void m_8056_() {
            pathRetryTicks = 0;
            tryMoveTowardTarget();
        }

        @Override
        public void m_8037_() {
            if (targetCrop == null) {
                return;
            }

            BlockState state = CompanionEntity.this.m_9236_().m_8055_(targetCrop);
            if (!isMatureSupportedCrop(state)) {
                targetCrop = null;
                targetStandPos = null;
                return;
            }

            CompanionEntity.this.m_21563_().m_24946_(targetCrop.m_123341_() + 0.5, targetCrop.m_123342_() + 0.5, targetCrop.m_123343_() + 0.5);

            double distanceSqr = CompanionEntity.this.m_20275_(targetCrop.m_123341_() + 0.5, targetCrop.m_123342_() + 0.5, targetCrop.m_123343_() + 0.5);
            if (distanceSqr <= FARM_HARVEST_DISTANCE_SQR) {
                harvestAndReplant();
                return;
            }

            if (pathRetryTicks > 0) {
                pathRetryTicks--;
            }
            if (CompanionEntity.this.m_21573_().m_26571_() || pathRetryTicks <= 0) {
                tryMoveTowardTarget();
                pathRetryTicks = 20;
            }
        }

        @Override
        public void m_8041_() {
            targetCrop = null;
            targetStandPos = null;
            pathRetryTicks = 0;
            CompanionEntity.this.m_21573_().m_26573_();
        }

        private void tryMoveTowardTarget() {
            if (targetCrop == null) return;

            BlockPos[] candidates = new BlockPos[] {
                    targetCrop.m_122012_(),
                    targetCrop.m_122019_(),
                    targetCrop.m_122029_(),
                    targetCrop.m_122024_(),
                    targetCrop.m_122012_().m_122029_(),
                    targetCrop.m_122012_().m_122024_(),
                    targetCrop.m_122019_().m_122029_(),
                    targetCrop.m_122019_().m_122024_()
            };
            Arrays.sort(candidates, Comparator.comparingDouble(pos -> CompanionEntity.this.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5)));

            for (BlockPos candidate : candidates) {
                if (!isUsableFarmStandPosition(candidate)) continue;
                boolean started = CompanionEntity.this.m_21573_().m_26519_(candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5, FARM_MOVE_SPEED);
                if (started) {
                    targetStandPos = candidate.m_7949_();
                    return;
                }
            }

            CompanionEntity.this.m_21573_().m_26519_(targetCrop.m_123341_() + 0.5, targetCrop.m_123342_(), targetCrop.m_123343_() + 0.5, FARM_MOVE_SPEED);
        }

        private boolean isUsableFarmStandPosition(BlockPos pos) {
            Level level = CompanionEntity.this.m_9236_();
            BlockState feetState = level.m_8055_(pos);
            BlockState headState = level.m_8055_(pos.m_7494_());
            BlockState floorState = level.m_8055_(pos.m_7495_());

            boolean feetClear = feetState.m_60812_(level, pos).m_83281_();
            boolean headClear = headState.m_60812_(level, pos.m_7494_()).m_83281_();
            boolean hasFloor = !floorState.m_60812_(level, pos.m_7495_()).m_83281_();

            return feetClear && headClear && hasFloor;
        }

        private BlockPos findNearestMatureCrop() {
            if (!CompanionEntity.this.hasFarmWorkOrigin || FARM_HORIZONTAL_SEARCH_OFFSETS.isEmpty()) return null;

            BlockPos workOrigin = BlockPos.m_274561_(CompanionEntity.this.farmWorkOriginX, CompanionEntity.this.farmWorkOriginY, CompanionEntity.this.farmWorkOriginZ);
            // Continue from where the previous search stopped, checking at most 256 columns per search.
            for (int checkedHorizontal = 0; checkedHorizontal < FARM_HORIZONTAL_SEARCH_BUDGET_PER_TICK; checkedHorizontal++) {
                if (horizontalSearchCursor >= FARM_HORIZONTAL_SEARCH_OFFSETS.size()) {
                    horizontalSearchCursor = 0;
                }
                BlockPos horizontalOffset = FARM_HORIZONTAL_SEARCH_OFFSETS.get(horizontalSearchCursor++);
                for (int dy = -FARM_VERTICAL_SEARCH; dy <= FARM_VERTICAL_SEARCH; dy++) {
                    BlockPos pos = workOrigin.m_7918_(horizontalOffset.m_123341_(), dy, horizontalOffset.m_123343_());
                    BlockState state = CompanionEntity.this.m_9236_().m_8055_(pos);
                    if (isMatureSupportedCrop(state)) {
                        horizontalSearchCursor = 0;
                        return pos.m_7949_();
                    }
                }
            }
            return null;
        }

        private boolean isMatureSupportedCrop(BlockState state) {
            if (!(state.m_60734_() instanceof CropBlock cropBlock)) return false;
            Block block = state.m_60734_();
            if (block != Blocks.f_50092_
                    && block != Blocks.f_50249_
                    && block != Blocks.f_50250_
                    && block != Blocks.f_50444_) return false;
            return cropBlock.m_52307_(state);
        }

        private Item getReplantItem(BlockState state) {
            Block block = state.m_60734_();
            if (block == Blocks.f_50092_) return Items.f_42404_;
            if (block == Blocks.f_50249_) return Items.f_42619_;
            if (block == Blocks.f_50250_) return Items.f_42620_;
            if (block == Blocks.f_50444_) return Items.f_42733_;
            return Items.f_41852_;
        }

        private void harvestAndReplant() {
            if (!(CompanionEntity.this.m_9236_() instanceof ServerLevel serverLevel) || targetCrop == null) return;

            BlockState state = serverLevel.m_8055_(targetCrop);
            if (!isMatureSupportedCrop(state) || !(state.m_60734_() instanceof CropBlock cropBlock)) {
                targetCrop = null;
                targetStandPos = null;
                return;
            }

            List<ItemStack> drops = Block.m_49874_(state, serverLevel, targetCrop, serverLevel.m_7702_(targetCrop), CompanionEntity.this, ItemStack.f_41583_);
            Item replantItem = getReplantItem(state);
            if (replantItem == Items.f_41852_) {
                targetCrop = null;
                targetStandPos = null;
                return;
            }

            // Prefer taking the replant item from the drops; fall back to the companion's inventory.
            boolean replantFromDrops = CompanionEntity.this.removeReplantItemFromDrops(drops, replantItem);
            int replantInventorySlot = -1;
            if (!replantFromDrops) {
                replantInventorySlot = CompanionEntity.this.findReplantItemSlot(replantItem);
                if (replantInventorySlot < 0) {
                    targetCrop = null;
                    targetStandPos = null;
                    return;
                }
            }

            if (!CompanionEntity.this.canStoreHarvest(drops)) {
                CompanionEntity.this.setFarming(false);
                CompanionEntity.this.notifyOwner(" stopped farming because their inventory is full.");
                targetCrop = null;
                targetStandPos = null;
                return;
            }

            if (!replantFromDrops) {
                CompanionEntity.this.consumeReplantItemFromInventory(replantInventorySlot);
            }

            serverLevel.m_46796_(2001, targetCrop, Block.m_49956_(state));
            serverLevel.m_7731_(targetCrop, cropBlock.m_52289_(0), 3);

            CompanionEntity.this.storeHarvest(drops);
            CompanionEntity.this.companionInventory.m_6596_();

            targetCrop = null;
            targetStandPos = null;
            nextSearchGameTime = serverLevel.m_46467_() + 5L;
        }
    }

    private class CompanionWanderGoal extends RandomStrollGoal {
        private static final double WANDER_SPEED = 0.75;
        private static final double HOME_RETURN_SPEED = 1.0;

        private CompanionWanderGoal() {
            super(CompanionEntity.this, WANDER_SPEED, 40);
        }

        @Override
        public boolean m_8036_() {
            if (CompanionEntity.this.m_21573_() instanceof GroundPathNavigation groundNavigation) {
                // Let the companion open and pass through doors while wandering.
                groundNavigation.m_26477_(true);
                groundNavigation.m_148214_(true);
            }
            if (CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")
                    || CompanionEntity.this.isCombatModeEnabled()
                    || CompanionEntity.this.isFarming()
                    || !CompanionEntity.this.isWandering() || !CompanionEntity.this.hasHome()) {
                return false;
            }
            if (CompanionEntity.this.distanceToHomeSqr() > 1024.0) {
                CompanionEntity.this.m_21573_().m_26519_(CompanionEntity.this.homeX, CompanionEntity.this.homeY, CompanionEntity.this.homeZ, HOME_RETURN_SPEED);
                return false;
            }
            return super.m_8036_();
        }

        @Override
        public boolean m_8045_() {
            return !CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")
                    && !CompanionEntity.this.isMeditating()
                    && !CompanionEntity.this.isCombatModeEnabled()
                    && !CompanionEntity.this.isFarming()
                    && CompanionEntity.this.isWandering()
                    && CompanionEntity.this.hasHome()
                    && CompanionEntity.this.distanceToHomeSqr() <= 1024.0
                    && super.m_8045_();
        }
    }

    private class FollowOwnerGoal extends Goal {
        private static final double START_FOLLOW_DISTANCE_SQR = 3.0 * 3.0;
        private static final double STOP_FOLLOW_DISTANCE_SQR = 2.5 * 2.5;
        private static final double RUN_DISTANCE_SQR = 5.0 * 5.0;
        private static final double WALK_SPEED = 0.85;
        private static final double RUN_SPEED = 1.45;
        private static final double TAKEOFF_VERTICAL_DISTANCE = 3.0;
        private static final double AIRBORNE_HORIZONTAL_DISTANCE_SQR = 4.0 * 4.0;

        private static final double FLIGHT_STOP_DISTANCE = 2.75;
        private static final double FLIGHT_FAST_DISTANCE = 12.0;
        private static final double FLIGHT_FAST_EXIT_DISTANCE = 8.0;

        private static final double NORMAL_FLIGHT_SPEED = 0.42;
        private static final double FAST_FLIGHT_START_SPEED = 1.2;

        // Maximum speed during fast flight
        private static final double FAST_FLIGHT_MAX_SPEED = 2.4;
        private static final double FAST_FLIGHT_SPEED_GAIN_PER_TICK = 0.012;
        private static final double FLIGHT_ACCELERATION = 0.16;
        private static final double HOVER_DAMPING = 0.72;
        private static final double CATCH_UP_START_DISTANCE = 24.0;
        private static final double CATCH_UP_EXIT_DISTANCE = 7.0;
        private static final double CATCH_UP_START_SPEED = 2.6;
        private static final double CATCH_UP_MAX_SPEED = 4.2;
        private static final double CATCH_UP_SPEED_GAIN_PER_TICK = 0.02;
        private static final double CATCH_UP_ACCELERATION = 0.22;

        private Player owner;
        private boolean longDistanceCatchUp = false;
        private int longDistanceCatchUpTicks = 0;
        
        @Override
        public boolean m_8036_() {
            if (CompanionEntity.this.m_20159_() || CompanionEntity.this.isFurnitureSitting()
                    || CompanionEntity.this.isEngagedInCombatOrSpar()
                    || CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")) {
                return false;
            }
            if (!CompanionEntity.this.isFollowEnabled() && !CompanionEntity.this.calledToOwner) {
                return false;
            }
            if (CompanionEntity.this.isMeditating() || CompanionEntity.this.isStaying()
                    || CompanionEntity.this.isWandering() || (
                    CompanionEntity.this.isFarming() && !CompanionEntity.this.calledToOwner)) {
                return false;
            }
            if (CompanionEntity.this.isCombatModeEnabled()
                    && CompanionEntity.this.hasActiveDynamicCombatTargetForFollowCatchup()) {
                return false;
            }

            owner = getOwner();
            if (owner == null || owner.m_5833_() || !owner.m_6084_()) {
                return false;
            }

            if (CompanionEntity.this.calledToOwner || owner.m_20072_() || CompanionEntity.this.m_20072_()
                    || shouldFly(owner)) {
                return true;
            }

            return CompanionEntity.this.m_20280_(owner) > START_FOLLOW_DISTANCE_SQR;
        }

        @Override
        public boolean m_8045_() {
            if (CompanionEntity.this.m_20159_() || CompanionEntity.this.isFurnitureSitting()
                    || CompanionEntity.this.isEngagedInCombatOrSpar()
                    || CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")) {
                return false;
            }
            if (!CompanionEntity.this.isFollowEnabled() && !CompanionEntity.this.calledToOwner) {
                return false;
            }
            if (CompanionEntity.this.isMeditating() || CompanionEntity.this.isStaying()
                    || CompanionEntity.this.isWandering() || (
                    CompanionEntity.this.isFarming() && !CompanionEntity.this.calledToOwner)) {
                return false;
            }
            if (CompanionEntity.this.isCombatModeEnabled()) {
                if (CompanionEntity.this.hasActiveDynamicCombatTargetForFollowCatchup()) {
                    return false;
                }
            }

            if (owner == null || owner.m_5833_() || !owner.m_6084_()) {
                return false;
            }

            if (CompanionEntity.this.calledToOwner || owner.m_20072_() || CompanionEntity.this.m_20072_() || CompanionEntity.this.isFlying()) {
                return true;
            }

            return CompanionEntity.this.m_20280_(owner) > STOP_FOLLOW_DISTANCE_SQR;
        }

        @Override
        public void m_8037_() {
            if (owner == null) {
                return;
            }

            double verticalDifference = owner.m_20186_() - CompanionEntity.this.m_20186_();
            if (owner.m_20072_() || CompanionEntity.this.m_20072_()) {
                tickSwimFollow(owner);
            } else if (owner.m_20096_() && !owner.m_20072_() && !CompanionEntity.this.m_20072_()
                    && verticalDifference <= TAKEOFF_VERTICAL_DISTANCE
                    && (!CompanionEntity.this.calledToOwner || CompanionEntity.this.m_20280_(owner) <= 14.0 * 14.0)) {
                if (CompanionEntity.this.calledToOwner) {
                    CompanionEntity.this.calledToOwner = false;
                    CompanionEntity.this.releaseCallChunkTicket();
                }
                tickGroundFollow(owner);
            } else if (CompanionEntity.this.calledToOwner || shouldFly(owner) || CompanionEntity.this.isFlying()) {
                tickSearchFlight(owner);
            } else {
                tickGroundFollow(owner);
            }
        }

        private void tickGroundFollow(Player owner) {
            CompanionEntity.this.m_20282_(false);
            if (CompanionEntity.this.isFlying() || CompanionEntity.this.m_20068_()) {
                FlightTerrainNavigator.reset(CompanionEntity.this);
                Vec3 motion = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(motion.f_82479_ * 0.35, Math.min(motion.f_82480_, 0.0), motion.f_82481_ * 0.35);
            }
            CompanionEntity.this.setFlying(false);
            CompanionEntity.this.setFastFlying(false);
            CompanionEntity.this.fastFlightTicks = 0;
            CompanionEntity.this.m_20242_(false);
            double distanceSqr = CompanionEntity.this.m_20280_(owner);

            // Close enough: stop pathing and damp any remaining motion
            if (!CompanionEntity.this.calledToOwner && distanceSqr <= STOP_FOLLOW_DISTANCE_SQR) {
                CompanionEntity.this.m_21573_().m_26573_();
                if (CompanionEntity.this.m_5448_() == null && !CompanionEntity.this.hasActiveDynamicCombatTargetForFollowCatchup()) {
                    Vec3 motion = CompanionEntity.this.m_20184_();
                    CompanionEntity.this.m_20334_(motion.f_82479_ * 0.2, Math.min(motion.f_82480_, 0.0), motion.f_82481_ * 0.2);
                    CompanionEntity.this.f_19864_ = true;
                }
                return;
            }

            double speed = distanceSqr > RUN_DISTANCE_SQR ? RUN_SPEED : WALK_SPEED;
            CompanionEntity.this.m_21573_().m_5624_(owner, speed);
        }

        private void tickSwimFollow(Player owner) {
            CompanionEntity.this.m_21573_().m_26573_();
            CompanionEntity.this.setFlying(false);
            CompanionEntity.this.setFastFlying(false);
            CompanionEntity.this.fastFlightTicks = 0;
            CompanionEntity.this.m_20242_(false);
            CompanionEntity.this.m_20282_(true);
            CompanionEntity.this.f_19789_ = 0.0F;

            Vec3 target = new Vec3(owner.m_20185_(),
                    owner.m_20186_() + owner.m_20206_() * 0.45,
                    owner.m_20189_());
            Vec3 difference = target.m_82546_(CompanionEntity.this.m_20182_());
            double distance = difference.m_82553_();
            if (distance < 0.35) {
                CompanionEntity.this.m_20256_(CompanionEntity.this.m_20184_().m_82490_(0.45));
                CompanionEntity.this.f_19864_ = true;
                return;
            }

            double swimSpeed = distance > 10.0 ? 0.62 : 0.38;
            Vec3 desiredVelocity = difference.m_82541_().m_82490_(swimSpeed);
            Vec3 currentVelocity = CompanionEntity.this.m_20184_();
            Vec3 newVelocity = currentVelocity.m_82549_(desiredVelocity.m_82546_(currentVelocity).m_82490_(0.38));
            CompanionEntity.this.m_20256_(newVelocity);
            CompanionEntity.this.f_19864_ = true;

            double horizontalLengthSqr = newVelocity.f_82479_ * newVelocity.f_82479_ + newVelocity.f_82481_ * newVelocity.f_82481_;
            if (horizontalLengthSqr > 1.0e-4) {
                float yaw = (float)(Math.atan2(newVelocity.f_82481_, newVelocity.f_82479_) * (180.0 / Math.PI)) - 90.0F;
                float smoothedYaw = Mth.m_14189_(0.22F, CompanionEntity.this.m_146908_(), yaw);
                CompanionEntity.this.m_146922_(smoothedYaw);
                CompanionEntity.this.f_20883_ = Mth.m_14189_(0.16F, CompanionEntity.this.f_20883_, smoothedYaw);
                CompanionEntity.this.f_20885_ = Mth.m_14189_(0.28F, CompanionEntity.this.f_20885_, smoothedYaw);
            }
        }

        private boolean shouldFly(Player owner) {
            double verticalDifference = owner.m_20186_() - CompanionEntity.this.m_20186_();
            double dx = owner.m_20185_() - CompanionEntity.this.m_20185_();
            double dz = owner.m_20189_() - CompanionEntity.this.m_20189_();
            double horizontalDistanceSqr = dx * dx + dz * dz;
            if (verticalDifference > TAKEOFF_VERTICAL_DISTANCE) {
                return true;
            }
            return !owner.m_20096_() && horizontalDistanceSqr > AIRBORNE_HORIZONTAL_DISTANCE_SQR;
        }

        private void tickSearchFlight(Player owner) {
            CompanionEntity.this.m_20282_(false);
            CompanionEntity.this.setFlying(true);
            CompanionEntity.this.m_20242_(true);
            CompanionEntity.this.f_19789_ = 0.0F;
            CompanionEntity.this.m_21573_().m_26573_();

            Vec3 ownerVelocity = owner.m_20184_();
            double ownerSpeed = ownerVelocity.m_82553_();
            Vec3 lead = ownerSpeed > 0.15 ? ownerVelocity.m_82490_(Math.min(7.0 / ownerSpeed, 2.5)) : Vec3.f_82478_;
            Vec3 target = new Vec3(owner.m_20185_(), owner.m_20186_() + 0.35, owner.m_20189_()).m_82549_(lead);

            Vec3 current = CompanionEntity.this.m_20182_();
            Vec3 difference = target.m_82546_(current);
            double distance = difference.m_82553_();
            if (owner.m_20096_() && !owner.m_20072_() && !CompanionEntity.this.m_20072_() && distance <= FLIGHT_STOP_DISTANCE) {
                CompanionEntity.this.releaseCallChunkTicket();
                CompanionEntity.this.calledToOwner = false;
                longDistanceCatchUp = false;
                longDistanceCatchUpTicks = 0;
                CompanionEntity.this.setFlying(false);
                CompanionEntity.this.m_20242_(false);
                Vec3 motion = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(motion.f_82479_ * 0.15, Math.min(motion.f_82480_, 0.0), motion.f_82481_ * 0.15);
                CompanionEntity.this.f_19864_ = true;
                return;
            }
            if (!owner.m_20096_() && !owner.m_20072_() && !CompanionEntity.this.m_20072_() && distance <= FLIGHT_STOP_DISTANCE) {
                CompanionEntity.this.releaseCallChunkTicket();
                CompanionEntity.this.calledToOwner = false;
                longDistanceCatchUp = false;
                longDistanceCatchUpTicks = 0;
                CompanionEntity.this.setFastFlying(false);
                CompanionEntity.this.fastFlightTicks = 0;
                Vec3 motion = CompanionEntity.this.m_20184_().m_82490_(HOVER_DAMPING);
                CompanionEntity.this.m_20334_(motion.f_82479_, motion.f_82480_ * 0.45, motion.f_82481_);
                return;
            }
            if (distance < 1.0e-3) {
                CompanionEntity.this.m_20256_(Vec3.f_82478_);
                return;
            }

            if (!longDistanceCatchUp && distance >= CATCH_UP_START_DISTANCE) {
                longDistanceCatchUp = true;
                longDistanceCatchUpTicks = 0;
            } else if (longDistanceCatchUp && distance <= CATCH_UP_EXIT_DISTANCE) {
                longDistanceCatchUp = false;
                longDistanceCatchUpTicks = 0;
            }

            boolean useFastFlight = longDistanceCatchUp
                    || (CompanionEntity.this.isFastFlying() ? distance > FLIGHT_FAST_EXIT_DISTANCE : distance > FLIGHT_FAST_DISTANCE);
            CompanionEntity.this.setFastFlying(useFastFlight);
            double neededSpeed = Math.min(16.0, Math.max(ownerSpeed + 0.55, ownerSpeed * 1.25));
            double targetSpeed;
            double acceleration;
            if (longDistanceCatchUp) {
                longDistanceCatchUpTicks++;
                CompanionEntity.this.fastFlightTicks++;
                double catchUpFloor = Math.max(CATCH_UP_START_SPEED, neededSpeed);
                targetSpeed = Math.min(Math.max(CATCH_UP_MAX_SPEED, neededSpeed + 0.6),
                        catchUpFloor + (longDistanceCatchUpTicks * CATCH_UP_SPEED_GAIN_PER_TICK));
                acceleration = CATCH_UP_ACCELERATION;
            } else if (useFastFlight) {
                CompanionEntity.this.fastFlightTicks++;
                targetSpeed = Math.min(Math.max(FAST_FLIGHT_MAX_SPEED, neededSpeed),
                        Math.max(FAST_FLIGHT_START_SPEED, neededSpeed * 0.88) + (CompanionEntity.this.fastFlightTicks * FAST_FLIGHT_SPEED_GAIN_PER_TICK));
                acceleration = 0.48;
            } else {
                CompanionEntity.this.fastFlightTicks = 0;
                targetSpeed = Math.max(NORMAL_FLIGHT_SPEED, Math.min(neededSpeed, ownerSpeed + 0.25));
                acceleration = FLIGHT_ACCELERATION;
            }
            targetSpeed = Math.min(16.0, targetSpeed);
            Vec3 routedTarget = FlightTerrainNavigator.route(CompanionEntity.this, target, Math.max(0.5, targetSpeed));
            Vec3 routedDifference = routedTarget.m_82546_(current);
            if (routedDifference.m_82556_() < 1.0e-4) {
                routedDifference = difference;
            }
            Vec3 targetVelocity = routedDifference.m_82541_().m_82490_(targetSpeed);
            Vec3 currentVelocity = CompanionEntity.this.m_20184_();
            Vec3 newVelocity = currentVelocity.m_82549_(targetVelocity.m_82546_(currentVelocity).m_82490_(acceleration));
            if (!FlightTerrainNavigator.canAdvance(CompanionEntity.this, newVelocity)) {
                Vec3 conservative = routedDifference.m_82541_().m_82490_(Math.min(0.65, targetSpeed));
                newVelocity = FlightTerrainNavigator.canAdvance(CompanionEntity.this, conservative) ? conservative : Vec3.f_82478_;
            }
            CompanionEntity.this.m_20256_(newVelocity);

            double horizontalLengthSqr = newVelocity.f_82479_ * newVelocity.f_82479_ + newVelocity.f_82481_ * newVelocity.f_82481_;
            if (horizontalLengthSqr > 1.0e-4) {
                float yaw = (float)(Math.atan2(newVelocity.f_82481_, newVelocity.f_82479_) * (180.0 / Math.PI)) - 90.0F;
                float smoothedYaw = Mth.m_14189_(0.22F, CompanionEntity.this.m_146908_(), yaw);
                CompanionEntity.this.m_146922_(smoothedYaw);
                CompanionEntity.this.f_20883_ = Mth.m_14189_(0.16F, CompanionEntity.this.f_20883_, smoothedYaw);
                CompanionEntity.this.f_20885_ = Mth.m_14189_(0.28F, CompanionEntity.this.f_20885_, smoothedYaw);
            }
        }

        @Override
        public void m_8041_() {
            longDistanceCatchUp = false;
            longDistanceCatchUpTicks = 0;
            CompanionEntity.this.m_21573_().m_26573_();
            FlightTerrainNavigator.reset(CompanionEntity.this);
            if (!CompanionEntity.this.isSparring()
                    && !CompanionEntity.this.isFusionDancing()
                    && !CompanionEntity.this.getPersistentData().m_128471_("DMZFlightSparTravel")
                    && !CompanionEntity.this.getPersistentData().m_128471_("DMZFlightSparActive")
                    && !CompanionEntity.this.getPersistentData().m_128471_("DMZEncounterArriving")
                    && !CompanionEntity.this.getPersistentData().m_128471_("DMZEncounterFlee")
                    && !CompanionEntity.this.getPersistentData().m_128471_("DMZSettlementRescuing")
                    && CompanionEntity.this.m_5448_() == null
                    && CompanionEntity.this.getCombatModeAssignedTarget() == null) {
                CompanionEntity.this.setFlying(false);
                CompanionEntity.this.setFastFlying(false);
                CompanionEntity.this.fastFlightTicks = 0;
                CompanionEntity.this.m_20242_(false);
                Vec3 motion = CompanionEntity.this.m_20184_();
                CompanionEntity.this.m_20334_(motion.f_82479_ * 0.25, Math.min(motion.f_82480_, 0.0), motion.f_82481_ * 0.25);
            }
            owner = null;
        }

        private Player getOwner() {
            UUID ownerId = CompanionEntity.this.getOwnerUUID();
            if (ownerId == null) {
                return null;
            }
            return CompanionEntity.this.m_9236_().m_46003_(ownerId);
        }
    }
}
