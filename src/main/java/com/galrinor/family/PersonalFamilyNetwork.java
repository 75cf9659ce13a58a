/*
 * Carries a personal family menu and two child mini-games between client and server over one Forge
 * SimpleChannel. Clients send short text action requests and ki-catch key inputs. The server
 * resolves each one against the player's own offspring records, runs summon or dismiss, care, or
 * an activity start, and usually replies by rebuilding a CompoundTag snapshot of partner and
 * children that the client hands to PersonalFamilyScreen. The server also pushes countdown and
 * score values to two client HUDs. register() must run before any send, and "dmzc" chat commands
 * reach the same menu and activity entry points.
 */
package com.galrinor.family;

import com.galrinor.client.family.PersonalFamilyScreen;
import com.galrinor.client.family.PersonalHideSeekHud;
import com.galrinor.client.family.PersonalKiCatchHud;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementFamilyNeeds;
import com.galrinor.settlement.SettlementResidentData;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PersonalFamilyNetwork {
   private static final String PROTOCOL = "1";
   /**
    * A peer is accepted only if it reports version "1" in both directions, so client and server
    * builds must carry the same string.
    */
   private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      ResourceLocation.fromNamespaceAndPath("galrinor", "personal_family"),
      () -> "1",
      v -> "1".equals(v),
      v -> "1".equals(v)
   );

   private PersonalFamilyNetwork() {
   }

   /**
    * Discriminators 0 to 4 identify each message on the wire, so the numbers and encoder/decoder
    * pairs must match on both sides, and each decoder must read fields in the order its encoder
    * writes them.
    */
   public static void register() {
      // The encoder and decoder both pass 90 as the limit for the action text, so a change to one
      // must be made to the other.
      CHANNEL.registerMessage(
         0,
         PersonalFamilyNetwork.Request.class,
         (m, b) -> b.m_130072_(m.action, 90),
         b -> new PersonalFamilyNetwork.Request(b.m_130136_(90)),
         PersonalFamilyNetwork::handleRequest
      );
      CHANNEL.registerMessage(
         1,
         PersonalFamilyNetwork.Snapshot.class,
         (m, b) -> b.m_130079_(m.data),
         b -> new PersonalFamilyNetwork.Snapshot(b.m_130260_()),
         PersonalFamilyNetwork::handleSnapshot
      );
      CHANNEL.registerMessage(
         2,
         PersonalFamilyNetwork.HideHud.class,
         (m, b) -> b.m_130130_(m.seconds),
         b -> new PersonalFamilyNetwork.HideHud(b.m_130242_()),
         PersonalFamilyNetwork::handleHideHud
      );
      // KiHud is written as four ints in the order seconds, key, catches, throwsCount.
      CHANNEL.registerMessage(
         3,
         PersonalFamilyNetwork.KiHud.class,
         (m, b) -> {
            b.m_130130_(m.seconds);
            b.m_130130_(m.key);
            b.m_130130_(m.catches);
            b.m_130130_(m.throwsCount);
         },
         b -> new PersonalFamilyNetwork.KiHud(b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_()),
         PersonalFamilyNetwork::handleKiHud
      );
      CHANNEL.registerMessage(
         4,
         PersonalFamilyNetwork.KiInput.class,
         (m, b) -> b.m_130130_(m.key),
         b -> new PersonalFamilyNetwork.KiInput(b.m_130242_()),
         PersonalFamilyNetwork::handleKiInput
      );
   }

   /**
    * The action grammar handled by handleRequest is "open", "refresh", "partner clear", "offspring
    * toggle <uuid>", "ki start <uuid>", "hide start <uuid>" and "care <kind> <uuid>".
    */
   private record Request(String action) {
   }

   /**
    * Holds the tag built by snapshot(), plus SpendTimeChild when sent from openSpendTime.
    */
   private record Snapshot(CompoundTag data) {
   }

   private record HideHud(int seconds) {
   }

   /**
    * updateKiHud fills this as remaining to seconds, arrow to key, caught to catches and total to
    * throwsCount.
    */
   private record KiHud(int seconds, int key, int catches, int throwsCount) {
   }

   private record KiInput(int key) {
   }

   /**
    * Sends a key on the client; handleKiInput on the server passes it to PersonalKiCatch.input for
    * the sender.
    */
   public static void kiInput(int key) {
      CHANNEL.sendToServer(new PersonalFamilyNetwork.KiInput(key));
   }

   public static void updateKiHud(ServerPlayer player, int remaining, int arrow, int caught, int total) {
      // PacketDistributor.PLAYER sends only to this one player's connection.
      CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PersonalFamilyNetwork.KiHud(remaining, arrow, caught, total));
   }

   private static void handleKiInput(PersonalFamilyNetwork.KiInput m, Supplier<NetworkEvent.Context> provider) {
      NetworkEvent.Context context = provider.get();
      // Network handlers run off the main thread, so the game logic is queued with enqueueWork;
      // getSender() is null when there is no server-side sender, and the input is then dropped.
      context.enqueueWork(() -> {
         ServerPlayer p = context.getSender();
         if (p != null) {
            PersonalKiCatch.input(p, m.key);
         }
      });
      // Marks the packet handled at once; the queued work runs later on the main thread.
      context.setPacketHandled(true);
   }

   private static void handleKiHud(PersonalFamilyNetwork.KiHud m, Supplier<NetworkEvent.Context> provider) {
      NetworkEvent.Context context = provider.get();
      // The nested supplier keeps the client-only HUD class from being referenced unless this runs
      // on the client dist.
      context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PersonalKiCatchHud.update(m.seconds, m.key, m.catches, m.throwsCount)));
      context.setPacketHandled(true);
   }

   public static void updateHideHud(ServerPlayer player, int remainingSeconds) {
      CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PersonalFamilyNetwork.HideHud(remainingSeconds));
   }

   private static void handleHideHud(PersonalFamilyNetwork.HideHud message, Supplier<NetworkEvent.Context> provider) {
      NetworkEvent.Context context = provider.get();
      context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PersonalHideSeekHud.setRemaining(message.seconds)));
      context.setPacketHandled(true);
   }

   @SubscribeEvent
   public static void registerCommand(RegisterCommandsEvent event) {
      // Adds /dmzc family menu, which sends the snapshot, and /dmzc family hidecancel, which
      // echoes PersonalHideAndSeek.cancel's result string back to the command source.
      event.getDispatcher()
         .register(
            Commands.m_82127_("dmzc")
               .then(
                  Commands.m_82127_("family")
                     .then(Commands.m_82127_("menu").executes(c -> {
                        open(c.getSource().m_81375_());
                        return 1;
                     }))
                     .then(
                        Commands.m_82127_("hidecancel").executes(c -> {
                           ServerPlayer player = c.getSource().m_81375_();
                           String result = PersonalHideAndSeek.cancel(player);
                           c.getSource().m_288197_(() -> Component.m_237113_(result), false);
                           return 1;
                        })
                     )
               )
         );
   }

   /**
    * Registers a second "dmzc" tree; Brigadier merges literal nodes of the same name, so these
    * spendtime branches sit beside the family branch.
    */
   @SubscribeEvent
   public static void registerSpendTimeCommand(RegisterCommandsEvent event) {
      event.getDispatcher()
         .register(
            Commands.m_82127_("dmzc")
               .then(
                  Commands.m_82127_("spendtime")
                     .then(
                        Commands.m_82127_("hideandseek")
                           .then(
                              Commands.m_82129_("companionname", StringArgumentType.greedyString())
                                 .executes(
                                    c -> startNamedActivity(
                                       c.getSource().m_81375_(),
                                       StringArgumentType.getString(c, "companionname"),
                                       "hideandseek"
                                    )
                                 )
                           )
                     )
                     .then(
                        Commands.m_82127_("kicatch")
                           .then(
                              Commands.m_82129_("companionname", StringArgumentType.greedyString())
                                 .executes(
                                    c -> startNamedActivity(
                                       c.getSource().m_81375_(), StringArgumentType.getString(c, "companionname"), "kicatch"
                                    )
                                 )
                           )
                     )
                     .then(
                        Commands.m_82129_("companionname", StringArgumentType.greedyString())
                           .executes(c -> {
                              ServerPlayer player = c.getSource().m_81375_();
                              // The name is trimmed and compared ignoring case; the first match
                              // wins, so two children whose names differ only in case always
                              // resolve to the one listed first.
                              String name = StringArgumentType.getString(c, "companionname").trim();
                              CompanionFamilyData family = CompanionFamilyData.get(player.f_8924_);
                              UUID childId = null;

                              for (CompanionFamilyData.OffspringRecord child : family.getOffspringChildren(player.m_20148_())) {
                                 if (child.name().equalsIgnoreCase(name)) {
                                    childId = child.childUUID();
                                    break;
                                 }
                              }

                              // With no match it reports an error and returns 0, so the command
                              // counts as failed.
                              if (childId == null) {
                                 c.getSource()
                                    .m_81352_(Component.m_237113_("No owned child named '" + name + "' was found."));
                                 return 0;
                              } else {
                                 // A match does not start anything itself; it sends a snapshot
                                 // that tells the client which child to open the spend-time view
                                 // for.
                                 openSpendTime(player, childId);
                                 return 1;
                              }
                           })
                     )
               )
         );
   }

   /**
    * Finds the owned child by trimmed, case-insensitive name, starts the named activity and
    * returns 1 only when the reply text reports a start.
    */
   private static int startNamedActivity(ServerPlayer player, String requestedName, String activity) {
      UUID childId = null;

      for (CompanionFamilyData.OffspringRecord child : CompanionFamilyData.get(player.f_8924_).getOffspringChildren(player.m_20148_())) {
         if (child.name().equalsIgnoreCase(requestedName.trim())) {
            childId = child.childUUID();
            break;
         }
      }

      if (childId == null) {
         // The error echoes the untrimmed name as typed, while matching used the trimmed form.
         player.m_213846_(Component.m_237113_("No owned child named '" + requestedName + "' was found."));
         return 0;
      }

      // Only "hideandseek" selects hide and seek; any other activity value falls through to
      // PersonalKiCatch.start.
      String result = activity.equals("hideandseek") ? PersonalHideAndSeek.start(player, childId) : PersonalKiCatch.start(player, childId);
      player.m_213846_(Component.m_237113_(result));
      // Success depends on the reply wording: a reply such as "Game Started!" lowercases to text
      // containing "started" and gives 1, while any other reply gives 0 even though it was already
      // shown to the player.
      return result.toLowerCase(Locale.ROOT).contains("started") ? 1 : 0;
   }

   /**
    * Builds the normal full snapshot and adds SpendTimeChild, so the client gets the same menu
    * data plus the selected child in one Snapshot message.
    */
   private static void openSpendTime(ServerPlayer player, UUID childId) {
      CompoundTag data = snapshot(player);
      data.m_128362_("SpendTimeChild", childId);
      CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PersonalFamilyNetwork.Snapshot(data));
   }

   /**
    * Client side: asks the server for a fresh snapshot; action() sends any other action text in
    * the same Request message.
    */
   public static void request() {
      CHANNEL.sendToServer(new PersonalFamilyNetwork.Request("open"));
   }

   public static void action(String action) {
      CHANNEL.sendToServer(new PersonalFamilyNetwork.Request(action));
   }

   private static void handleRequest(PersonalFamilyNetwork.Request message, Supplier<NetworkEvent.Context> provider) {
      NetworkEvent.Context context = provider.get();
      context.enqueueWork(
         () -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
               // "open" and "refresh" skip every branch below and just resend the snapshot.
               if (!message.action.equals("open") && !message.action.equals("refresh")) {
                  if (message.action.equals("partner clear")) {
                     // Clears the partner link first, so the snapshot that follows already lacks
                     // the Partner entry.
                     CompanionFamilyData.get(player.f_8924_).clearPartner(player.m_20148_());
                     open(player);
                  } else if (message.action.startsWith("offspring toggle ")) {
                     try {
                        // 17 is the length of "offspring toggle ", so the rest of the text must be
                        // a UUID; UUID.fromString throws IllegalArgumentException on bad text,
                        // which is swallowed so the menu is still refreshed below.
                        UUID id = UUID.fromString(message.action.substring(17));
                        boolean owned = false;

                        for (CompanionFamilyData.OffspringRecord child : CompanionFamilyData.get(player.f_8924_)
                           .getOffspringChildren(player.m_20148_())) {
                           if (child.childUUID().equals(id)) {
                              owned = true;
                              break;
                           }
                        }

                        // The toggle only acts on children in this player's offspring list; a UUID
                        // the player does not own changes nothing and sends no chat line.
                        if (owned) {
                           CompanionTrackerData tracker = CompanionTrackerData.get(player.f_8924_);
                           // Toggles by tracker state: a dismissed child is summoned, anything
                           // else is dismissed, and the result enum name is shown with underscores
                           // turned to spaces, so A_B reads "A B".
                           if (tracker.isDismissed(player.m_20148_(), id)) {
                              CompanionRosterManager.SummonResult result = CompanionRosterManager.summonDismissedCompanion(
                                 player, id
                              );
                              player.m_213846_(Component.m_237113_("Offspring summon: " + result.name().replace('_', ' ')));
                           } else {
                              CompanionRosterManager.DismissResult result = CompanionRosterManager.dismissCompanion(
                                 player, id
                              );
                              player.m_213846_(Component.m_237113_("Offspring dismiss: " + result.name().replace('_', ' ')));
                           }
                        }
                     } catch (IllegalArgumentException ignored) {
                     }

                     // Runs after both success and failure, so the client always gets a snapshot
                     // that reflects the new dismissed state.
                     open(player);
                  } else if (message.action.startsWith("ki start ")) {
                     // 9 is the length of "ki start "; unlike the toggle, the start branches send
                     // no new snapshot, only the activity's reply when the child is owned.
                     try {
                        UUID id = UUID.fromString(message.action.substring(9));
                        if (ownsChild(player, id)) {
                           player.m_213846_(Component.m_237113_(PersonalKiCatch.start(player, id)));
                        }
                     } catch (IllegalArgumentException ignored) {
                     }
                  } else if (message.action.startsWith("hide start ")) {
                     // 11 is the length of "hide start ".
                     try {
                        UUID id = UUID.fromString(message.action.substring(11));
                        if (ownsChild(player, id)) {
                           player.m_213846_(Component.m_237113_(PersonalHideAndSeek.start(player, id)));
                        }
                     } catch (IllegalArgumentException ignored) {
                     }
                  } else {
                     // Expects "care <kind> <uuid>"; splitting on single spaces needs exactly
                     // three parts, so a kind with a space or a double space (for example "care
                     // feed id", which gives four parts) is ignored.
                     if (message.action.startsWith("care ")) {
                        String[] parts = message.action.split(" ");
                        if (parts.length == 3) {
                           try {
                              UUID id = UUID.fromString(parts[2]);
                              if (ownsChild(player, id)) {
                                 String result = SettlementFamilyNeeds.get(player.f_8924_).care(player, id, parts[1]);
                                 // Only replies with these prefixes are echoed to chat; any other
                                 // care result is silent, though the menu refresh below still
                                 // runs.
                                 if (result.startsWith("You ")
                                    || result.startsWith("This ")
                                    || result.startsWith("Unknown")
                                    || result.startsWith("Child needs")) {
                                    player.m_213846_(Component.m_237113_(result));
                                 }
                              }
                           } catch (IllegalArgumentException ignored) {
                           }
                        }
                     }

                     // Reached by care requests and by any action text not matched above, so
                     // unknown actions just refresh the menu.
                     open(player);
                  }
               } else {
                  open(player);
               }
            }
         }
      );
      context.setPacketHandled(true);
   }

   /**
    * Linear scan of the player's offspring list; true only for a child recorded under this
    * player's UUID.
    */
   private static boolean ownsChild(ServerPlayer player, UUID id) {
      for (CompanionFamilyData.OffspringRecord child : CompanionFamilyData.get(player.f_8924_).getOffspringChildren(player.m_20148_())) {
         if (child.childUUID().equals(id)) {
            return true;
         }
      }

      return false;
   }

   private static void handleSnapshot(PersonalFamilyNetwork.Snapshot message, Supplier<NetworkEvent.Context> provider) {
      NetworkEvent.Context context = provider.get();
      // Opening the screen on the main client thread through DistExecutor keeps the screen class
      // off the server.
      context.enqueueWork(
         () -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PersonalFamilyScreen.open(message.data))
      );
      context.setPacketHandled(true);
   }

   /**
    * Server entry point that rebuilds the full snapshot and sends it to one player; most handled
    * actions end by calling it.
    */
   public static void open(ServerPlayer player) {
      CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PersonalFamilyNetwork.Snapshot(snapshot(player)));
   }

   /**
    * Prefers live data: the first level holding a loaded CompanionEntity with this id fills a
    * fresh tag through m_20240_, and only when none is found is the roster's stored dismissed data
    * used.
    */
   private static void appendPortraitData(CompoundTag entry, ServerPlayer player, UUID id, CompanionTrackerData roster) {
      CompoundTag saved = null;

      for (ServerLevel level : player.f_8924_.m_129785_()) {
         Entity found = level.m_8791_(id);
         if (found instanceof CompanionEntity companion) {
            saved = new CompoundTag();
            companion.m_20240_(saved);
            break;
         }
      }

      if (saved == null) {
         saved = roster.getDismissedCompanionData(player.m_20148_(), id);
      }

      // The key is added only when a tag was found and passes the m_128456_ check, so the client
      // must treat AppearanceSnapshot as optional.
      if (saved != null && !saved.m_128456_()) {
         entry.m_128365_("AppearanceSnapshot", saved);
      }
   }

   /**
    * The tag holds Player, an optional Partner compound (Id, Name, optional Race, Class and
    * AppearanceSnapshot) and a Children list whose entries carry Id, Name, Race, Stage,
    * Personality, Status, optional Class and AppearanceSnapshot, Needs, Home and Dismissed.
    */
   private static CompoundTag snapshot(ServerPlayer player) {
      CompanionFamilyData family = CompanionFamilyData.get(player.f_8924_);
      CompanionTrackerData roster = CompanionTrackerData.get(player.f_8924_);
      SettlementResidentData residents = SettlementResidentData.get(player.f_8924_);
      CompoundTag data = new CompoundTag();
      data.m_128359_("Player", player.m_36316_().getName());
      UUID partner = family.getPartner(player.m_20148_());
      if (partner != null) {
         CompoundTag entry = new CompoundTag();
         entry.m_128362_("Id", partner);
         entry.m_128359_("Name", displayName(partner, roster, residents, player));

         // Race and Class come from the first tracked record with the partner's UUID; an untracked
         // partner gets neither key.
         for (CompanionTrackerData.CompanionRecord record : roster.getAllTrackedCompanions()) {
            if (record.companionUUID().equals(partner)) {
               entry.m_128359_("Race", record.race());
               entry.m_128359_("Class", record.companionClass());
               break;
            }
         }

         appendPortraitData(entry, player, partner, roster);
         data.m_128365_("Partner", entry);
      }

      ListTag children = new ListTag();

      for (CompanionFamilyData.OffspringRecord child : family.getOffspringChildren(player.m_20148_())) {
         CompoundTag entry = new CompoundTag();
         entry.m_128362_("Id", child.childUUID());
         entry.m_128359_("Name", child.name());
         entry.m_128359_("Race", child.race());
         entry.m_128359_("Stage", child.growthStage().name());
         // Empty and null mean "not known yet"; a loaded entity supplies both values first.
         String personality = "";
         Boolean deceased = null;

         for (ServerLevel level : player.f_8924_.m_129785_()) {
            Entity found = level.m_8791_(child.childUUID());
            if (found instanceof CompanionEntity companion) {
               personality = companion.getPersistentData().m_128461_("DMZPersonality");
               deceased = companion.isCompanionDead();
               break;
            }
         }

         // A blank personality, from no loaded entity or an empty stored value, is looked up again
         // in the dismissed data.
         if (personality.isBlank()) {
            CompoundTag saved = roster.getDismissedCompanionData(player.m_20148_(), child.childUUID());
            if (saved != null) {
               personality = saved.m_128461_("DMZPersonality");
            }
         }

         CompoundTag summary = roster.getRemoteSummary(player.m_20148_(), child.childUUID());
         // The remote summary is used only when no loaded entity set deceased, so a live entity's
         // state wins over the summary.
         if (deceased == null && summary.m_128441_("Deceased")) {
            deceased = summary.m_128471_("Deceased");
         }

         entry.m_128359_("Personality", personality.isBlank() ? "Unknown" : personality);
         // A loaded dead child gives "Dead"; a child that is not loaded and whose summary lacks
         // Deceased gives "Unknown".
         entry.m_128359_("Status", deceased == null ? "Unknown" : (deceased ? "Dead" : "Alive"));

         for (CompanionTrackerData.CompanionRecord record : roster.getAllTrackedCompanions()) {
            if (record.companionUUID().equals(child.childUUID())) {
               entry.m_128359_("Class", record.companionClass());
               break;
            }
         }

         appendPortraitData(entry, player, child.childUUID(), roster);
         // Needs are computed from the growth stage name and the player's level value at build
         // time, so each snapshot reflects the moment it was sent.
         entry.m_128365_(
            "Needs", SettlementFamilyNeeds.get(player.f_8924_).snapshot(child.childUUID(), child.growthStage().name(), player.m_9236_().m_46467_())
         );
         SettlementResidentData.Resident resident = residents.getResident(child.childUUID());
         // "Assigned" only when a resident record exists and its homeId is non-null; a child with
         // no resident record counts as "Unassigned".
         entry.m_128359_("Home", resident != null && resident.homeId() != null ? "Assigned" : "Unassigned");
         entry.m_128379_("Dismissed", roster.isDismissed(player.m_20148_(), child.childUUID()));
         children.add(entry);
      }

      data.m_128365_("Children", children);
      return data;
   }

   /**
    * Tries sources in a fixed order: settlement resident name, then the first tracked record's
    * display name, then a loaded companion, then the literal "Companion".
    */
   private static String displayName(UUID id, CompanionTrackerData tracker, SettlementResidentData residents, ServerPlayer player) {
      SettlementResidentData.Resident r = residents.getResident(id);
      if (r != null) {
         return r.name();
      } else {
         for (CompanionTrackerData.CompanionRecord record : tracker.getAllTrackedCompanions()) {
            if (record.companionUUID().equals(id)) {
               return record.displayName();
            }
         }

         // Fall back to a loaded companion near the player
         Iterator iterator = player.m_284548_().m_6443_(CompanionEntity.class, player.m_20191_().m_82400_(256.0), c -> c.m_20148_().equals(id)).iterator();
         if (iterator.hasNext()) {
            CompanionEntity e = (CompanionEntity)iterator.next();
            return e.getCompanionDisplayName();
         } else {
            // Reached when the id is neither a resident, tracked, nor found among the loaded
            // companions searched.
            return "Companion";
         }
      }
   }
}
