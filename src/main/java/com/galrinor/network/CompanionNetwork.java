/*
 * Owns the mod's single Forge SimpleChannel and the table of message types it carries. register
 * binds each message class to its static encode, decode and handle methods under consecutive ids.
 * sendToServer, sendToPlayer and sendCreateCompanion wrap the channel's send calls. Both sides
 * must run the same registration list, because a message is identified on the wire by its id, not
 * its class.
 */
package com.galrinor.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Silences removal warnings for APIs used in this class that are marked for removal.
 */
@SuppressWarnings("removal")
public final class CompanionNetwork {
    /**
     * The protocol version string; it needs to change whenever the registration order or any
     * message's byte layout changes.
     */
    private static final String VERSION = "1";
    /**
     * The channel is named galrinor:companion. The two VERSION::equals predicates make clients and
     * servers accept only a peer announcing exactly this version, so a mismatch is refused instead
     * of producing misread packets.
     */
    public static final SimpleChannel CHANNEL =
            NetworkRegistry.newSimpleChannel(
                    ResourceLocation.fromNamespaceAndPath("galrinor", "companion"),
                    () -> VERSION, VERSION::equals, VERSION::equals);

    /**
     * A private constructor, since the class only exposes static members.
     */
    private CompanionNetwork() {
    }

