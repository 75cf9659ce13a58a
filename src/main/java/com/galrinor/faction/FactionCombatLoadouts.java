/*
 * Gives each faction companion a one-time random set of techniques drawn from a pool chosen by
 * race. Every 200 level ticks, in the end phase, tick scans the area around each player on a
 * server level for faction members passing m_6084_ whose DMZFactionKiLoadoutAssigned flag is
 * unset, and hands each one to ensure. ensure draws two to four distinct ids, unlocks those the
 * catalog lists as KI techniques, records them under DMZFactionKiTechniques, sets the flag so the
 * companion is not handled again, and syncs the stats.
 */
package com.galrinor.faction;

import com.galrinor.combat.CompanionTechniqueCatalog;
import com.galrinor.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionCombatLoadouts {
    /**
     * Fallback pool for any race not matched in ensure; the race pools below add ids this list
     * lacks, such as final_flash, emperor_death_beam and supernova.
     */
    private static final List<String> COMMON = List.of(
            "ki_barrage", "masenko", "kamehameha", "galick_gun", "kienzan", "makkanko",
            "burning_attack", "big_bang", "sokidan", "death_beam", "taiyoken");
    private static final List<String> SAIYAN = List.of("galick_gun", "kamehameha", "burning_attack",
            "big_bang", "final_flash", "ki_barrage", "masenko");
    private static final List<String> FROST = List.of("death_beam", "emperor_death_beam", "supernova",
            "ki_barrage", "kienzan", "big_bang");
    private static final List<String> NAMEK = List.of("masenko", "makkanko", "kienzan",
            "ki_barrage", "taiyoken", "kamehameha");

    private FactionCombatLoadouts() {}

    public static void ensure(CompanionEntity npc, ServerLevel level) {
        CompoundTag tag = npc.getPersistentData();
        if (!tag.m_128471_("DMZFactionMember") || tag.m_128471_("DMZFactionKiLoadoutAssigned")) return;
        String race = npc.getCompanionCharacter().getRaceName().toLowerCase(Locale.ROOT);
        // The race name is lower-cased first, so the match ignores case, and any unlisted name
        // falls to COMMON.
        List<String> base = switch (race) {
            case "saiyan" -> SAIYAN;
            case "frostdemon" -> FROST;
            case "namekian", "namekian_orange", "namekian_buffed" -> NAMEK;
            default -> COMMON;
        };
        List<String> available = new ArrayList<>(base);
        // count is 2, 3 or 4 draws. Removing each drawn id from the copy keeps the draws distinct,
        // and the loop also stops early if the pool runs out.
        int count = 2 + level.f_46441_.m_188503_(3);
        ListTag learned = new ListTag();
        for (int i = 0; i < count && !available.isEmpty(); i++) {
            String id = available.remove(level.f_46441_.m_188503_(available.size()));
            var entry = CompanionTechniqueCatalog.findTechnique(id);
            // An id not found in the catalog, or not KI-typed, still uses up a draw, so a
            // companion can end with fewer than count techniques, or none.
            if (entry != null && entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI) {
                npc.getCompanionStats().unlockKiTechnique(id);
                learned.add(StringTag.m_129297_(id));
            }
        }
        tag.m_128365_("DMZFactionKiTechniques", learned);
        // The flag is set even when learned is empty, so a companion is never given a second draw.
        tag.m_128379_("DMZFactionKiLoadoutAssigned", true);
        npc.syncCompanionStats();
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || level.m_46467_() % 200L != 0L) {
            return;
        }
        // A companion near several players can match more than once, but the filter and ensure's
        // own flag check skip it after the first assignment.
        for (ServerPlayer player : level.m_6907_()) {
            for (CompanionEntity npc : level.m_6443_(CompanionEntity.class,
                    player.m_20191_().m_82400_(96.0),
                    value -> value.m_6084_()
                            && value.getPersistentData().m_128471_("DMZFactionMember")
                            && !value.getPersistentData().m_128471_("DMZFactionKiLoadoutAssigned"))) {
                ensure(npc, level);
            }
        }
    }
}
