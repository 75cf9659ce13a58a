/*
 * Carries a server-to-client snapshot of a companion's identity, display name and three NBT tags,
 * plus an openScreen flag. The client applies the tags to the matching local CompanionEntity. Only
 * when openScreen is set does it then show CompanionCharacterScreen, and it skips this when a
 * screen for the same UUID is already current. With openScreen false the message only refreshes
 * the entity's data, and a failed match is dropped silently.
 */
package com.galrinor.network;

import com.galrinor.client.CompanionCharacterScreen;
import com.galrinor.entity.CompanionEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class OpenCompanionStatsS2C {

    /**
     * The entity id finds the entity on the client, and the UUID confirms that it is this
     * companion.
     */
    private final UUID companionUUID;
    private final int companionEntityId;
    private final String companionName;
    private final CompoundTag characterTag;
    private final CompoundTag statsTag;
    private final CompoundTag resourcesTag;
    private final boolean openScreen;

    public OpenCompanionStatsS2C(
            UUID companionUUID,
            int companionEntityId,
            String companionName,
            CompoundTag characterTag,
            CompoundTag statsTag,
            CompoundTag resourcesTag,
            boolean openScreen
    ) {
        this.companionUUID = companionUUID;
        this.companionEntityId = companionEntityId;
        // A null name becomes "" and each tag passes through safeCopy, so encode never meets a
        // null field. decode rebuilds through here as well.
        this.companionName = companionName == null ? "" : companionName;
        this.characterTag = safeCopy(characterTag);
        this.statsTag = safeCopy(statsTag);
        this.resourcesTag = safeCopy(resourcesTag);
        this.openScreen = openScreen;
    }

    private static CompoundTag safeCopy(CompoundTag tag) {
        return tag == null ? new CompoundTag() : tag.m_6426_();
    }

    /**
     * Wire order is UUID, id, name with 64, three tags, then the flag. decode must mirror this
     * exactly, or every later field is misread.
     */
    public static void encode(OpenCompanionStatsS2C message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.companionUUID);
        buffer.m_130130_(message.companionEntityId);
        buffer.m_130072_(message.companionName, 64);
        buffer.m_130079_(message.characterTag);
        buffer.m_130079_(message.statsTag);
        buffer.m_130079_(message.resourcesTag);
        buffer.writeBoolean(message.openScreen);
    }

    /**
     * Reads in encode's order and builds through the constructor, so the null defaults apply again
     * on arrival.
     */
    public static OpenCompanionStatsS2C decode(FriendlyByteBuf buffer) {
        return new OpenCompanionStatsS2C(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130136_(64),
                buffer.m_130260_(),
                buffer.m_130260_(),
                buffer.m_130260_(),
                buffer.readBoolean()
        );
    }

    public static void handle(OpenCompanionStatsS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(OpenCompanionStatsS2C message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            Entity entity = minecraft.f_91073_.m_6815_(message.companionEntityId);
            if (entity instanceof CompanionEntity companion && companion.m_20148_().equals(message.companionUUID)) {
                companion.applyClientMenuSnapshot(
                        message.characterTag,
                        message.statsTag,
                        message.resourcesTag,
                        message.companionName
                );

                // A refresh-only message stops once the snapshot is applied and leaves the current
                // screen untouched.
                if (!message.openScreen) {
                    return;
                }

                // If a CompanionCharacterScreen for this same UUID is already showing, no new one
                // is made. A screen for a different companion is replaced.
                if (minecraft.f_91080_ instanceof CompanionCharacterScreen existingScreen
                        && message.companionUUID.equals(existingScreen.getViewedCompanionUUID())) {
                    return;
                }

                minecraft.m_91152_(new CompanionCharacterScreen(companion));
                return;
            }

            // When there is no matching entity or the UUID differs, only a request to open the
            // screen tells the player; a silent refresh is simply dropped.
            if (message.openScreen) {
                minecraft.f_91074_.m_5661_(Component.m_237113_(
                        "Your selected Companion isn't visible here. Move closer or bring them to your dimension."
                ), false);
            }
        }
    }
}
