/*
 * Registers the sprite-set provider for the companion ki orb core particle on the client, when the
 * mod event bus fires its particle provider registration event.
 */
package com.galrinor.client.particle;

import com.galrinor.registry.CompanionKiOrbParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CompanionKiOrbClientEvents {
    private CompanionKiOrbClientEvents() {
    }

    @SubscribeEvent
    public static void register(RegisterParticleProvidersEvent event) {
        // The registry entry is cast to a raw ParticleType so it can be handed to
        // registerSpriteSet together with the provider constructor.
        event.registerSpriteSet((ParticleType) CompanionKiOrbParticles.CORE.get(), CompanionKiOrbParticle.Provider::new);
    }
}
