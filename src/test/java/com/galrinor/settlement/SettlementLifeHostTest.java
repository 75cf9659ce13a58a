/*
 * Runs settlement life flows on a booted GameHost: residents take jobs or report missing
 * workplaces, guards and neighbours react to invaders and knockouts, meetings gather residents,
 * couples marry and have children, visitors arrive, defense encounters pay rewards, attack
 * missions are refused, and revival wishes bring companions back. Tests act through chat commands,
 * SettlementNetwork.sendAction strings, C2S packets sent with CompanionNetwork and clicks on open
 * screens. They then read the saved data classes or the player's messages. SettlementHostTest
 * supplies setup: said captures the messages around an action, resident moves a new companion in,
 * and registerManual marks a building. tickUntil and bounded tick loops wait for effects that take
 * several ticks, while find and kill locate and end companions.
 */
package com.galrinor.settlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrinor.HostFixtures;
import com.galrinor.client.settlement.SettlementMenuScreen;
import com.galrinor.client.settlement.SettlementOffspringNamingScreen;
import com.galrinor.client.settlement.SettlementVisitorScreen;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.SettlementVisitorChoiceC2S;
import com.galrinor.world.CompanionFamilyData;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

/** Settlement life: jobs, social life, marriage and children, visitors, defense, missions, rewards and revival. */
class SettlementLifeHostTest {

    /**
     * Delegates so both test classes capture messages the same way.
     */
    private static List<String> said(GameHost host, Runnable action) {
        return SettlementHostTest.said(host, action);
    }

    /**
     * Ticks one at a time until a message added since the call contains expected, or until max
     * ticks have passed. The check runs before each tick, so a message that is already printed
     * stops the loop at zero ticks. The new messages are returned even when expected never
     * appears, so callers must assert on the result. For example, a max of 40 allows at most 40
     * ticks.
     */
    private static List<String> tickUntil(GameHost host, int max, String expected) {
        int before = host.messages().size();
        for (int i = 0; i < max && host.messages().subList(before, host.messages().size()).stream().noneMatch(l -> l.contains(expected)); i++) host.tick(1);
        List<String> all = host.messages();
        return List.copyOf(all.subList(before, all.size()));
    }

