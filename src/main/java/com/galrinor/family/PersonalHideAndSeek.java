/*
 * Runs a timed hide-and-seek game between a player and one of their own child companions. start
 * validates the request, snapshots the child's follow, wander and stay flags into a Game, blinds
 * the player and sends the child toward a random spot found by findSafePlace. The server tick
 * handler pins the player during the head start, moves the child to that spot, keeps it roaming
 * nearby and ends the game on timeout or cancellation, while the interact handler ends it when the
 * player reaches the child. Every exit goes through finish, which either restores the child's
 * flags at once or queues a Returning entry that walks it back to where it began.
 */
package com.galrinor.family;

import com.galrinor.chat.CompanionSocialDialogue;
import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementCompanionSpar;
import com.galrinor.settlement.SettlementFamilyNeeds;
import com.galrinor.settlement.SettlementFriendlyTraining;
import com.galrinor.world.CompanionFamilyData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PersonalHideAndSeek {
    /**
     * Both are compared against elapsed level time, so at 20 ticks a second LIMIT is the two
     * minutes and HEAD_START the five seconds named in the start message.
     */
    private static final long LIMIT = 2400L, HEAD_START = 100L;
    /**
     * Keyed by the seeking player's UUID, so each player runs at most one game; entries leave
     * through tick, found, cancel or logout.
     */
    private static final Map<UUID, Game> GAMES = new HashMap<>();
    /**
     * Keyed by the child's UUID; an entry is dropped once the child is back, overdue, missing or
     * dead, or when start reuses that child.
     */
    private static final Map<UUID, Returning> RETURNS = new HashMap<>();
    private static final class Game { final UUID childId; final ServerLevel level; final Vec3 start, playerStart;
        final BlockPos destination; final long started; final boolean follow, wander, staying; final MobEffectInstance previousBlindness;
        boolean teleported;
        /**
         * The flags are copied here, before start clears them, so finish can restore what the
         * child was doing before the game.
         */
        Game(CompanionEntity child, ServerPlayer player, BlockPos destination){ childId=child.m_20148_(); level=player.m_284548_();
            start=child.m_20182_(); playerStart=player.m_20182_(); this.destination=destination; started=level.m_46467_();
            follow=child.isFollowEnabled(); wander=child.isWandering(); staying=child.isStaying();
            // Earlier blindness is copied so finish can reapply it after stripping the game's own
            // blindness.
            MobEffectInstance old=player.m_21124_(MobEffects.f_19610_); previousBlindness=old==null?null:new MobEffectInstance(old); } }
    /**
     * due is the level time after which the walk is abandoned and the flags are restored wherever
     * the child stands.
     */
    private record Returning(UUID ownerId, ServerLevel level, Vec3 start, long due, boolean follow, boolean wander, boolean staying) {}
    private PersonalHideAndSeek() {}
    public static boolean active(ServerPlayer player){ return GAMES.containsKey(player.m_20148_()); }
    /**
     * Returns a message for the player; every refusal returns before any state changes, so a
     * failed start leaves nothing behind.
     */
    public static String start(ServerPlayer player, UUID id){
        if(PersonalKiCatch.active(player)) return "Finish Ki Catch before starting Hide & Seek.";
        if(GAMES.containsKey(player.m_20148_())) return "A Hide & Seek game is already underway.";
        CompanionFamilyData family=CompanionFamilyData.get(player.f_8924_);
        boolean childOwned=family.getOffspringChildren(player.m_20148_()).stream().anyMatch(record->record.childUUID().equals(id));
        if(!childOwned) return "That child does not belong to your family.";
        CompanionFamilyData.OffspringRecord offspring=family.getOffspring(id);
        if(offspring==null||offspring.growthStage()==CompanionFamilyData.GrowthStage.ADULT)
            return "Hide & Seek is for children.";
        // The child is looked up only in the player's current level, so a child elsewhere counts
        // as not nearby.
        if(!(player.m_284548_().m_8791_(id) instanceof CompanionEntity child)||child.m_20280_(player)>256.0)
            return "Summon your child nearby before playing Hide & Seek.";
        if(!child.m_6084_()||child.isCompanionDead()||child.isKnockedOut()||child.m_5803_()||child.isMeditating()||child.isSparring()
            ||child.m_5448_()!=null||SettlementCompanionSpar.isSparring(child)||SettlementFriendlyTraining.isTraining(child))
            return "Your child is not available for Hide & Seek right now.";
        BlockPos destination=findSafePlace(player.m_284548_(), child.m_20183_());
        if(destination==null) return "There is no safe hiding location nearby.";
        // A child still walking back from an earlier game gets its saved flags back first, so the
        // new Game snapshots the real ones instead of the all-false values finish set.
        Returning home=RETURNS.remove(id);
        if(home!=null){child.setWandering(home.wander());child.setStaying(home.staying());child.setFollowEnabled(player,home.follow());}
        Game game=new Game(child,player,destination);
        GAMES.put(player.m_20148_(),game);
        PersonalFamilyNetwork.updateHideHud(player,(int)(LIMIT/20L));
        // Cleared only after the Game is built; the reverse order would snapshot false and the
        // child would never resume following.
        child.setFollowEnabled(player,false); child.setWandering(false); child.setStaying(false);
        child.m_21573_().m_26519_(destination.m_123341_()+.5,destination.m_123342_(),destination.m_123343_()+.5,1.5);
        // 2600 ticks outlasts the 2400-tick limit by 200, and tick reapplies blindness if it is
        // removed early.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_,2600,0,false,false,false));
        player.m_213846_(Component.m_237113_("Hide & Seek! Your child has a 5-second head start. Use Ki Sense to find them. You have 2 minutes."));
        return "Hide & Seek started.";
    }
    /**
     * Tries up to 64 random points on a ring around origin and returns the first acceptable
     * surface position, or null if none passes.
     */
    private static BlockPos findSafePlace(ServerLevel level, BlockPos origin){
        BlockPos selected=null;
        for(int attempt=0;attempt<64;attempt++){
            // The radius is 25 plus 0 to 15, so candidates lie 25 to 40 blocks out in a random
            // direction.
            double angle=level.f_46441_.m_188500_()*Math.PI*2.0; int distance=25+level.f_46441_.m_188503_(16);
            int x=origin.m_123341_()+(int)Math.round(Math.cos(angle)*distance), z=origin.m_123343_()+(int)Math.round(Math.sin(angle)*distance);
            BlockPos column=new BlockPos(x,origin.m_123342_(),z); BlockPos top=level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,column);
            // With origin y 64, only tops from 59 to 69 are kept.
            if(Math.abs(top.m_123342_()-origin.m_123342_())>5) continue;
            if(!level.m_46805_(top)||!level.m_8055_(top.m_7495_()).m_60804_(level,top.m_7495_()))continue;
            // Both the spot and the block above must hold no fluid and have empty collision shapes
            // so the child fits.
            if(!level.m_8055_(top).m_60819_().m_76178_()||!level.m_8055_(top.m_7494_()).m_60819_().m_76178_()||!level.m_8055_(top).m_60812_(level,top).m_83281_()||!level.m_8055_(top.m_7494_()).m_60812_(level,top.m_7494_()).m_83281_())continue;
            // reject spots with fluid or fire anywhere around them
            boolean awkward=false; for(BlockPos body:BlockPos.m_121940_(top.m_7918_(-2,-1,-2),top.m_7918_(2,1,2))){BlockState block=level.m_8055_(body);if(!block.m_60819_().m_76178_()||block.m_204336_(BlockTags.f_13076_)){awkward=true;break;}}
            // The scan above covers a 5 by 3 by 5 box, 75 positions, around the spot.
            if(!awkward){selected=top;break;}
        } return selected; }
    /**
     * Picks a target up to 6 blocks from the child on each axis, kept within the 196.0 threshold
     * of center (14 squared) and 4 blocks of its height; returns null after 16 failed tries.
     */
    private static BlockPos findWanderPlace(ServerLevel level,BlockPos current,BlockPos center){
        for(int attempt=0;attempt<16;attempt++){
            int dx=level.f_46441_.m_188503_(13)-6, dz=level.f_46441_.m_188503_(13)-6;
            BlockPos column=current.m_7918_(dx,0,dz); BlockPos top=level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,column);
            if(!level.m_46805_(top)||top.m_123331_(center)>196.0||Math.abs(top.m_123342_()-center.m_123342_())>4) continue;
            if(level.m_8055_(top.m_7495_()).m_60804_(level,top.m_7495_())
                &&level.m_8055_(top).m_60812_(level,top).m_83281_()&&level.m_8055_(top.m_7494_()).m_60812_(level,top.m_7494_()).m_83281_()
                &&level.m_6425_(top).m_76178_()&&level.m_6425_(top.m_7494_()).m_76178_()&&!level.m_8055_(top.m_7495_()).m_204336_(BlockTags.f_13076_)) return top;
        } return null; }
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event){
        if(event.phase!=TickEvent.Phase.END||event.getServer()==null)return;
        // Returns are walked before games, so entries that finish adds while games end below never
        // touch this iterator.
        Iterator<Map.Entry<UUID,Returning>> walking=RETURNS.entrySet().iterator();
        while(walking.hasNext()){
            var pair=walking.next(); Returning home=pair.getValue();
            CompanionEntity returning=home.level().m_8791_(pair.getKey()) instanceof CompanionEntity c?c:null;
            if(returning==null||!returning.m_6084_()){walking.remove();continue;}
            // The walk ends within the 9.0 threshold of the start or once due passes, 600 ticks
            // after the game ended.
            if(returning.m_20182_().m_82557_(home.start())<9.0||home.level().m_46467_()>=home.due()){
                returning.m_21573_().m_26573_(); returning.setWandering(home.wander()); returning.setStaying(home.staying());
                // Follow is restored only if the owner is online.
                ServerPlayer owner=event.getServer().m_6846_().m_11259_(home.ownerId());
                if(home.follow()&&owner!=null)returning.setFollowEnabled(owner,true); walking.remove(); continue;}
            if(home.level().m_46467_()%20L==0L)returning.m_21573_().m_26519_(home.start().f_82479_,home.start().f_82480_,home.start().f_82481_,.9);
        }
        Iterator<Map.Entry<UUID,Game>> iterator=GAMES.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<UUID,Game> entry=iterator.next(); Game game=entry.getValue();
            ServerPlayer player=event.getServer().m_6846_().m_11259_(entry.getKey());
            CompanionEntity child=game.level.m_8791_(game.childId) instanceof CompanionEntity c?c:null;
            // A player who left, changed level, or whose child vanished or died ends the game with
            // no reward.
            if(player==null||child==null||!child.m_6084_()||child.isCompanionDead()||player.m_284548_()!=game.level){finish(player,child,game,0,"Hide & Seek canceled.");iterator.remove();continue;}
            long elapsed=game.level.m_46467_()-game.started;
            // Each head-start tick resets the player to playerStart with zero velocity, so they
            // cannot move.
            if(elapsed<HEAD_START){
                player.m_20256_(Vec3.f_82478_);
                player.m_6021_(game.playerStart.f_82479_,game.playerStart.f_82480_,game.playerStart.f_82481_);
                player.f_19864_=true;
            }
            if(elapsed>=LIMIT){
                finish(player,child,game,5,"Time's up! +5% Attention.");
                iterator.remove();continue;
            }
            // Seconds rounded up: at elapsed 20 this shows (2400-20+19)/20 = 119.
            if(elapsed%20L==0L)PersonalFamilyNetwork.updateHideHud(player,Math.max(0,(int)((LIMIT-elapsed+19L)/20L)));
            if(player.m_21124_(MobEffects.f_19610_)==null)player.m_7292_(new MobEffectInstance(MobEffects.f_19610_,(int)(LIMIT-elapsed)+40,0,false,false,false));
            // Runs once, from tick 35 (35% of 100) until the head start ends, so the child sets
            // off on foot before being placed at the hiding spot.
            if(!game.teleported&&elapsed>=HEAD_START*35/100&&elapsed<HEAD_START){
                BlockPos destination=game.destination;
                child.m_21573_().m_26573_();
                child.m_6021_(destination.m_123341_()+.5,destination.m_123342_(),destination.m_123343_()+.5);
                child.setWandering(true); child.setStaying(false); game.teleported=true;
            }
            // Every 40 ticks a child beyond the 196.0 threshold from the spot is sent back;
            // otherwise it gets a new nearby target when the m_26571_ check passes.
            if(game.teleported&&elapsed%40L==0L){
                if(child.m_20182_().m_82557_(Vec3.m_82512_(game.destination))>196.0)
                    child.m_21573_().m_26519_(game.destination.m_123341_()+.5,game.destination.m_123342_(),game.destination.m_123343_()+.5,1.0);
                else if(child.m_21573_().m_26571_()){
                    BlockPos next=findWanderPlace(game.level,child.m_20183_(),game.destination);
                    if(next!=null)child.m_21573_().m_26519_(next.m_123341_()+.5,next.m_123342_(),next.m_123343_()+.5,.8);
                }
            }
        }
    }
    /**
     * HIGHEST priority plus cancelling lets the find take the click instead of the usual
     * interaction with the child.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void found(PlayerInteractEvent.EntityInteract event){
        if(!(event.getEntity() instanceof ServerPlayer player)||!(event.getTarget() instanceof CompanionEntity child))return;
        Game game=GAMES.get(player.m_20148_());
        // Only this game's child counts, and only within the 16.0 threshold.
        if(game!=null&&game.childId.equals(child.m_20148_())&&child.m_20280_(player)<=16.0){
            finish(player,child,game,15,"You found your child! +15% Attention.");
            GAMES.remove(player.m_20148_());event.setCanceled(true);
        }
    }
    /**
     * The child may be null if it is no longer in the game's level; finish then only cleans up the
     * player.
     */
    public static String cancel(ServerPlayer player){Game game=GAMES.remove(player.m_20148_());if(game==null)return"No Hide & Seek game is active.";
        finish(player,game.level.m_8791_(game.childId) instanceof CompanionEntity c?c:null,game,0,"Hide & Seek canceled.");return"Hide & Seek ended.";}
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){
        if(!(event.getEntity() instanceof ServerPlayer player))return;Game game=GAMES.remove(player.m_20148_());
        if(game!=null)finish(player,game.level.m_8791_(game.childId) instanceof CompanionEntity c?c:null,game,0,"Hide & Seek canceled.");
    }
    /**
     * A reward of 0 means no speech and no reward; 15 or more picks the found variant of the
     * child's line.
     */
    private static void finish(ServerPlayer player,CompanionEntity child,Game game,int reward,String message){
        if(child!=null&&child.m_6084_()){
            if(reward>0)CompanionSpeechFormatter.speakNearby(child,CompanionSocialDialogue.hideAndSeek(child,reward>=15),24.0);
            child.m_21573_().m_26573_();
            // A far child keeps all flags off and walks back; with no player the else branch
            // restores wander and stay but cannot re-enable follow.
            if(child.m_20182_().m_82557_(game.start)>9.0&&player!=null){child.setWandering(false);child.setStaying(false);child.setFollowEnabled(player,false);RETURNS.put(child.m_20148_(),new Returning(player.m_20148_(),game.level,game.start,game.level.m_46467_()+600L,game.follow,game.wander,game.staying));child.m_21573_().m_26519_(game.start.f_82479_,game.start.f_82480_,game.start.f_82481_,.9);}
            else{child.setWandering(game.wander);child.setStaying(game.staying);if(player!=null&&game.follow)child.setFollowEnabled(player,true);}
        }
        // A HUD value of -1 clears the timer; the game's blindness is removed, any earlier
        // blindness returns, then the reward is recorded for the child.
        if(player!=null){PersonalFamilyNetwork.updateHideHud(player,-1);player.m_21195_(MobEffects.f_19610_);if(game.previousBlindness!=null)player.m_7292_(game.previousBlindness);if(reward>0)SettlementFamilyNeeds.get(player.f_8924_).hideAndSeekReward(game.childId,reward,game.level.m_46467_());player.m_213846_(Component.m_237113_(message));}
    }
}
