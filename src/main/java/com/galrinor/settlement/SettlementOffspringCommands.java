/*
 * Registers two player commands: one makes a baby companion from two loaded adult companions the
 * player owns and places it at the player's settlement center, and the other renames an existing
 * offspring. Birth runs a chain of checks first: unique parents, adulthood, race pairing, an owned
 * settlement and a loaded center. It then builds the child's appearance with
 * CreateCompanionChildC2S helpers and spawns the entity. Only after the spawn does it write the
 * family, resident and tracker records, and it removes the entity if the family or resident step
 * fails. Rename finds a child by UUID or by name, writes the new name into each store and onto the
 * live entity, and both commands end by syncing family and roster data to the player.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionFamilySyncS2C;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.CompanionRosterActionC2S;
import com.galrinor.network.CreateCompanionChildC2S;
import com.galrinor.network.OpenSettlementOffspringNamingS2C;
import com.galrinor.registry.ModEntities;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionTrackerData;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Commands for settlement-born offspring.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementOffspringCommands {
    /**
     * Holds only static command handlers and is never instantiated.
     */
    private SettlementOffspringCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Syntax is /dmzc settlement offspring <parent1> <parent2>; both are single-word
        // arguments, so a parent whose display name contains a space cannot be named here.
        event.getDispatcher().register(Commands.m_82127_("dmzc").then(
                Commands.m_82127_("settlement").then(Commands.m_82127_("offspring").then(
                        Commands.m_82129_("parent1", StringArgumentType.word()).then(
                                Commands.m_82129_("parent2", StringArgumentType.word()).executes(ctx -> birth(
                                        ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "parent1"),
                                        StringArgumentType.getString(ctx, "parent2"))))))));

        // Syntax is /dmzc offspring rename <child> <name>; child is one word (a UUID string or a
        // one-word name), while name is greedy and takes the rest of the line, spaces included.
        event.getDispatcher().register(Commands.m_82127_("dmzc").then(
                Commands.m_82127_("offspring").then(Commands.m_82127_("rename").then(
                        Commands.m_82129_("child", StringArgumentType.word()).then(
                                Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> rename(
                                        ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "child"),
                                        StringArgumentType.getString(ctx, "name"))))))));
    }

    /**
     * Scans every entity in every server level for companions owned by the player whose display
     * name matches case-insensitively; returns a result only when exactly one matches, so no match
     * and duplicate names both give null, and companions that are not loaded are never found.
     */
    private static CompanionEntity lookup(ServerPlayer player, String name) {
        List<CompanionEntity> matches = new ArrayList<>();
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof CompanionEntity companion
                        && player.m_20148_().equals(companion.getOwnerUUID())
                        && companion.getCompanionDisplayName().equalsIgnoreCase(name)) {
                    matches.add(companion);
                }
            }
        }
        return matches.size() == 1 ? matches.get(0) : null;
    }

    private static int birth(ServerPlayer player, String parent1Name, String parent2Name) {
        CompanionEntity parent1 = lookup(player, parent1Name);
        CompanionEntity parent2 = lookup(player, parent2Name);
        // The UUID comparison rejects naming one companion twice, e.g. "Kai kai" resolves both
        // arguments to the same entity.
        if (parent1 == null || parent2 == null || parent1.m_20148_().equals(parent2.m_20148_())) {
            player.m_213846_(Component.m_237113_("Both uniquely named, owned parents must be loaded."));
            return 0;
        }
        if (!"ADULT".equalsIgnoreCase(parent1.getGrowthStage()) || !"ADULT".equalsIgnoreCase(parent2.getGrowthStage())) {
            player.m_213846_(Component.m_237113_("Both parents must be adults."));
            return 0;
        }
        // Missing character data ends the command with 0 and no chat message.
        if (parent1.getCompanionCharacter() == null || parent2.getCompanionCharacter() == null) return 0;

        String parent1Race = parent1.getCompanionCharacter().getRaceName();
        String parent2Race = parent2.getCompanionCharacter().getRaceName();
        // Races are compared lowercased with spaces removed, e.g. "Half Saiyan" becomes
        // "halfsaiyan"; the pair passes if both match or if one is human and the other saiyan in
        // either order, so Saiyan with Namekian is refused.
        String normalized1 = parent1Race.toLowerCase(Locale.ROOT).replace(" ", "");
        String normalized2 = parent2Race.toLowerCase(Locale.ROOT).replace(" ", "");
        boolean supportedCross =
                normalized1.equals(normalized2) ||
                ("human".equals(normalized1) && "saiyan".equals(normalized2))
                || ("human".equals(normalized2) && "saiyan".equals(normalized1));
        if (!supportedCross) {
            player.m_213846_(Component.m_237113_("Only same-race or Human-Saiyan parents may have offspring."));
            return 0;
        }

        MinecraftServer server = player.f_8924_;
        // The settlement must exist before any entity is created, so failing here leaves nothing
        // to undo.
        UUID settlementId = SettlementFoundation.ownedSettlementId(server, player.m_20148_());
        if (settlementId == null) {
            player.m_213846_(Component.m_237113_("Create a settlement before adding a settlement child."));
            return 0;
        }
        SettlementFoundation.ResidentDestination destination =
                SettlementFoundation.residentDestination(server, settlementId);
        // The center position must be loaded in the destination level because the child is spawned
        // directly above it.
        if (destination == null || !destination.level().m_46805_(destination.center())) {
            player.m_213846_(Component.m_237113_(
                    "Visit your settlement to load its center before creating offspring."));
            return 0;
        }

        // The roll receives the original race strings, not the normalized ones; a null roll aborts
        // silently.
        String childRace = CreateCompanionChildC2S.rollChildRace(parent1Race, parent2Race, player);
        if (childRace == null) return 0;
        // Each parent's character tag is saved once here and reused both for building the
        // appearance and for the family record.
        CompoundTag parent1AppearanceTag = parent1.getCompanionCharacter().save().m_6426_();
        CompoundTag parent2AppearanceTag = parent2.getCompanionCharacter().save().m_6426_();
        CompoundTag appearance = CreateCompanionChildC2S.buildChildAppearance(
                parent1AppearanceTag, parent2AppearanceTag, childRace, player);
        // An empty appearance tag means the build failed, and the command stops before any entity
        // exists.
        if (appearance.m_128456_()) return 0;

        // A temporary Character is loaded only to read the gender: exactly "male" gives the Boy
        // placeholder, and any other value gives Girl.
        com.dragonminez.common.stats.character.Character appearanceCharacter =
                new com.dragonminez.common.stats.character.Character();
        appearanceCharacter.load(appearance.m_6426_());
        String childName = "male".equals(appearanceCharacter.getGender()) ? "Unnamed Baby / Boy"
                : "Unnamed Baby / Girl";
        // The same random UUID is assigned to the entity before it spawns, so it keys the family,
        // resident and tracker records and the naming packet.
        UUID childId = UUID.randomUUID();

        ServerLevel world = destination.level();
        CompanionEntity child = ModEntities.COMPANION.get().m_20615_(world);
        if (child == null) return 0;
        child.m_20084_(childId);
        child.setOwnerUUID(player.m_20148_());
        child.setGrowthStage(CompanionFamilyData.GrowthStage.BABY.name());
        child.setCompanionCharacterData(appearance);
        child.m_6593_(Component.m_237113_(childName));
        child.m_20340_(true);
        BlockPos center = destination.center();
        // Centers the child on top of the center block, e.g. center (10, 64, -3) gives (10.5,
        // 65.0, -2.5).
        child.m_7678_(center.m_123341_() + 0.5, center.m_123342_() + 1.0, center.m_123343_() + 0.5, 0.0f, 0.0f);
        // A failed spawn returns before any record is written, which is what the message promises.
        if (!world.m_7967_(child)) {
            player.m_213846_(Component.m_237113_(
                    "Could not spawn the child. No family record was created."));
            return 0;
        }

        CompanionFamilyData family = CompanionFamilyData.get(server);
        if (!family.createOffspring(childId, parent1.m_20148_(), parent2.m_20148_(), childName,
                parent1Race, parent2Race, childRace, world.m_46467_(),
                parent1AppearanceTag, parent2AppearanceTag, appearance)) {
            // Removes the freshly spawned child so no offspring entity remains without a family
            // record.
            child.m_146870_();
            player.m_213846_(Component.m_237113_("Could not register the family relationship."));
            return 0;
        }

        SettlementResidentData residents = SettlementResidentData.get(server);
        // Inherits the first parent's home when that parent is a resident of this owner and
        // settlement, otherwise the second's; it can stay null, and the child is registered
        // without a home.
        UUID inheritedHome = parentHome(residents, parent1.m_20148_(), player.m_20148_(), settlementId);
        if (inheritedHome == null) {
            inheritedHome = parentHome(residents, parent2.m_20148_(), player.m_20148_(), settlementId);
        }
        if (!residents.register(new SettlementResidentData.Resident(childId, player.m_20148_(),
                settlementId, SettlementResidentData.Origin.CREATED, childName, "resident",
                inheritedHome))) {
            // Removes the spawned entity when residency cannot be registered.
            child.m_146870_();
            player.m_213846_(Component.m_237113_("Child residency registration failed."));
            return 0;
        }

        // Trackers and client views are updated only after every record succeeded, then the naming
        // screen opens with the placeholder name.
        CompanionTrackerData tracker = CompanionTrackerData.get(server);
        tracker.updateCompanion(child);
        tracker.markFamilyCompanion(player.m_20148_(), childId);
        CompanionFamilySyncS2C.sendTo(player);
        CompanionRosterActionC2S.sendSnapshot(player, false);
        CompanionNetwork.sendToPlayer(new OpenSettlementOffspringNamingS2C(childId, childName), player);
        player.m_213846_(Component.m_237113_("A " + childRace + " baby was born to "
                + parent1.getCompanionDisplayName() + " and "
                + parent2.getCompanionDisplayName()
                + ". The baby is a Settlement Resident in a separate offspring slot."));
        return 1;
    }

    /**
     * Returns the parent's home only when its resident record exists and belongs to the same owner
     * and settlement; otherwise it returns null.
     */
    private static UUID parentHome(SettlementResidentData residents, UUID parentId,
                                   UUID parentOwner, UUID settlementId) {
        SettlementResidentData.Resident parent = residents.getResident(parentId);
        return parent != null && parentOwner.equals(parent.ownerId())
                && settlementId.equals(parent.settlementId())
                ? parent.homeId() : null;
    }

    private static int rename(ServerPlayer player, String reference, String requestedName) {
        // The name is trimmed before the length check, e.g. "  Goku  " becomes "Goku" with length
        // 4.
        String name = requestedName.trim();
        if (name.isEmpty() || name.length() > 24) {
            player.m_213846_(Component.m_237113_("Child names must be 1–24 characters."));
            return 0;
        }

        CompanionFamilyData family = CompanionFamilyData.get(player.f_8924_);
        CompanionTrackerData tracker = CompanionTrackerData.get(player.f_8924_);
        UUID childId = null;
        // A reference that parses as a UUID skips the name search entirely; otherwise childId
        // stays null and the name passes below run.
        try { childId = UUID.fromString(reference); }
        catch (IllegalArgumentException ignored) { }

        SettlementResidentData residents = SettlementResidentData.get(player.f_8924_);
        if (childId == null) {
            // First pass: tracker records that are marked family, have an offspring record and
            // match the display name; a second match with a different UUID aborts as ambiguous,
            // while seeing the same UUID again is accepted.
            for (CompanionTrackerData.CompanionRecord record : tracker.getCompanions(player.m_20148_())) {
                if (tracker.isFamilyCompanion(player.m_20148_(), record.companionUUID())
                        && family.getOffspring(record.companionUUID()) != null
                        && record.displayName().equalsIgnoreCase(reference)) {
                    if (childId != null && !childId.equals(record.companionUUID())) {
                        player.m_213846_(Component.m_237113_("Multiple children share this name. Use a child UUID."));
                        return 0;
                    }
                    childId = record.companionUUID();
                }
            }
            // Second pass over the player's resident records matches on the resident name; because
            // childId carries over from the first pass, a child found in both passes counts as one
            // match.
            for (SettlementResidentData.Resident resident : residents.getOwnedResidents(player.m_20148_())) {
                if (family.getOffspring(resident.companionId()) != null
                        && resident.name().equalsIgnoreCase(reference)) {
                    if (childId != null && !childId.equals(resident.companionId())) {
                        player.m_213846_(Component.m_237113_("Multiple children share this name. Use a child UUID."));
                        return 0;
                    }
                    childId = resident.companionId();
                }
            }
        }
        SettlementResidentData.Resident residentRecord =
                childId == null ? null : residents.getResident(childId);
        // Ownership is accepted either through the tracker's family mark or through a resident
        // record owned by the player.
        boolean ownedSettlementChild = residentRecord != null
                && player.m_20148_().equals(residentRecord.ownerId());
        if (childId == null || family.getOffspring(childId) == null
                || (!tracker.isFamilyCompanion(player.m_20148_(), childId) && !ownedSettlementChild)) {
            player.m_213846_(Component.m_237113_("No owned offspring found with that name or UUID."));
            return 0;
        }

        // The new name is written to the family, tracker and resident stores whether or not the
        // entity is loaded.
        family.setOffspringName(childId, name);
        tracker.renameCompanion(player.m_20148_(), childId, name);
        SettlementResidentData.get(player.f_8924_).rename(childId, player.m_20148_(), name);
        // Updates the first loaded entity with this UUID that the player owns, then stops
        // searching.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            Entity entity = level.m_8791_(childId);
            if (entity instanceof CompanionEntity child
                    && player.m_20148_().equals(child.getOwnerUUID())) {
                child.m_6593_(Component.m_237113_(name));
                child.m_20340_(true);
                tracker.updateCompanion(child);
                break;
            }
        }
        CompanionFamilySyncS2C.sendTo(player);
        CompanionRosterActionC2S.sendSnapshot(player, false);
        player.m_213846_(Component.m_237113_("Your child is now named " + name + "."));
        return 1;
    }
}
