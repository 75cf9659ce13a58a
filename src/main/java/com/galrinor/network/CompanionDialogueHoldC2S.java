/*
 * Keeps a CompanionEntity still on the server while a player holds it in dialogue. A hold packet
 * naming a nearby living companion records a Hold for the sending player, then calls m_26573_ on
 * its m_21573_, sets m_20256_ to Vec3.f_82478_ and sets m_21557_ to true. A release packet
 * restores the flag that was saved. HOLDS keeps at most one Hold per player. The END phase of each
 * player tick repeats those calls and drops the hold once it expires, the companion is gone, or it
 * is out of range; logging out also drops it.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionDialogueHoldC2S {
    /**
     * Keyed by the player's UUID. Holding a different companion first releases the previous one.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private final int entityId;
    private final boolean hold;

    public CompanionDialogueHoldC2S(int entityId, boolean hold) {
        this.entityId = entityId;
        this.hold = hold;
    }

    public static void encode(CompanionDialogueHoldC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.writeBoolean(packet.hold);
    }

    public static CompanionDialogueHoldC2S decode(FriendlyByteBuf buffer) {
        return new CompanionDialogueHoldC2S(buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(CompanionDialogueHoldC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // A release only undoes the hold if the packet's entity id still resolves to the held
            // companion's UUID. A stale release aimed at an older companion leaves a newer hold in
            // place.
            Hold old = HOLDS.get(player.m_20148_());
            if (!packet.hold) {
                if (old != null && matches(player, old, packet.entityId)) release(player, old);
                return;
            }

            Entity entity = player.m_284548_().m_6815_(packet.entityId);
            // The id comes from the client. It must name a living CompanionEntity whose m_20280_
            // value is at most 64 * 64 = 4096, the same bound the tick check uses.
            if (!(entity instanceof CompanionEntity companion) || !companion.m_6084_() || player.m_20280_(companion) > 64.0 * 64.0)
                return;

            if (old != null && !old.entityUuid().equals(companion.m_20148_()))
                release(player, old);

            // When a hold on the same companion is renewed, the first packet's saved flag is kept.
            // Reading m_21525_ again would capture the true set below, and release would never
            // restore the real original.
            boolean originalNoAi = old != null && old.entityUuid().equals(companion.m_20148_())
                    ? old.wasNoAi()
                    : companion.m_21525_();
            // Each hold packet moves expiry 80 past the current m_46467_ value. For example, a
            // packet sent at 1000 gives expiresAt 1080, and the tick releases the hold at 1081 or
            // later unless another hold packet arrives.
            HOLDS.put(player.m_20148_(), new Hold(companion.m_20148_(), originalNoAi,
                    player.m_284548_().m_46467_() + 80L));
            companion.m_21573_().m_26573_();
            companion.m_20256_(Vec3.f_82478_);
            companion.m_21557_(true);
        });
        context.setPacketHandled(true);
    }

    private static boolean matches(ServerPlayer player, Hold hold, int entityId) {
        Entity entity = player.m_284548_().m_6815_(entityId);
        return entity != null && entity.m_20148_().equals(hold.entityUuid());
    }

    private static void release(ServerPlayer player, Hold hold) {
        // The map entry is removed even when the companion can't be found or fails m_6084_, so a
        // vanished companion cannot leave a stuck entry.
        Entity entity = player.m_284548_().m_8791_(hold.entityUuid());
        if (entity instanceof CompanionEntity companion && companion.m_6084_())
            companion.m_21557_(hold.wasNoAi());
        HOLDS.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, in the END phase, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;
        Hold hold = HOLDS.get(player.m_20148_());
        if (hold == null) return;
        Entity entity = player.m_284548_().m_8791_(hold.entityUuid());
        // The expiry test is strictly greater than expiresAt, so the hold still applies on the
        // tick equal to it.
        if (!(entity instanceof CompanionEntity companion) || !companion.m_6084_()
                || player.m_284548_().m_46467_() > hold.expiresAt()
                || player.m_20280_(companion) > 64.0 * 64.0) {
            release(player, hold);
            return;
        }
        companion.m_21573_().m_26573_();
        companion.m_20256_(Vec3.f_82478_);
        // Sets the flag again only if something cleared it during the hold.
        if (!companion.m_21525_()) companion.m_21557_(true);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Hold hold = HOLDS.get(player.m_20148_());
        // Tick handling stops once the player leaves, so without this the companion would keep the
        // flag set to true.
        if (hold != null) release(player, hold);
    }

    /**
     * wasNoAi is the m_21525_ value from before the first hold, and expiresAt is the m_46467_
     * value after which the tick releases the hold.
     */
    private record Hold(UUID entityUuid, boolean wasNoAi, long expiresAt) {
    }
}
