package com.galrinor.settlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrinor.HostFixtures;
import com.galrinor.client.settlement.SettlementCreationScreen;
import com.galrinor.client.settlement.SettlementMenuScreen;
import com.galrinor.entity.CompanionEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.GameHost;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Founding a settlement, its buildings, and its residents' homes and jobs. */
class SettlementHostTest {

    /** What the player is told while the action runs and on the tick after it. */
    static List<String> said(GameHost host, Runnable action) {
        int before = host.messages().size();
        action.run();
        host.tick(1);
        List<String> all = host.messages();
        return List.copyOf(all.subList(before, all.size()));
    }

    static CompanionEntity resident(GameHost host, String name, String race) {
        CompanionEntity companion = HostFixtures.createCompanion(host, name, race, "Calm");
        List<String> said = said(host, () -> SettlementNetwork.sendAction("movein " + companion.m_20148_()));
        assertTrue(said.contains(name + " assigned to the settlement and summoned."), said.toString());
        return companion;
    }

    /** A 3x3 room around the player's feet: walls, roof, a door and (optionally) a bed. */
    private static void buildHouse(GameHost host, boolean bed) {
        ServerLevel level = host.player().m_284548_();
        BlockPos c = host.player().m_20183_();
        Block wall = Blocks.f_50493_;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            level.m_46597_(c.m_7918_(x, 2, z), wall.m_49966_());
            if (Math.abs(x) == 2 || Math.abs(z) == 2) for (int y = 0; y <= 1; y++) level.m_46597_(c.m_7918_(x, y, z), wall.m_49966_());
        }
        Block door = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("oak_door"));
        level.m_46597_(c.m_7918_(0, 0, -2), door.m_49966_());
        level.m_46597_(c.m_7918_(0, 1, -2), door.m_49966_());
        if (bed) {
            Block redBed = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("red_bed"));
            level.m_46597_(c.m_7918_(1, 0, 1), redBed.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        }
    }

    private static ItemStack blueprint(GameHost host) {
        host.command("/dmzc settlement blueprint");
        ItemStack held = host.player().m_21120_(InteractionHand.MAIN_HAND);
        assertEquals(SettlementFoundation.BLUEPRINT.get(), held.m_41720_());
        return held;
    }

    private static List<String> useOn(GameHost host, ItemStack blueprint, BlockPos pos) {
        host.player().m_20260_(true);
        return said(host, () -> blueprint.m_41720_().m_6225_(new UseOnContext(host.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false))));
    }

    /** Marks two corners with the blueprint, then presses the menu's manual register entry. */
    static List<String> registerManual(GameHost host, String type, BlockPos a, BlockPos b) {
        ItemStack blueprint = blueprint(host);
        useOn(host, blueprint, a);
        useOn(host, blueprint, b);
        return said(host, () -> SettlementNetwork.sendAction("register manual " + type));
    }

    @Test
    void creationScreenFoundsTheNamedSettlementAndOpensItsMenu() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement menu");
        SettlementCreationScreen screen = assertInstanceOf(SettlementCreationScreen.class, Minecraft.m_91087_().f_91080_);
        EditBox name = (EditBox) screen.m_6702_().get(0);
        name.m_94144_("Capsule Town");
        int left = (screen.f_96543_ - 340) / 2, top = (screen.f_96544_ - 170) / 2;
        List<String> said = said(host, () -> screen.m_6375_(left + 40, top + 130, 0));
        assertTrue(said.contains("Settlement Capsule Town established."), said.toString());
        assertInstanceOf(SettlementMenuScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals(List.of("Capsule Town | Buildings: 0"), host.command("/dmzc settlement info"));
    }

    @Test
    void blueprintNeedsSneakingToFoundAndASecondSettlementIsRefused() {
        GameHost host = GameHost.boot();
        ItemStack blueprint = blueprint(host);
        ServerLevel level = host.player().m_284548_();
        host.player().m_20260_(false);
        assertEquals(List.of("Sneak and right-click to establish a settlement."),
                said(host, () -> blueprint.m_41720_().m_7203_(level, host.player(), InteractionHand.MAIN_HAND)));
        host.player().m_20260_(true);
        assertTrue(said(host, () -> blueprint.m_41720_().m_7203_(level, host.player(), InteractionHand.MAIN_HAND))
                .contains("Settlement New Settlement established."));
        assertTrue(said(host, () -> SettlementNetwork.sendAction("create Other")).contains("You already own a settlement."));
        assertEquals(List.of("Renamed settlement to Kame House"), host.command("/dmzc settlement rename Kame House"));
        host.player().m_6021_(5000.5, 64, 5000.5);
        assertEquals(List.of(), host.command("/dmzc settlement info"));
    }

    @Test
    void settlementNamesMustBePrintable() {
        GameHost host = GameHost.boot();
        assertEquals(List.of("Settlement name must contain 1-40 printable characters."),
                said(host, () -> SettlementNetwork.sendAction("create Bad\u0007Name")));
        assertEquals(List.of("Settlement name must contain 1-40 printable characters."),
                said(host, () -> SettlementNetwork.sendAction("create " + "x".repeat(41))));
        assertEquals(List.of(), host.command("/dmzc settlement info"));
    }

    @Test
    void houseRegistrationScansTheEnclosedRoomAndCountsItsBed() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        buildHouse(host, true);
        assertEquals(List.of("Registered house. Beds: 1. Settlement boundaries expanded."),
                host.command("/dmzc settlement building house"));
        assertEquals(List.of("New Settlement | Buildings: 1"), host.command("/dmzc settlement info"));
    }

    @Test
    void buildingRegistrationRefusesOpenGroundBedlessHousesOutdoorTypesAndStrangers() {
        GameHost host = GameHost.boot();
        assertEquals(List.of("Stand inside or near your settlement to register a building."),
                host.command("/dmzc settlement building house"));
        host.command("/dmzc settlement create");
        assertEquals(List.of("Building rejected: a door is required"), host.command("/dmzc settlement building house"));
        assertEquals(List.of("Use manual corner selection for outdoor and special buildings."),
                host.command("/dmzc settlement building farm"));
        buildHouse(host, false);
        assertEquals(List.of("Building rejected: a house requires at least one bed."),
                host.command("/dmzc settlement building house"));
        assertEquals(List.of("New Settlement | Buildings: 0"), host.command("/dmzc settlement info"));
    }

    @Test
    void manualCornersRegisterAFarmOnceItHasFarmland() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        ItemStack blueprint = blueprint(host);
        assertEquals(List.of("Manual building: corner 1 set to 4, 63, 4"), useOn(host, blueprint, new BlockPos(4, 63, 4)));
        assertEquals(List.of("Manual building: corner 2 set. Open Settlement Menu to register."), useOn(host, blueprint, new BlockPos(8, 63, 8)));
        List<String> said = said(host, () -> SettlementNetwork.sendAction("register manual farm"));
        assertTrue(said.contains("Farm requires at least one farmland block inside the selection."), said.toString());
        host.player().m_284548_().m_46597_(new BlockPos(6, 63, 6), Blocks.f_50093_.m_49966_());
        said = said(host, () -> SettlementNetwork.sendAction("register manual farm"));
        assertTrue(said.contains("Registered farm. Beds: 0. Settlement boundaries expanded."), said.toString());
        BlockPos[] bounds = SettlementFoundation.workplaceBounds(host.server(), host.player().m_20148_(), "farm", BlockPos.f_121853_);
        assertEquals(new BlockPos(4, 63, 4), bounds[0]);
        assertEquals(new BlockPos(8, 63, 8), bounds[1]);
    }

    @Test
    void penCommandsConfigureTheRegisteredAnimalPen() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        assertEquals(List.of("Register an Animal Pen in your settlement first."), host.command("/dmzc settlement pen limit 20"));
        List<String> said = registerManual(host, "pen", new BlockPos(4, 63, 4), new BlockPos(5, 63, 5));
        assertTrue(said.contains("Animal Pen requires an area at least 4 blocks across."), said.toString());
        said = registerManual(host, "pen", new BlockPos(4, 63, 4), new BlockPos(10, 64, 10));
        assertTrue(said.contains("Registered pen. Beds: 0. Settlement boundaries expanded."), said.toString());
        assertEquals(List.of("Animal Pen: maximum 20, slaughter ON"), host.command("/dmzc settlement pen limit 20"));
        assertEquals(List.of("Animal Pen: maximum 20, slaughter OFF"), host.command("/dmzc settlement pen slaughter off"));
        assertEquals(20, SettlementFoundation.penLimit(host.server(), host.player().m_20148_()));
        assertFalse(SettlementFoundation.penSlaughter(host.server(), host.player().m_20148_()));
    }

    @Test
    void residentMovesInTakesAJobAndAHomeBedAndHeadsHome() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        buildHouse(host, true);
        host.command("/dmzc settlement building house");
        CompanionEntity kale = resident(host, "Kale", "saiyan");
        String id = kale.m_20148_().toString();
        assertEquals(List.of("Settlement occupation updated: farmer"), said(host, () -> SettlementNetwork.sendAction("job " + id + " farmer")));
        BlockPos bed = host.player().m_20183_().m_7918_(1, 0, 1);
        assertTrue(said(host, () -> SettlementNetwork.sendAction("homesethere " + id)).contains("Home assigned to Kale at " + bed.m_123344_()));
        SettlementResidentData data = SettlementResidentData.get(host.server());
        assertEquals("farmer", data.getResident(kale.m_20148_()).job());
        assertEquals(bed, data.getBed(kale.m_20148_()));
        assertEquals(List.of("Kale is heading home."), said(host, () -> SettlementNetwork.sendAction("homego " + id)));
        assertTrue(kale.getPersistentData().m_128471_("DMZSettlementGoHome"));
        host.tick(400);
        assertTrue(kale.isStaying() && kale.getPersistentData().m_128471_("DMZSettlementGoHome"), kale.m_20183_().toString());
    }

    @Test
    void residentOrdersNeedAJobABedAndAHouseAndUnknownNamesAreRefused() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        CompanionEntity kale = resident(host, "Kale", "saiyan");
        String id = kale.m_20148_().toString();
        assertEquals(List.of(), said(host, () -> SettlementNetwork.sendAction("job " + id + " pilot")));
        assertEquals(List.of("Kale has no assigned occupation."), said(host, () -> SettlementNetwork.sendAction("residentwork " + id)));
        assertEquals(List.of("Kale has no assigned bed."), said(host, () -> SettlementNetwork.sendAction("homego " + id)));
        assertEquals(List.of("Stand inside a registered House to set a home."), host.command("/dmzc settlement home assign Kale"));
        assertEquals(List.of("No settlement resident named 'Nobody' was found."), host.command("/dmzc settlement home assign Nobody"));
        assertEquals("resident", SettlementResidentData.get(host.server()).getResident(kale.m_20148_()).job());
    }

    @Test
    void residentMovesBackOutToTheRoster() {
        GameHost host = GameHost.boot();
        host.command("/dmzc settlement create");
        CompanionEntity kale = resident(host, "Kale", "saiyan");
        List<String> said = said(host, () -> SettlementNetwork.sendAction("moveout " + kale.m_20148_()));
        assertTrue(said.contains("Kale returned to your Companion roster."), said.toString());
        assertFalse(SettlementResidentData.get(host.server()).isResident(kale.m_20148_()));
    }
}
