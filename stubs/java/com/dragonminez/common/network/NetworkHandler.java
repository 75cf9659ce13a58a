// Stand-in for DragonMineZ's NetworkHandler (delivers DragonMineZ messages within the one process).
package com.dragonminez.common.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class NetworkHandler {
    /** A message that does its receiving side's work when delivered. */
    public interface Message {
        void handle();
    }

    private NetworkHandler() {}

    public static <M> void sendToPlayer(M message, ServerPlayer player) { deliver(message); }

    public static <M> void sendToTrackingEntityAndSelf(M message, Entity entity) { deliver(message); }

    public static <M> void sendToServer(M message) { deliver(message); }

    private static void deliver(Object message) {
        if (message instanceof Message m) m.handle();
    }
}
