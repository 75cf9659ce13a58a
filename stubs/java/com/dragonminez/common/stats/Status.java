// Stand-in for DragonMineZ's player status flags (character created, fused, knocked down, ki charge, aura, god ritual).
package com.dragonminez.common.stats;

import net.minecraft.nbt.CompoundTag;

public class Status {
    private boolean hasCreatedCharacter, fused, knockedDown, chargingKi, auraActive;
    private int godRitualTicks;
    private long godRitualGlowStart;

    public boolean isHasCreatedCharacter() { return hasCreatedCharacter; }
    public void setHasCreatedCharacter(boolean v) { hasCreatedCharacter = v; }
    public boolean isFused() { return fused; }
    public boolean isKnockedDown() { return knockedDown; }
    public boolean isChargingKi() { return chargingKi; }
    public void setChargingKi(boolean v) { chargingKi = v; }
    public boolean isAuraActive() { return auraActive; }
    public void setAuraActive(boolean v) { auraActive = v; }
    public int getGodRitualTicks() { return godRitualTicks; }
    public void setGodRitualTicks(int v) { godRitualTicks = Math.max(0, v); }
    public void setGodRitualGlowStart(long v) { godRitualGlowStart = v; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128379_("CreatedCharacter", hasCreatedCharacter);
        t.m_128379_("Fused", fused);
        t.m_128379_("KnockedDown", knockedDown);
        t.m_128379_("ChargingKi", chargingKi);
        t.m_128379_("AuraActive", auraActive);
        t.m_128405_("GodRitualTicks", godRitualTicks);
        t.m_128356_("GodRitualGlowStart", godRitualGlowStart);
        return t;
    }

    public void load(CompoundTag t) {
        hasCreatedCharacter = t.m_128471_("CreatedCharacter");
        fused = t.m_128471_("Fused");
        knockedDown = t.m_128471_("KnockedDown");
        chargingKi = t.m_128471_("ChargingKi");
        auraActive = t.m_128471_("AuraActive");
        godRitualTicks = t.m_128451_("GodRitualTicks");
        godRitualGlowStart = t.m_128454_("GodRitualGlowStart");
    }
}
