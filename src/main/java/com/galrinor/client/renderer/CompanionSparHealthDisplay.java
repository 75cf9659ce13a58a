/*
 * Holds per-entity-id spar health values for the name-tag bar. update stores or drops a value, and
 * get returns it until 40 past the m_46467_ value read at update, removing stale entries as it
 * looks them up.
 */
package com.galrinor.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class CompanionSparHealthDisplay {
    /**
     * Keyed by entity id; entries leave only through update with visible false or through get.
     */
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();

    private CompanionSparHealthDisplay() {
    }

    public static void update(int entityId, boolean visible, float health) {
        Minecraft mc = Minecraft.m_91087_();
        if (!visible || mc.f_91073_ == null) {
            ENTRIES.remove(entityId);
            return;
        }
        // Expiry is 40 past mc.f_91073_.m_46467_(), and a later update for the same id replaces
        // the old entry.
        ENTRIES.put(entityId, new Entry(health, mc.f_91073_.m_46467_() + 40L));
    }

    public static Float get(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        Entry entry = ENTRIES.get(entityId);
        // The entry stays valid up to and including the value equal to expiresAt; once past it, or
        // when mc.f_91073_ is null, the entry is removed and null is returned.
        if (entry == null || mc.f_91073_ == null || entry.expiresAt() < mc.f_91073_.m_46467_()) {
            ENTRIES.remove(entityId);
            return null;
        }
        return entry.health();
    }

    private record Entry(float health, long expiresAt) {
    }
}
