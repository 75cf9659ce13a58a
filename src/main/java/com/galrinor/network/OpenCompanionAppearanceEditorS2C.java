/*
 * Server-to-client order to open the appearance editor for a companion, identified by an entity id
 * and a uuid. On the client the id must resolve to a loaded CompanionEntity; its character is
 * copied into a fresh Character through save and load, and the editor screen gets that copy plus
 * the uuid.
 */
package com.galrinor.network;

import com.galrinor.client.CompanionCharacterCustomizationScreen;
import com.galrinor.entity.CompanionEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class OpenCompanionAppearanceEditorS2C {
    private final int entityId;
    private final UUID companionUUID;

    public OpenCompanionAppearanceEditorS2C(int entityId, UUID companionUUID) {
        this.entityId = entityId;
        this.companionUUID = companionUUID;
    }

    public static void encode(OpenCompanionAppearanceEditorS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.companionUUID);
    }

    public static OpenCompanionAppearanceEditorS2C decode(FriendlyByteBuf buffer) {
        return new OpenCompanionAppearanceEditorS2C(buffer.m_130242_(), buffer.m_130259_());
    }

    public static void handle(OpenCompanionAppearanceEditorS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> openClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void openClient(OpenCompanionAppearanceEditorS2C message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // No level, no entity with that id, or an entity that is not a CompanionEntity: the editor
        // is not opened.
        if (minecraft.f_91073_ == null || !(minecraft.f_91073_.m_6815_(message.entityId) instanceof CompanionEntity companion)) {
            return;
        }
        // Edits in the screen act on this fresh object, not on the companion's own character
        // object.
        com.dragonminez.common.stats.character.Character character = new com.dragonminez.common.stats.character.Character();
        character.load(companion.getCompanionCharacter().save());
        minecraft.m_91152_(new CompanionCharacterCustomizationScreen(character, message.companionUUID));
    }
}
