// Stand-in for DragonMineZ's PredefinedTechniques (the built-in ki techniques by id, from the stand-in's data file).
package com.dragonminez.common.stats.techniques;

import com.dragonminez.common.config.ConfigManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PredefinedTechniques {
    public static final Map<String, KiAttackData> REGISTRY = Collections.unmodifiableMap(new LinkedHashMap<>(ConfigManager.getTechniques()));

    private PredefinedTechniques() {}
}