    /**
     * Looks the UUID up in every server level, so a companion in another dimension is still found.
     * Returns null when no level holds a CompanionEntity with that id.
     */
    private static CompanionEntity find(GameHost host, UUID id) {
        for (ServerLevel level : host.server().m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof CompanionEntity companion) return companion;
        }
        return null;
    }

    /**
     * Starts the companion's death directly through beginCompanionDeath, using a damage source
     * taken from the companion itself. Most callers then tick once before checking its state.
     */
    private static void kill(CompanionEntity companion) {
        companion.beginCompanionDeath(companion.m_269291_().m_269264_());
    }

    @Test
    void farmerReportsForWorkAndHarvestsTheRipeCrop() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        ServerLevel level = host.player().m_284548_();
        // Farmland at 6, 63, 6 gets a crop above it built with the value 7. After the farmer
        // works, the crop property read at 6, 64, 6 must be 0.
        level.m_46597_(new BlockPos(6, 63, 6), Blocks.f_50093_.m_49966_());
        level.m_46597_(new BlockPos(6, 64, 6), ((CropBlock) Blocks.f_50092_).m_52289_(7));
        // The farm's corners, 4, 63, 4 and 8, 64, 8, enclose both blocks, and registration
        // succeeds because farmland is present.
        assertTrue(SettlementHostTest.registerManual(host, "farm", new BlockPos(4, 63, 4), new BlockPos(8, 64, 8))
                .contains("Registered farm. Beds: 0. Settlement boundaries expanded."));
        CompanionEntity kale = SettlementHostTest.resident(host, "Kale", "saiyan");
        SettlementNetwork.sendAction("job " + kale.m_20148_() + " farmer");
        // The job must be set first. Without a job, residentwork answers that the resident has no
        // assigned occupation.
        assertEquals(List.of("Kale is reporting for work."), said(host, () -> SettlementNetwork.sendAction("residentwork " + kale.m_20148_())));
        // Allows 200 ticks for the harvest. After that, the farmer's persistent DMZFarmerCollected
        // list, read as compound entries (NBT type 10), must hold something.
        host.tick(200);
        assertEquals(0, level.m_8055_(new BlockPos(6, 64, 6)).m_61143_(CropBlock.f_52244_));
        assertFalse(kale.getPersistentData().m_128437_("DMZFarmerCollected", 10).isEmpty());
    }

    @Test
    void eachJobReportsItsMissingWorkplace() {
        GameHost host = GameHost.boot();
        // Five slots give one resident per job. No workplace is registered, so each job must
        // report its own failure message.
        host.command("/dmzc companions slots set 5");
        host.command("/dmzc settlement create");
        String[][] jobs = {{"farmer", "Farmer: No farmland found inside a loaded registered Farm."},
                {"fisherman", "Fisherman: No reachable fishing bank in a registered Fishing Area."},
                {"cook", "Cook: Register a Kitchen containing a loaded smoker or furnace."},
                {"lumberjack", "Lumberjack: No mature trees found in a registered Lumberyard."},
                {"rancher", "Rancher: No loaded Animal Pen registered. Check the pen boundaries."}};
        for (String[] job : jobs) {
            // Names are W followed by the job, for example Wfarmer, which keeps each name unique.
            CompanionEntity worker = SettlementHostTest.resident(host, "W" + job[0], "human");
            SettlementNetwork.sendAction("job " + worker.m_20148_() + " " + job[0]);
            SettlementNetwork.sendAction("residentwork " + worker.m_20148_());
            // Waits up to 120 ticks for the message. The assertion then needs a line that starts
            // with it, whereas tickUntil only needs a line that contains it.
            List<String> said = tickUntil(host, 120, job[1]);
            assertTrue(said.stream().anyMatch(l -> l.startsWith(job[1])), job[0] + ": " + said);
        }
    }

    @Test
    void guardOnDutyEngagesTheInvaders() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        CompanionEntity guard = SettlementHostTest.resident(host, "Kale", "saiyan");
        // The guard job is set without a residentwork order, so the defense encounter alone must
        // lead the guard to target a spawned invader.
        SettlementNetwork.sendAction("job " + guard.m_20148_() + " guard");
        host.command("/dmzc settlement encounter defense");
        // Ticks up to 600 times, stopping as soon as the guard's target, read by m_5448_, is a
        // CompanionEntity.
        for (int i = 0; i < 600 && !(guard.m_5448_() instanceof CompanionEntity); i++) host.tick(1);
        CompanionEntity target = assertInstanceOf(CompanionEntity.class, guard.m_5448_());
        assertTrue(SettlementDefenseEvents.isInvader(target));
    }

    @Test
    void residentRunsToRescueAKnockedOutNeighbour() {
        GameHost host = GameHost.boot();
        host.command("/dmzc companions slots set 2");
        host.command("/dmzc settlement create");
        CompanionEntity kale = SettlementHostTest.resident(host, "Kale", "saiyan");
        CompanionEntity rhu = SettlementHostTest.resident(host, "Rhu", "human");
        // Kale is moved to 12.5, 64, 12.5, so Rhu has to travel to reach it.
        kale.m_6021_(12.5, 64, 12.5);
        host.command("/dmzc settlement knockout Kale");
        assertTrue(kale.isKnockedOut());
        // Waits up to 400 ticks for the knockout to end. Rhu must then be within squared distance
        // 2.5*2.5+1 = 7.25 of Kale, about 2.69 blocks.
        for (int i = 0; i < 400 && kale.isKnockedOut(); i++) host.tick(1);
        assertFalse(kale.isKnockedOut());
        assertTrue(rhu.m_20280_(kale) <= 2.5 * 2.5 + 1.0, "rescuer stayed at " + rhu.m_20182_());
    }

    @Test
    void meetingCallGathersNearbyCompanionsUntilDismissed() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        CompanionEntity kale = SettlementHostTest.resident(host, "Kale", "saiyan");
        // The invitation phrase must add a DMZSocialMeetingUntil key to the resident's persistent
        // data and bring the reply line. The closing phrase must remove the key.
        List<String> said = host.chat("Everyone, time for a meeting");
        host.tick(1);
        assertTrue(kale.getPersistentData().m_128441_("DMZSocialMeetingUntil"));
        assertTrue(host.messages().stream().anyMatch(l -> l.contains("Sure, I'll be right there.")), host.messages().toString());
        host.chat("Everyone, the meeting is over");
        host.tick(1);
        assertFalse(kale.getPersistentData().m_128441_("DMZSocialMeetingUntil"));
    }

    @Test
    void approvedProposalMarriesTheCoupleAndTheirBabyIsFedFromTheFamiliesPage() {
        GameHost host = GameHost.boot();
        host.command("/dmzc companions slots set 2");
        host.command("/dmzc settlement create");
        CompanionEntity kale = SettlementHostTest.resident(host, "Kale", "saiyan");
        CompanionEntity rhu = SettlementHostTest.resident(host, "Rhu", "human");
        // marry only queues a proposal. Nothing changes until it is approved through the network
        // action.
        assertEquals(List.of("Marriage proposal pending: Kale and Rhu. Open Settlement Menu > Proposals to approve or decline."),
                host.command("/dmzc settlement marry Kale Rhu"));
        UUID settlement = SettlementFoundation.ownedSettlementId(host.server(), host.player().m_20148_());
        // The proposal UUID is read from the Id of the first entry in the owner's snapshot for
        // this settlement, then passed to "marriage approve".
        UUID proposal = SettlementMarriageData.get(host.server()).snapshot(host.player().m_20148_(), settlement).m_128728_(0).m_128342_("Id");
        assertTrue(said(host, () -> SettlementNetwork.sendAction("marriage approve " + proposal)).contains("Kale and Rhu are now married!"));
        assertTrue(CompanionFamilyData.get(host.server()).arePartners(kale.m_20148_(), rhu.m_20148_()));
        // offspring must add exactly one child to Kale's family and open the naming screen on the
        // client.
        List<String> born = host.command("/dmzc settlement offspring Kale Rhu");
        assertTrue(born.stream().anyMatch(l -> l.endsWith("baby was born to Kale and Rhu. The baby is a Settlement Resident in a separate offspring slot.")), born.toString());
        assertEquals(1, CompanionFamilyData.get(host.server()).getChildren(kale.m_20148_()).size());
        assertInstanceOf(SettlementOffspringNamingScreen.class, Minecraft.m_91087_().f_91080_);
        // Two of the food item are given, so the test can check that feeding uses exactly one.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42486_, 2));
        host.command("/dmzc settlement menu");
        Screen menu = assertInstanceOf(SettlementMenuScreen.class, Minecraft.m_91087_().f_91080_);
        // the Families page, its first child's row, then Feed, at the places the menu lays them out
        int w = menu.f_96543_, h = menu.f_96544_, panelW = Math.min(660, w - 24), panelH = Math.min(340, h - 24);
        int left = (w - panelW) / 2, top = (h - panelH) / 2, navW = Math.min(105, Math.max(80, panelW / 5));
        int px = left + navW + 14, lowerY = top + 211, listW = Math.max(125, (left + panelW - 9 - px - 27) / 3);
        // The nav click lands 3*25 below the nav start at 69. The next click picks the first
        // child's row in the lower list.
        menu.m_6375_(left + 13, top + 69 + 3 * 25 + 1, 0);
        menu.m_6375_(px + 13, lowerY + 29, 0);
        // Feed is clicked at one list width plus 23 to the right of px and 39 above the panel's
        // bottom. Afterwards, one of the two items must remain.
        assertEquals(List.of("Child fed."), said(host, () -> menu.m_6375_(px + 23 + listW, top + panelH - 39, 0)));
        assertEquals(1, host.player().m_150109_().f_35974_.stream().filter(s -> s.m_150930_(Items.f_42486_)).mapToInt(ItemStack::m_41613_).sum());
    }

    @Test
    void marriageAndOffspringRefuseIncompatibleOrRepeatedCouples() {
        GameHost host = GameHost.boot();
        // Three slots hold a saiyan, a human and a namekian.
        host.command("/dmzc companions slots set 3");
        host.command("/dmzc settlement create");
        SettlementHostTest.resident(host, "Kale", "saiyan");
        SettlementHostTest.resident(host, "Rhu", "human");
        SettlementHostTest.resident(host, "Nail", "namekian");
        // A saiyan paired with a namekian fails the race rule for both marry and offspring. A name
        // that matches no resident is reported with a separate message.
        assertEquals(List.of("Only same-race or Human-Saiyan couples are eligible."), host.command("/dmzc settlement marry Kale Nail"));
        assertEquals(List.of("Only same-race or Human-Saiyan parents may have offspring."), host.command("/dmzc settlement offspring Kale Nail"));
        assertEquals(List.of("Each name must uniquely identify one owned settlement resident."), host.command("/dmzc settlement marry Kale Nobody"));
        host.command("/dmzc settlement marry Kale Rhu");
        // A proposal for Kale and Rhu is already pending, so the same pair in reverse order is
        // refused as a duplicate.
        assertEquals(List.of("These companions already have a pending proposal."), host.command("/dmzc settlement marry Rhu Kale"));
        // A malformed UUID string and a well-formed but unknown UUID give different messages.
        assertEquals(List.of("Invalid proposal."), said(host, () -> SettlementNetwork.sendAction("marriage approve nonsense")));
        assertEquals(List.of("Marriage proposal not found."), said(host, () -> SettlementNetwork.sendAction("marriage approve " + UUID.randomUUID())));
    }

    @Test
    void visitorFliesInAndJoinsTheSettlementWhenInvited() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        assertEquals(List.of("A traveler is flying toward your settlement!"), host.command("/dmzc settlement encounter visitor"));
        // Up to 600 ticks are allowed for the visitor's landing message.
        List<String> said = tickUntil(host, 600, "has landed in your settlement.");
        assertTrue(said.stream().anyMatch(l -> l.endsWith("has landed in your settlement.")), said.toString());
        // The visitor is the companion whose persistent data has SettlementVisitorEvents.MARK set.
        CompanionEntity visitor = HostFixtures.companions(host).stream()
                .filter(c -> c.getPersistentData().m_128471_(SettlementVisitorEvents.MARK)).findFirst().orElseThrow();
        // Interacting with the visitor and ticking once must open the visitor screen on the
        // client.
        visitor.m_6071_(host.player(), InteractionHand.MAIN_HAND);
        host.tick(1);
        assertInstanceOf(SettlementVisitorScreen.class, Minecraft.m_91087_().f_91080_);
        // Choice 1 invites the visitor, who becomes a resident owned by the player.
        said = said(host, () -> CompanionNetwork.sendToServer(new SettlementVisitorChoiceC2S(visitor.m_19879_(), 1)));
        assertEquals(List.of(visitor.getCompanionDisplayName() + " joined your settlement!"), said);
        assertTrue(SettlementResidentData.get(host.server()).isResident(visitor.m_20148_()));
        assertEquals(host.player().m_20148_(), visitor.getOwnerUUID());
    }

    @Test
    void visitorsNeedASettlementComeOneAtATimeAndCanBeSentAway() {
        GameHost host = GameHost.boot();
        // Without a settlement the encounter is refused. With one, a second visitor is refused
        // while the first is present.
        assertEquals(List.of("Stand inside your settlement to summon a visitor."), host.command("/dmzc settlement encounter visitor"));
        host.command("/dmzc settlement create");
        host.command("/dmzc settlement encounter visitor");
        assertEquals(List.of("Your settlement already has a visitor."), host.command("/dmzc settlement encounter visitor"));
        // The visitor is found before it lands, inside a 400-block box around the player, by its
        // MARK flag.
        CompanionEntity visitor = host.player().m_284548_().m_6443_(CompanionEntity.class, host.player().m_20191_().m_82400_(400),
                c -> c.getPersistentData().m_128471_(SettlementVisitorEvents.MARK)).get(0);
        // Choice 1 sent before landing prints nothing. After landing, choice 2 sends the visitor
        // away; m_6084_ then reports false and it is not a resident.
        assertEquals(List.of(), said(host, () -> CompanionNetwork.sendToServer(new SettlementVisitorChoiceC2S(visitor.m_19879_(), 1))));
        tickUntil(host, 600, "has landed in your settlement.");
        assertEquals(List.of("The traveler has departed."), said(host, () -> CompanionNetwork.sendToServer(new SettlementVisitorChoiceC2S(visitor.m_19879_(), 2))));
        assertFalse(visitor.m_6084_());
        assertFalse(SettlementResidentData.get(host.server()).isResident(visitor.m_20148_()));
    }

    @Test
    void defeatedInvadersWinTheDefenseAndItsRewardsCanBeClaimed() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        List<String> said = host.command("/dmzc settlement encounter defense");
        // Only the prefix of the first reply line is checked. A second encounter is refused while
        // the first is running.
        assertTrue(said.get(0).startsWith("Settlement under attack!"), said.toString());
        assertEquals(List.of("A settlement defense mission is already in progress."), host.command("/dmzc settlement encounter defense"));
        // Invaders are selected within 400 blocks by SettlementDefenseEvents.isInvader. Each takes
        // 1.0E9 damage from the player.
        List<CompanionEntity> invaders = host.player().m_284548_().m_6443_(CompanionEntity.class, host.player().m_20191_().m_82400_(400),
                SettlementDefenseEvents::isInvader);
        assertFalse(invaders.isEmpty());
        for (CompanionEntity invader : invaders) invader.m_6469_(host.player().m_269291_().m_269075_(host.player()), 1.0E9F);
        // Victory must be announced within 40 ticks.
        said = tickUntil(host, 40, "Settlement defense successful!");
        assertTrue(said.contains("Settlement defense successful! Rewards are waiting under Settlement Menu > Rewards."), said.toString());
        // claimall must move the rewards into the inventory, including at least one of the checked
        // item. A second claimall finds nothing left, and only its first line is compared.
        said = said(host, () -> SettlementNetwork.sendAction("rewards claimall"));
        assertTrue(said.stream().anyMatch(l -> l.startsWith("Claimed ")), said.toString());
        assertTrue(host.player().m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(Items.f_42415_)));
        assertEquals(List.of("No items could be claimed. Check your inventory space."),
                said(host, () -> SettlementNetwork.sendAction("rewards claimall")).subList(0, 1));
    }

    @Test
    void attackMissionsNeedAStructureAndDefenseNeedsASettlement() {
        GameHost host = GameHost.boot();
        assertEquals(List.of("Stand inside your settlement to start a defense encounter."), host.command("/dmzc settlement encounter defense"));
        // Before a settlement exists, a mission request prints nothing.
        assertEquals(List.of(), said(host, () -> SettlementNetwork.sendAction("mission tower")));
        host.command("/dmzc settlement create");
        List<String> said = said(host, () -> SettlementNetwork.sendAction("mission outpost"));
        // The host world has no registered pillager_outpost structure, so the outpost mission is
        // refused and the owner's mission snapshot stays empty.
        assertTrue(said.contains("This world has no registered minecraft:pillager_outpost structure."), said.toString());
        assertTrue(SettlementAttackMissions.get(host.server()).snapshot(host.player().m_20148_(),
                SettlementFoundation.ownedSettlementId(host.server(), host.player().m_20148_())).m_128456_());
    }

    @Test
    void reviveWishBringsTheDeceasedResidentBackToTheSettlement() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        CompanionEntity kale = SettlementHostTest.resident(host, "Kale", "saiyan");
        // The resident is killed and ticked once before revivewish lists the deceased.
        kill(kale);
        host.tick(1);
        host.command("/dmzc settlement revivewish");
        // chooseFirstAndRevive picks the first listed companion. Both messages must arrive in this
        // order within the captured window.
        List<String> said = said(host, () -> HostFixtures.chooseFirstAndRevive());
        assertEquals(List.of("Shenron is searching Other World for Kale.", "Kale has returned to your settlement!"), said);
        assertFalse(find(host, kale.m_20148_()).isCompanionDead());
        assertFalse(SettlementResidentData.get(host.server()).isDeceased(kale.m_20148_()));
    }

    @Test
    void settlementRevivalRefusesTheLivingAndChoicesWithoutAWish() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        CompanionEntity kale = SettlementHostTest.resident(host, "Kale", "saiyan");
        // While Kale is alive, revivewish, wishmenu and revive by name are all refused. A knockout
        // keeps Kale alive and so does not make it revivable.
        assertEquals(List.of("No deceased Settlement Companions are available to revive. Knocked-out residents are still alive."),
                host.command("/dmzc settlement revivewish"));
        assertEquals(List.of("You have no pending Settlement Companion wish."), host.command("/dmzc settlement wishmenu"));
        assertEquals(List.of("No deceased Settlement Companion matches that name."), host.command("/dmzc settlement revive Kale"));
        assertTrue(host.command("/dmzc settlement knockout Kale").contains("Kale was knocked out."));
        assertTrue(kale.isKnockedOut());
        kill(kale);
        // A revive choice sent with no pending wish must be ignored, so Kale is still dead after
        // 40 ticks.
        CompanionNetwork.sendToServer(new com.galrinor.network.SettlementReviveChoiceC2S(kale.m_20148_()));
        host.tick(40);
        assertTrue(find(host, kale.m_20148_()).isCompanionDead());
    }

    @Test
    void personalWishOpensTheReviveScreenAndRevivesTheChosenCompanion() {
        GameHost host = GameHost.boot();
        // A companion that never moved in is a personal companion. Once it is killed and ticked,
        // the personal wish can revive it.
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        kill(kale);
        host.tick(1);
        host.command("/dmzc wish personal");
        List<String> said = said(host, () -> HostFixtures.chooseFirstAndRevive());
        assertTrue(said.contains("Shenron is returning your selected companion from Other World."), said.toString());
        assertFalse(find(host, kale.m_20148_()).isCompanionDead());
    }

    @Test
    void personalWishSkipsTheLivingAndSettlementResidentsAndNeedsAnOpenWindow() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        CompanionEntity kale = SettlementHostTest.resident(host, "Kale", "saiyan");
        // Settlement residents are not personal companions, so the wish finds none whether Kale is
        // alive or dead.
        assertEquals(List.of("No deceased personal Companions are available."), host.command("/dmzc wish personal"));
        kill(kale);
        host.tick(1);
        assertEquals(List.of("No deceased personal Companions are available."), host.command("/dmzc wish personal"));
        // Sending the personal revive choice without the wish window open must leave Kale dead.
        CompanionNetwork.sendToServer(new com.galrinor.network.IndividualReviveChoiceC2S("personal", kale.m_20148_()));
        host.tick(1);
        assertTrue(find(host, kale.m_20148_()).isCompanionDead());
    }
}
