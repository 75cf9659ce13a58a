// Stand-in for DragonMineZ's MainParticles (the dragonminez particle types the mod spawns).
package com.dragonminez.common.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MainParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "dragonminez");

    public static final RegistryObject<SimpleParticleType> PUNCH_PARTICLE = PARTICLES.register("punch_particle", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> KI_FLASH = PARTICLES.register("ki_flash", () -> new SimpleParticleType(true));

    private MainParticles() {}

    public static void register(IEventBus modBus) { PARTICLES.register(modBus); }
}
