/*
 * Sends the client's packets for partnering, children, fusion, knock-outs, shared charging, flash
 * step and exploration, then checks the server's replies and the companion's state. Each packet
 * goes through send, which returns the chat lines from the one tick after it. Relationship is set
 * directly before the checks that need it: 80 before partnering, 70 before fusing. Two tests drive
 * the dialogue screen with simulated clicks at computed positions, pausing in real time between
 * clicks.
 */
package com.galrinor.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrinor.HostFixtures;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.fusion.CompanionFusionManager;
import com.galrinor.network.CompanionExplorationActionC2S;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.CreateCompanionChildC2S;
import com.galrinor.network.FlashStepC2S;
import com.galrinor.network.HelpUpCompanionC2S;
import com.galrinor.network.SetCompanionPartnerC2S;
import com.galrinor.network.SetCompanionSharedChargeC2S;
import com.galrinor.network.StartCompanionFusionC2S;
import com.galrinor.world.CompanionFamilyData;

import java.util.List;
import java.util.UUID;

import com.galrinor.client.dialogue.CompanionDialogueScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

/** Partner, children, fusion, knock-out and the small shared actions, sent as the client sends them. */
class CompanionBondsTest {

    /**
     * The message count before sending marks where this packet's replies begin. Only the lines
     * from the single tick after sending are returned.
     */
    private static List<String> send(GameHost host, Object packet) {
        int before = host.messages().size();
        CompanionNetwork.sendToServer(packet);
        host.tick(1);
        return host.messages().subList(before, host.messages().size());
    }

