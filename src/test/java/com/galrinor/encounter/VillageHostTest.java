/*
 * Checks the village-resident feature on a booted GameHost. Each test places a village structure
 * at the origin chunk and ticks 160 ticks for the scan that populates it. Tests then drive
 * residents through conversation, recruitment, menu renaming, supply runs, sparring and village
 * events, using packets and commands. Results are read from VillageResidentData on the server,
 * from resident NBT flags, and reflectively from the open client screens.
 */
package com.galrinor.encounter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrinor.client.VillageCompanionMenuScreen;
import com.galrinor.client.dialogue.VillageDialogueScreen;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.VillageConversationC2S;
import com.galrinor.network.VillageMenuRenameC2S;
import com.galrinor.network.VillageMenuRequestC2S;
import com.galrinor.network.VillageRecruitC2S;
import com.galrinor.network.VillageTaskActionC2S;
import com.galrinor.world.VillageResidentData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.host.GameHost;
import org.junit.jupiter.api.Test;

class VillageHostTest {
    /**
     * The village id the tests expect for the structure placed at chunk 0,0 of the overworld.
     */
    private static final String VILLAGE = "minecraft:overworld:0:0";

    /** A village structure around the player (world generation would have placed it), then the 8-second scan. */
    private static List<CompanionEntity> enterVillage(GameHost host) {
        // Registers a structure start under the village tag, covering X and Z from -40 to 40 and Y
        // from 56 to 72, around the player.
        host.player().m_284548_().m_215010_().place(StructureTags.f_215889_,
                new StructureStart(null, new ChunkPos(0, 0), new BoundingBox(-40, 56, -40, 40, 72, 40)));
        // 160 ticks make the 8 seconds at 20 ticks per second. After that, residents are gathered
        // within 64 blocks of the player's box by their DMZVillageResident flag.
        host.tick(160);
        return host.player().m_284548_().m_6443_(CompanionEntity.class, host.player().m_20191_().m_82400_(64.0D),
                c -> c.getPersistentData().m_128471_("DMZVillageResident"));
    }

    private static CompanionEntity nearResident(GameHost host) {
        // Takes the first resident, so an empty village throws here. The player is then placed 1
        // block away on X, inside every range check that follows.
        CompanionEntity resident = enterVillage(host).get(0);
        host.player().m_6021_(resident.m_20185_() + 1.0D, resident.m_20186_(), resident.m_20189_());
        return resident;
    }

    private static VillageResidentData data(GameHost host) {
        return VillageResidentData.get(host.server());
    }

    @Test
    void residentsMoveIntoADiscoveredVillage() {
        GameHost host = GameHost.boot();
        List<CompanionEntity> residents = enterVillage(host);
        assertTrue(data(host).isDiscovered(host.player().m_20148_(), VILLAGE));
        // The saved Residents list and the spawned companions must match one for one, with at
        // least two of them.
        assertEquals(data(host).getVillage(VILLAGE).m_128437_("Residents", 10).size(), residents.size());
        assertTrue(residents.size() >= 2, residents.toString());
        for (CompanionEntity resident : residents) {
            assertEquals(VILLAGE, resident.getPersistentData().m_128461_("DMZVillageId"));
            assertTrue(resident.isWandering() && resident.hasHome() && resident.getOwnerUUID() == null);
        }
        // A second scan must not add residents.
        host.tick(160);
        assertEquals(residents.size(), data(host).getVillage(VILLAGE).m_128437_("Residents", 10).size(), "a village is populated once");
    }

