// Stand-in for DragonMineZ's RaceStatsConfig (per-class base stats, stat scaling, TP cost, passive).
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RaceStatsConfig {
    private LinkedHashMap<String, ClassStats> classes = new LinkedHashMap<>();

    public Set<String> getAllClasses() {
        return classes.keySet();
    }

    public ClassStats getClassStats(String characterClass) {
        return characterClass == null ? null : classes.get(characterClass.toLowerCase(Locale.ROOT));
    }

    public static class ClassStats {
        private BaseStats baseStats;
        private StatScaling statScaling;
        private Double tpCostMultiplier;
        private Passive passive;

        public BaseStats getBaseStats() { return baseStats; }
        public StatScaling getStatScaling() { return statScaling; }
        public Double getTpCostMultiplier() { return tpCostMultiplier; }
        public Passive getPassive() { return passive; }
    }

    public static class BaseStats {
        private Integer strength, strikePower, resistance, vitality, kiPower, energy;

        public Integer getStrength() { return strength; }
        public Integer getStrikePower() { return strikePower; }
        public Integer getResistance() { return resistance; }
        public Integer getVitality() { return vitality; }
        public Integer getKiPower() { return kiPower; }
        public Integer getEnergy() { return energy; }
    }

    public static class StatScaling {
        private double strengthScaling, strikePowerScaling, staminaScaling, defenseScaling, vitalityScaling,
                kiPowerScaling, energyScaling;

        public double getStrengthScaling() { return strengthScaling; }
        public double getStrikePowerScaling() { return strikePowerScaling; }
        public double getStaminaScaling() { return staminaScaling; }
        public double getDefenseScaling() { return defenseScaling; }
        public double getVitalityScaling() { return vitalityScaling; }
        public double getKiPowerScaling() { return kiPowerScaling; }
        public double getEnergyScaling() { return energyScaling; }
    }

    public static class Passive {
        private boolean enabled;
        private LinkedHashMap<String, Double> values = new LinkedHashMap<>();

        public boolean isEnabled() { return enabled; }
        public Map<String, Double> getValues() { return values; }
    }
}
