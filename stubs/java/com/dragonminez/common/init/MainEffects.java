// Stand-in for DragonMineZ's MainEffects (the ki-charge and transformed status effects).
package com.dragonminez.common.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MainEffects {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "dragonminez");

    public static final RegistryObject<MobEffect> KICHARGE = EFFECTS.register("kicharge", () -> new DmzEffect(MobEffectCategory.BENEFICIAL, 0x7AD7FF));
    public static final RegistryObject<MobEffect> TRANSFORMED = EFFECTS.register("transformed", () -> new DmzEffect(MobEffectCategory.BENEFICIAL, 0xFFD83A));

    private MainEffects() {}

    public static void register(IEventBus modBus) { EFFECTS.register(modBus); }

    /** A marker effect: it does nothing per tick, it only shows the state. */
    static final class DmzEffect extends MobEffect {
        DmzEffect(MobEffectCategory category, int color) { super(category, color); }
    }
}