    /**
     * Ids come from id++ in call order starting at 0, so each class gets the next integer after
     * the one above it. Inserting, removing or reordering a line renumbers every message after it.
     * For example, a class registered between the first two lines would take id 1 and push
     * CallCompanionC2S from 1 to 2.
     */
    public static void register() {
        int id = 0;
        // AssignCombatTargetC2S receives id 0. The list runs in alphabetical order by class name,
        // so a new class placed alphabetically shifts the ids of every class that sorts after it;
        // this works only when both sides ship the same list.
        CHANNEL.registerMessage(id++, AssignCombatTargetC2S.class, AssignCombatTargetC2S::encode, AssignCombatTargetC2S::decode, AssignCombatTargetC2S::handle);
        // Every entry passes the message class followed by references to its static encode, decode
        // and handle methods; the channel uses the class to look up the id when sending.
        CHANNEL.registerMessage(id++, CallCompanionC2S.class, CallCompanionC2S::encode, CallCompanionC2S::decode, CallCompanionC2S::handle);
        CHANNEL.registerMessage(id++, CompanionCombatSettingsC2S.class, CompanionCombatSettingsC2S::encode, CompanionCombatSettingsC2S::decode, CompanionCombatSettingsC2S::handle);
        CHANNEL.registerMessage(id++, CompanionConversationRewardC2S.class, CompanionConversationRewardC2S::encode, CompanionConversationRewardC2S::decode, CompanionConversationRewardC2S::handle);
        CHANNEL.registerMessage(id++, CompanionDialogueHoldC2S.class, CompanionDialogueHoldC2S::encode, CompanionDialogueHoldC2S::decode, CompanionDialogueHoldC2S::handle);
        CHANNEL.registerMessage(id++, CompanionExplorationActionC2S.class, CompanionExplorationActionC2S::encode, CompanionExplorationActionC2S::decode, CompanionExplorationActionC2S::handle);
        CHANNEL.registerMessage(id++, CompanionExplorationSyncS2C.class, CompanionExplorationSyncS2C::encode, CompanionExplorationSyncS2C::decode, CompanionExplorationSyncS2C::handle);
        // CompanionFamilySyncS2C takes id 7; its static sendTo is called after a child is created.
        CHANNEL.registerMessage(id++, CompanionFamilySyncS2C.class, CompanionFamilySyncS2C::encode, CompanionFamilySyncS2C::decode, CompanionFamilySyncS2C::handle);
        CHANNEL.registerMessage(id++, CompanionFormActionC2S.class, CompanionFormActionC2S::encode, CompanionFormActionC2S::decode, CompanionFormActionC2S::handle);
        // CompanionFusionAnimationS2C gets id 9; its handle queues apply on the client to update
        // the Potara pose map.
        CHANNEL.registerMessage(id++, CompanionFusionAnimationS2C.class, CompanionFusionAnimationS2C::encode, CompanionFusionAnimationS2C::decode, CompanionFusionAnimationS2C::handle);
        // CompanionMenuActionC2S, id 10, is handled on the server thread and dispatches the menu
        // action for the sender's loaded companion.
        CHANNEL.registerMessage(id++, CompanionMenuActionC2S.class, CompanionMenuActionC2S::encode, CompanionMenuActionC2S::decode, CompanionMenuActionC2S::handle);
        // CompanionMissionActionC2S, id 11, carries an action code and an index, which its handler
        // maps to encounter or assault manager calls.
        CHANNEL.registerMessage(id++, CompanionMissionActionC2S.class, CompanionMissionActionC2S::encode, CompanionMissionActionC2S::decode, CompanionMissionActionC2S::handle);
        // CompanionMissionRewardsS2C, id 12, sends reward stacks inside a single compound tag for
        // the open companion menu.
        CHANNEL.registerMessage(id++, CompanionMissionRewardsS2C.class, CompanionMissionRewardsS2C::encode, CompanionMissionRewardsS2C::decode, CompanionMissionRewardsS2C::handle);
        // CompanionPartnerStatusS2C, id 13, passes a companion UUID and a partner flag to the open
        // companion menu.
        CHANNEL.registerMessage(id++, CompanionPartnerStatusS2C.class, CompanionPartnerStatusS2C::encode, CompanionPartnerStatusS2C::decode, CompanionPartnerStatusS2C::handle);
        // CompanionRosterActionC2S takes id 14; its static sendSnapshot is also called after a
        // child is created.
        CHANNEL.registerMessage(id++, CompanionRosterActionC2S.class, CompanionRosterActionC2S::encode, CompanionRosterActionC2S::decode, CompanionRosterActionC2S::handle);
        CHANNEL.registerMessage(id++, CompanionRosterSyncS2C.class, CompanionRosterSyncS2C::encode, CompanionRosterSyncS2C::decode, CompanionRosterSyncS2C::handle);
        CHANNEL.registerMessage(id++, CompanionSparHealthS2C.class, CompanionSparHealthS2C::encode, CompanionSparHealthS2C::decode, CompanionSparHealthS2C::handle);
        // CreateCompanionC2S, id 17, is the message built by sendCreateCompanion below.
        CHANNEL.registerMessage(id++, CreateCompanionC2S.class, CreateCompanionC2S::encode, CreateCompanionC2S::decode, CreateCompanionC2S::handle);
        // CreateCompanionChildC2S, id 18, carries a partner UUID and a name of at most 32
        // characters, and spawns a baby companion on the server.
        CHANNEL.registerMessage(id++, CreateCompanionChildC2S.class, CreateCompanionChildC2S::encode, CreateCompanionChildC2S::decode, CreateCompanionChildC2S::handle);
        CHANNEL.registerMessage(id++, DeclineEncounterC2S.class, DeclineEncounterC2S::encode, DeclineEncounterC2S::decode, DeclineEncounterC2S::handle);
        CHANNEL.registerMessage(id++, EncounterAlliesSyncS2C.class, EncounterAlliesSyncS2C::encode, EncounterAlliesSyncS2C::decode, EncounterAlliesSyncS2C::handle);
        CHANNEL.registerMessage(id++, EncounterAllyActionC2S.class, EncounterAllyActionC2S::encode, EncounterAllyActionC2S::decode, EncounterAllyActionC2S::handle);
        CHANNEL.registerMessage(id++, EncounterChaseMarkerS2C.class, EncounterChaseMarkerS2C::encode, EncounterChaseMarkerS2C::decode, EncounterChaseMarkerS2C::handle);
        CHANNEL.registerMessage(id++, EncounterMatchTypeC2S.class, EncounterMatchTypeC2S::encode, EncounterMatchTypeC2S::decode, EncounterMatchTypeC2S::handle);
        CHANNEL.registerMessage(id++, EncounterRecruitChoiceC2S.class, EncounterRecruitChoiceC2S::encode, EncounterRecruitChoiceC2S::decode, EncounterRecruitChoiceC2S::handle);
        CHANNEL.registerMessage(id++, FlashStepC2S.class, FlashStepC2S::encode, FlashStepC2S::decode, FlashStepC2S::handle);
        CHANNEL.registerMessage(id++, FlightSparHudS2C.class, FlightSparHudS2C::encode, FlightSparHudS2C::decode, FlightSparHudS2C::handle);
        CHANNEL.registerMessage(id++, HelpUpCompanionC2S.class, HelpUpCompanionC2S::encode, HelpUpCompanionC2S::decode, HelpUpCompanionC2S::handle);
        CHANNEL.registerMessage(id++, IncreaseCompanionStatC2S.class, IncreaseCompanionStatC2S::encode, IncreaseCompanionStatC2S::decode, IncreaseCompanionStatC2S::handle);
        CHANNEL.registerMessage(id++, IndividualReviveChoiceC2S.class, IndividualReviveChoiceC2S::encode, IndividualReviveChoiceC2S::decode, IndividualReviveChoiceC2S::handle);
        CHANNEL.registerMessage(id++, IndividualReviveOpenS2C.class, IndividualReviveOpenS2C::encode, IndividualReviveOpenS2C::decode, IndividualReviveOpenS2C::handle);
        CHANNEL.registerMessage(id++, OpenCompanionAppearanceEditorS2C.class, OpenCompanionAppearanceEditorS2C::encode, OpenCompanionAppearanceEditorS2C::decode, OpenCompanionAppearanceEditorS2C::handle);
        CHANNEL.registerMessage(id++, OpenCompanionCreatorS2C.class, OpenCompanionCreatorS2C::encode, OpenCompanionCreatorS2C::decode, OpenCompanionCreatorS2C::handle);
        CHANNEL.registerMessage(id++, OpenCompanionDialogueS2C.class, OpenCompanionDialogueS2C::encode, OpenCompanionDialogueS2C::decode, OpenCompanionDialogueS2C::handle);
        // OpenCompanionMenuC2S at id 34 and OpenCompanionMenuS2C at id 35 are separate classes
        // with separate ids.
        CHANNEL.registerMessage(id++, OpenCompanionMenuC2S.class, OpenCompanionMenuC2S::encode, OpenCompanionMenuC2S::decode, OpenCompanionMenuC2S::handle);
        CHANNEL.registerMessage(id++, OpenCompanionMenuS2C.class, OpenCompanionMenuS2C::encode, OpenCompanionMenuS2C::decode, OpenCompanionMenuS2C::handle);
        CHANNEL.registerMessage(id++, OpenCompanionStatsC2S.class, OpenCompanionStatsC2S::encode, OpenCompanionStatsC2S::decode, OpenCompanionStatsC2S::handle);
        CHANNEL.registerMessage(id++, OpenCompanionStatsS2C.class, OpenCompanionStatsS2C::encode, OpenCompanionStatsS2C::decode, OpenCompanionStatsS2C::handle);
        CHANNEL.registerMessage(id++, OpenEncounterProfileS2C.class, OpenEncounterProfileS2C::encode, OpenEncounterProfileS2C::decode, OpenEncounterProfileS2C::handle);
        CHANNEL.registerMessage(id++, OpenEncounterRecruitmentS2C.class, OpenEncounterRecruitmentS2C::encode, OpenEncounterRecruitmentS2C::decode, OpenEncounterRecruitmentS2C::handle);
        CHANNEL.registerMessage(id++, OpenSettlementOffspringNamingS2C.class, OpenSettlementOffspringNamingS2C::encode, OpenSettlementOffspringNamingS2C::decode, OpenSettlementOffspringNamingS2C::handle);
        CHANNEL.registerMessage(id++, OpenVillageDialogueS2C.class, OpenVillageDialogueS2C::encode, OpenVillageDialogueS2C::decode, OpenVillageDialogueS2C::handle);
        CHANNEL.registerMessage(id++, RedRibbonAssaultSyncS2C.class, RedRibbonAssaultSyncS2C::encode, RedRibbonAssaultSyncS2C::decode, RedRibbonAssaultSyncS2C::handle);
        CHANNEL.registerMessage(id++, RenameCompanionChildC2S.class, RenameCompanionChildC2S::encode, RenameCompanionChildC2S::decode, RenameCompanionChildC2S::handle);
        CHANNEL.registerMessage(id++, RenameOwnedCompanionC2S.class, RenameOwnedCompanionC2S::encode, RenameOwnedCompanionC2S::decode, RenameOwnedCompanionC2S::handle);
        CHANNEL.registerMessage(id++, RequestCompanionFamilyC2S.class, RequestCompanionFamilyC2S::encode, RequestCompanionFamilyC2S::decode, RequestCompanionFamilyC2S::handle);
        CHANNEL.registerMessage(id++, RequestCompanionPartnerStatusC2S.class, RequestCompanionPartnerStatusC2S::encode, RequestCompanionPartnerStatusC2S::decode, RequestCompanionPartnerStatusC2S::handle);
        CHANNEL.registerMessage(id++, RequestEncounterAlliesC2S.class, RequestEncounterAlliesC2S::encode, RequestEncounterAlliesC2S::decode, RequestEncounterAlliesC2S::handle);
        CHANNEL.registerMessage(id++, RequestOpenCompanionCreatorC2S.class, RequestOpenCompanionCreatorC2S::encode, RequestOpenCompanionCreatorC2S::decode, RequestOpenCompanionCreatorC2S::handle);
        CHANNEL.registerMessage(id++, SetCompanionHomeC2S.class, SetCompanionHomeC2S::encode, SetCompanionHomeC2S::decode, SetCompanionHomeC2S::handle);
        CHANNEL.registerMessage(id++, SetCompanionPartnerC2S.class, SetCompanionPartnerC2S::encode, SetCompanionPartnerC2S::decode, SetCompanionPartnerC2S::handle);
        CHANNEL.registerMessage(id++, SetCompanionSharedChargeC2S.class, SetCompanionSharedChargeC2S::encode, SetCompanionSharedChargeC2S::decode, SetCompanionSharedChargeC2S::handle);
        CHANNEL.registerMessage(id++, SetCompanionWanderC2S.class, SetCompanionWanderC2S::encode, SetCompanionWanderC2S::decode, SetCompanionWanderC2S::handle);
        CHANNEL.registerMessage(id++, SettlementReviveChoiceC2S.class, SettlementReviveChoiceC2S::encode, SettlementReviveChoiceC2S::decode, SettlementReviveChoiceC2S::handle);
        CHANNEL.registerMessage(id++, SettlementReviveOpenS2C.class, SettlementReviveOpenS2C::encode, SettlementReviveOpenS2C::decode, SettlementReviveOpenS2C::handle);
        CHANNEL.registerMessage(id++, SettlementVisitorChoiceC2S.class, SettlementVisitorChoiceC2S::encode, SettlementVisitorChoiceC2S::decode, SettlementVisitorChoiceC2S::handle);
        CHANNEL.registerMessage(id++, SettlementVisitorOpenS2C.class, SettlementVisitorOpenS2C::encode, SettlementVisitorOpenS2C::decode, SettlementVisitorOpenS2C::handle);
        // StartCompanionFusionC2S, id 57, is a different message from CompanionFusionAnimationS2C
        // at id 9.
        CHANNEL.registerMessage(id++, StartCompanionFusionC2S.class, StartCompanionFusionC2S::encode, StartCompanionFusionC2S::decode, StartCompanionFusionC2S::handle);
        CHANNEL.registerMessage(id++, StartEncounterFightC2S.class, StartEncounterFightC2S::encode, StartEncounterFightC2S::decode, StartEncounterFightC2S::handle);
        CHANNEL.registerMessage(id++, ToggleCombatC2S.class, ToggleCombatC2S::encode, ToggleCombatC2S::decode, ToggleCombatC2S::handle);
        CHANNEL.registerMessage(id++, ToggleFollowC2S.class, ToggleFollowC2S::encode, ToggleFollowC2S::decode, ToggleFollowC2S::handle);
        CHANNEL.registerMessage(id++, ToggleStayC2S.class, ToggleStayC2S::encode, ToggleStayC2S::decode, ToggleStayC2S::handle);
        CHANNEL.registerMessage(id++, UpdateCompanionAppearanceC2S.class, UpdateCompanionAppearanceC2S::encode, UpdateCompanionAppearanceC2S::decode, UpdateCompanionAppearanceC2S::handle);
        CHANNEL.registerMessage(id++, VillageConversationC2S.class, VillageConversationC2S::encode, VillageConversationC2S::decode, VillageConversationC2S::handle);
        CHANNEL.registerMessage(id++, VillageMenuRenameC2S.class, VillageMenuRenameC2S::encode, VillageMenuRenameC2S::decode, VillageMenuRenameC2S::handle);
        CHANNEL.registerMessage(id++, VillageMenuRequestC2S.class, VillageMenuRequestC2S::encode, VillageMenuRequestC2S::decode, VillageMenuRequestC2S::handle);
        CHANNEL.registerMessage(id++, VillageMenuSyncS2C.class, VillageMenuSyncS2C::encode, VillageMenuSyncS2C::decode, VillageMenuSyncS2C::handle);
        CHANNEL.registerMessage(id++, VillageRecruitC2S.class, VillageRecruitC2S::encode, VillageRecruitC2S::decode, VillageRecruitC2S::handle);
        CHANNEL.registerMessage(id++, VillageTaskActionC2S.class, VillageTaskActionC2S::encode, VillageTaskActionC2S::decode, VillageTaskActionC2S::handle);
        // WorldMarkerS2C is the 70th registration, so it gets id 69, the highest id on this
        // channel.
        CHANNEL.registerMessage(id++, WorldMarkerS2C.class, WorldMarkerS2C::encode, WorldMarkerS2C::decode, WorldMarkerS2C::handle);
    }

    /**
     * For client code: sends msg to the server, where its registered handle runs with the sending
     * player as the context sender.
     */
    public static <M> void sendToServer(M msg) {
        CHANNEL.sendToServer(msg);
    }

    public static <M> void sendToPlayer(M msg, ServerPlayer player) {
        // Targets one connected player through PacketDistributor.PLAYER; the distributor evaluates
        // the supplier when it sends.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /**
     * Saves the character with its save method and sends that data, along with the chosen name and
     * personality, to the server in a CreateCompanionC2S.
     */
    public static void sendCreateCompanion(com.dragonminez.common.stats.character.Character character,
                                           String companionName, String personality) {
        sendToServer(new CreateCompanionC2S(character.save(), companionName, personality));
    }
}
