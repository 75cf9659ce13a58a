// Stand-in for DragonMineZ's GodRitualService (players taking part in DragonMineZ's own god ritual).
package com.dragonminez.server.events.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GodRitualService {
    private static final Set<UUID> PARTICIPANTS = ConcurrentHashMap.newKeySet();

    private GodRitualService() {}

    public static boolean isParticipant(ServerPlayer player) {
        return player != null && PARTICIPANTS.contains(player.m_20148_());
    }

}
