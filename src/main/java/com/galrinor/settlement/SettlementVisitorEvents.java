/*
 * Spawns and manages traveling companion visitors for a player's settlement, either through an
 * operator command or through a server-tick timer that rolls a coin about every thirty minutes of
 * game time. A new visitor appears high in the air 145 to 189 blocks from the settlement center
 * with its AI off. serverTick then runs flightTick each tick until the visitor lands, and after
 * that it times a ten-minute stay before removing the visitor. interact freezes a landed visitor
 * and sends a menu packet to the client, and choose applies the player's reply. All state lives in
 * the visitor's and the player's persistent NBT, under the keys declared below.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.SettlementVisitorOpenS2C;
import com.galrinor.registry.ModEntities;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.hair.HairManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Non-resident traveling settlers: autonomous periodic visits plus operator command spawning. */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementVisitorEvents {
  /**
   * Boolean tag that marks an entity as a managed visitor; serverTick, hasVisitor, interact and
   * choose all ignore companions without it.
   */
  public static final String MARK = "DMZSettlementVisitor";
  /**
   * Visitor NBT keys, except LAST_CHECK, which is stored in the player's persisted data as the
   * game time of the last autonomous roll.
   */
  private static final String OWNER = "DMZVisitorOwner", SETTLEMENT = "DMZVisitorSettlement", START = "DMZVisitorStarted", ARRIVED = "DMZVisitorArrived", MENU_UNTIL = "DMZVisitorMenuUntil", LAST_CHECK = "DMZVisitorLastCheck";
  /**
   * In ticks at 20 per second: 36000 (30 minutes) between autonomous rolls and 12000 (10 minutes)
   * for a stay, counted from landing.
   */
  private static final long CHECK_TICKS = 20L * 60 * 30, VISIT_TICKS = 20L * 60 * 10;
  /**
   * Counts END-phase server ticks and is used only to run the autonomous check once every 20
   * ticks.
   */
  private static int ticks;
  /**
   * Only RACES, PERSONALITIES, SKINS and COLORS are read here; createCharacter and spawn pick from
   * them by uniform index.
   */
  private static final String[] RACES = {"human","saiyan","namekian","majin","frostdemon","bioandroid","glind"},
      NAMES = {"Kayle","Mato","Sallot","Daru","Nana","Kuramu","Saonel","Chill","Kold","Fuu","Suu","Kiru","Meow","Tavi","Nila"},
      PERSONALITIES = {"Friendly","Shy","Prideful","Hotheaded","Calm","Playful"},
      SKINS = {"#E7B58F","#D99B73","#B06C49","#925238","#713C2D"},
      COLORS = {"#17120F","#56351F","#B87932","#EAEAEA","#3D4C8F","#6B3A8E"};
  private SettlementVisitorEvents(){}

  /**
   * Registers /dmzc settlement encounter visitor|defense for permission level 2 or higher; each
   * returns 1 on success and 0 otherwise.
   */
  @SubscribeEvent public static void commands(RegisterCommandsEvent e){
    e.getDispatcher().register(Commands.m_82127_("dmzc").then(Commands.m_82127_("settlement")
      .then(Commands.m_82127_("encounter").requires(s->s.m_6761_(2))
        .then(Commands.m_82127_("visitor").executes(c->spawn(c.getSource().m_81375_(),true)?1:0))
        .then(Commands.m_82127_("defense").executes(c->SettlementDefenseEvents.spawn(c.getSource().m_81375_())?1:0)))));
  }

  /**
   * Once per END phase, handles each online player who has a visitor settlement: rolls autonomous
   * visits, then advances only that player's visitors near the settlement center.
   */
  @SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent e){
    if(e.phase!=TickEvent.Phase.END||e.getServer()==null)return; ticks++;
    for(ServerPlayer p:e.getServer().m_6846_().m_11314_()){
      UUID sid=SettlementFoundation.visitorSettlementId(p); if(sid==null)continue;
      ServerLevel level=p.m_284548_(); long now=level.m_46467_();
      // The persisted compound is written back at the end of the step, so the new LAST_CHECK value
      // is stored even when the tag was missing before.
      CompoundTag persisted=p.getPersistentData().m_128469_(ServerPlayer.PERSISTED_NBT_TAG);
      // The first sighting only records the time, so no visit is rolled at once; a time earlier
      // than the stored one (a clock reset) also counts as due.
      if(!persisted.m_128441_(LAST_CHECK))persisted.m_128356_(LAST_CHECK,now);
      else if(ticks%20==0&&(now-persisted.m_128454_(LAST_CHECK)>=CHECK_TICKS||now<persisted.m_128454_(LAST_CHECK))){
        // The timer resets whether or not the 50% roll spawns anyone, which makes about one visit
        // per hour on average; spawn still refuses when a visitor exists.
        persisted.m_128356_(LAST_CHECK,now); if(level.f_46441_.m_188499_())spawn(p,false);
      }
      p.getPersistentData().m_128365_(ServerPlayer.PERSISTED_NBT_TAG,persisted);
      BlockPos c=SettlementFoundation.visitorSettlementCenter(p); if(c==null)continue;
      // Searches a box reaching 290 blocks out from the center, which covers the farthest spawn
      // distance of 189 blocks.
      for(CompanionEntity v:level.m_45976_(CompanionEntity.class,new AABB(c).m_82400_(290))){
        CompoundTag t=v.getPersistentData(); if(!t.m_128471_(MARK)||!t.m_128403_(OWNER)||!p.m_20148_().equals(t.m_128342_(OWNER)))continue;
        // Until landing, movement comes from flightTick instead of AI, so the menu and leave
        // checks below do not apply in flight.
        if(!t.m_128471_(ARRIVED)){flightTick(v,c,level);continue;}
        // An open menu keeps the visitor frozen each tick; once MENU_UNTIL passes, the else branch
        // below turns AI back on.
        if(t.m_128454_(MENU_UNTIL)>now){v.m_21573_().m_26573_();v.m_20256_(Vec3.f_82478_);v.m_21557_(true);continue;}
        // START was reset at landing, so the stay is measured from then; an elapsed time of 12001
        // ticks or more discards the visitor.
        if(now-t.m_128454_(START)>VISIT_TICKS){v.m_146870_();p.m_213846_(Component.m_237113_(v.getCompanionDisplayName()+" has left your settlement."));}
        else if(v.m_21525_())v.m_21557_(false);
      }
    }
  }

  // Cruise above the settlement center, then descend and land there.
  private static void flightTick(CompanionEntity v,BlockPos c,ServerLevel level){
    CompoundTag t=v.getPersistentData();
    // The cruise height is at least 18 blocks above the center and 10 above the surface there, so
    // the approach clears terrain.
    double cruise=Math.max(c.m_123342_()+18,level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,c.m_123341_(),c.m_123343_())+10);
    Vec3 target=new Vec3(c.m_123341_()+.5,cruise,c.m_123343_()+.5),delta=target.m_82546_(v.m_20182_());
    // While more than 30 blocks away horizontally (squared distance over 900), the visitor moves
    // 1.25 blocks per tick straight toward the cruise point and faces its heading.
    if(delta.m_165925_()>30*30){
      Vec3 move=delta.m_82541_().m_82490_(1.25);v.m_20256_(move);v.m_6034_(v.m_20185_()+move.f_82479_,v.m_20186_()+move.f_82480_,v.m_20189_()+move.f_82481_);
      v.m_146922_((float)Math.toDegrees(Math.atan2(-move.f_82479_,move.f_82481_)));return;
    }
    // Within 30 blocks it drops toward the surface block above the center at 0.5 blocks per tick,
    // until within about 1.87 blocks (squared distance 3.5).
    int ground=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,c.m_123341_(),c.m_123343_());
    Vec3 land=new Vec3(c.m_123341_()+.5,ground,c.m_123343_()+.5),descend=land.m_82546_(v.m_20182_());
    if(descend.m_82556_()>3.5){
      Vec3 move=descend.m_82541_().m_82490_(.5);v.m_20256_(move);v.m_6034_(v.m_20185_()+move.f_82479_,v.m_20186_()+move.f_82480_,v.m_20189_()+move.f_82481_);return;
    }
    // Snaps onto the landing spot and restores gravity, AI and wandering around its new home,
    // turning the flying traveler into a ground visitor.
    v.m_6034_(land.f_82479_,land.f_82480_,land.f_82481_);v.m_20256_(Vec3.f_82478_);v.m_20242_(false);
    v.m_21557_(false);
    v.setEscortFlightState(false);
    v.setStaying(false);
    v.setHomeToCurrentPosition();
    v.setWandering(true);
    // ARRIVED ends flight handling in serverTick, and START restarts here so the stay timer begins
    // at landing.
    t.m_128379_(ARRIVED,true);t.m_128356_(START,level.m_46467_());
    ServerPlayer owner=level.m_7654_().m_6846_().m_11259_(t.m_128342_(OWNER));
    if(owner!=null)
      owner.m_213846_(Component.m_237113_(v.getCompanionDisplayName()+" has landed in your settlement."));
  }

  /**
   * Reports whether a marked visitor owned by the given player is in the same 290-block box around
   * the center; spawn uses it to allow only one at a time.
   */
  private static boolean hasVisitor(ServerLevel l,UUID o,BlockPos c){
    for(CompanionEntity v:l.m_45976_(CompanionEntity.class,new AABB(c).m_82400_(290))){CompoundTag t=v.getPersistentData();if(t.m_128471_(MARK)&&t.m_128403_(OWNER)&&t.m_128342_(OWNER).equals(o))return true;}return false;
  }

  /**
   * Spawns a visitor and returns true only if the entity was added to the level; forced is not
   * read in this method.
   */
  public static boolean spawn(ServerPlayer p,boolean forced){
    UUID sid=SettlementFoundation.visitorSettlementId(p);BlockPos c=SettlementFoundation.visitorSettlementCenter(p);
    if(sid==null||c==null){p.m_213846_(Component.m_237113_("Stand inside your settlement to summon a visitor."));return false;}
    ServerLevel level=p.m_284548_();if(hasVisitor(level,p.m_20148_(),c)){p.m_213846_(Component.m_237113_("Your settlement already has a visitor."));return false;}
    CompanionEntity v=ModEntities.COMPANION.get().m_20615_(level);if(v==null)return false;RandomSource r=level.f_46441_;
    com.dragonminez.common.stats.character.Character character=createCharacter(r);
    v.setCompanionCharacterData(character.save());
    String name=SettlementEncounterNames.randomName(character,r);v.m_6593_(Component.m_237113_(name));
    v.m_20340_(true);v.setOwnerUUID(null);v.m_21530_();
    // Staying, no AI, no gravity and escort flight are set before launch because flightTick moves
    // the entity directly by position.
    v.setStaying(true);v.m_21557_(true);v.m_20242_(true);v.setEscortFlightState(true);
    // The battle power is 5000 plus a random value below 150000, so it ranges from 5000 to 154999
    // and neither clamp changes it.
    v.scaleEncounterAllyToBattlePower(Math.max(100,(int)Math.min(Integer.MAX_VALUE,5_000L+r.m_188503_(150_000))));
    equipTraveler(v,r);
    CompoundTag t=v.getPersistentData();t.m_128379_(MARK,true);t.m_128362_(OWNER,p.m_20148_());t.m_128362_(SETTLEMENT,sid);
    t.m_128356_(START,level.m_46467_());t.m_128359_("DMZPersonality",PERSONALITIES[r.m_188503_(PERSONALITIES.length)]);
    // Picks a random angle and a distance of 145 to 189 blocks; for example, an angle of 0 and a
    // distance of 160 puts the visitor 160 blocks east of the center.
    double angle=r.m_188500_()*Math.PI*2,dist=145+r.m_188503_(45);
    int x=c.m_123341_()+(int)Math.round(Math.cos(angle)*dist),z=c.m_123343_()+(int)Math.round(Math.sin(angle)*dist);
    // Starts at least 45 blocks above the center and 28 above the surface at the spawn column.
    int y=Math.max(c.m_123342_()+45,level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z)+28);
    v.m_7678_(x+.5,y,z+.5,0,0);
    if(!level.m_7967_(v))return false;p.m_213846_(Component.m_237113_("A traveler is flying toward your settlement!"));
    return true;
  }

  /**
   * Gives a random dragonminez-namespace armor piece for the chest, legs and feet, scanning the
   * whole item registry once per slot; slots with no match stay empty, and a drop chance of 0
   * keeps the gear from dropping.
   */
  static void equipTraveler(CompanionEntity v,RandomSource r){
    for(EquipmentSlot slot:new EquipmentSlot[]{EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET}){
      List<Item> options=new ArrayList<>();
      for(Item item:ForgeRegistries.ITEMS.getValues())if(item instanceof ArmorItem a&&a.m_40402_()==slot){ResourceLocation key=ForgeRegistries.ITEMS.getKey(item);if(key!=null&&"dragonminez".equals(key.m_135827_()))options.add(item);}
      if(!options.isEmpty()){v.m_8061_(slot,new ItemStack(options.get(r.m_188503_(options.size()))));v.m_21409_(slot,0);}
    }
  }

  /**
   * Builds a random appearance and class; without a race character config the race keeps its
   * default looks and only gender, tail and class are set.
   */
  static com.dragonminez.common.stats.character.Character createCharacter(RandomSource r){
    com.dragonminez.common.stats.character.Character c=new com.dragonminez.common.stats.character.Character();
    String race=RACES[r.m_188503_(RACES.length)];c.setRace(race);
    RaceCharacterConfig rcfg=ConfigManager.getRaceCharacter(race);
    if(rcfg!=null){
      c.setBodyColor(rcfg.getDefaultBodyColor());c.setBodyColor2(rcfg.getDefaultBodyColor2());c.setBodyColor3(rcfg.getDefaultBodyColor3());
      // Hair and aura each draw from COLORS on their own, while both eyes share one draw so they
      // match.
      c.setHairColor(COLORS[r.m_188503_(COLORS.length)]);
      String eye=COLORS[r.m_188503_(COLORS.length)];
      c.setEye1Color(eye);
      c.setEye2Color(eye);
      c.setAuraColor(COLORS[r.m_188503_(COLORS.length)]);
      // Eye, nose and mouth types are each 0, 1 or 2.
      c.setBodyType(rcfg.getDefaultBodyType());c.setHairId(rcfg.getDefaultHairType());c.setEyesType(r.m_188503_(3));c.setNoseType(r.m_188503_(3));c.setMouthType(r.m_188503_(3));
      // Humans and Saiyans override the config body colors with one skin tone for all three slots
      // and a body type of 1 or 2.
      if(race.equals("human")||race.equals("saiyan")){String s=SKINS[r.m_188503_(SKINS.length)];c.setBodyColor(s);c.setBodyColor2(s);c.setBodyColor3(s);c.setBodyType(1+r.m_188503_(2));}
      // A random hair preset replaces the config default only when the hair manager allows hair
      // for this character and has presets.
      if(HairManager.canUseHair(c)&&HairManager.getPresetCount()>0){c.setHairId(r.m_188503_(HairManager.getPresetCount()));c.setActiveHeadBone("hair");c.setRenderHairBase(true);}
    }
    // Gender and tail are each a 50% roll, and only Saiyans can get a tail.
    if(c.canHaveGender())c.setGender(r.m_188499_()?"male":"female");
    c.setHasSaiyanTail(race.equals("saiyan")&&r.m_188499_());
    RaceStatsConfig sc=ConfigManager.getRaceStats(race);
    // The class list is copied so it can be indexed by a random position.
    if(sc!=null&&sc.getAllClasses()!=null&&!sc.getAllClasses().isEmpty()){List<String> classes=new ArrayList<>(sc.getAllClasses());c.setCharacterClass(classes.get(r.m_188503_(classes.size())));}
    return c;
  }

  /**
   * Opens the visitor menu only for the owner, only after landing, and only within 10 blocks
   * (squared distance 100).
   */
  public static void interact(ServerPlayer p,CompanionEntity v){
    CompoundTag t=v.getPersistentData();if(!t.m_128471_(MARK)||!t.m_128403_(OWNER)||!t.m_128342_(OWNER).equals(p.m_20148_())||!t.m_128471_(ARRIVED)||p.m_20280_(v)>100)return;
    // Holds the visitor frozen for 1200 ticks (60 seconds); serverTick keeps it frozen during that
    // window.
    t.m_128356_(MENU_UNTIL,p.m_284548_().m_46467_()+1200);v.m_21573_().m_26573_();v.m_20256_(Vec3.f_82478_);v.m_21557_(true);
    CompanionNetwork.sendToPlayer(new SettlementVisitorOpenS2C(v.m_19879_(),v.getCompanionDisplayName(),t.m_128461_("DMZPersonality"),v.getBattlePower(),v.getCompanionCharacter().save()),p);
  }
  /**
   * Applies a menu reply for the entity with the given network id: 0 closes the menu, 1 recruits
   * the visitor, 2 sends it away, and any other value does nothing.
   */
  public static void choose(ServerPlayer p,int id,int choice){
    if(!(p.m_9236_().m_6815_(id)instanceof CompanionEntity v))return;CompoundTag t=v.getPersistentData();
    if(!t.m_128471_(MARK)||!t.m_128403_(OWNER)||!t.m_128403_(SETTLEMENT)||!t.m_128342_(OWNER).equals(p.m_20148_())||!t.m_128471_(ARRIVED)||p.m_20280_(v)>100)return;
    // Clearing MENU_UNTIL lets serverTick resume normal stay handling on the next tick.
    if(choice==0){t.m_128473_(MENU_UNTIL);v.m_21557_(false);return;}
    if(choice==1){
      // Recruiting needs the player to still be in the same settlement the visitor came to.
      UUID sid=SettlementFoundation.visitorSettlementId(p);if(sid==null||!sid.equals(t.m_128342_(SETTLEMENT)))return;
      SettlementResidentData data=SettlementResidentData.get(p.f_8924_);
      if(!data.register(new SettlementResidentData.Resident(v.m_20148_(),p.m_20148_(),sid,SettlementResidentData.Origin.ENCOUNTER,v.getCompanionDisplayName(),"resident",null))){p.m_213846_(Component.m_237113_("Visitor could not join the settlement."));return;}
      // Removing every visitor tag takes the entity out of serverTick, hasVisitor and the menu
      // handlers, so it no longer leaves on the timer and a new visitor can come.
      t.m_128473_(MARK);t.m_128473_(OWNER);t.m_128473_(SETTLEMENT);t.m_128473_(START);t.m_128473_(ARRIVED);t.m_128473_(MENU_UNTIL);
      v.m_21557_(false);v.setOwnerUUID(p.m_20148_());v.getPersistentData().m_128379_("EncounterAlly",true);v.getPersistentData().m_128379_("DMZSettlementRecruited",true);v.setRelationship(0);
      // Appends a compound record (NBT list type 10) holding the ally's identity, stats and saved
      // entity data to the player's DMZEncounterAllies list, then writes the persisted tag back.
      CompoundTag player=p.getPersistentData().m_128469_(ServerPlayer.PERSISTED_NBT_TAG);ListTag allies=player.m_128437_("DMZEncounterAllies",10);CompoundTag rec=new CompoundTag();rec.m_128362_("EncounterUuid",v.m_20148_());rec.m_128359_("Name",v.getCompanionDisplayName());rec.m_128359_("Race",v.getCompanionCharacter().getRaceName());rec.m_128359_("Class",v.getCompanionClass());rec.m_128347_("BaseBattlePower",v.getCompanionBattlePower());CompoundTag ent=new CompoundTag();v.m_20240_(ent);rec.m_128365_("Entity",ent);allies.add(rec);player.m_128365_("DMZEncounterAllies",allies);p.getPersistentData().m_128365_(ServerPlayer.PERSISTED_NBT_TAG,player);
      v.setHomeToCurrentPosition();v.setWandering(true);
      p.m_213846_(Component.m_237113_(v.getCompanionDisplayName()+" joined your settlement!"));
    }else if(choice==2){v.m_146870_();p.m_213846_(Component.m_237113_("The traveler has departed."));}
  }
}
