// Stand-in for DragonMineZ's GeneralServerConfig (gameplay, dynamic growth, mutant and god ritual settings).
package com.dragonminez.common.config;

public class GeneralServerConfig {
    private GameplayConfig gameplay;
    private DynamicGrowthConfig dynamicGrowth;
    private MutantConfig mutant;
    private GodRitualConfig godRitual;

    public GameplayConfig getGameplay() { return gameplay; }
    public DynamicGrowthConfig getDynamicGrowth() { return dynamicGrowth; }
    public MutantConfig getMutant() { return mutant; }
    public GodRitualConfig getGodRitual() { return godRitual; }

    public static class GameplayConfig {
        private int maxValue;
        private boolean maxLevelValueInsteadOfStats;
        private int passiveTpGain;
        private int tpPerHit;
        private double tpHealthRatio;
        private double globalTpCostMultiplier;
        private int minTPCost;
        private int maxTPDiscount;
        private double tpGainMultiplier = 1.0;

        public int getMaxValue() { return maxValue; }
        public boolean getMaxLevelValueInsteadOfStats() { return maxLevelValueInsteadOfStats; }
        public int getPassiveTpGain() { return passiveTpGain; }
        public int getTpPerHit() { return tpPerHit; }
        public double getTpHealthRatio() { return tpHealthRatio; }
        public double getGlobalTpCostMultiplier() { return globalTpCostMultiplier; }
        public int getMinTPCost() { return minTPCost; }
        public int getMaxTPDiscount() { return maxTPDiscount; }
        public double getTpGainMultiplier() { return tpGainMultiplier; }
    }

    public static class DynamicGrowthConfig {
        private boolean enabled;
        private boolean manualTpPurchasesEnabled;
        private double attributeTpCostMultiplier;
        private double naturalCombatTpMultiplier;

        public boolean isEnabled() { return enabled; }
        public boolean isManualTpPurchasesEnabled() { return manualTpPurchasesEnabled; }
        public double getAttributeTpCostMultiplier() { return attributeTpCostMultiplier; }
        public double getNaturalCombatTpMultiplier() { return naturalCombatTpMultiplier; }
    }

    public static class MutantConfig {
        private String legendaryGroupName;

        public String getLegendaryGroupName() { return legendaryGroupName; }
    }

    public static class GodRitualConfig {
        private boolean enabled;
        private String groupName;
        private String formName;
        private double ringRadius;
        private int channelTicks;
        private int liftTicks;
        private int glowInTicks;
        private double liftHeight;
        private int durationTicks;
        private int requiredParticipants;

        public boolean getEnabled() { return enabled; }
        public String getGroupName() { return groupName; }
        public String getFormName() { return formName; }
        public double getRingRadius() { return ringRadius; }
        public int getChannelTicks() { return channelTicks; }
        public int getLiftTicks() { return liftTicks; }
        public int getGlowInTicks() { return glowInTicks; }
        public double getLiftHeight() { return liftHeight; }
        public int getDurationTicks() { return durationTicks; }
    }
}
