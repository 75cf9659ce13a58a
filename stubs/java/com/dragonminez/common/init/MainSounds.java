// Stand-in for DragonMineZ's MainSounds (the dragonminez sound events the mod plays).
package com.dragonminez.common.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MainSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "dragonminez");

    public static final RegistryObject<SoundEvent> KI_CHARGE_LOOP = sound("ki_charge_loop");
    public static final RegistryObject<SoundEvent> KI_SPARKS = sound("ki_sparks");
    public static final RegistryObject<SoundEvent> KI_EXPLOSION_CHARGE = sound("ki_explosion_charge");
    public static final RegistryObject<SoundEvent> TRANSFORM_ON = sound("transform_on");
    public static final RegistryObject<SoundEvent> AURA_START = sound("aura_start");
    public static final RegistryObject<SoundEvent> FUSION = sound("fusion");
    public static final RegistryObject<SoundEvent> TP_SHORT = sound("tp_short");
    public static final RegistryObject<SoundEvent> KIBLAST_ATTACK = sound("kiblast_attack");
    public static final RegistryObject<SoundEvent> GOLPE1 = sound("punch1");
    public static final RegistryObject<SoundEvent> GOLPE2 = sound("punch2");
    public static final RegistryObject<SoundEvent> GOLPE3 = sound("punch3");
    public static final RegistryObject<SoundEvent> GOLPE4 = sound("punch4");
    public static final RegistryObject<SoundEvent> GOLPE5 = sound("punch5");
    public static final RegistryObject<SoundEvent> GOLPE6 = sound("punch6");

    private MainSounds() {}

    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", name)));
    }

    public static void register(IEventBus modBus) { SOUNDS.register(modBus); }
}
