// Stand-in for DragonMineZ's CombatConfig (stamina use and defense mitigation numbers).
package com.dragonminez.common.config;

public class CombatConfig {
    private double staminaConsumptionRatio;
    private double flatMitigationMaxAbsorbFraction;
    private double defenseReductionScale;
    private Double baseDamageReductionCap;
    private boolean enableAdaptativeDefenseMitigation;
    private double adaptativeMitigationParityRatio;
    private double adaptativeMitigationParityValue;
    private double adaptativeMitigationZeroRatio;
    private double adaptativeDefenseMitigationCap;

    public double getStaminaConsumptionRatio() { return staminaConsumptionRatio; }
    public double getFlatMitigationMaxAbsorbFraction() { return flatMitigationMaxAbsorbFraction; }
    public double getDefenseReductionScale() { return defenseReductionScale; }
    public Double getBaseDamageReductionCap() { return baseDamageReductionCap; }
    public boolean getEnableAdaptativeDefenseMitigation() { return enableAdaptativeDefenseMitigation; }
    public double getAdaptativeMitigationParityRatio() { return adaptativeMitigationParityRatio; }
    public double getAdaptativeMitigationParityValue() { return adaptativeMitigationParityValue; }
    public double getAdaptativeMitigationZeroRatio() { return adaptativeMitigationZeroRatio; }
    public double getAdaptativeDefenseMitigationCap() { return adaptativeDefenseMitigationCap; }
}
