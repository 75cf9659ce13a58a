/*
 * Tests companion orders, combat settings and TP-based progression by sending client-to-server
 * packets, chat lines and commands, then ticking the host. Packets without a UUID act on the
 * selected companion, while those with a UUID act on the named one. TP flows from the player to
 * owned companions and from commands, and it is spent on stats, forms and techniques. Every
 * refusal is checked by the exact message text, and strangerNear supplies an unowned companion to
 * serve as a combat target. Movement checks use the square root of m_20280_ against the player,
 * which gives straight-line distances.
 */
package com.galrinor.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.galrinor.HostFixtures;
import com.galrinor.client.CompanionCharacterScreen;
import com.galrinor.combat.CompanionKiTechniqueHandler;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.AssignCombatTargetC2S;
import com.galrinor.network.CallCompanionC2S;
import com.galrinor.network.CompanionCombatSettingsC2S;
import com.galrinor.network.CompanionFormActionC2S;
import com.galrinor.network.CompanionMenuActionC2S;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.SetCompanionHomeC2S;
import com.galrinor.network.SetCompanionWanderC2S;
import com.galrinor.network.ToggleCombatC2S;
import com.galrinor.network.ToggleFollowC2S;
import com.galrinor.network.ToggleStayC2S;
import com.galrinor.registry.ModEntities;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

class CompanionOrdersAndProgressionTest {

    /**
     * Takes the square root of m_20280_ to the player. This gives the value that the bring and
     * call checks compare against 3 and 10.
     */
    private static double distanceToPlayer(GameHost host, CompanionEntity c) {
        return Math.sqrt(c.m_20280_(host.player()));
    }

