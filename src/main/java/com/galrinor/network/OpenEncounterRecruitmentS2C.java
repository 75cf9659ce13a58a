/*
 * Carries a server-to-client message that shows EncounterRecruitmentScreen. It holds a primary and
 * a partner, each as id, name, race and class, plus slotsUsed and maxSlots. fromEntities accepts
 * null for either side and fills in -1 and empty strings, so the screen can open with one or both
 * missing. encode and decode carry the ten fields in a fixed order, and the client forwards them
 * unchanged.
 */
package com.galrinor.network;

import com.galrinor.client.EncounterRecruitmentScreen;
import com.galrinor.entity.CompanionEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class OpenEncounterRecruitmentS2C {
    /**
     * A value of -1 marks an absent primary, as set by fromEntities.
     */
    private final int primaryId;
    private final String primaryName;
    private final String primaryRace;
    private final String primaryClass;
    /**
     * A value of -1 marks an absent partner.
     */
    private final int partnerId;
    private final String partnerName;
    private final String partnerRace;
    private final String partnerClass;
    /**
     * Both counts pass through unchanged, and nothing here checks slotsUsed against maxSlots.
     */
    private final int slotsUsed;
    private final int maxSlots;

    public OpenEncounterRecruitmentS2C(int primaryId, String primaryName, String primaryRace, String primaryClass,
                                       int partnerId, String partnerName, String partnerRace, String partnerClass,
                                       int slotsUsed, int maxSlots) {
        this.primaryId = primaryId;
        this.primaryName = primaryName;
        this.primaryRace = primaryRace;
        this.primaryClass = primaryClass;
        this.partnerId = partnerId;
        this.partnerName = partnerName;
        this.partnerRace = partnerRace;
        this.partnerClass = partnerClass;
        this.slotsUsed = slotsUsed;
        this.maxSlots = maxSlots;
    }

    /**
     * Example: a primary with id 42 and a null partner gives (42, name, race, class, -1, "", "",
     * "", slotsUsed, maxSlots).
     */
    public static OpenEncounterRecruitmentS2C fromEntities(CompanionEntity primary, CompanionEntity partner, int slotsUsed, int maxSlots) {
        return new OpenEncounterRecruitmentS2C(
                primary == null ? -1 : primary.m_19879_(),
                primary == null ? "" : primary.getCompanionDisplayName(),
                primary == null ? "" : primary.getCompanionCharacter().getRaceName(),
                primary == null ? "" : primary.getCompanionClass(),
                partner == null ? -1 : partner.m_19879_(),
                partner == null ? "" : partner.getCompanionDisplayName(),
                partner == null ? "" : partner.getCompanionCharacter().getRaceName(),
                partner == null ? "" : partner.getCompanionClass(),
                slotsUsed,
                maxSlots
        );
    }

    public static void encode(OpenEncounterRecruitmentS2C message, FriendlyByteBuf buffer) {
        // The ids use writeInt, a fixed four-byte value, so the -1 marker comes back exactly.
        // decode reads them with readInt in the same positions.
        buffer.writeInt(message.primaryId);
        buffer.m_130070_(message.primaryName);
        buffer.m_130070_(message.primaryRace);
        buffer.m_130070_(message.primaryClass);
        buffer.writeInt(message.partnerId);
        buffer.m_130070_(message.partnerName);
        buffer.m_130070_(message.partnerRace);
        buffer.m_130070_(message.partnerClass);
        // The counts use a different write call from the ids, and decode pairs it with m_130242_.
        // Swapping the call on either side corrupts the stream.
        buffer.m_130130_(message.slotsUsed);
        buffer.m_130130_(message.maxSlots);
    }

    public static OpenEncounterRecruitmentS2C decode(FriendlyByteBuf buffer) {
        return new OpenEncounterRecruitmentS2C(
                buffer.readInt(), buffer.m_130277_(), buffer.m_130277_(), buffer.m_130277_(),
                buffer.readInt(), buffer.m_130277_(), buffer.m_130277_(), buffer.m_130277_(),
                buffer.m_130242_(), buffer.m_130242_()
        );
    }

    /**
     * Screen creation is queued and runs in the client-only open method.
     */
    public static void handle(OpenEncounterRecruitmentS2C m, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> open(m));
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void open(OpenEncounterRecruitmentS2C m) {
        // There are no client-state checks, so the screen is built from the received values even
        // when an id is -1.
        Minecraft.m_91087_().m_91152_(new EncounterRecruitmentScreen(
                m.primaryId, m.primaryName, m.primaryRace, m.primaryClass,
                m.partnerId, m.partnerName, m.partnerRace, m.partnerClass,
                m.slotsUsed, m.maxSlots
        ));
    }
}
