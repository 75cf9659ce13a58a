// Stand-in for DragonMineZ's FormMasteries (mastery value per form group and form).
package com.dragonminez.common.stats.extras;

import net.minecraft.nbt.CompoundTag;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormMasteries {
    private final Map<String, Map<String, Double>> masteries = new LinkedHashMap<>();

    public double getMastery(String group, String form) {
        Map<String, Double> forms = masteries.get(group);
        Double value = forms == null ? null : forms.get(form);
        return value == null ? 0.0 : value;
    }

    public void setMastery(String group, String form, double value, double max) {
        double clamped = Math.max(0.0, max > 0 ? Math.min(value, max) : value);
        masteries.computeIfAbsent(group, g -> new LinkedHashMap<>()).put(form, clamped);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        masteries.forEach((group, forms) -> {
            CompoundTag g = new CompoundTag();
            forms.forEach(g::m_128347_);
            tag.m_128365_(group, g);
        });
        return tag;
    }

    public void load(CompoundTag tag) {
        masteries.clear();
        for (String group : tag.m_128431_()) {
            CompoundTag g = tag.m_128469_(group);
            for (String form : g.m_128431_()) masteries.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(form, g.m_128459_(form));
        }
    }
}
