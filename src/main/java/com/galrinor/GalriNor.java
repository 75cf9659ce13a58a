/*
 * Sets up the mod on load. The constructor takes the mod event bus and does its work in this
 * order: it registers the entity, particle, item and menu registries, hooks two lifecycle
 * listeners, registers two server configs, then registers the four network channels. The listeners
 * run later. Attribute creation attaches the companion's attributes to its entity type. Common
 * setup installs the forced-chunk validation callback.
 */
package com.galrinor;

import com.galrinor.config.VillageCompanionConfig;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.faction.FactionGenerationConfig;
import com.galrinor.faction.FactionMenuNetwork;
import com.galrinor.family.PersonalFamilyNetwork;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.registry.CompanionKiOrbParticles;
import com.galrinor.registry.ModEntities;
import com.galrinor.registry.ModMenus;
import com.galrinor.settlement.SettlementFoundation;
import com.galrinor.settlement.SettlementNetwork;
import com.galrinor.world.PersonalCompanionChunkLoader;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("galrinor")
public class GalriNor {

    public static final String MOD_ID = "galrinor";

    public GalriNor() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Deferred registers must be attached to the mod bus during construction; attaching them
        // later would miss the registry events they depend on.
        ModEntities.register(modBus);
        CompanionKiOrbParticles.PARTICLES.register(modBus);
        SettlementFoundation.ITEMS.register(modBus);
        ModMenus.register(modBus);

        // Both method references are bound to this instance and listen on the mod bus, not the
        // Forge bus.
        modBus.addListener(this::registerEntityAttributes);
        modBus.addListener(this::onCommonSetup);

        // Village companion config — server-side
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER, VillageCompanionConfig.SPEC);

        // Faction generation config — server-side, own file
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER,
                FactionGenerationConfig.SPEC,
                "galrinor-factions-server.toml");

        // Companion networking
        CompanionNetwork.register();

        // Settlement networking
        SettlementNetwork.register();

        // Faction menu networking
        FactionMenuNetwork.register();

        // Personal family networking
        PersonalFamilyNetwork.register();
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the registration on the main thread after parallel setup. The callback
        // lets PersonalCompanionChunkLoader check this mod's saved forced-chunk tickets when a
        // world loads.
        event.enqueueWork(() -> ForgeChunkManager.setForcedChunkLoadingCallback(
                GalriNor.MOD_ID,
                PersonalCompanionChunkLoader::validateTickets
        ));
    }

    private void registerEntityAttributes(EntityAttributeCreationEvent event) {
        // createAttributes returns a builder that m_22265_ finishes. COMPANION.get() is valid here
        // because registration has already happened by the time this event fires.
        event.put(ModEntities.COMPANION.get(), CompanionEntity.createAttributes().m_22265_());
    }
}
