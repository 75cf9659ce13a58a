/*
 * Drives the companion encounter and Red Ribbon Assault features end to end on a booted GameHost.
 * Each test sends real commands, packets and button presses, then checks chat messages, persistent
 * NBT tags and inventory contents. Shared helpers find encounter NPCs by their role tag, force a
 * Challenge by rerolling the start command, and press profile-screen buttons by reading each
 * button's label reflectively. Most fight tests follow one order: pick 1v1 or 2v2, press START
 * FIGHT, tick 61 ticks past the get-ready countdown, then defeat the fighter. Every test boots its
 * own host.
 */
package com.galrinor.encounter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.galrinor.HostFixtures;
import com.galrinor.client.CompanionMenuScreen;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionMissionActionC2S;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.DeclineEncounterC2S;
import com.galrinor.network.EncounterRecruitChoiceC2S;
import com.galrinor.network.OpenCompanionMenuC2S;
import com.galrinor.network.StartEncounterFightC2S;
import com.galrinor.world.encounter.CompanionEncounterManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

class EncounterHostTest {

    /**
     * Returns the first encounter companion in the player's level whose DMZEncounterRole tag
     * equals role, skipping any that m_213877_ flags, or null if there is none. Tests rely on that
     * null to show an encounter was torn down.
     */
    private static CompanionEntity npc(GameHost host, String role) {
        for (Entity entity : host.player().m_284548_().m_8583_())
            if (entity instanceof CompanionEntity c && c.isEncounterNpc() && !c.m_213877_()
                    && role.equals(c.getPersistentData().m_128461_("DMZEncounterRole"))) return c;
        return null;
    }

    /** '/dmzc encounter start' rolls Challenge or Escort; runs it until it gives a Challenge. */
    private static CompanionEntity forcedChallenge(GameHost host) {
        // Each try reissues the start command and keeps the primary NPC only if it lacks the
        // DMZEscortMission flag. A null primary also leads to another roll. After 30 misses the
        // test fails and prints the chat log so the rolls can be inspected.
        for (int i = 0; i < 30; i++) {
            host.command("/dmzc encounter start");
            CompanionEntity primary = npc(host, "primary");
            if (primary != null && !primary.getPersistentData().m_128471_("DMZEscortMission")) return primary;
        }
        throw new AssertionError("no challenge in 30 rolls: " + host.messages());
    }

    /** Right-clicks the fighter, then presses the profile screen's button with that label. */
    private static void press(GameHost host, CompanionEntity npc, String label) throws Exception {
        // The interaction opens the fighter's profile screen, so the loop below walks the children
        // of whatever screen is current at that moment.
        host.player().m_36157_(npc, InteractionHand.MAIN_HAND);
        for (var child : Minecraft.m_91087_().f_91080_.m_6702_()) {
            if (!(child instanceof AbstractButton button)) continue;
            // The label is read reflectively. getDeclaredField only searches the button's own
            // class, so an AbstractButton child whose concrete class declares no label field
            // throws and errors the test instead of being skipped.
            var field = button.getClass().getDeclaredField("label");
            field.setAccessible(true);
            // Only the first button with a matching label is pressed. The method then returns at
            // once, so a second press needs a second call, which repeats the interaction.
            if (label.equals(field.get(button))) { button.m_5691_(); return; }
        }
        throw new AssertionError("no button " + label + " on " + Minecraft.m_91087_().f_91080_);
    }

    private static float tp(ServerPlayer player) {
        // Falls back to -1 when the player has no stats capability, so a missing stats object
        // shows up as a failed comparison rather than an exception.
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(s -> ((StatsData) s).getResources().getTrainingPoints()).orElse(-1F);
    }

    private static int storedRewards(ServerPlayer player) {
        // Type 10 asks for a list of compound tags. If PlayerPersisted or the reward list is
        // absent, the result is an empty list and the count is 0.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128437_("DMZCompanionMissionRewards", 10).size();
    }

    private static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        int n = 0;
        // Adds up stack sizes across every inventory slot, so an item split over several stacks is
        // counted in full. For example, stacks of 3 and 2 give 5.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++)
            if (player.m_150109_().m_8020_(i).m_150930_(item)) n += player.m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    private static void defeat(GameHost host, CompanionEntity npc) {
        // The 1.0E9 amount is far above any normal health, so one call should end the fight. The
        // source comes from the player, so the defeat counts as the player's win.
        npc.m_6469_(host.player().m_269291_().m_269075_(host.player()), 1.0E9F);
    }

