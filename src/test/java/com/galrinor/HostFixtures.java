package com.galrinor;

import com.galrinor.client.settlement.SettlementReviveScreen;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.host.GameHost;

/** What several tests start from: a companion made the way the creator screens make one. */
public final class HostFixtures {
    private HostFixtures() {
    }

    /**
     * Only companions inside the 64.0 reach used here are visible to the tests.
     */
    public static List<CompanionEntity> companions(GameHost host) {
        return host.player().m_284548_().m_45976_(CompanionEntity.class, host.player().m_20191_().m_82400_(64.0D));
    }

    /**
     * Uses the same packet the creator screens send, so server-side validation runs as in play.
     */
    public static CompanionEntity createCompanion(GameHost host, String name, String race, String personality) {
        com.dragonminez.common.stats.character.Character character = new com.dragonminez.common.stats.character.Character();
        character.setRace(race);
        CompanionNetwork.sendCreateCompanion(character, name, personality);
        // One tick lets the server handle the packet and spawn the companion.
        host.tick(1);
        // The first companion with the name wins, so names have to be unique within a test. If
        // none matches, the failure shows the chat so far.
        return companions(host).stream().filter(c -> name.equals(c.getCompanionDisplayName())).findFirst()
                .orElseThrow(() -> new AssertionError("no companion named " + name + " in " + host.messages()));
    }

    /** Presses the revive screen at a point of its 480x320 layout. */
    private static void pressRevive(Screen screen, int mx, int my) {
        // This has to match the revive screen's own layout scale, or the clicks miss. The scale is
        // clamped to [0.30, 1.0]. For example, a 400x300 screen gives min(390/480, 290/320) =
        // 0.8125.
        float scale = Math.max(0.30F, Math.min(1.0F, Math.min((screen.f_96543_ - 10.0F) / 480, (screen.f_96544_ - 10.0F) / 320)));
        // Centres the scaled layout. In the same example the layout is 390x260, so x = 5 and y =
        // 20.
        int x = (screen.f_96543_ - Math.round(480 * scale)) / 2, y = (screen.f_96544_ - Math.round(320 * scale)) / 2;
        // Maps a layout point to screen coordinates and clicks it with button 0.
        screen.m_6375_(x + mx * scale, y + my * scale, 0);
    }

    /** Chooses the first entry of the open revive screen and presses REVIVE SELECTED. */
    public static void chooseFirstAndRevive() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (!(screen instanceof SettlementReviveScreen)) throw new AssertionError("no revive screen open: " + screen);
        // The entry has to be chosen before the revive button is pressed.
        pressRevive(screen, 100, 90);
        pressRevive(screen, 100, 290);
    }
}
