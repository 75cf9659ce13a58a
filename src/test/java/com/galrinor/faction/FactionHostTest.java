/*
 * Runs the faction features end to end inside a booted GameHost: settlement generation and lookup
 * commands, member population, reputation, faction menu requests, job board missions, encounters,
 * clashes, Ki Orb training and revival by wish. The settle helper registers a settlement straight
 * through FactionPopulation and returns its compound tag, and later assertions read that same tag,
 * so the changes made by commands and menu requests show up on it. Requests sent with
 * FactionMenuNetwork.request take effect only when the host ticks, so the tests tick before
 * checking messages or tag values.
 */
package com.galrinor.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrinor.HostFixtures;
import com.galrinor.client.ClientSetup;
import com.galrinor.client.faction.FactionMenuScreen;
import com.galrinor.client.settlement.SettlementCreationScreen;
import com.galrinor.entity.CompanionEntity;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

class FactionHostTest {

    /** A settlement as the generator registers it once its buildings stand (the shipped templates are empty). */
    private static CompoundTag settle(GameHost host, int x, int z) {
        ServerLevel level = host.player().m_284548_();
        // Places the settlement at height 64 with a freshly rolled site plan, so its buildings and
        // members differ between runs.
        FactionPopulation.create(level, new BlockPos(x, 64, z), FactionSitePlan.create(new Random()));
        List<CompoundTag> all = FactionPopulation.get(level).allSettlements();
        // Relies on allSettlements listing the newest registration last, so the returned tag is
        // the one just created.
        return all.get(all.size() - 1);
    }

    private static List<CompanionEntity> members(GameHost host, CompoundTag site) {
        UUID id = site.m_128342_("Id");
        // Searches a box grown by 2000 around the player and keeps companions whose persistent
        // DMZFactionId equals the settlement's Id, so only loaded members are found.
        return host.player().m_284548_().m_6443_(CompanionEntity.class, host.player().m_20191_().m_82400_(2000.0D),
                c -> c.getPersistentData().m_128403_("DMZFactionId") && id.equals(c.getPersistentData().m_128342_("DMZFactionId")));
    }

    /** Far settlements' chunks are unloaded in the game: their members are then only saved profiles. */
    private static void unload(GameHost host, CompoundTag site) {
        members(host, site).forEach(CompanionEntity::m_146870_);
    }

