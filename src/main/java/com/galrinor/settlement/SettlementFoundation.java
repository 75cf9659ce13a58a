/*
 * Lets a player found a settlement at their position, register buildings in it and manage resident
 * companions, through a Blueprint item, /dmzc settlement commands and action strings passed to
 * handleAction. Settlements and buildings live in the Registry saved data, which each call fetches
 * from server storage and which is marked dirty after changes. Rooms are found by a flood-fill
 * scan and outdoor areas by two corners kept per player in static maps; both paths end in
 * saveBuilding's type, overlap and distance checks. openMenu packs the settlement, residents,
 * candidates, missions and families into one tag for SettlementNetwork, and many actions reopen it
 * afterwards.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionTrackerData;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

//Establishes and registers purpose-built settlements through a Blueprint item.
public final class SettlementFoundation {
  /**
   * Horizontal radius around a settlement center that counts as inside it; saveBuilding also uses
   * it to connect a building to the center. createNamed passes it to intersectsAny, which adds it
   * again, so two settlement centers must be at least 128 blocks apart horizontally.
   */
  private static final int START_RADIUS = 64;
  /**
   * Largest horizontal gap, in blocks, between a new building and an existing one for the new one
   * to join the settlement. nearby() also treats a player within this distance of any building box
   * as being in the settlement.
   */
  private static final int BUILDING_GAP = 32;
  /**
   * Cap on the air cells the flood fill in scan may dequeue. A room whose interior exceeds it is
   * rejected as too large or not enclosed.
   */
  private static final int MAX_SCAN_BLOCKS = 4096;
  /**
   * Largest X or Z offset from the scan's start cell, and largest X or Z extent (max minus min) of
   * a manual selection. An extent of 40 means 41 blocks inclusive, which matches the 41x25x41
   * message.
   */
  private static final int MAX_SCAN_WIDTH = 40;
  /**
   * Same limit for the vertical axis, and also the farthest hasRoof looks upward for cover.
   */
  private static final int MAX_SCAN_HEIGHT = 24;
  /**
   * Building type names that saveBuilding accepts. Only house, cellar and kitchen can be found by
   * the room scan in registerBuilding; the rest need a manual corner selection.
   */
  private static final Set<String> TYPES = Set.of("house", "cellar", "kitchen",
      "farm", "training", "fishing", "warehouse", "lumberyard", "pen");
  /**
   * Per-player corner selection made by sneak-clicking blocks with the Blueprint. These maps are
   * held only in memory and are emptied for a player once saveBuilding stores any building.
   */
  private static final Map<UUID, BlockPos> FIRST_CORNER = new ConcurrentHashMap<>();
  private static final Map<UUID, BlockPos> SECOND_CORNER = new ConcurrentHashMap<>();
  /**
   * Dimension in which the first corner was clicked. registerManual refuses to build a box when
   * the player is now in a different dimension.
   */
  private static final Map<UUID, ResourceLocation> CORNER_DIMENSION = new ConcurrentHashMap<>();

  //Owned-settlement lookup without exposing implementation types.
  public static java.util.UUID ownedSettlementId(MinecraftServer server, java.util.UUID owner) {
    // A null server or owner gives null without a lookup, and so does an owner with no settlement.
    if (server == null || owner == null) return null;
    Settlement settlement = Registry.get(server).owned(owner);
    return settlement == null ? null : settlement.id;
  }

  /**
   * Pairs a settlement's center with the server level of its dimension, so callers get both in one
   * value.
   */
  public record ResidentDestination(ServerLevel level, BlockPos center) {}

  /**
   * Looks up a settlement by id and returns where it is, or null for an unknown id.
   */
  public static ResidentDestination residentDestination(MinecraftServer server,
      java.util.UUID settlementId) {
    if (server == null || settlementId == null) return null;
    Settlement settlement = Registry.get(server).settlements.get(settlementId);
    if (settlement == null) return null;
    // The dimension is stored as a resource location, so it is wrapped back into a level key
    // before the server lookup. A dimension the server has no level for gives null instead of a
    // destination.
    ServerLevel level = server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
        net.minecraft.core.registries.Registries.f_256858_, settlement.dimension));
    return level == null ? null : new ResidentDestination(level, settlement.center);
  }

  /**
   * Resolves through Registry.nearby, which only matches settlements this player owns in their
   * current dimension. A player standing in someone else's settlement therefore gets null.
   */
  public static java.util.UUID visitorSettlementId(ServerPlayer player) {
    Settlement settlement = Registry.get(player.f_8924_).nearby(player);
    return settlement == null ? null : settlement.id;
  }

  /**
   * Same lookup as visitorSettlementId, returning the stored center instead of the id.
   */
  public static BlockPos visitorSettlementCenter(ServerPlayer player) {
    Settlement settlement = Registry.get(player.f_8924_).nearby(player);
    return settlement == null ? null : settlement.center;
  }

  /**
   * Collects the bounds of every building of the given type, compared without case, from every
   * settlement of this owner in any dimension. Each entry is a two-element array of the stored min
   * and max corners. An owner with no match gets an empty list.
   */
  public static List<BlockPos[]> workplaceBoundsAll(MinecraftServer server,
      java.util.UUID owner, String type) {
    List<BlockPos[]> found = new ArrayList<>();
    for (Settlement settlement : Registry.get(server).settlements.values()) {
      if (!settlement.owner.equals(owner)) continue;
      for (Building building : settlement.buildings.values()) {
        if (building.type.equalsIgnoreCase(type)) {
          found.add(new BlockPos[] { building.min, building.max });
        }
      }
    }
    return found;
  }

  /**
   * Picks a workplace of the given type for a position. The first box that contains it, with all
   * six bounds inclusive, wins at once; otherwise the box whose midpoint is nearest is chosen.
   * Returns null when the owner has no building of that type.
   */
  public static BlockPos[] workplaceBounds(MinecraftServer server, java.util.UUID owner,
      String type, BlockPos near) {
    BlockPos[] best = null;
    double closest = Double.MAX_VALUE;
    for (BlockPos[] bounds : workplaceBoundsAll(server, owner, type)) {
      if (near.m_123341_() >= bounds[0].m_123341_() && near.m_123341_() <= bounds[1].m_123341_()
          && near.m_123342_() >= bounds[0].m_123342_()
          && near.m_123342_() <= bounds[1].m_123342_()
          && near.m_123343_() >= bounds[0].m_123343_()
          && near.m_123343_() <= bounds[1].m_123343_()) return bounds;
      // The midpoint uses doubles, so a box from x 0 to 5 has center x 2.5 rather than a truncated
      // 2.
      double cx = (bounds[0].m_123341_() + bounds[1].m_123341_()) * 0.5D;
      double cy = (bounds[0].m_123342_() + bounds[1].m_123342_()) * 0.5D;
      double cz = (bounds[0].m_123343_() + bounds[1].m_123343_()) * 0.5D;
      double distance = near.m_203198_(cx, cy, cz);
      // The strict comparison keeps the earlier box on a tie.
      if (distance < closest) {
        closest = distance;
        best = bounds;
      }
    }
    return best;
  }

  /**
   * Livestock cap of the first pen found in this owner's settlements, in registry order. It is 12
   * when there is no pen, the same as a new Building's default.
   */
  public static int penLimit(MinecraftServer server, java.util.UUID owner) {
    for (Settlement settlement : Registry.get(server).settlements.values()) {
      if (!settlement.owner.equals(owner)) continue;
      for (Building building : settlement.buildings.values()) {
        if (building.type.equals("pen")) return building.livestockLimit;
      }
    }
    return 12;
  }

  /**
   * Auto-slaughter setting of the first pen found, in the same order as penLimit; false when the
   * owner has no pen.
   */
  public static boolean penSlaughter(MinecraftServer server, java.util.UUID owner) {
    for (Settlement settlement : Registry.get(server).settlements.values()) {
      if (!settlement.owner.equals(owner)) continue;
      for (Building building : settlement.buildings.values()) {
        if (building.type.equals("pen")) return building.autoSlaughter;
      }
    }
    return false;
  }

  /**
   * Backs the pen commands; a null argument leaves that setting alone. Only the first pen in an
   * owned settlement of the player's current dimension is changed. The result, 1 or 0, becomes the
   * command's return value.
   */
  private static int updatePen(ServerPlayer player, Integer limit, Boolean slaughter) {
    Registry registry = Registry.get(player.f_8924_);
    for (Settlement settlement : registry.settlements.values()) {
      if (!settlement.owner.equals(player.m_20148_())
          || !settlement.dimension.equals(player.m_9236_().m_46472_().m_135782_())) continue;
      for (Building building : settlement.buildings.values()) {
        if (!building.type.equals("pen")) continue;
        // Clamped to 4 through 40 even though the command argument already has that range, so a
        // direct call with 50 stores 40.
        if (limit != null) building.livestockLimit = Math.max(4, Math.min(40, limit));
        if (slaughter != null) building.autoSlaughter = slaughter;
        // Marks the registry dirty so the pen change is written with the world.
        registry.m_77762_();
        player.m_213846_(Component.m_237113_("Animal Pen: maximum "
            + building.livestockLimit + ", slaughter "
            + (building.autoSlaughter ? "ON" : "OFF")));
        return 1;
      }
    }
    player.m_213846_(Component.m_237113_("Register an Animal Pen in your settlement first."));
    return 0;
  }

  /**
   * Used by the sneak-use of the Blueprint and by the create command, neither of which offers a
   * name choice.
   */
  private static void establish(ServerPlayer player) {
    createNamed(player, "New Settlement");
  }

  private static void createNamed(ServerPlayer player, String name) {
      // Name rules: not blank, at most 40 characters and no control characters such as newlines.
      // The create action trims the name before it gets here.
      if (name.isBlank() || name.length() > 40 || name.chars().anyMatch(Character::isISOControl)) {
        player.m_213846_(Component.m_237113_("Settlement name must contain 1-40 printable characters."));
        return;
      }
      Registry registry = Registry.get(player.f_8924_);
      // A player may own only one settlement; a second attempt just shows the menu of the existing
      // one.
      if (registry.owned(player.m_20148_()) != null) {
        player.m_213846_(Component.m_237113_("You already own a settlement.")); openMenu(player); return;
      }
      BlockPos center = player.m_20183_();
      ResourceLocation dimension = player.m_9236_().m_46472_().m_135782_();
      // Rejects a site whose center is under 128 blocks from another settlement center, or within
      // 64 blocks of any registered building box, in the same dimension and for any owner.
      // Example: an existing center at x 0, z 0 blocks a new center at x 120, because 120 squared
      // is below 128 squared, but allows one at x 128.
      if (registry.intersectsAny(dimension, center, START_RADIUS)) {
        player.m_213846_(Component.m_237113_("A settlement is already too close to this location.")); return;
      }
      // The center is the player's block position at founding and is final afterwards. A random id
      // keys the settlement in the registry.
      Settlement settlement = new Settlement(UUID.randomUUID(), player.m_20148_(), name, dimension, center);
      registry.settlements.put(settlement.id, settlement); registry.m_77762_();
      player.m_213846_(Component.m_237113_("Settlement " + name + " established.")); openMenu(player);
  }

  /**
   * Counts beds in a box by their head half only, so each two-block bed counts once. It returns -1
   * at the first unloaded position; openMenu reads that as unknown and keeps the stored count.
   */
  private static int countCurrentBeds(ServerLevel level, BlockPos min, BlockPos max) {
    int count = 0;
    for (BlockPos position : BlockPos.m_121940_(min, max)) {
      if (!level.m_46805_(position)) return -1;
      BlockState state = level.m_8055_(position);
      if (state.m_204336_(BlockTags.f_13038_) && state.m_61138_(BedBlock.f_49440_)
          && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) count++;
    }
    return count;
  }

  /**
   * Gives a resident the first free bed in any registered House of the settlement the player is
   * near. Houses are visited in registration order and positions in box order. Houses whose stored
   * bed count is zero are skipped without scanning, and unloaded positions are passed over.
   */
  public static boolean assignHousing(ServerPlayer player, java.util.UUID residentId) {
    Registry registry = Registry.get(player.f_8924_); Settlement settlement = registry.nearby(player);
    if (settlement == null) return false; SettlementResidentData data = SettlementResidentData.get(player.f_8924_);
    SettlementResidentData.Resident resident = data.getResident(residentId);
    // The resident must belong to this player and to this settlement; otherwise the method returns
    // false without a message.
    if (resident == null || !resident.ownerId().equals(player.m_20148_())
        || !resident.settlementId().equals(settlement.id)) return false;
    ServerLevel level = player.f_8924_.m_129880_(player.m_9236_().m_46472_());
    if (level == null) return false;
    for (Building building : settlement.buildings.values()) {
      if (!building.type.equals("house") || building.beds <= 0) continue;
      for (BlockPos candidate : BlockPos.m_121940_(building.min, building.max)) {
        if (!level.m_46805_(candidate)) continue;
        BlockState state = level.m_8055_(candidate);
        if (!state.m_204336_(BlockTags.f_13038_) || !state.m_61138_(BedBlock.f_49440_)
            || state.m_61143_(BedBlock.f_49440_) != BedPart.HEAD) continue;
        // assignBed decides whether the bed can be taken, and when it refuses, the search moves on
        // to the next head block. The loop position is copied before it is handed over, because
        // the box iteration reuses one mutable position.
        if (data.assignBed(residentId, player.m_20148_(), building.id, candidate.m_7949_())) {
          player.m_213846_(Component.m_237113_(resident.name() + " assigned a bed at "
              + candidate.m_123344_())); return true;
        }
      }
    }
    player.m_213846_(Component.m_237113_("No unassigned, loaded beds found in registered Houses."));
    return false;
  }

  /**
   * Assigns a bed the player clicked. A click on either half is resolved to the head: a foot half
   * steps one block in the direction stored on the bed, which is where its head lies. The head
   * must sit inside a registered House of the player's nearby settlement.
   */
  public static boolean assignSelectedBed(ServerPlayer player, java.util.UUID residentId,
      BlockPos selectedPos) {
    Settlement settlement = Registry.get(player.f_8924_).nearby(player);
    if (settlement == null || !settlement.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
      player.m_213846_(Component.m_237113_("Stand inside your Settlement to assign a bed."));
      return false;
    }
    SettlementResidentData data = SettlementResidentData.get(player.f_8924_);
    SettlementResidentData.Resident resident = data.getResident(residentId);
    if (resident == null || !resident.ownerId().equals(player.m_20148_())
        || !resident.settlementId().equals(settlement.id)) {
      player.m_213846_(Component.m_237113_("That resident is not assigned to your Settlement."));
      return false;
    }
    ServerLevel level = player.m_284548_();
    // An unloaded selection fails without a message.
    if (!level.m_46805_(selectedPos)) return false;
    BlockState state = level.m_8055_(selectedPos);
    if (!(state.m_60734_() instanceof BedBlock) || !state.m_61138_(BedBlock.f_49440_)) {
      player.m_213846_(Component.m_237113_("Shift + Right-click a bed inside a registered House."));
      return false;
    }
    BlockPos head = state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? selectedPos
        : selectedPos.m_121945_(state.m_61143_(BedBlock.f_54117_));
    Building house = houseAt(settlement, head);
    if (house == null) {
      player.m_213846_(Component.m_237113_("That bed is not inside a registered House."));
      return false;
    }
    // A refusal from assignBed is reported as the bed belonging to another companion of the
    // settlement.
    if (!data.assignBed(residentId, player.m_20148_(), house.id, head.m_7949_())) {
      player.m_213846_(Component.m_237113_("That bed belongs to another Settlement companion."));
      return false;
    }
    player.m_213846_(Component.m_237113_("Assigned " + resident.name()
        + " to the bed at " + head.m_123344_() + "."));
    return true;
  }

  /**
   * Finds a standing spot for a resident next to its bed, inside the house that holds the bed. A
   * spot needs empty collision at feet and head height and a solid block below, and the one
   * nearest to the bed by squared distance wins. Returns null when the resident is not this
   * owner's, the settlement is in another dimension, the bed is outside every house, or no spot
   * fits.
   */
  public static BlockPos assignedHouseInterior(ServerLevel level, java.util.UUID ownerId,
      java.util.UUID residentId, BlockPos bed) {
    SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_())
        .getResident(residentId);
    if (resident == null || !resident.ownerId().equals(ownerId)) return null;
    for (Settlement settlement : Registry.get(level.m_7654_()).settlements.values()) {
      if (!settlement.id.equals(resident.settlementId())
          || !settlement.dimension.equals(level.m_46472_().m_135782_())) continue;
      Building house = houseAt(settlement, bed);
      // A bed outside every house ends the search with null.
      if (house == null) return null;
      BlockPos best = null; double bestDistance = Double.MAX_VALUE;
      // Candidates stay within 4 blocks of the bed horizontally and 1 block vertically, and off
      // the house's outer shell: x and z run from min+1 to max-1, and y from min+1 to max-2 to
      // leave headroom. Example: a bed at (10,64,10) in a house from (5,63,5) to (15,68,15) gives
      // x and z from 6 to 14 and y from 64 to 65. Loops run x, then z, then y, and the strict
      // comparison keeps the first spot found on a tie.
      for (int x = Math.max(house.min.m_123341_() + 1, bed.m_123341_() - 4);
          x <= Math.min(house.max.m_123341_() - 1, bed.m_123341_() + 4); x++) {
        for (int z = Math.max(house.min.m_123343_() + 1, bed.m_123343_() - 4);
            z <= Math.min(house.max.m_123343_() - 1, bed.m_123343_() + 4); z++) {
          for (int y = Math.max(house.min.m_123342_() + 1, bed.m_123342_() - 1);
              y <= Math.min(house.max.m_123342_() - 2, bed.m_123342_() + 1); y++) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (!level.m_46805_(candidate)) continue;
            if (level.m_8055_(candidate).m_60812_(level, candidate).m_83281_()
                && level.m_8055_(candidate.m_7494_()).m_60812_(level, candidate.m_7494_()).m_83281_()
                && !level.m_8055_(candidate.m_7495_()).m_60812_(level, candidate.m_7495_()).m_83281_()) {
              double distance = candidate.m_123331_(bed);
              if (distance < bestDistance) { best = candidate; bestDistance = distance; }
            }
          }
        }
      }
      return best;
    }
    return null;
  }

  /**
   * Returns the first House whose box contains the position, all bounds inclusive, in registration
   * order, or null if there is none. Other building types are ignored.
   */
  private static Building houseAt(Settlement settlement, BlockPos position) {
    for (Building building : settlement.buildings.values()) {
      if ("house".equals(building.type)
          && position.m_123341_() >= building.min.m_123341_()
          && position.m_123341_() <= building.max.m_123341_()
          && position.m_123342_() >= building.min.m_123342_()
          && position.m_123342_() <= building.max.m_123342_()
          && position.m_123343_() >= building.min.m_123343_()
          && position.m_123343_() <= building.max.m_123343_()) return building;
    }
    return null;
  }

  /**
   * Like assignHousing, but limited to the House that contains the player's own block position,
   * and it sends a message for each rule that rejects the request.
   */
  public static boolean assignHousingHere(ServerPlayer player, java.util.UUID residentId) {
    Settlement settlement = Registry.get(player.f_8924_).nearby(player);
    if (settlement == null) {
      player.m_213846_(Component.m_237113_("You must be inside your settlement.")); return false;
    }
    Building house = houseAt(settlement, player.m_20183_());
    if (house == null) {
      player.m_213846_(Component.m_237113_("Stand inside a registered House to set a home.")); return false;
    }
    SettlementResidentData data = SettlementResidentData.get(player.f_8924_);
    SettlementResidentData.Resident resident = data.getResident(residentId);
    if (resident == null || !resident.ownerId().equals(player.m_20148_())
        || !resident.settlementId().equals(settlement.id)) {
      player.m_213846_(Component.m_237113_("That companion is not one of your settlement residents."));
      return false;
    }
    ServerLevel level = player.f_8924_.m_129880_(player.m_9236_().m_46472_());
    if (level == null) return false;
    // Scans the whole House box in block order and takes the first head half that assignBed
    // accepts.
    for (BlockPos candidate : BlockPos.m_121940_(house.min, house.max)) {
      if (!level.m_46805_(candidate)) continue;
      BlockState state = level.m_8055_(candidate);
      if (!state.m_204336_(BlockTags.f_13038_) || !state.m_61138_(BedBlock.f_49440_)
          || state.m_61143_(BedBlock.f_49440_) != BedPart.HEAD) continue;
      if (data.assignBed(residentId, player.m_20148_(), house.id, candidate.m_7949_())) {
        player.m_213846_(Component.m_237113_(
            "Home assigned to " + resident.name() + " at " + candidate.m_123344_()));
        return true;
      }
    }
    player.m_213846_(Component.m_237113_("This House has no available beds.")); return false;
  }

  /**
   * Finds the player's resident whose name matches the typed name, ignoring case and surrounding
   * spaces in the typed name. Exactly one match is required. No match or several matches produce a
   * message and null, so the commands never act on an ambiguous name.
   */
  private static java.util.UUID residentByName(ServerPlayer player, String name) {
    List<SettlementResidentData.Resident> matches = SettlementResidentData.get(player.f_8924_)
        .getOwnedResidents(player.m_20148_()).stream()
        .filter(r -> r.name().equalsIgnoreCase(name.trim())).toList();
    if (matches.isEmpty()) {
      player.m_213846_(Component.m_237113_("No settlement resident named '" + name + "' was found."));
      return null;
    }
    if (matches.size() > 1) {
      player.m_213846_(Component.m_237113_("More than one settlement resident has that name. Use their Home & Family interaction instead."));
      return null;
    }
    return matches.get(0).companionId();
  }

  /**
   * Fills Race, Class and Personality on a menu entry. Stored tracker data fills a missing race
   * and class first. A loaded companion entity then overwrites class, and race too if it has a
   * character, so live values beat saved ones. Any field still absent or blank ends as Unknown.
   */
  private static void populateCharacterInfo(ServerPlayer player, net.minecraft.nbt.CompoundTag entry,
      java.util.UUID id) {
    boolean hasRace = entry.m_128441_("Race") && !entry.m_128461_("Race").isBlank();
    if (!hasRace) {
      for (CompanionTrackerData.CompanionRecord record :
          CompanionTrackerData.get(player.f_8924_).getCompanions(player.m_20148_())) {
        if (record.companionUUID().equals(id)) {
          entry.m_128359_("Race", record.race());
          entry.m_128359_("Class", record.companionClass());
          break;
        }
      }
    }
    // Only the first loaded companion entity with this id is used; other entity types with that id
    // are passed over.
    for (ServerLevel world : player.f_8924_.m_129785_()) {
      Entity entity = world.m_8791_(id);
      if (!(entity instanceof CompanionEntity companion)) continue;
      if (companion.getCompanionCharacter() != null) {
        entry.m_128359_("Race", companion.getCompanionCharacter().getRaceName());
      }
      entry.m_128359_("Class", companion.getCompanionClass());
      String personality = companion.getPersistentData().m_128461_("DMZPersonality");
      if (!personality.isBlank()) entry.m_128359_("Personality", personality);
      break;
    }
    if (!entry.m_128441_("Race") || entry.m_128461_("Race").isBlank()) entry.m_128359_("Race", "Unknown");
    if (!entry.m_128441_("Class") || entry.m_128461_("Class").isBlank()) entry.m_128359_("Class", "Unknown");
    if (!entry.m_128441_("Personality") || entry.m_128461_("Personality").isBlank()) {
      entry.m_128359_("Personality", "Unknown");
    }
  }

  /**
   * Sends the settlement menu. A player without a settlement gets a tag holding only the create
   * prompt. Otherwise the menu tag is the settlement's own save data, extended with mission,
   * resident, candidate, reward, marriage and family lists, so the client reads the same keys that
   * are written to disk.
   */
  private static void openMenu(ServerPlayer player) {
      Settlement settlement = Registry.get(player.f_8924_).owned(player.m_20148_());
      if (settlement == null) {
        net.minecraft.nbt.CompoundTag createPrompt = new net.minecraft.nbt.CompoundTag(); createPrompt.m_128379_("CreateSettlement", true);
        SettlementNetwork.open(player, createPrompt); return;
      }
      // Bed counts are refreshed only when the player stands in the settlement's dimension,
      // because the level is resolved only for that case. A building whose count comes back
      // unknown (-1) keeps its stored value, and the registry is marked dirty only if some count
      // changed.
      ServerLevel level = player.m_9236_().m_46472_().m_135782_().equals(settlement.dimension) ? player.f_8924_.m_129880_(player.m_9236_().m_46472_()) : null;
      boolean changed = false;
      if (level != null) for (Building building : settlement.buildings.values()) {
        int count = countCurrentBeds(level, building.min, building.max);
        if (count >= 0 && count != building.beds) { building.beds = count; changed = true; }
      }
      if (changed) Registry.get(player.f_8924_).m_77762_();
      // save builds a new tag, so the extra keys added below do not enter the stored registry
      // data.
      net.minecraft.nbt.CompoundTag tag = settlement.save();
      tag.m_128365_("AttackMission", SettlementAttackMissions.get(player.f_8924_)
          .snapshot(player.m_20148_(), settlement.id));
      // Type 10 selects compound entries. Each building gets integer X and Z midpoints for the
      // client. Division truncates toward zero, so min x -5 and max x 2 give -1.
      net.minecraft.nbt.ListTag buildings = tag.m_128437_("Buildings", 10);
      for (int i = 0; i < buildings.size(); i++) {
        net.minecraft.nbt.CompoundTag b = buildings.m_128728_(i);
        BlockPos min = BlockPos.m_122022_(b.m_128454_("Min")); BlockPos max = BlockPos.m_122022_(b.m_128454_("Max"));
        b.m_128405_("X", (min.m_123341_() + max.m_123341_()) / 2); b.m_128405_("Z", (min.m_123343_() + max.m_123343_()) / 2);
      }
      net.minecraft.nbt.ListTag residents = new net.minecraft.nbt.ListTag();
      for (SettlementResidentData.Resident resident : SettlementResidentData.get(player.f_8924_).getResidents(settlement.id)) {
        net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
        entry.m_128362_("Id", resident.companionId()); entry.m_128359_("Name", resident.name());
        entry.m_128359_("Origin", resident.origin().name());
        // The default job "resident" is shown as Unassigned.
        entry.m_128359_("Role", resident.job().equalsIgnoreCase("resident") ? "Unassigned"
            : resident.job());
        BlockPos bed = SettlementResidentData.get(player.f_8924_).getBed(resident.companionId());
        if (bed != null) entry.m_128359_("Home", bed.m_123344_());
        populateCharacterInfo(player, entry, resident.companionId());
        residents.add(entry);
      }
      tag.m_128365_("Residents", residents);
      // Candidates come from two sources: every companion the tracker lists for this player,
      // marked CREATED, and encountered companions, marked ENCOUNTER.
      net.minecraft.nbt.ListTag eligible = new net.minecraft.nbt.ListTag();
      for (CompanionTrackerData.CompanionRecord record : CompanionTrackerData.get(player.f_8924_)
          .getCompanions(player.m_20148_())) {
        net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
        entry.m_128362_("Id", record.companionUUID()); entry.m_128359_("Name", record.displayName());
        entry.m_128359_("Origin", "CREATED"); entry.m_128359_("Race", record.race());
        entry.m_128359_("Class", record.companionClass());
        entry.m_128359_("Role", "Unassigned"); populateCharacterInfo(player, entry, record.companionUUID()); eligible.add(entry);
      }
      net.minecraft.nbt.ListTag encountered = SettlementCompanionManager.encounterRecords(player);
      for (int i = 0; i < encountered.size(); i++) {
        net.minecraft.nbt.CompoundTag original = encountered.m_128728_(i);
        // Encounter records without a UUID are skipped, as are companions that are already
        // residents or already owned by this player, so a tracked companion is not listed a second
        // time.
        if (!original.m_128403_("EncounterUuid")) continue;
        if (SettlementResidentData.get(player.f_8924_).isResident(original.m_128342_("EncounterUuid"))
            || CompanionTrackerData.get(player.f_8924_).ownsCompanion(player.m_20148_(), original.m_128342_("EncounterUuid"))) continue;
        net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
        entry.m_128362_("Id", original.m_128342_("EncounterUuid")); entry.m_128359_("Name", original.m_128461_("Name"));
        entry.m_128359_("Origin", "ENCOUNTER"); entry.m_128359_("Race", original.m_128461_("Race"));
        entry.m_128359_("Class", original.m_128461_("Class")); entry.m_128359_("Role", "Unassigned");
        populateCharacterInfo(player, entry, original.m_128342_("EncounterUuid")); eligible.add(entry);
      }
      tag.m_128365_("Eligible", eligible);
      // Mission rewards are fetched as one snapshot and split into the two keys the menu uses.
      net.minecraft.nbt.CompoundTag missionData = SettlementMissionRewards.get(player.f_8924_)
          .snapshot(settlement.id, player.m_20148_());
      tag.m_128365_("MissionStats", missionData.m_128469_("MissionStats"));
      tag.m_128365_("MissionRewards", missionData.m_128437_("MissionRewards", 10));
      tag.m_128365_("MarriageProposals", SettlementMarriageData.get(player.f_8924_)
          .snapshot(player.m_20148_(), settlement.id));
      attachFamilies(player, settlement, tag);
      SettlementNetwork.open(player, tag);
  }

  /**
   * Builds the Families and FamilyChildren lists. The candidate parents are the player, the
   * settlement's residents and the player's tracked companions. A first pass adds a Married
   * household for each partner pair whose members are both in that set. A second pass walks their
   * children, adds a household for parents not yet listed, and counts each child under it.
   */
  private static void attachFamilies(ServerPlayer player, Settlement settlement, net.minecraft.nbt.CompoundTag tag) {
    CompanionFamilyData families = CompanionFamilyData.get(player.f_8924_);
    SettlementResidentData residents = SettlementResidentData.get(player.f_8924_);
    CompanionTrackerData tracker = CompanionTrackerData.get(player.f_8924_);
    Map<String, net.minecraft.nbt.CompoundTag> households = new java.util.LinkedHashMap<>();
    net.minecraft.nbt.ListTag children = new net.minecraft.nbt.ListTag();
    Set<java.util.UUID> seen = new HashSet<>();

    Set<java.util.UUID> possibleParents = new HashSet<>();
    possibleParents.add(player.m_20148_());
    for (SettlementResidentData.Resident resident : residents.getResidents(settlement.id)) {
      possibleParents.add(resident.companionId());
    }
    for (CompanionTrackerData.CompanionRecord record : tracker.getCompanions(player.m_20148_())) {
      possibleParents.add(record.companionUUID());
    }

    for (java.util.UUID parent : possibleParents) {
      java.util.UUID partner = families.getPartner(parent);
      if (partner == null || !possibleParents.contains(partner)) continue;
      // The pair key orders the two ids by their string form, so both partners produce the same
      // key and the pair is listed once. Example: ids starting with b and a give a key starting
      // with the a id.
      java.util.UUID p1 = parent.toString().compareTo(partner.toString()) <= 0 ? parent : partner;
      java.util.UUID p2 = p1.equals(parent) ? partner : parent;
      String group = p1 + ":" + p2;
      if (households.containsKey(group)) continue;
      net.minecraft.nbt.CompoundTag house = new net.minecraft.nbt.CompoundTag();
      house.m_128359_("Id", group); house.m_128359_("Title",
          familyDisplayName(player, p1) + " & " + familyDisplayName(player, p2));
      house.m_128359_("Status", "Married");
      // The household home is the first partner's bed, falling back to the second partner's bed,
      // and otherwise Unassigned.
      BlockPos homePos = residents.getBed(p1);
      if (homePos == null) homePos = residents.getBed(p2);
      house.m_128359_("Home", homePos == null ? "Unassigned" : homePos.m_123344_());
      house.m_128405_("Count", 0); households.put(group, house);
    }

    for (java.util.UUID parent : possibleParents) {
      for (java.util.UUID childId : families.getChildren(parent)) {
        // A child reached through both parents is counted only once, thanks to the seen set.
        if (!seen.add(childId)) continue;
        CompanionFamilyData.OffspringRecord child = families.getOffspring(childId);
        if (child == null) continue;
        java.util.List<java.util.UUID> parents = families.getParents(childId);
        if (parents.isEmpty()) continue;
        // A child with one recorded parent uses that parent twice, which gives a key such as a:a
        // and a title naming the same parent twice.
        java.util.UUID raw1 = parents.get(0),
            raw2 = parents.size() > 1 ? parents.get(1) : raw1;
        java.util.UUID p1 = raw1.toString().compareTo(raw2.toString()) <= 0 ? raw1 : raw2;
        java.util.UUID p2 = p1.equals(raw1) ? raw2 : raw1;
        String group = p1 + ":" + p2;
        String parentOne = familyDisplayName(player, p1);
        String parentTwo = familyDisplayName(player, p2);
        net.minecraft.nbt.CompoundTag home = households.get(group);
        if (home == null) {
          home = new net.minecraft.nbt.CompoundTag();
          home.m_128359_("Id", group); home.m_128359_("Title", parentOne + " & " + parentTwo);
          // A household created here for a child is Married only if the two parents are partners;
          // otherwise it is Biological Parents.
          home.m_128359_("Status", families.arePartners(p1, p2) ? "Married" : "Biological Parents");
          BlockPos homePos = residents.getBed(p1);
          if (homePos == null) homePos = residents.getBed(p2);
          home.m_128359_("Home", homePos == null ? "Unassigned" : homePos.m_123344_());
          households.put(group, home);
        }
        home.m_128405_("Count", home.m_128451_("Count") + 1);
        // Each child row starts from the family-needs snapshot for the child's growth stage at the
        // current game time, and then gets its name, stage and household key.
        net.minecraft.nbt.CompoundTag row = SettlementFamilyNeeds.get(player.f_8924_)
            .snapshot(childId, child.growthStage().name(), player.m_9236_().m_46467_());
        row.m_128359_("Name", child.name()); row.m_128359_("Stage", child.growthStage().name());
        row.m_128359_("Family", group); children.add(row);
      }
    }

    net.minecraft.nbt.ListTag homes = new net.minecraft.nbt.ListTag();
    for (net.minecraft.nbt.CompoundTag entry : households.values()) homes.add(entry);
    tag.m_128365_("Families", homes); tag.m_128365_("FamilyChildren", children);
  }

  /**
   * Display name for a parent id, tried in order: the player, a settlement resident, then a
   * tracked companion of the player. Unknown Parent is returned when none of them match.
   */
  private static String familyDisplayName(ServerPlayer player, java.util.UUID id) {
    if (player.m_20148_().equals(id)) return player.m_36316_().getName();
    SettlementResidentData.Resident resident = SettlementResidentData.get(player.f_8924_)
        .getResident(id);
    if (resident != null) return resident.name();
    for (CompanionTrackerData.CompanionRecord record : CompanionTrackerData
        .get(player.f_8924_).getCompanions(player.m_20148_())) {
      if (record.companionUUID().equals(id)) return record.displayName();
    }
    return "Unknown Parent";
  }

  /**
   * Runs one action string. The first matching prefix wins and later branches are not tried; each
   * substring offset equals its prefix's length, trailing space included. Malformed UUIDs raise
   * IllegalArgumentException, which some branches report and others ignore. Many branches reopen
   * the menu so the client sees the new state.
   */
  public static void handleAction(ServerPlayer player, String action) {
    if (action.equals("open")) { openMenu(player); return; }
    if (action.startsWith("family care ")) {
      // The expected form is family care, then a kind word, then a UUID. parts[2] is passed as the
      // kind and parts[3] is parsed as the id; any other word count is ignored.
      String[] parts = action.split(" ", 4);
      if (parts.length == 4) {
        try {
          String message = SettlementFamilyNeeds.get(player.f_8924_).care(player,
              java.util.UUID.fromString(parts[3]), parts[2]);
          player.m_213846_(Component.m_237113_(message)); openMenu(player);
        } catch (IllegalArgumentException ignored) {}
      }
      return;
    }
    if (action.startsWith("marriage approve ") || action.startsWith("marriage decline ")) {
      // The id is whatever follows the matched prefix, trimmed. The prefix decides approve or
      // decline, and a bad id reports Invalid proposal.
      boolean approve = action.startsWith("marriage approve "); String raw = action.substring(approve
          ? "marriage approve ".length() : "marriage decline ".length()).trim();
      try { String message = SettlementMarriageData.get(player.f_8924_)
          .decide(player, java.util.UUID.fromString(raw), approve);
        player.m_213846_(Component.m_237113_(message)); openMenu(player);
      } catch (IllegalArgumentException ignored) {
        player.m_213846_(Component.m_237113_("Invalid proposal."));
      }
      return;
    }
    if (action.startsWith("create ")) { createNamed(player, action.substring(7).trim()); return; }
    // Only these two exact actions start a mission; the tower action maps to tower and the other
    // to outpost.
    if (action.equals("mission outpost") || action.equals("mission tower")) {
      Settlement settlement = Registry.get(player.f_8924_).owned(player.m_20148_());
      if (settlement != null) {
        SettlementAttackMissions.get(player.f_8924_).begin(player, settlement.id,
            action.equals("mission tower") ? "tower" : "outpost");
        openMenu(player);
      }
      return;
    }
    if (action.equals("rewards claimall") || action.startsWith("rewards claim ")) {
      Settlement settlement = Registry.get(player.f_8924_).owned(player.m_20148_());
      if (settlement == null) return;
      try {
        // claimall passes a null reward id to claim, while a single claim parses the id after the
        // prefix. A count of zero is reported as an inventory-space problem.
        java.util.UUID rewardId = action.equals("rewards claimall") ? null
            : java.util.UUID.fromString(action.substring("rewards claim ".length()).trim());
        int collected = SettlementMissionRewards.get(player.f_8924_)
            .claim(player, settlement.id, rewardId);
        player.m_213846_(Component.m_237113_(collected > 0
            ? "Claimed " + collected + " mission reward items."
            : "No items could be claimed. Check your inventory space."));
        openMenu(player);
      } catch (IllegalArgumentException ignored) {}
      return;
    }
    // Sends relationship progress for one companion that this player owns and whose squared
    // distance to the player is at most 256, that is 16 blocks. Every level is searched, stopping
    // at the first owned, close match. A snapshot without a Name is not sent.
    if (action.startsWith("progress ")) {
      try {
        java.util.UUID id = java.util.UUID.fromString(action.substring(9).trim());
        for (ServerLevel world : player.f_8924_.m_129785_()) {
          Entity entity = world.m_8791_(id);
          if (entity instanceof CompanionEntity companion && companion.isOwnedBy(player)
              && companion.m_20280_(player) <= 256.0D) {
            net.minecraft.nbt.CompoundTag snapshot = SettlementRelationshipData.get(player.f_8924_)
                .snapshot(player, companion);
            if (snapshot.m_128441_("Name")) SettlementNetwork.sendProgress(player, snapshot);
            break;
          }
        }
      } catch (IllegalArgumentException ignored) {}
      return;
    }
    // Unregisters a building from the settlement the player is near and leaves the blocks in the
    // world as they are. Removing a House also frees every resident bed inside its box. For loaded
    // companions it clears their go-home flag, stops them staying and wakes them if asleep, so
    // none keeps heading to a bed that no longer counts.
    if (action.startsWith("removebuilding ")) {
      Registry registry = Registry.get(player.f_8924_); Settlement settlement = registry.nearby(player);
      if (settlement == null) {
        player.m_213846_(Component.m_237113_("No owned settlement found nearby.")); return;
      }
      try {
        UUID buildingId = UUID.fromString(action.substring(15).trim());
        // The building is removed from the map before the bed cleanup. An unknown id is reported
        // here, and nothing else changes.
        Building building = settlement.buildings.remove(buildingId);
        if (building == null) { player.m_213846_(Component.m_237113_("Building not found.")); return; }
        if (building.type.equals("house")) {
          SettlementResidentData residents = SettlementResidentData.get(player.f_8924_);
          for (SettlementResidentData.Resident resident : residents.getResidents(settlement.id)) {
            BlockPos bed = residents.getBed(resident.companionId());
            // Only beds inside the removed box, all bounds inclusive, are cleared.
            if (bed == null || bed.m_123341_() < building.min.m_123341_()
                || bed.m_123341_() > building.max.m_123341_()
                || bed.m_123342_() < building.min.m_123342_()
                || bed.m_123342_() > building.max.m_123342_()
                || bed.m_123343_() < building.min.m_123343_()
                || bed.m_123343_() > building.max.m_123343_()) continue;
            residents.clearBed(resident.companionId(), player.m_20148_());
            for (ServerLevel world : player.f_8924_.m_129785_()) {
              Entity entity = world.m_8791_(resident.companionId());
              if (entity instanceof CompanionEntity companion) {
                companion.getPersistentData().m_128379_("DMZSettlementGoHome", false);
                companion.setStaying(false); if (companion.m_5803_()) companion.m_5796_();
              }
            }
          }
        }
        registry.m_77762_();
        player.m_213846_(Component.m_237113_("Unregistered " + building.type
            + ". The physical building remains untouched.")); openMenu(player);
      } catch (IllegalArgumentException ignored) {
        player.m_213846_(Component.m_237113_("Invalid building identity."));
      }
      return;
    }
    // Moves a companion into or out of the settlement the player is near. The menu is reopened
    // even after a bad id, so the player sees the current lists.
    if (action.startsWith("movein ") || action.startsWith("moveout ")) {
      Settlement settlement = Registry.get(player.f_8924_).nearby(player);
      if (settlement == null) return;
      boolean inward = action.startsWith("movein ");
      try {
        UUID companion = UUID.fromString(action.substring(inward ? 7 : 8));
        if (inward) SettlementCompanionManager.transferIn(player, companion, settlement.id);
        else SettlementCompanionManager.transferOut(player, companion);
      } catch (IllegalArgumentException ignored) {
        player.m_213846_(Component.m_237113_("Invalid companion identity."));
      }
      openMenu(player); return;
    }
    // Sends a resident to work. It must have a real job (not resident or unassigned), be brought
    // into the world by ensureActive, and pass prepareForSettlement. Then the work flag is set,
    // any pending fisherman retry time is dropped and its current navigation is stopped.
    if (action.startsWith("residentwork ")) {
      try {
        UUID id = UUID.fromString(action.substring("residentwork ".length()).trim());
        SettlementResidentData.Resident resident = SettlementResidentData.get(player.f_8924_)
            .getResident(id);
        if (resident == null || !player.m_20148_().equals(resident.ownerId())) return;
        if ("resident".equalsIgnoreCase(resident.job())
            || "unassigned".equalsIgnoreCase(resident.job())) {
          player.m_213846_(Component.m_237113_(resident.name() + " has no assigned occupation."));
          return;
        }
        CompanionEntity companion = SettlementCompanionManager.ensureActive(player, id);
        if (companion == null) {
          player.m_213846_(Component.m_237113_(resident.name()
              + " could not be summoned for work."));
          return;
        }
        if (!SettlementCompanionManager.prepareForSettlement(companion, player)) {
          player.m_213846_(Component.m_237113_(resident.name()
              + " cannot work in their current state."));
          return;
        }
        companion.getPersistentData().m_128379_("DMZSettlementGoWork", true);
        companion.getPersistentData().m_128473_("DMZFishermanRetryAt");
        companion.m_21573_().m_26573_();
        player.m_213846_(Component.m_237113_(resident.name() + " is reporting for work."));
      } catch (IllegalArgumentException ignored) {}
      return;
    }
    // The expected form is residentfollow, a UUID, then on or off: exactly three words. Any word
    // other than on turns following off, and the go-home and go-work flags are cleared either way.
    // Turning following off makes the companion wander and, if it has no home yet, sets its
    // current position as home. Only the first loaded entity with the id is changed.
    if (action.startsWith("residentfollow ")) {
      String[] args = action.split(" ");
      if (args.length != 3) return;
      try {
        UUID id = UUID.fromString(args[1]);
        SettlementResidentData.Resident resident = SettlementResidentData.get(player.f_8924_)
            .getResident(id);
        if (resident == null || !resident.ownerId().equals(player.m_20148_())) return;
        boolean follow = args[2].equals("on");
        for (ServerLevel level : player.f_8924_.m_129785_()) {
          Entity entity = level.m_8791_(id);
          if (!(entity instanceof CompanionEntity companion)) continue;
          companion.getPersistentData().m_128379_("DMZSettlementFollow", follow);
          companion.getPersistentData().m_128379_("DMZSettlementGoHome", false);
          companion.getPersistentData().m_128379_("DMZSettlementGoWork", false);
          if (follow) companion.setFollowEnabled(player, true);
          else {
            companion.setFollowEnabled(player, false);
            companion.setWandering(true);
            if (!companion.hasHome()) companion.setHomeToCurrentPosition();
          }
          break;
        }
      } catch (IllegalArgumentException ignored) {}
      return;
    }
    // Sends a loaded resident with an assigned bed home. Follow is turned off, the go-home flag is
    // set, the night-home key is removed, and staying and wandering are disabled. The first loaded
    // entity found is used; if none is loaded, the player gets a message.
    if (action.startsWith("homego ")) {
      try {
        UUID id = UUID.fromString(action.substring(7));
        SettlementResidentData data = SettlementResidentData.get(player.f_8924_);
        SettlementResidentData.Resident resident = data.getResident(id);
        if (resident == null || !resident.ownerId().equals(player.m_20148_())) return;
        BlockPos bed = data.getBed(id);
        if (bed == null) { player.m_213846_(Component.m_237113_(resident.name() + " has no assigned bed.")); return; }
        for (ServerLevel world : player.f_8924_.m_129785_()) {
          Entity entity = world.m_8791_(id);
          if (!(entity instanceof CompanionEntity companion)) continue;
          companion.getPersistentData().m_128379_("DMZSettlementFollow", false);
          companion.getPersistentData().m_128379_("DMZSettlementGoHome", true);
          companion.getPersistentData().m_128473_("DMZSettlementNightHome");
          companion.setFollowEnabled(player, false); companion.setStaying(false);
          companion.setWandering(false);
          player.m_213846_(Component.m_237113_(resident.name() + " is heading home.")); return;
        }
        player.m_213846_(Component.m_237113_(resident.name() + " is not currently loaded."));
      } catch (IllegalArgumentException ignored) {}
      return;
    }
    // Replies with the resident's bed position as text, or an empty string when no bed is
    // assigned.
    if (action.startsWith("homequery ")) {
      try {
        UUID id = UUID.fromString(action.substring(10));
        SettlementResidentData data = SettlementResidentData.get(player.f_8924_);
        SettlementResidentData.Resident resident = data.getResident(id);
        if (resident == null || !resident.ownerId().equals(player.m_20148_())) return;
        BlockPos bed = data.getBed(id);
        SettlementNetwork.sendHomeStatus(player, id, bed == null ? "" : bed.m_123344_());
      } catch (IllegalArgumentException ignored) {}
      return;
    }
    // Sets the home from the player's current House or clears it, then sends the resulting bed
    // back in either case, so the client shows the real state even when the assignment failed.
    if (action.startsWith("homesethere ") || action.startsWith("homeclearhere ")) {
      boolean assign = action.startsWith("homesethere ");
      try {
        UUID id = UUID.fromString(action.substring(assign ? 12 : 14));
        if (assign) assignHousingHere(player, id);
        else if (SettlementResidentData.get(player.f_8924_).clearBed(id, player.m_20148_())) {
          player.m_213846_(Component.m_237113_("Home assignment removed."));
        }
        BlockPos assigned = SettlementResidentData.get(player.f_8924_).getBed(id);
        SettlementNetwork.sendHomeStatus(player, id, assigned == null ? "" : assigned.m_123344_());
      } catch (IllegalArgumentException ignored) {
        player.m_213846_(Component.m_237113_("Invalid resident identity."));
      }
      return;
    }
    // Starts bed selection for a resident the player owns, while the player is near their
    // settlement. The resident id and an expiry 1200 game ticks ahead, about one minute at the
    // normal tick rate, are kept in the player's persistent data.
    if (action.startsWith("bedselect ")) {
      try {
        UUID id = UUID.fromString(action.substring(10).trim());
        SettlementResidentData.Resident resident = SettlementResidentData.get(player.f_8924_)
            .getResident(id);
        if (resident == null || !resident.ownerId().equals(player.m_20148_())
            || Registry.get(player.f_8924_).nearby(player) == null) return;
        player.getPersistentData().m_128362_("DMZSettlementBedSelection", id);
        player.getPersistentData().m_128356_("DMZSettlementBedSelectionUntil",
            player.m_284548_().m_46467_() + 1200L);
        player.m_213846_(Component.m_237113_("Shift + Right-click a bed inside a registered House to assign it to "
            + resident.name() + "."));
      } catch (IllegalArgumentException ignored) {
        player.m_213846_(Component.m_237113_("Invalid resident identity."));
      }
      return;
    }
    // Assigns the first free bed through assignHousing, or clears the bed, and then reopens the
    // menu.
    if (action.startsWith("homeassign ") || action.startsWith("homeclear ")) {
      boolean assign = action.startsWith("homeassign ");
      try {
        UUID id = UUID.fromString(action.substring(assign ? 11 : 10));
        if (assign) assignHousing(player, id);
        else SettlementResidentData.get(player.f_8924_).clearBed(id, player.m_20148_());
      } catch (IllegalArgumentException ignored) {
        player.m_213846_(Component.m_237113_("Invalid resident identity."));
      }
      openMenu(player); return;
    }
    // The expected form is job, a UUID, then a job name. The job name is lowercased and must be
    // one of the eight listed names; anything else is dropped silently, as is an update that
    // updateJob refuses.
    if (action.startsWith("job ")) {
      String[] split = action.split(" ", 3); if (split.length != 3) return;
      try {
        UUID residentId = UUID.fromString(split[1]); String job = split[2].toLowerCase(Locale.ROOT);
        if (!Set.of("resident", "farmer", "fisherman", "guard", "trainer", "cook",
            "lumberjack", "rancher").contains(job)) return;
        if (SettlementResidentData.get(player.f_8924_).updateJob(residentId, player.m_20148_(), job)) {
          player.m_213846_(Component.m_237113_("Settlement occupation updated: " + job));
        }
      } catch (IllegalArgumentException ignored) {
        player.m_213846_(Component.m_237113_("Invalid resident identity."));
      }
      return;
    }
    // Last branch: register manual followed by a type uses the stored corners, and register
    // followed by a type runs the room scan. Unmatched actions end here with no effect.
    if (!action.startsWith("register ")) return;
    String type = action.substring(9);
    if (type.startsWith("manual ")) registerManual(player, type.substring(7));
    else registerBuilding(player, type);
    openMenu(player);
  }

  /**
   * Registers the box spanned by the player's two stored corners. The corners are sorted per axis
   * into min and max; for example, (10,64,3) and (2,70,9) give min (2,64,3) and max (10,70,9).
   * Every block must be loaded. Bed heads, storage, cookers, farmland, targets, water and lecterns
   * are tallied over the whole box before saveBuilding applies the type rules.
   */
  private static void registerManual(ServerPlayer player, String type) {
    BlockPos a = FIRST_CORNER.get(player.m_20148_());
    // With no stored dimension the comparison is false too, so this message also covers a player
    // who has not clicked a first corner.
    if (!player.m_9236_().m_46472_().m_135782_().equals(CORNER_DIMENSION.get(player.m_20148_()))) {
      player.m_213846_(Component.m_237113_("Select both corners in the same dimension.")); return;
    }
    BlockPos b = SECOND_CORNER.get(player.m_20148_());
    if (a == null || b == null) {
      player.m_213846_(Component.m_237113_("Sneak-right-click two opposite blocks with the Blueprint first.")); return;
    }
    BlockPos min = new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()));
    BlockPos max = new BlockPos(Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    if (max.m_123341_() - min.m_123341_() > MAX_SCAN_WIDTH || max.m_123343_() - min.m_123343_() > MAX_SCAN_WIDTH || max.m_123342_() - min.m_123342_() > MAX_SCAN_HEIGHT) {
      player.m_213846_(Component.m_237113_("Manual building cannot exceed 41x25x41 blocks.")); return;
    }
    if (!TYPES.contains(type)) { player.m_213846_(Component.m_237113_("Unknown building type.")); return; }
    Scan result = new Scan(); result.min = min; result.max = max;
    ServerLevel level = (ServerLevel) player.m_9236_(); Set<BlockPos> uniqueBeds = new HashSet<>();
    for (BlockPos pos : BlockPos.m_121940_(min, max)) {
      if (!level.m_46805_(pos)) { player.m_213846_(Component.m_237113_("Load the whole building first.")); return; }
      BlockState state = level.m_8055_(pos);
      // Head halves go into a set of positions, so each bed is counted once.
      if (state.m_204336_(BlockTags.f_13038_) && state.m_61138_(BedBlock.f_49440_) && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) uniqueBeds.add(pos.m_7949_());
      if (state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_50325_) || state.m_60713_(Blocks.f_50618_)) result.storage++;
      if (state.m_60713_(Blocks.f_50094_) || state.m_60713_(Blocks.f_50619_) || state.m_60713_(Blocks.f_50683_)) result.cookers++;
      if (state.m_60734_() instanceof FarmBlock) result.farmland++;
      if (state.m_60713_(Blocks.f_50716_)) result.targets++;
      if (state.m_60713_(Blocks.f_49990_)) result.water++;
      if (state.m_60713_(Blocks.f_50624_)) result.lecterns++;
    }
    result.beds = uniqueBeds.size(); saveBuilding(player, type, result);
  }

  /**
   * Registers the enclosed room the player stands in. Only house, cellar and kitchen are allowed
   * here, and the scan starts at the player's block position, which must be air.
   */
  private static void registerBuilding(ServerPlayer player, String type) {
      Registry registry = Registry.get(player.f_8924_); Settlement settlement = registry.nearby(player);
      if (settlement == null) { player.m_213846_(Component.m_237113_("Stand inside or near your settlement to register a building.")); return; }
      if (!type.equals("house") && !type.equals("cellar") && !type.equals("kitchen")) {
        player.m_213846_(Component.m_237113_("Use manual corner selection for outdoor and special buildings.")); return;
      }
      Scan result = scan((ServerLevel) player.m_9236_(), player.m_20183_());
      if (result.error != null) { player.m_213846_(Component.m_237113_("Building rejected: " + result.error)); return; }
      saveBuilding(player, type, result);
  }

  /**
   * Final gate for both registration paths. Type rules are checked in a fixed order and only the
   * first failure is reported. After that, the box must not overlap any building of any settlement
   * in the same dimension, and it must connect to this settlement.
   */
  private static void saveBuilding(ServerPlayer player, String type, Scan result) {
      if (!TYPES.contains(type)) { player.m_213846_(Component.m_237113_("Unknown building type.")); return; }
      Registry registry = Registry.get(player.f_8924_); Settlement settlement = registry.nearby(player);
      if (settlement == null) return;
      // Pen size uses the squared distance between the corners, so the diagonal must reach 4
      // blocks. For example, min (0,64,0) and max (2,64,3) give 4+9=13, which is under 16, so they
      // are rejected.
      if (type.equals("pen") && result.max.m_123331_(result.min) < 16) {
        player.m_213846_(Component.m_237113_("Animal Pen requires an area at least 4 blocks across.")); return;
      }
      if (type.equals("house") && result.beds == 0) { player.m_213846_(Component.m_237113_("Building rejected: a house requires at least one bed.")); return; }
      if (type.equals("cellar") && result.storage < 2) { player.m_213846_(Component.m_237113_("Building rejected: a food cellar requires two chests or barrels.")); return; }
      if (type.equals("farm") && result.farmland < 1) { player.m_213846_(Component.m_237113_("Farm requires at least one farmland block inside the selection.")); return; }
      // Training width is counted inclusively on X and Z, so corners 4 apart give 5 blocks.
      if (type.equals("training") && (result.max.m_123341_() - result.min.m_123341_() + 1 < 5 || result.max.m_123343_() - result.min.m_123343_() + 1 < 5 || result.targets == 0)) { player.m_213846_(Component.m_237113_("Training Ground requires a 5x5 area and a Target block.")); return; }
      if (type.equals("fishing") && result.water == 0) { player.m_213846_(Component.m_237113_("Fishing Area must include water.")); return; }
      if (type.equals("warehouse") && result.storage == 0) { player.m_213846_(Component.m_237113_("Warehouse requires a chest or barrel.")); return; }
      if (type.equals("kitchen") && result.cookers == 0) { player.m_213846_(Component.m_237113_("Building rejected: a kitchen requires a furnace, smoker, or campfire.")); return; }
      // Overlap is checked against every owner's buildings, so a new box may not share a block
      // with any registered one in that dimension.
      for (Settlement other : registry.settlements.values()) {
        if (!other.dimension.equals(settlement.dimension)) continue;
        for (Building existing : other.buildings.values()) {
          if (boundsOverlap(result.min, result.max, existing.min, existing.max)) {
            player.m_213846_(Component.m_237113_("Building rejected: overlaps a registered building.")); return;
          }
        }
      }
      // Connected means the box comes within 64 blocks horizontally of the center, or within a
      // 32-block gap of one of this settlement's buildings. The message names only the second
      // rule.
      boolean connected = horizontalDistanceSquared(result.min, result.max, settlement.center) <= START_RADIUS * START_RADIUS;
      for (Building building : settlement.buildings.values()) if (boxGap(result.min, result.max, building.min, building.max) <= BUILDING_GAP) connected = true;
      if (!connected) {
        player.m_213846_(Component.m_237113_("Building rejected: must be within 32 blocks of an existing building.")); return;
      }
      Building building = new Building(UUID.randomUUID(), type, result.min, result.max, result.beds);
      // The corner selection is cleared after any successful registration, including scanned
      // rooms.
      settlement.buildings.put(building.id, building); registry.m_77762_(); FIRST_CORNER.remove(player.m_20148_()); SECOND_CORNER.remove(player.m_20148_()); CORNER_DIMENSION.remove(player.m_20148_()); player.m_213846_(Component.m_237113_("Registered " + type + ". Beds: " + result.beds + ". Settlement boundaries expanded."));
  }

  //Flood-fills the covered air space around the start position and tallies the blocks bordering it.
  private static Scan scan(ServerLevel level, BlockPos start) {
    // The start cell must be loaded air; otherwise no fill is attempted.
    Scan result = new Scan(); if (!level.m_46805_(start) || !level.m_8055_(start).m_60795_()) { result.error = "stand in an empty interior space"; return result; }
    // visited holds the air cells already queued. walls holds the bordering solid cells, so each
    // is tallied once even when several interior cells touch it.
    ArrayDeque<BlockPos> queue = new ArrayDeque<>(); Set<BlockPos> visited = new HashSet<>(), walls = new HashSet<>();
    queue.add(start.m_7949_()); visited.add(start.m_7949_()); int roofed = 0, total = 0, doors = 0;
    BlockPos min = start, max = start;
    while (!queue.isEmpty()) {
      // Each dequeued cell counts toward total, and going past 4096 cells rejects the room.
      BlockPos pos = queue.removeFirst(); if (++total > MAX_SCAN_BLOCKS) { result.error = "interior too large or not fully enclosed"; return result; }
      // Offsets are measured from the start, so a room can reach 40 blocks to either side
      // horizontally and 24 blocks up or down.
      if (Math.abs(pos.m_123341_() - start.m_123341_()) > MAX_SCAN_WIDTH || Math.abs(pos.m_123343_() - start.m_123343_()) > MAX_SCAN_WIDTH || Math.abs(pos.m_123342_() - start.m_123342_()) > MAX_SCAN_HEIGHT) { result.error = "room too large or open to the outside"; return result; }
      // The bounds grow over interior air cells only, so the stored box is the inside of the room
      // and not its walls.
      min = new BlockPos(Math.min(min.m_123341_(), pos.m_123341_()), Math.min(min.m_123342_(), pos.m_123342_()), Math.min(min.m_123343_(), pos.m_123343_()));
      max = new BlockPos(Math.max(max.m_123341_(), pos.m_123341_()), Math.max(max.m_123342_(), pos.m_123342_()), Math.max(max.m_123343_(), pos.m_123343_()));
      if (hasRoof(level, pos)) roofed++;
      for (Direction direction : Direction.values()) {
        // Every neighbor of every interior cell must be loaded; one unloaded neighbor rejects the
        // whole room.
        BlockPos next = pos.m_121945_(direction); if (!level.m_46805_(next)) { result.error = "building crosses unloaded chunks"; return result; }
        BlockState state = level.m_8055_(next);
        // A neighbor is a wall when it is not air and holds fluid, has a collision shape, or is a
        // door of any state. Other non-air blocks without collision or fluid are treated as open
        // space.
        if (!state.m_60795_() && (!state.m_60819_().m_76178_() || !state.m_60812_(level, next).m_83281_() || state.m_60734_() instanceof DoorBlock)) {
          if (walls.add(next.m_7949_())) {
            if (state.m_60734_() instanceof DoorBlock) doors++; if (state.m_204336_(BlockTags.f_13038_) && state.m_61138_(BedBlock.f_49440_) && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) result.beds++;
            if (state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_50325_) || state.m_60713_(Blocks.f_50618_)) result.storage++;
            if (state.m_60713_(Blocks.f_50094_) || state.m_60713_(Blocks.f_50619_) || state.m_60713_(Blocks.f_50683_)) result.cookers++;
            if (state.m_60734_() instanceof FarmBlock) result.farmland++;
            if (state.m_60713_(Blocks.f_50716_)) result.targets++;
            if (state.m_60713_(Blocks.f_49990_)) result.water++;
            if (state.m_60713_(Blocks.f_50624_)) result.lecterns++;
          }
        } else if (hasRoof(level, next) && visited.add(next.m_7949_())) queue.add(next.m_7949_());
      }
    }
    // The errors are checked in this order and only the first is kept. Every cell after the start
    // was queued only after passing hasRoof, so roofed falls short of total only when the start
    // cell is uncovered. The bounds are set even on error, but callers check error first.
    if (doors == 0) result.error = "a door is required"; else if (roofed != total) result.error = "the room needs overhead cover"; else if (total < 6) result.error = "room is too small";
    result.min = min; result.max = max; return result;
  }

  /**
   * Looks straight up from the cell, through at most 24 blocks and not past the world's top limit,
   * for a block with a collision shape. An unloaded block, or reaching the limit, means no roof.
   * Example: a cell at y 64 checks y 65 to 88.
   */
  private static boolean hasRoof(ServerLevel level, BlockPos pos) {
    for (int y = pos.m_123342_() + 1; y <= Math.min(level.m_151558_() - 1, pos.m_123342_() + MAX_SCAN_HEIGHT); y++) {
      BlockPos roof = new BlockPos(pos.m_123341_(), y, pos.m_123343_()); if (!level.m_46805_(roof)) return false;
      if (!level.m_8055_(roof).m_60812_(level, roof).m_83281_()) return true;
    }
    return false;
  }

  /**
   * Inclusive overlap of boxes a-b and c-d on all three axes. Boxes that only touch, such as one
   * ending at x 10 and one starting at x 10, count as overlapping.
   */
  private static boolean boundsOverlap(BlockPos a, BlockPos b, BlockPos c, BlockPos d) {
    return a.m_123341_() <= d.m_123341_() && b.m_123341_() >= c.m_123341_() && a.m_123342_() <= d.m_123342_() && b.m_123342_() >= c.m_123342_() && a.m_123343_() <= d.m_123343_() && b.m_123343_() >= c.m_123343_();
  }

  /**
   * Horizontal gap between box a-b and box c-d: the larger of the X and Z separations, with zero
   * on an axis where they overlap, and Y ignored. Example: X ranges 0-10 and 20-30 with
   * overlapping Z give 10.
   */
  private static int boxGap(BlockPos a, BlockPos b, BlockPos c, BlockPos d) {
    int x = Math.max(0, Math.max(c.m_123341_() - b.m_123341_(), a.m_123341_() - d.m_123341_())), z = Math.max(0, Math.max(c.m_123343_() - b.m_123343_(), a.m_123343_() - d.m_123343_()));
    return Math.max(x, z);
  }

  /**
   * Squared horizontal distance from a point to the X-Z rectangle of a box, zero when the point is
   * inside. Long arithmetic keeps the square from overflowing for distant coordinates. Passing one
   * position as both min and max gives a plain point-to-point distance, as nearby and
   * intersectsAny do with a center. Example: box x 0-10 and point x 15, with z inside, give 25.
   */
  private static long horizontalDistanceSquared(BlockPos min, BlockPos max, BlockPos pos) {
    long x = Math.max(0L, Math.max((long) min.m_123341_() - pos.m_123341_(), (long) pos.m_123341_() - max.m_123341_()));
    long z = Math.max(0L, Math.max((long) min.m_123343_() - pos.m_123343_(), (long) pos.m_123343_() - max.m_123343_()));
    return x * x + z * z;
  }

  /**
   * Saved data holding every settlement on the server, keyed by id. Insertion order is kept, so
   * owned and nearby return the earliest matching settlement.
   */
  private static final class Registry extends SavedData {
    private static final String FILE = "galrinor_player_settlements";
    private final Map<java.util.UUID, Settlement> settlements = new LinkedHashMap<>();
    /**
     * Loads the data from server storage under FILE, or creates an empty registry when none
     * exists. Callers fetch it again on each use rather than keeping it.
     */
    private static Registry get(MinecraftServer server) { return server.m_129783_().m_8895_().m_164861_(Registry::load, Registry::new, FILE); }
    private Settlement owned(java.util.UUID owner) { for (Settlement s : settlements.values()) if (s.owner.equals(owner)) return s; return null; }
    /**
     * The player's settlement at their current spot: one they own in their dimension whose center
     * is within 64 blocks horizontally, or whose building boxes are within 32 blocks.
     */
    private Settlement nearby(ServerPlayer player) {
      ResourceLocation dimension = player.m_9236_().m_46472_().m_135782_(); BlockPos position = player.m_20183_();
      for (Settlement s : settlements.values()) {
        if (!s.owner.equals(player.m_20148_()) || !s.dimension.equals(dimension)) continue;
        if (horizontalDistanceSquared(s.center, s.center, position) <= START_RADIUS * START_RADIUS) return s;
        for (Building b : s.buildings.values()) if (horizontalDistanceSquared(b.min, b.max, position) <= BUILDING_GAP * BUILDING_GAP) return s;
      }
      return null;
    }
    /**
     * Tests a circle of the given radius against every settlement in the dimension, whoever owns
     * it. A center counts when it is strictly closer than the two radii added together; a building
     * box counts when it lies within the radius, inclusive.
     */
    private boolean intersectsAny(ResourceLocation dimension, BlockPos position, int radius) {
      for (Settlement s : settlements.values()) {
        if (!s.dimension.equals(dimension)) continue;
        if (horizontalDistanceSquared(s.center, s.center, position) < (long) (radius + START_RADIUS) * (radius + START_RADIUS)) return true;
        for (Building b : s.buildings.values()) if (horizontalDistanceSquared(b.min, b.max, position) <= (long) radius * radius) return true;
      }
      return false;
    }
    /**
     * Writes the marker flag, set to true, next to the settlement list; load uses the marker to
     * decide how to read the pen settings.
     */
    @Override public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
      tag.m_128379_("PenSlaughterDefaultEnabled", true);
      net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag(); for (Settlement s : settlements.values()) list.add(s.save()); tag.m_128365_("Settlements", list); return tag;
    }
    private static Registry load(net.minecraft.nbt.CompoundTag tag) {
      Registry registry = new Registry();
      // A missing or false marker puts loading in legacy mode, where every pen gets auto-slaughter
      // on whatever value is stored. The registry is then marked dirty, so the next save writes
      // the marker and the mode is not applied again.
      boolean legacySlaughterSettings = !tag.m_128471_("PenSlaughterDefaultEnabled");
      net.minecraft.nbt.ListTag list = tag.m_128437_("Settlements", 10);
      for (int i = 0; i < list.size(); i++) {
        // Entries without a UUID id and owner, or with an unparseable dimension, are skipped.
        net.minecraft.nbt.CompoundTag entry = list.m_128728_(i); if (!entry.m_128403_("Id") || !entry.m_128403_("Owner")) continue;
        ResourceLocation dimension = ResourceLocation.m_135820_(entry.m_128461_("Dimension")); if (dimension == null) continue;
        Settlement s = new Settlement(entry.m_128342_("Id"), entry.m_128342_("Owner"), entry.m_128461_("Name"), dimension, new BlockPos(entry.m_128451_("X"), entry.m_128451_("Y"), entry.m_128451_("Z")));
        net.minecraft.nbt.ListTag buildings = entry.m_128437_("Buildings", 10);
        // Buildings without a UUID id are dropped. A stored livestock limit is clamped to 4
        // through 40. The stored auto-slaughter flag is read only when present as type 1, the byte
        // type that booleans are written as; otherwise the constructor default stays, which is on
        // for pens.
        for (int j = 0; j < buildings.size(); j++) { net.minecraft.nbt.CompoundTag b = buildings.m_128728_(j); if (!b.m_128403_("Id")) continue; Building building = new Building(b.m_128342_("Id"), b.m_128461_("Type"), BlockPos.m_122022_(b.m_128454_("Min")), BlockPos.m_122022_(b.m_128454_("Max")), b.m_128451_("Beds")); if (b.m_128441_("LivestockLimit")) building.livestockLimit = Math.max(4, Math.min(40, b.m_128451_("LivestockLimit"))); if (legacySlaughterSettings && "pen".equals(building.type)) building.autoSlaughter = true; else if (b.m_128425_("AutoSlaughter", 1)) building.autoSlaughter = b.m_128471_("AutoSlaughter"); s.buildings.put(building.id, building); }
        registry.settlements.put(s.id, s);
      }
      if (legacySlaughterSettings) registry.m_77762_();
      return registry;
    }
  }

  /**
   * One player's settlement: a fixed id, owner, dimension and center, a name the rename command
   * can change, and its buildings in registration order. save writes the same keys that load
   * reads.
   */
  private static final class Settlement {
    private final UUID id, owner; private String name; private final ResourceLocation dimension; private final BlockPos center; private final Map<UUID, Building> buildings = new LinkedHashMap<>();
    private Settlement(UUID id, UUID owner, String name, ResourceLocation dimension, BlockPos center) { this.id = id; this.owner = owner; this.name = name; this.dimension = dimension; this.center = center; }
    private net.minecraft.nbt.CompoundTag save() {
      net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag(); tag.m_128362_("Id", id); tag.m_128362_("Owner", owner); tag.m_128359_("Name", name); tag.m_128359_("Dimension", dimension.toString());
      tag.m_128405_("X", center.m_123341_()); tag.m_128405_("Y", center.m_123342_()); tag.m_128405_("Z", center.m_123343_()); net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
      for (Building building : buildings.values()) list.add(building.save()); tag.m_128365_("Buildings", list); return tag;
    }
  }

  /**
   * A registered area with inclusive min and max corners. beds is the head count at registration,
   * later refreshed by openMenu. livestockLimit and autoSlaughter only matter for pens, which
   * start with slaughter on.
   */
  private static final class Building {
    private final UUID id; private final String type; private final BlockPos min, max; private int beds; private int livestockLimit = 12; private boolean autoSlaughter;
    private Building(UUID id, String type, BlockPos min, BlockPos max, int beds) { this.id = id; this.type = type; this.autoSlaughter = "pen".equals(type); this.min = min; this.max = max; this.beds = beds; }
    private net.minecraft.nbt.CompoundTag save() {
      net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag(); tag.m_128362_("Id", id); tag.m_128359_("Type", type); tag.m_128356_("Min", min.m_121878_()); tag.m_128356_("Max", max.m_121878_()); tag.m_128405_("Beds", beds); tag.m_128405_("LivestockLimit", livestockLimit); tag.m_128379_("AutoSlaughter", autoSlaughter); return tag;
    }
  }

  /**
   * Result of a room scan or a manual tally: the box, the block counts and an error text. A null
   * error means the scan accepted the room.
   */
  private static final class Scan { private BlockPos min, max; private int beds, storage, cookers, farmland, targets, water, lecterns; private String error; }

  /**
   * The Blueprint item, one per stack, with a fixed display name. Using it in the air founds a
   * settlement or opens the menu, and using it on a block records corners.
   */
  public static final class Blueprint extends Item {
    public Blueprint() { super(new Item.Properties().m_41487_(1)); }
    @Override public Component m_7626_(ItemStack stack) { return Component.m_237113_("Settlement Blueprint"); }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player user, InteractionHand hand) {
      // On the client, or for a player that is not a server player, the stack is handed back at
      // once; the rest runs on the server only.
      ItemStack stack = user.m_21120_(hand); if (level.f_46443_ || !(user instanceof ServerPlayer player)) return InteractionResultHolder.m_19090_(stack);
      Registry registry = Registry.get(player.f_8924_); Settlement settlement = registry.nearby(player);
      // Away from an owned settlement, sneaking founds one and a plain use shows a hint. Inside
      // one, sneaking scans the current room as a House and a plain use opens the menu.
      if (settlement == null) { if (player.m_6144_()) establish(player); else player.m_213846_(Component.m_237113_("Sneak and right-click to establish a settlement.")); } else if (player.m_6144_()) registerBuilding(player, "house"); else openMenu(player);
      return InteractionResultHolder.m_19096_(stack);
    }
    @Override public InteractionResult m_6225_(UseOnContext context) {
      // The client reports success without doing anything, and a player that is not a server
      // player passes.
      if (context.m_43725_().f_46443_) return InteractionResult.SUCCESS; if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.PASS;
      // Sneak-clicks alternate the corners. When only the first corner is set, the click becomes
      // the second. Otherwise it starts a new selection, records the dimension and drops the old
      // second corner, so a third click restarts at corner one.
      if (player.m_6144_()) { BlockPos pos = context.m_8083_().m_7949_();
        if (FIRST_CORNER.containsKey(player.m_20148_()) && !SECOND_CORNER.containsKey(player.m_20148_())) { SECOND_CORNER.put(player.m_20148_(), pos.m_7949_()); player.m_213846_(Component.m_237113_("Manual building: corner 2 set. Open Settlement Menu to register.")); }
        else { FIRST_CORNER.put(player.m_20148_(), pos.m_7949_()); CORNER_DIMENSION.put(player.m_20148_(), player.m_9236_().m_46472_().m_135782_()); SECOND_CORNER.remove(player.m_20148_()); player.m_213846_(Component.m_237113_("Manual building: corner 1 set to " + pos.m_123344_())); }
        return InteractionResult.CONSUME; }
      // A plain click on a block opens the menu from anywhere; openMenu sends the create prompt if
      // the player has no settlement.
      openMenu(player); return InteractionResult.CONSUME;
    }
  }

  /**
   * Item register for the mod id; the Blueprint is created through it under the name
   * settlement_blueprint.
   */
  public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "galrinor");
  public static final RegistryObject<Item> BLUEPRINT = ITEMS.register("settlement_blueprint", Blueprint::new);
  /**
   * Registers /dmzc settlement with the subcommands blueprint, create, info, building, pen
   * slaughter on or off, pen limit, home assign or clear by name, and rename. blueprint gives the
   * item and drops it when the inventory has no room. info and rename act on the settlement the
   * player is near and return 0 when there is none. rename trims the name and accepts 1 to 40
   * characters.
   */
  @Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
  public static final class Events {
    @SubscribeEvent public static void registerCommands(RegisterCommandsEvent event) {
      event.getDispatcher().register(Commands.m_82127_("dmzc").then(Commands.m_82127_("settlement").then(Commands.m_82127_("blueprint").executes(ctx -> { ServerPlayer p = ctx.getSource().m_81375_(); ItemStack item = new ItemStack(BLUEPRINT.get()); if (!p.m_150109_().m_36054_(item)) p.m_36176_(item, false); return 1; })).then(Commands.m_82127_("create").executes(ctx -> { establish(ctx.getSource().m_81375_()); return 1; })).then(Commands.m_82127_("info").executes(ctx -> { ServerPlayer p = ctx.getSource().m_81375_(); Settlement s = Registry.get(p.f_8924_).nearby(p); if (s == null) return 0; p.m_213846_(Component.m_237113_(s.name + " | Buildings: " + s.buildings.size())); return 1; })).then(Commands.m_82127_("building").then(Commands.m_82129_("type", StringArgumentType.word()).executes(ctx -> { registerBuilding(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "type").toLowerCase(Locale.ROOT)); return 1; }))).then(Commands.m_82127_("pen").then(Commands.m_82127_("slaughter").then(Commands.m_82127_("on").executes(ctx -> updatePen(ctx.getSource().m_81375_(), null, true))).then(Commands.m_82127_("off").executes(ctx -> updatePen(ctx.getSource().m_81375_(), null, false)))).then(Commands.m_82127_("limit").then(Commands.m_82129_("count", IntegerArgumentType.integer(4, 40)).executes(ctx -> updatePen(ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "count"), null))))).then(Commands.m_82127_("home").then(Commands.m_82127_("assign").then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> { ServerPlayer p = ctx.getSource().m_81375_(); java.util.UUID id = residentByName(p, StringArgumentType.getString(ctx, "name")); return id != null && assignHousingHere(p, id) ? 1 : 0; }))).then(Commands.m_82127_("clear").then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> { ServerPlayer p = ctx.getSource().m_81375_(); java.util.UUID id = residentByName(p, StringArgumentType.getString(ctx, "name")); if (id == null) return 0; boolean removed = SettlementResidentData.get(p.f_8924_).clearBed(id, p.m_20148_()); if (removed) p.m_213846_(Component.m_237113_("Home assignment removed.")); return removed ? 1 : 0; })))).then(Commands.m_82127_("rename").then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> { ServerPlayer p = ctx.getSource().m_81375_(); Registry registry = Registry.get(p.f_8924_); Settlement s = registry.nearby(p); if (s == null) return 0; String name = StringArgumentType.getString(ctx, "name").trim(); if (name.isEmpty() || name.length() > 40) return 0; s.name = name; registry.m_77762_(); p.m_213846_(Component.m_237113_("Renamed settlement to " + name)); return 1; })))));
    }
  }

  /**
   * On the mod bus, adds the Blueprint to one creative tab when that tab's contents are built.
   */
  @Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class ModEvents {
    @SubscribeEvent public static void addToTab(BuildCreativeModeTabContentsEvent event) { if (event.getTabKey() == CreativeModeTabs.f_256869_) event.accept(BLUEPRINT); }
  }
  /**
   * Holds only static members, so no instances are created.
   */
  private SettlementFoundation() {}
}