    /** Wins a forced 1v1 challenge; returns the reward item it pays. */
    private static ItemStack winChallenge(GameHost host) throws Exception {
        CompanionEntity fighter = forcedChallenge(host);
        press(host, fighter, "1v1");
        press(host, fighter, "START FIGHT");
        // 61 ticks carry the fight past its get-ready countdown. The first test confirms this
        // timing by waiting for the "Fight!" message.
        host.tick(61);
        defeat(host, fighter);
        // The reward is read from the fighter's own NBT after the defeat. The Java object still
        // holds its tags even after the entity has left the level.
        return ItemStack.m_41712_(fighter.getPersistentData().m_128469_("DMZEncounterRewardItem"));
    }

    @Test
    void forcedChallengeGoesPastGetReadyIntoTheFightAndVictoryPays() throws Exception {
        GameHost host = GameHost.boot();
        CompanionEntity fighter = forcedChallenge(host);
        float before = tp(host.player());
        press(host, fighter, "1v1");
        press(host, fighter, "START FIGHT");
        assertTrue(host.messages().contains("Get ready!"), host.messages().toString());
        host.tick(61);
        assertTrue(host.messages().contains("Fight!"), host.messages().toString());
        assertTrue(fighter.getPersistentData().m_128471_("DMZEncounterFightActive"));
        defeat(host, fighter);
        assertTrue(host.messages().contains("Challenge complete! Victory!"), host.messages().toString());
        int reward = fighter.getPersistentData().m_128451_("DMZEncounterRewardTP");
        // The player's training points must rise by exactly the fighter's DMZEncounterRewardTP
        // tag. The 0.5 tolerance allows for float rounding.
        assertEquals(before + reward, tp(host.player()), 0.5F);
        assertEquals(1, storedRewards(host.player()));
        // A won challenge removes its primary NPC, so the role lookup finds nothing.
        assertNull(npc(host, "primary"));
    }

    @Test
    void victoryWithMissionStorageFullGivesTheRewardToThePlayer() throws Exception {
        GameHost host = GameHost.boot();
        // 256 deposits fill the mission storage, so the win's reward has to go to the inventory.
        // The count staying at 256 afterwards shows nothing was added to storage.
        for (int i = 0; i < 256; i++) CompanionEncounterManager.depositMissionReward(host.player(), new ItemStack(Items.f_42416_));
        ItemStack reward = winChallenge(host);
        assertTrue(host.messages().contains("Mission Rewards Storage is full. The reward was given to you directly."), host.messages().toString());
        assertEquals(1, count(host.player(), reward.m_41720_()));
        assertEquals(256, storedRewards(host.player()));
    }

    @Test
    void challengeRulesGraceChoiceAndLoss() throws Exception {
        GameHost host = GameHost.boot();
        CompanionEntity fighter = forcedChallenge(host);
        // Sends the start packet straight to the server, bypassing the screen, before any mode is
        // chosen. This checks that the server itself enforces the choose-first rule.
        CompanionNetwork.sendToServer(new StartEncounterFightC2S(fighter.m_19879_()));
        assertTrue(host.messages().contains("Choose 1v1 or 2v2 before starting the fight."));
        press(host, fighter, "2v2");
        // No companion exists in this test, so 2v2 is refused. The test then falls back to 1v1.
        assertTrue(host.messages().contains("2v2 requires your active combat-ready Companion within 32 blocks."));
        press(host, fighter, "1v1");
        press(host, fighter, "START FIGHT");
        float health = fighter.m_21223_();
        defeat(host, fighter);
        // The defeat lands inside the 61-tick countdown, so health must be unchanged. This pins
        // the grace period to before the fight begins.
        assertEquals(health, fighter.m_21223_(), "grace period shields the fighter");
        host.tick(61);
        // After the countdown the player takes the huge blow from the fighter. The run must end as
        // a failed challenge with the player still alive and the fighter marked to flee.
        host.player().m_6469_(host.player().m_269291_().m_269333_(fighter), 1.0E9F);
        assertTrue(host.messages().contains("Challenge failed. The challengers are leaving."), host.messages().toString());
        assertTrue(host.player().m_6084_());
        assertTrue(fighter.getPersistentData().m_128471_("DMZEncounterFlee"));
    }

