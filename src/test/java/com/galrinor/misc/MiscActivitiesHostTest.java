/*
 * Tests the other companion activities in a booted GameHost: nominating a companion into a
 * DragonMineZ tournament bracket and the static hook methods the bracket calls, the child-creation
 * packet with the Hide & Seek and Ki Catch activities, Ki Orb training, and the faction and
 * village server config switches. The bornChild helper sets the player's race, creates the partner
 * Kale, records the partnership, sends the packet and finds the baby by its display name. Tests
 * that change static state, such as a running tournament or a config value, put it back in finally
 * blocks so that later tests in the same JVM start from the defaults.
 */
package com.galrinor.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.server.world.tournament.Tournament;
import com.galrinor.HostFixtures;
import com.galrinor.client.family.PersonalFamilyScreen;
import com.galrinor.client.family.PersonalKiCatchHud;
import com.galrinor.config.VillageCompanionConfig;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.faction.FactionGenerationConfig;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.CreateCompanionChildC2S;
import com.galrinor.tournament.CompanionTournamentBracketHook;
import com.galrinor.world.CompanionFamilyData;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class MiscActivitiesHostTest {

    /** A partnered companion and a baby born through the child-creation packet. */
    private static CompanionEntity bornChild(GameHost host, String name) {
        com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, host.player())
                .orElse(null).getCharacter().setRace("saiyan"); // same-race parents: the child's race is fixed
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // The partnership must be recorded before the packet is sent; childPacketNeedsAPartner
        // shows the refusal without it.
        CompanionFamilyData.get(host.server()).setPartners(host.player().m_20148_(), kale.m_20148_());
        CompanionNetwork.sendToServer(new CreateCompanionChildC2S(kale.m_20148_(), name));
        // One tick lets the server handle the packet and spawn the baby.
        host.tick(1);
        // The baby is found by display name, and on failure the collected messages go into the
        // error for diagnosis.
        return HostFixtures.companions(host).stream().filter(c -> name.equals(c.getCompanionDisplayName())).findFirst()
                .orElseThrow(() -> new AssertionError("no child in " + host.messages()));
    }

    // --- tournament entry ---

    @Test
    void nominatedCompanionEntersTheTournamentBracket() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        assertTrue(host.command("/dmzc tournament nominate Kale").get(0).startsWith("Nominated Kale"));
        // Starting the run goes straight to the tournament manager with the world_martial_arts
        // config, and the finally block makes the player leave so the run does not outlive the
        // test.
        Tournament.Run run = Tournament.Manager.start(host.player(), ConfigManager.getTournament("world_martial_arts"));
        try {
            host.tick(20);
            String slot = "galrinor:contestant_" + kale.m_20148_();
            // After 20 ticks the nominated companion is seeded under the slot id
            // galrinor:contestant_ followed by its UUID.
            assertTrue(run.getBracket().getSeeds().contains(slot), run.getBracket().getSeeds().toString());
            assertTrue(host.messages().stream().anyMatch(l -> l.startsWith("Tournament nomination verified: Kale for world_martial_arts")));
            // what DragonMineZ's manager asks through the mixin when the bout starts and ends
            assertSame(kale, CompanionTournamentBracketHook.findCompanion(host.player().m_284548_(), slot, host.player()));
            // From position x 10 with argument 1, the companion ends up at x 11.5, is flagged as a
            // tournament companion and targets the player.
            CompanionTournamentBracketHook.prepareOpponent(kale, new BlockPos(10, 64, 10), 1, host.player());
            assertTrue(CompanionTournamentBracketHook.isTournamentCompanion(kale));
            assertSame(host.player(), kale.m_5448_());
            assertEquals(11.5, kale.m_20185_(), 0.001);
        } finally {
            Tournament.Manager.leave(host.player());
        }
    }

    @Test
    void bracketHookRefusesStrangersAndBadSlots() {
        GameHost host = GameHost.boot();
        // Nominating needs an owned companion of that name.
        assertTrue(host.command("/dmzc tournament nominate Zed").contains("No owned companion named Zed."));
        var level = host.player().m_284548_();
        // A well-formed slot whose UUID matches no companion resolves to null, and so does a slot
        // whose UUID part cannot be parsed.
        assertNull(CompanionTournamentBracketHook.findCompanion(level, "galrinor:contestant_" + UUID.randomUUID(), host.player()));
        assertNull(CompanionTournamentBracketHook.companionOf("galrinor:contestant_not-a-uuid"));
        assertNull(CompanionTournamentBracketHook.fighterFor("dragonminez:red_ribbon_soldier"));
        // A player slot is not treated as a companion slot, and a non-companion fighter id gives
        // no fighter.
        assertFalse(CompanionTournamentBracketHook.isCompanionSlot("player:" + host.player().m_20148_()));
    }

    // --- personal family ---

    @Test
    void childPacketMakesABabyThatTheFamilyScreenShows() {
        GameHost host = GameHost.boot();
        CompanionEntity momo = bornChild(host, "Momo");
        // Both parents are Saiyan, so the birth message names a Saiyan baby, and the family data
        // stores the child under the chosen name.
        assertTrue(host.messages().contains("A Saiyan baby was born to you and Kale."), host.messages().toString());
        assertEquals("Momo", CompanionFamilyData.get(host.server()).getOffspring(momo.m_20148_()).name());
        host.command("/dmzc family menu");
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof PersonalFamilyScreen);
    }

    @Test
    void childPacketNeedsAPartner() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // Kale exists but no partnership was recorded, so the packet is refused and no offspring
        // is stored.
        CompanionNetwork.sendToServer(new CreateCompanionChildC2S(kale.m_20148_(), "Momo"));
        host.tick(1);
        assertTrue(host.messages().contains("Your partner must be loaded and near you."));
        assertTrue(CompanionFamilyData.get(host.server()).getOffspringChildren(host.player().m_20148_()).isEmpty());
    }

    @Test
    void hideAndSeekSendsTheChildAwayUntilThePlayerFindsIt() {
        GameHost host = GameHost.boot();
        CompanionEntity momo = bornChild(host, "Momo");
        assertTrue(host.command("/dmzc spendtime hideandseek Momo").contains("Hide & Seek started."), host.messages().toString());
        // Starting the game puts the f_19610_ effect on the player, and it stays until the child
        // is found.
        assertTrue(host.player().m_21023_(MobEffects.f_19610_));
        host.tick(101);
        // After 101 ticks the child must be more than 20 blocks away; the squared distance is
        // compared with 20 * 20 = 400.
        assertTrue(momo.m_20280_(host.player()) > 20 * 20, "child hid " + Math.sqrt(momo.m_20280_(host.player())));
        // Moves the player one block from the child and interacts with it with the main hand,
        // which ends the game, grants the attention bonus and removes the effect.
        host.player().m_6021_(momo.m_20185_() + 1, momo.m_20186_(), momo.m_20189_());
        host.player().m_36157_(momo, InteractionHand.MAIN_HAND);
        assertTrue(host.messages().contains("You found your child! +15% Attention."));
        assertFalse(host.player().m_21023_(MobEffects.f_19610_));
    }

    @Test
    void kiCatchCountsTheArrowKeyThePlayerPresses() throws Exception {
        GameHost host = GameHost.boot();
        bornChild(host, "Momo");
        assertTrue(host.command("/dmzc spendtime kicatch Momo").get(0).startsWith("Ki Catch started!"));
        // Only one activity at a time: Hide & Seek is refused while Ki Catch runs.
        assertTrue(host.command("/dmzc spendtime hideandseek Momo").contains("Finish Ki Catch before starting Hide & Seek."));
        // The HUD's private static arrow field holds the index of the prompted direction and stays
        // negative until a prompt appears, so it is polled for up to 20 ticks.
        var arrowField = PersonalKiCatchHud.class.getDeclaredField("arrow");
        arrowField.setAccessible(true);
        for (int i = 0; i < 20 && (int) arrowField.get(null) < 0; i++) host.tick(1);
        int arrow = (int) arrowField.get(null);
        // Indices 0 to 3 map to up, down, left and right in that order; for example, an arrow of 2
        // presses GLFW_KEY_LEFT.
        int key = new int[] {GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT}[arrow];
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, GLFW.GLFW_PRESS, 0));
        // After 400 ticks the game is over, and the single correct press counts as one catch out
        // of the total offered.
        host.tick(400);
        assertTrue(host.messages().stream().anyMatch(l -> l.matches("Ki Catch finished! 1/\\d+ catches\\. \\+\\d+% Attention\\.")), host.messages().toString());
    }

    @Test
    void spendTimeRefusesAnUnknownChild() {
        GameHost host = GameHost.boot();
        assertTrue(host.command("/dmzc spendtime kicatch Zed").contains("No owned child named 'Zed' was found."));
        // The unknown-child refusal is the same with and without an activity name, and cancelling
        // with no Hide & Seek running reports that none is active.
        assertTrue(host.command("/dmzc spendtime Zed").contains("No owned child named 'Zed' was found."));
        assertTrue(host.command("/dmzc family hidecancel").contains("No Hide & Seek game is active."));
    }

    // --- ki orb training ---

    @Test
    void kiOrbCommandTrainsTheCompanionForItsSession() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        assertTrue(host.command("/dmzc kiorb Kale").contains("Ki Orb Training started: Kale"));
        // While the session runs, the activity text reads Ki Orb Training; after 181 ticks it
        // becomes the resting text and the completed count is 1.
        assertEquals("Ki Orb Training", kale.getPersistentData().m_128461_("DMZFactionActivity"));
        assertTrue(host.command("/dmzc kiorb Kale").contains("This companion is already training."));
        host.tick(181);
        assertEquals(1, kale.getPersistentData().m_128451_("DMZFactionCompletedTraining"));
        assertEquals("Resting after training", kale.getPersistentData().m_128461_("DMZFactionActivity"));
        assertTrue(host.command("/dmzc kiorb Zed").contains("No loaded companion with that name within 10 blocks."));
    }

    // --- server configs ---

    @Test
    void factionGenerationConfigGovernsSettlementPlacement() {
        GameHost host = GameHost.boot();
        try {
            // ENABLED is static and shared with every other test, so the finally block turns it
            // back on even when an assertion fails.
            FactionGenerationConfig.ENABLED.set(false);
            // With generation disabled the command refuses; once re-enabled it reports a placed
            // settlement.
            assertTrue(host.command("/dmzc settlement generate").contains("Faction settlements are disabled in the server config."));
            FactionGenerationConfig.ENABLED.set(true);
            List<String> said = host.command("/dmzc settlement generate");
            assertTrue(said.stream().anyMatch(l -> l.startsWith("Faction settlement: ")), said.toString());
        } finally {
            FactionGenerationConfig.ENABLED.set(true);
        }
    }

    @Test
    void villageConfigIsSwitchedAndReadByTheVillageCommands() {
        GameHost host = GameHost.boot();
        try {
            // Switching events off through the command changes the static VILLAGE_EVENTS value,
            // and the query reports OFF.
            assertTrue(host.command("/dmzc village events off").contains("Village events disabled."));
            assertFalse(VillageCompanionConfig.VILLAGE_EVENTS.get());
            assertTrue(host.command("/dmzc village events").contains("Village events: OFF"));
            host.command("/dmzc village spawns off");
            assertTrue(host.command("/dmzc village spawns").contains("Village Companion spawning: OFF"));
        } finally {
            // Both village switches are turned back on here, because they are static and would
            // otherwise stay off for later tests.
            VillageCompanionConfig.VILLAGE_EVENTS.set(true);
            VillageCompanionConfig.RESIDENT_SPAWNS.set(true);
        }
    }
}
