/*
 * Covers melee clashes and damage reduction for companions, the companion menu's Relations and
 * Family tabs driven by clicks, chat conversation and chat orders, and companions riding the
 * owner's vehicle. Clicks are given as offsets inside the 490x300 menu window and shifted by click
 * onto the window's centred origin. Rivals are ownerless companion entities spawned beside Kale.
 * Vehicles come from a test-built entity type with a chosen seat count.
 */
package com.galrinor.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.vehicle.VehicleEntity;
import com.galrinor.HostFixtures;
import com.galrinor.client.ClientSetup;
import com.galrinor.client.CompanionChildCreationScreen;
import com.galrinor.client.CompanionChildNamingScreen;
import com.galrinor.client.CompanionMenuScreen;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.events.ClashEvents;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.ToggleFollowC2S;
import com.galrinor.network.SetCompanionPartnerC2S;
import com.galrinor.registry.ModEntities;
import com.galrinor.world.CompanionFamilyData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

/** Clashes and damage mitigation, the companion menu's Family tab, and chat conversation with a companion. */
class CompanionClashAndMenuTest {

    // positions inside the 490x300 companion menu window
    private static final int[] RELATIONS_TAB = {14, 28 + 10 + 22 + 5};
    /**
     * Tabs are 22 pixels apart from y 38, and each press lands 5 pixels inside the tab: Relations
     * is row 1 at y 65, and Family is row 8 at y 219.
     */
    private static final int[] FAMILY_TAB = {14, 28 + 10 + 22 * 8 + 5};
    /**
     * The partner button is pressed at (124, 154), 5 pixels inside its corner, with the content
     * area starting at x 111.
     */
    private static final int[] PARTNER_BUTTON = {111 + 8 + 5, 38 + 111 + 5};
    /**
     * Create Child is pressed at (400, 42), 82 pixels in from x 477.
     */
    private static final int[] CREATE_CHILD = {111 + 366 - 82 + 5, 37 + 5};
    /**
     * The name button is pressed at (120, 42), near the left of the content area.
     */
    private static final int[] NAME_CHILD = {111 + 4 + 5, 37 + 5};

    /**
     * Keeps only Kale's spoken lines from the one tick after the chat line, dropping system
     * messages. Tests that use it rely on the "<Kale>: " prefix.
     */
    private static List<String> say(GameHost host, String line) {
        int before = host.messages().size();
        host.chat(line);
        host.tick(1);
        return host.messages().subList(before, host.messages().size()).stream().filter(l -> l.startsWith("<Kale>: ")).toList();
    }

    /**
     * Presses the menu key mapping for one tick and releases it, then runs 12 more ticks. The cast
     * fails the test if any other screen is open.
     */
    private static CompanionMenuScreen openMenuWithKey(GameHost host) {
        ClientSetup.OPEN_COMPANION_MENU.m_7249_(true);
        host.tick(1);
        ClientSetup.OPEN_COMPANION_MENU.m_7249_(false);
        host.tick(12);
        return assertInstanceOf(CompanionMenuScreen.class, Minecraft.m_91087_().f_91080_);
    }

    private static void click(CompanionMenuScreen menu, int[] at) {
        // Centres the 490x300 window on the screen's UI size using integer division. For example,
        // a 640x360 UI puts the origin at (75, 30), so FAMILY_TAB is pressed at (89, 249).
        menu.m_6375_((menu.getUiWidth() - 490) / 2 + at[0], (menu.getUiHeight() - 300) / 2 + at[1], 0);
    }

    /** An unowned fighter (as encounters spawn them) standing next to the companion. */
    private static LivingEntity rivalBeside(GameHost host, CompanionEntity companion) {
        // The rival is a second companion entity with no owner. It is placed 1.5 blocks east of
        // Kale and then added to the level.
        LivingEntity rival = ModEntities.COMPANION.get().m_20615_(host.player().m_284548_());
        rival.m_6021_(companion.m_20185_() + 1.5D, companion.m_20186_(), companion.m_20189_());
        host.player().m_284548_().m_7967_(rival);
        return rival;
    }

    /** A DragonMineZ vehicle with the given number of seats, parked by the player. */
    private static VehicleEntity vehicle(GameHost host, int seats) {
        // A test-only entity type builds each VehicleEntity with the requested seat count. Its 2
        // by 1.5 size and "car" id exist only for this type.
        EntityType<VehicleEntity> type = EntityType.Builder.<VehicleEntity>m_20704_(
                (t, level) -> new VehicleEntity(t, level, new VehicleEntity.Properties(seats)), MobCategory.MISC).m_20699_(2.0F, 1.5F).m_20712_("car");
        VehicleEntity car = type.m_20615_(host.player().m_284548_());
        // Parked two blocks east of the player, within reach for boarding.
        car.m_6021_(host.player().m_20185_() + 2.0D, host.player().m_20186_(), host.player().m_20189_());
        host.player().m_284548_().m_7967_(car);
        return car;
    }

