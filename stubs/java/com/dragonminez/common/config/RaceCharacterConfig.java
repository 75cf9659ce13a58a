// Stand-in for DragonMineZ's RaceCharacterConfig (a race's default look and character options).
package com.dragonminez.common.config;

import java.util.List;
import java.util.Map;

public class RaceCharacterConfig {
    private boolean hasGender;
    private boolean hasSaiyanTail;
    private boolean hasHair;
    private String defaultBodyColor;
    private String defaultBodyColor2;
    private String defaultBodyColor3;
    private Integer defaultBodyType;
    private int defaultHairType;
    private String defaultHairColor;
    private int defaultEyesType;
    private String defaultEye1Color;
    private String defaultEye2Color;
    private int defaultNoseType;
    private int defaultMouthType;
    private int defaultTattooType;
    private String defaultAuraColor;
    private String auraType;
    private String[] headBones;
    private int[] slimBodyTypes;
    private Map<String, List<Integer>> formSkillTpCosts;

    public boolean getHasGender() { return hasGender; }
    public boolean getHasHair() { return hasHair; }
    public String getDefaultBodyColor() { return defaultBodyColor; }
    public String getDefaultBodyColor2() { return defaultBodyColor2; }
    public String getDefaultBodyColor3() { return defaultBodyColor3; }
    public Integer getDefaultBodyType() { return defaultBodyType; }
    public int getDefaultHairType() { return defaultHairType; }
    public String getDefaultHairColor() { return defaultHairColor; }
    public int getDefaultEyesType() { return defaultEyesType; }
    public String getDefaultEye1Color() { return defaultEye1Color; }
    public String getDefaultEye2Color() { return defaultEye2Color; }
    public int getDefaultNoseType() { return defaultNoseType; }
    public int getDefaultMouthType() { return defaultMouthType; }
    public int getDefaultTattooType() { return defaultTattooType; }
    public String getDefaultAuraColor() { return defaultAuraColor; }
    public String getAuraType() { return auraType; }
    public String[] getHeadBones() { return headBones; }

    public boolean isSlimBodyType(int bodyType) {
        if (slimBodyTypes == null) return false;
        for (int t : slimBodyTypes) if (t == bodyType) return true;
        return false;
    }

    /** TP cost of each level of a form skill (index 0 = level 1); null when the race has none. */
    public List<Integer> getFormSkillTpCosts(String skill) {
        return formSkillTpCosts == null || skill == null ? null : formSkillTpCosts.get(skill);
    }
}
