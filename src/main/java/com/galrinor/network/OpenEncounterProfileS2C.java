/*
 * Carries a server-to-client encounter profile: a primary companion's id, name, race and class,
 * the partner's name, race and class, a rewardTp amount with an item name, and three mode flags.
 * fromEntities builds it from entities, and encode and decode carry the twelve fields in one
 * order. The client passes them unchanged to a new EncounterProfileScreen, with no UUID or
 * client-state check first.
 */
package com.galrinor.network;

import com.galrinor.client.EncounterProfileScreen;
import com.galrinor.entity.CompanionEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class OpenEncounterProfileS2C {
    /**
     * Only the primary has an id; the partner travels as text alone.
     */
    private final int primaryId;
    private final String primaryName;
    private final String primaryRace;
    private final String primaryClass;
    private final String partnerName;
    private final String partnerRace;
    private final String partnerClass;
    private final int rewardTp;
    private final String rewardItemName;
    private final boolean matchSelected;
    private final boolean twoVsTwo;
    private final boolean escortMission;

    /**
     * Arguments are stored as given. Unlike fromEntities, this constructor supplies no defaults
     * for missing values.
     */
    public OpenEncounterProfileS2C(int primaryId, String primaryName, String primaryRace, String primaryClass,
                                   String partnerName, String partnerRace, String partnerClass,
                                   int rewardTp, String rewardItemName, boolean matchSelected, boolean twoVsTwo, boolean escortMission) {
        this.primaryId = primaryId; this.primaryName = primaryName; this.primaryRace = primaryRace; this.primaryClass = primaryClass;
        this.partnerName = partnerName; this.partnerRace = partnerRace; this.partnerClass = partnerClass;
        this.rewardTp = rewardTp; this.rewardItemName = rewardItemName; this.matchSelected = matchSelected; this.twoVsTwo = twoVsTwo; this.escortMission = escortMission;
    }

    /**
     * primary is used directly and must not be null. A null partner becomes "???" for the name and
     * "Unknown" for race and class.
     */
    public static OpenEncounterProfileS2C fromEntities(CompanionEntity primary, CompanionEntity partner, int rewardTp, String rewardItemName, boolean matchSelected, boolean twoVsTwo, boolean escortMission) {
        return new OpenEncounterProfileS2C(primary.m_19879_(), primary.getCompanionDisplayName(), primary.getCompanionCharacter().getRaceName(), primary.getCompanionClass(),
                partner == null ? "???" : partner.getCompanionDisplayName(),
                partner == null ? "Unknown" : partner.getCompanionCharacter().getRaceName(),
                partner == null ? "Unknown" : partner.getCompanionClass(),
                rewardTp, rewardItemName, matchSelected, twoVsTwo, escortMission);
    }

    /**
     * The field order is the wire format. decode reads the same sequence, with primaryId and
     * rewardTp going through the same paired calls.
     */
    public static void encode(OpenEncounterProfileS2C m, FriendlyByteBuf b) {
        b.m_130130_(m.primaryId); b.m_130070_(m.primaryName); b.m_130070_(m.primaryRace); b.m_130070_(m.primaryClass);
        b.m_130070_(m.partnerName); b.m_130070_(m.partnerRace); b.m_130070_(m.partnerClass);
        b.m_130130_(m.rewardTp); b.m_130070_(m.rewardItemName); b.writeBoolean(m.matchSelected); b.writeBoolean(m.twoVsTwo); b.writeBoolean(m.escortMission);
    }

    public static OpenEncounterProfileS2C decode(FriendlyByteBuf b) {
        return new OpenEncounterProfileS2C(b.m_130242_(), b.m_130277_(), b.m_130277_(), b.m_130277_(), b.m_130277_(), b.m_130277_(), b.m_130277_(), b.m_130242_(), b.m_130277_(), b.readBoolean(), b.readBoolean(), b.readBoolean());
    }

    /**
     * The context is fetched from the supplier twice. The screen is created later on the work
     * queue, in the client-only open method.
     */
    public static void handle(OpenEncounterProfileS2C m, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> open(m));
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void open(OpenEncounterProfileS2C m) {
        // Unlike the companion packets, nothing is checked here first; a new screen is set
        // whatever the client state.
        Minecraft.m_91087_().m_91152_(new EncounterProfileScreen(m.primaryId, m.primaryName, m.primaryRace, m.primaryClass,
                m.partnerName, m.partnerRace, m.partnerClass, m.rewardTp, m.rewardItemName, m.matchSelected, m.twoVsTwo, m.escortMission));
    }
}
