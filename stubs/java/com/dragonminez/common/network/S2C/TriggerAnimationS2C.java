// Stand-in for DragonMineZ's TriggerAnimationS2C (tells clients to play or stop a player animation).
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.network.NetworkHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TriggerAnimationS2C implements NetworkHandler.Message {
    public enum AnimationType { KI_ANIMATION, KI_ANIMATION_STOP }

    /** The animation each player currently plays on the client (rendering itself is plain). */
    private static final Map<UUID, String> PLAYING = new ConcurrentHashMap<>();

    private final UUID playerId;
    private final AnimationType type;
    private final int variant;
    private final int targetId;
    private final String animation;

    public TriggerAnimationS2C(UUID playerId, AnimationType type, int variant, int targetId, String animation) {
        this.playerId = playerId;
        this.type = type;
        this.variant = variant;
        this.targetId = targetId;
        this.animation = animation;
    }

    @Override
    public void handle() {
        if (type == AnimationType.KI_ANIMATION_STOP) PLAYING.remove(playerId);
        else PLAYING.put(playerId, animation == null ? "" : animation);
    }

}