    @Test
    void blowsTradedWithinFiveTicksBecomeAClashThatEndsWithAKnockback() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        LivingEntity rival = rivalBeside(host, kale);
        // Kale is hit by the rival first, and the reply on the next line comes within the
        // five-tick window.
        kale.m_6469_(kale.m_269291_().m_269333_(rival), 2.0F);
        float rivalHealth = rival.m_21223_();
        // The reply is cancelled (hurt returns false) and starts a clash instead of dealing
        // damage.
        assertFalse(rival.m_6469_(rival.m_269291_().m_269333_(kale), 2.0F));
        assertEquals(rivalHealth, rival.m_21223_());
        assertTrue(ClashEvents.isInClash(kale) && ClashEvents.isInClash(rival));
        // Four seconds plus one tick lets the clash run out.
        host.tick(4 * 20 + 1);
        assertFalse(ClashEvents.isInClash(kale));
        // The loser is taken as whichever has the larger speed. It must move upward faster than
        // 0.4 and have squared horizontal speed above 1.
        LivingEntity loser = kale.m_20184_().m_82556_() > rival.m_20184_().m_82556_() ? kale : rival;
        assertTrue(loser.m_20184_().f_82480_ > 0.4D && loser.m_20184_().m_165925_() > 1.0D, "the loser is thrown back and up: " + loser.m_20184_());
    }

    @Test
    void clashNeedsAReplyInTimeCancelsBlowsMeanwhileAndThenCoolsDown() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        LivingEntity rival = rivalBeside(host, kale);
        kale.m_6469_(kale.m_269291_().m_269333_(rival), 1.0F);
        // Six ticks is past the reply window, so the rival's answer is only a plain hit.
        host.tick(6);
        rival.m_6469_(rival.m_269291_().m_269333_(kale), 1.0F);
        assertFalse(ClashEvents.isInClash(kale), "a reply after the window is a plain hit");
        // This blow answers the rival's hit within the same tick, so the pair clashes.
        kale.m_6469_(kale.m_269291_().m_269333_(rival), 1.0F);
        assertTrue(ClashEvents.isInClash(kale));
        float health = kale.m_21223_();
        // During the clash a further blow is refused and health stays the same.
        assertFalse(kale.m_6469_(kale.m_269291_().m_269333_(rival), 5.0F));
        assertEquals(health, kale.m_21223_(), "no blow lands during a clash");
        host.tick(4 * 20 + 1);
        // After the clash ends, a fresh exchange within the window still starts no clash, because
        // of the cooldown.
        rival.m_6469_(rival.m_269291_().m_269333_(kale), 1.0F);
        kale.m_6469_(kale.m_269291_().m_269333_(rival), 1.0F);
        assertFalse(ClashEvents.isInClash(kale), "no new clash during the cooldown");
    }

    @Test
    void companionDefenseSoftensBlowsButNotMagic() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        LivingEntity rival = rivalBeside(host, kale);
        float full = kale.m_21223_();
        // A 10-point hit from a mob must cost something, but less than 10.
        kale.m_6469_(kale.m_269291_().m_269333_(rival), 10.0F);
        float blowLoss = full - kale.m_21223_();
        assertTrue(blowLoss > 0.0F && blowLoss < 10.0F, "lost " + blowLoss);
        float before = kale.m_21223_();
        // invulnerableTime is reset so the second hit is not absorbed by the hurt cooldown left by
        // the first.
        kale.f_19802_ = 0;
        // This damage type must pass unreduced: exactly 10, within 1e-4.
        kale.m_6469_(new DamageSource(DamageTypes.f_268515_), 10.0F);
        assertEquals(10.0F, before - kale.m_21223_(), 1.0E-4F);
    }

    @Test
    void familyTabOffersCreateChildToThePartnerAndThenNamingTheBaby() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        kale.setRelationship(80);
        // No tick follows here; the ticks inside openMenuWithKey let the partner packet reach the
        // server before the Family tab is used.
        CompanionNetwork.sendToServer(new SetCompanionPartnerC2S(kale.m_20148_()));
        CompanionMenuScreen menu = openMenuWithKey(host);
        click(menu, FAMILY_TAB);
        click(menu, CREATE_CHILD);
        Screen creation = assertInstanceOf(CompanionChildCreationScreen.class, Minecraft.m_91087_().f_91080_);
        // The Create Child button is found by its label and pressed directly, not clicked by
        // position.
        creation.m_6702_().stream().filter(c -> c instanceof AbstractButton b && b.m_6035_().getString().equals("Create Child"))
                .map(AbstractButton.class::cast).findFirst().orElseThrow().m_5691_();
        host.tick(1);
        // After creation, the screen returns to the same menu object, not a new one.
        assertSame(menu, Minecraft.m_91087_().f_91080_);
        CompanionEntity baby = HostFixtures.companions(host).stream().filter(c -> c != kale).findFirst().orElseThrow();
        // The new baby's recorded parents must include Kale.
        assertTrue(CompanionFamilyData.get(host.server()).getParents(baby.m_20148_()).contains(kale.m_20148_()));
        click(menu, FAMILY_TAB);
        // Back on the Family tab, the name button must open the naming screen.
        click(menu, NAME_CHILD);
        assertInstanceOf(CompanionChildNamingScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void createChildWaitsForThePartnerSetOnTheRelationsTab() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        kale.setRelationship(80);
        CompanionMenuScreen menu = openMenuWithKey(host);
        click(menu, FAMILY_TAB);
        click(menu, CREATE_CHILD);
        // Without a partner, Create Child opens nothing and the menu stays open.
        assertSame(menu, Minecraft.m_91087_().f_91080_);
        click(menu, RELATIONS_TAB);
        click(menu, PARTNER_BUTTON);
        // One tick lets the partner packet sent from the Relations tab reach the server.
        host.tick(1);
        assertTrue(host.messages().contains("Kale is now your partner."), host.messages().toString());
        click(menu, FAMILY_TAB);
        click(menu, CREATE_CHILD);
        assertInstanceOf(CompanionChildCreationScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void companionAnswersAQuestionAndThenTheYesThatFollows() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        List<String> said = say(host, "Kale, what should we do today?");
        assertEquals(1, said.size(), host.messages().toString());
        // The question stores "plans" in the companion's DMZSocialTopic tag, which the following
        // yes is answered against.
        assertEquals("plans", kale.getPersistentData().m_128461_("DMZSocialTopic"));
        said = say(host, "yes");
        // The yes must get exactly one reply, and it must be one of these two lines.
        assertTrue(List.of("<Kale>: I'm glad we agree.", "<Kale>: That's good to hear.").containsAll(said) && said.size() == 1, said.toString());
    }

    @Test
    void chatOrderToMeditateTogetherIsObeyedOnce() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // The order must get exactly this one spoken reply.
        assertEquals(List.of("<Kale>: Let's meditate."), say(host, "Kale, let's meditate together"));
        assertTrue(kale.isMeditatingWithOwner());
        // The same order in other wording is answered as already under way.
        assertEquals(List.of("<Kale>: We're already meditating."), say(host, "Kale, meditate with me"));
    }

    @Test
    void chatSettingsSilenceRepliesOrIgnoreOrdersAndAStrayYesGetsNoAnswer() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // A yes with no open question gets no spoken reply.
        assertTrue(say(host, "yes").isEmpty());
        assertTrue(host.command("/dmzc chat rp off").contains("Companion RP Dialogue: OFF"));
        // With RP dialogue off, questions and orders go unanswered, but the order is still carried
        // out.
        assertTrue(say(host, "Kale, how are you?").isEmpty());
        assertTrue(say(host, "Kale, let's meditate together").isEmpty());
        assertTrue(kale.isMeditatingWithOwner(), "orders still work without RP replies");
        // With chat commands also off, the stop order must not end the meditation.
        host.command("/dmzc chat commands off");
        say(host, "Kale, stop");
        assertTrue(kale.isMeditatingWithOwner(), "orders are ignored with chat commands off");
    }

    @Test
    void followingCompanionBoardsTheOwnersVehicleAndLeavesOnTheChatOrder() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        VehicleEntity car = vehicle(host, 3);
        // The owner boards, and the following companion then has ten ticks to board the same
        // vehicle.
        host.player().m_7998_(car, true);
        host.tick(10);
        assertSame(car, kale.m_20202_());
        // Seat 0 goes to the owner, so the companion takes seat 1.
        assertEquals(1, car.getSeatIndex(kale));
        host.chat("Kale, get out of the car");
        host.tick(1);
        // The exit order reports how many companions left.
        assertTrue(host.messages().contains("1 companion(s) exited the vehicle."), host.messages().toString());
        // Twenty more ticks must not put the dismissed companion back aboard.
        host.tick(20);
        assertFalse(kale.m_20159_(), "a dismissed companion stays out while the owner drives on");
    }

    @Test
    void ownerGetsTheDriverSeatBackAndOnlyFreeSeatsOfFollowersAreTaken() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        VehicleEntity car = vehicle(host, 2);
        // Kale boards first. After the owner boards, the owner must hold seat 0 and Kale seat 1.
        kale.m_7998_(car, true);
        host.player().m_7998_(car, true);
        host.tick(10);
        assertEquals(0, car.getSeatIndex(host.player()));
        assertEquals(1, car.getSeatIndex(kale));
        // Kale dismounts and then has follow toggled off, so it must stay off the vehicle.
        kale.m_8127_();
        CompanionNetwork.sendToServer(new ToggleFollowC2S(kale.m_20148_()));
        host.tick(20);
        assertFalse(kale.m_20159_(), "a companion off follow does not board");
        VehicleEntity bike = vehicle(host, 1);
        // Follow is toggled back on, but the one-seat bike has only the owner's seat to give.
        CompanionNetwork.sendToServer(new ToggleFollowC2S(kale.m_20148_()));
        host.player().m_7998_(bike, true);
        host.tick(20);
        assertFalse(kale.m_20159_(), "a one-seat vehicle has no room");
    }
}
