/*
 * Server-side creation of a baby companion for the sending player and a partner companion.
 * createChild checks the partnership, rolls the child's race with rollChildRace and its look with
 * buildChildAppearance, and spawns the entity. It then records the offspring in family data,
 * updates tracking, and sends family and roster syncs to the player. Failures before the spawn
 * return early, some with a chat message.
 */
package com.galrinor.network;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModEntities;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraftforge.network.NetworkEvent;

public class CreateCompanionChildC2S {
    private final UUID partnerUUID;
    private final String name;

    public CreateCompanionChildC2S(UUID partnerUUID, String name) {
        this.partnerUUID = partnerUUID;
        // A null name becomes empty, and createChild later replaces an empty name with a
        // placeholder.
        this.name = name == null ? "" : name;
    }

    public static void encode(CreateCompanionChildC2S message, FriendlyByteBuf buffer) {
        // No presence flag is written, so the partner UUID must be non-null when sending.
        buffer.m_130077_(message.partnerUUID);
        buffer.m_130072_(message.name, 32);
    }

    public static CreateCompanionChildC2S decode(FriendlyByteBuf buffer) {
        return new CreateCompanionChildC2S(buffer.m_130259_(), buffer.m_130136_(32));
    }

    public static void handle(CreateCompanionChildC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) createChild(player, message.partnerUUID, message.name);
        });
        context.setPacketHandled(true);
    }

    /** Rolls the child's race; a Human-Saiyan pair may give either. Returns null when the parents can't have a child. */
    public static String rollChildRace(String parent1Race, String parent2Race, ServerPlayer player) {
        // Family data decides whether the pair may have a child; a null result means no, and the
        // player is told so.
        String resolved = CompanionFamilyData.resolveChildRace(parent1Race, parent2Race);
        if (resolved == null) {
            player.m_213846_(Component.m_237113_("Only same-race or Human-Saiyan parents may have offspring."));
            return null;
        }
        // Races are compared trimmed and ignoring case. A pair that passed the check but differs
        // gets a coin flip between Human and Saiyan, while a matching pair takes the resolved
        // race.
        if (!parent1Race.trim().equalsIgnoreCase(parent2Race.trim())) {
            return player.m_217043_().m_188499_() ? "Human" : "Saiyan";
        }
        return resolved;
    }

    /** The child looks like one parent, takes some colours from the other, and gets the child's race and a rolled gender. */
    public static CompoundTag buildChildAppearance(CompoundTag parent1Appearance, CompoundTag parent2Appearance,
                                                   String childRace, ServerPlayer player) {
        // An empty tag signals failure, and createChild stops when it gets one back.
        if (parent1Appearance == null || parent2Appearance == null || childRace == null) return new CompoundTag();
        RandomSource random = player.m_217043_();
        // One coin flip chooses which parent supplies the base look and which supplies colours.
        boolean firstIsBase = random.m_188499_();
        com.dragonminez.common.stats.character.Character child = new com.dragonminez.common.stats.character.Character();
        child.load((firstIsBase ? parent1Appearance : parent2Appearance).m_6426_());
        com.dragonminez.common.stats.character.Character other = new com.dragonminez.common.stats.character.Character();
        other.load((firstIsBase ? parent2Appearance : parent1Appearance).m_6426_());
        child.setRace(childRace.toLowerCase(Locale.ROOT));
        // Hair and eye colours are two separate coin flips, so each comes from the other parent
        // half the time and both do a quarter of the time.
        if (random.m_188499_()) child.setHairColor(other.getHairColor());
        if (random.m_188499_()) {
            child.setEye1Color(other.getEye1Color());
            child.setEye2Color(other.getEye2Color());
        }
        // Gender is rolled only when the child's race allows one; otherwise the value loaded from
        // the base parent is kept.
        if (child.canHaveGender()) child.setGender(random.m_188499_() ? "male" : "female");
        return child.save();
    }

    private static void createChild(ServerPlayer player, UUID partnerUUID, String requestedName) {
        CompanionEntity partner = CompanionRosterManager.resolveLoadedCompanion(player, partnerUUID);
        CompanionFamilyData family = CompanionFamilyData.get(player.m_20194_());
        // The partner must both resolve as a loaded companion for this player and be recorded as
        // the player's partner in family data.
        if (partner == null || !family.arePartners(player.m_20148_(), partner.m_20148_())) {
            player.m_213846_(Component.m_237113_("Your partner must be loaded and near you."));
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Without the player's stats or the partner's character there is nothing to build from, so
        // it returns without a message.
        if (stats == null || partner.getCompanionCharacter() == null) return;

        String playerRace = stats.getCharacter().getRaceName();
        String partnerRace = partner.getCompanionCharacter().getRaceName();
        String childRace = rollChildRace(playerRace, partnerRace, player);
        if (childRace == null) return;
        CompoundTag playerAppearance = stats.getCharacter().save().m_6426_();
        CompoundTag partnerAppearance = partner.getCompanionCharacter().save().m_6426_();
        CompoundTag appearance = buildChildAppearance(playerAppearance, partnerAppearance, childRace, player);
        if (appearance.m_128456_()) return;

        com.dragonminez.common.stats.character.Character appearanceCharacter = new com.dragonminez.common.stats.character.Character();
        appearanceCharacter.load(appearance.m_6426_());
        // A blank requested name falls back to a placeholder chosen by the rolled gender; any
        // gender other than male gets the girl label.
        String childName = !requestedName.isBlank() ? requestedName
                : "male".equals(appearanceCharacter.getGender()) ? "Unnamed Baby / Boy" : "Unnamed Baby / Girl";
        UUID childId = UUID.randomUUID();
        ServerLevel level = player.m_284548_();
        CompanionEntity child = ModEntities.COMPANION.get().m_20615_(level);
        if (child == null) return;
        // The entity takes the new UUID before spawning, so the spawned child, the family record
        // and the tracker all use the same id.
        child.m_20084_(childId);
        child.setOwnerUUID(player.m_20148_());
        child.setGrowthStage(CompanionFamilyData.GrowthStage.BABY.name());
        child.setCompanionCharacterData(appearance);
        child.m_6593_(Component.m_237113_(childName));
        child.m_20340_(true);
        // The child appears at the player's position, facing the player's yaw, with pitch 0.
        child.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0F);
        // Spawning happens before the family record is written, so a failed spawn leaves no
        // record.
        if (!level.m_7967_(child)) {
            player.m_213846_(Component.m_237113_("Could not spawn the child. No family record was created."));
            return;
        }
        if (!family.createOffspring(childId, player.m_20148_(), partner.m_20148_(), childName, playerRace, partnerRace,
                childRace, level.m_46467_(), playerAppearance, partnerAppearance, appearance)) {
            // The record was refused after the child had already spawned, so the child is acted on
            // here before the error is reported.
            child.m_146870_();
            player.m_213846_(Component.m_237113_("Could not register the family relationship."));
            return;
        }

        // The child is tracked, marked as a family companion and announced through the family and
        // roster syncs only after both the spawn and the record succeed.
        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        tracker.updateCompanion(child);
        tracker.markFamilyCompanion(player.m_20148_(), childId);
        CompanionFamilySyncS2C.sendTo(player);
        CompanionRosterActionC2S.sendSnapshot(player, false);
        player.m_213846_(Component.m_237113_("A " + childRace + " baby was born to you and "
                + partner.getCompanionDisplayName() + "."));
    }
}
