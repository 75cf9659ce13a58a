/*
 * Tests for the client key mappings, the rename and child-naming screens, and the hold that keeps
 * a companion still during dialogue. A key press is simulated and the host ticks once, and press
 * returns only the messages logged during that tick. Screens are opened directly or through a key,
 * and are then filled in through their EditBox or clicked by position or label. The server-side
 * checks are also exercised with raw packets, using a stranger companion spawned without an owner
 * and a baby created through the partner and child packets.
 */
package com.galrinor.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.galrinor.HostFixtures;
import com.galrinor.client.ClientSetup;
import com.galrinor.client.CompanionCharacterScreen;
import com.galrinor.client.CompanionChildNamingScreen;
import com.galrinor.client.CompanionRaceSelectionScreen;
import com.galrinor.client.dialogue.CompanionDialogueScreen;
import com.galrinor.client.dialogue.CompanionRenameScreen;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionDialogueHoldC2S;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.CreateCompanionChildC2S;
import com.galrinor.network.RenameCompanionChildC2S;
import com.galrinor.network.RenameOwnedCompanionC2S;
import com.galrinor.network.SetCompanionPartnerC2S;
import com.galrinor.registry.ModEntities;
import com.galrinor.world.CompanionFamilyData;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

/** The client keys and screens that open the creator and stats screen, rename companions and hold a companion while talking. */
class CompanionKeysAndScreensTest {

    /**
     * Records the size of the message log, fires the key's binding through m_90835_ and ticks
     * once. It then returns just the messages added since, so each assertion sees only what this
     * one key press caused.
     */
    private static List<String> press(GameHost host, KeyMapping key) {
        int before = host.messages().size();
        KeyMapping.m_90835_(key.getKey());
        host.tick(1);
        return host.messages().subList(before, host.messages().size());
    }

    /**
     * Returns the first EditBox on the screen, and fails if the screen has none.
     */
    private static EditBox nameBox(Screen screen) {
        return (EditBox) screen.m_6702_().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
    }

    /**
     * Spawns a companion entity 3 blocks along x from the player and adds it to the player's
     * level. It is never tied to the player, which lets the tests check ownership refusals.
     */
    private static CompanionEntity stranger(GameHost host) {
        CompanionEntity stranger = ModEntities.COMPANION.get().m_20615_(host.player().m_284548_());
        stranger.m_6021_(host.player().m_20185_() + 3, host.player().m_20186_(), host.player().m_20189_());
        host.player().m_284548_().m_7967_(stranger);
        return stranger;
    }

    @Test
    void creatorKeyOpensTheCreatorOnlyWhileASlotIsFree() {
        GameHost host = GameHost.boot();
        Minecraft mc = Minecraft.m_91087_();
        press(host, ClientSetup.OPEN_COMPANION_CREATOR);
        assertInstanceOf(CompanionRaceSelectionScreen.class, mc.f_91080_);
        // Clears f_91080_ so the assertNull after the next key press reflects that press alone.
        mc.m_91152_(null);
        HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // With the only slot filled, the creator key sends this message and opens no screen.
        assertEquals(List.of("Your current Companion slot is already filled. Unlock Companion Slot 2 in Companion Menu > Companions to create another Companion."),
                press(host, ClientSetup.OPEN_COMPANION_CREATOR));
        assertNull(mc.f_91080_);
        // 150,000 TP pays for the 100,000 TP unlock, and the freed slot lets the creator key open
        // the race screen again.
        StatsProvider.get(StatsCapability.INSTANCE, host.player()).ifPresent(s -> s.getResources().setTrainingPoints(150_000F));
        host.command("/dmzc companions unlock");
        press(host, ClientSetup.OPEN_COMPANION_CREATOR);
        assertInstanceOf(CompanionRaceSelectionScreen.class, mc.f_91080_);
        mc.m_91152_(null);
    }