    @Test
    void bondedCompanionBecomesPartnerAndABabyIsBornWithAFamilyRecord() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // 80 relationship must count as Bonded, or the partner request is refused as in the next
        // test.
        kale.setRelationship(80);
        assertTrue(send(host, new SetCompanionPartnerC2S(kale.m_20148_())).contains("Kale is now your partner."));
        List<String> said = send(host, new CreateCompanionChildC2S(kale.m_20148_(), "Bean"));
        // Only part of the birth line is matched, since the rest may vary.
        assertTrue(said.stream().anyMatch(line -> line.contains("baby was born to you and Kale")), said.toString());
        // The baby is taken as the only companion in range other than Kale.
        CompanionEntity bean = HostFixtures.companions(host).stream().filter(c -> c != kale).findFirst().orElseThrow();
        assertTrue(bean.isBabyGrowthStage());
        // The server's family record must list both parents, the player and Kale, by UUID.
        List<UUID> parents = CompanionFamilyData.get(host.server()).getParents(bean.m_20148_());
        assertTrue(parents.contains(host.player().m_20148_()) && parents.contains(kale.m_20148_()), parents.toString());
    }

    @Test
    void partnerNeedsBondAndTogglesOffAndChildNeedsPartner() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        assertTrue(send(host, new SetCompanionPartnerC2S(kale.m_20148_())).contains("Kale must be Bonded with you before becoming your partner."));
        // Without a partner, the child request gets this refusal even though Kale stands close by.
        assertTrue(send(host, new CreateCompanionChildC2S(kale.m_20148_(), "Bean")).contains("Your partner must be loaded and near you."));
        kale.setRelationship(80);
        send(host, new SetCompanionPartnerC2S(kale.m_20148_()));
        // A second partner request for the current partner ends the partnership instead of
        // repeating it.
        assertTrue(send(host, new SetCompanionPartnerC2S(kale.m_20148_())).contains("Kale is no longer your partner."));
        // The family data must drop the pair, not just the chat line.
        assertFalse(CompanionFamilyData.get(host.server()).arePartners(host.player().m_20148_(), kale.m_20148_()));
    }

    @Test
    void fusionDanceCompletesOnTheServerTickAndEndsIntoCooldown() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        kale.setRelationship(70);
        // 70 relationship is the amount the refusal in the next test asks for.
        assertTrue(send(host, new StartCompanionFusionC2S(kale.m_20148_(), false)).contains("Fusion Dance with Kale!"));
        // Five ticks past the dance length give the server tick time to complete the fusion.
        host.tick(CompanionFusionManager.DANCE_TICKS + 5);
        assertTrue(CompanionFusionManager.isFused(host.player()), host.messages().toString());
        assertTrue(host.messages().stream().anyMatch(line -> line.startsWith("Fusion complete! You are ")));
        // While fused, the same start packet ends the fusion and starts a 30-minute cooldown.
        assertTrue(send(host, new StartCompanionFusionC2S(kale.m_20148_(), false)).contains("Fusion ended. Fusion cooldown: 30:00."));
        assertFalse(CompanionFusionManager.isFused(host.player()));
        // A third request hits the cooldown. Only the prefix is checked, because the remaining
        // time in the text changes.
        assertTrue(send(host, new StartCompanionFusionC2S(kale.m_20148_(), false)).get(0).startsWith("Fusion is on cooldown for "));
    }

    @Test
    void fusionRefusesLowRelationshipAndDistance() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        assertTrue(send(host, new StartCompanionFusionC2S(kale.m_20148_(), false)).contains("Fusion requires 70 Relationship with Kale."));
        kale.setRelationship(70);
        // Ten blocks east is past the five-block fusion range.
        kale.m_6021_(host.player().m_20185_() + 10, host.player().m_20186_(), host.player().m_20189_());
        assertTrue(send(host, new StartCompanionFusionC2S(kale.m_20148_(), false)).contains("Kale must be within 5 blocks to fuse."));
    }

    @Test
    void knockedOutCompanionIsHelpedUp() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // A 100000-point hit must leave Kale knocked out rather than removed, with the 15-second
        // help-up warning sent.
        kale.m_6469_(kale.m_269291_().m_269264_(), 100000.0F);
        assertTrue(kale.isKnockedOut());
        assertTrue(host.messages().contains("Kale was knocked out! You have 15 seconds to help them up."), host.messages().toString());
        // Help-up names the companion by its entity id, not its UUID.
        assertTrue(send(host, new HelpUpCompanionC2S(kale.m_19879_())).contains("You helped Kale back to their feet!"));
        assertFalse(kale.isKnockedOut());
        // Health after being helped up must be at least 20% of max, with 0.01 of float slack.
        assertTrue(kale.m_21223_() >= kale.m_21233_() * 0.2F - 0.01F);
    }

    @Test
    void unhelpedKnockOutEndsInDeathAndTheReviveCommandBringsKaleBack() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // Reviving a companion that is alive is refused.
        assertTrue(host.command("/dmzc revive Kale").contains("Kale is already alive."));
        kale.m_6469_(kale.m_269291_().m_269264_(), 100000.0F);
        // 20 * 15 + 5 ticks is the 15-second help-up window plus five ticks, after which an
        // unhelped knock-out must end in death.
        host.tick(20 * 15 + 5);
        assertTrue(kale.isCompanionDead(), host.messages().toString());
        List<String> said = host.command("/dmzc revive Kale");
        assertTrue(said.contains("Kale has been resurrected. Relationship progress increased."), said.toString());
        // The companion is looked up again rather than reusing the old reference. It must carry
        // the same name and be alive.
        CompanionEntity back = HostFixtures.companions(host).get(0);
        assertEquals("Kale", back.getCompanionDisplayName());
        assertFalse(back.isCompanionDead());
    }

    @Test
    void sharedChargeStartsAndStopsForNearbyCompanions() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // Shared charge carries no companion id. Every companion near the player, Kale here, must
        // start charging.
        send(host, new SetCompanionSharedChargeC2S(true));
        assertTrue(kale.isSharedCharging());
        send(host, new SetCompanionSharedChargeC2S(false));
        assertFalse(kale.isSharedCharging());
    }

    @Test
    void flashStepMovesThePlayerButNotIntoAWall() {
        GameHost host = GameHost.boot();
        // Yaw 0 makes forward point along +z, so one forward dash adds exactly 4 to z.
        host.player().m_146922_(0.0F);
        double z = host.player().m_20189_();
        send(host, new FlashStepC2S(1, 0));
        assertEquals(z + 4.0D, host.player().m_20189_(), 1.0E-6);
        // ahead is four blocks past the new position, where the next dash would end.
        BlockPos ahead = host.player().m_20183_().m_7918_(0, 0, 4);
        host.player().m_284548_().m_46597_(ahead, Blocks.f_50493_.m_49966_());
        // Dirt at foot and head height fills the whole landing spot, so the shifted hitbox
        // collides.
        host.player().m_284548_().m_46597_(ahead.m_7494_(), Blocks.f_50493_.m_49966_());
        send(host, new FlashStepC2S(1, 0));
        // The dash into the blocks is refused and z stays where it was.
        assertEquals(z + 4.0D, host.player().m_20189_(), 1.0E-6);
        // The landing spot is cleared and a two-high wall is set two blocks ahead, halfway along
        // the dash; the player must still not move.
        host.player().m_284548_().m_46597_(ahead, Blocks.f_50016_.m_49966_());
        host.player().m_284548_().m_46597_(ahead.m_7494_(), Blocks.f_50016_.m_49966_());
        host.player().m_284548_().m_46597_(ahead.m_7918_(0, 0, -2), Blocks.f_50493_.m_49966_());
        host.player().m_284548_().m_46597_(ahead.m_7918_(0, 1, -2), Blocks.f_50493_.m_49966_());
        send(host, new FlashStepC2S(1, 0));
        assertEquals(z + 4.0D, host.player().m_20189_(), 1.0E-6, "no dash through a wall in the way");
    }

    @Test
    void explorationStartsOnceAndCanBeAbandoned() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        List<String> said = send(host, new CompanionExplorationActionC2S(kale.m_20148_(), false));
        assertTrue(said.stream().anyMatch(line -> line.startsWith("Exploration started: travel ")), said.toString());
        // Only one exploration task can run, so a second start is refused.
        assertTrue(send(host, new CompanionExplorationActionC2S(kale.m_20148_(), false)).contains("You already have an active Exploration task."));
        assertTrue(send(host, new CompanionExplorationActionC2S(kale.m_20148_(), true)).contains("Exploration cancelled."));
        // Cancelling must remove the DMZExploration tag from the player's persistent data.
        assertFalse(host.player().getPersistentData().m_128441_("DMZExploration"));
    }

    @Test
    void rightClickOpensTheDialogueAndAConversationRaisesTheRelationship() throws InterruptedException {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        host.player().m_36157_(kale, InteractionHand.MAIN_HAND);
        Screen screen = Minecraft.m_91087_().f_91080_;
        assertTrue(screen instanceof CompanionDialogueScreen, String.valueOf(screen));
        int before = kale.getRelationship();
        // The pauses are real time, and no ticks run during them; the screen must accept the click
        // afterwards.
        Thread.sleep(700);
        pressOption(screen, 0); // Conversation
        Thread.sleep(300);
        pressOption(screen, 0); // first topic
        host.tick(1);
        // A conversation topic must add exactly 5 relationship after one tick.
        assertEquals(before + 5, kale.getRelationship());
        // The same first option chosen again right away must add nothing.
        pressOption(screen, 0); // the same talk again is on cooldown
        host.tick(1);
        assertEquals(before + 5, kale.getRelationship());
    }

    /** Presses a row of the dialogue's option column, where the screen lays it out. */
    private static void pressOption(Screen screen, int row) {
        // The option band's height is a third of the screen height, clamped to 148..190. For
        // example, a 480-high screen gives 160, so the band starts at y 320.
        int bandTop = screen.f_96544_ - Math.max(148, Math.min(190, screen.f_96544_ / 3));
        // X is 10 pixels into a column starting 174 from the right edge, but never left of 12. Y
        // is the band top plus 17 plus 20 per row, so row 1 on that screen lands at 357.
        screen.m_6375_(Math.max(12, screen.f_96543_ - 174) + 10, bandTop + 12 + 5 + row * 20, 0);
    }

    @Test
    void flightSparChosenInTheDialogueStartsAndTheDialogueClosesByItself() throws InterruptedException {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        host.player().m_36157_(kale, InteractionHand.MAIN_HAND);
        Thread.sleep(700);
        pressOption(Minecraft.m_91087_().f_91080_, 1); // Interact
        Thread.sleep(300);
        pressOption(Minecraft.m_91087_().f_91080_, 1); // Flight Spar
        // Runs up to 100 ticks, with short real-time pauses, and stops as soon as no screen is
        // open.
        for (int i = 0; i < 100 && Minecraft.m_91087_().f_91080_ != null; i++) {
            host.tick(1);
            Thread.sleep(10);
        }
        // The dialogue must close without any further click once the flight spar starts.
        assertNull(Minecraft.m_91087_().f_91080_);
        assertTrue(kale.getPersistentData().m_128471_("DMZFlightSparActive"), host.messages().toString());
    }

    @Test
    void friendlyFistShieldsTheOwnCompanionUntilTurnedOn() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        float full = kale.m_21223_();
        // While personal Friendly Fist is off, the owner's own attack does no damage.
        kale.m_6469_(kale.m_269291_().m_269075_(host.player()), 4.0F);
        assertEquals(full, kale.m_21223_());
        assertTrue(host.command("/dmzc friendlyfist personal on").contains("Friendly Fist personal: ON"));
        // A second of ticks passes after switching the setting on; the owner's next hit must then
        // lower health.
        host.tick(20);
        kale.m_6469_(kale.m_269291_().m_269075_(host.player()), 4.0F);
        assertTrue(kale.m_21223_() < full);
    }
}
