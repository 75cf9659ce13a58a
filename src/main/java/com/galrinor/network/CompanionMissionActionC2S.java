/*
 * Client-to-server request for a mission action, sent as an integer code plus an index; handle
 * maps the code to a call on the encounter or assault manager for the sending player.
 */
package com.galrinor.network;

import com.galrinor.world.encounter.CompanionEncounterManager;
import com.galrinor.world.encounter.RedRibbonAssaultManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class CompanionMissionActionC2S {
    private final int action;
    private final int index;

    public CompanionMissionActionC2S(int action, int index) {
        this.action = action;
        this.index = index;
    }

    public static void encode(CompanionMissionActionC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.action);
        buffer.m_130130_(message.index);
    }

    public static CompanionMissionActionC2S decode(FriendlyByteBuf buffer) {
        return new CompanionMissionActionC2S(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(CompanionMissionActionC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is taken from the context before the work is queued, and the lambda captures
        // it.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender == null) return;
            // Codes 0 to 5 select, in order: send rewards, a manual mission with the false flag,
            // one with the true flag, withdrawing the reward at index, withdrawing all rewards,
            // and beginning the assault. Any other code does nothing.
            switch (message.action) {
                case 0 -> CompanionEncounterManager.sendMissionRewards(sender);
                case 1 -> CompanionEncounterManager.startManualMission(sender, false);
                case 2 -> CompanionEncounterManager.startManualMission(sender, true);
                case 3 -> CompanionEncounterManager.withdrawMissionReward(sender, message.index);
                case 4 -> CompanionEncounterManager.withdrawAllMissionRewards(sender);
                case 5 -> RedRibbonAssaultManager.begin(sender);
                default -> { }
            }
        });
        context.setPacketHandled(true);
    }
}
