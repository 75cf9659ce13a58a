// Stand-in for Forge's SimpleChannel: messages registered with encoder/decoder/handler; sending encodes into a
// FriendlyByteBuf, decodes a new message from it and runs the handler in the same process.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private static Supplier<ServerPlayer> localPlayer;

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byClass = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();

    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /** Host hook: the single-player's ServerPlayer (sender of client-to-server messages, receiver of PLAYER ones). */
    public static void setLocalPlayer(Supplier<ServerPlayer> player) {
        localPlayer = player;
    }

    /** The hook's player, else the first player of the current server, else null. */
    static ServerPlayer localPlayer() {
        if (localPlayer != null) return localPlayer.get();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_6846_() == null) return null;
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        return players.isEmpty() ? null : players.get(0);
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, messageType, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate message index " + index + " on channel " + name);
        if (byClass.containsKey(messageType)) throw new IllegalArgumentException("Duplicate message type " + messageType.getName() + " on channel " + name);
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, handler, direction);
        byIndex.put(index, codec);
        byClass.put(messageType, codec);
    }

    public <M> void sendToServer(M message) {
        // The handler runs at once, on the caller's thread, before this returns; over Forge's
        // network it runs later, on a network thread.
        deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer());
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer());
        } else if (target.reaches(localPlayer())) {
            // A client-bound message runs at most once, for the single local client, whatever the
            // distributor; Forge sends one copy to each receiving client.
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Codec<M> codec = null;
        for (Class<?> c = message.getClass(); codec == null && c != null; c = c.getSuperclass()) codec = (Codec<M>) byClass.get(c);
        if (codec == null) throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        if (codec.direction().isPresent() && codec.direction().get() != direction) {
            throw new IllegalStateException("Message " + codec.type().getName() + " may only be sent " + codec.direction().get());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(codec.index());
        codec.encoder().accept(message, buf);
        // The index read back selects the codec, so a decoder that reads more or less than its
        // encoder wrote fails here, as it would on a real connection.
        Codec<M> receiving = (Codec<M>) byIndex.get(buf.m_130242_());
        M decoded = receiving.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        receiving.handler().accept(decoded, () -> context);
    }
}
