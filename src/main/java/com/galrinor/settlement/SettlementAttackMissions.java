/*
 * Tracks one settlement attack mission per player and moves each through a traveling phase and a
 * fighting phase from a server tick handler. begin finds the nearest outpost or tower structure
 * and records the destination, dimension and an expiry 36000 ticks ahead. Once per 20 server
 * ticks, a player within 96 blocks of the destination triggers spawnEnemies. Live enemies are then
 * retargeted and fire ki techniques. Enemies leave the mission's list when they go down, either on
 * tick or through onEnemyDeath, and an empty list completes the mission through
 * SettlementMissionRewards. The static handlers share the active map through get.
 */
package com.galrinor.settlement;

import com.galrinor.combat.CompanionKiTechniqueHandler;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementAttackMissions extends SavedData {
	/**
	 * Name under which get stores and finds this data.
	 */
	private static final String FILE = "galrinor_settlement_attacks";
	/**
	 * Keyed by player UUID, so a player has at most one mission, which begin enforces. Each tag
	 * holds Owner, Settlement, Type, Dimension, Destination, Phase and Expires, plus Enemies once
	 * fighting starts.
	 */
	private final Map<UUID, CompoundTag> active = new HashMap<>();
	/**
	 * Counts END-phase server ticks so that onServerTick works only on every twentieth one. It is
	 * static and is not part of the stored data.
	 */
	private static int tickCounter;
	/**
	 * Persistent-data key on each enemy holding the earliest game time for its next ki attempt.
	 */
	private static final String NEXT_KI = "DMZAttackNextKi";
	/**
	 * Enemies draw five distinct techniques from these seven, and attemptAttackTechnique walks the
	 * same array.
	 */
	private static final String[] TECHNIQUES = {"masenko", "kamehameha", "galick_gun", "death_beam", "kienzan", "burning_attack", "sokidan"};

	private SettlementAttackMissions() {
	}

	/**
	 * Returns the single shared instance stored under FILE, built by load when stored data exists
	 * or by the empty constructor otherwise.
	 */
	public static SettlementAttackMissions get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(SettlementAttackMissions::load,
				SettlementAttackMissions::new, FILE);
	}

	/**
	 * Rebuilds the map from the "Missions" compound list, keyed by each entry's Owner. Entries
	 * without an Owner are skipped, and a later entry with the same Owner replaces an earlier one.
	 */
	private static SettlementAttackMissions load(CompoundTag root) {
		var data = new SettlementAttackMissions();
		ListTag list = root.m_128437_("Missions", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag tag = list.m_128728_(i);
			if (tag.m_128403_("Owner")) data.active.put(tag.m_128342_("Owner"), tag.m_6426_());
		}
		return data;
	}

	/**
	 * Keys are not written separately, because load recovers them from each tag's Owner.
	 */
	@Override
	public CompoundTag m_7176_(CompoundTag root) {
		ListTag list = new ListTag();
		for (CompoundTag tag : active.values()) list.add(tag.m_6426_());
		root.m_128365_("Missions", list);
		return root;
	}

	/**
	 * Returns an empty tag instead of null when the player has no mission or it targets another
	 * settlement, so callers can always read from the result.
	 */
	public CompoundTag snapshot(UUID player, UUID settlement) {
		CompoundTag mission = active.get(player);
		if (mission == null || !mission.m_128403_("Settlement")
				|| !mission.m_128342_("Settlement").equals(settlement)) return new CompoundTag();
		return mission.m_6426_();
	}

	public void begin(ServerPlayer player, UUID settlement, String type) {
		if (active.containsKey(player.m_20148_())) {
			player.m_213846_(Component.m_237113_("Finish your current attack mission first."));
			return;
		}
		// Any type other than "outpost" or "tower" is ignored without a message to the player.
		if (!type.equals("outpost") && !type.equals("tower")) return;
		ServerLevel level = player.m_284548_();
		ResourceLocation id = type.equals("outpost") ? ResourceLocation.fromNamespaceAndPath("minecraft", "pillager_outpost")
				: ResourceLocation.fromNamespaceAndPath("dragonminez", "rrtower");
		ResourceKey<Structure> key = ResourceKey.m_135785_(Registries.f_256944_, id);
		Holder<Structure> holder = level.m_9598_().m_175515_(Registries.f_256944_)
				.m_203636_(key).orElse(null);
		if (holder == null) {
			player.m_213846_(Component.m_237113_("This world has no registered " + id + " structure."));
			return;
		}
		// A null search result or a null position both end the call with a message, and no mission
		// is stored.
		var nearest = level.m_7726_().m_8481_().m_223037_(
				level, HolderSet.m_205809_(holder), player.m_20183_(), 100, false);
		BlockPos location = nearest == null ? null : nearest.getFirst();
		if (location == null) {
			player.m_213846_(Component.m_237113_("No " + id + " could be located within the search radius."));
			return;
		}
		CompoundTag mission = new CompoundTag();
		mission.m_128362_("Owner", player.m_20148_());
		mission.m_128362_("Settlement", settlement);
		mission.m_128359_("Type", type);
		mission.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
		// Stored as a packed long, which spawnEnemies and onServerTick unpack with BlockPos.
		mission.m_128356_("Destination", location.m_121878_());
		mission.m_128359_("Phase", "Traveling");
		mission.m_128356_("Expires", level.m_46467_() + 36000L);
		active.put(player.m_20148_(), mission);
		m_77762_();
		player.m_213846_(Component.m_237113_("Attack mission: " + id + " at "
				+ location.m_123344_() + ". Approach the destination to begin the encounter."));
	}

	/**
	 * Spawns 2 to 4 unowned companions around the player's current position and scales each to at
	 * least 1500 battle power, or 150 times the player's health if that is higher. Only the UUIDs
	 * of enemies that actually joined the world are recorded. If none joined, the phase stays
	 * Traveling, so the next check within range retries.
	 */
	private void spawnEnemies(ServerPlayer player, CompoundTag mission) {
		ServerLevel level = player.m_284548_();
		BlockPos origin = BlockPos.m_122022_(mission.m_128454_("Destination"));
		ListTag enemies = new ListTag();
		int count = 2 + level.f_46441_.m_188503_(3);
		for (int i = 0; i < count; i++) {
			CompanionEntity enemy = ModEntities.COMPANION.get().m_20615_(level);
			if (enemy == null) continue;
			var character = SettlementVisitorEvents.createCharacter(level.f_46441_);
			enemy.setCompanionCharacterData(character.save());
			enemy.m_6593_(net.minecraft.network.chat.Component.m_237113_(
					SettlementEncounterNames.randomName(character, level.f_46441_)));
			enemy.m_20340_(true);
			enemy.setOwnerUUID(null);
			enemy.m_21530_();
			enemy.m_21557_(false);
			enemy.setStaying(false);
			enemy.scaleEncounterAllyToBattlePower(Math.max(1500, player.m_21223_() * 150.0));
			SettlementVisitorEvents.equipTraveler(enemy, level.f_46441_);
			// Removing each drawn entry keeps the five techniques distinct, leaving two of the
			// seven unused per enemy.
			java.util.ArrayList<String> kiPool = new java.util.ArrayList<>(java.util.List.of(TECHNIQUES));
			for (int ability = 0; ability < 5; ability++) {
				enemy.getCompanionStats().unlockKiTechnique(
						kiPool.remove(level.f_46441_.m_188503_(kiPool.size())));
			}
			enemy.getCompanionStats().boostEncounterResistance(0.10);
			enemy.syncCompanionStats();
			enemy.getCompanionResources().fillEnergy();
			enemy.syncCompanionResources();
			// The first ki attempt becomes possible 40 to 99 ticks after the spawn.
			enemy.getPersistentData().m_128356_(NEXT_KI,
					level.m_46467_() + 40L + level.f_46441_.m_188503_(60));
			// Enemies spawn around the player, alternating sides and spreading further out.
			int x = player.m_20183_().m_123341_() + (i % 2 == 0 ? 1 : -1) * (12 + i / 2 * 5);
			int z = player.m_20183_().m_123343_() + (i % 2 == 0 ? 1 : -1) * (10 + i / 2 * 5);
			int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			enemy.m_7678_(x + 0.5, y + 1, z + 0.5, 0.0F, 0.0F);
			// These tags let onEnemyDeath find the owning mission, and they keep chooseTarget from
			// counting attack enemies as allies.
			enemy.getPersistentData().m_128379_("DMZSettlementAttackEnemy", true);
			enemy.getPersistentData().m_128362_("DMZSettlementAttackOwner", player.m_20148_());
			if (level.m_7967_(enemy)) {
				CompoundTag id = new CompoundTag();
				id.m_128362_("Id", enemy.m_20148_());
				enemies.add(id);
				// An empty assignments map means the first target is picked by distance alone.
				LivingEntity initialTarget = chooseTarget(enemy, player, level, new HashMap<>());
				if (initialTarget != null) enemy.startSettlementDefenseCombat(initialTarget);
			}
		}
		if (enemies.isEmpty()) {
			player.m_213846_(Component.m_237113_("Attack encounter could not start. Try approaching again."));
			return;
		}
		mission.m_128365_("Enemies", enemies);
		mission.m_128359_("Phase", "Fighting");
		m_77762_();
		player.m_213846_(Component.m_237113_("Attack started! " + enemies.size()
				+ " hostile companions have arrived near you. Defeat them to complete the mission."));
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Short-circuiting means the counter advances only on END ticks that have a server, and
		// the rest runs on every twentieth of those.
		if (event.phase != TickEvent.Phase.END || event.getServer() == null || ++tickCounter % 20 != 0) return;
		SettlementAttackMissions saved = get(event.getServer());
		List<ServerPlayer> players = event.getServer().m_6846_().m_11314_();
		for (ServerPlayer player : players) {
			CompoundTag mission = saved.active.get(player.m_20148_());
			// A mission is paused, expiry included, while its owner is in a different dimension.
			if (mission == null || !mission.m_128461_("Dimension")
					.equals(player.m_9236_().m_46472_().m_135782_().toString())) continue;
			ServerLevel level = player.m_284548_();
			// Expiry is checked before the phase, so a mission still ends mid-fight, and
			// completeAttack gets false.
			if (level.m_46467_() >= mission.m_128454_("Expires")) {
				saved.active.remove(player.m_20148_());
				SettlementMissionRewards.get(player.f_8924_).completeAttack(
						player, mission.m_128342_("Settlement"), false);
				saved.m_77762_();
				player.m_213846_(Component.m_237113_("Attack mission expired. No rewards awarded."));
				continue;
			}
			if (mission.m_128461_("Phase").equals("Traveling")) {
				BlockPos origin = BlockPos.m_122022_(mission.m_128454_("Destination"));
				double dx = player.m_20185_() - (origin.m_123341_() + 0.5), dz = player.m_20189_() - (origin.m_123343_() + 0.5);
				// This is a horizontal squared-distance test. For example, dx 60 and dz 70 give
				// 8500, which is within 9216, so enemies spawn.
				if (dx * dx + dz * dz <= 96.0 * 96.0) saved.spawnEnemies(player, mission);
				continue;
			}
			if (mission.m_128461_("Phase").equals("Fighting")) {
				ListTag enemies = mission.m_128437_("Enemies", 10);
				Map<UUID, Integer> assignments = new HashMap<>();
				// Walking backwards lets remove(i) run without shifting entries not yet visited.
				for (int i = enemies.size() - 1; i >= 0; i--) {
					UUID id = enemies.m_128728_(i).m_128342_("Id");
					Entity entity = level.m_8791_(id);
					// Enemies that are not currently loaded stay on the list.
					if (!(entity instanceof CompanionEntity enemy)) continue;
					if (!enemy.m_6084_() || enemy.isKnockedOut() || enemy.isCompanionDead()) {
						enemies.remove(i);
						saved.m_77762_();
					} else if (enemy.m_20280_(player) < 90.0 * 90.0) {
						LivingEntity target = chooseTarget(enemy, player, level, assignments);
						if (target != null) {
							// Counting assignments makes later enemies in this pass prefer targets
							// that are less covered.
							assignments.merge(target.m_20148_(), 1, Integer::sum);
							enemy.startSettlementDefenseCombat(target);
							attemptAttackTechnique(enemy, target, level);
						} else enemy.stopSettlementDefenseCombat();
					}
				}
				// Unloaded enemies stay listed, so completion waits until each one is removed here
				// or by onEnemyDeath.
				if (enemies.isEmpty()) {
					saved.active.remove(player.m_20148_());
					SettlementMissionRewards.get(player.f_8924_).completeAttack(
							player, mission.m_128342_("Settlement"), true);
					saved.m_77762_();
					player.m_213846_(Component.m_237113_(
							"Attack successful! Collect your reward in Settlement Menu > Rewards."));
				}
			}
		}
	}

	/**
	 * Candidates are the player, if within 90 blocks, and living companions within 70 blocks of
	 * the enemy that the player owns or that are residents owned by the player. The lowest score
	 * wins: squared distance, plus 650 per enemy already assigned, minus 220 for the current
	 * target. For example, a player 20 blocks away with one assignment scores 1050 and an ally 25
	 * blocks away scores 625, so the ally is chosen.
	 */
	private static LivingEntity chooseTarget(CompanionEntity enemy, ServerPlayer player, ServerLevel level,
			Map<UUID, Integer> assignments) {
		if (enemy == null || player == null || !player.m_6084_() || player.m_5833_()) return null;
		List<LivingEntity> candidates = new ArrayList<>();
		if (enemy.m_20280_(player) <= 90.0 * 90.0) candidates.add(player);
		SettlementResidentData residents = SettlementResidentData.get(level.m_7654_());
		for (CompanionEntity ally : level.m_6443_(CompanionEntity.class,
				new AABB(enemy.m_20183_()).m_82400_(70.0), companion -> companion != enemy
				&& companion.m_6084_() && !companion.m_213877_()
				&& !companion.isKnockedOut() && !companion.isCompanionDead()
				&& !companion.getPersistentData().m_128471_("DMZSettlementAttackEnemy"))) {
			boolean owned = player.m_20148_().equals(ally.getOwnerUUID());
			var resident = residents.getResident(ally.m_20148_());
			boolean settlementAlly = resident != null && player.m_20148_().equals(resident.ownerId());
			if (owned || settlementAlly) candidates.add(ally);
		}
		if (candidates.isEmpty()) return null;
		LivingEntity current = enemy.m_5448_();
		// Prefer close targets, spread enemies over targets and slightly favour the current one.
		return candidates.stream().min(Comparator.comparingDouble(candidate ->
				enemy.m_20280_(candidate) + assignments.getOrDefault(candidate.m_20148_(), 0) * 650.0
				- (candidate == current ? 220.0 : 0.0))).orElse(null);
	}

	/**
	 * Acts only on a live target within 44 blocks once NEXT_KI has passed. Starting at a random
	 * offset and wrapping (offset 5 checks 5, 6, 0, 1…), it uses the first technique that the
	 * enemy has and the handler accepts. Success delays the next try by 160 to 259 ticks, and
	 * failure by 40 ticks.
	 */
	private static void attemptAttackTechnique(CompanionEntity enemy, LivingEntity target, ServerLevel level) {
		if (target == null || !target.m_6084_() || target.m_213877_() || enemy.isKnockedOut()
				|| enemy.isCompanionDead() || enemy.m_20280_(target) > 44.0 * 44.0) return;
		var data = enemy.getPersistentData();
		if (level.m_46467_() < data.m_128454_(NEXT_KI)) return;
		int offset = level.f_46441_.m_188503_(TECHNIQUES.length);
		for (int i = 0; i < TECHNIQUES.length; i++) {
			String id = TECHNIQUES[(offset + i) % TECHNIQUES.length];
			if (enemy.getCompanionStats().hasKiTechnique(id)
					&& CompanionKiTechniqueHandler.tryUseTechnique(enemy, target, id)) {
				data.m_128356_(NEXT_KI, level.m_46467_() + 160L + level.f_46441_.m_188503_(100));
				return;
			}
		}
		data.m_128356_(NEXT_KI, level.m_46467_() + 40L);
	}

	/**
	 * Removes every entry with the dead enemy's UUID from its owner's active mission. An emptied
	 * list is completed on the next tick that reaches the fighting check.
	 */
	@SubscribeEvent
	public static void onEnemyDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof CompanionEntity enemy)
				|| !(enemy.m_9236_() instanceof ServerLevel level)) return;
		CompoundTag tag = enemy.getPersistentData();
		if (!tag.m_128471_("DMZSettlementAttackEnemy") || !tag.m_128403_("DMZSettlementAttackOwner")) return;
		SettlementAttackMissions saved = get(level.m_7654_());
		CompoundTag mission = saved.active.get(tag.m_128342_("DMZSettlementAttackOwner"));
		if (mission == null) return;
		ListTag enemies = mission.m_128437_("Enemies", 10);
		for (int i = enemies.size() - 1; i >= 0; i--) {
			if (enemies.m_128728_(i).m_128342_("Id").equals(enemy.m_20148_())) {
				enemies.remove(i);
				saved.m_77762_();
			}
		}
	}
}
