package com.galrinor.entity;
import com.galrinor.faction.FactionPopulation;
import com.galrinor.menu.CompanionInventoryMenu;
import com.galrinor.settlement.SettlementCompanionManager;
import com.galrinor.settlement.SettlementVisitorEvents;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.encounter.CompanionEncounterManager;
import com.dragonminez.common.init.entities.IBattlePower;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {
    private static final EntityDataAccessor<CompoundTag> HOME_STORAGE_DATA = SynchedEntityData.m_135353_(
            CompanionEntity.class,
            EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> CURIOS_EQUIPMENT_DATA = SynchedEntityData.m_135353_(
            CompanionEntity.class,
            EntityDataSerializers.f_135042_);

    /*
     * 42 slots:
     * 0-35  general inventory
     * 36-39 armor, 40 weights, 41 head tech
     */
    private final SimpleContainer companionInventory = new SimpleContainer(42);
    private UUID ownerUUID;

    private boolean hasHomeStorage = false;
    private BlockPos homeStoragePos = BlockPos.f_121853_;
    private String homeStorageDimensionId = "";

    private boolean calledToOwner = false;

    private boolean hasCallChunkTicket = false;

    private int callTicketChunkX = 0;
    private int callTicketChunkZ = 0;

    private int followEmergencyCatchupTicks = 0;

    private LivingEntity combatModeAssignedTarget;

    private int lastActiveFlightControlTick = -100;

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
        int generalInventoryLimit = Math.min(36, this.companionInventory.m_6643_());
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
                && this.getGeneralInventoryItemCount() >= 64;
    }

    private int depositGeneralInventoryIntoHomeStorage(ServerLevel serverLevel) {
        if (!this.hasHomeStorage || !isHomeStorageInCurrentDimension()) return 0;
        IItemHandler handler = findItemHandler(serverLevel, this.homeStoragePos);
        if (handler == null) return -1;

        int moved = 0;
        int generalInventoryLimit = Math.min(36, this.companionInventory.m_6643_());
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
        for (int i = 0; i < Math.min(36, this.companionInventory.m_6643_()); i++) {
            ItemStack stack = this.companionInventory.m_8020_(i);
            if (!stack.m_41619_() && stack.m_150930_(replantItem)) {
                return i;
            }
        }
        return -1;
    }

    private void consumeReplantItemFromInventory(int slot) {
        if (slot < 0 || slot >= Math.min(36, this.companionInventory.m_6643_())) return;
        ItemStack stack = this.companionInventory.m_8020_(slot);
        if (stack.m_41619_()) return;

        stack.m_41774_(1);
        if (stack.m_41619_()) {
            this.companionInventory.m_6836_(slot, ItemStack.f_41583_);
        }
        this.companionInventory.m_6596_();
    }

    private boolean canStoreHarvest(List<ItemStack> drops) {
        int limit = Math.min(36, this.companionInventory.m_6643_());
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
        int limit = Math.min(36, this.companionInventory.m_6643_());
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

        if (distanceSq >= 96.0D * 96.0D) {
            this.updateCallChunkTicket();
        } else if (!this.calledToOwner) {
            this.releaseCallChunkTicket();
        }

        // Last-resort hard catch-up after 80 ticks at 300+ blocks.
        if (distanceSq >= 300.0D * 300.0D) {
            this.followEmergencyCatchupTicks++;
            if (this.followEmergencyCatchupTicks >= 80) {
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

}
