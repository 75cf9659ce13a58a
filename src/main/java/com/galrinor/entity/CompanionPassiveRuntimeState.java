/*
 * Holds per-companion combat counters and expiry ticks in a static concurrent map keyed by
 * companion UUID; get creates an entry on first use, while peek only reads one and returns null
 * for a null id or a missing entry.
 */
package com.galrinor.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CompanionPassiveRuntimeState {
    private static final Map<UUID, CompanionPassiveRuntimeState> STATES = new ConcurrentHashMap<>();

    int unversedMeleeCharges;
    int unversedMeleeHits;
    long unversedExpireTick;
    boolean unversedNextKi;
    int warriorComboProgress;
    long warriorComboExpireTick;
    int warriorStacks;
    long warriorStacksExpireTick;

    private CompanionPassiveRuntimeState() {}

    static CompanionPassiveRuntimeState peek(UUID companionUUID) {
        return companionUUID == null ? null : STATES.get(companionUUID);
    }

    static CompanionPassiveRuntimeState get(UUID companionUUID) {
        // The id must be non-null here, because ConcurrentHashMap rejects null keys.
        return STATES.computeIfAbsent(companionUUID, id -> new CompanionPassiveRuntimeState());
    }

    static void clear(UUID companionUUID) {
        if (companionUUID != null) STATES.remove(companionUUID);
    }
}
