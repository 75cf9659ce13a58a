/*
 * Tracks companion training sessions entirely through keys in each companion's persistent data.
 * start (reached from the kiorb command) and tick (a random idle start) write an end mark
 * DMZFactionTrainingUntil 180 past level.m_46467_() and an activity label. busy reads that mark.
 * The living-tick handler shows particles until the mark passes, then clears it, sets a cooldown
 * and credits the finished session. A target, sparring or a failed m_6084_ check removes the mark
 * early with no credit.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.CompanionKiOrbParticles;
import com.galrinor.settlement.SettlementFriendlyTraining;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(
        modid = "galrinor",
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionTrainingEvents {
    private FactionTrainingEvents() {}

    /**
     * True only while the stored end mark is still greater than the current level.m_46467_()
     * value.
     */
    public static boolean busy(CompanionEntity npc, ServerLevel level) {
        return npc.getPersistentData().m_128454_("DMZFactionTrainingUntil") > level.m_46467_();
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Builds /dmzc kiorb <companionname>; greedyString takes the rest of the input, so names
        // may contain spaces.
        event.getDispatcher().register(
                Commands.m_82127_("dmzc").then(Commands.m_82127_("kiorb")
                        .then(Commands.m_82129_("companionname",
                                        StringArgumentType.greedyString())
                                .executes(ctx -> command(
                                        ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "companionname"))))));
    }

    /**
     * Returns 1 on success and 0 on every rejection, and each rejection sends the player a message
     * explaining why.
     */
    private static int command(ServerPlayer player, String targetName) {
        // The box grown by 10 is only a coarse search; the filter keeps squared distance up to
        // 100, a 10-block radius, and compares names ignoring case.
        List<CompanionEntity> found = player.m_284548_().m_6443_(CompanionEntity.class,
                player.m_20191_().m_82400_(10.0),
                npc -> npc.m_20280_(player) <= 100.0
                        && npc.getCompanionDisplayName().equalsIgnoreCase(targetName));
        // Exactly one match is required, so an ambiguous name never picks a companion arbitrarily;
        // zero and several matches get different messages.
        if (found.size() != 1) {
            player.m_213846_(Component.m_237113_(found.isEmpty()
                    ? "No loaded companion with that name within 10 blocks."
                    : "More than one nearby companion has that name."));
            return 0;
        }
        CompanionEntity npc = found.get(0);
        if (!npc.m_6084_() || npc.isCompanionDead() || npc.isKnockedOut()
                || npc.isSparring() || npc.m_5803_() || npc.m_5448_() != null
                || npc.isMeditating() || SettlementFriendlyTraining.isTraining(npc)) {
            player.m_213846_(Component.m_237113_(
                    "This companion cannot train right now."));
            return 0;
        }
        // Passing forced as true sets DMZKiOrbCommand, so the tick handler runs the session even
        // for a companion that is not a faction member.
        if (!start(npc, player.m_284548_(), true)) {
            player.m_213846_(Component.m_237113_("This companion is already training."));
            return 0;
        }
        player.m_213846_(Component.m_237113_("Ki Orb Training started: "
                + npc.getCompanionDisplayName()));
        return 1;
    }

    /**
     * Refuses with false while an unexpired end mark exists, but does not check the cooldown key.
     * Otherwise, with now at 1000, the session ends at 1180. Membership activity is recorded only
     * when both the member flag and a faction id are present.
     */
    public static boolean start(CompanionEntity npc, ServerLevel level, boolean forced) {
        CompoundTag data = npc.getPersistentData();
        if (data.m_128454_("DMZFactionTrainingUntil") > level.m_46467_()) return false;
        data.m_128356_("DMZFactionTrainingUntil", level.m_46467_() + 180L);
        data.m_128359_("DMZFactionActivity", "Ki Orb Training");
        data.m_128379_("DMZKiOrbCommand", forced);
        npc.m_21573_().m_26573_();
        if (data.m_128471_("DMZFactionMember") && data.m_128403_("DMZFactionId")) {
            FactionPopulation.get(level).recordMemberActivity(
                    data.m_128342_("DMZFactionId"), npc.m_20148_(), "Ki Orb Training",
                    data.m_128461_("DMZFactionName"), level.m_46467_());
        }
        return true;
    }

    @SubscribeEvent
    public static void training(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity npc)
                || !(npc.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag data = npc.getPersistentData();
        // Companions that are neither members nor command-started are skipped entirely.
        if (!data.m_128471_("DMZFactionMember") && !data.m_128471_("DMZKiOrbCommand")) return;
        long end = data.m_128454_("DMZFactionTrainingUntil");
        // An end of zero or less means no session is running.
        if (end <= 0L) return;
        // Interruption drops the end mark and command flag but sets no cooldown, credits no
        // completion and leaves the old activity label.
        if (npc.m_5448_() != null || npc.isSparring() || !npc.m_6084_()) {
            data.m_128473_("DMZFactionTrainingUntil");
            data.m_128473_("DMZKiOrbCommand");
            return;
        }
        long now = level.m_46467_();
        // The activity is read before it is overwritten so that completeTraining receives the
        // session's label. The cooldown ends 1800 to 3599 after now; with now at 5000, it ends
        // between 6800 and 8599.
        if (now >= end) {
            String activity = data.m_128461_("DMZFactionActivity");
            data.m_128473_("DMZFactionTrainingUntil");
            data.m_128356_("DMZFactionTrainingCooldown",
                    now + 1800L + level.f_46441_.m_188503_(1800));
            data.m_128359_("DMZFactionActivity", "Resting after training");
            data.m_128405_("DMZFactionCompletedTraining",
                    data.m_128451_("DMZFactionCompletedTraining") + 1);
            data.m_128473_("DMZKiOrbCommand");
            if (data.m_128471_("DMZFactionMember")) {
                FactionDynamicGrowth.completeTraining(npc, level, activity);
            }
            FactionPopulation.checkPromotion(npc, level);
            // Logs a faction event only on the 8th, 16th, 24th and later multiples of completed
            // sessions, and only if a faction id exists.
            if (data.m_128451_("DMZFactionCompletedTraining") % 8 == 0
                    && data.m_128403_("DMZFactionId")) {
                FactionPopulation.get(level).logEvent(data.m_128342_("DMZFactionId"), "good",
                        data.m_128461_("DMZFactionRawName") + " completed several training sessions.", now);
            }
            return;
        }
        // Repeated on every tick of the session, not only at start.
        npc.m_21573_().m_26573_();
        // Particles are sent only when now is even, which halves their rate.
        if (now % 2L != 0L) return;
        boolean orb = "Ki Orb Training".equals(data.m_128461_("DMZFactionActivity"));
        // The effect is centred at 65% of m_20206_ above the companion's position.
        Vec3 origin = npc.m_20182_().m_82520_(0.0, npc.m_20206_() * 0.65, 0.0);
        if (orb) {
            // The orb shrinks as the session runs out.
            double progress = 1.0 - ((double) (end - now) / 180.0);
            double radius = Math.max(0.14, 1.1 - progress * 0.9);
            // Picks a random point on a circle of that radius with vertical jitter of up to half
            // the radius either way. The negated coordinates passed as offsets point back toward
            // the centre.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            float[] aura = npc.getCompanionCharacter().getActiveRgbAuraColor();
            // Each aura channel is clamped to 0..1; a null or short array falls back to the fixed
            // colour (0.3, 0.75, 1).
            Vector3f color = aura != null && aura.length >= 3
                    ? new Vector3f(Math.max(0f, Math.min(1f, aura[0])),
                    Math.max(0f, Math.min(1f, aura[1])),
                    Math.max(0f, Math.min(1f, aura[2])))
                    : new Vector3f(0.3f, 0.75f, 1f);
            DustParticleOptions ring = new DustParticleOptions(color, 1.0f);
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            double y = (level.f_46441_.m_188500_() - 0.5) * radius;
            level.m_8767_(ring, origin.f_82479_ + x, origin.f_82480_ + y,
                    origin.f_82481_ + z, 0, -x, -y, -z, 0.2);
            level.m_8767_(ring, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    2, 0.11, 0.11, 0.11, 0.01);
            level.m_8767_(CompanionKiOrbParticles.CORE.get(), origin.f_82479_,
                    origin.f_82480_, origin.f_82481_, 2, 0, 0, 0, 0);
        } else {
            // Any other label, such as Focus Training, gets a plain spread of a vanilla particle
            // type.
            level.m_8767_(ParticleTypes.f_123809_, origin.f_82479_, origin.f_82480_,
                    origin.f_82481_, 2, 0.25, 0.4, 0.25, 0.02);
        }
    }

    /**
     * Skips while busy, on cooldown, targeting, sparring or when m_20159_ is true; otherwise it
     * starts a session on a 1-in-48 roll. It picks either label with even odds and never sets
     * DMZKiOrbCommand.
     */
    public static void tick(CompanionEntity npc, ServerLevel level) {
        CompoundTag data = npc.getPersistentData();
        long now = level.m_46467_();
        if (busy(npc, level) || data.m_128454_("DMZFactionTrainingCooldown") > now
                || npc.m_5448_() != null || npc.isSparring() || npc.m_20159_()) return;
        if (level.f_46441_.m_188503_(48) != 0) return;
        data.m_128356_("DMZFactionTrainingUntil", now + 180L);
        data.m_128359_("DMZFactionActivity",
                level.f_46441_.m_188499_() ? "Ki Orb Training" : "Focus Training");
        // Unlike start, this records the activity whenever an id exists, without checking the
        // member flag.
        if (data.m_128403_("DMZFactionId")) {
            FactionPopulation.get(level).recordMemberActivity(
                    data.m_128342_("DMZFactionId"), npc.m_20148_(),
                    data.m_128461_("DMZFactionActivity"),
                    data.m_128461_("DMZFactionName"), now);
        }
        npc.m_21573_().m_26573_();
    }
}
