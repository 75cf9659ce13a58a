/*
 * Tracks a companion's current energy and stamina. The maxima are read fresh from the companion's
 * stats on every call. Every change goes through the setters, which clamp the value to the range
 * from 0 to the maximum and round it to a quarter. save and load store the two values under fixed
 * keys, and load clamps them again against the current maxima.
 */
package com.galrinor.entity;

import net.minecraft.nbt.CompoundTag;

public class CompanionResources {

    private static final String TAG_CURRENT_ENERGY = "CurrentEnergy";
    private static final String TAG_CURRENT_STAMINA = "CurrentStamina";

    private final CompanionEntity companion;
    private float currentEnergy;
    private float currentStamina;

    public CompanionResources(CompanionEntity companion) {
        this.companion = companion;
        this.currentEnergy = 0.0F;
        this.currentStamina = 0.0F;
    }


    /**
     * Snaps the value to the nearest multiple of 0.25. For example, 10.37 becomes 41.48 when
     * multiplied by 4, rounds to 41, and ends as 10.25.
     */
    private static float roundToQuarter(float value) {
        return Math.round(value * 4.0F) / 4.0F;
    }


    public float getCurrentEnergy() {
        return currentEnergy;
    }

    public float getCurrentStamina() {
        return currentStamina;
    }

    public float getMaxEnergy() {
        double maxEnergy = companion.getCompanionStats().getMaxEnergy(companion.getCompanionCharacter());
        // A maximum that is NaN, infinite, zero or negative becomes 0, so the setter then forces
        // the current value to 0. Large finite values are capped at Float.MAX_VALUE.
        if (!Double.isFinite(maxEnergy) || maxEnergy <= 0.0D) {
            return 0.0F;
        }
        return (float) Math.min(Float.MAX_VALUE, maxEnergy);
    }

    public float getMaxStamina() {
        double maxStamina = companion.getCompanionStats().getMaxStamina(companion.getCompanionCharacter());
        if (!Double.isFinite(maxStamina) || maxStamina <= 0.0D) {
            return 0.0F;
        }
        return (float) Math.min(Float.MAX_VALUE, maxStamina);
    }


    public void setCurrentEnergy(float value) {
        float max = getMaxEnergy();
        // The floor is applied before the cap, so when the maximum is 0 the result is 0 whatever
        // value is passed in.
        currentEnergy = roundToQuarter(Math.min(Math.max(0f, value), max));
    }

    /**
     * Has no guard on the sign, so a negative amount lowers energy and is still clamped at 0.
     */
    public void addEnergy(float amount) {
        setCurrentEnergy(currentEnergy + amount);
    }

    public void removeEnergy(float amount) {
        if (amount <= 0) return;
        setCurrentEnergy(currentEnergy - amount);
    }

    public boolean hasEnergy(float cost) {
        return cost <= 0 || currentEnergy >= cost;
    }

    /**
     * A cost of zero or less succeeds without changing energy. Otherwise energy is taken only when
     * the full cost is available, so a failed attempt takes nothing.
     */
    public boolean tryConsumeEnergy(float cost) {
        if (cost <= 0) return true;
        if (!hasEnergy(cost)) return false;
        removeEnergy(cost);
        return true;
    }


    public void setCurrentStamina(float value) {
        float max = getMaxStamina();
        currentStamina = roundToQuarter(Math.min(Math.max(0f, value), max));
    }

    public void addStamina(float amount) {
        setCurrentStamina(currentStamina + amount);
    }

    public void removeStamina(float amount) {
        if (amount <= 0) return;
        setCurrentStamina(currentStamina - amount);
    }

    public boolean hasStamina(float cost) {
        return cost <= 0 || currentStamina >= cost;
    }

    public boolean tryConsumeStamina(float cost) {
        if (cost <= 0) return true;
        if (!hasStamina(cost)) return false;
        removeStamina(cost);
        return true;
    }


    /**
     * Re-applies the setters so that stored values shrink to fit after the stats lower a maximum.
     */
    public void clampToMaximums() {
        setCurrentEnergy(currentEnergy);
        setCurrentStamina(currentStamina);
    }

    public void fillEnergy() {
        setCurrentEnergy(getMaxEnergy());
    }

    public void fillStamina() {
        setCurrentStamina(getMaxStamina());
    }


    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_(TAG_CURRENT_ENERGY, currentEnergy);
        tag.m_128350_(TAG_CURRENT_STAMINA, currentStamina);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag == null) return;
        // Negative stored values are floored at 0 first, and clampToMaximums then cuts any value
        // above the maximum the stats give at load time.
        currentEnergy  = Math.max(0f, tag.m_128457_(TAG_CURRENT_ENERGY));
        currentStamina = Math.max(0f, tag.m_128457_(TAG_CURRENT_STAMINA));
        clampToMaximums();
    }
}
