/*
 * Drives companion menu activities end to end on a booted host. Each action is sent as a
 * CompanionMenuActionC2S packet for the companion's UUID, and one tick runs. The test then reads
 * the companion's state and the chat lines that tick produced. It covers meditation, sparring,
 * flight sparring, farming against combat mode, mining trips ordered in chat and their coal haul,
 * home storage picked by a right click, and the sneak-click inventory with shift-click armour
 * equipping.
 */
package com.galrinor.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrinor.HostFixtures;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.menu.CompanionInventoryMenu;
import com.galrinor.network.CompanionMenuActionC2S;
import com.galrinor.network.CompanionMenuActionC2S.Action;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.ToggleCombatC2S;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

/** Companion menu activities, sent as the companion menu screen sends them. */
class CompanionActivitiesTest {

    /**
     * Returns only the messages added while the action ran. It remembers the message count before
     * sending and slices from that index after one tick, so earlier chat never leaks into a test's
     * assertions.
     */
    private static List<String> act(GameHost host, CompanionEntity companion, Action action) {
        int before = host.messages().size();
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(action, companion.m_20148_()));
        host.tick(1);
        return host.messages().subList(before, host.messages().size());
    }

    @Test
    void meditationStartsWithTheOwner() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        act(host, kale, Action.START_MEDITATION);
        assertTrue(kale.isMeditatingWithOwner());
        // Meditating with the owner must leave farming off.
        assertFalse(kale.isFarming());
    }

    @Test
    void sparStartsOnceAndRefusesASecondStart() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        List<String> said = act(host, kale, Action.START_SPAR);
        // The exact text must match, down to the 5 and 45 second figures, so changing spar timings
        // means changing this string.
        assertTrue(said.contains("Sparring with Kale begins in 5 seconds and lasts 45 seconds."), said.toString());
        assertTrue(kale.isSparring());
        // A second START_SPAR while one runs is refused with a message, not restarted.
        assertTrue(act(host, kale, Action.START_SPAR).contains("You are already sparring with a Companion."));
    }

    @Test
    void flightSparStartsAndTakesTheCompanionOffFollow() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        act(host, kale, Action.START_FLIGHT_SPAR);
        // Flight spar state is read from the companion's persistent NBT flag DMZFlightSparActive,
        // and the messages are printed if it is missing.
        assertTrue(kale.getPersistentData().m_128471_("DMZFlightSparActive"), host.messages().toString());
        // Starting a flight spar must also switch follow off.
        assertFalse(kale.isFollowEnabled());
    }

    @Test
    void farmingTogglesButNotInCombatMode() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        act(host, kale, Action.TOGGLE_FARMING);
        assertTrue(kale.isFarming());
        act(host, kale, Action.TOGGLE_FARMING);
        assertFalse(kale.isFarming());
        // Combat mode is switched on by its own packet, and one tick passes so the server has
        // applied it before the next farming toggle.
        CompanionNetwork.sendToServer(new ToggleCombatC2S(true, kale.m_20148_()));
        host.tick(1);
        // With combat mode on, the toggle is refused with this text and farming stays off.
        assertTrue(act(host, kale, Action.TOGGLE_FARMING).contains("Turn off combat mode before farming."));
        assertFalse(kale.isFarming());
    }

    @Test
    void miningTripAskedInChatReturnsWithCoalAfterAMinute() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        for (int trip = 0; trip < 3; trip++) { // the haul is random: three trips make a lost haul show
            host.chat("Kale, go mining");
            host.tick(1);
            assertTrue(kale.isMiningTripActive(), host.messages().toString());
            // 1200 ticks is one minute at 20 ticks per second, the time after which the trip must
            // have ended.
            host.tick(1200);
            assertFalse(kale.isMiningTripActive());
        }
        // Exactly three returns must be announced, one per trip.
        assertEquals(3, host.messages().stream().filter("Kale has returned from the mining trip."::equals).count());
        // No trip may report a full inventory, so every haul must have fitted in the companion's
        // inventory.
        assertFalse(host.messages().stream().anyMatch(l -> l.contains("inventory was full")), host.messages().toString());
        // Coal is summed over every slot of the companion's inventory, since three hauls may be
        // spread over several stacks.
        int coal = 0;
        for (int i = 0; i < kale.getCompanionInventory().m_6643_(); i++) {
            if (kale.getCompanionInventory().m_8020_(i).m_150930_(Items.f_42413_)) coal += kale.getCompanionInventory().m_8020_(i).m_41613_();
        }
        // At least 48 coal over three trips, an average of 16 per trip.
        assertTrue(coal >= 48, "coal " + coal);
    }

    @Test
    void miningTripRefusedInCombatModeAndMeditationRefusedDuringTrip() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // Combat mode goes on with no separate tick. The test relies on this packet being applied
        // before the action that act sends next, so the trip is refused.
        CompanionNetwork.sendToServer(new ToggleCombatC2S(true, kale.m_20148_()));
        act(host, kale, Action.START_MINING_TRIP);
        assertFalse(kale.isMiningTripActive());
        // The same packet sent again must leave combat mode off, because the trip requested next
        // has to start.
        CompanionNetwork.sendToServer(new ToggleCombatC2S(true, kale.m_20148_()));
        act(host, kale, Action.START_MINING_TRIP);
        // Meditation requested during an active trip must be refused: the trip continues and
        // meditating stays false.
        act(host, kale, Action.START_MEDITATION);
        assertTrue(kale.isMiningTripActive());
        assertFalse(kale.isMeditating());
    }

    @Test
    void homeStorageIsChosenByTheNextRightClickAndCleared() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // Wandering must also give the companion a home, which home storage selection needs.
        act(host, kale, Action.TOGGLE_WANDER);
        assertTrue(kale.isWandering() && kale.hasHome());
        // The chest goes two blocks east of the companion, well inside the 32-block range named in
        // the next test.
        BlockPos chest = kale.m_20183_().m_7918_(2, 0, 0);
        host.player().m_284548_().m_46597_(chest, Blocks.f_50087_.m_49966_());
        act(host, kale, Action.START_HOME_STORAGE_SELECTION);
        // After START_HOME_STORAGE_SELECTION, the next right-click on a block picks the storage.
        // The event is posted straight to the Forge bus, and no tick is needed before checking.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(host.player(), InteractionHand.MAIN_HAND, chest));
        assertTrue(kale.hasHomeStorage());
        assertEquals(chest, kale.getHomeStoragePos());
        // Clearing must remove the chosen storage again.
        act(host, kale, Action.CLEAR_HOME_STORAGE);
        assertFalse(kale.hasHomeStorage());
    }

    @Test
    void homeStorageRefusesFarOrPlainBlocksAndGoHomeNeedsAHome() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // GO_HOME before any home exists is refused with a message.
        assertTrue(act(host, kale, Action.GO_HOME).contains("Kale has no home set yet."));
        act(host, kale, Action.TOGGLE_WANDER);
        act(host, kale, Action.START_HOME_STORAGE_SELECTION);
        // Forty blocks is past the 32-block limit quoted in the refusal text.
        BlockPos far = kale.m_20183_().m_7918_(40, 0, 0);
        host.player().m_284548_().m_46597_(far, Blocks.f_50087_.m_49966_());
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(host.player(), InteractionHand.MAIN_HAND, far));
        // The position one above the companion's feet is clicked as a block with no item
        // inventory.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(host.player(), InteractionHand.MAIN_HAND, kale.m_20183_().m_7494_()));
        assertTrue(host.messages().contains("That storage is too far from Home. Choose one within 32 blocks."));
        assertTrue(host.messages().contains("That block does not expose a compatible item inventory. Try another storage block."));
        // Neither refused click may set a home storage.
        assertFalse(kale.hasHomeStorage());
    }

    @Test
    void sneakRightClickOpensTheInventoryAndShiftClickEquipsArmor() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        // The companion is put one block east of the player so the interaction is within reach.
        kale.m_6021_(host.player().m_20185_() + 1.0D, host.player().m_20186_(), host.player().m_20189_());
        // Hotbar slot 0 holds the chest armour item that the shift-click must move.
        host.player().m_150109_().f_35974_.set(0, new ItemStack(Items.f_42408_));
        // Sneaking makes the right-click open the companion's inventory menu.
        host.player().m_20260_(true);
        host.player().m_36157_(kale, InteractionHand.MAIN_HAND);
        assertTrue(host.player().f_36096_ instanceof CompanionInventoryMenu, String.valueOf(host.player().f_36096_));
        // TOTAL_COMPANION_SLOTS + 27 is the menu slot this test expects to show hotbar slot 0, and
        // a quick move (shift-click) from it must equip the companion's chest slot.
        host.player().f_36096_.m_7648_(host.player(), CompanionInventoryMenu.TOTAL_COMPANION_SLOTS + 27);
        assertTrue(kale.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42408_));
        // The hotbar slot must end empty, so the item was moved, not copied.
        assertTrue(host.player().m_150109_().f_35974_.get(0).m_41619_());
        kale.m_6021_(host.player().m_20185_() + 3.0D, host.player().m_20186_(), host.player().m_20189_());
        // At three blocks the menu must still report itself valid, so any distance check on it
        // allows at least that range.
        assertTrue(host.player().f_36096_.m_6875_(host.player()), "the menu stays open three blocks away");
    }
}
