/*
 * Creates a new companion from the Companion Creation Menu. The constructor cleans the name and
 * limits the personality to a fixed set, and decode builds the message through it. On the server,
 * the handler cleans the name again and requires it to be unique among the player's companions and
 * a roster slot to be free. It then spawns the entity beside the player. Only after a successful
 * spawn is the companion stored in CompanionTrackerData and made the selected one.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModEntities;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * CreateCompanionC2S — sent from the client when the player confirms
 * they want to create a new Companion using the Companion Creation Menu.
 *
 * Carries the character data as a CompoundTag, along with the
 * companion's name and personality.
 */
public class CreateCompanionC2S {

    /**
     * Used both as the name's buffer limit and as its cut-off length in sanitizeName.
     */
    private static final int MAX_NAME_LENGTH = 24;

    private final CompoundTag characterData;
    private final String companionName;
    private final String personality;

    public CreateCompanionC2S(CompoundTag characterData, String companionName, String personality) {
        // Sanitizing happens in the constructor, so decode produces cleaned values too. A null
        // characterData would fail here, which is why decode replaces a null tag first.
        this.personality = sanitizePersonality(personality);
        this.characterData = characterData.m_6426_();
        this.companionName = sanitizeName(companionName);
    }

    public static void encode(CreateCompanionC2S msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.characterData);
        buf.m_130072_(msg.companionName, MAX_NAME_LENGTH);
        // Capped at 16; the longest accepted personality, "Hotheaded", has 9 characters.
        buf.m_130072_(msg.personality, 16);
    }

    public static CreateCompanionC2S decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        if (tag == null) tag = new CompoundTag();
        String name = buf.m_130136_(MAX_NAME_LENGTH);
        String personality = buf.m_130136_(16);
        return new CreateCompanionC2S(tag, name, personality);
    }

    public static void handle(CreateCompanionC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (player.m_20194_() == null) return;

            // The name is cleaned again on the server. A name that is empty after trimming is
            // dropped with no chat message.
            String companionName = sanitizeName(msg.companionName);
            if (companionName.isEmpty()) return;
            CompanionRosterManager.registerLoadedCompanions(player);
            CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
            // The duplicate-name check runs before the slot check, so a duplicate name is reported
            // even when the roster is full.
            if (tracker.hasCompanionName(player.m_20148_(), companionName)) {
                player.m_5661_(Component.m_237113_(
                        "You already have a Companion named " + companionName + ". Companion names must be unique."), false);
                return;
            }
            if (!tracker.hasAvailableSlot(player.m_20148_())) {
                // Shows owned versus unlocked slots, for example "(3/3)".
                player.m_5661_(Component.m_237113_(
                        "Your Companion roster is full ("
                        + tracker.getOwnedCompanionCount(player.m_20148_())
                        + "/" + tracker.getUnlockedSlots(player.m_20148_()) + ")."), false);
                return;
            }

            ServerLevel level = player.m_284548_();

            CompanionEntity companion = ModEntities.COMPANION.get().m_20615_(level);
            // If the entity can't be created, the request ends silently.
            if (companion == null) return;

            companion.setOwnerUUID(player.m_20148_());
            companion.setStaying(false);

            // Apply the full character data from the creation menu
            companion.setCompanionCharacterData(msg.characterData);
            companion.m_6593_(Component.m_237113_(companionName));
            companion.m_20340_(true);
            companion.getPersistentData().m_128359_("DMZPersonality", msg.personality);

            // Spawn near the player
            companion.m_7678_(
                    player.m_20185_() + 1.5,
                    player.m_20186_(),
                    player.m_20189_() + 1.5,
                    player.m_146908_(), 0.0F);

            // The tracker is updated and the companion selected only if the spawn succeeds. A
            // failed spawn leaves the tracker unchanged and sends no message.
            boolean spawned = level.m_7967_(companion);
            if (spawned) {
                tracker.updateCompanion(companion);
                tracker.setSelectedCompanion(player.m_20148_(), companion.m_20148_());
                // Read after updateCompanion and setSelectedCompanion, so the message reports the
                // slot the tracker now holds.
                int slot = tracker.getSlotOfCompanion(player.m_20148_(), companion.m_20148_());
                player.m_5661_(Component.m_237113_(
                        companionName + " was created in Companion Slot " + slot + " and is now selected."), false);
            }
        });
        context.setPacketHandled(true);
    }


    /**
     * Any value outside this exact set, including a different case such as "shy", becomes
     * "Friendly".
     */
    private static String sanitizePersonality(String value) {
        if (value == null) return "Friendly";
        return switch (value) {
            case "Friendly", "Shy", "Prideful", "Hotheaded", "Calm", "Playful" -> value;
            default -> "Friendly";
        };
    }

    /**
     * Trims first and then cuts to 24 characters, so a 30-character name keeps its first 24 and a
     * blank name becomes "".
     */
    private static String sanitizeName(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (trimmed.length() > MAX_NAME_LENGTH) trimmed = trimmed.substring(0, MAX_NAME_LENGTH);
        return trimmed;
    }
}
