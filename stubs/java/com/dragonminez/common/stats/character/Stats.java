// Stand-in for DragonMineZ's Stats (the six trainable attributes of a player).
package com.dragonminez.common.stats.character;

import net.minecraft.nbt.CompoundTag;

public class Stats {
    private int strength, strikePower, resistance, vitality, kiPower, energy;

    public int getStrength() { return strength; }
    public void setStrength(int v) { strength = Math.max(0, v); }
    public int getStrikePower() { return strikePower; }
    public void setStrikePower(int v) { strikePower = Math.max(0, v); }
    public int getResistance() { return resistance; }
    public void setResistance(int v) { resistance = Math.max(0, v); }
    public int getVitality() { return vitality; }
    public void setVitality(int v) { vitality = Math.max(0, v); }
    public int getKiPower() { return kiPower; }
    public void setKiPower(int v) { kiPower = Math.max(0, v); }
    public int getEnergy() { return energy; }
    public void setEnergy(int v) { energy = Math.max(0, v); }
    public void addEnergy(int v) { setEnergy(energy + v); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("STR", strength);
        t.m_128405_("SKP", strikePower);
        t.m_128405_("RES", resistance);
        t.m_128405_("VIT", vitality);
        t.m_128405_("PWR", kiPower);
        t.m_128405_("ENE", energy);
        return t;
    }

    public void load(CompoundTag t) {
        strength = t.m_128451_("STR");
        strikePower = t.m_128451_("SKP");
        resistance = t.m_128451_("RES");
        vitality = t.m_128451_("VIT");
        kiPower = t.m_128451_("PWR");
        energy = t.m_128451_("ENE");
    }
}
