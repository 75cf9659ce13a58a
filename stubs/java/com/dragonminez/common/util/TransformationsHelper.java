// Stand-in for DragonMineZ's TransformationsHelper (form type → skill, and the forms a player has unlocked).
package com.dragonminez.common.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TransformationsHelper {
    private TransformationsHelper() {}

    /** The skill whose level unlocks the forms of a form type. */
    public static String getSkillNameForType(String formType) {
        String type = formType == null ? "" : formType.toLowerCase(Locale.ROOT);
        return switch (type) {
            case "super" -> "superform";
            case "legendary" -> "legendaryforms";
            case "god" -> "godform";
            case "android" -> "androidforms";
            case "kaioken" -> "kaioken";
            default -> type.isEmpty() ? "" : type + "form";
        };
    }

    /** Forms of the group whose required skill level the player's skill has reached. */
    public static List<FormConfig.FormData> getUnlockedForms(StatsData data, String race, String group) {
        List<FormConfig.FormData> result = new ArrayList<>();
        FormConfig cfg = ConfigManager.getFormGroup(race, group);
        if (data == null || cfg == null) return result;
        int level = data.getSkills().getSkillLevel(getSkillNameForType(cfg.getFormType()));
        for (FormConfig.FormData form : cfg.getForms().values()) {
            Integer required = form.getUnlockOnSkillLevel();
            if ((required == null ? 0 : required) <= level) result.add(form);
        }
        return result;
    }
}