    @Test
    void twoVersusTwoCallsAPartnerAgainstTheActiveCompanion() throws Exception {
        GameHost host = GameHost.boot();
        // The companion is created before the encounter so that 2v2 finds an active combat-ready
        // companion and calls in a partner.
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        CompanionEntity fighter = forcedChallenge(host);
        press(host, fighter, "2v2");
        CompanionEntity partner = npc(host, "partner");
        assertNotNull(partner, host.messages().toString());
        assertTrue(host.messages().contains(fighter.getCompanionDisplayName() + " called in " + partner.getCompanionDisplayName() + " for the 2v2."));
        press(host, fighter, "START FIGHT");
        host.tick(61);
        assertTrue(partner.getPersistentData().m_128471_("DMZEncounterFightActive"));
        // The fighter records the player's active companion as its opponent-side ally, by UUID.
        assertEquals(kale.m_20148_(), fighter.getPersistentData().m_128342_("DMZEncounterAllyUuid"));
    }

    @Test
    void declineClearsTheEncounterOnlyBeforeTheFight() throws Exception {
        GameHost host = GameHost.boot();
        CompanionEntity fighter = forcedChallenge(host);
        // A decline before the fight removes the primary NPC, which lets a fresh challenge be
        // forced straight after.
        press(host, fighter, "Decline");
        assertTrue(host.messages().contains("Encounter declined."));
        assertNull(npc(host, "primary"));
        CompanionEntity next = forcedChallenge(host);
        press(host, next, "1v1");
        press(host, next, "START FIGHT");
        host.tick(61);
        // The decline packet is sent after the countdown has passed. The server must refuse it and
        // leave the primary NPC in place.
        CompanionNetwork.sendToServer(new DeclineEncounterC2S(next.m_19879_()));
        assertTrue(host.messages().contains("You cannot decline an Encounter after the fight has started."));
        assertNotNull(npc(host, "primary"));
    }

    @Test
    void recruitChoiceAfterVictoryFindsTheFighterGone() throws Exception {
        GameHost host = GameHost.boot();
        CompanionEntity fighter = forcedChallenge(host);
        press(host, fighter, "1v1");
        press(host, fighter, "START FIGHT");
        host.tick(61);
        defeat(host, fighter);
        // The victory has already removed the fighter, so the recruit choice (true) is rejected.
        // No DMZEncounterAllies tag may be written to the player.
        CompanionNetwork.sendToServer(new EncounterRecruitChoiceC2S(fighter.m_19879_(), true));
        assertTrue(host.messages().contains("That Encounter fighter is no longer available."));
        assertFalse(host.player().getPersistentData().m_128469_("PlayerPersisted").m_128441_("DMZEncounterAllies"));
    }

    @Test
    void naturalEncounterArrivesFromThePlayerTickAndMovesOnUntouched() {
        GameHost host = GameHost.boot();
        // 18001 ticks of plain world ticking, with no command, are enough for a natural encounter
        // to arrive. The 3600 ticks that follow, with no interaction, must make it leave on its
        // own.
        host.tick(18001);
        assertTrue(host.messages().contains("Someone's nearby..."), host.messages().toString());
        assertNotNull(npc(host, "primary"));
        host.tick(3600);
        assertTrue(host.messages().contains("The unattended Chance Encounter has moved on."), host.messages().toString());
        assertNull(npc(host, "primary"));
    }

    @Test
    void escortReachesItsDestinationAndPays() throws Exception {
        GameHost host = GameHost.boot();
        List<String> said = host.command("/dmzc encounter escort");
        CompanionEntity escort = npc(host, "primary");
        assertNotNull(escort, said.toString());
        press(host, escort, "ACCEPT");
        assertTrue(host.messages().contains("Escort started. Lead " + escort.getCompanionDisplayName() + " to the marked destination."), host.messages().toString());
        CompoundTag data = escort.getPersistentData();
        // Teleports to the centre of the stored destination block, adding 0.5 on X and Z. One tick
        // then lets the escort notice that it has arrived.
        host.player().m_6021_(data.m_128451_("DMZEscortDestX") + 0.5D, data.m_128451_("DMZEscortDestY"), data.m_128451_("DMZEscortDestZ") + 0.5D);
        host.tick(1);
        // Every companion whose role starts with escort_ambush_ is defeated, because the escort
        // does not complete while its ambushers stand. The 40 ticks after that let completion and
        // payout run.
        for (Entity e : host.player().m_284548_().m_8583_())
            if (e instanceof CompanionEntity c && c.getPersistentData().m_128461_("DMZEncounterRole").startsWith("escort_ambush_")) defeat(host, c);
        host.tick(40);
        assertTrue(host.messages().contains("Escort complete! " + escort.getCompanionDisplayName() + " made it safely."), host.messages().toString());
        assertEquals(1, storedRewards(host.player()));
    }

