// Stand-in for DragonMineZ's FormConfig (one group of transformations and its forms).
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormConfig {
    private String groupName;
    private String formType;
    private LinkedHashMap<String, FormData> forms = new LinkedHashMap<>();

    public String getGroupName() { return groupName; }
    void setGroupName(String groupName) { this.groupName = groupName; }
    public String getFormType() { return formType; }
    public Map<String, FormData> getForms() { return forms; }
    public FormData getForm(String name) { return name == null ? null : forms.get(name); }

    public static class FormData {
        private String name;
        private Integer unlockOnSkillLevel;
        private Double unlockOnMastery;
        private String formRequisite;
        private String formRequisiteType;
        private Double maxMastery;
        private double strMultiplier = 1, skpMultiplier = 1, defMultiplier = 1, pwrMultiplier = 1, vitMultiplier = 1,
                eneMultiplier = 1, stmMultiplier = 1, staminaDrainMultiplier = 1, maxStatsMultiplier = 1;
        private double passiveMasteryEveryFiveSeconds;
        private Boolean hasLightnings;
        private String lightningColor;
        private String auraColor;
        private String customModel;
        private Float[] modelScaling;
        private OutlineShaderConfig outlineShader;

        public String getName() { return name; }
        public Integer getUnlockOnSkillLevel() { return unlockOnSkillLevel; }
        public Double getUnlockOnMastery() { return unlockOnMastery; }
        public String getFormRequisite() { return formRequisite; }
        public String getFormRequisiteType() { return formRequisiteType; }
        public Double getMaxMastery() { return maxMastery; }
        public double getStrMultiplier() { return strMultiplier; }
        public double getSkpMultiplier() { return skpMultiplier; }
        public double getDefMultiplier() { return defMultiplier; }
        public double getPwrMultiplier() { return pwrMultiplier; }
        public double getVitMultiplier() { return vitMultiplier; }
        public double getEneMultiplier() { return eneMultiplier; }
        public double getStmMultiplier() { return stmMultiplier; }
        public double getStaminaDrainMultiplier() { return staminaDrainMultiplier; }
        public double getMaxStatsMultiplier() { return maxStatsMultiplier; }
        public double getPassiveMasteryEveryFiveSeconds() { return passiveMasteryEveryFiveSeconds; }
        public Boolean getHasLightnings() { return hasLightnings; }
        public String getLightningColor() { return lightningColor; }
        public String getAuraColor() { return auraColor; }
        public String getCustomModel() { return customModel; }
        public Float[] getModelScaling() { return modelScaling; }
        public OutlineShaderConfig getOutlineShader() { return outlineShader; }

        public static class OutlineShaderConfig {
            private boolean enabled;
            private String primaryColor;
            private float outlineThickness;

            public boolean isEnabled() { return enabled; }
            public String getPrimaryColor() { return primaryColor; }
            public float getOutlineThickness() { return outlineThickness; }
        }
    }
}
