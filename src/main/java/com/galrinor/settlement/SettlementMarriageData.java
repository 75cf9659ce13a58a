/*
 * Keeps pending marriage proposals between settlement residents as saved data and turns them into
 * partnerships when the owning player approves. Proposals come from the forced command path
 * (forceProposal), which bypasses the bond requirement, or from considerNatural, which needs a
 * bond of at least 90 and passes a random roll. Both paths go through request, which validates
 * ownership, pending state, existing partners, age and race. decide then either drops a proposal
 * or re-checks the couple and registers it with CompanionFamilyData. snapshot exposes one owner's
 * proposals for one settlement as NBT rows.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionFamilyData;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class SettlementMarriageData extends SavedData {

    /**
     * One pending proposal; id is what snapshot exposes and decide looks up, while the names are
     * copied at creation so messages still read correctly if the residents change.
     */
    private record Proposal(UUID id, UUID owner, UUID settlement, UUID first, UUID second,
                            String firstName, String secondName, long created) {}

    private static final String FILE = "galrinor_settlement_marriage_proposals";
    private final List<Proposal> proposals = new ArrayList<>();

    /**
     * Loads the proposal list from FILE through the server's saved-data storage, or creates an
     * empty instance when none exists yet.
     */
    public static SettlementMarriageData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(SettlementMarriageData::load,
                SettlementMarriageData::new, FILE);
    }

    /**
     * Searches every level for the entity; returns null when it is not loaded or is not a
     * CompanionEntity, so callers must treat null as unknown age and race.
     */
    private static CompanionEntity loaded(MinecraftServer server, UUID uuid) {
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity instanceof CompanionEntity companion) return companion;
        }
        return null;
    }

    /**
     * Normalises the race for comparison, e.g. "Half Saiyan" becomes "halfsaiyan"; a companion
     * without a character yields an empty string.
     */
    private static String race(CompanionEntity companion) {
        return companion.getCompanionCharacter() == null ? "" : companion.getCompanionCharacter()
                .getRaceName().toLowerCase(Locale.ROOT).replace(" ", "");
    }

    /**
     * A blank race on either side always fails, so companions without a character can never marry;
     * otherwise the races must match exactly, or be human and saiyan in either order.
     */
    private static boolean compatible(CompanionEntity first, CompanionEntity second) {
        String a = race(first), b = race(second);
        return !a.isBlank() && !b.isBlank() && (a.equals(b)
                || a.equals("human") && b.equals("saiyan")
                || a.equals("saiyan") && b.equals("human"));
    }

    private static boolean adult(CompanionEntity companion) {
        return "ADULT".equalsIgnoreCase(companion.getGrowthStage());
    }

    /**
     * Order-insensitive, so (A,B) and (B,A) count as the same couple.
     */
    private boolean pending(UUID first, UUID second) {
        return proposals.stream().anyMatch(p -> p.first.equals(first) && p.second.equals(second)
                || p.first.equals(second) && p.second.equals(first));
    }

    /**
     * True when the resident appears on either side of any proposal, which limits each resident to
     * one pending proposal at a time.
     */
    private boolean hasPendingPartner(UUID companion) {
        return proposals.stream().anyMatch(p -> p.first.equals(companion) || p.second.equals(companion));
    }

    /**
     * Returns a message in every case, and only the success message starts with "Marriage proposal
     * pending:", which forceProposal relies on; forced skips only the bond check.
     */
    public String request(MinecraftServer server, UUID owner, UUID firstId, UUID secondId, boolean forced) {
        if (firstId == null || secondId == null || firstId.equals(secondId)) return "Select two different residents.";
        SettlementResidentData residents = SettlementResidentData.get(server);
        SettlementResidentData.Resident a = residents.getResident(firstId), b = residents.getResident(secondId);
        if (a == null || b == null || !a.ownerId().equals(owner) || !b.ownerId().equals(owner)
                || !a.settlementId().equals(b.settlementId()))
            return "Both companions must be residents of your same settlement.";
        // Checked before hasPendingPartner, which would also match this case, so an exact
        // duplicate gets its own message.
        if (pending(firstId, secondId)) return "These companions already have a pending proposal.";
        if (hasPendingPartner(firstId) || hasPendingPartner(secondId)) return "One of these residents already has a pending proposal.";

        CompanionFamilyData family = CompanionFamilyData.get(server);
        if (family.hasPartner(firstId) || family.hasPartner(secondId)) return "One of these companions already has a partner.";
        // Age and race are read from live entities, so residents that are not loaded cannot be
        // proposed on this path.
        CompanionEntity first = loaded(server, firstId), second = loaded(server, secondId);
        if (first == null || second == null) return "Both residents must be loaded to check age and race.";
        if (!adult(first) || !adult(second)) return "Only adult residents can marry.";
        if (!compatible(first, second)) return "Only same-race or Human-Saiyan couples are eligible.";
        if (!forced && SettlementRelationshipData.get(server).bond(firstId, secondId) < 90)
            return "Their relationship must reach 90 before a natural proposal.";

        // The settlement stored is the first resident's, which equals the second's after the check
        // above.
        proposals.add(new Proposal(UUID.randomUUID(), owner, a.settlementId(), firstId, secondId,
                a.name(), b.name(), server.m_129783_().m_46467_()));
        // Called after every change to the proposal list so the new state is saved.
        m_77762_();
        return "Marriage proposal pending: " + a.name() + " and " + b.name()
                + ". Open Settlement Menu > Proposals to approve or decline.";
    }

    /**
     * Called with a resident pair; quietly does nothing unless the bond is at least 90 and no
     * proposal exists for the pair.
     */
    public void considerNatural(MinecraftServer server, UUID first, UUID second, long gameTime) {
        if (SettlementRelationshipData.get(server).bond(first, second) < 90 || pending(first, second)) return;
        SettlementResidentData.Resident resident = SettlementResidentData.get(server).getResident(first);
        if (resident == null) return;
        // XOR of both UUIDs' halves is symmetric in first and second, so each pair gets one fixed
        // seed regardless of order.
        long pairSeed = first.getMostSignificantBits() ^ first.getLeastSignificantBits()
                ^ second.getMostSignificantBits() ^ second.getLeastSignificantBits();
        // About 55 of every 100 seed residues pass, e.g. a seed that reduces to 54 continues and
        // 55 stops; a pair that fails here never proposes naturally.
        if (Math.floorMod(pairSeed, 100L) >= 55L) return;
        CompanionEntity initiator = loaded(server, first);
        String nature = initiator == null ? "" : initiator.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        // The personality of the first resident sets the bound of the roll below: 12 for outgoing
        // natures, 28 for reserved ones, 20 otherwise, including when the initiator is unloaded.
        int chance = switch (nature) {
            case "friendly", "confident", "energetic" -> 12;
            case "shy", "serious", "calm" -> 28;
            default -> 20;
        };
        // Only a zero result goes on to request, which re-runs the full validation; its message is
        // discarded here.
        if (server.m_129783_().m_213780_().m_188503_(chance) != 0) return;
        request(server, resident.ownerId(), first, second, false);
    }

    /**
     * Filters to one owner and one settlement; Bond is always written as 0.
     */
    public ListTag snapshot(UUID owner, UUID settlement) {
        ListTag entries = new ListTag();
        for (Proposal proposal : proposals) {
            if (!proposal.owner.equals(owner) || !proposal.settlement.equals(settlement)) continue;
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", proposal.id);
            row.m_128359_("First", proposal.firstName);
            row.m_128359_("Second", proposal.secondName);
            row.m_128405_("Bond", 0);
            entries.add(row);
        }
        return entries;
    }

    /**
     * Looking up by both id and the player's UUID means a player can only act on proposals they
     * own.
     */
    public String decide(ServerPlayer player, UUID id, boolean approve) {
        Proposal found = proposals.stream().filter(p -> p.id.equals(id)
                && p.owner.equals(player.m_20148_())).findFirst().orElse(null);
        if (found == null) return "Marriage proposal not found.";
        if (!approve) {
            proposals.remove(found);
            m_77762_();
            return "You declined the marriage proposal between " + found.firstName + " and "
                    + found.secondName + ".";
        }

        // Ownership and settlement are checked again because residents may have moved or changed
        // hands since the proposal was made.
        SettlementResidentData residents = SettlementResidentData.get(player.f_8924_);
        SettlementResidentData.Resident first = residents.getResident(found.first);
        SettlementResidentData.Resident second = residents.getResident(found.second);
        if (first == null || second == null || !first.ownerId().equals(player.m_20148_())
                || !second.ownerId().equals(player.m_20148_())
                || !first.settlementId().equals(found.settlement)
                || !second.settlementId().equals(found.settlement))
            return "The proposed couple no longer belongs to this settlement.";

        CompanionFamilyData family = CompanionFamilyData.get(player.f_8924_);
        if (family.hasPartner(found.first) || family.hasPartner(found.second))
            return "One companion already has a partner.";
        // Unlike request, unloaded companions are allowed here: age is checked only for loaded
        // ones, and race only when both are loaded.
        CompanionEntity a = loaded(player.f_8924_, found.first), b = loaded(player.f_8924_, found.second);
        if (a != null && (!adult(a) || b != null && !compatible(a, b))) return "Couple no longer meets marriage requirements.";
        if (b != null && !adult(b)) return "Couple no longer meets marriage requirements.";
        // On any failed check above or here the proposal stays pending; it is removed only by
        // decline or a registered marriage.
        if (!family.setPartners(found.first, found.second)) return "Could not register the marriage.";
        proposals.remove(found);
        m_77762_();
        return found.firstName + " and " + found.secondName + " are now married!";
    }

    /** Handles /dmzc settlement marry fullName fullName; skips the bond requirement. */
    public static int forceProposal(ServerPlayer player, String firstName, String secondName) {
        List<SettlementResidentData.Resident> residents = SettlementResidentData.get(player.f_8924_)
                .getOwnedResidents(player.m_20148_());
        // Names are trimmed and compared without case; both lists must hold exactly one resident,
        // so giving the same name twice reaches request with equal ids and is rejected there.
        List<SettlementResidentData.Resident> matchesA = new ArrayList<>(), matchesB = new ArrayList<>();
        for (var r : residents) { if (r.name().equalsIgnoreCase(firstName.trim())) matchesA.add(r); if (r.name().equalsIgnoreCase(secondName.trim())) matchesB.add(r); }
        if (matchesA.size() != 1 || matchesB.size() != 1) { player.m_213846_(Component.m_237113_("Each name must uniquely identify one owned settlement resident.")); return 0; }
        String result = get(player.f_8924_).request(player.f_8924_, player.m_20148_(), matchesA.get(0).companionId(), matchesB.get(0).companionId(), true);
        player.m_213846_(Component.m_237113_(result));
        return result.startsWith("Marriage proposal pending:") ? 1 : 0;
    }

    /**
     * StringArgumentType.string() accepts quoted input, so names containing spaces must be quoted
     * in the command.
     */
    @Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class CommandsRegistration {
        @SubscribeEvent
        public static void register(RegisterCommandsEvent event) {
            event.getDispatcher().register(Commands.m_82127_("dmzc").then(Commands.m_82127_("settlement")
                    .then(Commands.m_82127_("marry").then(Commands.m_82129_("first", StringArgumentType.string())
                    .then(Commands.m_82129_("second", StringArgumentType.string())
                    .executes(ctx -> SettlementMarriageData.forceProposal(ctx.getSource().m_81375_(),
                            StringArgumentType.getString(ctx, "first"), StringArgumentType.getString(ctx, "second"))))))));
        }
    }

    /**
     * Writes every proposal with all of its fields under "Proposals".
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag items = new ListTag();
        for (Proposal p : proposals) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", p.id); row.m_128362_("Owner", p.owner); row.m_128362_("Settlement", p.settlement);
            row.m_128362_("FirstId", p.first); row.m_128362_("SecondId", p.second);
            row.m_128359_("FirstName", p.firstName); row.m_128359_("SecondName", p.secondName);
            row.m_128356_("Created", p.created); items.add(row);
        }
        tag.m_128365_("Proposals", items);
        return tag;
    }

    private static SettlementMarriageData load(CompoundTag tag) {
        SettlementMarriageData data = new SettlementMarriageData();
        // Type 10 selects compound entries in the list.
        ListTag list = tag.m_128437_("Proposals", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.m_128728_(i);
            // A row is dropped unless all five identifier keys are present.
            if (row.m_128403_("Id") && row.m_128403_("Owner") && row.m_128403_("Settlement")
                    && row.m_128403_("FirstId") && row.m_128403_("SecondId"))
                data.proposals.add(new Proposal(row.m_128342_("Id"), row.m_128342_("Owner"), row.m_128342_("Settlement"),
                        row.m_128342_("FirstId"), row.m_128342_("SecondId"), row.m_128461_("FirstName"),
                        row.m_128461_("SecondName"), row.m_128454_("Created")));
        }
        return data;
    }
}
