// Stand-in for Minecraft's DamageTypes (keys of the vanilla damage kinds the mod names).
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("damage_type"));
    ResourceKey<DamageType> f_268671_ = key("fall");
    ResourceKey<DamageType> f_268724_ = key("fell_out_of_world");
    ResourceKey<DamageType> f_286973_ = key("outside_border");
    ResourceKey<DamageType> f_268441_ = key("starve");
    ResourceKey<DamageType> f_268493_ = key("wither");
    ResourceKey<DamageType> f_268641_ = key("lava");
    ResourceKey<DamageType> f_268722_ = key("drown");
    ResourceKey<DamageType> f_268482_ = key("hot_floor");
    ResourceKey<DamageType> f_268526_ = key("falling_block");
    ResourceKey<DamageType> f_268650_ = key("cactus");
    ResourceKey<DamageType> f_268515_ = key("magic");
    ResourceKey<DamageType> f_268530_ = key("stalagmite");
    ResourceKey<DamageType> f_268433_ = key("generic");
    ResourceKey<DamageType> f_268464_ = key("mob_attack");
    ResourceKey<DamageType> f_268566_ = key("player_attack");

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name)); }
}
