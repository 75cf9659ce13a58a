/*
 * Carries a server-to-client snapshot of one companion: its identity, display name, personality,
 * three NBT tags and five behaviour flags. The constructor normalises the input, and encode and
 * decode write and read the fields in one fixed order. handle defers to handleClient, which
 * applies the tags to the matching local entity and then shows CompanionMenuScreen. If no
 * CompanionEntity with both the same id and the same UUID is found, the client asks the server for
 * the roster menu instead.
 */
package com.galrinor.network;

import com.galrinor.client.CompanionMenuScreen;
import com.galrinor.entity.CompanionEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class OpenCompanionMenuS2C {

    /**
     * Both identifiers travel together: the entity id locates the entity on the client, and the
     * UUID check rejects any entity at that id that is not this companion.
     */
    private final UUID companionUUID;
    private final int companionEntityId;
    private final String companionName;
    private final String companionPersonality;
    private final CompoundTag characterTag;
    private final CompoundTag statsTag;
    private final CompoundTag resourcesTag;
    private final boolean followEnabled;
    private final boolean staying;
    private final boolean wandering;
    private final boolean areaProtectionEnabled;
    private final boolean dynamicCombatEnabled;

    public OpenCompanionMenuS2C(
            UUID companionUUID,
            int companionEntityId,
            String companionName,
            String companionPersonality,
            CompoundTag characterTag,
            CompoundTag statsTag,
            CompoundTag resourcesTag,
            boolean followEnabled,
            boolean staying,
            boolean wandering,
            boolean areaProtectionEnabled,
            boolean dynamicCombatEnabled
    ) {
        this.companionUUID = companionUUID;
        this.companionEntityId = companionEntityId;
        // A null name becomes "". A null or blank personality, such as "  ", becomes "Friendly".
        // Because decode also builds through this constructor, these defaults apply on both ends.
        this.companionName = companionName == null ? "" : companionName;
        this.companionPersonality = companionPersonality == null || companionPersonality.isBlank()
                ? "Friendly"
                : companionPersonality;
        // Each tag goes through safeCopy, so none of the three tag fields is ever null when encode
        // writes it.
        this.characterTag = safeCopy(characterTag);
        this.statsTag = safeCopy(statsTag);
        this.resourcesTag = safeCopy(resourcesTag);
        this.followEnabled = followEnabled;
        this.staying = staying;
        this.wandering = wandering;
        this.areaProtectionEnabled = areaProtectionEnabled;
        this.dynamicCombatEnabled = dynamicCombatEnabled;
    }

    /**
     * Null maps to a new empty CompoundTag; otherwise the result of the tag's m_6426_ call is
     * stored.
     */
    private static CompoundTag safeCopy(CompoundTag tag) {
        return tag == null ? new CompoundTag() : tag.m_6426_();
    }

    /**
     * The field order here is the wire format. decode must read the same fields in the same order
     * with the same 64 and 32 arguments, and changing one side alone misaligns every later field.
     */
    public static void encode(OpenCompanionMenuS2C message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.companionUUID);
        buffer.m_130130_(message.companionEntityId);
        buffer.m_130072_(message.companionName, 64);
        buffer.m_130072_(message.companionPersonality, 32);
        buffer.m_130079_(message.characterTag);
        buffer.m_130079_(message.statsTag);
        buffer.m_130079_(message.resourcesTag);
        buffer.writeBoolean(message.followEnabled);
        buffer.writeBoolean(message.staying);
        buffer.writeBoolean(message.wandering);
        buffer.writeBoolean(message.areaProtectionEnabled);
        buffer.writeBoolean(message.dynamicCombatEnabled);
    }

    /**
     * Reads in encode's order and rebuilds through the constructor, so the null and blank defaults
     * run again on the receiving side.
     */
    public static OpenCompanionMenuS2C decode(FriendlyByteBuf buffer) {
        return new OpenCompanionMenuS2C(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130136_(64),
                buffer.m_130136_(32),
                buffer.m_130260_(),
                buffer.m_130260_(),
                buffer.m_130260_(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    public static void handle(OpenCompanionMenuS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(OpenCompanionMenuS2C message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Both client fields must be non-null; otherwise the message is dropped without even the
        // roster fallback request.
        if (minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            Entity entity = minecraft.f_91073_.m_6815_(message.companionEntityId);
            // A match needs the CompanionEntity type and the packet's UUID. The snapshot is
            // applied before the screen is built, so the screen is created with the updated
            // entity.
            if (entity instanceof CompanionEntity companion && companion.m_20148_().equals(message.companionUUID)) {
                companion.applyClientMenuSnapshot(
                        message.characterTag,
                        message.statsTag,
                        message.resourcesTag,
                        message.companionName
                );
                minecraft.m_91152_(new CompanionMenuScreen(companion,
                        message.companionPersonality,
                        message.followEnabled,
                        message.staying,
                        message.wandering,
                        message.areaProtectionEnabled,
                        message.dynamicCombatEnabled));
                return;
            }

            // This is reached when the id is unknown, belongs to another type, or has a different
            // UUID; the client then asks the server for the roster menu.
            CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.OPEN_ROSTER_MENU));
        }
    }
}
