// Stand-in for DragonMineZ's SkinGathererProvider (which model family a render logic key draws with).
package com.dragonminez.client.util;

import com.dragonminez.common.config.ConfigManager;

import java.util.Locale;

public final class SkinGathererProvider {
    private SkinGathererProvider() {}

    /** "oozaru", the race id for a race's own model, or "custom" for a form's custom model. */
    public static String modelFamily(String renderLogicKey) {
        String key = renderLogicKey == null ? "" : renderLogicKey.toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return "human";
        if (key.contains("oozaru")) return "oozaru";
        return ConfigManager.getLoadedRaces().contains(key) ? key : "custom";
    }
}
