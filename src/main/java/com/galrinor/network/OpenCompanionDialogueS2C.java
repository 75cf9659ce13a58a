/*
 * Server-to-client order to open CompanionDialogueScreen for an entity, with its name,
 * personality, a settlement-resident flag and a job. The client opens the screen only while its
 * level holds an entity with that id, and passes the fields on unchanged.
 */
package com.galrinor.network;

import com.galrinor.client.dialogue.CompanionDialogueScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class OpenCompanionDialogueS2C {
    private final int entityId;
    private final String name;
    private final String personality;
    private final boolean settlementResident;
    private final String job;

    public OpenCompanionDialogueS2C(int entityId, String name, String personality, boolean settlementResident, String job) {
        this.entityId = entityId;
        // Nulls get defaults ("Companion", "Friendly" and an empty job), so encode always writes
        // strings and the screen never sees null.
        this.name = name == null ? "Companion" : name;
        this.personality = personality == null ? "Friendly" : personality;
        this.settlementResident = settlementResident;
        this.job = job == null ? "" : job;
    }

    public static void encode(OpenCompanionDialogueS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130072_(message.name, 64);
        // The personality cap is 32, while name and job use 64; decode reads the five fields in
        // this order with the same caps.
        buffer.m_130072_(message.personality, 32);
        buffer.writeBoolean(message.settlementResident);
        buffer.m_130072_(message.job, 64);
    }

    public static OpenCompanionDialogueS2C decode(FriendlyByteBuf buffer) {
        return new OpenCompanionDialogueS2C(buffer.m_130242_(), buffer.m_130136_(64), buffer.m_130136_(32),
                buffer.readBoolean(), buffer.m_130136_(64));
    }

    public static void handle(OpenCompanionDialogueS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> openClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void openClient(OpenCompanionDialogueS2C message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Unlike the appearance editor, any kind of entity passes this check; only a missing level
        // or entity stops it.
        if (minecraft.f_91073_ == null || minecraft.f_91073_.m_6815_(message.entityId) == null) {
            return;
        }
        minecraft.m_91152_(new CompanionDialogueScreen(message.entityId, message.name, message.personality,
                message.settlementResident, message.job));
    }
}