    @Test
    void statsKeyOpensTheCharacterScreenOfTheSelectedCompanion() {
        GameHost host = GameHost.boot();
        // With no companion yet, the stats key reports that none could be found and leaves
        // f_91080_ empty.
        assertEquals(List.of("Your selected Companion could not be found."), press(host, ClientSetup.OPEN_COMPANION_STATS));
        assertNull(Minecraft.m_91087_().f_91080_);
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        StatsProvider.get(StatsCapability.INSTANCE, host.player()).ifPresent(s -> s.getResources().setTrainingPoints(150_000F));
        host.command("/dmzc companions unlock");
        CompanionEntity caulifla = HostFixtures.createCompanion(host, "Caulifla", "saiyan", "Hotheaded");
        press(host, ClientSetup.OPEN_COMPANION_STATS);
        CompanionCharacterScreen screen = assertInstanceOf(CompanionCharacterScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals(caulifla.m_20148_(), screen.getViewedCompanionUUID());
        Minecraft.m_91087_().m_91152_(null);
        host.command("/dmzc companions select 1");
        press(host, ClientSetup.OPEN_COMPANION_STATS);
        screen = assertInstanceOf(CompanionCharacterScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals(kale.m_20148_(), screen.getViewedCompanionUUID());
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void renameScreenConfirmRenamesTheOwnedCompanionEverywhere() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new CompanionRenameScreen(kale.m_20148_(), kale.getCompanionDisplayName()));
        Screen screen = mc.f_91080_;
        // The leading and trailing spaces must be trimmed, and the stored name is "Kalera".
        nameBox(screen).m_94144_("  Kalera ");
        // Clicks at an offset of (40, 130) inside a 340 by 170 box centred on f_96543_ and
        // f_96544_. For example, if f_96543_ is 640, the click lands at x = 150 + 40 = 190. If the
        // screen's layout changes, these numbers must change with it.
        screen.m_6375_((screen.f_96543_ - 340) / 2 + 40, (screen.f_96544_ - 170) / 2 + 130, 0); // Confirm
        host.tick(1);
        assertNull(mc.f_91080_);
        assertEquals("Kalera", kale.getCompanionDisplayName());
        assertTrue(host.messages().contains("Companion renamed to Kalera."), host.messages().toString());
        // The roster listing must show the new name, so the rename reaches the stored roster and
        // not just the entity.
        assertTrue(host.command("/dmzc companions").stream().anyMatch(l -> l.startsWith("> Slot 1: Kalera ")), host.messages().toString());
    }

    @Test
    void renameIsRefusedForABlankNameAndForAnotherOwnersCompanion() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        CompanionEntity stranger = stranger(host);
        String strangerName = stranger.getCompanionDisplayName();
        // Both packets are handled in the same tick. A whitespace-only name and a rename of a
        // companion the player does not own are both refused, and neither name changes.
        CompanionNetwork.sendToServer(new RenameOwnedCompanionC2S(kale.m_20148_(), "   "));
        CompanionNetwork.sendToServer(new RenameOwnedCompanionC2S(stranger.m_20148_(), "Mine"));
        host.tick(1);
        assertTrue(host.messages().containsAll(List.of("Enter a valid companion name.", "You do not own that companion.")), host.messages().toString());
        assertEquals("Kale", kale.getCompanionDisplayName());
        assertEquals(strangerName, stranger.getCompanionDisplayName());
    }

    /**
     * Raises the relationship to 80 before the partner and child packets. The child is sent with
     * an empty name, and the baby is found as any listed companion that is not the partner. If no
     * baby appears, the failure message includes the host messages so the refusal reason can be
     * seen.
     */
    private static CompanionEntity babyOf(GameHost host, CompanionEntity partner) {
        partner.setRelationship(80);
        CompanionNetwork.sendToServer(new SetCompanionPartnerC2S(partner.m_20148_()));
        CompanionNetwork.sendToServer(new CreateCompanionChildC2S(partner.m_20148_(), ""));
        host.tick(1);
        return HostFixtures.companions(host).stream().filter(c -> c != partner).findFirst()
                .orElseThrow(() -> new AssertionError("no baby: " + host.messages()));
    }

