/*
 * Declares a deferred register of particle types under the "galrinor" namespace, holding one
 * simple particle, "ki_training_core"; the entry exists only once PARTICLES is attached to the mod
 * event bus.
 */
package com.galrinor.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CompanionKiOrbParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "galrinor");

    /**
     * Passing false means this particle does not override the client's particle limiter.
     */
    public static final RegistryObject<SimpleParticleType> CORE = PARTICLES.register("ki_training_core",
            () -> new SimpleParticleType(false));

    private CompanionKiOrbParticles() {
    }
}
