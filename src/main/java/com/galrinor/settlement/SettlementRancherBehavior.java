/*
 * Runs the settlement rancher job for companion entities on the server through three Forge event
 * handlers. onDrops tags the drops of animals a rancher kills inside its pen. closeRancherGate
 * runs every living tick to pause work at night, advance a staged fence-gate crossing and close a
 * gate the rancher opened. tick runs a work cycle every 100 ticks: pick the nearest loaded pen,
 * carry tagged drops to storage, cull surplus livestock, or fetch food from a Food Cellar and
 * breed a same-species pair under a daily cap. All per-companion state lives under string keys in
 * the companion's persistent data, which these handlers share and which travel, routeThroughGate
 * and finishGateTravel set and clear.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementRancherBehavior {
    /**
     * Order matters: compatibleFood returns the first entry both animals accept, so earlier items
     * are chosen over later ones whenever several would work.
     */
    private static final Item[] FOOD = {
        Items.f_42405_, Items.f_42619_, Items.f_42620_, Items.f_42732_, Items.f_42404_,
        Items.f_42577_, Items.f_42578_, Items.f_42733_, Items.f_41939_, Items.f_42677_
    };
    /**
     * Cap counted per pen, per species and per game day through dailyCount and recordBreed, so
     * three cow pairs in one pen do not block pigs there.
     */
    private static final int DAILY_BREED_LIMIT = 3;
    /**
     * Shared 1200-tick window used for three timeouts: a user-requested walk to the pen, a gate
     * crossing, and the back-off between counted pathfinding failures in travel.
     */
    private static final long NAVIGATION_ATTEMPT_TICKS = 1200L;
    /**
     * Limit on gate-crossing retries in tickGateTravel and on counted path failures in travel
     * before their counters are reset.
     */
    private static final int MAX_NAVIGATION_RETRIES = 3;
    /**
     * Item-entity tag holding the UUID of the rancher that killed the animal; collectAndDeliver
     * picks up only drops carrying this rancher's UUID.
     */
    private static final String DROP_OWNER = "DMZRancherDropOwner";
    /**
     * Item-entity tag holding the pen's first corner packed into a long; it is written alongside
     * the owner tag.
     */
    private static final String DROP_PEN = "DMZRancherDropPen";

    private SettlementRancherBehavior() {
    }

    /**
     * Acts only when an Animal dies on the server to an owned CompanionEntity whose resident job
     * is "rancher" and the animal stands inside that rancher's pen. Drops from any other kill stay
     * untagged and are never collected.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Animal animal) || !(animal.m_9236_() instanceof ServerLevel level)
                || !(event.getSource().m_7639_() instanceof CompanionEntity companion) || companion.getOwnerUUID() == null) {
            return;
        }
        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_()).getResident(companion.m_20148_());
        if (resident == null || !"rancher".equalsIgnoreCase(resident.job())) {
            return;
        }
        // The pen is looked up near the animal's own position, and null means no registered pen
        // was found, which leaves the drops untagged.
        BlockPos[] pen = SettlementFoundation.workplaceBounds(level.m_7654_(), companion.getOwnerUUID(), "pen", animal.m_20183_());
        // Uses the fence-refined bounds widened 6 blocks up and down by penArea, so an animal
        // standing on a slope or ledge inside the fences still counts.
        if (pen == null || !penArea(penBounds(level, pen)).m_82390_(animal.m_20182_())) {
            return;
        }
        // Every drop in the event gets both tags before it spawns, which is what lets
        // collectAndDeliver pick out this rancher's harvest among other loose items.
        for (ItemEntity drop : event.getDrops()) {
            drop.getPersistentData().m_128362_(DROP_OWNER, companion.m_20148_());
            drop.getPersistentData().m_128356_(DROP_PEN, pen[0].m_121878_());
        }
    }

    /**
     * Order of checks: a rescuing companion only gives up its gate state; the night pause runs
     * once per night; a companion for which m_5803_ holds ends any crossing; at night only a
     * go-home order may continue; an active crossing is advanced; otherwise the single recorded
     * gate is closed on a timeout or distance.
     */
    @SubscribeEvent
    public static void closeRancherGate(LivingEvent.LivingTickEvent event) {
        // The rescue check comes first and does not require the rancher job, so any companion
        // flagged DMZSettlementRescuing releases a crossing or an opened gate before anything else
        // runs.
        if (event.getEntity() instanceof CompanionEntity rescuer && rescuer.getPersistentData().m_128471_("DMZSettlementRescuing")) {
            if (rescuer.m_9236_() instanceof ServerLevel rescueLevel) {
                suspendGateForRescue(rescuer, rescueLevel);
            }
            return;
        }
        if (!(event.getEntity() instanceof CompanionEntity companion)
                || !(companion.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = companion.getPersistentData();
        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_()).getResident(companion.m_20148_());
        if (resident == null || !"rancher".equalsIgnoreCase(resident.job())) {
            return;
        }
        // DMZRancherNightPaused latches so pauseRancherAtNight runs only on the first night tick;
        // clearing it during the day re-arms it for the next night.
        if (level.m_46462_()) {
            if (!data.m_128471_("DMZRancherNightPaused")) {
                pauseRancherAtNight(companion, level);
                data.m_128379_("DMZRancherNightPaused", true);
            }
        } else {
            data.m_128473_("DMZRancherNightPaused");
        }
        // While m_5803_ holds, an in-progress crossing is ended, which also closes its gate, and
        // no other rancher work runs this tick.
        if (companion.m_5803_()) {
            if (data.m_128441_("DMZRancherGateTravel")) {
                finishGateTravel(companion, level, BlockPos.m_122022_(data.m_128454_("DMZRancherGateCrossPos")));
            }
            return;
        }
        // At night the crossing and auto-close steps below run only when a go-home order is set,
        // because startHomeGateTravel may have begun a crossing for that trip.
        if (level.m_46462_() && !data.m_128471_("DMZSettlementGoHome")) {
            return;
        }
        // An active crossing takes over this tick, and the separate auto-close record below waits
        // until the crossing ends.
        if (data.m_128441_("DMZRancherGateTravel")) {
            tickGateTravel(companion, level);
            return;
        }
        if (!data.m_128441_("DMZRancherGatePos")) {
            return;
        }
        BlockPos gate = BlockPos.m_122022_(data.m_128454_("DMZRancherGatePos"));
        // An unloaded gate keeps its record so it can be closed once its chunk loads again.
        if (!level.m_46805_(gate)) {
            return;
        }
        BlockState state = level.m_8055_(gate);
        // The record is dropped without touching the world when the block is no longer a fence
        // gate or its f_53341_ flag is already false.
        if (!(state.m_60734_() instanceof FenceGateBlock) || !state.m_61143_(FenceGateBlock.f_53341_)) {
            data.m_128473_("DMZRancherGatePos");
            data.m_128473_("DMZRancherGateOpenedAt");
            return;
        }
        long openedAt = data.m_128454_("DMZRancherGateOpenedAt");
        // Closes once the companion is farther than 7.0 by m_20275_ from the gate centre, or after
        // more than 40 ticks. For example, a gate opened at game time 1000 is closed on the tick
        // at 1041.
        if (companion.m_20275_(gate.m_123341_() + 0.5, gate.m_123342_(), gate.m_123343_() + 0.5) > 7.0D
                || level.m_46467_() - openedAt > 40L) {
            // Flag 3 both notifies neighbours and sends the change to clients, so the closed gate
            // is visible and updates nearby blocks.
            level.m_7731_(gate, state.m_61124_(FenceGateBlock.f_53341_, false), 3);
            data.m_128473_("DMZRancherGatePos");
            data.m_128473_("DMZRancherGateOpenedAt");
        }
    }

    /**
     * Work cycle that runs only when the companion's tick counter is a multiple of 100 and the
     * companion has an owner.
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion) || !(companion.m_9236_() instanceof ServerLevel level)
                || companion.f_19797_ % 100 != 0 || companion.getOwnerUUID() == null) {
            return;
        }
        UUID owner = companion.getOwnerUUID();
        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_()).getResident(companion.m_20148_());
        // The resident must belong to this same owner and hold the rancher job. Follow and go-home
        // orders, night and m_5803_ all suspend work.
        if (resident == null || !resident.ownerId().equals(owner) || !"rancher".equalsIgnoreCase(resident.job())
                || companion.getPersistentData().m_128471_("DMZSettlementFollow")
                || companion.getPersistentData().m_128471_("DMZSettlementGoHome")
                || level.m_46462_()
                || companion.m_5803_()) {
            // On any suspension a rancher still gets its carried-feed display cleared, so the
            // original held item comes back while it is off duty.
            if (resident != null && "rancher".equalsIgnoreCase(resident.job())) {
                clearFeedDisplay(companion);
            }
            return;
        }
        // Wait while a settlement door or gate crossing is in progress.
        if (SettlementGateNavigation.busy(companion)) {
            return;
        }
        CompoundTag data = companion.getPersistentData();
        // A new work order or an unfinished pen inspection counts as a player request.
        boolean operatorInspection = data.m_128471_("DMZSettlementGoWork");
        boolean inspectionInProgress = data.m_128471_("DMZRancherInspectPending");
        boolean userRequested = operatorInspection || inspectionInProgress;
        // GoWork is a one-shot order, so it is consumed here; an inspection already under way
        // continues through DMZRancherInspectPending instead.
        if (operatorInspection) {
            data.m_128379_("DMZSettlementGoWork", false);
        }
        // Refreshes the held-feed display each cycle from DMZRancherFeed, restoring the hand when
        // no feed is carried.
        syncFeedDisplay(companion);
        // While a gate crossing is active, closeRancherGate drives movement every tick, and
        // starting new work here would override its path.
        if (data.m_128441_("DMZRancherGateTravel")) {
            return;
        }
        BlockPos[] pen = selectPen(companion, level, owner);
        // With no loaded pen, any pending inspection is abandoned so that a later order starts a
        // fresh timer.
        if (pen == null) {
            data.m_128473_("DMZRancherInspectPending");
            data.m_128473_("DMZRancherInspectStart");
            reportOrder(companion, level, userRequested, "No loaded Animal Pen registered. Check the pen boundaries.");
            return;
        }
        BlockPos[] enclosure = penBounds(level, pen);
        // The walk into the pen happens only on a player request. Automatic cycles go straight to
        // collecting, culling and breeding from wherever the companion stands.
        if (!inside(companion.m_20183_(), enclosure) && userRequested) {
            // The first cycle of a new request stamps the start time. For example, a start at 5000
            // gives up on the first cycle after 6200, when the difference exceeds 1200.
            if (!inspectionInProgress) {
                data.m_128356_("DMZRancherInspectStart", level.m_46467_());
            }
            long inspectionStarted = data.m_128454_("DMZRancherInspectStart");
            if (level.m_46467_() - inspectionStarted > NAVIGATION_ATTEMPT_TICKS) {
                data.m_128473_("DMZRancherInspectPending");
                data.m_128473_("DMZRancherInspectStart");
                companion.m_21573_().m_26573_();
                reportOrder(companion, level, true, "Could not reach the registered Animal Pen. Check the gate and boundaries.");
                return;
            }
            data.m_128379_("DMZRancherInspectPending", true);
            // Travel is reissued only on a fresh order or when the navigator's m_26571_ check is
            // true, so an ongoing approach is not restarted every 100 ticks.
            if (operatorInspection || companion.m_21573_().m_26571_()) {
                travel(companion, penWorkPosition(level, enclosure));
            }
            return;
        }
        // Reaching the pen, or working without a request, ends any inspection timer.
        data.m_128473_("DMZRancherInspectPending");
        data.m_128473_("DMZRancherInspectStart");
        AABB box = penArea(enclosure);
        // Only live animals of the five species accepted by isSupported are counted, so other
        // livestock never count toward the limit and are never culled or bred.
        List<Animal> animals = level.m_6443_(Animal.class, box, a -> a.m_6084_() && isSupported(a));
        // The cellar is looked up near the companion and treated as absent if either of its
        // corners is in an unloaded chunk.
        BlockPos[] cellar = SettlementFoundation.workplaceBounds(level.m_7654_(), owner, "cellar", companion.m_20183_());
        if (cellar != null && !loaded(level, cellar)) {
            cellar = null;
        }
        int limit = SettlementFoundation.penLimit(level.m_7654_(), owner);
        // Collecting and delivering drops outranks every other task: whenever it reports work
        // done, the cycle ends here.
        if (collectAndDeliver(companion, level, cellar, enclosure)) {
            // collectAndDeliver returned true with items still carried and no loaded cellar, so
            // the owner is told why the items are not being stored.
            if (cellar == null && !data.m_128437_("DMZRancherCollected", 10).isEmpty()) {
                reportOrder(companion, level, userRequested, "Collected items are waiting for a loaded Food Cellar.");
            }
            return;
        }
        // Culling happens only above the limit with slaughter enabled. A species needs at least
        // three live adults of age 0 before one is culled, so two stay behind as a breeding pair;
        // with three adult cows one is harvested, with two none is.
        if (animals.size() > limit && SettlementFoundation.penSlaughter(level.m_7654_(), owner)) {
            for (Animal candidate : animals) {
                if (!safeToHarvest(candidate)) {
                    continue;
                }
                long sameSpecies = animals.stream()
                    .filter(other -> other.getClass() == candidate.getClass())
                    .filter(other -> other.m_146764_() == 0 && other.m_6084_())
                    .count();
                if (sameSpecies <= 2) {
                    continue;
                }
                // A target beyond the 12.0 reach threshold is approached instead. Otherwise it is
                // struck with companion-sourced damage of Float.MAX_VALUE, so onDrops sees this
                // companion as the killer and tags the drops.
                if (companion.m_20280_(candidate) > 12.0D) {
                    travel(companion, candidate.m_20183_());
                } else {
                    candidate.m_6469_(level.m_269111_().m_269333_(companion), Float.MAX_VALUE);
                }
                return;
            }
        }
        // Breeding needs free space: at or above the limit the cycle only reports, and the message
        // distinguishes a disabled cull from a pen that is simply full.
        if (animals.size() >= limit) {
            if (animals.size() > limit && !SettlementFoundation.penSlaughter(level.m_7654_(), owner)) {
                reportOrder(companion, level, userRequested,
                    "The pen has " + animals.size() + " animals (limit " + limit
                        + "). Slaughtering is disabled, and breeding requires space.");
            } else {
                reportOrder(companion, level, userRequested, "The pen is at its animal limit (" + limit + ").");
            }
            return;
        }
        // These flags let the closing report tell "no food in the cellar" apart from other reasons
        // breeding failed.
        boolean sawCompatiblePair = false;
        boolean sawAvailableFood = false;
        for (Animal first : animals) {
            // Each first animal must pass safeToBreed and its species must be under today's cap
            // for this pen; the partner is the first other eligible animal of exactly the same
            // class.
            if (!safeToBreed(first) || dailyCount(companion, level, pen, first) >= DAILY_BREED_LIMIT) {
                continue;
            }
            Animal second = null;
            for (Animal candidate : animals) {
                if (candidate != first && candidate.getClass() == first.getClass() && safeToBreed(candidate)) {
                    second = candidate;
                    break;
                }
            }
            if (second == null) {
                continue;
            }
            // Both animals must accept the same FOOD entry, and a pair with no shared food is
            // skipped.
            Item food = compatibleFood(first, second);
            if (food == null) {
                continue;
            }
            sawCompatiblePair = true;
            // Feed already carried from an earlier cycle is reused, so walking to the animals
            // across several cycles never withdraws a second portion.
            String carryKey = "DMZRancherFeed";
            String foodId = BuiltInRegistries.f_257033_.m_7981_(food).toString();
            if (data.m_128461_(carryKey).equals(foodId)) {
                sawAvailableFood = true;
            } else {
                // Needs a single container in the cellar holding at least 2 of the food; without
                // one this pair is skipped but other species are still tried.
                BlockPos storage = cellar == null ? null : findStorageWith(level, cellar, food, 2);
                if (storage == null) {
                    continue;
                }
                sawAvailableFood = true;
                // An out-of-reach container ends the cycle with a walk to its approach point; the
                // withdrawal happens on a later cycle once the companion is in reach.
                if (!canAccessStorage(companion, level, storage)) {
                    travel(companion, storageApproach(level, companion, storage));
                    return;
                }
                Container storageAccess = storageContainer(level, storage);
                // A missing container or a failed withdrawal moves on to the next animal, and
                // nothing has been carried yet.
                if (storageAccess == null || !removeFood(storageAccess, food, 2)) {
                    continue;
                }
                // Recording the food id makes the companion carry it until the pair is bred, and
                // syncFeedDisplay puts the item in its main hand.
                data.m_128359_(carryKey, foodId);
                syncFeedDisplay(companion);
            }
            // If either animal is beyond the 12.0 threshold, the companion walks to the first one
            // and keeps the feed for the next cycle.
            if (companion.m_20280_(first) > 12.0D || companion.m_20280_(second) > 12.0D) {
                travel(companion, first.m_20183_());
                return;
            }
            // Both animals receive m_27595_(null) before the cap is bumped and the carried feed is
            // consumed, so one portion yields exactly one recorded pair.
            first.m_27595_(null);
            second.m_27595_(null);
            companion.m_6674_(InteractionHand.MAIN_HAND);
            recordBreed(companion, level, pen, first);
            data.m_128473_(carryKey);
            clearFeedDisplay(companion);
            return;
        }
        // Fallback reports, in priority order: an empty pen, then feed missing for a compatible
        // pair, then the detailed breakdown from explainBreedingBlock.
        if (animals.isEmpty()) {
            reportOrder(companion, level, userRequested, "No livestock detected inside the registered pen boundaries.");
        } else if (sawCompatiblePair && !sawAvailableFood) {
            reportOrder(companion, level, userRequested, "Eligible livestock need food in a registered Food Cellar chest.");
        } else {
            reportOrder(companion, level, userRequested, explainBreedingBlock(companion, level, pen, animals));
        }
    }

    /**
     * Messages reach the owner only for user-requested cycles and only while the owner is online,
     * always prefixed with "Rancher: ".
     */
    private static void reportOrder(CompanionEntity companion, ServerLevel level,
                                    boolean userRequested, String reason) {
        if (!userRequested) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(companion.getOwnerUUID());
        if (owner != null) {
            owner.m_213846_(Component.m_237113_("Rancher: " + reason));
        }
    }

    /**
     * Sorts each animal into exactly one bucket in priority order: protected (m_8077_ or tamed),
     * babies (age below 0), cooling (age above 0), in love (m_27593_), else ready adult. A species
     * with 2 or more ready adults at the daily cap is reported first; which one comes first when
     * several qualify follows HashMap order.
     */
    private static String explainBreedingBlock(CompanionEntity companion, ServerLevel level,
                                               BlockPos[] pen, List<Animal> animals) {
        int adults = 0;
        int cooling = 0;
        int babies = 0;
        int loveMode = 0;
        int protectedAnimals = 0;
        Map<String, Integer> adultsBySpecies = new HashMap<>();
        Map<String, Integer> dailyBySpecies = new HashMap<>();
        for (Animal animal : animals) {
            if (animal.m_8077_() || animal instanceof TamableAnimal tame && tame.m_21824_()) {
                protectedAnimals++;
            } else if (animal.m_146764_() < 0) {
                babies++;
            } else if (animal.m_146764_() > 0) {
                cooling++;
            } else if (animal.m_27593_()) {
                loveMode++;
            } else {
                adults++;
                String species = species(animal);
                adultsBySpecies.merge(species, 1, Integer::sum);
                // Only the first ready adult of each species queries dailyCount. That call can
                // also reset a stale counter as a side effect.
                dailyBySpecies.putIfAbsent(species, dailyCount(companion, level, pen, animal));
            }
        }
        for (Map.Entry<String, Integer> entry : adultsBySpecies.entrySet()) {
            if (entry.getValue() >= 2 && dailyBySpecies.getOrDefault(entry.getKey(), 0) >= DAILY_BREED_LIMIT) {
                return "Daily breeding limit reached for " + entry.getKey()
                    + " (" + DAILY_BREED_LIMIT + " pairs). " + animals.size() + " animals detected.";
            }
        }
        // Two or more ready adults with no pair left means they belong to different species or
        // share no food.
        if (adults >= 2) {
            return animals.size() + " animals detected; " + adults
                + " adults ready, but no eligible same-species pair is available.";
        }
        return animals.size() + " animals detected; " + adults + " ready, "
            + cooling + " on breeding cooldown, " + babies + " babies, "
            + loveMode + " already in love, " + protectedAnimals
            + " protected. Need two ready adults.";
    }

    /**
     * Picks the loaded registered pen whose raw-corner midpoint is nearest the companion, keeping
     * the earlier pen on a tie, and returns null when none is loaded.
     */
    private static BlockPos[] selectPen(CompanionEntity companion, ServerLevel level, UUID owner) {
        BlockPos[] bestPen = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos[] candidate : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), owner, "pen")) {
            if (!loaded(level, candidate)) {
                continue;
            }
            BlockPos center = BlockPos.m_274561_(
                (candidate[0].m_123341_() + candidate[1].m_123341_()) * 0.5,
                (candidate[0].m_123342_() + candidate[1].m_123342_()) * 0.5,
                (candidate[0].m_123343_() + candidate[1].m_123343_()) * 0.5);
            double distance = companion.m_20183_().m_123331_(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPen = candidate;
            }
        }
        return bestPen;
    }

    private static Container storageContainer(ServerLevel level, BlockPos pos) {
        return SettlementStorageAccess.container(level, pos);
    }

    private static List<BlockPos> storageParts(ServerLevel level, BlockPos pos) {
        return SettlementStorageAccess.parts(level, pos);
    }

    private static boolean canAccessStorage(CompanionEntity companion, ServerLevel level, BlockPos storage) {
        return SettlementStorageAccess.canInteract(companion, level, storage);
    }

    private static BlockPos storageApproach(ServerLevel level, CompanionEntity companion, BlockPos storage) {
        return SettlementStorageAccess.approach(level, companion, storage);
    }

    /**
     * Registry key string of the entity type, in namespace:path form, used both as a species label
     * and in breedKey.
     */
    private static String species(Animal animal) {
        return ForgeRegistries.ENTITY_TYPES.getKey(animal.m_6095_()).toString();
    }

    /**
     * Builds a key from the pen's packed first corner and the species with ':' replaced by '_', so
     * each pen and species gets its own _day and _count entries.
     */
    private static String breedKey(BlockPos[] pen, Animal animal) {
        return "DMZRancherDay_" + pen[0].m_121878_() + "_" + species(animal).replace(':', '_');
    }

    /**
     * Day index is m_46468_() divided by 24000, so 50000 falls on day 2. A missing or different
     * stored day resets the count to 0 before reading, which means even a read writes state.
     */
    private static int dailyCount(CompanionEntity companion, ServerLevel level, BlockPos[] pen, Animal animal) {
        CompoundTag data = companion.getPersistentData();
        String key = breedKey(pen, animal);
        long day = level.m_46468_() / 24000L;
        long storedDay = data.m_128454_(key + "_day");
        if (!data.m_128441_(key + "_day") || day != storedDay) {
            data.m_128356_(key + "_day", day);
            data.m_128405_(key + "_count", 0);
        }
        return data.m_128451_(key + "_count");
    }

    /**
     * Calling dailyCount first guarantees a new day starts from 0, so the first breed of a day
     * stores 1.
     */
    private static void recordBreed(CompanionEntity companion, ServerLevel level, BlockPos[] pen, Animal animal) {
        int count = dailyCount(companion, level, pen, animal);
        companion.getPersistentData().m_128405_(breedKey(pen, animal) + "_count", count + 1);
    }

    /**
     * Returns false only when nothing is carried and no tagged drop is near the pen; any delivery,
     * pickup or approach returns true so that tick stops there.
     */
    private static boolean collectAndDeliver(CompanionEntity companion, ServerLevel level,
                                             BlockPos[] cellar, BlockPos[] pen) {
        CompoundTag data = companion.getPersistentData();
        ListTag carrying = data.m_128437_("DMZRancherCollected", 10);
        if (!carrying.isEmpty()) {
            // Storage routing picks where the carried list goes. A null destination keeps
            // everything carried and still returns true, so no other task runs while items wait.
            SettlementStorageRouting.Destination destination =
                SettlementStorageRouting.find(companion, level, companion.getOwnerUUID(), carrying);
            if (destination == null) {
                return true;
            }
            BlockPos cellarPos = destination.pos();
            if (!canAccessStorage(companion, level, cellarPos)) {
                travel(companion, storageApproach(level, companion, cellarPos));
                return true;
            }
            Container container = storageContainer(level, cellarPos);
            if (container != null) {
                // Whatever the container refuses replaces the carried list, so leftovers are
                // retried on the next cycle.
                ListTag rejected = SettlementStorageRouting.deposit(container, carrying, destination.food());
                data.m_128365_("DMZRancherCollected", rejected);
            }
            return true;
        }
        // Searches 2 blocks beyond the pen area so drops that rolled against or over the fence are
        // still found.
        AABB area = penArea(pen).m_82400_(2.0);
        List<ItemEntity> items = level.m_6443_(ItemEntity.class, area,
            item -> item.m_6084_()
                && item.getPersistentData().m_128403_(DROP_OWNER)
                && companion.m_20148_().equals(item.getPersistentData().m_128342_(DROP_OWNER)));
        if (items.isEmpty()) {
            return false;
        }
        ItemEntity drop = items.get(0);
        // Only the first match is handled each cycle; beyond 6.25 by m_20280_ the companion walks
        // to it first.
        if (companion.m_20280_(drop) > 6.25D) {
            travel(companion, drop.m_20183_());
            return true;
        }
        // The stack is copied and added to the carried list as a compound tag before the item
        // entity is discarded.
        ItemStack stack = drop.m_32055_().m_41777_();
        if (!stack.m_41619_()) {
            carrying.add(stack.m_41739_(new CompoundTag()));
            data.m_128365_("DMZRancherCollected", carrying);
            drop.m_146870_();
        }
        return true;
    }

    /**
     * Returns true when an animal stands within 1.25 of the nearest closed gate, signalling a
     * hold. Otherwise it may open one gate within 7.0 and record it, always returning false. A
     * recorded gate is first forgotten if it is gone or shut, or closed if the companion has moved
     * away.
     */
    private static boolean handleGate(CompanionEntity companion, ServerLevel level, BlockPos[] pen) {
        BlockPos here = companion.m_20183_();
        CompoundTag data = companion.getPersistentData();

        if (data.m_128441_("DMZRancherGatePos")) {
            BlockPos gate = BlockPos.m_122022_(data.m_128454_("DMZRancherGatePos"));
            if (level.m_46805_(gate)) {
                BlockState state = level.m_8055_(gate);
                if (!(state.m_60734_() instanceof FenceGateBlock) || !state.m_61143_(FenceGateBlock.f_53341_)) {
                    data.m_128473_("DMZRancherGatePos");
                } else if (companion.m_20275_(gate.m_123341_() + 0.5, gate.m_123342_(), gate.m_123343_() + 0.5) > 7.0D) {
                    level.m_7731_(gate, state.m_61124_(FenceGateBlock.f_53341_, false), 3);
                    data.m_128473_("DMZRancherGatePos");
                }
            }
        }

        // Gate scanning is skipped and false returned when the navigator's m_26571_ check is true.
        if (companion.m_21573_().m_26571_()) {
            return false;
        }
        // Scans a 7x3x7 box around the companion and acts on the first closed fence gate found
        // within 7.0 by m_20275_.
        for (BlockPos cursor : BlockPos.m_121940_(here.m_7918_(-3, -1, -3), here.m_7918_(3, 1, 3))) {
            BlockPos candidate = cursor.m_7949_();
            if (!level.m_46805_(candidate)) {
                continue;
            }
            BlockState state = level.m_8055_(candidate);
            if (!(state.m_60734_() instanceof FenceGateBlock) || state.m_61143_(FenceGateBlock.f_53341_)) {
                continue;
            }
            if (companion.m_20275_(candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5) > 7.0D) {
                continue;
            }
            // Any live animal near the gate blocks the opening, so livestock cannot slip out while
            // it is open.
            boolean animalNear = !level.m_6443_(Animal.class, new AABB(candidate).m_82400_(1.25), LivingEntity::m_6084_).isEmpty();
            if (animalNear) {
                return true;
            }
            // The position and game time are recorded so closeRancherGate can close this gate
            // after 40 ticks or once the companion moves away.
            level.m_7731_(candidate, state.m_61124_(FenceGateBlock.f_53341_, true), 3);
            data.m_128356_("DMZRancherGatePos", candidate.m_121878_());
            data.m_128356_("DMZRancherGateOpenedAt", level.m_46467_());
            // Sets two GroundPathNavigation options to true through m_26477_ and m_148214_.
            if (companion.m_21573_() instanceof GroundPathNavigation nav) {
                nav.m_26477_(true);
                nav.m_148214_(true);
            }
            return false;
        }
        return false;
    }

    private static boolean isSupported(Animal animal) {
        return animal instanceof Cow
            || animal instanceof Sheep
            || animal instanceof Pig
            || animal instanceof Chicken
            || animal instanceof Rabbit;
    }

    /**
     * Adults of age 0 that are not in love, not passing m_8077_ and not tamed can breed;
     * safeToHarvest uses the same rules but ignores love mode.
     */
    private static boolean safeToBreed(Animal animal) {
        return animal.m_146764_() == 0
            && !animal.m_27593_()
            && !animal.m_8077_()
            && !(animal instanceof TamableAnimal tame && tame.m_21824_());
    }

    private static boolean safeToHarvest(Animal animal) {
        return animal.m_146764_() == 0
            && !animal.m_8077_()
            && !(animal instanceof TamableAnimal tame && tame.m_21824_());
    }

    /**
     * Tests each FOOD item in order with m_6898_ on both animals and returns the first both
     * accept, or null.
     */
    private static Item compatibleFood(Animal first, Animal second) {
        for (Item item : FOOD) {
            ItemStack stack = new ItemStack(item);
            if (first.m_6898_(stack) && second.m_6898_(stack)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Checks only the two corners, so a pen spanning more chunks can pass with a middle chunk
     * unloaded.
     */
    private static boolean loaded(ServerLevel level, BlockPos[] bounds) {
        return level.m_46805_(bounds[0]) && level.m_46805_(bounds[1]);
    }

    private static BlockPos findStorageWith(ServerLevel level, BlockPos[] bounds, Item item, int count) {
        return SettlementStorageAccess.findWith(level, bounds, item, count);
    }

    private static boolean removeFood(Container cellar, Item item, int count) {
        return SettlementStorageAccess.withdraw(cellar, item, count);
    }

    /**
     * An empty DMZRancherFeed clears the display. An id that fails to parse or that resolves to
     * Items.f_41852_ leaves the hand as it is.
     */
    private static void syncFeedDisplay(CompanionEntity companion) {
        String id = companion.getPersistentData().m_128461_("DMZRancherFeed");
        if (id.isEmpty()) {
            clearFeedDisplay(companion);
            return;
        }
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) {
            return;
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(key);
        if (item == Items.f_41852_) {
            return;
        }
        // The held item is saved only on the first display, so later syncs do not overwrite the
        // saved stack with the feed item itself.
        if (!companion.getPersistentData().m_128471_("DMZRancherDisplayingFeed")) {
            ItemStack previous = companion.m_21205_();
            if (!previous.m_41619_()) {
                companion.getPersistentData().m_128365_("DMZRancherPreviousHand", previous.m_41739_(new CompoundTag()));
            }
        }
        companion.getPersistentData().m_128379_("DMZRancherDisplayingFeed", true);
        companion.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item));
    }

    /**
     * Does nothing unless feed is displayed. It restores the saved stack, or an empty one when
     * nothing was saved, then drops both keys.
     */
    private static void clearFeedDisplay(CompanionEntity companion) {
        CompoundTag data = companion.getPersistentData();
        if (!data.m_128471_("DMZRancherDisplayingFeed")) {
            return;
        }
        ItemStack previous = data.m_128425_("DMZRancherPreviousHand", 10)
            ? ItemStack.m_41712_(data.m_128469_("DMZRancherPreviousHand"))
            : ItemStack.f_41583_;
        companion.m_8061_(EquipmentSlot.MAINHAND, previous);
        data.m_128473_("DMZRancherPreviousHand");
        data.m_128473_("DMZRancherDisplayingFeed");
    }

    /**
     * Adds 1 to the max corner so the last block is included and extends 6 blocks down and up.
     * Corners (0,64,0) and (9,64,9) give a box from (0,58,0) to (10,70,10).
     */
    private static AABB penArea(BlockPos[] pen) {
        return new AABB(pen[0].m_123341_(), pen[0].m_123342_() - 6, pen[0].m_123343_(),
            pen[1].m_123341_() + 1, pen[1].m_123342_() + 6, pen[1].m_123343_() + 1);
    }

    /** Treat the fences and gate that outline a pen as its real grazing bounds. */
    private static BlockPos[] penBounds(ServerLevel level, BlockPos[] selected) {
        // The vertical scan runs from 6 below the min corner to 5 above the max corner, clamped to
        // the world's build limits.
        int minScanY = Math.max(level.m_141937_(), selected[0].m_123342_() - 6);
        int maxScanY = Math.min(level.m_151558_() - 1, selected[1].m_123342_() + 5);
        // Each of the four edges is refined on its own. If the result would be empty or inverted
        // on either axis, the registered corners are used unchanged.
        int minX = fenceBoundary(level, selected[0].m_123341_(), selected[0].m_123343_(), selected[1].m_123343_(), minScanY, maxScanY, true, true);
        int maxX = fenceBoundary(level, selected[1].m_123341_(), selected[0].m_123343_(), selected[1].m_123343_(), minScanY, maxScanY, true, false);
        int minZ = fenceBoundary(level, selected[0].m_123343_(), selected[0].m_123341_(), selected[1].m_123341_(), minScanY, maxScanY, false, true);
        int maxZ = fenceBoundary(level, selected[1].m_123343_(), selected[0].m_123341_(), selected[1].m_123341_(), minScanY, maxScanY, false, false);
        if (minX < maxX && minZ < maxZ) {
            // Refined bounds keep the registered Y values, so only X and Z move.
            return new BlockPos[]{new BlockPos(minX, selected[0].m_123342_(), minZ), new BlockPos(maxX, selected[1].m_123342_(), maxZ)};
        }
        return selected;
    }

    /**
     * For each line from 3 before to 3 past the edge, counts the across-columns, including 2 extra
     * on each side, that contain a fence-tagged block or a gate at any scanned height. The first
     * hit in a column ends that column's vertical scan.
     */
    private static int fenceBoundary(ServerLevel level, int edge, int acrossMin, int acrossMax,
                                     int minY, int maxY, boolean xAxis, boolean minimum) {
        int best = edge;
        int bestScore = 0;
        for (int offset = -3; offset <= 3; offset++) {
            int line = edge + offset;
            int fenceColumns = 0;
            int gates = 0;
            for (int across = acrossMin - 2; across <= acrossMax + 2; across++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = xAxis ? new BlockPos(line, y, across) : new BlockPos(across, y, line);
                    if (!level.m_46805_(pos)) {
                        continue;
                    }
                    BlockState state = level.m_8055_(pos);
                    // Membership in BlockTags.f_13039_ or being a FenceGateBlock marks a column as
                    // part of the fence line.
                    if (state.m_204336_(BlockTags.f_13039_) || state.m_60734_() instanceof FenceGateBlock) {
                        fenceColumns++;
                        if (state.m_60734_() instanceof FenceGateBlock) {
                            gates++;
                        }
                        break;
                    }
                }
            }
            // A line needs at least 2 columns. The score rewards columns and gates and penalises
            // distance: 10 columns and 1 gate at offset 1 score 40 + 2 - 2 = 40.
            if (fenceColumns >= 2) {
                int score = fenceColumns * 4 + gates * 2 - Math.abs(offset) * 2;
                // On equal scores the line closer to the registered edge wins.
                if (score > bestScore || (score == bestScore && Math.abs(offset) < Math.abs(best - edge))) {
                    best = line;
                    bestScore = score;
                }
            }
        }
        // Do not let one stray fence post redefine the whole pen.
        if (minimum && best > edge + 2 || !minimum && best < edge - 2) {
            return edge;
        }
        return best;
    }

    /**
     * Targets the pen's centre column at its heightmap top when that top lies within 6 blocks of
     * the pen's Y range; otherwise it uses the min corner's Y.
     */
    private static BlockPos penWorkPosition(ServerLevel level, BlockPos[] pen) {
        int x = (pen[0].m_123341_() + pen[1].m_123341_()) / 2;
        int z = (pen[0].m_123343_() + pen[1].m_123343_()) / 2;
        int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (topY >= pen[0].m_123342_() - 6 && topY <= pen[1].m_123342_() + 6) {
            return new BlockPos(x, topY, z);
        }
        return new BlockPos(x, pen[0].m_123342_(), z);
    }

    /**
     * Checks X and Z inclusively and ignores height, so a companion above or below the pen counts
     * as inside.
     */
    private static boolean inside(BlockPos position, BlockPos[] bounds) {
        return position.m_123341_() >= bounds[0].m_123341_() && position.m_123341_() <= bounds[1].m_123341_()
            && position.m_123343_() >= bounds[0].m_123343_() && position.m_123343_() <= bounds[1].m_123343_();
    }

    /**
     * Public entry for go-home trips. It works only when go-home is set and m_5803_ is false,
     * returns true if a crossing is already active, and for a rancher tries to plan one through
     * routeThroughGate.
     */
    public static boolean startHomeGateTravel(CompanionEntity companion, ServerLevel level, BlockPos destination) {
        CompoundTag data = companion.getPersistentData();
        if (companion.m_5803_() || !data.m_128471_("DMZSettlementGoHome")) {
            return false;
        }
        if (data.m_128471_("DMZRancherGateTravel")) {
            return true;
        }
        SettlementResidentData.Resident resident =
            SettlementResidentData.get(level.m_7654_()).getResident(companion.m_20148_());
        if (resident == null || !"rancher".equalsIgnoreCase(resident.job())) {
            return false;
        }
        return routeThroughGate(companion, level, destination);
    }

    /**
     * Looks for the cheapest fence gate between the companion and a target on the opposite side of
     * any loaded pen's refined bounds. On success it records a stage-0 crossing and returns true;
     * if no pen separates them or no usable gate exists, it returns false.
     */
    private static boolean routeThroughGate(CompanionEntity companion, ServerLevel level, BlockPos target) {
        CompoundTag data = companion.getPersistentData();
        if (data.m_128441_("DMZRancherGateTravel")) {
            return true;
        }
        BlockPos from = companion.m_20183_();
        BlockPos foundGate = null;
        Direction foundDirection = null;
        double bestCost = Double.MAX_VALUE;
        for (BlockPos[] raw : SettlementFoundation.workplaceBoundsAll(
            level.m_7654_(), companion.getOwnerUUID(), "pen")) {
            if (!loaded(level, raw)) {
                continue;
            }
            BlockPos[] pen = penBounds(level, raw);
            // Pens where both points are on the same side need no crossing and are skipped.
            if (inside(from, pen) == inside(target, pen)) {
                continue;
            }
            // The gate search box widens the pen by 1 horizontally and covers 6 below to 5 above,
            // so gates set in the fence line itself are found.
            BlockPos min = pen[0].m_7918_(-1, -6, -1);
            BlockPos max = pen[1].m_7918_(1, 5, 1);
            for (BlockPos cursor : BlockPos.m_121940_(min, max)) {
                BlockPos candidate = cursor.m_7949_();
                BlockState state = level.m_8055_(candidate);
                if (!(state.m_60734_() instanceof FenceGateBlock)
                    || !state.m_61138_(FenceGateBlock.f_54117_)) {
                    continue;
                }
                Direction facing = state.m_61143_(FenceGateBlock.f_54117_);
                // Both directions along the gate's facing are tried. The neighbour on the
                // companion's side must be the one outside the chosen boundary side, the far
                // neighbour must be on the other side, and both must pass the shape check.
                for (Direction boundary : new Direction[]{facing, facing.m_122424_()}) {
                    BlockPos outside = candidate.m_121945_(boundary.m_122424_());
                    BlockPos inside = candidate.m_121945_(boundary);
                    if (inside(outside, pen) == inside(inside, pen)
                        || inside(outside, pen) != inside(from, pen)
                        || !level.m_8055_(outside).m_60812_(level, outside).m_83281_()
                        || !level.m_8055_(inside).m_60812_(level, inside).m_83281_()) {
                        continue;
                    }
                    // Cost adds the companion-to-near-side and target-to-far-side distance
                    // measures, and the lowest across all pens wins.
                    double cost = from.m_123331_(outside) + target.m_123331_(inside);
                    if (cost < bestCost) {
                        bestCost = cost;
                        foundGate = candidate;
                        foundDirection = boundary;
                    }
                }
            }
        }
        if (foundGate == null) {
            return false;
        }
        // Wandering and staying are cleared so nothing holds the companion in place during the
        // crossing.
        if (companion.isWandering()) {
            companion.setWandering(false);
        }
        if (companion.isStaying()) {
            companion.setStaying(false);
        }
        // These keys form the crossing state that tickGateTravel reads and finishGateTravel
        // clears.
        data.m_128379_("DMZRancherGateTravel", true);
        data.m_128356_("DMZRancherGateCrossPos", foundGate.m_121878_());
        data.m_128405_("DMZRancherGateDirection", foundDirection.m_122411_());
        data.m_128356_("DMZRancherGateTarget", target.m_121878_());
        data.m_128356_("DMZRancherGateStart", level.m_46467_());
        data.m_128405_("DMZRancherGateStage", 0);
        return true;
    }

    /**
     * Advances one crossing a tick. Stage 0 walks to the near-side cell; stage 1 opens the gate
     * and stops pathing; stage 2 steers straight through with the move control. Stages can fall
     * through within the same tick.
     */
    private static void tickGateTravel(CompanionEntity companion, ServerLevel level) {
        CompoundTag data = companion.getPersistentData();
        BlockPos gate = BlockPos.m_122022_(data.m_128454_("DMZRancherGateCrossPos"));
        BlockState state = level.m_8055_(gate);
        // A gate that has vanished ends the crossing at once; after more than 1200 ticks the
        // crossing is retried up to 3 times with a fresh travel to the target before the counters
        // are cleared.
        if (!(state.m_60734_() instanceof FenceGateBlock)
            || level.m_46467_() - data.m_128454_("DMZRancherGateStart") > NAVIGATION_ATTEMPT_TICKS) {
            boolean expired = level.m_46467_() - data.m_128454_("DMZRancherGateStart") > NAVIGATION_ATTEMPT_TICKS;
            BlockPos destination = data.m_128441_("DMZRancherGateTarget")
                ? BlockPos.m_122022_(data.m_128454_("DMZRancherGateTarget")) : null;
            int retries = data.m_128451_("DMZRancherGateRetries");
            finishGateTravel(companion, level, gate);
            if (expired && destination != null && retries < MAX_NAVIGATION_RETRIES) {
                data.m_128405_("DMZRancherGateRetries", retries + 1);
                data.m_128356_("DMZRancherWorkingUntil", level.m_46467_() + NAVIGATION_ATTEMPT_TICKS);
                travel(companion, destination);
            } else if (expired) {
                data.m_128473_("DMZRancherGateRetries");
                data.m_128473_("DMZRancherWorkingUntil");
            }
            return;
        }
        Direction direction = Direction.m_122376_(data.m_128451_("DMZRancherGateDirection"));
        BlockPos outside = gate.m_121945_(direction.m_122424_());
        BlockPos inside = gate.m_121945_(direction);
        int stage = data.m_128451_("DMZRancherGateStage");
        if (stage == 0) {
            // Within 3.5 by m_20275_ of the near-side cell, the companion moves on to stage 1 in
            // this same tick.
            if (companion.m_20275_(outside.m_123341_() + 0.5, outside.m_123342_(), outside.m_123343_() + 0.5) > 3.5D) {
                companion.m_21573_().m_26519_(outside.m_123341_() + 0.5, outside.m_123342_(), outside.m_123343_() + 0.5, 1.0D);
                return;
            }
            data.m_128405_("DMZRancherGateStage", 1);
        }
        if (data.m_128451_("DMZRancherGateStage") == 1) {
            if (!state.m_61143_(FenceGateBlock.f_53341_)) {
                level.m_7731_(gate, state.m_61124_(FenceGateBlock.f_53341_, true), 3);
            }
            // Pathing stops so it cannot fight the direct steering of stage 2 through the open
            // gate.
            companion.m_21573_().m_26573_();
            data.m_128405_("DMZRancherGateStage", 2);
        }
        if (data.m_128451_("DMZRancherGateStage") == 2) {
            if (companion.isWandering()) {
                companion.setWandering(false);
            }
            if (companion.isStaying()) {
                companion.setStaying(false);
            }
            // Projects the companion's offset from the gate centre onto the crossing direction.
            // Heading east, an X of gate.x + 1.45 gives 0.95 and ends the crossing.
            double distanceAlongGate = (companion.m_20185_() - (gate.m_123341_() + 0.5)) * direction.m_122429_()
                + (companion.m_20189_() - (gate.m_123343_() + 0.5)) * direction.m_122431_();
            if (distanceAlongGate < 0.95D) {
                companion.m_21566_().m_6849_(inside.m_123341_() + 0.5, inside.m_123342_(), inside.m_123343_() + 0.5, 1.0D);
                return;
            }
            // After passing through, the gate is closed, the retry count is reset, and normal
            // pathing resumes toward the stored target.
            BlockPos destination = BlockPos.m_122022_(data.m_128454_("DMZRancherGateTarget"));
            finishGateTravel(companion, level, gate);
            data.m_128473_("DMZRancherGateRetries");
            companion.m_21573_().m_26519_(destination.m_123341_() + 0.5, destination.m_123342_(), destination.m_123343_() + 0.5, 1.0D);
        }
    }

    /**
     * Ends a crossing only when its gate's chunk is loaded, but always drops the auto-close
     * record, closing that gate first if it is loaded and still has f_53341_ set.
     */
    private static void suspendGateForRescue(CompanionEntity companion, ServerLevel level) {
        CompoundTag data = companion.getPersistentData();
        if (data.m_128471_("DMZRancherGateTravel")) {
            BlockPos gate = BlockPos.m_122022_(data.m_128454_("DMZRancherGateCrossPos"));
            if (level.m_46805_(gate)) {
                finishGateTravel(companion, level, gate);
            }
        }
        if (data.m_128441_("DMZRancherGatePos")) {
            BlockPos gate = BlockPos.m_122022_(data.m_128454_("DMZRancherGatePos"));
            if (level.m_46805_(gate)) {
                BlockState state = level.m_8055_(gate);
                if (state.m_60734_() instanceof FenceGateBlock && state.m_61143_(FenceGateBlock.f_53341_)) {
                    level.m_7731_(gate, state.m_61124_(FenceGateBlock.f_53341_, false), 3);
                }
            }
            data.m_128473_("DMZRancherGatePos");
            data.m_128473_("DMZRancherGateOpenedAt");
        }
    }

    /**
     * Runs once per night. It ends any crossing, closes the recorded gate, clears the timers,
     * retry counters, work order and inspection, restores the hand and stops navigation.
     */
    private static void pauseRancherAtNight(CompanionEntity companion, ServerLevel level) {
        CompoundTag data = companion.getPersistentData();
        if (data.m_128441_("DMZRancherGateTravel")) {
            finishGateTravel(companion, level, BlockPos.m_122022_(data.m_128454_("DMZRancherGateCrossPos")));
        }
        if (data.m_128441_("DMZRancherGatePos")) {
            BlockPos gate = BlockPos.m_122022_(data.m_128454_("DMZRancherGatePos"));
            if (level.m_46805_(gate)) {
                BlockState state = level.m_8055_(gate);
                if (state.m_60734_() instanceof FenceGateBlock && state.m_61143_(FenceGateBlock.f_53341_)) {
                    level.m_7731_(gate, state.m_61124_(FenceGateBlock.f_53341_, false), 3);
                }
            }
            data.m_128473_("DMZRancherGatePos");
            data.m_128473_("DMZRancherGateOpenedAt");
        }
        data.m_128473_("DMZRancherWorkingUntil");
        data.m_128473_("DMZRancherGateRetries");
        data.m_128473_("DMZRancherPathRetries");
        data.m_128473_("DMZRancherRetryAfter");
        data.m_128379_("DMZSettlementGoWork", false);
        data.m_128473_("DMZRancherInspectPending");
        data.m_128473_("DMZRancherInspectStart");
        clearFeedDisplay(companion);
        companion.m_21573_().m_26573_();
    }

    /**
     * Closes the gate if it is still a fence gate with f_53341_ set, then clears the six crossing
     * keys. Retry counters are left for the caller to manage.
     */
    private static void finishGateTravel(CompanionEntity companion, ServerLevel level, BlockPos gate) {
        BlockState state = level.m_8055_(gate);
        if (state.m_60734_() instanceof FenceGateBlock && state.m_61143_(FenceGateBlock.f_53341_)) {
            level.m_7731_(gate, state.m_61124_(FenceGateBlock.f_53341_, false), 3);
        }
        CompoundTag data = companion.getPersistentData();
        data.m_128473_("DMZRancherGateTravel");
        data.m_128473_("DMZRancherGateCrossPos");
        data.m_128473_("DMZRancherGateDirection");
        data.m_128473_("DMZRancherGateStart");
        data.m_128473_("DMZRancherGateStage");
        data.m_128473_("DMZRancherGateTarget");
    }

    /**
     * Stamps a 1200-tick working window and clears stay and wander. A target across a pen boundary
     * is handed to routeThroughGate; otherwise a direct path is requested.
     */
    private static void travel(CompanionEntity companion, BlockPos position) {
        if (companion.m_9236_() instanceof ServerLevel level) {
            companion.getPersistentData().m_128356_("DMZRancherWorkingUntil", level.m_46467_() + NAVIGATION_ATTEMPT_TICKS);
        }
        if (companion.isStaying()) {
            companion.setStaying(false);
        }
        if (companion.isWandering()) {
            companion.setWandering(false);
        }
        if (companion.m_9236_() instanceof ServerLevel world && routeThroughGate(companion, world, position)) {
            return;
        }
        boolean started = companion.m_21573_().m_26519_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5, 1.0D);
        // Failed path requests are counted at most once every 1200 ticks. Failures at 100, 1400
        // and 2700 count as 1, 2 and 3, and the third resets the counters and the working window.
        if (!started) {
            CompoundTag data = companion.getPersistentData();
            long gameTime = companion.m_9236_().m_46467_();
            if (gameTime < data.m_128454_("DMZRancherRetryAfter")) {
                return;
            }
            int retries = data.m_128451_("DMZRancherPathRetries") + 1;
            data.m_128405_("DMZRancherPathRetries", retries);
            data.m_128356_("DMZRancherRetryAfter", gameTime + NAVIGATION_ATTEMPT_TICKS);
            if (retries >= MAX_NAVIGATION_RETRIES) {
                data.m_128473_("DMZRancherWorkingUntil");
                data.m_128473_("DMZRancherPathRetries");
                data.m_128473_("DMZRancherRetryAfter");
            }
        } else {
            // A successful start clears the failure count and back-off, so later failures are
            // counted from scratch.
            companion.getPersistentData().m_128473_("DMZRancherPathRetries");
            companion.getPersistentData().m_128473_("DMZRancherRetryAfter");
        }
    }
}