    @Test
    void chasingFighterBreaksAwayMidFight() throws Exception {
        GameHost host = GameHost.boot();
        CompanionEntity fighter = forcedChallenge(host);
        press(host, fighter, "1v1");
        press(host, fighter, "START FIGHT");
        // Moving the player 20 blocks along X just after the fight starts is what triggers the
        // fighter's break-away.
        host.player().m_6021_(fighter.m_20185_() + 20, fighter.m_20186_(), fighter.m_20189_());
        // The player's health is reset to m_21233_ after every tick in both loops, so the player
        // survives up to about 3400 ticks of fighting.
        host.player().m_21051_(Attributes.f_22276_).m_22100_(1.0E9D); // a sturdy fighter
        String breakingAway = fighter.getCompanionDisplayName() + " is breaking away! Follow the chase tracker.";
        // Waits at most 1000 ticks for the break-away message and stops as soon as it appears.
        for (int i = 0; i < 1000 && !host.messages().contains(breakingAway); i++) {
            host.tick(1);
            host.player().m_21153_(host.player().m_21233_());
        }
        assertTrue(host.messages().contains(breakingAway), host.messages().toString());
        assertFalse(fighter.getPersistentData().m_128461_("DMZEncounterChasePhase").isBlank());
        // the chase gives up 2400 ticks after it began, if the player has not caught up before
        for (int i = 0; i <= 2400 && !fighter.getPersistentData().m_128461_("DMZEncounterChasePhase").isBlank(); i++) {
            host.tick(1);
            host.player().m_21153_(host.player().m_21233_());
        }
        assertTrue(fighter.getPersistentData().m_128461_("DMZEncounterChasePhase").isBlank(), "the chase ends and the fight resumes");
        // When the chase ends the fight is still active rather than ended.
        assertTrue(fighter.getPersistentData().m_128471_("DMZEncounterFightActive"));
    }

    @Test
    void redRibbonAssaultSpawnsItsWavesAndRewardsGoToMissions() {
        GameHost host = GameHost.boot();
        ServerPlayer player = host.player();
        // Action code 5 starts the Red Ribbon Assault. Elsewhere code 4 moves all stored rewards
        // into the inventory, code 3 withdraws the given slot, code 0 sends the reward list to the
        // open menu, and code 1 starts another mission.
        CompanionNetwork.sendToServer(new CompanionMissionActionC2S(5, 0));
        assertTrue(host.messages().contains("Red Ribbon Assault started. Travel to the marked battlefield."), host.messages().toString());
        CompoundTag state = player.getPersistentData().m_128469_("DMZRedRibbonAssault");
        // Teleports onto the battlefield coordinates stored in the DMZRedRibbonAssault tag. One
        // tick is enough to start wave 1.
        player.m_6021_(state.m_128451_("X") + 0.5D, state.m_128451_("Y"), state.m_128451_("Z") + 0.5D);
        host.tick(1);
        assertTrue(host.messages().contains("Wave 1 begins!"));
        // The wave's units exist only after a further 41 ticks, and the test expects exactly 5 of
        // them.
        host.tick(41);
        List<Entity> units = new java.util.ArrayList<>();
        for (Entity e : player.m_284548_().m_8583_()) if (e.getPersistentData().m_128471_("DMZRedRibbonAssaultUnit")) units.add(e);
        assertEquals(5, units.size());
        // The same five units are hit in six rounds, 11 ticks apart. After that, the wave must be
        // reported cleared and its reward must sit in mission storage.
        for (int round = 0; round < 6; round++) {
            for (Entity unit : units) unit.m_6469_(player.m_269291_().m_269075_(player), 1.0E6F);
            host.tick(11);
        }
        assertTrue(host.messages().contains("Wave 1 cleared! Rewards added to Missions."), host.messages().toString());
        assertEquals(1, storedRewards(player));
        // Code 4 empties storage into the inventory. At least 5 of the item must then be there, so
        // this reward pays out more than a single item.
        CompanionNetwork.sendToServer(new CompanionMissionActionC2S(4, 0));
        assertEquals(0, storedRewards(player));
        assertTrue(count(player, net.minecraft.world.item.Items.f_42416_) >= 5);
    }

