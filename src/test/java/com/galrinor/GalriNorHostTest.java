/*
 * Boots a game host and checks the mod's wiring: the companion entity type registered as
 * galrinor:companion, its configs, the dmzc command family, the HUD overlays and their order, an
 * empty roster, and a companion created through the creator packet that then obeys a chat order.
 */
package com.galrinor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModEntities;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.host.GameHost;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class GalriNorHostTest {

    @Test
    void modLoadsWithItsRegistriesConfigsAndCommands() {
        GameHost host = GameHost.boot();
        // The registry lookup by id must return the very entity type held by ModEntities.
        assertEquals(ModEntities.COMPANION.get(), ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("galrinor", "companion")));
        // Exactly two configs must be registered, so adding or removing one means updating this
        // count.
        assertEquals(2, ModLoadingContext.get().getConfigs().size());
        var root = host.server().m_129892_().m_82094_().getRoot();
        // Each literal is looked up on the server command dispatcher's root node, and the literal
        // itself is the failure message.
        for (String literal : List.of("dmzc", "dmzcpoints", "dmzctrait")) assertNotNull(root.getChild(literal), literal);
    }

    @Test
    void hudOverlaysAreRegisteredOnTheModBus() {
        GameHost.boot();
        RegisterGuiOverlaysEvent event = new RegisterGuiOverlaysEvent("galrinor");
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
        List<String> ids = event.getOverlays().stream().map(overlay -> overlay.id().m_135815_()).toList();
        // The list is compared in order, so the overlays must be registered in exactly this
        // sequence.
        assertEquals(List.of("companion_meditation", "personal_hide_seek", "personal_ki_catch"), ids);
    }

    @Test
    void companionsCommandPrintsTheRoster() {
        GameHost host = GameHost.boot();
        List<String> said = host.command("/dmzc companions");
        // A fresh host has no companions and, by this text, one roster slot.
        assertTrue(said.contains("Companion Roster: 0/1 slots used."), said.toString());
    }

    @Test
    void creatorPacketMakesACompanionThatTheRosterAndChatKnow() {
        GameHost host = GameHost.boot();
        CompanionEntity kale = HostFixtures.createCompanion(host, "Kale", "saiyan", "Calm");
        assertEquals(1, HostFixtures.companions(host).size());
        // The roster command output must now name the new companion.
        assertTrue(host.command("/dmzc companions").stream().anyMatch(line -> line.contains("Kale")));
        host.chat("Kale, stay");
        // One tick lets the server process the chat order before isStaying is read.
        host.tick(1);
        assertTrue(kale.isStaying());
    }
}
