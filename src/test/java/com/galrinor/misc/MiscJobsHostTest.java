/*
 * Drives a booted GameHost through commands, chat and interactions for supply-drop pods, TP
 * emeralds, companion traits, the Saiyan God ritual, revive wishes and rivalries, then checks the
 * messages, inventory and entity state that result. Each test boots its own host, so no state
 * carries from one test to the next. The private helpers read state back: stats fetches the
 * player's StatsData, pods and countTpEmeralds inspect the world and the inventory, and
 * slotOfEmerald picks the hotbar slot to hold before an emerald is used. Several tests depend on
 * order: an emerald must be selected before the interaction, and race or character flags must be
 * set before the command runs.
 */
package com.galrinor.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;
import com.galrinor.HostFixtures;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementRelationshipData;
import com.galrinor.supplydrop.TPEmeraldEvents;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

class MiscJobsHostTest {

    /**
     * Unwraps the StatsData capability on the host's player and yields null instead of throwing
     * when the capability is absent, so a test would fail on its first use of the result.
     */
    private static StatsData stats(GameHost host) {
        return StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null);
    }

    /**
     * Searches the player's level for SpacePodEntity instances inside the player's box grown by
     * 1000 in each direction, wide enough to hold a pod landing up to the 801 blocks the first
     * test accepts.
     */
    private static List<SpacePodEntity> pods(GameHost host) {
        return host.player().m_284548_().m_45976_(SpacePodEntity.class, host.player().m_20191_().m_82400_(1000.0D));
    }

    /**
     * Sums stack sizes rather than stacks, so one stack of two TP emeralds counts as 2. A stack of
     * the same item with no tag, or with a TP_VALUE_TAG of 0 or less, is not counted.
     */
    private static int countTpEmeralds(GameHost host) {
        int n = 0;
        for (ItemStack stack : host.player().m_150109_().f_35974_)
            if (stack.m_150930_(Items.f_42616_) && stack.m_41782_() && stack.m_41783_().m_128451_(TPEmeraldEvents.TP_VALUE_TAG) > 0) n += stack.m_41613_();
        return n;
    }

    // --- supply drops ---

    @Test
    void supplyDropCommandLandsAPodAndRightClickingItClaimsTheLoot() {
        GameHost host = GameHost.boot();
        // Only the prefix of a reply line is matched, so any trailing text may differ.
        List<String> said = host.command("/dmzc supplydrop");
        assertTrue(said.stream().anyMatch(l -> l.startsWith("A Saiyan Supply Pod has landed nearby")), said.toString());
        List<SpacePodEntity> pods = pods(host);
        assertEquals(1, pods.size());
        SpacePodEntity pod = pods.get(0);
        // Measures horizontal distance only and leaves y out, so a pod landing on higher or lower
        // ground still counts. For example, offsets of 300 and 400 give 500.
        double distance = Math.sqrt(Math.pow(pod.m_20185_() - host.player().m_20185_(), 2) + Math.pow(pod.m_20189_() - host.player().m_20189_(), 2));
        // Accepts any distance from 299 to 801 inclusive.
        assertTrue(distance >= 299 && distance <= 801, "distance " + distance);
        // Interacts with the pod using the main hand. A successful claim must print the claim
        // message, remove the pod and leave exactly one TP emerald in the inventory.
        host.player().m_36157_(pod, InteractionHand.MAIN_HAND);
        assertTrue(host.messages().contains("Supply Pod claimed."));
        assertTrue(pod.m_213877_());
        assertEquals(1, countTpEmeralds(host));
    }

    @Test
    void aNewForcedDropReplacesTheOldPodWhichCanNoLongerBeClaimed() {
        GameHost host = GameHost.boot();
        host.command("/dmzc supplydrop");
        SpacePodEntity first = pods(host).get(0);
        host.command("/dmzc supplydrop");
        // Forcing a second drop must remove the first pod and leave only one pod in the world.
        assertTrue(first.m_213877_());
        assertEquals(1, pods(host).size());
        // After twenty ticks the remaining pod's name must match the pattern, for example "SUPPLY
        // POD - 512m", with a whole number of metres.
        host.tick(20);
        assertTrue(pods(host).get(0).m_7770_().getString().matches("SUPPLY POD - \\d+m"), pods(host).get(0).m_7770_().getString());
        // Interacting with the removed first pod must claim nothing: no claim message appears and
        // no emerald is added.
        host.player().m_36157_(first, InteractionHand.MAIN_HAND);
        assertFalse(host.messages().contains("Supply Pod claimed."));
        assertEquals(0, countTpEmeralds(host));
    }

    @Test
    void leavingForAnotherDimensionTakesTheUnclaimedPodAway() {
        GameHost host = GameHost.boot();
        host.command("/dmzc supplydrop");
        SpacePodEntity pod = pods(host).get(0);
        // Moves the player into the Nether level at 0.5, 64, 0.5. After 20 ticks the pod left
        // behind in the original dimension must be removed.
        host.player().m_8999_(host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse("minecraft:the_nether"))),
                0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        host.tick(20);
        assertTrue(pod.m_213877_());
    }

    // --- TP emeralds ---

    @Test
    void tpEmeraldCommandGivesAnEmeraldThatFeedsTheCompanionItIsUsedOn() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // The training points are read first so the check measures the change, not an absolute
        // value.
        double before = kale.getCompanionStats().getTrainingPoints();
        assertTrue(host.command("/dmzc emeralds 500").contains("Created TP Emerald worth 500 TP."));
        // Selects the hotbar slot the command filled, so the main hand holds the emerald during
        // the interaction.
        host.player().m_150109_().f_35977_ = slotOfEmerald(host);
        host.player().m_20260_(true); // sneaking: a plain right-click on one's companion opens its dialogue first
        host.player().m_36157_(kale, InteractionHand.MAIN_HAND);
        // Exactly 500 TP must be added, within 0.001, and the emerald must be used up.
        assertEquals(before + 500, kale.getCompanionStats().getTrainingPoints(), 0.001);
        assertTrue(host.messages().contains("Kale gained 500 TP!"));
        assertEquals(0, countTpEmeralds(host));
    }

    @Test
    void sneakUsingAnEmeraldGivesThePlayerTpButOnlyWithACharacter() {
        GameHost host = GameHost.boot();
        host.command("/dmzc emeralds 250");
        host.player().m_150109_().f_35977_ = slotOfEmerald(host);
        // The three posts below reuse the same held emerald. Only the last one consumes it, so its
        // full value is still there for the final redeem.
        float before = stats(host).getResources().getTrainingPoints();
        // Posts the item right-click event straight on the Forge bus instead of using the item, so
        // only the registered event handlers react.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(host.player(), InteractionHand.MAIN_HAND));
        assertEquals(before, stats(host).getResources().getTrainingPoints(), 0.001, "not sneaking: no redeem");
        host.player().m_20260_(true);
        // The player is now sneaking but has no created character, so the redeem is refused with a
        // message and the emerald is kept.
        stats(host).getStatus().setHasCreatedCharacter(false);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(host.player(), InteractionHand.MAIN_HAND));
        assertTrue(host.messages().contains("Create a DMZ character before redeeming TP Emeralds."));
        // With the flag restored, the third post redeems all 250 TP and removes the emerald.
        stats(host).getStatus().setHasCreatedCharacter(true);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(host.player(), InteractionHand.MAIN_HAND));
        assertEquals(before + 250, stats(host).getResources().getTrainingPoints(), 0.001);
        assertTrue(host.messages().contains("You gained 250 TP!"));
        assertEquals(0, countTpEmeralds(host));
    }

    /**
     * Searches only the nine hotbar slots, lowest index first, and matches on item type alone.
     * Throws AssertionError when no such item is there, so the test fails with that message.
     */
    private static int slotOfEmerald(GameHost host) {
        var items = host.player().m_150109_().f_35974_;
        for (int i = 0; i < 9; i++) if (items.get(i).m_150930_(Items.f_42616_)) return i;
        throw new AssertionError("no emerald in the hotbar");
    }

    // --- traits and rituals ---

    @Test
    void traitCommandSetsReadsAndClearsTheMutantTrait() {
        GameHost host = GameHost.boot();
        // Before any companion exists, get must report that no owned companion is loaded.
        assertTrue(host.command("/dmzctrait get").contains("No loaded Companion owned by you was found."));
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // set acts on the owned companion Kale without naming it, and clear later removes the
        // trait again.
        assertTrue(host.command("/dmzctrait set mutant").contains("Kale now has the Mutant trait."));
        assertTrue(kale.hasMutantTrait());
        assertTrue(host.command("/dmzctrait get").contains("Mutant trait: ON"));
        host.command("/dmzctrait clear mutant");
        assertFalse(kale.hasMutantTrait());
    }

    @Test
    void traitGodCommandTransformsOnlyASaiyan() {
        GameHost host = GameHost.boot();
        // Race is set directly on the stats before the command runs. Human is refused, while
        // saiyan switches the active form to supersaiyangod with 6000 god-ritual ticks.
        stats(host).getCharacter().setRace("human");
        assertTrue(host.command("/dmzctrait god").contains("You must be a Saiyan to use this command."));
        stats(host).getCharacter().setRace("saiyan");
        assertTrue(host.command("/dmzctrait god").contains("Ritual Super Saiyan God activated."));
        assertEquals("supersaiyangod", stats(host).getCharacter().getActiveForm());
        assertEquals(6000, stats(host).getStatus().getGodRitualTicks());
    }

    @Test
    void ritualCommandAssemblesFiveDonorsAndEndsInTheGodForm() {
        GameHost host = GameHost.boot();
        stats(host).getCharacter().setRace("saiyan");
        // The command itself spawns five donor companions, each flagged dmzcTemporaryRitualDonor
        // in its persistent data.
        assertTrue(host.command("/dmzc ritual").contains("Five Saiyans have assembled for the God Ritual."));
        List<CompanionEntity> donors = HostFixtures.companions(host);
        assertEquals(5, donors.size());
        assertTrue(donors.stream().allMatch(d -> d.getPersistentData().m_128471_("dmzcTemporaryRitualDonor")));
        // After 225 ticks the ritual must have ended in the god form and every temporary donor
        // must be removed. A second call is then refused.
        host.tick(225);
        assertEquals("supersaiyangod", stats(host).getCharacter().getActiveForm());
        assertTrue(donors.stream().allMatch(CompanionEntity::m_213877_));
        assertTrue(host.command("/dmzc ritual").contains("You are already in a ritual or its transformation."));
    }

    @Test
    void ritualCommandRefusesANonSaiyan() {
        GameHost host = GameHost.boot();
        stats(host).getCharacter().setRace("human");
        assertTrue(host.command("/dmzc ritual").contains("Only Saiyan players can receive this ritual."));
        assertTrue(HostFixtures.companions(host).isEmpty());
    }

    @Test
    void chatInvitationStartsTheNaturalRitualWithFiveBondedSaiyanCompanions() {
        GameHost host = GameHost.boot();
        stats(host).getCharacter().setRace("saiyan");
        // Five companion slots are needed before five companions can be created.
        host.command("/dmzc companions slots set 5");
        CompanionEntity first = HostFixtures.createCompanion(host, "Ada", "saiyan", "Calm");
        // A relationship of 95 is above the 90 the refusal message asks for. With only one
        // companion, the chat invitation is still refused; the reply is checked after one tick.
        first.setRelationship(95);
        host.chat("Everyone, time to begin the ritual");
        host.tick(1);
        assertTrue(host.messages().contains("You need five summoned Saiyan companions within 12 blocks, each with 90+ relationship."), host.messages().toString());
        // Four more saiyan companions at 95 bring the count to five, so the same phrase now starts
        // the ritual.
        for (String name : List.of("Bel", "Cyd", "Dov", "Eko")) HostFixtures.createCompanion(host, name, "saiyan", "Calm").setRelationship(95);
        host.chat("Everyone, time to begin the ritual");
        host.tick(1);
        assertTrue(host.messages().contains("Your five Saiyans have begun the God Ritual."), host.messages().toString());
        // While the ritual runs, the first companion's name carries the "DMZC Ritual Ki / "
        // prefix. After 225 ticks the name is back to "Ada" and the player holds the god form.
        // Unlike the command's donors, this companion is not removed.
        assertTrue(first.m_7770_().getString().startsWith("DMZC Ritual Ki / "));
        host.tick(225);
        assertEquals("supersaiyangod", stats(host).getCharacter().getActiveForm());
        assertEquals("Ada", first.m_7770_().getString());
        assertFalse(first.m_213877_());
    }

    // --- wishes ---

    @Test
    void shenronOffersTheReviveWishesAndThePersonalOneListsNoDeadCompanions() {
        GameHost host = GameHost.boot();
        // All four revive wishes must be registered under shenron, while porunga is only checked
        // for the personal one.
        List<Wish> shenron = DragonWishRegistry.getServerWishes().get("shenron");
        for (String name : List.of("Revive a Personal Companion", "Revive a Settlement Companion", "Revive a Village Companion", "Revive a Faction Companion"))
            assertTrue(shenron.stream().anyMatch(w -> name.equals(w.getName())), name);
        assertTrue(DragonWishRegistry.getServerWishes().get("porunga").stream().anyMatch(w -> "Revive a Personal Companion".equals(w.getName())));
        Wish personal = shenron.stream().filter(w -> "Revive a Personal Companion".equals(w.getName())).findFirst().orElseThrow();
        // Granting the personal wish when no companion is dead only prints a message.
        personal.grant(host.player());
        assertTrue(host.messages().contains("No deceased personal Companions are available."), host.messages().toString());
    }

    // --- rivalry ---

    @Test
    void rivalryCommandPairsTwoOwnedCompanionsOnlyOnce() {
        GameHost host = GameHost.boot();
        // Three slots allow Ada, Bel and Cyd.
        host.command("/dmzc companions slots set 3");
        CompanionEntity a = HostFixtures.createCompanion(host, "Ada", "saiyan", "Calm");
        CompanionEntity b = HostFixtures.createCompanion(host, "Bel", "human", "Calm");
        HostFixtures.createCompanion(host, "Cyd", "human", "Calm");
        // No companion named Zed exists, so the pair is refused as not both loaded.
        assertTrue(host.command("/dmzc rivalry Ada Zed").contains("Both owned companions must be loaded nearby."));
        assertTrue(host.command("/dmzc rivalry Ada Bel").contains("Ada and Bel are now rivals."));
        SettlementRelationshipData data = SettlementRelationshipData.get(host.server());
        // The rivalry is stored both ways: each companion's UUID maps to the other's.
        assertEquals(b.m_20148_(), data.rival(a.m_20148_()));
        assertEquals(a.m_20148_(), data.rival(b.m_20148_()));
        // Bel already has Ada as a rival, so pairing Cyd with Bel is rejected.
        assertTrue(host.command("/dmzc rivalry Cyd Bel").contains("Rivalry rejected: each companion may have only one rival."));
    }
}
