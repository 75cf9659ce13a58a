/*
 * Builds, for one player, a list of their companion children with each child's race, growth stage
 * and both parents' names, sends it to that client, and hands it to CompanionMenuScreen if that
 * screen is open. sendTo collects the children from family, tracker and settlement data, and
 * resolveFamilyName turns the parent UUIDs into names. encode and decode write and read the fields
 * in one fixed order with matching length caps.
 */
package com.galrinor.network;

import com.galrinor.client.CompanionMenuScreen;
import com.galrinor.settlement.SettlementResidentData;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionTrackerData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client family snapshot for GUI family tab. */
public class CompanionFamilySyncS2C {
    /**
     * Immutable copy, and the constructor substitutes an empty list for null.
     */
    private final List<ChildEntry> children;
    private final String playerDisplayName;

    /**
     * growthStage holds the growth-stage enum constant's name as text, and both parent names are
     * resolved on the server so the client needs no lookups.
     */
    public record ChildEntry(
            UUID childUUID,
            String name,
            String race,
            String growthStage,
            UUID parentOneUUID,
            String parentOneName,
            UUID parentTwoUUID,
            String parentTwoName
    ) {}

    public CompanionFamilySyncS2C(List<ChildEntry> children, String playerDisplayName) {
        // List.copyOf detaches the packet from the caller's list, so later edits to that list do
        // not change what is sent.
        this.children = children == null ? List.of() : List.copyOf(children);
        this.playerDisplayName = playerDisplayName == null || playerDisplayName.isBlank() ? "Player" : playerDisplayName;
    }

    public static void sendTo(ServerPlayer player) {
        // Without a server there is no saved data to read, so nothing is sent.
        if (player == null || player.m_20194_() == null) return;

        CompanionFamilyData familyData = CompanionFamilyData.get(player.m_20194_());
        List<ChildEntry> entries = new ArrayList<>();
        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        // Keyed by child UUID so a child found through several sources appears once. LinkedHashMap
        // keeps the order in which each child was first found, and a later put only replaces the
        // stored record.
        Map<UUID, CompanionFamilyData.OffspringRecord> ownedChildren = new LinkedHashMap<>();
        // Children recorded as this player's offspring are taken without the family-companion
        // check that the other two sources apply.
        for (CompanionFamilyData.OffspringRecord offspring : familyData.getOffspringChildren(player.m_20148_())) {
            ownedChildren.put(offspring.childUUID(), offspring);
        }
        // A tracked companion that is itself offspring counts only when the tracker marks it as a
        // family companion of this player.
        for (CompanionTrackerData.CompanionRecord companion : tracker.getCompanions(player.m_20148_())) {
            CompanionFamilyData.OffspringRecord offspring = familyData.getOffspring(companion.companionUUID());
            if (offspring != null && tracker.isFamilyCompanion(player.m_20148_(), offspring.childUUID()))
                ownedChildren.put(offspring.childUUID(), offspring);
        }
        // Settlement residents owned by the player go through the same family check, so children
        // living in a settlement still appear.
        for (SettlementResidentData.Resident resident : SettlementResidentData.get(player.m_20194_()).getOwnedResidents(player.m_20148_())) {
            CompanionFamilyData.OffspringRecord offspring = familyData.getOffspring(resident.companionId());
            if (offspring != null && tracker.isFamilyCompanion(player.m_20148_(), offspring.childUUID()))
                ownedChildren.put(offspring.childUUID(), offspring);
        }
        for (CompanionFamilyData.OffspringRecord offspring : ownedChildren.values()) {
            CompanionFamilyData.ParentageRecord parentage = familyData.getParentage(offspring.childUUID());
            // A child without a parentage record is left out of the snapshot entirely.
            if (parentage == null) {
                continue;
            }

            UUID parentOneId = parentage.parentOneUUID();
            UUID parentTwoId = parentage.parentTwoUUID();
            entries.add(new ChildEntry(
                    offspring.childUUID(),
                    offspring.name(),
                    offspring.race(),
                    offspring.growthStage().name(),
                    parentOneId,
                    resolveFamilyName(player, tracker, parentOneId),
                    parentTwoId,
                    resolveFamilyName(player, tracker, parentTwoId)
            ));
        }

        // Prefers a custom name stored in the player's persistent data and falls back to the
        // profile name when it is absent or blank; resolveFamilyName uses the same rule.
        String playerName = player.getPersistentData().m_128461_("GalriNorPlayerName");
        if (playerName == null || playerName.isBlank()) {
            playerName = player.m_36316_().getName();
        }

        CompanionFamilySyncS2C packet = new CompanionFamilySyncS2C(entries, playerName);
        CompanionNetwork.sendToPlayer(packet, player);
    }

