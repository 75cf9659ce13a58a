/*
 * Defines the settlement network channel and its four messages: Open, HomeStatus and Progress
 * carry data from the server to one player's client, and Action carries a short action string from
 * client to server. Each message encodes and decodes its own fields and handles itself by queuing
 * work on the receiving side's main thread. Client-bound handlers reach screens only through
 * ClientBridge, run via DistExecutor on the client, so the screen classes load only on a client.
 * register must run before any send.
 */
package com.galrinor.settlement;

import com.galrinor.client.dialogue.CompanionDialogueScreen;
import com.galrinor.client.settlement.SettlementCreationScreen;
import com.galrinor.client.settlement.SettlementMenuScreen;
import com.galrinor.client.settlement.SettlementNavigationHud;
import com.galrinor.client.settlement.SettlementRelationshipScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@SuppressWarnings("removal")
public final class SettlementNetwork {
    private static final String VERSION = "1";
    /**
     * Both sides must report version "1"; a peer with any other value, or without the channel, is
     * refused.
     */
    private static final SimpleChannel CHANNEL =
            NetworkRegistry.newSimpleChannel(
                    ResourceLocation.fromNamespaceAndPath("galrinor", "settlement"),
                    () -> VERSION, VERSION::equals, VERSION::equals);

    private SettlementNetwork() {
    }

    public static void register() {
        // Ids follow registration order, 0 to 3, so both sides must register the messages in this
        // same order or packets decode as the wrong type.
        int id = 0;
        CHANNEL.registerMessage(id++, Open.class, Open::encode, Open::decode,
                Open::handle);
        CHANNEL.registerMessage(id++, Action.class, Action::encode, Action::decode,
                Action::handle);
        CHANNEL.registerMessage(id++, HomeStatus.class, HomeStatus::encode,
                HomeStatus::decode, HomeStatus::handle);
        CHANNEL.registerMessage(id++, Progress.class, Progress::encode,
                Progress::decode, Progress::handle);
    }

    public static void open(ServerPlayer player, CompoundTag data) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Open(data));
    }

    /**
     * Sent from the client; on the server the string goes to SettlementFoundation.handleAction.
     */
    public static void sendAction(String action) {
        CHANNEL.sendToServer(new Action(action));
    }

    public static void sendHomeStatus(ServerPlayer player, UUID settlement, String status) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new HomeStatus(settlement, status));
    }

    public static void sendProgress(ServerPlayer player, CompoundTag data) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Progress(data));
    }

    /**
     * Holds every reference to client-only screens and HUD classes and is reached only through
     * DistExecutor on the client.
     */
    private static final class ClientBridge {
        private static void progress(CompoundTag data) {
            Minecraft minecraft =
                    Minecraft.m_91087_();
            // Refreshes the relationship screen in place when it is already open and matches the
            // data; otherwise opens a new one, replacing whatever screen is shown.
            if (minecraft.f_91080_ instanceof
                    SettlementRelationshipScreen current
                    && current.matches(data)) current.refresh(data);
            else minecraft.m_91152_(
                    new SettlementRelationshipScreen(
                            data));
        }

        private static void homeStatus(UUID settlement, String status) {
            Screen screen = Minecraft.m_91087_().f_91080_;
            // Status updates are dropped unless the dialogue screen is open.
            if (screen instanceof CompanionDialogueScreen dialogue) {
                dialogue.updateHomeStatus(settlement, status);
            }
        }

        private static void open(CompoundTag data) {
            // The creation flag takes priority, and the navigation HUD is left untouched in that
            // case.
            if (data.m_128471_("CreateSettlement")) {
                Minecraft.m_91087_().m_91152_(new SettlementCreationScreen());
                return;
            }
            // A missing AttackMission reads as an empty tag whose Phase reads as an empty string,
            // so it falls to the branch that clears the HUD.
            CompoundTag mission = data.m_128469_("AttackMission");
            if (mission.m_128461_("Phase").equals("Traveling")
                    && mission.m_128441_("Destination")) {
                BlockPos target = BlockPos.m_122022_(mission.m_128454_("Destination"));
                // Only X and Z of the destination reach the HUD, and any Type other than tower is
                // labelled as an outpost.
                SettlementNavigationHud.setMission(
                        mission.m_128461_("Type").equals("tower")
                                ? "Red Ribbon Tower" : "Illager Outpost",
                        mission.m_128461_("Dimension"), target.m_123341_(),
                        target.m_123343_());
            } else if (mission.m_128456_()) {
                SettlementNavigationHud
                        .clearMission();
            }
            Minecraft.m_91087_().m_91152_(
                    new SettlementMenuScreen(data));
        }
    }

    private record Open(CompoundTag data) {
        private static void encode(Open message, FriendlyByteBuf buffer) {
            // The whole compound tag is written as NBT and read back by decode; Progress uses the
            // same format.
            buffer.m_130079_(message.data);
        }

        private static Open decode(FriendlyByteBuf buffer) {
            return new Open(buffer.m_130260_());
        }

        private static void handle(Open message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // enqueueWork moves the screen change onto the client's main thread, since network
            // handlers run off it.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientBridge.open(message.data)));
            context.setPacketHandled(true);
        }
    }

    private record Action(String action) {
        private static void encode(Action message, FriendlyByteBuf buffer) {
            // The string is limited to 64 characters on write and read, so longer actions are
            // rejected.
            buffer.m_130072_(message.action, 64);
        }

        private static Action decode(FriendlyByteBuf buffer) {
            return new Action(buffer.m_130136_(64));
        }

        private static void handle(Action message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                // Only packets sent by a player have a sender; anything else is ignored.
                if (context.getSender() != null) {
                    SettlementFoundation.handleAction(context.getSender(), message.action);
                }
            });
            context.setPacketHandled(true);
        }
    }

    private record HomeStatus(UUID settlement, String status) {
        private static void encode(HomeStatus message, FriendlyByteBuf buffer) {
            buffer.m_130077_(message.settlement);
            // The status is capped at 128 characters, the same limit decode reads with.
            buffer.m_130072_(message.status, 128);
        }

        private static HomeStatus decode(FriendlyByteBuf buffer) {
            return new HomeStatus(buffer.m_130259_(), buffer.m_130136_(128));
        }

        private static void handle(HomeStatus message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientBridge.homeStatus(message.settlement,
                            message.status)));
            context.setPacketHandled(true);
        }
    }

    private record Progress(CompoundTag data) {
        private static void encode(Progress message, FriendlyByteBuf buffer) {
            buffer.m_130079_(message.data);
        }

        private static Progress decode(FriendlyByteBuf buffer) {
            return new Progress(buffer.m_130260_());
        }

        private static void handle(Progress message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientBridge.progress(message.data)));
            context.setPacketHandled(true);
        }
    }
}