    @Test
    void talkingToAResidentOpensTheDialogueAndConversationRaisesRelationshipOncePerCooldown() {
        GameHost host = GameHost.boot();
        CompanionEntity resident = nearResident(host);
        host.player().m_36157_(resident, InteractionHand.MAIN_HAND);
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof VillageDialogueScreen, String.valueOf(Minecraft.m_91087_().f_91080_));
        // Two conversations in a row yield one +5 message and a relationship of 5, because the
        // second falls inside the cooldown.
        CompanionNetwork.sendToServer(new VillageConversationC2S(resident.m_19879_()));
        CompanionNetwork.sendToServer(new VillageConversationC2S(resident.m_19879_()));
        assertEquals(List.of("Conversation: Relationship +5 (5/100)."),
                host.messages().stream().filter(m -> m.startsWith("Conversation")).toList());
        assertEquals(5, data(host).getRelationship(host.player().m_20148_(), resident.m_20148_()));
    }

    @Test
    void recruitingNeedsEightyRelationshipAndCloseRange() {
        GameHost host = GameHost.boot();
        CompanionEntity resident = nearResident(host);
        // A brand-new resident has relationship 0, so recruiting is refused until the command sets
        // it to 80.
        CompanionNetwork.sendToServer(new VillageRecruitC2S(resident.m_19879_()));
        assertTrue(host.messages().contains("You need 80 relationship to recruit this resident."), host.messages().toString());
        host.command("/dmzc village relationship 80");
        // At 20 blocks the player is outside the 8-block recruit range. The retry from 1 block
        // succeeds and turns the resident into an owned companion.
        host.player().m_6021_(resident.m_20185_() + 20.0D, resident.m_20186_(), resident.m_20189_());
        CompanionNetwork.sendToServer(new VillageRecruitC2S(resident.m_19879_()));
        assertTrue(host.messages().contains("Move within 8 blocks of the resident to recruit them."));
        host.player().m_6021_(resident.m_20185_() + 1.0D, resident.m_20186_(), resident.m_20189_());
        CompanionNetwork.sendToServer(new VillageRecruitC2S(resident.m_19879_()));
        assertTrue(host.messages().contains(resident.getCompanionDisplayName() + " joined your Companions roster!"));
        assertTrue(resident.isOwnedBy(host.player()));
        assertFalse(resident.getPersistentData().m_128471_("DMZVillageResident"));
        assertTrue(host.command("/dmzc companions").stream().anyMatch(l -> l.contains(resident.getCompanionDisplayName())));
    }

    @Test
    void villageMenuListsTheVillageAndRenameRenamesIt() throws Exception {
        GameHost host = GameHost.boot();
        List<CompanionEntity> residents = enterVillage(host);
        CompanionNetwork.sendToServer(new VillageMenuRequestC2S());
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof VillageCompanionMenuScreen);
        // The name is saved trimmed. The rename for an undiscovered village id must not replace
        // it.
        CompanionNetwork.sendToServer(new VillageMenuRenameC2S(VILLAGE, "  Pepper Town "));
        CompanionNetwork.sendToServer(new VillageMenuRenameC2S("minecraft:overworld:9:9", "Nowhere"));
        assertEquals("Pepper Town", data(host).getVillageName(host.player().m_20148_(), VILLAGE));
        var field = VillageCompanionMenuScreen.class.getDeclaredField("data");
        field.setAccessible(true);
        // The open menu's data tag is read reflectively. Its first village must already show the
        // new name and the live resident count.
        CompoundTag shown = ((CompoundTag) field.get(Minecraft.m_91087_().f_91080_)).m_128437_("Villages", 10).m_128728_(0);
        assertEquals("Pepper Town", shown.m_128461_("Name"));
        assertEquals(residents.size(), shown.m_128451_("ResidentCount"));
    }

    @Test
    void supplyRunIsStartedAndDeliveredForRelationship() {
        GameHost host = GameHost.boot();
        ServerPlayer player = host.player();
        CompanionEntity resident = nearResident(host);
        CompanionNetwork.sendToServer(new VillageTaskActionC2S(resident.m_19879_(), "supplies"));
        CompoundTag mission = player.getPersistentData().m_128469_("DMZVillageMission");
        // The mission names its supply item by registry id and its Required count. The test grants
        // exactly that many before delivering.
        var item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(mission.m_128461_("SupplyItem")));
        player.m_150109_().m_36054_(new ItemStack(item, mission.m_128451_("Required")));
        CompanionNetwork.sendToServer(new VillageTaskActionC2S(resident.m_19879_(), "deliver_supplies"));
        assertTrue(host.messages().contains("Supplies Delivered completed! Relationship +20 (20/100)."), host.messages().toString());
        // Delivery consumes every stack of the supply item and raises relationship by 20.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) assertFalse(player.m_150109_().m_8020_(i).m_150930_(item));
        assertEquals(20, data(host).getRelationship(player.m_20148_(), resident.m_20148_()));
    }

    @Test
    void villageMissionRules() {
        GameHost host = GameHost.boot();
        CompanionEntity resident = nearResident(host);
        // "defense" is refused as not playable. "spar" starts a task, and the "supplies" that
        // follows is refused while that task runs.
        CompanionNetwork.sendToServer(new VillageTaskActionC2S(resident.m_19879_(), "defense"));
        assertTrue(host.messages().contains("This mission is not playable yet."));
        CompanionNetwork.sendToServer(new VillageTaskActionC2S(resident.m_19879_(), "spar"));
        CompanionNetwork.sendToServer(new VillageTaskActionC2S(resident.m_19879_(), "supplies"));
        assertTrue(host.messages().contains("Finish or cancel your current task first using /dmzc task end."));
        // 760 ticks are enough for sparring to finish and award +2.
        host.tick(760);
        assertTrue(host.messages().contains("Village Sparring completed! Relationship +2 (2/100)."), host.messages().toString());
    }

    @Test
    void villageEventsBringAttacksThatTheSwitchCancels() {
        GameHost host = GameHost.boot();
        enterVillage(host);
        host.command("/dmzc village events on");
        String name = data(host).getVillageName(host.player().m_20148_(), VILLAGE);
        // Ticks in steps of 1280, at most 100 times, until the attack message names the village.
        for (int i = 0; i < 100 && !host.messages().contains(name + " is under attack!"); i++) host.tick(1280);
        // The attack is sampled before events are switched off. Switching them off must end the
        // attack and record "Cancelled" in the first history entry.
        boolean attacked = data(host).isVillageUnderAttack(VILLAGE, System.currentTimeMillis());
        host.command("/dmzc village events off");
        assertTrue(attacked, host.messages().toString());
        assertFalse(data(host).isVillageUnderAttack(VILLAGE, System.currentTimeMillis()));
        CompoundTag last = data(host).getVillageHistory(VILLAGE).m_128728_(0);
        assertEquals("Cancelled", last.m_128461_("Outcome"));
    }
}
