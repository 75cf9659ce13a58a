/*
 * Tests that drive companion creation, appearance editing and roster management through the client
 * screens, chat commands and client-to-server packets. Each test boots its own GameHost and seeds
 * companions with HostFixtures. Packets sent through CompanionNetwork take effect only after
 * host.tick, so the tests always tick before they assert. Results are read back from entity state
 * and from the host's message log. The press helper finds and clicks a button by its label text,
 * so the tests depend on the exact labels the screens show.
 */
package com.galrinor.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrinor.HostFixtures;
import com.galrinor.client.CompanionCharacterCustomizationScreen;
import com.galrinor.client.CompanionCreatorScreen;
import com.galrinor.client.CompanionRaceSelectionScreen;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.CompanionRosterActionC2S;
import com.galrinor.network.UpdateCompanionAppearanceC2S;
import com.galrinor.world.CompanionRosterManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

class CompanionCreationRosterTest {

    /**
     * Picks the first AbstractButton in the m_6702_ list whose m_6035_ text matches label exactly,
     * then calls m_5691_ on it. If no button matches, it fails with an AssertionError that names
     * both the label and the screen title, so a renamed button shows up as a clear test failure.
     */
    private static void press(Screen screen, String label) {
        AbstractButton button = screen.m_6702_().stream()
                .filter(w -> w instanceof AbstractButton b && b.m_6035_().getString().equals(label))
                .map(w -> (AbstractButton) w).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label + " on " + screen.m_96636_().getString()));
        button.m_5691_();
    }

    @Test
    void pressingThroughTheCreatorScreensLeavesTheChosenCompanionInTheWorld() {
        GameHost host = GameHost.boot();
        Minecraft mc = Minecraft.m_91087_();
        // Opening the creator screen leaves a race selection screen in f_91080_, so the race
        // buttons can be pressed straight away.
        mc.m_91152_(new CompanionCreatorScreen());
        assertInstanceOf(CompanionRaceSelectionScreen.class, mc.f_91080_);
        press(mc.f_91080_, "Namekian");
        // After Next, the name field is the first EditBox on the new screen.
        press(mc.f_91080_, "Next");
        EditBox name = (EditBox) mc.f_91080_.m_6702_().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
        name.m_94144_("Piccolo");
        // Sends key code 257 to m_7933_ to submit the name. The next lines press personality
        // buttons, so that screen must come after this key event.
        mc.f_91080_.m_7933_(257, 0, 0);
        press(mc.f_91080_, "Prideful");
        press(mc.f_91080_, "Confirm Personality");
        // A single tick lets the server handle the creation. The f_91080_ check and the companion
        // lookup both depend on it.
        host.tick(1);
        assertNull(mc.f_91080_);
        List<CompanionEntity> all = HostFixtures.companions(host);
        // Exactly one companion must exist, so get(0) below is the companion that was just
        // created.
        assertEquals(1, all.size());
        CompanionEntity piccolo = all.get(0);
        assertEquals("Piccolo", piccolo.getCompanionDisplayName());
        assertEquals("namekian", piccolo.getCompanionCharacter().getRace());
        assertEquals("Prideful", piccolo.getPersistentData().m_128461_("DMZPersonality"));
        // The creator places the new companion in slot 1 and selects it.
        assertTrue(host.messages().contains("Piccolo was created in Companion Slot 1 and is now selected."));
    }

    @Test
    void editCommandOpensTheEditorWhoseSaveChangesTheCompanionsAppearance() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        int eyes = kale.getCompanionCharacter().getEyesType();
        host.command("/dmzc edit Kale");
        Screen editor = Minecraft.m_91087_().f_91080_;
        assertInstanceOf(CompanionCharacterCustomizationScreen.class, editor);
        // The eyes button label contains the current eye type, so it is built from the value read
        // before the command. For example, if eyes is 1, the label is "Eyes: 1".
        press(editor, "Eyes: " + eyes);
        press(Minecraft.m_91087_().f_91080_, "Save");
        host.tick(1);
        // The eye type wraps around within three values. For example, 2 becomes (2 + 1) % 3 = 0.
        // The unchanged race shows that Save changed the appearance without changing the race.
        assertEquals((eyes + 1) % 3, kale.getCompanionCharacter().getEyesType());
        assertEquals("saiyan", kale.getCompanionCharacter().getRace());
        assertTrue(host.messages().contains("Kale's appearance was updated."));
    }

    /**
     * Sets the player's TP through the stats capability. If the capability is absent, ifPresent
     * does nothing.
     */
    private static void setPlayerTp(GameHost host, float tp) {
        StatsProvider.get(StatsCapability.INSTANCE, host.player()).ifPresent(s -> s.getResources().setTrainingPoints(tp));
    }

    @Test
    void unlockingASlotCostsPlayerTpAndLetsASecondCompanionBeSelected() {
        GameHost host = GameHost.boot();
        HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // With one slot full and too little TP, unlocking is refused, and the reply states the
        // 100,000 TP cost of slot 2.
        assertTrue(host.command("/dmzc companions unlock").get(0).startsWith("You need 100,000 TP for Slot 2."));
        // A creation packet sent while the only slot is taken must be refused with the full-roster
        // message.
        CompanionNetwork.sendCreateCompanion(new com.dragonminez.common.stats.character.Character(), "Caulifla", "Shy");
        host.tick(1);
        assertTrue(host.messages().contains("Your Companion roster is full (1/1)."));
        // 150,000 TP covers the 100,000 cost, which leaves 150,000 - 100,000 = 50,000 for the
        // check below.
        setPlayerTp(host, 150_000F);
        assertEquals(List.of("Companion Slot 2 unlocked for 100,000 TP."), host.command("/dmzc companions unlock"));
        assertEquals(50_000F, CompanionRosterManager.getPlayerTrainingPoints(host.player()), 0.01F);
        // "kale " differs from "Kale" only in case and a trailing space, and it is still refused.
        // So the names are matched after trimming and ignoring case, and the reply quotes the
        // trimmed name.
        CompanionNetwork.sendCreateCompanion(new com.dragonminez.common.stats.character.Character(), "kale ", "Shy");
        host.tick(1);
        assertTrue(host.messages().contains("You already have a Companion named kale. Companion names must be unique."));
        HostFixtures.createCompanion(host, "Caulifla", "saiyan", "Hotheaded");
        // Creating Caulifla selects her, so selecting slot 1 moves the selection back to Kale.
        // Slot 3 is empty and is refused.
        assertEquals(List.of("Kale is now your selected Companion."), host.command("/dmzc companions select 1"));
        assertEquals(List.of("There is no Companion in slot 3."), host.command("/dmzc companions select 3"));
        // In the roster listing, the selected slot is prefixed with "> " and ends with [SELECTED].
        // The message log is printed if the line is missing.
        assertTrue(host.command("/dmzc companions").contains("> Slot 1: Kale (saiyan / warrior) [SELECTED]"), host.messages().toString());
    }

    @Test
    void rosterMenuDismissesSummonsAndDeletesBySlot() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // Dismissing by slot removes the entity from the world, so m_213877_ turns true and the
        // companion list empties.
        CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.DISMISS_SLOT, 1));
        host.tick(1);
        assertTrue(kale.m_213877_());
        assertTrue(HostFixtures.companions(host).isEmpty());
        // Both packets are handled in the same tick, in the order they were sent. The repeated
        // dismiss reports "already dismissed" before the summon runs.
        CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.DISMISS_SLOT, 1));
        CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.SUMMON_SLOT, 1));
        host.tick(1);
        CompanionEntity back = HostFixtures.companions(host).get(0);
        // The summoned entity has the same UUID as the dismissed one, so summoning brings back the
        // same companion rather than a new one.
        assertEquals(kale.m_20148_(), back.m_20148_());
        assertTrue(host.messages().containsAll(List.of("Kale was dismissed.", "Kale is already dismissed.", "Kale was summoned.")));
        // Deleting frees the slot, and the roster then counts 0 of 1 slots used.
        CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.DELETE_SLOT, 1));
        host.tick(1);
        assertTrue(HostFixtures.companions(host).isEmpty());
        assertTrue(host.command("/dmzc companions").contains("Companion Roster: 0/1 slots used."));
        // Summoning the now-empty slot 1 must be refused.
        CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.SUMMON_SLOT, 1));
        host.tick(1);
        assertTrue(host.messages().contains("There is no Companion in slot 1."));
    }

    @Test
    void raceCommandChangesTheNamedCompanionsRace() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        List<String> said = host.command("/dmzc companion race namekian Kale");
        assertEquals("namekian", kale.getCompanionCharacter().getRace());
        assertTrue(said.get(0).startsWith("Kale changed from "), said.toString());
        assertTrue(host.command("/dmzc companion race namekian Kale").get(0).startsWith("Kale is already "));
        assertTrue(host.command("/dmzc companion race robot Kale").get(0).startsWith("Unknown race: robot."));
        assertTrue(host.command("/dmzc companion race human Nobody").get(0).startsWith("No loaded owned Companion"));
        assertEquals("namekian", kale.getCompanionCharacter().getRace());
    }

    @Test
    void editCommandRefusesUnknownNamesAndSaveIsRefusedForAnotherOwnersCompanion() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        assertTrue(host.command("/dmzc edit Nobody").get(0).startsWith("No owned Companion named \"Nobody\""));
        assertNull(Minecraft.m_91087_().f_91080_);
        // Gives Kale a random owner, so the save packet from the host player must be refused.
        kale.setOwnerUUID(java.util.UUID.randomUUID());
        CompanionNetwork.sendToServer(new UpdateCompanionAppearanceC2S(kale.m_20148_(), kale.getCompanionCharacter().save()));
        host.tick(1);
        assertTrue(host.messages().contains("You can only edit your own Companions."));
    }
}
