package com.galrinor.entity;
import com.dragonminez.common.init.entities.IBattlePower;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {

    private final SimpleContainer companionInventory = new SimpleContainer(9 * 4 + 6);

    // Home position
    private boolean hasHome = false;
    private double  homeX, homeY, homeZ;

    private static final List<BlockPos> FARM_HORIZONTAL_SEARCH_OFFSETS = createFarmHorizontalSearchOffsets();
    private boolean hasFarmWorkOrigin = false;
    private double farmWorkOriginX;
    private double farmWorkOriginY;
    private double farmWorkOriginZ;
    private BlockPos homeStoragePos = BlockPos.f_121853_;
    private boolean calledToOwner = false;

    private class CombatModeGoal extends Goal {
        private LivingEntity combatTarget;
        private int footworkDirection = 1;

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
            Vec3 destination = combatTarget.m_20182_().m_82549_(away.m_82490_(5.5)).m_82549_(side.m_82490_(1.6));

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
            CompanionEntity.this.m_21573_().m_26519_(destination.f_82479_, CompanionEntity.this.m_20186_(), destination.f_82481_, 1.15);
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
            CompanionEntity.this.m_21573_().m_26519_(destination.f_82479_, CompanionEntity.this.m_20186_(), destination.f_82481_, 1.15);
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

            if (distanceSqr <= 9.0) {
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
                boolean started = CompanionEntity.this.m_21573_().m_26519_(candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5, 0.95);
                if (started) {
                    targetStandPos = candidate.m_7949_();
                    return;
                }
            }

            CompanionEntity.this.m_21573_().m_26519_(targetStorage.m_123341_() + 0.5,
                    targetStorage.m_123342_(), targetStorage.m_123343_() + 0.5,
                    0.95);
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

    private class CompanionOpenWoodenDoorGoal extends OpenDoorGoal {

        private CompanionOpenWoodenDoorGoal() {
            super(CompanionEntity.this, true);
        }

        @Override
        public boolean m_8036_() {
            if (!super.m_8036_()) return false;
            return CompanionEntity.this.m_9236_().m_8055_(f_25190_).m_204336_(BlockTags.f_13095_);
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
            if (distanceSqr <= 6.25) {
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
                boolean started = CompanionEntity.this.m_21573_().m_26519_(candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5, 0.9);
                if (started) {
                    targetStandPos = candidate.m_7949_();
                    return;
                }
            }

            CompanionEntity.this.m_21573_().m_26519_(targetCrop.m_123341_() + 0.5, targetCrop.m_123342_(), targetCrop.m_123343_() + 0.5, 0.9);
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
            for (int checkedHorizontal = 0; checkedHorizontal < 256; checkedHorizontal++) {
                if (horizontalSearchCursor >= FARM_HORIZONTAL_SEARCH_OFFSETS.size()) {
                    horizontalSearchCursor = 0;
                }
                BlockPos horizontalOffset = FARM_HORIZONTAL_SEARCH_OFFSETS.get(horizontalSearchCursor++);
                for (int dy = -4; dy <= 4; dy++) {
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
    }

}