    @Test
    void childNamingScreenNamesTheBabyInTheFamilyRecordAndTheWorld() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        CompanionEntity baby = babyOf(host, kale);
        Minecraft mc = Minecraft.m_91087_();
        // The screen is given null for its first argument and only the baby's UUID.
        mc.m_91152_(new CompanionChildNamingScreen(null, baby.m_20148_()));
        Screen screen = mc.f_91080_;
        nameBox(screen).m_94144_("Pan");
        // Clicks the button labelled "Name Child", found by its label the same way the creation
        // test's press helper finds buttons.
        screen.m_6702_().stream().filter(w -> w instanceof AbstractButton b && b.m_6035_().getString().equals("Name Child"))
                .map(AbstractButton.class::cast).findFirst().orElseThrow().m_5691_();
        host.tick(1);
        assertNull(mc.f_91080_);
        assertEquals("Pan", baby.getCompanionDisplayName());
        // The name must reach both the entity and the offspring record kept in
        // CompanionFamilyData.
        assertEquals("Pan", CompanionFamilyData.get(host.server()).getOffspring(baby.m_20148_()).name());
        assertTrue(host.messages().contains("Your child is now named Pan."), host.messages().toString());
    }

    @Test
    void childNamingNeedsANameAndAChildOfTheFamily() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        CompanionEntity baby = babyOf(host, kale);
        String babyName = baby.getCompanionDisplayName();
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new CompanionChildNamingScreen(null, baby.m_20148_()));
        Screen screen = mc.f_91080_;
        screen.m_7933_(257, 0, 0); // Enter with an empty box does nothing
        // The same screen instance is still open, which confirms that submitting with an empty box
        // neither closes the screen nor sends anything.
        assertSame(screen, mc.f_91080_);
        mc.m_91152_(null);
        CompanionNetwork.sendToServer(new RenameCompanionChildC2S(baby.m_20148_(), "  "));
        // Kale is a partner, not a child, so naming Kale is refused as not belonging to the
        // family.
        CompanionNetwork.sendToServer(new RenameCompanionChildC2S(kale.m_20148_(), "Bra"));
        host.tick(1);
        assertTrue(host.messages().containsAll(List.of("Enter a valid child name.", "That child does not belong to your family.")), host.messages().toString());
        assertEquals(babyName, baby.getCompanionDisplayName());
        assertEquals("Kale", kale.getCompanionDisplayName());
    }

    @Test
    void openDialogueHoldsTheCompanionStillUntilTheScreenCloses() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // Interacting with Kale through m_36157_ opens the dialogue screen.
        host.player().m_36157_(kale, InteractionHand.MAIN_HAND);
        assertInstanceOf(CompanionDialogueScreen.class, Minecraft.m_91087_().f_91080_);
        host.tick(1);
        assertTrue(kale.m_21525_(), "the companion stands still while the dialogue is open");
        // 120 ticks is longer than the 80-tick hold limit asserted below. The companion staying
        // held shows that the open screen keeps renewing the hold.
        host.tick(120);
        assertTrue(kale.m_21525_(), "the hold is refreshed while the dialogue stays open");
        // Closing the screen stops the renewals, and the hold is released after one tick.
        Minecraft.m_91087_().m_91152_(null);
        host.tick(1);
        assertFalse(kale.m_21525_());
    }

    @Test
    void holdIgnoresFarCompanionsAndRunsOutWithoutRefresh() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // At 70 blocks along x, the hold request is ignored.
        kale.m_6021_(host.player().m_20185_() + 70, kale.m_20186_(), host.player().m_20189_());
        CompanionNetwork.sendToServer(new CompanionDialogueHoldC2S(kale.m_19879_(), true));
        host.tick(1);
        assertFalse(kale.m_21525_(), "too far away to hold");
        kale.m_6021_(host.player().m_20185_() + 3, kale.m_20186_(), host.player().m_20189_());
        CompanionNetwork.sendToServer(new CompanionDialogueHoldC2S(kale.m_19879_(), true));
        // 75 ticks is under the 80-tick limit, so the hold is still on. Ten more ticks bring the
        // total to 85, past the limit, and the hold ends.
        host.tick(75);
        assertTrue(kale.m_21525_());
        host.tick(10);
        assertFalse(kale.m_21525_(), "a hold not refreshed runs out after 80 ticks");
        CompanionNetwork.sendToServer(new CompanionDialogueHoldC2S(kale.m_19879_(), true));
        host.tick(1);
        // Stopping the host must release a hold that is still active.
        host.stop();
        assertFalse(kale.m_21525_(), "logging out releases the hold");
    }
}
