// Stand-in for DragonMineZ's player resources (training points, action charge, current ki and stamina).
package com.dragonminez.common.stats;

import com.dragonminez.common.events.DMZEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

public class Resources {
    private final StatsData owner;
    private float trainingPoints;
    private int actionCharge;
    private int currentEnergy;
    private int currentStamina;

    Resources(StatsData owner) { this.owner = owner; }

    public float getTrainingPoints() { return trainingPoints; }
    public void setTrainingPoints(float tp) { trainingPoints = Math.max(0F, tp); }

    /** Adds TP; a gain is announced on the Forge bus as a TPGainEvent (listeners may change the amount). */
    public void addTrainingPoints(int amount) {
        if (amount <= 0) {
            setTrainingPoints(trainingPoints + amount);
            return;
        }
        Player player = owner.getPlayer();
        if (player != null) {
            DMZEvent.TPGainEvent event = new DMZEvent.TPGainEvent(player, amount);
            if (MinecraftForge.EVENT_BUS.post(event)) return;
            amount = event.getTpGain();
        }
        trainingPoints += Math.max(0, amount);
    }

    public void setActionCharge(int v) { actionCharge = Math.max(0, Math.min(100, v)); }
    public int getCurrentEnergy() { return currentEnergy; }
    public void setCurrentEnergy(int v) { currentEnergy = Math.max(0, Math.min(owner.getMaxEnergy(), v)); }
    public int getCurrentStamina() { return currentStamina; }
    public void setCurrentStamina(int v) { currentStamina = Math.max(0, Math.min(owner.getMaxStamina(), v)); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128350_("TP", trainingPoints);
        t.m_128405_("ActionCharge", actionCharge);
        t.m_128405_("Energy", currentEnergy);
        t.m_128405_("Stamina", currentStamina);
        return t;
    }

    public void load(CompoundTag t) {
        trainingPoints = t.m_128457_("TP");
        actionCharge = t.m_128451_("ActionCharge");
        currentEnergy = t.m_128451_("Energy");
        currentStamina = t.m_128451_("Stamina");
    }
}
