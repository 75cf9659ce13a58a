/*
 * Turns player chat into companion behaviour. onServerChat can rebroadcast the line under the
 * player's stored roleplay name, then queues it; onServerTick drains the queue at the end of each
 * server tick into handleSpeech. handleSpeech normalizes the text and offers it to a fixed chain
 * of handlers: ritual, supplies, follow-up answers, vehicles, home help, bed sitting, faction and
 * settlement chat, village residents, nearby or group address, and finally one companion named in
 * the text. The first handler that claims the text stops the chain. CONTACTS remembers, per
 * player, the companion that last spoke, so short answers such as yes or no can get a matching
 * reply. All keyword tests compare normalized, space-padded whole phrases.
 */
package com.galrinor.events;

import com.galrinor.chat.CompanionChatChains;
import com.galrinor.chat.CompanionChatSettings;
import com.galrinor.chat.CompanionConversationEngine;
import com.galrinor.chat.CompanionLifeInteraction;
import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.faction.FactionPlayerChat;
import com.galrinor.forms.CompanionFormCatalog;
import com.galrinor.fusion.CompanionFusionManager;
import com.galrinor.ritual.NaturalCompanionRitual;
import com.galrinor.settlement.CompanionBedSitting;
import com.galrinor.settlement.CompanionHomeAssistance;
import com.galrinor.settlement.SettlementCompanionManager;
import com.galrinor.settlement.SettlementResidentData;
import com.galrinor.settlement.SettlementSocialChat;
import com.galrinor.world.VillageResidentData;
import com.dragonminez.common.init.MainSounds;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side chat bridge.
 * Player chat is queued and handled on the next server tick, where it is turned into
 * companion commands or conversation replies.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionSpeechEvents {
    /**
     * onServerChat only adds to this queue and onServerTick only polls it, so messages are handled
     * in arrival order at a later tick. The concurrent queue needs no extra locking between the
     * adding and draining sides.
     */
    private static final ConcurrentLinkedQueue<PendingSpeech> PENDING_SPEECH = new ConcurrentLinkedQueue<>();
    /**
     * One entry per player UUID. A newer rememberSpeaker call overwrites the older companion.
     * respondToFollowup removes entries once a canned follow-up has been given, or when the
     * remembered companion can no longer be reached.
     */
    private static final Map<UUID, ConversationContact> CONTACTS = new HashMap<>();

    /**
     * lastTick holds m_46467_ of the player's level at the moment of remembering.
     * respondToFollowup accepts a contact only while the current value is at most 55 * 20 = 1100
     * beyond it, which is 55 seconds at 20 ticks per second.
     */
    private record ConversationContact(UUID companionId, long lastTick) {}

    /** Remembers a nearby companion as the player's conversation partner for follow-up replies. */
    public static void rememberNearbyConversation(ServerPlayer player, CompanionEntity companion) {
        // Both entities must share the same level object, and the companion's m_20280_ to the
        // player must be at most 16 * 16 = 256. Otherwise nothing is recorded.
        if (player != null && companion != null && player.m_9236_() == companion.m_9236_()
                && companion.m_20280_(player) <= 16 * 16) rememberSpeaker(player, companion);
    }

    /**
     * The time is read from the player's level, not the companion's. This matches how
     * respondToFollowup later measures the 1100-tick window against the player's level.
     */
    private static void rememberSpeaker(ServerPlayer player, CompanionEntity companion) {
        if (player != null && companion != null) CONTACTS.put(player.m_20148_(), new ConversationContact(companion.m_20148_(), player.m_284548_().m_46467_()));
    }

    /**
     * Works in three stages and returns true as soon as one produces a reply. First come chain
     * follow-ups from CompanionChatChains, then a free-form CompanionLifeInteraction reply from
     * the remembered companion, then a canned personality line for short yes, no, unsure or
     * goodbye answers. It returns false when the text should continue down handleSpeech's chain.
     */
    private static boolean respondToFollowup(ServerPlayer player, String text) {
        if (CompanionChatChains.followup(player, text)) return true;

        ConversationContact contact = CONTACTS.get(player.m_20148_());
        // The contact is honoured only inside the 1100-tick window. An expired contact is not
        // removed here; it simply falls through to the keyword stage, which rejects it again at
        // the later window check.
        if (contact != null && player.m_284548_().m_46467_() - contact.lastTick() <= 55 * 20) {
            Entity remembered = player.m_284548_().m_8791_(contact.companionId());
            // m_8791_ looks the UUID up in the player's own level. A companion that changed level,
            // moved beyond 256 by m_20280_, or died does not answer here.
            if (remembered instanceof CompanionEntity known && known.m_20280_(player) <= 16 * 16 && !known.isCompanionDead()) {
                String reply = CompanionLifeInteraction.followup(player, known, text);
                // Re-remembering the speaker restarts the 1100-tick window, so a free-form
                // exchange can run for several turns.
                if (reply != null) { CompanionSpeechFormatter.speak(player, known, reply); rememberSpeaker(player, known); return true; }
            }
        }

        // These flags are independent, so one text can set several of them. For example, "i guess
        // so" matches "i guess so" for yes and "i guess" for unsure. Because unsure is tested
        // before the plain yes branch below, it gets an unsure reply.
        boolean yes = containsAnyPhrase(text, "yes", "yeah", "yep", "sure", "i guess so", "of course");
        boolean no = containsAnyPhrase(text, "not really", "not much", "no not really", "nope", "nah", "no thanks", "i dont think so", "i don't think so");
        boolean unsure = containsAnyPhrase(text, "i dont know", "i don't know", "not sure", "maybe", "i guess", "why not");
        boolean goodbye = containsAnyPhrase(text, "gotta go", "talk later", "see you", "bye for now");
        if (!yes && !no && !unsure && !goodbye) return false;
        // Longer sentences are left to the command and conversation handlers. The text is already
        // normalized to single spaces, so this is a word count. "yes i think that would be great"
        // has 7 words and returns false.
        if (text.split(" ").length > 6) return false;

        // The contact is read again because the first lookup may have found a companion whose
        // CompanionLifeInteraction reply was null. The same 1100-tick rule is reapplied.
        ConversationContact localContact = CONTACTS.get(player.m_20148_());
        if (localContact == null || player.m_284548_().m_46467_() - localContact.lastTick() > 55 * 20) return false;
        Entity local = player.m_284548_().m_8791_(localContact.companionId());
        // A contact that no longer resolves to a living CompanionEntity within 256 is dropped, so
        // later short answers stop trying it.
        if (!(local instanceof CompanionEntity recent) || recent.m_20280_(player) > 16 * 16 || recent.isCompanionDead()) { CONTACTS.remove(player.m_20148_()); return false; }
        // Settlement residents gain 5 relationship for a short answer, at most once per companion
        // per 5 * 60 * 1000 = 300000 ms of wall-clock time. The per-companion key in the player's
        // persistent data stores the last award time. A stored 0 is treated as never rewarded.
        if (SettlementCompanionManager.isResident(player.m_20194_(), recent.m_20148_())) {
            String rewardKey = "DMZSettlementTalkReward_" + recent.m_20148_();
            long now = System.currentTimeMillis();
            long previous = player.getPersistentData().m_128454_(rewardKey);
            if (previous == 0L || now - previous >= 5 * 60 * 1000L) {
                recent.addRelationship(5);
                player.getPersistentData().m_128356_(rewardKey, now);
            }
        }

        // Any personality value not listed in the switches below, including an empty one, uses the
        // default lines.
        String personality = recent.getPersistentData().m_128461_("DMZPersonality").toLowerCase(java.util.Locale.ROOT);
        String[] choices;
        // Precedence is goodbye, then no, then unsure, and yes only when none of the others
        // matched. So "nope see you" gets a goodbye line.
        if (goodbye) switch (personality) {
            case "shy" -> choices = new String[]{"Oh, okay... see you later.", "Goodbye. Take care of yourself."};
            case "prideful" -> choices = new String[]{"Hmph. Until next time.", "Don't keep me waiting too long."};
            case "hotheaded" -> choices = new String[]{"See ya!", "Alright! Catch you later!"};
            case "calm" -> choices = new String[]{"Take care until we meet again.", "Very well. See you later."};
            case "playful" -> choices = new String[]{"Don't forget about me!", "Hehe, later!"};
            default -> choices = new String[]{"See you soon!", "Take care! Come talk again sometime."};
        }
        else if (no) switch (personality) {
            case "shy" -> choices = new String[]{"Oh... okay. I won't push you.", "I understand. We can talk later."};
            case "prideful" -> choices = new String[]{"Fine. I have other things to do.", "Suit yourself. Maybe another time."};
            case "hotheaded" -> choices = new String[]{"Alright, alright! I get it!", "Tch, fine! We'll talk another time."};
            case "calm" -> choices = new String[]{"Understood. I'll leave it there.", "That's alright. We don't have to talk about it."};
            case "playful" -> choices = new String[]{"Tough crowd, huh? Hehe!", "Alright, I'll stop bothering you!"};
            default -> choices = new String[]{"Oh, alright. I'm here if you need anything.", "That's okay! We can talk later."};
        }
        else if (unsure) switch (personality) {
            case "shy" -> choices = new String[]{"I'm not sure either, honestly.", "We don't have to figure it out now."};
            case "prideful" -> choices = new String[]{"Hmph. Make up your mind when you're ready.", "I suppose that's an answer."};
            case "hotheaded" -> choices = new String[]{"Well, tell me when you know!", "Ha! You're thinking too hard about it!"};
            case "calm" -> choices = new String[]{"Take your time. There's no rush.", "It's fine not to have an answer yet."};
            case "playful" -> choices = new String[]{"Maybe is better than no, I guess!", "Hehe, you sound undecided!"};
            default -> choices = new String[]{"No worries! We can figure it out later.", "It's okay to be unsure."};
        }
        else switch (personality) {
            case "shy" -> choices = new String[]{"Oh! I'm glad to hear that.", "Really? That's nice..."};
            case "prideful" -> choices = new String[]{"Good. That's what I expected.", "Hmph. At least we agree."};
            case "hotheaded" -> choices = new String[]{"Now that's what I like to hear!", "Ha! That's more like it!"};
            case "calm" -> choices = new String[]{"I'm glad we agree.", "That's good to hear."};
            case "playful" -> choices = new String[]{"Haha, I knew you'd say that!", "That's the spirit!"};
            default -> choices = new String[]{"Great! I'm happy to hear it.", "Oh, nice! Thanks for telling me."};
        }
        // Every choices array has two entries, so the random index is 0 or 1.
        String response = choices[player.m_217043_().m_188503_(choices.length)];
        // Prevents saying the same line twice in a row. If the roll gives the line stored in
        // DMZLastFollowupReply at index 1, it wraps to (1 + 1) % 2 = 0.
        if (response.equals(recent.getPersistentData().m_128461_("DMZLastFollowupReply"))) response = choices[(Arrays.asList(choices).indexOf(response) + 1) % choices.length];
        recent.getPersistentData().m_128359_("DMZLastFollowupReply", response);
        // Removing the contact closes the exchange. A second "yes" straight after a canned reply
        // is not answered by this stage again.
        CONTACTS.remove(player.m_20148_());
        // Calls the formatter directly, so the local speak wrapper's roleplay check and
        // rememberSpeaker are skipped. handleSpeech only calls this method when roleplay chat is
        // on.
        CompanionSpeechFormatter.speak(player, recent, response); return true;
    }

    private CompanionSpeechEvents() {}

    /**
     * Runs when a chat message arrives. It returns early for a missing player, blank text, a
     * missing server, or a player with every chat setting off.
     */
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String raw = event.getRawText();
        if (player == null || raw == null || raw.isBlank()) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        if (!CompanionChatSettings.hasAnyChatEnabled(player)) return;

        // With roleplay chat on and a non-blank GalriNorPlayerName stored, the normal chat line is
        // cancelled. A replacement "<name>: text" line is sent through m_240416_, with only the
        // name in aqua. The message is queued for companions either way.
        if (CompanionChatSettings.isRpEnabled(player)) {
            String targetName = player.getPersistentData().m_128461_("GalriNorPlayerName").trim();
            if (!targetName.isEmpty()) {
                event.setCanceled(true);
                Component line = Component.m_237113_("<").m_130940_(ChatFormatting.WHITE)
                        .m_7220_(Component.m_237113_(targetName).m_130940_(ChatFormatting.AQUA))
                        .m_7220_(Component.m_237113_(">: " + raw).m_130940_(ChatFormatting.WHITE));
                server.m_6846_().m_240416_(line, false);
            }
        }

        // Only the server and the sender's UUID are stored. The player is looked up again when the
        // entry is processed.
        PENDING_SPEECH.add(new PendingSpeech(server, player.m_20148_(), raw));
    }

    /**
     * Reacts only to the END phase, so the queue is drained once per tick. Every entry present
     * during the loop is handled, including ones added while it runs.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        PendingSpeech pending;
        while ((pending = PENDING_SPEECH.poll()) != null) {
            ServerPlayer player = pending.server().m_6846_().m_11259_(pending.senderUUID());
            // A sender who is no longer in the player list has their message dropped silently.
            if (player == null) continue;
            handleSpeech(player, pending.rawText());
        }
    }

    /**
     * The bare word "sit" is listed, so any text with "sit" as a whole word counts. The bed action
     * still needs a companion named in the text.
     */
    private static boolean isSitRequest(String message) {
        return containsAnyPhrase(message, "sit", "sit down", "have a seat", "take a seat", "sit on the bed", "sit here", "go sit", "sit please");
    }

    private static boolean isStandRequest(String message) {
        return containsAnyPhrase(message, "stand up", "get up from the bed", "stop sitting");
    }

    /**
     * Searches the box around the player widened by 16.0. Dead or knocked-out companions are
     * skipped, and only the player's own companions or ownerless DMZVillageResident ones count.
     * The longest matching name wins: in "kai ren sit down", a "Kai Ren" (7 characters) beats a
     * "Kai" (3).
     */
    private static CompanionEntity findNearbyNamedCompanion(ServerPlayer player, String message) {
        CompanionEntity best = null;
        int bestLength = 0;
        for (CompanionEntity companion : player.m_284548_().m_45976_(CompanionEntity.class, player.m_20191_().m_82400_(16.0))) {
            if (companion.isCompanionDead() || companion.isKnockedOut()) continue;
            if (!player.m_20148_().equals(companion.getOwnerUUID()) && !(companion.getOwnerUUID() == null && companion.getPersistentData().m_128471_("DMZVillageResident"))) continue;
            String name = normalize(companion.getCompanionDisplayName());
            if (!name.isBlank() && containsWholePhrase(message, name) && name.length() > bestLength) {
                best = companion;
                bestLength = name.length();
            }
        }
        return best;
    }

    /**
     * All three regex groups must match somewhere in the text. "everyone lets start the ritual"
     * passes through "everyone", "lets" and "ritual"; without a group word such as "everyone" it
     * is not an invitation.
     */
    private static boolean isSaiyanGodRitualInvitation(String text) {
        String value = text.toLowerCase(java.util.Locale.ROOT).trim();
        boolean group = value.matches(".*\\b(guys|everyone|everybody|all of you|my saiyans|you five|all five)\\b.*");
        boolean beginning = value.matches(".*\\b(time to|lets|let us|come on|gather|start|begin|ready to)\\b.*");
        boolean ritual = value.matches(".*\\b(ritual|super saiyan god|saiyan god)\\b.*");
        return group && beginning && ritual;
    }

    /**
     * Each handler either consumes the text and ends processing, or returns false and lets the
     * next one try. Reordering these steps changes which feature answers an ambiguous sentence.
     */
    private static void handleSpeech(ServerPlayer player, String rawText) {
        // With both commands and roleplay chat off, nothing below runs, even though onServerChat
        // already queued the text.
        boolean commands = CompanionChatSettings.areCommandsEnabled(player);
        boolean rp = CompanionChatSettings.isRpEnabled(player);
        if (!commands && !rp) return;

        String commandText = normalize(rawText);
        if (commandText.isBlank()) return;
        // Starting the ritual consumes the message, even if the same sentence also mentions a
        // companion.
        if (commands && isSaiyanGodRitualInvitation(commandText)) { com.galrinor.ritual.NaturalCompanionRitual.start(player); return; }
        // Supply requests are checked before village and companion social replies.
        if (commands && handleSupplySpeech(player, commandText)) return;

        // Follow-up replies (yes/no and similar) are handled before command parsing.
        if (rp && respondToFollowup(player, commandText)) return;
        // Vehicle riding and home assistance run only with commands on. Each gets the normalized
        // text before any companion-name lookup.
        if (commands && CompanionVehicleRiding.handle(player, commandText)) return;
        if (commands && CompanionHomeAssistance.handle(player, commandText)) return;

        // Sitting and standing need a named nearby companion. If none is found, or the bed request
        // or stop fails, the text continues to the faction and settlement handlers.
        if (commands && isSitRequest(commandText)) {
            CompanionEntity bedTarget = findNearbyNamedCompanion(player, commandText);
            if (bedTarget != null && CompanionBedSitting.request(player, bedTarget)) return;
        }
        if (commands && isStandRequest(commandText)) {
            CompanionEntity bedTarget = findNearbyNamedCompanion(player, commandText);
            if (bedTarget != null && CompanionBedSitting.stop(bedTarget)) { speak(player, bedTarget, "Alright, I'm getting up."); return; }
        }

        // Faction chat is checked before settlement and companion replies.
        if (FactionPlayerChat.handle(player, commandText)) return;
        // Settlement chat is checked before generic companion social replies.
        if (SettlementSocialChat.handle(player, commandText)) return;

        // Village residents addressed by name answer before owned companions.
        // respondToAddressedVillager also returns true while its per-villager cooldown is active,
        // which silently consumes repeat messages.
        if (rp && respondToAddressedVillager(player, commandText)) return;

        // Greetings and group address reach the nearest companion, or every nearby one, before the
        // single-name lookup below.
        if (handleNearbySpeech(player, commandText, commands, rp)) return;

        // Only companions owned by this player and named in the text are candidates, across every
        // loaded level.
        CompanionEntity target = findAddressedCompanion(player, commandText);
        if (target == null) return;

        String name = normalize(target.getCompanionDisplayName());
        // The name is removed before any keyword test, so name words cannot trigger commands.
        // "goku follow me" becomes "follow me" for the gathering, form and intent checks that
        // follow.
        String intentText = removeWholePhrase(commandText, name);

        // Gathering requests are handled separately from the instant commands below.
        if (commands && isGatheringRequest(intentText)) { handleGathering(player, target, isFlowerGatheringRequest(intentText) ? "flowers" : "wood"); return; }

        // The intent is computed before the mining and level checks because the too-far message
        // below needs it.
        Intent intent = detectIntent(intentText);
        // During a mining trip the companion ignores every command and chat line. It only reports
        // its remaining seconds when roleplay chat is on.
        if (target.isMiningTripActive()) {
            if (rp) speak(player, target, "I'm away mining right now. I'll be back in about " + target.getMiningTripRemainingSeconds() + " seconds.");
            return;
        }
        // A companion in another level reacts to nothing. The player gets a plain system message
        // only for a recognised command.
        if (target.m_9236_() != player.m_9236_()) {
            if (commands && intent != Intent.NONE) player.m_5661_(Component.m_237113_(target.getCompanionDisplayName() + " is too far away to hear you."), false);
            return;
        }

        // Form requests are checked before keyword intents, in this order: return to base, then
        // max power, then a specific form. A sentence matching the earlier check never reaches the
        // later ones.
        if (commands) {
            if (isReturnToBaseRequest(intentText)) { handleReturnToBase(player, target); return; }
            if (isMaxPowerRequest(intentText)) { handleMaxPower(player, target); return; }
            CompanionFormCatalog.Entry requestedForm = resolveRequestedForm(target, intentText);
            if (requestedForm != null) { handleTransform(player, target, requestedForm); return; }
        }

        // Every command handler speaks through speak, which stays silent when roleplay chat is
        // off. The command still takes effect.
        if (commands && intent != Intent.NONE) {
        switch (intent) {
            case FUSE -> CompanionFusionManager.requestFusion(player, target.m_20148_());
            case STOP -> handleStop(player, target);
            case GO_HOME -> handleGoHome(player, target);
            case COME_HERE -> handleComeHere(player, target);
            case FOLLOW -> handleFollow(player, target);
            case CHARGE_TOGETHER -> handleChargeTogether(player, target);
            case CHARGE_SOLO -> handleChargeSolo(player, target);
            case MEDITATE_TOGETHER -> handleMeditateTogether(player, target);
            case MEDITATE_SOLO -> handleMeditateSolo(player, target);
            case FARM -> handleFarm(player, target);
                case MINE -> handleMine(player, target);
                case AREA_PROTECTION -> handleAreaProtection(player, target);
                case STAY -> handleStay(player, target);
                case WANDER -> handleWander(player, target);
                case NONE -> {}
            }
            return;
        }

        // With commands on but no recognised intent, a conversation reply is produced only if
        // roleplay chat is on. CompanionChatChains.begin may replace the engine's response, and a
        // null or blank result means no reply.
        if (!rp) return;
        String response = CompanionConversationEngine.createResponse(player, target, intentText);
        response = CompanionChatChains.begin(player, target, intentText, response);
        if (response == null || response.isBlank()) return;
        speak(player, target, response);
        rememberSpeaker(player, target);
    }

    /**
     * The settlement follow flag is cleared even when stopCommandedActivity reports that nothing
     * was stopped. The spoken reply depends only on that result.
     */
    private static void handleStop(ServerPlayer player, CompanionEntity companion) {
        boolean stopped = companion.stopCommandedActivity(player);
        setSettlementFollow(player, companion, false);
        if (stopped) speak(player, companion, "Okay, I'll stop.");
    }

    /**
     * Settlement residents go home through persistent flags rather than the companion's own home.
     * They need an assigned bed. Follow and work flags are cleared, DMZSettlementNightHome is
     * removed, and following, staying and wandering are switched off before the go-home flag takes
     * over.
     */
    private static void handleGoHome(ServerPlayer player, CompanionEntity companion) {
        if (SettlementCompanionManager.isResident(player.f_8924_, companion.m_20148_())) {
            if (com.galrinor.settlement.SettlementResidentData.get(player.f_8924_).getBed(companion.m_20148_()) == null) { speak(player, companion, "I need an assigned bed before I can go home."); return; }
            companion.getPersistentData().m_128379_("DMZSettlementFollow", false);
            companion.getPersistentData().m_128379_("DMZSettlementGoWork", false);
            companion.getPersistentData().m_128379_("DMZSettlementGoHome", true);
            companion.getPersistentData().m_128473_("DMZSettlementNightHome");
            companion.setFollowEnabled(player, false);
            companion.setStaying(false);
            companion.setWandering(false);
            speak(player, companion, "I'm heading home.");
            return;
        }
        // Non-resident companions need a home set; returnHomeForCommand decides whether they
        // actually leave.
        if (!companion.hasHome()) {
            speak(player, companion, "I don't have a home set yet.");
            return;
        }

        boolean sent = companion.returnHomeForCommand(player);
        if (sent) speak(player, companion, "I'll head home.");
    }

    /**
     * The current activity is stopped before following is enabled and the companion is called, so
     * it leaves what it was doing and comes to the player.
     */
    private static void handleComeHere(ServerPlayer player, CompanionEntity companion) {
        if (companion.isCompanionDead()) { speak(player, companion, "I can't come to you right now."); return; }
        companion.stopCommandedActivity(player);
        companion.setFollowEnabled(player, true);
        companion.callToOwner();
        setSettlementFollow(player, companion, true);
        speak(player, companion, "I'm coming.");
    }

    /**
     * Meditation, farming and any charging mode are ended first, and staying and wandering are
     * cleared. Following then becomes the companion's only movement mode.
     */
    private static void handleFollow(ServerPlayer player, CompanionEntity companion) {
        companion.stopMeditationForOwner(player);
        if (companion.isFarming()) companion.setFarming(false);
        if (companion.isSharedCharging() || companion.isSoloCharging() || companion.isJointCharging()) companion.stopChargingForOwner(player);
        companion.setWandering(false);
        companion.setStaying(false);
        companion.setFollowEnabled(player, true);
        setSettlementFollow(player, companion, true);
        speak(player, companion, "Okay, I'll follow you.");
    }

    /**
     * A companion already joint-charging is not restarted. Meditation is stopped first because
     * startJointCharging may refuse to begin alongside it.
     */
    private static void handleChargeTogether(ServerPlayer player, CompanionEntity companion) {
        if (companion.isCompanionDead()) { speak(player, companion, "I can't charge my energy right now."); return; }
        if (companion.isJointCharging()) { speak(player, companion, "We're already charging together."); return; }
        companion.stopMeditationForOwner(player);
        boolean started = companion.startJointCharging(player);
        if (started) speak(player, companion, "Alright, let's charge.");
        else speak(player, companion, "I can't charge with you right now. Stay close to me and try again.");
    }

    /**
     * Only affects settlement residents. Setting follow always clears go-home and go-work, so at
     * most the follow flag is left set by this method.
     */
    private static void setSettlementFollow(ServerPlayer player, CompanionEntity companion, boolean follow) {
        if (!SettlementCompanionManager.isResident(player.f_8924_, companion.m_20148_())) return;
        companion.getPersistentData().m_128379_("DMZSettlementFollow", follow);
        companion.getPersistentData().m_128379_("DMZSettlementGoHome", false);
        companion.getPersistentData().m_128379_("DMZSettlementGoWork", false);
    }

    /**
     * Solo charging clears settlement follow, unlike joint charging, which leaves it alone.
     */
    private static void handleChargeSolo(ServerPlayer player, CompanionEntity companion) {
        if (companion.isCompanionDead()) { speak(player, companion, "I can't charge my energy right now."); return; }
        if (companion.isSoloCharging()) { speak(player, companion, "I'm already charging my energy."); return; }
        companion.stopMeditationForOwner(player);
        setSettlementFollow(player, companion, false);
        boolean started = companion.startSoloCharging(player);
        if (started) speak(player, companion, "Alright. I'll charge up.");
        else speak(player, companion, "I can't charge right now.");
    }

    /**
     * A companion already meditating in another mode is stopped first, so startMeditation begins
     * from an idle state.
     */
    private static void handleMeditateTogether(ServerPlayer player, CompanionEntity companion) {
        if (companion.isMeditatingWithOwner()) { speak(player, companion, "We're already meditating."); return; }
        if (companion.isMeditating()) companion.stopMeditationForOwner(player);
        boolean started = companion.startMeditation(player);
        if (started) speak(player, companion, "Let's meditate.");
        else speak(player, companion, "I can't meditate with you right now. Stay close to me and try again.");
    }

    /**
     * If the companion is meditating, only that meditation is stopped; otherwise its commanded
     * activity is stopped. Solo meditation then starts from a clean state.
     */
    private static void handleMeditateSolo(ServerPlayer player, CompanionEntity companion) {
        if (companion.isCompanionDead()) { speak(player, companion, "I can't meditate right now."); return; }
        if (companion.isMeditatingAlone()) { speak(player, companion, "I'm already meditating."); return; }
        if (companion.isMeditating()) companion.stopMeditationForOwner(player); else companion.stopCommandedActivity(player);
        boolean started = companion.startSoloMeditation(player);
        if (started) speak(player, companion, "Alright. I'll meditate for a while.");
        else speak(player, companion, "I can't meditate right now.");
    }

    /**
     * The guards run in a fixed order: dead, meditating, locked form, already active. So a
     * meditating companion says it must finish first even when the form is locked. After the
     * sounds, the form is set on the character, then synced, then m_6210_, then derived stats are
     * refreshed.
     */
    private static void handleTransform(ServerPlayer player, CompanionEntity companion, CompanionFormCatalog.Entry form) {
        if (companion.isCompanionDead()) { speak(player, companion, "I can't transform right now."); return; }
        if (companion.isMeditating()) { speak(player, companion, "Let me finish meditating first."); return; }
        if (!form.unlocked()) { speak(player, companion, "I haven't unlocked that form yet."); return; }
        if (CompanionFormCatalog.isActive(companion, form)) { speak(player, companion, "I'm already using that form."); return; }
        companion.m_5496_(MainSounds.TRANSFORM_ON.get(), 1.15F, 1.0F);
        companion.m_5496_(MainSounds.AURA_START.get(), 0.85F, 1.0F);
        companion.getCompanionCharacter().setActiveForm(form.groupName(), form.formName());
        companion.syncCompanionCharacter();
        companion.m_6210_();
        companion.refreshTransformationDerivedStats();
        speak(player, companion, "Alright. Let me show you.");
    }

    /**
     * Uses the same dead and meditating guards as handleTransform. If no form is active, it speaks
     * and changes nothing.
     */
    private static void handleReturnToBase(ServerPlayer player, CompanionEntity companion) {
        if (companion.isCompanionDead()) { speak(player, companion, "I can't change forms right now."); return; }
        if (companion.isMeditating()) { speak(player, companion, "Let me finish meditating first."); return; }
        if (!companion.getCompanionCharacter().hasActiveForm()) {
            speak(player, companion, "I'm already in my base form.");
            return;
        }
        companion.getCompanionCharacter().clearActiveForm(companion);
        companion.syncCompanionCharacter();
        companion.m_6210_();
        companion.refreshTransformationDerivedStats();
        speak(player, companion, "Alright. Back to base.");
    }

    /**
     * A form counts as mentioned when its normalized name appears as a whole phrase, or its
     * space-free name appears inside the space-free text. "go super saiyan2" matches "Super Saiyan
     * 2" through "gosupersaiyan2" containing "supersaiyan2". A transform phrase or the word "go"
     * must also be present. The longest compact name wins, so "Super Saiyan 2" (12) beats "Super
     * Saiyan" (11) in "show me super saiyan 2".
     */
    private static CompanionFormCatalog.Entry resolveRequestedForm(CompanionEntity companion, String commandText) {
        if (companion == null || commandText == null || commandText.isBlank()) return null;
        boolean transformVerb = containsAnyPhrase(commandText, "transform", "transform into", "transform to", "turn into", "change into", "show me your", "show me the", "show me", "can you show me your", "could you show me your", "show us your", "let me see your", "let me see the", "let me see", "can i see your", "could i see your", "let us see your", "i want to see your", "i wanna see your", "let me see you go", "let me see you transform", "show me you go", "show me your form");
        CompanionFormCatalog.Entry best = null;
        int bestLength = -1;
        String compactCommand = compactForFormMatch(commandText);
        for (CompanionFormCatalog.Entry entry : CompanionFormCatalog.getForms(companion)) {
            if (entry == null || entry.formName() == null || entry.formName().isBlank()) continue;
            String normalizedName = normalize(entry.formName());
            String compactName = compactForFormMatch(entry.formName());
            boolean mentioned = (!normalizedName.isBlank() && containsWholePhrase(commandText, normalizedName)) || (!compactName.isBlank() && compactCommand.contains(compactName));
            if (!mentioned) continue;
            // "can you go x100" uses the short go-verb without saying transform.
            boolean goShortcut = containsWholePhrase(commandText, "go");
            // Entries are skipped here rather than before the loop, so a mentioned form without
            // "go" or a transform phrase is never returned.
            if (!transformVerb && !goShortcut) continue;
            int currentLength = compactName.length();
            if (currentLength > bestLength) { best = entry; bestLength = currentLength; }
        }
        return best;
    }

    /**
     * Checked before resolveRequestedForm in handleSpeech, so "go back to base form" never matches
     * a form named with "base".
     */
    private static boolean isReturnToBaseRequest(String commandText) {
        return containsAnyPhrase(commandText, "go back to base", "return to base", "back to base", "go base", "base form", "return to your base form", "go back to your base form");
    }

    /**
     * Null becomes "". Otherwise the value is normalized and all spaces are removed, so "Super
     * Saiyan 2" becomes "supersaiyan2".
     */
    private static String compactForFormMatch(String value) { return value == null ? "" : normalize(value).replace(" ", ""); }

    /**
     * Farming is refused while either combat setting is on. Meditation and any charging are
     * stopped before farming is switched on.
     */
    private static void handleFarm(ServerPlayer player, CompanionEntity companion) {
        if (companion.isCompanionDead()) {
            speak(player, companion, "I can't farm right now.");
            return;
        }
        if (companion.isBasicCombatEnabled() || companion.isCombatModeEnabled()) {
            speak(player, companion, "Turn off my combat mode first, then I can farm.");
            return;
        }

        companion.stopMeditationForOwner(player);
        if (companion.isSharedCharging() || companion.isSoloCharging() || companion.isJointCharging()) {
            companion.stopChargingForOwner(player);
        }
        companion.setFarming(true);
        speak(player, companion, "Okay, I'll take care of the crops.");
    }

    /**
     * Staying is expressed only by stopping the commanded activity. The reply is given only when
     * something was actually stopped.
     */
    private static void handleStay(ServerPlayer player, CompanionEntity companion) {
        boolean stopped = companion.stopCommandedActivity(player);
        if (stopped) speak(player, companion, "Okay, I'll stay here.");
    }

    /**
     * A home is created at the current position if none exists, so wandering always has a home
     * set. Staying is cleared because it would conflict.
     */
    private static void handleWander(ServerPlayer player, CompanionEntity companion) {
        companion.stopCommandedActivity(player);
        if (!companion.hasHome()) companion.setHomeToCurrentPosition();
        companion.setStaying(false);
        companion.setWandering(true);
        speak(player, companion, "Okay, I'll wander around here.");
    }

    /**
     * The reply follows the result of setAreaProtectionEnabled, and the dead check gives the same
     * wording as a refusal.
     */
    private static void handleAreaProtection(ServerPlayer player, CompanionEntity companion) {
        if (companion.isCompanionDead()) {
            speak(player, companion, "I can't protect the area right now.");
            return;
        }

        boolean enabled = companion.setAreaProtectionEnabled(player, true);
        if (enabled) speak(player, companion, "Got it. I'll protect this area while you're gone.");
        else speak(player, companion, "I can't protect the area right now.");
    }

    /**
     * Uses the same combat guard as farming. Meditation is ended before startMiningTrip, which
     * decides whether the trip begins.
     */
    private static void handleMine(ServerPlayer player, CompanionEntity companion) {
        if (companion.isCompanionDead()) {
            speak(player, companion, "I can't go mining right now.");
            return;
        }
        if (companion.isBasicCombatEnabled() || companion.isCombatModeEnabled()) {
            speak(player, companion, "Turn off my combat mode first, then I can go mining.");
            return;
        }

        companion.stopMeditationForOwner(player);
        boolean started = companion.startMiningTrip(player);
        if (started) speak(player, companion, "I'll head out and mine for a while.");
        else speak(player, companion, "I can't start a mining trip right now.");
    }

    /** Supply requests send an owned, nearby companion on a gathering trip. */
    private static boolean handleSupplySpeech(ServerPlayer player, String commandText) {
        // A text with no supply type is not a supply request, and the rest of handleSpeech sees
        // it.
        String type = supplyRequestType(commandText); if (type.isEmpty()) return false;
        // A companion named in the text is preferred. Otherwise the nearest alive, not knocked
        // out, non-resident companion of this player within the 16.0 box and 256 by m_20280_ is
        // chosen, with ties resolved by the stream minimum.
        CompanionEntity target = findAddressedCompanion(player, commandText);
        if (target == null) target = player.m_284548_().m_6443_(CompanionEntity.class, player.m_20191_().m_82400_(16.0), candidate -> player.m_20148_().equals(candidate.getOwnerUUID()) && !candidate.isCompanionDead() && !candidate.isKnockedOut() && !SettlementCompanionManager.isResident(player.m_20194_(), candidate.m_20148_())).stream().filter(candidate -> candidate.m_20280_(player) <= 16 * 16).min(java.util.Comparator.comparingDouble(candidate -> candidate.m_20280_(player))).orElse(null);
        if (target == null) return false;
        // A named companion that is in another level or too far away still consumes the message
        // and gets a system notice. The unnamed path already filtered for range.
        if (target.m_9236_() != player.m_9236_() || target.m_20280_(player) > 16 * 16) { player.m_5661_(Component.m_237113_("Your companion is too far away to take that request."), false); return true; }
        // Settlement residents never take supply trips. Returning false lets the settlement and
        // social handlers answer the same text.
        if (!player.m_20148_().equals(target.getOwnerUUID()) || SettlementCompanionManager.isResident(player.m_20194_(), target.m_20148_())) return false;
        // A companion already on a trip consumes the request without starting another one.
        if (target.isMiningTripActive()) { CompanionSpeechFormatter.speak(player, target, "I'm already away gathering supplies. I'll return soon."); return true; }
        boolean started = target.startGatheringTrip(player, type); String personality = target.getPersistentData().m_128461_("DMZPersonality").toLowerCase(java.util.Locale.ROOT);
        // A refused trip still consumes the message and gets a personality-specific refusal.
        if (!started) { String reply = switch (personality) { case "shy" -> "Sorry... I can't leave right now."; case "prideful" -> "I have more pressing business to finish first."; case "hotheaded" -> "Not while I'm busy! Give me a moment!"; case "calm" -> "I'm occupied at the moment. Ask me again later."; case "playful" -> "Aw, not yet! I've got something to finish first."; default -> "I can't head out for supplies right now."; }; CompanionSpeechFormatter.speak(player, target, reply); return true; }
        String[] options = switch (personality) { case "shy" -> new String[]{"Okay... I'll try to find everything.", "I'll be careful and bring it all back."}; case "prideful" -> new String[]{"A simple errand. Consider it handled.", "Leave it to me. I never return empty-handed."}; case "hotheaded" -> new String[]{"Now that's a mission! I'm on it!", "Ha! I'll grab the lot in no time!"}; case "calm" -> new String[]{"Understood. I'll collect the supplies and return.", "I'll take care of it. See you shortly."}; case "playful" -> new String[]{"Ooh, a scavenger hunt! Count me in!", "Bet I can find every last thing!"}; default -> new String[]{"Sure! I'll gather what we need.", "Got it! I'll be back with our supplies."}; };
        // Avoids repeating the last line. The pick wraps to the other of the two options when it
        // equals DMZLastSupplyReply, and the chosen line is stored for the next request.
        String previous = target.getPersistentData().m_128461_("DMZLastSupplyReply"); int choice = player.m_217043_().m_188503_(options.length); if (options[choice].equals(previous)) choice = (choice + 1) % options.length; target.getPersistentData().m_128359_("DMZLastSupplyReply", options[choice]); CompanionSpeechFormatter.speak(player, target, options[choice]); return true;
    }

    /**
     * Returns "food", "mob_drops" or "", and needs one of the request words first. Food wins when
     * both match: "bring chicken and gunpowder" gives "food". "hunt some mobs" has the request
     * word "hunt", misses the monster list, and becomes "mob_drops" through the hunting phrases.
     */
    private static String supplyRequestType(String message) {
        boolean request = containsAnyPhrase(message, "get", "fetch", "bring", "collect", "gather", "hunt", "find", "scavenge", "need", "want", "grab", "restock", "stock up", "pick up", "look for", "could use", "short on", "running low", "out of", "go for", "go after");
        if (!request) return "";
        boolean food = containsAnyPhrase(message, "food", "something to eat", "meals", "meat", "beef", "porkchop", "porkchops", "chicken", "eggs", "wheat", "mutton", "lamb", "lambs", "wool", "livestock supplies");
        boolean monster = containsAnyPhrase(message, "mob drops", "mob loot", "monster drops", "monster loot", "monster parts", "monster materials", "rotten flesh", "ender pearl", "ender pearls", "pearls", "blaze rod", "blaze rods", "gunpowder", "gun powder", "string", "spider string", "mob hunting", "hunt mobs", "hunt monsters");
        if (food) return "food";
        if (monster || containsAnyPhrase(message, "go hunting", "go hunt", "hunt some mobs", "hunt some monsters")) return "mob_drops";
        return "";
    }

    private static boolean isFlowerGatheringRequest(String commandText) {
        return containsAnyPhrase(commandText, "flower", "flowers", "rose", "roses", "bouquet", "poppies");
    }

    /**
     * Needs a gathering verb and either a flower word or a wood word. handleSpeech sends flower
     * matches for flowers and everything else for wood.
     */
    private static boolean isGatheringRequest(String commandText) {
        boolean request = containsAnyPhrase(commandText, "get", "fetch", "collect", "gather", "bring", "pick", "find", "chop", "harvest");
        return request && (isFlowerGatheringRequest(commandText) || containsAnyPhrase(commandText, "wood", "logs", "log", "timber", "trees"));
    }

    /**
     * resourceType is only "wood" or "flowers" from handleSpeech. Any other value would be
     * described as flowers in the reply.
     */
    private static void handleGathering(ServerPlayer player, CompanionEntity target, String resourceType) {
        if (target.startGatheringTrip(player, resourceType)) {
            speak(player, target, "Sure, I'll go gather " + (resourceType.equals("wood") ? "some wood" : "some flowers") + " and come back.");
        } else {
            speak(player, target, "I can't go gathering right now.");
        }
    }

    private static boolean isMaxPowerRequest(String commandText) {
        return containsAnyPhrase(commandText, "max power", "maximum power", "full power", "strongest form", "strongest transformation", "highest form", "strongest power");
    }

    /**
     * Keeps the last unlocked entry in the order returned by getForms. If none is unlocked, it
     * speaks without transforming, and handleTransform applies its usual guards to the chosen
     * form.
     */
    private static void handleMaxPower(ServerPlayer player, CompanionEntity companion) {
        CompanionFormCatalog.Entry found = null;
        for (CompanionFormCatalog.Entry entry : CompanionFormCatalog.getForms(companion)) {
            if (entry != null && entry.unlocked()) found = entry;
        }
        if (found == null) {
            speak(player, companion, "I haven't unlocked a transformation yet.");
            return;
        }
        handleTransform(player, companion, found);
    }

    /**
     * A group address makes handleNearbySpeech act on every nearby companion instead of only the
     * nearest one.
     */
    private static boolean groupAddress(String text) {
        return containsAnyPhrase(text, "guys", "everyone", "everybody", "all of you", "you all", "both of you", "folks", "team", "all companions");
    }

    /**
     * Greetings and command words both count here, so "stay" or "follow" without a name reaches
     * the nearest companion.
     */
    private static boolean naturalAddress(String text) {
        return containsAnyPhrase(text, "how are you", "how is everyone", "how are things", "how was your day", "hello", "hey", "hi", "good morning", "good evening", "good night", "what are you doing", "whats up", "what's up", "thank you", "thanks", "charge", "power", "transform", "follow", "come here", "go home", "stay", "stop", "meditate", "wander", "show me", "train", "protect");
    }

    /**
     * Text that is neither a group address nor a natural phrase is not handled. For non-group
     * text, naming any companion within the 16.0 box, of any owner, returns false so the named
     * lookup in handleSpeech takes over.
     */
    private static boolean handleNearbySpeech(ServerPlayer player, String text, boolean commands, boolean rp) {
        boolean group = groupAddress(text);
        if (!group && !naturalAddress(text)) return false;
        if (!group) {
            for (CompanionEntity named : player.m_284548_().m_45976_(CompanionEntity.class, player.m_20191_().m_82400_(16.0))) {
                String name = normalize(named.getCompanionDisplayName());
                if (!name.isBlank() && containsWholePhrase(text, name)) return false;
            }
        }
        // Candidates are alive, not knocked out, within 256 by m_20280_, and owned by the player
        // or ownerless village residents. They are sorted nearest first, so a non-group message
        // reaches only the closest one.
        List<CompanionEntity> list = player.m_284548_().m_6443_(CompanionEntity.class, player.m_20191_().m_82400_(16.0), companion -> !companion.isCompanionDead() && !companion.isKnockedOut() && companion.m_20280_(player) <= 16 * 16 && (player.m_20148_().equals(companion.getOwnerUUID()) || (companion.getOwnerUUID() == null && companion.getPersistentData().m_128471_("DMZVillageResident"))));
        if (list.isEmpty()) return false;
        list.sort(java.util.Comparator.comparingDouble(value -> value.m_20280_(player)));
        int limit = group ? list.size() : 1; boolean handled = false;
        for (int index = 0; index < limit; index++) {
            CompanionEntity nearby = list.get(index); boolean owned = player.m_20148_().equals(nearby.getOwnerUUID());
            String check = text;
            // Group words are removed before intent detection, so "everyone stop" is matched as
            // "stop". Phrases such as "all of you" are not removed.
            if (group) check = check.replaceAll("\\b(guys|everyone|everybody|folks|team)\\b", " ").trim();
            // Owned companions transform to max power when commands are on. Others get a training
            // reply when roleplay chat is on. Either way, the companion counts as handled and
            // intent detection is skipped.
            if (isMaxPowerRequest(check)) { if (owned && commands) handleMaxPower(player, nearby); else if (rp) respondToNearbyVillager(player, nearby, true); handled = true; continue; }
            Intent nearbyIntent = detectIntent(check);
            // Fuse, mine and farm are ignored for unnamed or group address but still mark the text
            // handled. Both charge intents map to solo charging and both meditate intents map to
            // solo meditation.
            if (owned && commands && nearbyIntent != Intent.NONE) {
            switch (nearbyIntent) {
                case FUSE, MINE, FARM -> {}
                case STOP -> handleStop(player, nearby);
                case GO_HOME -> handleGoHome(player, nearby);
                case COME_HERE -> handleComeHere(player, nearby);
                case FOLLOW -> handleFollow(player, nearby);
                case CHARGE_SOLO, CHARGE_TOGETHER -> handleChargeSolo(player, nearby);
                case MEDITATE_SOLO, MEDITATE_TOGETHER -> handleMeditateSolo(player, nearby);
                case AREA_PROTECTION -> handleAreaProtection(player, nearby);
                case STAY -> handleStay(player, nearby);
                case WANDER -> handleWander(player, nearby);
                case NONE -> {}
            }
            handled = true;
            } else if (rp) {
                // Residents not owned by the player treat either charge intent as a training
                // request. Owned companions get a conversation reply; when it is blank, the
                // fallback is picked from the raw text: "good morning" yields "Good morning!" and
                // other text without "night" yields "Doing well. How about you?".
                if (!owned) respondToNearbyVillager(player, nearby, nearbyIntent == Intent.CHARGE_SOLO || nearbyIntent == Intent.CHARGE_TOGETHER);
                else { String response = CompanionConversationEngine.createResponse(player, nearby, check); response = CompanionChatChains.begin(player, nearby, check, response); if (response == null || response.isBlank()) response = text.contains("morning") ? "Good morning!" : text.contains("night") ? "Good night!" : "Doing well. How about you?"; speak(player, nearby, response); rememberSpeaker(player, nearby); }
                // With commands on, no intent and roleplay chat off, neither branch runs, so
                // handled can stay false and the text moves on.
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Training starts only when the resident is not sparring and m_5448_ is null. Mode 2 runs
     * until now + 200 and the next ambient action waits until now + 300. Otherwise a greeting is
     * given.
     */
    private static void respondToNearbyVillager(ServerPlayer player, CompanionEntity resident, boolean wantsTraining) {
        long now = player.m_284548_().m_46467_(); String response;
        if (wantsTraining && !resident.isSparring() && resident.m_5448_() == null) { resident.setVillageTrainingMode(2); resident.getPersistentData().m_128356_("DMZVillageAmbientTrainEnd", now + 200L); resident.getPersistentData().m_128356_("DMZVillageAmbientNextAction", now + 300L); response = "I'll show you what I can do!"; }
        else response = "Hey! I'm doing well. How are you?"; CompanionSpeechFormatter.speak(player, resident, response);
    }

    /**
     * Looks within a 24.0 box, wider than the 16.0 used elsewhere, for ownerless, living
     * DMZVillageResident companions. The longest whole-phrase name match is chosen.
     */
    private static boolean respondToAddressedVillager(ServerPlayer player, String text) {
        List<CompanionEntity> residents = player.m_284548_().m_6443_(CompanionEntity.class, player.m_20191_().m_82400_(24.0), companion -> companion.getPersistentData().m_128471_("DMZVillageResident") && companion.getOwnerUUID() == null && !companion.isCompanionDead());
        CompanionEntity named = null; int best = 0;
        for (CompanionEntity resident : residents) { String name = normalize(resident.getCompanionDisplayName()); if (!name.isBlank() && containsWholePhrase(text, name) && name.length() > best) { named = resident; best = name.length(); } }
        if (named == null) return false;
        // The per-villager key stores now + 100. Until the level time passes it, the text is
        // consumed with no reply.
        long now = player.m_284548_().m_46467_(); String key = "DMZVillageNamedReply_" + named.m_20148_(); if (player.getPersistentData().m_128454_(key) > now) return true; player.getPersistentData().m_128356_(key, now + 100L);
        // Relationship bands are below 20, below 50, below 80, and 80 or more. Each higher band
        // sounds friendlier, and the two top bands pick randomly from four lines.
        int relation = VillageResidentData.get(player.m_20194_()).getRelationship(player.m_20148_(), named.m_20148_()); String personality = named.getPersistentData().m_128461_("DMZPersonality").toLowerCase(java.util.Locale.ROOT); String response;
        // These tests use plain substring checks, not whole phrases. Because && binds tighter than
        // ||, power means "max" or "full" together with "power", or "charge" together with "ki" or
        // "energy". "show me your training" sets training through "show" and "train".
        boolean training = text.contains("show") && (text.contains("train") || text.contains("moves") || text.contains("practice")); boolean power = (text.contains("max") || text.contains("full")) && text.contains("power") || text.contains("charge") && (text.contains("ki") || text.contains("energy"));
        // A training or power request meets a busy reply while the villager is knocked out,
        // sparring or has a non-null m_5448_. Otherwise power uses mode 2 for 200, and training
        // randomly uses mode 1 or 3 for 600. The next ambient action is scheduled 100 after
        // training ends.
        if (!training && !power) {
            if (relation < 20) response = switch (personality) { case "shy" -> "Um... do I know you?"; case "hotheaded", "prideful" -> "What do you want?"; case "calm" -> "Have we met before?"; default -> "Do I know you?"; };
            else if (relation < 50) response = switch (personality) { case "shy" -> "Oh, hello again."; case "hotheaded" -> "Hey! Looking for something?"; case "prideful" -> "You've come to see me again?"; default -> "Good to see you around!"; };
            else if (relation < 80) response = new String[]{"Hey! How's it going?", "Good to see you!", "Been doing any training lately?", "It's a nice day to practice, right?"}[player.m_217043_().m_188503_(4)];
            else response = new String[]{"There you are, my friend!", "I was hoping you'd stop by!", "Want to train together sometime?", "Hey, my friend! How have you been?"}[player.m_217043_().m_188503_(4)];
        } else if (named.isKnockedOut() || named.isSparring() || named.m_5448_() != null) response = "Not right now. I'm busy!";
        else { int mode = power ? 2 : player.m_217043_().m_188499_() ? 1 : 3; long duration = power ? 200L : 600L; named.setVillageTrainingMode(mode); named.getPersistentData().m_128356_("DMZVillageAmbientTrainEnd", now + duration); named.getPersistentData().m_128356_("DMZVillageAmbientNextAction", now + duration + 100L); named.m_21573_().m_26573_(); response = power ? new String[]{"All right. Watch my energy rise!", "I'll show you what I've got!", "This is my full power!"}[player.m_217043_().m_188503_(3)] : mode == 1 ? new String[]{"Watch my punches!", "Here's what I've been practicing!", "All right, check out my technique!"}[player.m_217043_().m_188503_(3)] : new String[]{"Watch me focus this energy!", "Let me practice my Ki control!", "Check out my Ki technique!"}[player.m_217043_().m_188503_(3)]; }
        // The reply is shown above the villager for 300 and sent straight to the asking player,
        // regardless of roleplay chat. The villager becomes the player's follow-up contact.
        rememberSpeaker(player, named); named.setVillageSpeech(response, 300L); player.m_213846_(CompanionSpeechFormatter.message(named.getCompanionDisplayName(), response, CompanionSpeechFormatter.colorFor(named))); return true;
    }

    /**
     * Scans every entity of every server level, keeping only companions owned by this player whose
     * name appears as a whole phrase. A longer name wins first, then being in the player's level,
     * then being closer. Of two companions named "Goku", one in another level and one nearby, the
     * nearby one wins.
     */
    private static CompanionEntity findAddressedCompanion(ServerPlayer player, String commandText) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return null;

        UUID owner = player.m_20148_();
        CompanionEntity best = null;
        int bestNameLength = -1;
        boolean bestSameDimension = false;
        double bestDistance = Double.MAX_VALUE;

        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_142646_().m_142273_()) {
                if (!(entity instanceof CompanionEntity companion)) continue;
                if (!owner.equals(companion.getOwnerUUID())) continue;

                String name = normalize(companion.getCompanionDisplayName());
                if (name.isBlank() || !containsWholePhrase(commandText, name)) continue;

                boolean sameDimension = companion.m_9236_() == player.m_9236_();
                // Companions in other levels get Double.MAX_VALUE, so any same-level companion
                // with an equal name length ranks ahead of them.
                double distance = sameDimension ? companion.m_20280_(player) : Double.MAX_VALUE;
                boolean better = best == null
                        || name.length() > bestNameLength
                        || (name.length() == bestNameLength && sameDimension && !bestSameDimension)
                        || (name.length() == bestNameLength && sameDimension == bestSameDimension && distance < bestDistance);

                if (better) {
                    best = companion;
                    bestNameLength = name.length();
                    bestSameDimension = sameDimension;
                    bestDistance = distance;
                }
            }
        }

        return best;
    }

    /**
     * Tests run in a fixed order and the first match wins, so earlier groups shadow later ones.
     * "dont follow me" becomes STAY before FOLLOW is tested, "lets charge up" becomes
     * CHARGE_TOGETHER before CHARGE_SOLO, and any text containing "stop" is STOP whatever else it
     * says.
     */
    private static Intent detectIntent(String text) {
        if (text.isBlank()) return Intent.NONE;

        // Negative fusion phrases must never start a fusion.
        if (containsAnyPhrase(text,
                "dont fuse", "do not fuse", "dont fuse yet", "do not fuse yet",
                "dont do the fusion dance", "do not do the fusion dance",
                "don't fuse", "don't fuse yet", "don't do the fusion dance")) {
            return Intent.NONE;
        }

        // The bare "fuse" makes any other whole-word mention a fusion request. The negative check
        // above therefore has to come first.
        if (containsAnyPhrase(text,
                "fuse with me", "lets fuse", "let us fuse", "wanna fuse", "want to fuse", "we should fuse",
                "we need to fuse", "do the fusion dance", "lets do the fusion dance", "let us do the fusion dance",
                "fusion dance", "fuse")) {
            return Intent.FUSE;
        }

        if (containsAnyPhrase(text,
                "stop", "stop that", "stop what youre doing", "stop what you are doing", "cancel",
                "cancel that", "enough", "never mind", "nevermind")) {
            return Intent.STOP;
        }

        // The bare word "protected" is included, so any text containing it selects area
        // protection, ahead of STAY and the later groups.
        if (containsAnyPhrase(text,
                "protect the area", "protect this area", "protect this place", "guard the area",
                "guard this area", "guard this place", "defend the area", "defend this area",
                "defend this place", "watch the area", "watch this area", "watch this place",
                "watch over the area", "watch over this area", "watch over this place",
                "keep the area safe", "keep this area safe", "keep this place safe",
                "keep the area protected", "keep this area protected", "keep this place protected",
                "make sure the area is protected", "make sure this area is protected",
                "make sure this place is protected", "protected", "hold the area", "hold this area")) {
            return Intent.AREA_PROTECTION;
        }

        if (containsAnyPhrase(text,
                "stay", "stay here", "wait", "wait here", "hold still", "hold position",
                "hold your position", "remain here", "remain in place", "dont follow me",
                "do not follow me", "don't follow me")) {
            return Intent.STAY;
        }

        if (containsAnyPhrase(text,
                "wander", "wander around", "go wander", "go wandering", "roam", "roam around",
                "walk around", "explore", "explore around", "go explore")) {
            return Intent.WANDER;
        }

        if (containsAnyPhrase(text,
                "go home", "head home", "return home", "back home", "go back home")) {
            return Intent.GO_HOME;
        }

        // Mining is tested before farming, so "mine" in a farming sentence yields MINE.
        if (containsAnyPhrase(text,
                "mining trip", "go mine", "go mining", "mine", "mining", "get some ore",
                "get some ores", "find some ore", "find some ores")) {
            return Intent.MINE;
        }

        if (containsAnyPhrase(text,
                "farm", "farming", "harvest", "harvest crops", "take care of the crops",
                "work the crops")) {
            return Intent.FARM;
        }

        if (containsAnyPhrase(text,
                "lets meditate", "let us meditate", "we should meditate", "we need to meditate",
                "meditate with me", "meditate together", "why dont we meditate", "why don't we meditate", "how about we meditate")) {
            return Intent.MEDITATE_TOGETHER;
        }

        // The bare "meditate" and "meditation" here catch what the together list above did not
        // match.
        if (containsAnyPhrase(text,
                "go ahead and meditate", "go meditate", "you should meditate", "meditate for a while",
                "meditate on your own", "meditate alone", "go do some meditation", "do some meditation",
                "take some time to meditate", "meditate", "meditation")) {
            return Intent.MEDITATE_SOLO;
        }

        if (containsAnyPhrase(text,
                "come here", "come over here", "come to me", "come back to me", "get over here",
                "get over to me", "come over", "come back here")) {
            return Intent.COME_HERE;
        }

        if (containsAnyPhrase(text,
                "follow", "follow me", "come with me", "come along", "stick with me", "walk with me")) {
            return Intent.FOLLOW;
        }

        if (containsAnyPhrase(text,
                "lets charge", "let us charge", "lets charge up", "let us charge up",
                "we should charge", "we should charge up", "we need to charge",
                "charge with me", "charge together")) {
            return Intent.CHARGE_TOGETHER;
        }

        // The bare "charge" comes last, so it applies only after the together phrases failed.
        if (containsAnyPhrase(text,
                "go ahead and charge", "go charge", "you should charge", "charge up", "charge your energy",
                "charge your ki", "recharge", "power up", "restore your energy",
                "restore your ki", "charge")) {
            return Intent.CHARGE_SOLO;
        }

        return Intent.NONE;
    }

    /**
     * Each phrase is normalized the same way as the incoming text, so "don't fuse" becomes "don t
     * fuse" and matches chat typed with or without the apostrophe.
     */
    private static boolean containsAnyPhrase(String text, String... phrases) {
        for (String phrase : phrases) {
            if (containsWholePhrase(text, normalize(phrase))) return true;
        }
        return false;
    }

    /**
     * Padding both sides with spaces makes matches whole words only. "mine" does not match
     * "mined", and "go" matches "go home" but not "gold". Single spacing is assumed, which
     * normalize guarantees. Null or blank input never matches.
     */
    private static boolean containsWholePhrase(String text, String needle) {
        if (text == null || needle == null || text.isBlank() || needle.isBlank()) return false;
        String haystack = " " + text.trim() + " ";
        String sought = " " + needle.trim() + " ";
        return haystack.contains(sought);
    }

    /**
     * Only the first occurrence is removed and the result is normalized again. Removing "goku"
     * from "goku follow me" joins "" and "follow me " and normalizes it to "follow me". Text
     * without the phrase is returned unchanged.
     */
    private static String removeWholePhrase(String text, String needle) {
        if (!containsWholePhrase(text, needle)) return text;
        String haystack = " " + text.trim() + " ";
        String sought = " " + needle.trim() + " ";
        int index = haystack.indexOf(sought);
        if (index < 0) return text;
        return normalize(haystack.substring(0, index) + " " + haystack.substring(index + sought.length()));
    }

    /**
     * NFKC folds compatibility characters, such as full-width letters, to their plain forms before
     * lowercasing. Every run of characters that are not letters or digits becomes one space. "Hey,
     * Goku!!" becomes "hey goku", and null becomes "".
     */
    private static String normalize(String text) {
        if (text == null) return "";

        return Normalizer.normalize(text, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Remembering the speaker on every spoken command reply opens the 1100-tick follow-up window,
     * so a short answer after a command is matched to that companion. With roleplay chat off,
     * neither happens.
     */
    private static void speak(ServerPlayer player, CompanionEntity companion, String message) {
        if (!CompanionChatSettings.isRpEnabled(player)) return;
        rememberSpeaker(player, companion);
        CompanionSpeechFormatter.speak(player, companion, message);
    }

    /**
     * Holds the server and sender UUID so the sender can be looked up again when the queue is
     * drained.
     */
    private record PendingSpeech(MinecraftServer server, UUID senderUUID, String rawText) {
    }

    /**
     * NONE means no command was recognised. handleSpeech then falls back to conversation, and
     * handleNearbySpeech falls back to village or conversation replies.
     */
    private enum Intent {
        NONE,
        FUSE,
        STOP,
        GO_HOME,
        COME_HERE,
        FOLLOW,
        CHARGE_TOGETHER,
        CHARGE_SOLO,
        MEDITATE_TOGETHER,
        MEDITATE_SOLO,
        FARM,
        MINE,
        AREA_PROTECTION,
        STAY,
        WANDER
    }
}
