// Stand-in for DragonMineZ's player skills (levels and which toggled skills are on).
package com.dragonminez.common.stats;

import net.minecraft.nbt.CompoundTag;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Skills {
    private final Map<String, Integer> levels = new LinkedHashMap<>();
    private final Set<String> active = new LinkedHashSet<>();

    private static String key(String skill) { return skill == null ? "" : skill.toLowerCase(Locale.ROOT); }

    public int getSkillLevel(String skill) { return levels.getOrDefault(key(skill), 0); }
    public boolean isSkillActive(String skill) { return active.contains(key(skill)) && getSkillLevel(skill) > 0; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        CompoundTag lv = new CompoundTag();
        levels.forEach(lv::m_128405_);
        t.m_128365_("Levels", lv);
        CompoundTag on = new CompoundTag();
        for (String s : active) on.m_128379_(s, true);
        t.m_128365_("Active", on);
        return t;
    }

    public void load(CompoundTag t) {
        levels.clear();
        active.clear();
        CompoundTag lv = t.m_128469_("Levels");
        for (String s : lv.m_128431_()) levels.put(s, lv.m_128451_(s));
        active.addAll(t.m_128469_("Active").m_128431_());
    }
}
