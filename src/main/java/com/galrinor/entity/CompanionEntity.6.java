package com.galrinor.entity;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.world.FlightTerrainNavigator;
import com.dragonminez.common.init.entities.IBattlePower;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;

public class CompanionEntity extends PathfinderMob implements GeoEntity, IBattlePower {
    private static final EntityDataAccessor<Boolean> FARMING = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> MINING_TRIP_ACTIVE = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> MINING_TRIP_REMAINING_TICKS = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> HOME_STORAGE_DATA = SynchedEntityData.m_135353_(CompanionEntity.class, EntityDataSerializers.f_135042_);
    private final SimpleContainer companionInventory = new SimpleContainer(42);
    private UUID ownerUUID;
    private boolean companionDead = false;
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
    private UUID homeStorageSelectionPlayerUUID;
    private int fastFlightTicks = 0;
    private boolean calledToOwner = false;
    private int followEmergencyCatchupTicks = 0;
    private boolean sharedChargeActive = false;
    private boolean commandedJointChargeActive = false;
    private boolean soloChargeActive = false;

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
        return (Boolean)this.f_19804_.m_135370_(MINING_TRIP_ACTIVE);
    }

    public int getMiningTripRemainingTicks() {
        return Math.max(0, (Integer)this.f_19804_.m_135370_(MINING_TRIP_REMAINING_TICKS));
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
            this.miningTripEndGameTime = serverLevel.m_46467_() + 1200L;
            this.miningTripLastSyncedSecond = 60;
            this.f_19804_.m_135381_(MINING_TRIP_ACTIVE, true);
            this.f_19804_.m_135381_(MINING_TRIP_REMAINING_TICKS, 1200);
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
        return ForgeRegistries.ITEMS.containsKey(id) ? (Item)ForgeRegistries.ITEMS.getValue(id) : null;
    }

    private Item pickMekanismMiningOre() {
        String[] oreIds = new String[]{"raw_osmium", "raw_tin", "raw_lead", "raw_uranium"};
        int start = this.f_19796_.m_188503_(oreIds.length);
        for (int index = 0; index < oreIds.length; ++index) {
            String oreId = oreIds[(start + index) % oreIds.length];
            ResourceLocation id = new ResourceLocation("mekanism", oreId);
            if (ForgeRegistries.ITEMS.containsKey(id)) {
                return (Item)ForgeRegistries.ITEMS.getValue(id);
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
        int storageSlots = Math.min(36, this.companionInventory.m_6643_());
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
        return dx * dx + dy * dy + dz * dz <= 1024.0;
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
            return ((CompoundTag)this.f_19804_.m_135370_(HOME_STORAGE_DATA)).m_128471_("HasStorage");
        }
        return this.hasHomeStorage;
    }

    public BlockPos getHomeStoragePos() {
        if (this.m_9236_().f_46443_) {
            CompoundTag tag = (CompoundTag)this.f_19804_.m_135370_(HOME_STORAGE_DATA);
            if (!tag.m_128471_("HasStorage")) {
                return BlockPos.f_121853_;
            }
            return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
        }
        return this.homeStoragePos;
    }

    public String getHomeStorageDimensionId() {
        if (this.m_9236_().f_46443_) {
            return ((CompoundTag)this.f_19804_.m_135370_(HOME_STORAGE_DATA)).m_128461_("Dimension");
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
}