    @Test
    void redRibbonAssaultRefusalsAndLeavingTheBattleArea() {
        GameHost host = GameHost.boot();
        ServerPlayer player = host.player();
        // An active Challenge blocks the assault until the end command clears it.
        forcedChallenge(host);
        CompanionNetwork.sendToServer(new CompanionMissionActionC2S(5, 0));
        assertTrue(host.messages().contains("Finish your Encounter or Escort first."));
        host.command("/dmzc encounter end");
        CompanionNetwork.sendToServer(new CompanionMissionActionC2S(5, 0));
        // With the assault running, code 1 is refused.
        CompanionNetwork.sendToServer(new CompanionMissionActionC2S(1, 0));
        assertTrue(host.messages().contains("Finish your Red Ribbon Assault before starting another mission."));
        CompoundTag state = player.getPersistentData().m_128469_("DMZRedRibbonAssault");
        player.m_6021_(state.m_128451_("X") + 0.5D, state.m_128451_("Y"), state.m_128451_("Z") + 0.5D);
        host.tick(1);
        // One tick standing 300 blocks off on X is enough to fail the mission, remove the assault
        // tag and send the player back to ReturnX.
        player.m_6021_(state.m_128451_("X") + 300.5D, state.m_128451_("Y"), state.m_128451_("Z") + 0.5D);
        host.tick(1);
        assertTrue(host.messages().contains("Mission failed: you left the battle area."), host.messages().toString());
        assertFalse(player.getPersistentData().m_128441_("DMZRedRibbonAssault"));
        // The state tag was fetched before the mission was removed, so its ReturnX is still
        // readable here.
        assertEquals(state.m_128459_("ReturnX"), player.m_20185_(), 0.01D);
    }

    @Test
    void leavingTheBattlefieldDimensionFailsTheAssaultClearsItsUnitsAndReturnsThePlayer() {
        GameHost host = GameHost.boot();
        ServerPlayer player = host.player();
        ServerLevel overworld = player.m_284548_();
        CompanionNetwork.sendToServer(new CompanionMissionActionC2S(5, 0));
        CompoundTag state = player.getPersistentData().m_128469_("DMZRedRibbonAssault");
        player.m_6021_(state.m_128451_("X") + 0.5D, state.m_128451_("Y"), state.m_128451_("Z") + 0.5D);
        host.tick(42);
        List<Entity> units = new java.util.ArrayList<>();
        // Units are collected from the overworld reference taken before the dimension change.
        for (Entity e : overworld.m_8583_()) if (e.getPersistentData().m_128471_("DMZRedRibbonAssaultUnit")) units.add(e);
        assertFalse(units.isEmpty());
        // Moves the player into the_nether. One tick later the assault must fail, every collected
        // unit must be removed, and the player must be back in the original overworld at ReturnX.
        player.m_8999_(host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse("minecraft:the_nether"))),
                0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        host.tick(1);
        assertTrue(host.messages().contains("Mission failed: you left the battlefield dimension."), host.messages().toString());
        assertTrue(units.stream().allMatch(Entity::m_213877_));
        assertSame(overworld, player.m_284548_());
        assertEquals(state.m_128459_("ReturnX"), player.m_20185_(), 0.01D);
    }

    @Test
    void missionRewardsSyncToTheMenuAndWithdrawOne() throws Exception {
        GameHost host = GameHost.boot();
        HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        ItemStack reward = winChallenge(host);
        // The menu is opened first, so that code 0 has a client screen whose missionRewards list
        // it can fill.
        CompanionNetwork.sendToServer(new OpenCompanionMenuC2S());
        CompanionNetwork.sendToServer(new CompanionMissionActionC2S(0, 0));
        var field = CompanionMenuScreen.class.getDeclaredField("missionRewards");
        field.setAccessible(true);
        assertEquals(1, ((List<?>) field.get(Minecraft.m_91087_().f_91080_)).size());
        // Slot 5 lies past the single stored reward, so nothing moves. Slot 0 then moves the
        // reward into the inventory and also empties the client list.
        CompanionNetwork.sendToServer(new CompanionMissionActionC2S(3, 5));
        assertEquals(1, storedRewards(host.player()), "a slot past the end withdraws nothing");
        CompanionNetwork.sendToServer(new CompanionMissionActionC2S(3, 0));
        assertEquals(0, storedRewards(host.player()));
        assertEquals(1, count(host.player(), reward.m_41720_()));
        assertEquals(0, ((List<?>) field.get(Minecraft.m_91087_().f_91080_)).size());
    }
}