    private static int count(GameHost host, net.minecraft.world.item.Item item) {
        // Adds up m_41613_ over every stack in the player's f_35974_ list that matches the item,
        // so an amount split across several slots is counted in full.
        return host.player().m_150109_().f_35974_.stream().filter(s -> s.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    private static boolean told(List<String> said, String text) {
        // Matches by substring, so a line still counts when it carries extra text around the
        // expected phrase.
        return said.stream().anyMatch(line -> line.contains(text));
    }

    // ---- generation ----

    @Test
    void settlementCommandWithThePlaceholderTemplatesPlacesAndRegistersNothing() {
        GameHost host = GameHost.boot();
        List<String> said = host.command("/dmzc settlement generate");
        // The settlement name may be any non-empty text, but the counts must both be zero because
        // the templates place nothing.
        assertTrue(said.get(0).matches("Faction settlement: .+ \\(0 buildings, 0 members\\)\\."), said.toString());
        assertTrue(FactionPopulation.get(host.player().m_284548_()).allSettlements().isEmpty());
        // Generation registered nothing, so locate has no settlement to report.
        assertEquals(List.of("No registered Faction Settlements in this dimension."), host.command("/dmzc settlement locate"));
    }

    @Test
    void locateAndTeleportGoToTheNearestSettlement() {
        GameHost host = GameHost.boot();
        settle(host, -600, 0);
        settle(host, 200, 16);
        // Of the two settlements, the one at 200, 16 is reported, and the teleport lands on its
        // block centre, x 200.5.
        assertEquals(List.of("Nearest Faction Settlement: 200, 64, 16"), host.command("/dmzc settlement locate"));
        assertEquals(List.of("Teleported to the nearest Faction Settlement."), host.command("/dmzc settlement tp"));
        assertEquals(200.5D, host.player().m_20185_());
    }

    @Test
    void settlementGenerationIsForOperatorsWhileTheSettlementMenuIsForEveryone() {
        GameHost host = GameHost.boot();
        host.player().setPermissionLevel(0);
        // At permission level 0 the generate branch is not accepted at all, so Brigadier reports a
        // bad argument instead of a permission message.
        assertTrue(host.command("/dmzc settlement generate").get(0).startsWith("Incorrect argument for command"));
        // The bare settlement node prints nothing, while the menu branch is still open at level 0.
        assertEquals(List.of(), host.command("/dmzc settlement"));
        host.command("/dmzc settlement menu");
        assertInstanceOf(SettlementCreationScreen.class, Minecraft.m_91087_().f_91080_);
    }

    // ---- population ----

    @Test
    void newSettlementSpawnsItsUnownedMembersWithOneLeader() {
        GameHost host = GameHost.boot();
        CompoundTag site = settle(host, 20, 20);
        List<CompanionEntity> spawned = members(host, site);
        // Every saved profile (a list of compound tags, type 10) has a spawned entity, and there
        // are at least four of them.
        assertEquals(site.m_128437_("Profiles", 10).size(), spawned.size());
        assertTrue(spawned.size() >= 4);
        assertEquals(1, spawned.stream().filter(c -> c.getPersistentData().m_128471_("DMZFactionLeader")).count());
        // Members start unowned and carry the DMZFactionMember flag; exactly one also carries
        // DMZFactionLeader.
        assertTrue(spawned.stream().allMatch(c -> c.getOwnerUUID() == null && c.getPersistentData().m_128471_("DMZFactionMember")));
        // The first entry of the settlement's event log records the member count at founding.
        assertEquals("Faction settlement established with " + spawned.size() + " members.",
                site.m_128437_("Events", 10).m_128728_(0).m_128461_("Text"));
    }

    // ---- reputation ----

    @Test
    void repCommandChangesTheFactionsRelationship() {
        GameHost host = GameHost.boot();
        CompoundTag site = settle(host, 20, 20);
        String name = site.m_128461_("Name");
        List<String> said = host.command("/dmzc faction rep \"" + name + "\" 20");
        // Adding 20 gives 55, so a new settlement starts at 35 reputation; the mission and death
        // tests below count from that same 35.
        assertEquals(List.of("Faction " + name + " reputation: 55/100"), said);
        assertEquals(55, site.m_128451_("Relationship"));
    }

    @Test
    void repIsClampedAndUnknownFactionsAreRefused() {
        GameHost host = GameHost.boot();
        CompoundTag site = settle(host, 20, 20);
        String name = site.m_128461_("Name");
        // From 35, adding 100 stops at the ceiling of 100.
        assertTrue(told(host.command("/dmzc faction rep \"" + name + "\" 100"), "reputation: 100/100"));
        host.command("/dmzc faction rep \"" + name + "\" -100");
        host.command("/dmzc faction rep \"" + name + "\" -100");
        // The first -100 already takes 100 down to 0, and the second shows the value stays at 0
        // rather than going negative.
        assertEquals(0, site.m_128451_("Relationship"));
        // An unquoted name that matches no settlement gets a refusal instead of a score.
        assertEquals(List.of("Faction not found: Nobody"), host.command("/dmzc faction rep Nobody 5"));
    }

    // ---- faction menu ----

    @Test
    void menuKeyOpensTheFactionMenu() {
        GameHost host = GameHost.boot();
        settle(host, 20, 20);
        // Triggers the key bound to OPEN_FACTIONS_MENU; the screen is only checked after two
        // ticks, once the key has been handled.
        KeyMapping.m_90835_(ClientSetup.OPEN_FACTIONS_MENU.getKey());
        host.tick(2);
        assertInstanceOf(FactionMenuScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void allyInviteNeedsMoreThanNinetyReputation() {
        GameHost host = GameHost.boot();
        CompoundTag site = settle(host, 20, 20);
        UUID id = site.m_128342_("Id");
        FactionMenuNetwork.request("allyInvite", id);
        host.tick(1);
        // At the starting 35 the invite is refused.
        assertTrue(told(host.messages(), "This faction does not trust you enough yet."));
        // 35 + 60 = 95, which is above the 90 threshold, so the second invite succeeds and marks
        // the settlement Allied with a Friendly standing.
        host.command("/dmzc faction rep \"" + site.m_128461_("Name") + "\" 60");
        FactionMenuNetwork.request("allyInvite", id);
        host.tick(1);
        assertTrue(told(host.messages(), "Alliance formed."));
        assertTrue(site.m_128471_("Allied"));
        assertEquals("Friendly", site.m_128461_("Standing"));
    }

    @Test
    void menuTeleportIsForOperatorsAndRegisteredFactions() {
        GameHost host = GameHost.boot();
        CompoundTag site = settle(host, 300, 20);
        // A random UUID matches no settlement, so this refusal comes before any permission check.
        FactionMenuNetwork.request("teleport", UUID.randomUUID());
        host.tick(1);
        assertTrue(told(host.messages(), "That faction settlement is not registered here."));
        host.player().setPermissionLevel(0);
        FactionMenuNetwork.request("teleport", site.m_128342_("Id"));
        host.tick(1);
        assertTrue(told(host.messages(), "Faction teleport requires operator permission."));
        host.player().setPermissionLevel(4);
        FactionMenuNetwork.request("teleport", site.m_128342_("Id"));
        host.tick(1);
        // With permission level 4 the teleport goes through and lands on the block centre of x
        // 300.
        assertEquals(300.5D, host.player().m_20185_());
    }

    // ---- missions ----

    /** Boots worlds until the new settlement's job board offers a Supply Run (boards are rolled at random). */
    private static GameHost bootWithSupplyRunOffer(CompoundTag[] site) {
        // Boards are rolled per world, so up to 12 fresh hosts are tried; the settlement tag is
        // handed back through the one-element array because the method already returns the host.
        for (int attempt = 0; attempt < 12; attempt++) {
            GameHost host = GameHost.boot();
            site[0] = settle(host, 20, 20);
            CompoundTag board = FactionJobs.get(host.player().m_284548_()).boardView(host.player())
                    .m_128469_(site[0].m_128342_("Id").toString());
            // An offer value of 0 is the Supply Run, which is also the index used by jobAccept:0
            // and reward:0 in the tests below.
            for (int offer : board.m_128465_("Offers")) if (offer == 0) return host;
        }
        throw new AssertionError("no board offered a Supply Run");
    }

    @Test
    void supplyRunIsAcceptedReportedAndRewarded() {
        CompoundTag[] site = new CompoundTag[1];
        GameHost host = bootWithSupplyRunOffer(site);
        UUID id = site[0].m_128342_("Id");
        FactionMenuNetwork.request("jobAccept:0", id);
        host.tick(1);
        // Puts the 16 items the Supply Run asks for into the inventory before reporting.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42416_, 16));
        FactionMenuNetwork.request("jobReport", id);
        host.tick(1);
        assertTrue(told(host.messages(), "Mission complete. +2 Reputation."), host.messages().toString());
        // 35 + 2 = 37, and the report takes all 16 delivered items.
        assertEquals(37, site[0].m_128451_("Relationship"));
        assertEquals(0, count(host, Items.f_42416_));
        FactionMenuNetwork.request("reward:0", id);
        host.tick(1);
        // Claiming reward 0 hands over two of the reward item.
        assertEquals(2, count(host, Items.f_42616_));
    }

    @Test
    void supplyRunNeedsIronOneJobAtATimeAndAbandoningCostsReputation() {
        CompoundTag[] site = new CompoundTag[1];
        GameHost host = bootWithSupplyRunOffer(site);
        UUID id = site[0].m_128342_("Id");
        FactionMenuNetwork.request("jobAccept:0", id);
        host.tick(1);
        // Reporting with nothing in hand does not finish the job but repeats its requirement, and
        // the second accept in the same tick is refused while the job is still active.
        FactionMenuNetwork.request("jobReport", id);
        FactionMenuNetwork.request("jobAccept:0", id);
        host.tick(1);
        assertTrue(told(host.messages(), "Bring 16 iron ingots to this settlement."));
        assertTrue(told(host.messages(), "Finish or abandon your current faction job first."));
        FactionMenuNetwork.request("jobAbandon", id);
        FactionMenuNetwork.request("jobAccept:0", id);
        host.tick(1);
        // Abandoning costs 2, taking 35 to 33, and the abandoned offer cannot be taken again until
        // the board refreshes.
        assertEquals(33, site[0].m_128451_("Relationship"));
        assertTrue(told(host.messages(), "That job is unavailable until a board refresh."));
    }

    // ---- encounters ----

    @Test
    void allyingMakesNearbyMembersStopTargetingThePlayer() {
        GameHost host = GameHost.boot();
        CompoundTag site = settle(host, 10, 10);
        CompanionEntity member = members(host, site).get(0);
        // Makes the member target the player by hand; after 101 ticks it is still doing so,
        // because the faction is not yet allied.
        member.m_6710_(host.player());
        host.tick(101);
        assertEquals(host.player(), member.m_5448_());
        host.command("/dmzc faction rep \"" + site.m_128461_("Name") + "\" 60");
        FactionMenuNetwork.request("allyInvite", site.m_128342_("Id"));
        // Same 101-tick wait after the alliance, so the cleared target comes from the alliance
        // alone, which also records the member in the player's DMZKnownFactionCompanions tag.
        host.tick(101);
        assertNull(member.m_5448_());
        assertTrue(host.player().getPersistentData().m_128469_("DMZKnownFactionCompanions").m_128441_(member.m_20148_().toString()));
    }

    // ---- clashes ----

    @Test
    void clashCommandSendsTwoTeamsToFightAndEndsWhenThePlayerLeaves() {
        GameHost host = GameHost.boot();
        host.tick(5); // a clash left over from an earlier world ends here
        // Both settlements lie 1500 blocks out and keep only profiles, so the clash draws on saved
        // members and not on loaded entities.
        unload(host, settle(host, 1500, 0));
        unload(host, settle(host, -1500, 0));
        List<String> said = host.command("/dmzc faction clash");
        assertTrue(said.get(0).startsWith("Nearby faction clash: "), said.toString());
        List<CompanionEntity> fighters = host.player().m_284548_().m_6443_(CompanionEntity.class,
                host.player().m_20191_().m_82400_(200.0D), c -> c.getPersistentData().m_128471_("DMZLiveFactionClash"));
        // The clash puts four fighters flagged DMZLiveFactionClash within 200 blocks of the
        // player, and a second clash command is refused while they remain.
        assertEquals(4, fighters.size());
        assertEquals(List.of("Your current faction clash is still active."), host.command("/dmzc faction clash"));
        // Moving to x 5000 takes the player far from the fight, and within five ticks the clash
        // ends as abandoned and every fighter reports m_213877_.
        host.player().m_6021_(5000.5D, 64.0D, 0.5D);
        host.tick(5);
        assertTrue(told(host.messages(), "Faction clash concluded: Encounter abandoned."));
        assertTrue(fighters.stream().allMatch(CompanionEntity::m_213877_));
    }

    @Test
    void clashNeedsTwoFactionsWithLivingMembers() {
        GameHost host = GameHost.boot();
        host.tick(5);
        // One settlement with profiles is not enough, because a clash needs two factions.
        unload(host, settle(host, 1500, 0));
        assertEquals(List.of("At least two factions with available living members are required."),
                host.command("/dmzc faction clash"));
    }

    // ---- training ----

    @Test
    void kiOrbCommandTrainsANearbyCompanionForNineSeconds() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        assertEquals(List.of("Ki Orb Training started: Kale"), host.command("/dmzc kiorb Kale"));
        assertEquals(List.of("This companion is already training."), host.command("/dmzc kiorb Kale"));
        // Nine seconds is 180 ticks at 20 per second; 181 ticks leaves one tick for the session to
        // end and count one completed training.
        host.tick(181);
        assertEquals(1, kale.getPersistentData().m_128451_("DMZFactionCompletedTraining"));
        assertEquals("Resting after training", kale.getPersistentData().m_128461_("DMZFactionActivity"));
        // The lookup is by name and limited to loaded companions within 10 blocks.
        assertEquals(List.of("No loaded companion with that name within 10 blocks."), host.command("/dmzc kiorb Nobody"));
    }

    // ---- revival ----

    @Test
    void killedMemberIsMarkedDeceasedAndAWishBringsThemHome() {
        GameHost host = GameHost.boot();
        CompoundTag site = settle(host, 0, 0);
        CompanionEntity victim = members(host, site).get(0);
        members(host, site).stream().filter(c -> c != victim).forEach(CompanionEntity::m_146870_); // no one to rescue them
        // Damage attributed to the player and far larger than any health value, so the hit is
        // fatal.
        victim.m_6469_(victim.m_269291_().m_269075_(host.player()), 1.0E9F);
        host.tick(610);
        // After 610 ticks the saved profile is marked Deceased, and the faction's reputation has
        // dropped by 10, from 35 to 25.
        assertTrue(FactionPopulation.get(host.player().m_284548_()).memberProfile(site.m_128342_("Id"), victim.m_20148_()).m_128471_("Deceased"));
        assertEquals(25, site.m_128451_("Relationship"));
        host.command("/dmzc wish faction");
        // Picks the first entry offered by the wish and revives it; two ticks later the profile is
        // no longer Deceased.
        HostFixtures.chooseFirstAndRevive();
        host.tick(2);
        assertTrue(told(host.messages(), "Shenron is returning your selected companion from Other World."), host.messages().toString());
        assertFalse(FactionPopulation.get(host.player().m_284548_()).memberProfile(site.m_128342_("Id"), victim.m_20148_()).m_128471_("Deceased"));
    }
}
