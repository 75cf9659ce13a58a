/*
 * Registers the /dmzc faction and settlement commands and builds faction settlements from
 * structure templates. Handlers get the executing player, act on FactionPopulation data for that
 * player's level and reply through the command source; exceptions are caught and answered with
 * result 0. placeAt is the shared builder: it takes a FactionSitePlan, checks that every planned
 * template exists, places each one at a fixed offset around the center on a median ground height,
 * fills dirt underneath, then registers the population and the combined footprint of what was
 * placed.
 */
package com.galrinor.faction;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.Optional;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionSettlementCommand {
    /**
     * Center offsets from the settlement center, indexed by a building's position in
     * plan.buildings(): four corners 21 blocks out on each axis, then the middle.
     */
    private static final int[][] OFFSETS = {
            {-21, -21}, {21, -21}, {-21, 21}, {21, 21}, {0, 0}
    };

    private FactionSettlementCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // rep, clash and every settlement subcommand require permission level 2 through
        // requires(), which hides them from others; bare "settlement" checks the level inside its
        // executor and returns 0 with no message; "menu" is open to everyone.
        dispatcher.register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("faction")
                        .then(Commands.m_82127_("rep").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("settlementname", StringArgumentType.string())
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(-100, 100))
                                                .executes(ctx -> reputation(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "settlementname"),
                                                        IntegerArgumentType.getInteger(ctx, "value"))))))
                        .then(Commands.m_82127_("clash").requires(source -> source.m_6761_(2))
                                .executes(ctx -> FactionLiveClashes.force(ctx.getSource())))
                        .then(Commands.m_82127_("menu").executes(ctx -> openMenu(ctx.getSource()))))
                .then(Commands.m_82127_("settlement")
                        .executes(ctx -> ctx.getSource().m_6761_(2) ? generate(ctx.getSource()) : 0)
                        .then(Commands.m_82127_("generate").requires(source -> source.m_6761_(2)).executes(ctx -> generate(ctx.getSource())))
                        .then(Commands.m_82127_("tp").requires(source -> source.m_6761_(2)).executes(ctx -> teleport(ctx.getSource())))
                        .then(Commands.m_82127_("locate").requires(source -> source.m_6761_(2)).executes(ctx -> locate(ctx.getSource())))));
    }

    /**
     * The faction is matched by Name case-insensitively against the overview list, first match
     * wins; FactionReputation.adjust returns the new value, shown as "x/100", and the menu is
     * reopened to show it. Any exception, including one while getting the player, gives a generic
     * error.
     */
    private static int reputation(CommandSourceStack source, String name, int amount) {
        try {
            ServerPlayer player = source.m_81375_();
            FactionPopulation data = FactionPopulation.get(player.m_284548_());
            CompoundTag selected = null;
            CompoundTag overview = data.overview(player.m_284548_());
            ListTag factions = overview.m_128437_("Factions", 10);
            for (int i = 0; i < factions.size(); i++) {
                CompoundTag entry = factions.m_128728_(i);
                if (entry.m_128461_("Name").equalsIgnoreCase(name)) {
                    selected = entry;
                    break;
                }
            }
            if (selected == null || !selected.m_128403_("Id")) {
                source.m_81352_(Component.m_237113_("Faction not found: " + name));
                return 0;
            }
            int result = FactionReputation.adjust(player, selected.m_128342_("Id"), amount);
            source.m_288197_(() -> Component.m_237113_("Faction " + name + " reputation: " + result + "/100"), true);
            FactionMenuNetwork.open(player);
            return 1;
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("Could not change faction reputation."));
            return 0;
        }
    }

    /**
     * Fails silently with 0, with no message to the source.
     */
    private static int openMenu(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            FactionMenuNetwork.open(player);
            return 1;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Reports the nearest registered settlement center in the player's own level; null means that
     * level has none.
     */
    private static int locate(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            BlockPos center = FactionPopulation.get(player.m_284548_()).nearestSettlement(player.m_20183_());
            if (center == null) {
                source.m_81352_(Component.m_237113_("No registered Faction Settlements in this dimension."));
                return 0;
            }
            source.m_288197_(() -> Component.m_237113_("Nearest Faction Settlement: "
                    + center.m_123341_() + ", " + center.m_123342_() + ", " + center.m_123343_()), false);
            return 1;
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("Could not locate a Faction Settlement."));
            return 0;
        }
    }

    private static int teleport(CommandSourceStack source) {
        if (!FactionGenerationConfig.ENABLED.get()) {
            source.m_81352_(Component.m_237113_("Faction settlements are disabled in the server config."));
            return 0;
        }
        try {
            ServerPlayer player = source.m_81375_();
            ServerLevel level = player.m_284548_();
            BlockPos center = FactionPopulation.get(level).nearestSettlement(player.m_20183_());
            if (center == null) {
                source.m_81352_(Component.m_237113_("No registered Faction Settlements in this dimension."));
                return 0;
            }
            // The player lands one block above the heightmap top at the center column, at +0.5 to
            // stand in the middle of the block, keeping the current rotation.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.m_123341_(), center.m_123343_());
            player.m_8999_(level, center.m_123341_() + 0.5D, y + 1.0D, center.m_123343_() + 0.5D,
                    player.m_146908_(), player.m_146909_());
            source.m_288197_(() -> Component.m_237113_("Teleported to the nearest Faction Settlement."), false);
            return 1;
        } catch (Exception ex) {
            source.m_81352_(Component.m_237113_("Faction Settlement teleport failed: " + ex.getMessage()));
            return 0;
        }
    }

    /**
     * Starts one block below the MOTION_BLOCKING_NO_LEAVES height and steps down while the
     * block-state check or the fluid-state check matches, never going below m_141937_() + 1;
     * returns the height just above where it stopped, e.g. heightmap 70 and first stop at 69 gives
     * 70.
     */
    private static int ground(ServerLevel level, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y - 1, z);
        while (pos.m_123342_() > level.m_141937_() + 1
                && (level.m_8055_(pos).m_60795_() || !level.m_6425_(pos).m_76178_())) {
            pos.m_122184_(0, -1, 0);
        }
        return pos.m_123342_() + 1;
    }

    /**
     * Samples a 3x3 grid of corners, edge middles and center (sizeX 15 gives offsets 0, 7, 14),
     * sorts the nine heights and takes index 4, the median: 64,64,65,65,65,66,66,70,71 gives 65,
     * so one pit or spike cannot raise or sink the building.
     */
    private static int foundationHeight(ServerLevel level, int x, int z, int sizeX, int sizeZ) {
        int[] values = new int[9];
        int index = 0;
        for (int dx : new int[]{0, sizeX / 2, sizeX - 1}) {
            for (int dz : new int[]{0, sizeZ / 2, sizeZ - 1}) {
                values[index++] = ground(level, x + dx, z + dz);
            }
        }
        Arrays.sort(values);
        return values[4];
    }

    /**
     * For each footprint column, places dirt downward from just under the origin until the
     * m_60804_ check passes, at most 12 blocks and never below m_141937_(), so a building set
     * above uneven ground gets filled in beneath it.
     */
    private static void addSupports(ServerLevel level, BlockPos origin, int sx, int sz) {
        BlockState dirt = Blocks.f_50493_.m_49966_();
        for (int dx = 0; dx < sx; dx++) {
            for (int dz = 0; dz < sz; dz++) {
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;
                int bottom = Math.max(level.m_141937_(), origin.m_123342_() - 12);
                for (int y = origin.m_123342_() - 1; y >= bottom; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60804_(level, pos)) break;
                    level.m_7731_(pos, dirt, 2);
                }
            }
        }
    }

    /**
     * The Random is seeded from the level's random, so each call can give a different plan. If any
     * planned template is missing, it returns 0 before placing anything. Returns 1 when at least
     * one building was placed.
     */
    public static int placeAt(ServerLevel level, BlockPos center, CommandSourceStack source) {
        Random random = new Random(level.f_46441_.m_188505_());
        FactionSitePlan.Plan plan = FactionSitePlan.create(random);

        for (String building : plan.buildings()) {
            ResourceLocation id = new ResourceLocation("galrinor",
                    "faction/" + building);
            if (level.m_215082_().m_230407_(id).isEmpty()) {
                return 0;
            }
        }

        int placed = 0;
        // Starting at the opposite extremes lets the first placed building set the bounds; only
        // placed buildings widen them, so the result is the bounding box of what was actually
        // built.
        int footprintMinX = Integer.MAX_VALUE;
        int footprintMinZ = Integer.MAX_VALUE;
        int footprintMaxX = Integer.MIN_VALUE;
        int footprintMaxZ = Integer.MIN_VALUE;
        for (int i = 0; i < plan.buildings().size(); i++) {
            ResourceLocation id = new ResourceLocation("galrinor",
                    "faction/" + plan.buildings().get(i));
            Optional<StructureTemplate> found = level.m_215082_().m_230407_(id);
            if (found.isEmpty()) continue;
            StructureTemplate structure = found.get();
            int sx = structure.m_163801_().m_123341_();
            int sz = structure.m_163801_().m_123343_();
            // Centers the template on its offset: center x 100, offset -21 and sx 15 give x = 72,
            // spanning 72 to 86.
            int x = center.m_123341_() + OFFSETS[i][0] - sx / 2;
            int z = center.m_123343_() + OFFSETS[i][1] - sz / 2;
            int y = foundationHeight(level, x, z, sx, sz);
            BlockPos origin = new BlockPos(x, y, z);
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .m_74379_(Rotation.NONE)
                    .m_74392_(false);
            // Supports and footprint are updated only when the template reports a successful
            // placement.
            if (structure.m_230328_(level, origin, origin, settings, level.f_46441_, 2)) {
                addSupports(level, origin, sx, sz);
                footprintMinX = Math.min(footprintMinX, x);
                footprintMinZ = Math.min(footprintMinZ, z);
                footprintMaxX = Math.max(footprintMaxX, x + sx - 1);
                footprintMaxZ = Math.max(footprintMaxZ, z + sz - 1);
                placed++;
            }
        }

        // Population is created only when something was placed; otherwise the member count is
        // reported as 0.
        int members = placed > 0 ? FactionPopulation.create(level, center, plan) : 0;
        if (placed > 0) {
            FactionPopulation.get(level).updateFootprint(center,
                    footprintMinX, footprintMinZ, footprintMaxX, footprintMaxZ);
        }
        // source may be null when placeAt is called without a command; then no message is sent.
        if (source != null) {
            int count = placed;
            source.m_288197_(() -> Component.m_237113_("Faction settlement: " + plan.factionName()
                    + " (" + count + " buildings, " + members + " members)."), true);
        }
        return placed > 0 ? 1 : 0;
    }

    private static int generate(CommandSourceStack source) {
        if (!FactionGenerationConfig.ENABLED.get()) {
            source.m_81352_(Component.m_237113_("Faction settlements are disabled in the server config."));
            return 0;
        }
        try {
            ServerPlayer player = source.m_81375_();
            ServerLevel level = player.m_284548_();
            // The settlement center is 32 blocks along +x and +z from the player's block position.
            BlockPos center = player.m_20183_().m_7918_(32, 0, 32);
            return placeAt(level, center, source);
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Could not place faction settlement: " + e.getMessage()));
            return 0;
        }
    }
}
