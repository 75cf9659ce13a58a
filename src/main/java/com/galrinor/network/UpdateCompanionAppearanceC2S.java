/*
 * Replaces a companion's character data with a tag sent by the client. On the server thread,
 * handle finds the companion by UUID across every server level and requires the sender to be its
 * owner. It then rebuilds a Character from the sent tag, keeps the race from the companion's
 * current character, and stores and syncs the result. The new data is then written into
 * CompanionFamilyData and CompanionTrackerData, and the player is told in chat.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionTrackerData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class UpdateCompanionAppearanceC2S {
    private final UUID companionUUID;
    private final CompoundTag characterData;

    public UpdateCompanionAppearanceC2S(UUID companionUUID, CompoundTag characterData) {
        this.companionUUID = companionUUID;
        // A null tag becomes an empty tag, so encode always has a tag to write.
        this.characterData = characterData == null ? new CompoundTag() : characterData.m_6426_();
    }

    public static void encode(UpdateCompanionAppearanceC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.companionUUID);
        buffer.m_130079_(message.characterData);
    }

    public static UpdateCompanionAppearanceC2S decode(FriendlyByteBuf buffer) {
        UUID companionUUID = buffer.m_130259_();
        CompoundTag tag = buffer.m_130260_();
        // A null tag from the buffer is replaced here, before the constructor's own null check
        // ever sees it.
        if (tag == null) tag = new CompoundTag();
        return new UpdateCompanionAppearanceC2S(companionUUID, tag);
    }

    public static void handle(UpdateCompanionAppearanceC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Both the sender and its m_20194_ value are needed, since every later lookup goes
            // through that server.
            if (player == null || player.m_20194_() == null) return;

            // The lookup fails, and the player gets a chat message, when the UUID is null or no
            // loaded entity in any level carries it.
            CompanionEntity companion = findCompanion(player.m_20194_(), message.companionUUID);
            if (companion == null) {
                player.m_5661_(Component.m_237113_("That Companion is no longer loaded. Summon it and try the edit command again."), false);
                return;
            }
            // Compares player.m_20148_() with getOwnerUUID(). A companion whose owner UUID is null
            // also fails this check, since UUID.equals(null) is false.
            if (!player.m_20148_().equals(companion.getOwnerUUID())) {
                player.m_5661_(Component.m_237113_("You can only edit your own Companions."), false);
                return;
            }

            // The race is kept from the existing character; only appearance is taken from the client
            com.dragonminez.common.stats.character.Character updated = new com.dragonminez.common.stats.character.Character();
            // Whatever race the client put in the tag is loaded here, but it is overwritten on the
            // next line.
            updated.load(message.characterData.m_6426_());
            updated.setRace(companion.getCompanionCharacter().getRace());
            // syncCompanionCharacter runs only after the new data has been stored, so it never
            // works from the old character.
            companion.setCompanionCharacterData(updated.save());
            companion.syncCompanionCharacter();

            // The family and tracker records read from the companion after the update, so they get
            // the race-corrected character rather than the raw client tag.
            CompanionFamilyData.get(player.m_20194_()).updateOffspringAppearance(
                    companion.m_20148_(), companion.getCompanionCharacter().save(),
                    companion.getCompanionCharacter().getRaceName());
            CompanionTrackerData.get(player.m_20194_()).updateCompanion(companion);
            player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + "'s appearance was updated."), false);
        });
        context.setPacketHandled(true);
    }

    /**
     * Scans every entity of every level returned by m_129785_ and returns the first
     * CompanionEntity whose m_20148_ equals the UUID. The cost grows with the number of loaded
     * entities.
     */
    private static CompanionEntity findCompanion(MinecraftServer server, UUID companionUUID) {
        if (server == null || companionUUID == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_142646_().m_142273_()) {
                if (entity instanceof CompanionEntity companion && companionUUID.equals(companion.m_20148_())) {
                    return companion;
                }
            }
        }
        return null;
    }
}
