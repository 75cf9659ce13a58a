/*
 * Carries a server-to-client message for village dialogue: an entity id, a name, a personality, a
 * relationship value and a village name. The client passes them to VillageDialogueScreen. The
 * constructor defaults null strings and clamps relationship, and because decode builds through it,
 * the same rules hold on the receiving end.
 */
package com.galrinor.network;

import com.galrinor.client.dialogue.VillageDialogueScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class OpenVillageDialogueS2C {
    private final int entityId;
    private final String name;
    private final String personality;
    private final int relationship;
    private final String villageName;

    public OpenVillageDialogueS2C(int entityId, String name, String personality, int relationship, String villageName) {
        this.entityId = entityId;
        // Null strings get defaults: "Companion", "Friendly" and "Village". Unlike
        // OpenCompanionMenuS2C, a blank personality is kept as is.
        this.name = name == null ? "Companion" : name;
        this.personality = personality == null ? "Friendly" : personality;
        // relationship is clamped to 0 through 100: 150 becomes 100, -5 becomes 0 and 60 stays 60.
        this.relationship = Math.max(0, Math.min(100, relationship));
        this.villageName = villageName == null ? "Village" : villageName;
    }

    /**
     * The order and the 64, 32 and 64 arguments must match decode exactly.
     */
    public static void encode(OpenVillageDialogueS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130072_(message.name, 64);
        buffer.m_130072_(message.personality, 32);
        buffer.m_130130_(message.relationship);
        buffer.m_130072_(message.villageName, 64);
    }

    public static OpenVillageDialogueS2C decode(FriendlyByteBuf buffer) {
        return new OpenVillageDialogueS2C(
                buffer.m_130242_(),
                buffer.m_130136_(64),
                buffer.m_130136_(32),
                buffer.m_130242_(),
                buffer.m_130136_(64)
        );
    }

    public static void handle(OpenVillageDialogueS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> openClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void openClient(OpenVillageDialogueS2C message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // No screen appears when the first client field is null or its m_6815_ call with entityId
        // returns null. The dialogue therefore needs that entity to be known on the client.
        if (minecraft.f_91073_ == null || minecraft.f_91073_.m_6815_(message.entityId) == null) {
            return;
        }
        minecraft.m_91152_(new VillageDialogueScreen(
                message.entityId,
                message.name,
                message.personality,
                message.relationship,
                message.villageName
        ));
    }
}