    public static void encode(CompanionFamilySyncS2C packet, FriendlyByteBuf buf) {
        // The display name comes first, then the child count, then eight fields per child. decode
        // must mirror this order and the 32/64 caps exactly, and safe turns null strings into "".
        buf.m_130072_(safe(packet.playerDisplayName), 32);
        buf.m_130130_(packet.children.size());
        for (ChildEntry entry : packet.children) {
            buf.m_130077_(entry.childUUID);
            buf.m_130072_(safe(entry.name), 64);
            buf.m_130072_(safe(entry.race), 64);
            buf.m_130072_(safe(entry.growthStage), 32);
            buf.m_130077_(entry.parentOneUUID);
            buf.m_130072_(safe(entry.parentOneName), 64);
            buf.m_130077_(entry.parentTwoUUID);
            buf.m_130072_(safe(entry.parentTwoName), 64);
        }
    }

    public static CompanionFamilySyncS2C decode(FriendlyByteBuf buf) {
        String playerDisplayName = buf.m_130136_(32);
        // The count is clamped to 0..512 to bound the loop, so -3 gives 0, 1000 gives 512 and 5
        // stays 5.
        int count = Math.max(0, Math.min(512, buf.m_130242_()));
        List<ChildEntry> children = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            children.add(new ChildEntry(
                    buf.m_130259_(),
                    buf.m_130136_(64),
                    buf.m_130136_(64),
                    buf.m_130136_(32),
                    buf.m_130259_(),
                    buf.m_130136_(64),
                    buf.m_130259_(),
                    buf.m_130136_(64)
            ));
        }
        // Going through the constructor again means a blank decoded name becomes "Player".
        return new CompanionFamilySyncS2C(children, playerDisplayName);
    }

    public static void handle(CompanionFamilySyncS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(packet));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(CompanionFamilySyncS2C packet) {
        Minecraft client = Minecraft.m_91087_();
        // If the companion menu is not the open screen, the snapshot is dropped and not kept for
        // later.
        if (client.f_91080_ instanceof CompanionMenuScreen screen) {
            screen.applyFamilySnapshot(packet.children, packet.playerDisplayName);
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Resolution order: null gives "Unknown", and the player's own UUID gives their display name.
     * A tracked companion of this player gives its display name or "Companion", a settlement
     * resident owned by this player gives its name, and anything else gives "Unknown".
     */
    private static String resolveFamilyName(ServerPlayer player, CompanionTrackerData tracker, UUID personUuid) {
        if (personUuid == null) {
            return "Unknown";
        }
        if (personUuid.equals(player.m_20148_())) {
            String playerName = player.getPersistentData().m_128461_("GalriNorPlayerName");
            if (playerName != null && !playerName.isBlank()) {
                return playerName;
            }
            return player.m_36316_().getName();
        }

        // Scans this player's tracked companions one by one for a matching UUID.
        for (CompanionTrackerData.CompanionRecord companion : tracker.getCompanions(player.m_20148_())) {
            if (personUuid.equals(companion.companionUUID())) {
                String name = companion.displayName();
                return name == null || name.isBlank() ? "Companion" : name;
            }
        }

        SettlementResidentData.Resident resident = SettlementResidentData.get(player.m_20194_()).getResident(personUuid);
        // A resident owned by a different player falls through and is reported as "Unknown".
        if (resident != null && resident.ownerId().equals(player.m_20148_())) return resident.name();

        return "Unknown";
    }
}
