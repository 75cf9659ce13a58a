// Stand-in for DragonMineZ's GodRitualHelper (the god ritual's settings and who can take part).
package com.dragonminez.common.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

public final class GodRitualHelper {
    private GodRitualHelper() {}

    public static GeneralServerConfig.GodRitualConfig config() {
        GeneralServerConfig server = ConfigManager.getServerConfig();
        return server == null ? null : server.getGodRitual();
    }

    /** The form the ritual grants (looked up among the saiyan forms). */
    public static FormConfig.FormData formData() {
        GeneralServerConfig.GodRitualConfig cfg = config();
        if (cfg == null) return null;
        FormConfig group = ConfigManager.getFormGroup("saiyan", cfg.getGroupName());
        return group == null ? null : group.getForm(cfg.getFormName());
    }

    public static boolean isSaiyan(StatsData data) {
        return data != null && "saiyan".equalsIgnoreCase(data.getCharacter().getRaceName());
    }

    public static boolean isActiveForm(StatsData data) {
        GeneralServerConfig.GodRitualConfig cfg = config();
        if (data == null || cfg == null) return false;
        Character c = data.getCharacter();
        return c.hasActiveForm() && cfg.getGroupName().equalsIgnoreCase(c.getActiveFormGroup())
                && cfg.getFormName().equalsIgnoreCase(c.getActiveForm());
    }
}
