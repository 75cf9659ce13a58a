/*
 * Carries one transformation request from the client: an Action, group and form names, and an
 * optional companion UUID. It is applied inside enqueueWork on the server. handle resolves the
 * target through CompanionRosterManager and refuses baby or dead companions with a chat message.
 * It then dispatches to the purchase, activate or deactivate path. Purchase and activate look the
 * form up through CompanionFormCatalog, and each path that changes data finishes by calling the
 * companion's sync method for what it changed.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.galrinor.forms.CompanionFormCatalog;
import com.galrinor.world.CompanionRosterManager;
import com.dragonminez.common.init.MainSounds;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server form mutations for the GUI Forms tab. */
public class CompanionFormActionC2S {
    /**
     * Chooses the handler in handle's switch. DEACTIVATE ignores both names.
     */
    public enum Action {
        PURCHASE,
        ACTIVATE,
        DEACTIVATE
    }

    private final Action action;
    private final String groupName;
    private final String formName;
    /**
     * May be null. The three-argument constructor leaves it null, the wire format carries a
     * presence flag for it, and it is passed to resolveLoadedCompanion as is.
     */
    private final UUID companionUUID;

    public CompanionFormActionC2S(Action action, String groupName, String formName) {
        this(action, groupName, formName, null);
    }

    public CompanionFormActionC2S(Action action, String groupName, String formName, UUID companionUUID) {
        this.action = action;
        // Null names become empty strings, so encode never writes a null and findForm always
        // receives a string.
        this.groupName = groupName == null ? "" : groupName;
        this.formName = formName == null ? "" : formName;
        this.companionUUID = companionUUID;
    }

    public static void encode(CompanionFormActionC2S message, FriendlyByteBuf buf) {
        // Write order must match decode's read order: action, group, form, then the optional UUID.
        buf.m_130068_(message.action);
        buf.m_130070_(message.groupName);
        buf.m_130070_(message.formName);
        writeOptionalUUID(buf, message.companionUUID);
    }

    public static CompanionFormActionC2S decode(FriendlyByteBuf buf) {
        return new CompanionFormActionC2S(
                buf.m_130066_(Action.class),
                buf.m_130277_(),
                buf.m_130277_(),
                readOptionalUUID(buf)
        );
    }

    public static void handle(CompanionFormActionC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Every failed check here answers with a chat message and returns before any companion
            // data changes.
            CompanionEntity companion = CompanionRosterManager.resolveLoadedCompanion(player, message.companionUUID);
            if (companion == null) {
                player.m_5661_(Component.m_237113_("The selected Companion could not be found."), false);
                return;
            }
            if (companion.isBabyGrowthStage()) {
                player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " is too young to use transformations."), false);
                return;
            }
            if (companion.isCompanionDead()) {
                player.m_5661_(Component.m_237113_("A dead Companion cannot use transformations."), false);
                return;
            }

            switch (message.action) {
                case PURCHASE -> purchaseForm(player, companion, message.groupName, message.formName);
                case ACTIVATE -> activateForm(player, companion, message.groupName, message.formName);
                case DEACTIVATE -> deactivateForm(player, companion);
            }
        });
        context.setPacketHandled(true);
    }

    private static void purchaseForm(ServerPlayer player, CompanionEntity companion, String groupName, String formName) {
        CompanionFormCatalog.Entry entry = CompanionFormCatalog.findForm(companion, groupName, formName);
        if (entry == null) {
            player.m_5661_(Component.m_237113_("That transformation is not available for this Companion."), false);
            return;
        }
        if (entry.unlocked()) {
            player.m_5661_(Component.m_237113_(entry.formName() + " is already unlocked."), false);
            return;
        }
        if (!entry.purchasable()) {
            // A missing reason falls back to a generic label, giving text such as "<form> cannot
            // be purchased yet. Special unlock requirement."
            String reason = entry.unavailableReason() == null ? "Special unlock requirement" : entry.unavailableReason();
            player.m_5661_(Component.m_237113_(entry.formName() + " cannot be purchased yet. " + reason + "."), false);
            return;
        }

        CompanionStatsData stats = companion.getCompanionStats();
        double availableTp = stats.getTrainingPoints();
        long price = entry.price();
        // A negative price is refused outright. The 0.0001 slack absorbs floating-point drift:
        // 99.99995 TP buys a 100 TP form (100.00005 is not below 100), while 99.99 TP does not
        // (99.9901 < 100).
        if (price < 0 || availableTp + 0.0001 < price) {
            player.m_5661_(Component.m_237113_("Not enough Companion TP. Required: " + price + " TP."), false);
            return;
        }

        stats.setTrainingPoints(availableTp - price);
        // The skill level comes from effectiveRequiredLevel for the entry's group, not from the
        // raw requiredLevel. A single syncCompanionStats call follows both stat changes.
        stats.setFormSkillLevel(entry.skillKey(),
                CompanionFormCatalog.effectiveRequiredLevel(companion, entry.groupName(), entry.requiredLevel()));
        companion.syncCompanionStats();
        player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " unlocked " + entry.formName()
                + " for " + price + " TP."), false);
    }

    private static void activateForm(ServerPlayer player, CompanionEntity companion, String groupName, String formName) {
        CompanionFormCatalog.Entry entry = CompanionFormCatalog.findForm(companion, groupName, formName);
        // A missing entry and a locked one get the same message.
        if (entry == null || !entry.unlocked()) {
            player.m_5661_(Component.m_237113_("That transformation has not been unlocked."), false);
            return;
        }
        if (companion.isMeditating()) {
            player.m_5661_(Component.m_237113_("End meditation before transforming."), false);
            return;
        }

        companion.m_5496_(MainSounds.TRANSFORM_ON.get(), 1.15f, 1.0f);
        companion.m_5496_(MainSounds.AURA_START.get(), 0.85f, 1.0f);
        // Stores the catalog entry's group and form names rather than the strings received in the
        // packet.
        companion.getCompanionCharacter().setActiveForm(entry.groupName(), entry.formName());
        companion.syncCompanionCharacter();
        // m_6210_ and then refreshTransformationDerivedStats run after the character sync, the
        // same order deactivateForm uses.
        companion.m_6210_();
        companion.refreshTransformationDerivedStats();
        player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " transformed into " + entry.formName() + "."), false);
    }

    private static void deactivateForm(ServerPlayer player, CompanionEntity companion) {
        // With no active form this returns silently, so a repeated deactivate sends no message and
        // no resync.
        if (!companion.getCompanionCharacter().hasActiveForm()) {
            return;
        }
        companion.getCompanionCharacter().clearActiveForm(companion);
        companion.syncCompanionCharacter();
        companion.m_6210_();
        companion.refreshTransformationDerivedStats();
        player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " returned to base form."), false);
    }

    private static void writeOptionalUUID(FriendlyByteBuf buf, UUID uuid) {
        // One boolean marks presence, and the UUID follows only when it is non-null.
        // readOptionalUUID reads the same order back, returning null when the flag is false.
        buf.writeBoolean(uuid != null);
        if (uuid != null) {
            buf.m_130077_(uuid);
        }
    }

    private static UUID readOptionalUUID(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130259_() : null;
    }
}
