// Stand-in for Forge's PacketDistributor: who a message goes to. The stand-in host has one client (the local player),
// which tracks every entity; PLAYER reaches it only when the given player is the local one.
package net.minecraftforge.network;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, true);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, false);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, false);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, false);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER, false);

    private final NetworkDirection direction;
    private final boolean singlePlayer;

    private PacketDistributor(NetworkDirection direction, boolean singlePlayer) {
        this.direction = direction;
        this.singlePlayer = singlePlayer;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(direction, singlePlayer ? input.get() : null, singlePlayer);
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, null, false);
    }

    public static class PacketTarget {
        private final NetworkDirection direction;
        private final Object player;
        private final boolean singlePlayer;

        PacketTarget(NetworkDirection direction, Object player, boolean singlePlayer) {
            this.direction = direction;
            this.player = player;
            this.singlePlayer = singlePlayer;
        }

        public NetworkDirection getDirection() { return direction; }

        /** Whether the local client (its player; null when unknown) is among the receivers. */
        public boolean reaches(ServerPlayer localPlayer) {
            return !singlePlayer || localPlayer == null || player == localPlayer;
        }
    }
}
