/*
 * Lets operators stop players from damaging companion entities, with a separate saved on/off
 * switch for settlement residents, unowned village residents and a player's own companions.
 * Commands under dmzc friendlyfist read or flip these switches in a world-saved Settings record.
 * The attack and hurt listeners both ask shouldProtect, which finds the attacking player, lets
 * sparring, training and faction companions through, and then picks which switch applies. All
 * switches start off, because a fresh Settings has all three flags false.
 */
package com.galrinor.events;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementCompanionSpar;
import com.galrinor.settlement.SettlementFriendlyTraining;
import com.galrinor.settlement.SettlementResidentData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionFriendlyFist {
    private static final String DATA_NAME = "galrinor_friendlyfist";

    private CompanionFriendlyFist() {}

    /**
     * Holds three flags saved by name; load and the save method must use the same tag keys, and a
     * missing key reads as false.
     */
    public static final class Settings extends SavedData {
        private boolean villager, personal, settlement;
        public static Settings load(CompoundTag tag) {
            Settings settings = new Settings(); settings.villager = tag.m_128471_("Villager"); settings.personal = tag.m_128471_("Personal"); settings.settlement = tag.m_128471_("Settlement"); return settings;
        }
        @Override public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("Villager", villager); tag.m_128379_("Personal", personal); tag.m_128379_("Settlement", settlement); return tag;
        }
        /**
         * Loads the saved record if there is one, or else creates a blank one, so the commands and
         * the damage checks always get an instance to share.
         */
        static Settings get(MinecraftServer server) { return server.m_129783_().m_8895_().m_164861_(Settings::load, Settings::new, DATA_NAME); }
        boolean enabled(String group) { return switch (group) { case "villager" -> villager; case "personal" -> personal; case "settlement" -> settlement; default -> false; }; }
        /**
         * Only a known group marks the data dirty; an unknown name returns early, so nothing is
         * saved.
         */
        void set(String group, boolean value) { switch (group) { case "villager" -> villager = value; case "personal" -> personal = value; case "settlement" -> settlement = value; default -> { return; } } m_77762_(); }
    }

    @SubscribeEvent public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher(); LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("friendlyfist");
        // For each group, builds on and off branches that need permission level 2, while the bare
        // group name, open to any source, reports the status, e.g. dmzc friendlyfist villager off.
        for (String group : new String[]{"villager", "personal", "settlement"}) root.then(Commands.m_82127_(group).then(Commands.m_82127_("on").requires(s -> s.m_6761_(2)).executes(ctx -> update(ctx.getSource(), group, true))).then(Commands.m_82127_("off").requires(s -> s.m_6761_(2)).executes(ctx -> update(ctx.getSource(), group, false))).executes(ctx -> status(ctx.getSource(), group)));
        d.register(Commands.m_82127_("dmzc").then(root));
    }
    /**
     * Writes the flag and replies to the source with the broadcast flag set, unlike status;
     * returning 1 reports one success to the command system.
     */
    private static int update(CommandSourceStack source, String group, boolean on) { Settings.get(source.m_81377_()).set(group, on); source.m_288197_(() -> Component.m_237113_("Friendly Fist " + group + ": " + (on ? "ON" : "OFF")), true); return 1; }
    private static int status(CommandSourceStack source, String group) { boolean on = Settings.get(source.m_81377_()).enabled(group); source.m_288197_(() -> Component.m_237113_("Friendly Fist " + group + ": " + (on ? "ON" : "OFF")), false); return 1; }

    /**
     * Both the attack and the hurt event are cancelled at highest priority, so the block happens
     * before lower-priority listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void preventAttack(LivingAttackEvent event) { if (shouldProtect(event.getEntity(), event.getSource())) event.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void preventHurt(LivingHurtEvent event) { if (shouldProtect(event.getEntity(), event.getSource())) event.setCanceled(true); }

    private static boolean shouldProtect(Entity target, DamageSource source) {
        // Only server-side companions are considered.
        if (!(target instanceof CompanionEntity companion) || target.m_9236_().m_5776_()) return false;
        // The attacker is the causing entity if it is a player, else the direct entity if it is a
        // player, else a projectile's player owner; e.g. an arrow shot by a player resolves to
        // that player.
        ServerPlayer attacker = source.m_7639_() instanceof ServerPlayer player ? player : source.m_7640_() instanceof ServerPlayer directPlayer ? directPlayer : source.m_7640_() instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer projectileOwner ? projectileOwner : null;
        if (attacker == null) return false;
        MinecraftServer server = target.m_20194_(); if (server == null) return false;
        // Companions that are sparring, in a flight spar, in a settlement spar, training or in a
        // faction take damage as normal.
        if (companion.isSparring() || companion.getPersistentData().m_128471_("DMZFlightSparActive")) return false;
        if (SettlementCompanionSpar.isSparring(companion)) return false;
        if (SettlementFriendlyTraining.isTraining(companion)) return false;
        if (companion.getPersistentData().m_128471_("DMZFactionMember")) return false;
        // Residency is checked first, so a settlement resident follows the settlement switch even
        // if it is also tagged as a village resident.
        if (SettlementResidentData.get(server).isResident(companion.m_20148_())) return Settings.get(server).enabled("settlement");
        // This applies only to village residents that have no owner.
        if (companion.getPersistentData().m_128471_("DMZVillageResident") && companion.getOwnerUUID() == null) return Settings.get(server).enabled("villager");
        // Otherwise only a hit from the companion's own owner can be blocked, and the personal
        // switch decides it.
        return companion.getOwnerUUID() != null && companion.getOwnerUUID().equals(attacker.m_20148_()) && !Settings.get(server).enabled("personal");
    }
}
