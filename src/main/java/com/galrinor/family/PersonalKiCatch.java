/*
 * Runs a reflex mini-game in which a player's child companion throws harmless ki balls and the
 * player must press the arrow key shown on the HUD within 40 ticks. start checks family, age,
 * distance and busy state, moves the child to a clear spot five blocks from the player, and stores
 * a Game keyed by the player's UUID in GAMES. The server-tick handler drives every running Game:
 * it pins both entities, times out unanswered throws, launches new ones and pushes HUD updates,
 * while input scores key presses. A round lasts 400 ticks and passes through end, which restores
 * the child's saved flags and grants Attention when completed. Balls listed in
 * HARMLESS_PROJECTILES have their attacks and impacts cancelled until clearProjectile drops them.
 */
package com.galrinor.family;

import com.galrinor.chat.CompanionSocialDialogue;
import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementFamilyNeeds;
import com.galrinor.world.CompanionFamilyData;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PersonalKiCatch {
    /**
     * Round length in ticks, 400 ticks being 20 seconds at 20 ticks per second.
     */
    private static final int LENGTH = 400;
    /**
     * Ticks the player has to answer one throw before it counts as a miss.
     */
    private static final int RESPONSE = 40;
    /**
     * One game per player UUID, so a player can run only one round at a time.
     */
    private static final Map<UUID, Game> GAMES = new HashMap<>();
    // Ki balls thrown by the game; their hits and impacts are cancelled.
    private static final Set<UUID> HARMLESS_PROJECTILES = new HashSet<>();
    private PersonalKiCatch() {}

    public static boolean active(ServerPlayer player) {
        return GAMES.containsKey(player.m_20148_());
    }

    /**
     * Returns a message for the player in every case; only the final return means a game was
     * registered.
     */
    public static String start(ServerPlayer player, UUID childUuid) {
        if (PersonalHideAndSeek.active(player)) {
            return "Finish Hide & Seek before starting Ki Catch.";
        }
        if (GAMES.containsKey(player.m_20148_())) return "Ki Catch is already running.";
        if (CompanionFamilyData.get(player.f_8924_).getOffspringChildren(player.m_20148_()).stream()
                .noneMatch(child -> child.childUUID().equals(childUuid))) {
            return "That child does not belong to your family.";
        }
        CompanionFamilyData.OffspringRecord record =
                CompanionFamilyData.get(player.f_8924_).getOffspring(childUuid);
        // A missing record or an adult child is refused the same way.
        if (record == null || record.growthStage() == CompanionFamilyData.GrowthStage.ADULT) {
            return "Ki Catch is for children.";
        }

        // The child must be loaded in the player's level and within 12 blocks; the check compares
        // squared distance.
        Object loadedEntity = player.m_284548_().m_8791_(childUuid);
        if (!(loadedEntity instanceof CompanionEntity child)
                || child.m_20280_(player) > 12.0D * 12.0D) {
            return "Summon your child close to play Ki Catch.";
        }
        if (!child.m_6084_() || child.isCompanionDead() || child.isKnockedOut()
                || child.m_5803_() || child.isMeditating() || child.isSparring()
                || child.m_5448_() != null) {
            return "Your child is busy right now.";
        }

        // Searched before any child state changes, so a failed search leaves the child untouched.
        Vec3 stand = findSafeStand(player, child);
        if (stand == null) return "Ki Catch needs a safe, clear five-block area.";
        Game game = new Game(child, player, stand);
        // These flags were already copied into Game by its constructor, so end can put them back.
        child.setFollowEnabled(player, false);
        child.setWandering(false);
        child.setStaying(true);
        child.m_21573_().m_26573_();
        child.m_6021_(stand.f_82479_, stand.f_82480_, stand.f_82481_);
        child.m_20256_(Vec3.f_82478_);
        GAMES.put(player.m_20148_(), game);
        // Shows 20 seconds left with no arrow and a 0/0 score.
        PersonalFamilyNetwork.updateKiHud(player, 20, -1, 0, 0);
        return "Ki Catch started! Use the arrow keys to catch the incoming Ki balls.";
    }

    public static void input(ServerPlayer player, int direction) {
        Game game = GAMES.get(player.m_20148_());
        // Ignores keys outside 0 to 3 and presses while no throw is pending.
        if (game == null || direction < 0 || direction > 3 || game.arrow < 0) return;
        int tick = (int) (game.level.m_46467_() - game.started);
        // Presses arriving after the deadline are left for tick to count as misses.
        if (tick > game.deadline) return;
        // Any pressed key consumes the throw; only a matching key adds a catch, and total was
        // already raised at launch.
        if (direction == game.arrow) game.catches++;
        clearProjectile(game);
        game.lastArrow = game.arrow;
        game.arrow = -1;
        // The gap before the next throw is 2 ticks after a quick follow-up throw and 9 otherwise.
        game.nextThrow = tick + (game.secondThrow ? 2 : 9);
        // Seconds left are rounded up: at tick 381, (400 - 381 + 19) / 20 gives 1.
        PersonalFamilyNetwork.updateKiHud(player, Math.max(0, (LENGTH - tick + 19) / 20),
                -1, game.catches, game.total);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, after the world has updated.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        for (Iterator<Map.Entry<UUID, Game>> iterator = GAMES.entrySet().iterator();
             iterator.hasNext();) {
            Map.Entry<UUID, Game> entry = iterator.next();
            Game game = entry.getValue();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            Object entity = game.level.m_8791_(game.child);
            CompanionEntity child = entity instanceof CompanionEntity found ? found : null;
            // A missing player or child, a level change, death or moving beyond 25 blocks cancels
            // the round without reward.
            if (player == null || child == null || player.m_284548_() != game.level
                    || !child.m_6084_() || child.isCompanionDead()
                    || child.m_20280_(player) > 25.0D * 25.0D) {
                end(player, child, game, false);
                iterator.remove();
                continue;
            }

            int tick = (int) (game.level.m_46467_() - game.started);
            // Keep both player and child pinned in place for the whole round.
            player.m_20256_(Vec3.f_82478_);
            player.m_6021_(game.playerPosition.f_82479_, game.playerPosition.f_82480_,
                    game.playerPosition.f_82481_);
            player.f_19864_ = true;
            child.m_21573_().m_26573_();
            child.m_20256_(Vec3.f_82478_);
            // 0.04 is the squared drift, so the child snaps back only once it is more than 0.2
            // blocks away.
            if (child.m_20182_().m_82557_(game.childPosition) > 0.04D) {
                child.m_6021_(game.childPosition.f_82479_, game.childPosition.f_82480_,
                        game.childPosition.f_82481_);
            }
            // Keeps the child facing the player's eyes so each throw comes from in front.
            child.m_7618_(EntityAnchorArgument.Anchor.EYES, player.m_146892_());

            // Checked after pinning, so the final tick still holds both entities in place.
            if (tick >= LENGTH) {
                end(player, child, game, true);
                iterator.remove();
                continue;
            }
            // An unanswered throw is cleared here; catches stays the same, so it stands as a miss.
            if (game.arrow >= 0 && tick >= game.deadline) {
                clearProjectile(game);
                game.lastArrow = game.arrow;
                game.arrow = -1;
                game.nextThrow = tick + (game.secondThrow ? 2 : 9);
            }
            // No throw starts within the last 40 ticks, so every throw gets its full answer window
            // before the round ends.
            if (game.arrow < 0 && tick >= game.nextThrow && tick + RESPONSE < LENGTH) {
                int arrow = game.level.f_46441_.m_188503_(4);
                // Adding 1 to 3 modulo 4 always lands on a different key, so the same arrow never
                // comes twice in a row.
                if (arrow == game.lastArrow) arrow = (arrow + 1 + game.level.f_46441_.m_188503_(3)) % 4;
                game.arrow = arrow;
                game.deadline = tick + RESPONSE;
                game.total++;
                // A quick follow-up is possible only right after a normal throw, at a 32% chance.
                game.secondThrow = !game.secondThrow && game.level.f_46441_.m_188501_() < 0.32F;
                launchBall(game, child, player);
            }
            // The HUD is refreshed every other tick.
            if (tick % 2 == 0) {
                PersonalFamilyNetwork.updateKiHud(player, (LENGTH - tick + 19) / 20,
                        game.arrow, game.catches, game.total);
            }
        }
    }

    /**
     * Callable with a null player or child; child state is restored whenever the child exists, and
     * player messages are skipped without a player.
     */
    private static void end(ServerPlayer player, CompanionEntity child, Game game,
            boolean completed) {
        clearProjectile(game);
        if (child != null) {
            child.m_21573_().m_26573_();
            child.setStaying(game.staying);
            child.setWandering(game.wander);
            // Follow can only be restored with a player to follow.
            if (player != null && game.follow) child.setFollowEnabled(player, true);
        }
        if (player == null) return;
        PersonalFamilyNetwork.updateKiHud(player, -1, -1, game.catches, game.total);
        if (!completed) {
            player.m_213846_(Component.m_237113_("Ki Catch canceled."));
            return;
        }
        // Example: 12 of 15 gives 48 >= 45 for 15; 8 of 15 gives 16 >= 15 for 10; 7 of 15 gives 5;
        // a perfect round gives 20.
        int reward = game.total == 0 ? 0
                : game.catches == game.total ? 20
                : game.catches * 4 >= game.total * 3 ? 15
                : game.catches * 2 >= game.total ? 10 : 5;
        if (child != null) {
            CompanionSpeechFormatter.speakNearby(child,
                    CompanionSocialDialogue.kiCatch(child, game.catches, game.total), 24.0D);
        }
        if (reward > 0) {
            SettlementFamilyNeeds.get(player.f_8924_).hideAndSeekReward(game.child, reward,
                    game.level.m_46467_());
        }
        player.m_213846_(Component.m_237113_("Ki Catch finished! "
                + game.catches + "/" + game.total + " catches. +" + reward + "% Attention."));
    }

    /**
     * Returns a point five blocks from the player, or null when none of the four sides passes the
     * checks.
     */
    private static Vec3 findSafeStand(ServerPlayer player, CompanionEntity child) {
        Vec3 origin = player.m_20182_();
        Vec3 direction = child.m_20182_().m_82546_(origin);
        direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        // The child straight above or below the player gives no horizontal heading, so the
        // player's flattened look direction is used.
        if (direction.m_82556_() < 0.01D) {
            direction = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        }
        // A player looking straight up or down also yields nothing, so +X is the last fallback.
        if (direction.m_82556_() < 0.01D) direction = new Vec3(1.0D, 0.0D, 0.0D);
        direction = direction.m_82541_();
        // Tries the child's side first, then the two perpendicular sides, then the side opposite
        // the child.
        for (int side = 0; side < 4; side++) {
            Vec3 axis = switch (side) {
                case 1 -> new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
                case 2 -> direction.m_82490_(-1.0D);
                case 3 -> new Vec3(direction.f_82481_, 0.0D, -direction.f_82479_);
                default -> direction;
            };
            Vec3 target = origin.m_82549_(axis.m_82490_(5.0D));
            BlockPos feet = BlockPos.m_274446_(target);
            // The target's chunk must be loaded, the block beneath it must pass the block-state
            // check, and the child's box moved to the target must have no collisions.
            if (player.m_284548_().m_46805_(feet)
                    && player.m_284548_().m_8055_(feet.m_7495_()).m_60804_(
                    player.m_284548_(), feet.m_7495_())
                    && player.m_284548_().m_45756_(child,
                    child.m_20191_().m_82383_(target.m_82546_(child.m_20182_())))) {
                return target;
            }
        }
        return null;
    }

    private static void launchBall(Game game, CompanionEntity child, ServerPlayer player) {
        clearProjectile(game);
        Vec3 start = child.m_146892_();
        Vec3 toward = player.m_146892_().m_82546_(start);
        // Eyes almost in the same spot give no direction to aim along, so no ball is thrown.
        if (toward.m_82556_() < 0.01D) return;
        toward = toward.m_82541_();
        child.m_6674_(InteractionHand.MAIN_HAND);
        KiBlastEntity projectile = new KiBlastEntity(game.level, child);
        projectile.m_5602_(child);
        projectile.setKiType(0);
        projectile.setKiRenderType(0);
        projectile.setSize(0.32F);
        projectile.setKiSpeed(0.12F);
        projectile.setKiDamage(0.0F);
        projectile.setBlockDestructionEnabled(false);
        projectile.setColors(0x4FA3FF, 0xD8F1FF, 0xFFFFFF);
        projectile.setCastTime(0);
        // The ball lives 38 ticks, just under the 40-tick answer window.
        projectile.setMaxLife(38);
        projectile.setTechniqueId("");
        projectile.setArmorPenetration(0);
        projectile.setHeal(false);
        projectile.setFiring(true);
        // Spawned 0.6 blocks toward the player so it starts outside the child's eyes.
        Vec3 spawn = start.m_82549_(toward.m_82490_(0.6D));
        projectile.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        projectile.m_20256_(toward.m_82490_(0.12D));
        projectile.m_146922_(child.m_146908_());
        projectile.m_146926_(child.m_146909_());
        // Only a ball that actually entered the world is tracked and marked harmless.
        if (game.level.m_7967_(projectile)) {
            game.projectile = projectile;
            HARMLESS_PROJECTILES.add(projectile.m_20148_());
        }
    }

    /**
     * Removes the ball from the harmless set before discarding it, so the set never keeps a UUID
     * for a ball the game no longer holds.
     */
    private static void clearProjectile(Game game) {
        if (game.projectile != null) {
            HARMLESS_PROJECTILES.remove(game.projectile.m_20148_());
            game.projectile.m_146870_();
            game.projectile = null;
        }
    }

    /**
     * Cancels any attack whose direct source entity is a tracked game ball.
     */
    @SubscribeEvent
    public static void preventDamage(LivingAttackEvent event) {
        DamageSource source = event.getSource();
        if (source.m_7640_() != null
                && HARMLESS_PROJECTILES.contains(source.m_7640_().m_20148_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels impacts of tracked balls so they pass through the player and blocks.
     */
    @SubscribeEvent
    public static void preventImpact(ProjectileImpactEvent event) {
        if (HARMLESS_PROJECTILES.contains(event.getProjectile().m_20148_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removed before end runs, so the tick loop never sees this game again.
        Game game = GAMES.remove(player.m_20148_());
        if (game != null) {
            Object entity = game.level.m_8791_(game.child);
            end(player, entity instanceof CompanionEntity child ? child : null, game, false);
        }
    }

    /**
     * Per-round state; tick values such as deadline and nextThrow count ticks since started.
     */
    private static final class Game {
        final UUID child;
        final ServerLevel level;
        final long started;
        /**
         * -1 means no throw is pending; 0 to 3 are the four arrow keys.
         */
        int arrow = -1;
        int deadline = 0;
        int lastArrow = -1;
        /**
         * The first throw comes 5 ticks after the start.
         */
        int nextThrow = 5;
        int catches = 0;
        int total = 0;
        /**
         * Whether the current throw was a quick follow-up, which shortens the gap before the next
         * one.
         */
        boolean secondThrow = false;
        final Vec3 playerPosition;
        final Vec3 childPosition;
        /**
         * Child behaviour flags captured at start for end to restore.
         */
        final boolean follow;
        final boolean wander;
        final boolean staying;
        KiBlastEntity projectile;
        Game(CompanionEntity child, ServerPlayer player, Vec3 childPosition) {
            this.child = child.m_20148_();
            this.level = player.m_284548_();
            this.started = level.m_46467_();
            this.playerPosition = player.m_20182_();
            this.childPosition = childPosition;
            this.follow = child.isFollowEnabled();
            this.wander = child.isWandering();
            this.staying = child.isStaying();
        }
    }
}