    @Test
    void keyPacketsToggleFollowStayAndWanderSetsHome() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        boolean follow = kale.isFollowEnabled();
        CompanionNetwork.sendToServer(new ToggleFollowC2S());
        // All three packets are handled in one tick. Follow flips relative to its starting value,
        // and stay turns on. Wander turns wandering on and also makes the current spot the
        // companion's home.
        CompanionNetwork.sendToServer(new ToggleStayC2S());
        CompanionNetwork.sendToServer(new SetCompanionWanderC2S(kale.m_19879_()));
        host.tick(1);
        assertEquals(!follow, kale.isFollowEnabled());
        assertTrue(host.messages().contains("Kale Follow: " + (follow ? "OFF" : "ON")));
        assertTrue(host.messages().contains("Kale Stay: ON"));
        assertTrue(kale.isWandering());
        assertTrue(kale.hasHome());
        assertTrue(host.messages().contains("Kale is wandering. This location is now its home."));
    }

    @Test
    void setHomeThenGoHomeFromTheMenuReturnsTheCompanionThere() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // Before any home is set, Go Home only replies that no home exists.
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.GO_HOME, kale.m_20148_()));
        host.tick(1);
        assertTrue(host.messages().contains("Kale has no home set yet."));
        double hx = kale.m_20185_(), hz = kale.m_20189_();
        CompanionNetwork.sendToServer(new SetCompanionHomeC2S(kale.m_20148_()));
        // The home is fixed at its current spot first, then the companion is moved 30 blocks on x
        // and z. Go Home must bring it back within 0.5 of the home, and the companion is left
        // staying there.
        kale.m_6021_(hx + 30, kale.m_20186_(), hz + 30);
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.GO_HOME, kale.m_20148_()));
        host.tick(1);
        assertTrue(host.messages().contains("Kale's home has been set to its current position."));
        assertEquals(hx, kale.m_20185_(), 0.5);
        assertEquals(hz, kale.m_20189_(), 0.5);
        assertTrue(kale.isStaying());
    }

    @Test
    void bringTeleportsAFarCompanionAndCallMakesItCome() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        kale.m_6021_(host.player().m_20185_() + 40, kale.m_20186_(), host.player().m_20189_());
        // Passing true teleports a distant companion to the player within a single tick. Here it
        // is 40 blocks out, and afterwards it must be closer than 3.
        CompanionNetwork.sendToServer(new CallCompanionC2S(true));
        host.tick(1);
        assertTrue(distanceToPlayer(host, kale) < 3, "distance " + distanceToPlayer(host, kale));
        assertTrue(host.messages().contains("Kale recalled."));
        kale.setStaying(true);
        kale.m_6021_(host.player().m_20185_() + 20, kale.m_20186_(), host.player().m_20189_());
        // Passing false with the UUID clears staying, and the companion has 60 ticks to get within
        // 10 blocks. This is a slower approach than the teleport, with a looser limit.
        CompanionNetwork.sendToServer(new CallCompanionC2S(false, kale.m_20148_()));
        host.tick(60);
        assertTrue(host.messages().contains("Kale called."));
        assertFalse(kale.isStaying());
        assertTrue(distanceToPlayer(host, kale) < 10, "distance " + distanceToPlayer(host, kale));
    }

    @Test
    void chatOrdersStayWanderFollowAndGoHome() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // "go home" with no home set is answered in the companion's own voice, and this line is
        // checked at 479.
        host.chat("Kale, go home");
        host.tick(1);
        host.chat("Kale, wander around");
        host.tick(1);
        assertTrue(kale.isWandering());
        assertTrue(kale.hasHome());
        // Staying turns wandering off, so stay and wander exclude each other.
        host.chat("Kale, stay here");
        host.tick(1);
        assertTrue(kale.isStaying());
        assertFalse(kale.isWandering());
        host.chat("Kale, follow me");
        host.tick(1);
        assertFalse(kale.isStaying());
        assertTrue(kale.isFollowEnabled());
        // "don't follow me" turns staying back on.
        host.chat("Kale, don't follow me");
        host.tick(1);
        assertTrue(kale.isStaying());
        String all = String.join("\n", host.messages());
        assertTrue(all.contains("I don't have a home set yet."), all);
        assertTrue(all.contains("Okay, I'll wander around here."), all);
        assertTrue(all.contains("Okay, I'll stay here."), all);
    }

    @Test
    void combatModeTogglesAndAssignsTargetsOnlyWhenOn() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        CompanionEntity stranger = strangerNear(host, kale, 4);
        CompanionNetwork.sendToServer(new AssignCombatTargetC2S(stranger.m_19879_()));
        host.tick(1);
        // The target assignment is ignored while combat mode is off.
        assertNull(kale.getCombatModeAssignedTarget());
        CompanionNetwork.sendToServer(new ToggleCombatC2S(true));
        CompanionNetwork.sendToServer(new AssignCombatTargetC2S(stranger.m_19879_()));
        host.tick(1);
        assertTrue(kale.isCombatModeEnabled());
        assertSame(stranger, kale.getCombatModeAssignedTarget());
        // Toggling combat off again also clears the assigned target.
        CompanionNetwork.sendToServer(new ToggleCombatC2S(true));
        host.tick(1);
        assertFalse(kale.isCombatModeEnabled());
        assertNull(kale.getCombatModeAssignedTarget());
        assertTrue(host.messages().containsAll(List.of("Kale Combat Mode: ON", "Kale Combat Mode: OFF")));
    }

    @Test
    void protectionAndCombatSettingsToggleFromTheMenu() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // Toggling combat with a UUID and false turns on basic combat, which is reported as
        // Protection. Then "ki" switches ki mode on. Setting a home before "home" lets defend-home
        // take effect, and it also makes the companion wander.
        CompanionNetwork.sendToServer(new ToggleCombatC2S(false, kale.m_20148_()));
        CompanionNetwork.sendToServer(new CompanionCombatSettingsC2S(kale.m_20148_(), "ki"));
        CompanionNetwork.sendToServer(new SetCompanionHomeC2S(kale.m_20148_()));
        CompanionNetwork.sendToServer(new CompanionCombatSettingsC2S(kale.m_20148_(), "home"));
        host.tick(1);
        assertTrue(host.messages().contains("Kale Protection: ON"), host.messages().toString());
        assertTrue(kale.isBasicCombatEnabled());
        assertTrue(kale.isKiModeEnabled());
        assertTrue(kale.isDefendHomeEnabled());
        assertTrue(kale.isWandering());
        // A second "ki" turns ki mode back off, so that setting works as a toggle.
        CompanionNetwork.sendToServer(new CompanionCombatSettingsC2S(kale.m_20148_(), "ki"));
        host.tick(1);
        assertFalse(kale.isKiModeEnabled());
    }


    /**
     * Spawns a companion dx blocks along x from the given companion and adds it to the player's
     * level. No owner is set, so it serves as a target or a bystander.
     */
    private static CompanionEntity strangerNear(GameHost host, CompanionEntity companion, double dx) {
        CompanionEntity stranger = ModEntities.COMPANION.get().m_20615_(host.player().m_284548_());
        stranger.m_6021_(companion.m_20185_() + dx, companion.m_20186_(), companion.m_20189_());
        host.player().m_284548_().m_7967_(stranger);
        return stranger;
    }

    @Test
    void statsScreenPlusButtonSpendsCompanionTpOnStrength() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        int strength = kale.getCompanionStats().getStrength();
        Minecraft.m_91087_().m_91152_(new CompanionCharacterScreen(kale));
        // The stats screen's first widget is taken to be the strength plus button, so the order of
        // the widgets matters here.
        AbstractButton strPlus = (AbstractButton) Minecraft.m_91087_().f_91080_.m_6702_().get(0);
        strPlus.m_5691_();
        host.tick(1);
        // Without enough companion TP, pressing the button leaves strength unchanged.
        assertEquals(strength, kale.getCompanionStats().getStrength());
        // With no name given, the points command acts on the selected companion, Kale.
        assertEquals(List.of("Set Kale's TP to 10000."), host.command("/dmzcpoints set 10000"));
        strPlus.m_5691_();
        host.tick(1);
        // With 10,000 TP, one press raises strength by exactly 1, and some TP is spent.
        assertEquals(strength + 1, kale.getCompanionStats().getStrength());
        assertTrue(kale.getCompanionStats().getTrainingPoints() < 10000);
    }

    @Test
    void pointsCommandGetSetAndNamedAddAndRefusals() {
        GameHost host = GameHost.boot();
        // Before any companion exists, the command reports that the selected companion is not
        // loaded.
        assertEquals(List.of("Your selected Companion is not currently loaded."), host.command("/dmzcpoints get"));
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        assertEquals(List.of("Set Kale's TP to 250."), host.command("/dmzcpoints set 250"));
        assertEquals(List.of("Added 50 TP to Kale."), host.command("/dmzcpoints add Kale 50"));
        // Set 250, add 50 by name and add 25 to the selected companion, giving 250 + 50 + 25 =
        // 325. Only the unnamed add echoes the running total.
        assertEquals(List.of("Added 25 TP to Kale. Kale TP: 325"), host.command("/dmzcpoints add 25"));
        assertEquals(List.of("No loaded owned Companion named Nobody was found."), host.command("/dmzcpoints add Nobody 50"));
        assertEquals(325.0, kale.getCompanionStats().getTrainingPoints(), 0.001);
    }

    @Test
    void playerTpGainsAreMirroredToOwnedCompanionsAndPassiveTpAccrues() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        CompanionEntity stranger = strangerNear(host, kale, 3);
        double before = kale.getCompanionStats().getTrainingPoints();
        // Adding 400 TP to the player also adds 400 to the owned companion. The unowned stranger
        // stays at 0.
        StatsProvider.get(StatsCapability.INSTANCE, host.player()).ifPresent(s -> s.getResources().addTrainingPoints(400));
        assertEquals(before + 400, kale.getCompanionStats().getTrainingPoints(), 0.001);
        assertEquals(0.0, stranger.getCompanionStats().getTrainingPoints(), 0.001);
        // Over 100 ticks, the companion keeps gaining TP beyond the mirrored 400.
        host.tick(100);
        assertTrue(kale.getCompanionStats().getTrainingPoints() > before + 400);
    }

    @Test
    void formsAreBoughtWithCompanionTpThenTransformAndRevert() {
        GameHost host = GameHost.boot();
        CompanionEntity nail = HostFixtures.createCompanion(host, "Nail", "namekian", "Calm");
        // Both packets target the selected companion. Activating fails because the form is not
        // unlocked, and buying fails for lack of TP.
        CompanionNetwork.sendToServer(new CompanionFormActionC2S(CompanionFormActionC2S.Action.ACTIVATE, "namekforms", "giant"));
        CompanionNetwork.sendToServer(new CompanionFormActionC2S(CompanionFormActionC2S.Action.PURCHASE, "namekforms", "giant"));
        host.tick(1);
        assertTrue(host.messages().contains("That transformation has not been unlocked."), host.messages().toString());
        assertTrue(host.messages().stream().anyMatch(m -> m.startsWith("Not enough Companion TP. Required: ")), host.messages().toString());
        host.command("/dmzcpoints set 10000000");
        // With 10,000,000 TP, the form is bought and then activated, both addressed by UUID.
        // Buying spends some TP.
        CompanionNetwork.sendToServer(new CompanionFormActionC2S(CompanionFormActionC2S.Action.PURCHASE, "namekforms", "giant", nail.m_20148_()));
        CompanionNetwork.sendToServer(new CompanionFormActionC2S(CompanionFormActionC2S.Action.ACTIVATE, "namekforms", "giant", nail.m_20148_()));
        host.tick(1);
        assertTrue(nail.getCompanionCharacter().hasActiveForm());
        assertEquals("giant", nail.getCompanionCharacter().getActiveForm());
        assertTrue(nail.getCompanionStats().getTrainingPoints() < 10000000);
        // Deactivating needs no group or form name, and empty strings are enough.
        CompanionNetwork.sendToServer(new CompanionFormActionC2S(CompanionFormActionC2S.Action.DEACTIVATE, "", ""));
        host.tick(1);
        assertFalse(nail.getCompanionCharacter().hasActiveForm());
        assertTrue(host.messages().containsAll(List.of("Nail transformed into giant.", "Nail returned to base form.")), host.messages().toString());
    }

    @Test
    void formsUnlockAndMasteryCommandsAndTheirRefusals() {
        GameHost host = GameHost.boot();
        CompanionEntity nail = HostFixtures.createCompanion(host, "Nail", "namekian", "Calm");
        // The unlock command makes "orange" available, and it can then be activated straight away
        // without buying it.
        assertTrue(host.command("/dmzc forms unlock Nail").get(0).startsWith("Unlocked "), host.messages().toString());
        CompanionNetwork.sendToServer(new CompanionFormActionC2S(CompanionFormActionC2S.Action.ACTIVATE, "namekforms", "orange"));
        host.tick(1);
        assertEquals("orange", nail.getCompanionCharacter().getActiveForm());
        // Mastery 40 is applied to the namekforms group, and it shows on "giant" as well as on the
        // active form.
        assertTrue(host.command("/dmzc mastery 40 Nail").get(0).startsWith("Set Nail's mastery to 40 for "));
        assertEquals(40.0, nail.getCompanionCharacter().getFormMasteries().getMastery("namekforms", "giant"), 0.001);
        assertEquals(List.of("No owned Companion named \"Nobody\" was found."), host.command("/dmzc forms unlock Nobody"));
        assertEquals(List.of("No owned Companion named \"Nobody\" was found."), host.command("/dmzc mastery 40 Nobody"));
    }

    @Test
    void techniqueIsBoughtWithTpThenUsedOnATarget() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        CompanionEntity stranger = strangerNear(host, kale, 6);
        // Using a technique before it is learned and buying it with no TP fail in the same tick.
        // The reply states that masenko costs 1500 TP.
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.USE_TECHNIQUE, "masenko", stranger.m_19879_(), kale.m_20148_()));
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.PURCHASE_TECHNIQUE, "masenko", kale.m_20148_()));
        host.tick(1);
        assertTrue(host.messages().containsAll(List.of("Technique failed: not learned.", "Not enough Companion TP. Required: 1500 TP.")), host.messages().toString());
        // 2000 TP pays for masenko, leaving 2000 - 1500 = 500, which is asserted at 622.
        host.command("/dmzcpoints set 2000");
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.PURCHASE_TECHNIQUE, "masenko", kale.m_20148_()));
        host.tick(1);
        assertTrue(kale.getCompanionStats().hasKiTechnique("masenko"));
        assertEquals(500.0, kale.getCompanionStats().getTrainingPoints(), 0.001);
        // Right after learning it, the companion lacks the ki to use the technique, so its energy
        // is filled to the maximum next.
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.USE_TECHNIQUE, "masenko", stranger.m_19879_(), kale.m_20148_()));
        host.tick(1);
        assertTrue(host.messages().contains("Technique failed: not enough ki."));
        kale.getCompanionResources().setCurrentEnergy(kale.getCompanionResources().getMaxEnergy());
        // At 60 blocks the target is out of range. Moving it back to 6 blocks lets the use go
        // through.
        stranger.m_6021_(kale.m_20185_() + 60, kale.m_20186_(), kale.m_20189_());
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.USE_TECHNIQUE, "masenko", stranger.m_19879_(), kale.m_20148_()));
        host.tick(1);
        assertTrue(host.messages().contains("Technique failed: out of range."), host.messages().toString());
        stranger.m_6021_(kale.m_20185_() + 6, kale.m_20186_(), kale.m_20189_());
        float ki = kale.getCompanionResources().getCurrentEnergy();
        int before = host.messages().size();
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.USE_TECHNIQUE, "masenko", stranger.m_19879_(), kale.m_20148_()));
        host.tick(1);
        // A successful use adds no message, spends ki and starts a cooldown.
        assertEquals(List.of(), host.messages().subList(before, host.messages().size()));
        assertTrue(kale.getCompanionResources().getCurrentEnergy() < ki);
        assertTrue(CompanionKiTechniqueHandler.getRemainingCooldownTicks(kale, "masenko") > 0);
    }

    @Test
    void kiModeCompanionUsesItsLearnedTechniqueOnTheAssignedTarget() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // The target starts 12 blocks away. In ki mode with an assigned target and full energy, 20
        // ticks must be enough for the companion to use masenko by itself, which shows up as a
        // running cooldown.
        CompanionEntity stranger = strangerNear(host, kale, 12);
        host.command("/dmzcpoints set 2000");
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.PURCHASE_TECHNIQUE, "masenko", kale.m_20148_()));
        CompanionNetwork.sendToServer(new CompanionCombatSettingsC2S(kale.m_20148_(), "ki"));
        CompanionNetwork.sendToServer(new AssignCombatTargetC2S(stranger.m_19879_(), kale.m_20148_()));
        kale.getCompanionResources().setCurrentEnergy(kale.getCompanionResources().getMaxEnergy());
        host.tick(20);
        assertTrue(CompanionKiTechniqueHandler.getRemainingCooldownTicks(kale, "masenko") > 0, "the technique was never used");
    }
}
