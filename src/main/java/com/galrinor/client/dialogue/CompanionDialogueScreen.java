/*
 * Shows a dialogue band along the bottom of the screen for one companion entity, with a typewriter
 * speech line on the left and a column of option rows on the right. Each menu method sets the
 * spoken line with setLine and replaces the rows with options.sync. Row actions either open
 * another menu method or send a request to the server through CompanionNetwork or
 * SettlementNetwork. The entity is looked up again by its id whenever it is needed, so actions
 * quietly do nothing once it is gone. openedAt and closingAt drive the slide-in and slide-out, and
 * m_86600_ drops the screen only after the close animation has run.
 */
package com.galrinor.client.dialogue;

import com.galrinor.client.CompanionMenuScreen;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionConversationRewardC2S;
import com.galrinor.network.CompanionExplorationActionC2S;
import com.galrinor.network.CompanionMenuActionC2S;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.settlement.SettlementNetwork;
import com.dragonminez.client.gui.hud.HudRender;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class CompanionDialogueScreen extends Screen {
    static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    /**
     * Durations in milliseconds of the slide-in and slide-out. CLOSE_MS is also the delay m_86600_
     * waits before the screen is removed.
     */
    private static final long OPEN_MS = 380;
    private static final long CLOSE_MS = 200;
    /**
     * The order matches the second index of LINES and the topic argument of answer. Index 3 is the
     * topic gated by relationship.
     */
    private static final String[] TOPICS = {
        "How are you?",
        "Ask about training",
        "Ask about adventures",
        "Personal question"
    };
    /**
     * Indexed as [personalityIndex][topic][variant]: six personality rows in the order
     * personalityIndex returns 0..5, four topics each, and two variants chosen at random in
     * answer. A new case in personalityIndex needs a matching row here, or the lookup in answer
     * goes out of bounds.
     */
    private static final String[][][] LINES = {
        {{"I'm doing great! It's even better having you here.", "Things are good! What should we do together?"},
         {"Let's train together. We can both improve!", "I'd be happy to help you get stronger."},
         {"There's so much out there for us to discover!", "Anywhere we travel is better as a team."},
         {"I hope we can become better friends.", "I'm glad we met. You're good company."}},
        {{"Oh, I'm alright... Thanks for asking.", "I'm okay. I wasn't expecting that question."},
         {"I practice when nobody is watching.", "I get nervous sparring, but I want to improve."},
         {"Big adventures make me a little nervous.", "I like exploring with someone I trust."},
         {"I'm still getting used to talking like this.", "I feel less nervous around you lately."}},
        {{"My strength speaks for itself, you know that.", "Naturally, I'm well."},
         {"Don't fall behind me. Train harder! You're getting weak!", "A true fighter never settles for second place."},
         {"The world should know our names by now.", "I expect every journey to be worth my time."},
         {"Respect is earned, not given.", "You've shown some promise. Keep it up."}},
        {{"I'm bored, tch! Let's find somebody to fight!", "I've got way too much energy to stand around!"},
         {"Enough talking. Let's get stronger!", "I want a challenge, and I want it now! Spar with me!"},
         {"Let's go somewhere dangerous!", "A good adventure needs a little action!"},
         {"I don't open up to just anybody.", "You're one of the few people I can count on."}},
        {{"I'm well. A quiet mind helps me focus.", "Peaceful moments are worth appreciating."},
         {"Patience matters more than rushing for power.", "Control your breathing before your next move."},
         {"Every journey teaches us something.", "Take time to appreciate the places we visit."},
         {"Every experience we share grows our trust.", "You bring me peace with your company."}},
        {{"Better now that I've got someone to tease!", "Pretty damn good! Wanna to hear a joke?"},
         {"Bet I can beat you with one hand!", "Training's more fun when we make it a game!"},
         {"Let's race to the mountain, I'll win.", "Let's find somewhere we've never been!"},
         {"Aw, are we getting all sentimental?", "You know you're my favorite person to bother, right?"}}
    };
    /**
     * Only the numeric id is kept, and companion() resolves it against the client level on every
     * use rather than holding the entity.
     */
    private final int entityId;
    private final String companionName;
    private final String personality;
    private final boolean settlementResident;
    private final String settlementJob;
    private final OptionColumn options = new OptionColumn();
    private final Typewriter typewriter = new Typewriter();
    private final Random random = new Random();
    /**
     * 0 until the first rendered frame stamps it, so the slide-in starts when drawing begins
     * rather than at construction.
     */
    private long openedAt;
    /**
     * 0 while the screen is open. Otherwise it holds the time the close began, which blocks input
     * and drives the slide-out.
     */
    private long closingAt;
    /**
     * These flags are set when a conversation or task menu is showing, so that a right-click in
     * m_6375_ returns to the root menu.
     */
    private boolean conversations;
    private boolean tasks;
    private int optionX;
    private int optionY;
    private int bandTop;
    /**
     * Three states: null means no home reply has arrived yet, blank means the server reported no
     * home, and anything else is the bed text shown to the player.
     */
    private String assignedHome;
    private int bandHeight;
    private int speechX;
    private int speechY;

    public CompanionDialogueScreen(int entityId, String companionName, String personality, boolean settlementResident, String settlementJob) {
        super(net.minecraft.network.chat.Component.m_237113_(companionName));
        this.entityId = entityId;
        this.companionName = companionName;
        // Null falls back to "Friendly", which personalityIndex maps to 0, so the personality
        // switches never see null.
        this.personality = personality == null ? "Friendly" : personality;
        this.settlementResident = settlementResident;
        this.settlementJob = settlementJob == null ? "Resident" : settlementJob;
    }
    public int getDialogueEntityId() { return entityId; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The band is a third of f_96544_, clamped to 148..190. For example, 480 gives 160, 360
        // gives 120 raised to 148, and 720 gives 240 cut to 190. bandTop then anchors the band to
        // the bottom edge.
        bandHeight = Math.max(148, Math.min(190, f_96544_ / 3));
        bandTop = f_96544_ - bandHeight;
        // Leaves 150 pixels for the column plus a 24 margin from the right edge, but never starts
        // left of x=12.
        optionX = Math.max(12, f_96543_ - 150 - 24);
        optionY = bandTop + 12;
        // Speech text starts right of the portrait area: a third of f_96543_, capped at 180, plus
        // 16. A width of 427 gives 142+16=158.
        speechX = Math.min(f_96543_ / 3, 180) + 16;
        speechY = bandTop + 32;
        options.place(optionX, optionY, bandHeight - 17);
        // Must come after the layout fields are set, because setLine wraps the text using optionX
        // and speechX.
        showRoot();
    }

    /**
     * Returns null when there is no client, no level, or the id does not resolve to a
     * CompanionEntity. Every action treats null as a reason to stop.
     */
    private CompanionEntity companion() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) return null;
        Entity entity = f_96541_.f_91073_.m_6815_(entityId);
        return entity instanceof CompanionEntity companion ? companion : null;
    }

    /**
     * Matched case-insensitively. Any name not listed, including the default "Friendly", maps to
     * row 0.
     */
    private int personalityIndex() {
        return switch (personality.toLowerCase(Locale.ROOT)) {
            case "shy" -> 1;
            case "prideful" -> 2;
            case "hotheaded" -> 3;
            case "calm" -> 4;
            case "playful" -> 5;
            default -> 0;
        };
    }

    /**
     * Clears both submenu flags so a right-click at the root falls through. Settlement residents
     * get a different root list than personal companions. Both lists end with a Close row bound to
     * m_7379_, which animates out rather than closing at once.
     */
    private void showRoot() {
        conversations = false;
        tasks = false;
        setLine("What would you like to do today?");
        if (settlementResident) {
            options.sync(List.of(
                DialogueOption.of("conversation", net.minecraft.network.chat.Component.m_237113_("Conversation"), this::showConversation).submenu(),
                DialogueOption.of("interact", net.minecraft.network.chat.Component.m_237113_("Interact"), this::showSettlementInteract).submenu(),
                DialogueOption.of("job", net.minecraft.network.chat.Component.m_237113_("Assign Job"), this::showSettlementJobs).submenu(),
                DialogueOption.of("family", net.minecraft.network.chat.Component.m_237113_("Home & Family"), this::showSettlementFamily).submenu(),
                DialogueOption.of("progress", net.minecraft.network.chat.Component.m_237113_("Relationship / Progress"), this::showSettlementProgress).submenu(),
                DialogueOption.of("close", net.minecraft.network.chat.Component.m_237113_("Close"), this::m_7379_)
            ), Util.m_137550_(), true);
            return;
        }
        options.sync(List.of(
            DialogueOption.of("conversation", net.minecraft.network.chat.Component.m_237113_("Conversation"), this::showConversation).submenu(),
            DialogueOption.of("interact", net.minecraft.network.chat.Component.m_237113_("Interact"), this::showPersonalInteract).submenu(),
            DialogueOption.of("tasks", net.minecraft.network.chat.Component.m_237113_("Tasks"), this::showTasks).submenu(),
            DialogueOption.of("rename_companion", net.minecraft.network.chat.Component.m_237113_("Rename Companion"), this::renameCompanion),
            DialogueOption.of("companion_menu", net.minecraft.network.chat.Component.m_237113_("Companion Menu"), this::openCompanionMenu).submenu(),
            DialogueOption.of("close", net.minecraft.network.chat.Component.m_237113_("Close"), this::m_7379_)
        ), Util.m_137550_(), true);
    }
    /**
     * Replaces this screen directly with the rename screen, skipping the close animation. It
     * passes the entity's UUID and its current display name.
     */
    private void renameCompanion() {
        CompanionEntity companion = companion();
        if (companion == null) { setLine("Come a little closer so I can rename you."); return; }
        Minecraft.m_91087_().m_91152_(new CompanionRenameScreen(companion.m_20148_(), companion.getCompanionDisplayName()));
    }
    /**
     * Copies the companion's current follow, stay, wander and combat flags into the menu screen
     * when it is opened, replacing this screen without animation.
     */
    private void openCompanionMenu() {
        CompanionEntity companion = companion();
        if (companion == null) { setLine("Come a little closer so I can open your Companion Menu."); return; }
        Minecraft.m_91087_().m_91152_(new CompanionMenuScreen(companion, personality, companion.isFollowEnabled(), companion.isStaying(), companion.isWandering(), companion.isBasicCombatEnabled(), companion.isCombatModeEnabled()));
    }

    private void showPersonalInteract() {
        setLine("What would you like to do together?");
        options.sync(List.of(
            DialogueOption.of("spar", net.minecraft.network.chat.Component.m_237113_("Spar"), this::spar),
            DialogueOption.of("flight_spar", net.minecraft.network.chat.Component.m_237113_("Flight Spar"), this::flightSpar),
            DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showRoot)
        ), Util.m_137550_(), false);
    }
    private void showSettlementInteract() {
        setLine("How can I help?");
        options.sync(List.of(
            DialogueOption.of("talk", net.minecraft.network.chat.Component.m_237113_("Conversation"), this::showConversation).submenu(),
            DialogueOption.of("follow", net.minecraft.network.chat.Component.m_237113_("Follow Me"), () -> settlementFollow(true)),
            DialogueOption.of("free", net.minecraft.network.chat.Component.m_237113_("Move Freely"), () -> settlementFollow(false)),
            DialogueOption.of("work", net.minecraft.network.chat.Component.m_237113_("Go Work"), this::settlementGoWork),
            DialogueOption.of("spar", net.minecraft.network.chat.Component.m_237113_("Spar"), this::spar),
            DialogueOption.of("flight_spar", net.minecraft.network.chat.Component.m_237113_("Flight Spar"), this::flightSpar),
            DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showRoot)
        ), Util.m_137550_(), false);
    }
    /**
     * Sends the text command "residentfollow <uuid> on" or "... off". The spoken line is set at
     * once, without waiting for any reply, and the menu shrinks to a single Back row.
     */
    private void settlementFollow(boolean follow) {
        CompanionEntity companion = companion(); if (companion == null) return;
        SettlementNetwork.sendAction("residentfollow " + companion.m_20148_() + (follow ? " on" : " off"));
        setLine(follow ? "I'll follow you." : "I'll return to my settlement routines.");
        options.sync(List.of(DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showRoot)), Util.m_137550_(), false);
    }
    private void settlementGoWork() {
        CompanionEntity companion = companion(); if (companion == null) return;
        // Text command of the form "residentwork <uuid>". The reply line below is local only.
        SettlementNetwork.sendAction("residentwork " + companion.m_20148_());
        setLine("I'll check my workplace for available duties.");
        options.sync(List.of(DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showRoot)), Util.m_137550_(), false);
    }
    /**
     * Each row sends a lowercase job id. The Fisherman row's option id is "fisher", but the job it
     * sends is "fisherman".
     */
    private void showSettlementJobs() {
        setLine("Choose my settlement occupation.");
        options.sync(List.of(
            DialogueOption.of("resident", net.minecraft.network.chat.Component.m_237113_("Resident"), () -> changeSettlementJob("resident")),
            DialogueOption.of("farmer", net.minecraft.network.chat.Component.m_237113_("Farmer"), () -> changeSettlementJob("farmer")),
            DialogueOption.of("rancher", net.minecraft.network.chat.Component.m_237113_("Rancher"), () -> changeSettlementJob("rancher")),
            DialogueOption.of("fisher", net.minecraft.network.chat.Component.m_237113_("Fisherman"), () -> changeSettlementJob("fisherman")),
            DialogueOption.of("guard", net.minecraft.network.chat.Component.m_237113_("Guard"), () -> changeSettlementJob("guard")),
            DialogueOption.of("trainer", net.minecraft.network.chat.Component.m_237113_("Trainer"), () -> changeSettlementJob("trainer")),
            DialogueOption.of("cook", net.minecraft.network.chat.Component.m_237113_("Cook"), () -> changeSettlementJob("cook")),
            DialogueOption.of("lumberjack", net.minecraft.network.chat.Component.m_237113_("Lumberjack"), () -> changeSettlementJob("lumberjack")),
            DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showRoot)
        ), Util.m_137550_(), false);
    }
    private void changeSettlementJob(String job) {
        CompanionEntity companion = companion(); if (companion == null) return;
        // The command is "job <uuid> <job>". The line only says an update was requested, because
        // the result comes from the server.
        SettlementNetwork.sendAction("job " + companion.m_20148_() + " " + job);
        setLine("Occupation update requested: " + job + ".");
        options.sync(List.of(DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showRoot)), Util.m_137550_(), false);
    }
    /**
     * Sends the query and then draws the home menu immediately. With assignedHome still null, the
     * line reads "Checking home assignment..." until updateHomeStatus delivers the answer.
     */
    private void showSettlementFamily() {
        CompanionEntity companion = companion(); if (companion == null) return;
        SettlementNetwork.sendAction("homequery " + companion.m_20148_());
        showHomeOptions();
    }
    /**
     * Ignores replies for any other companion, or when the entity cannot be resolved. A matching
     * reply stores the text and redraws the home menu, replacing whatever menu is showing.
     */
    public void updateHomeStatus(UUID companionId, String houseText) {
        CompanionEntity companion = companion(); if (companion == null || !companion.m_20148_().equals(companionId)) return;
        assignedHome = houseText; showHomeOptions();
    }
    private void showHomeOptions() {
        boolean assigned = assignedHome != null && !assignedHome.isBlank();
        // Picks one of three lines from the assignedHome states: bed text, still waiting (null),
        // or no home (blank).
        setLine(assigned ? "Assigned bed: " + assignedHome : assignedHome == null ? "Checking home assignment..." : "No home assigned. Bring me into a registered House.");
        options.sync(List.of(
            DialogueOption.of("sethome", net.minecraft.network.chat.Component.m_237113_(assigned ? "Change Home" : "Set Home"), () -> settlementHome(true)),
            DialogueOption.of("assignbed", net.minecraft.network.chat.Component.m_237113_("Assign Bed"), this::selectSettlementBed),
            DialogueOption.of("gohome", net.minecraft.network.chat.Component.m_237113_("Go Home"), this::goSettlementHome),
            DialogueOption.of("clearhome", net.minecraft.network.chat.Component.m_237113_("Remove Home"), () -> settlementHome(false)),
            DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showRoot)
        ), Util.m_137550_(), false);
    }
    /**
     * Sends "bedselect <uuid>" and then hands m_91152_ a null screen. Unlike m_7379_, this removes
     * the screen with no slide-out.
     */
    private void selectSettlementBed() { CompanionEntity companion = companion(); if (companion == null) return; SettlementNetwork.sendAction("bedselect " + companion.m_20148_()); Minecraft.m_91087_().m_91152_(null); }
    private void goSettlementHome() {
        CompanionEntity companion = companion(); if (companion == null) return;
        // Checked locally against the last reply, so no homego request is sent while no home is
        // known.
        if (assignedHome == null || assignedHome.isBlank()) { setLine("I need an assigned home before I can go there."); return; }
        SettlementNetwork.sendAction("homego " + companion.m_20148_()); setLine("Heading to my assigned home.");
    }
    private void settlementHome(boolean sethome) {
        CompanionEntity companion = companion(); if (companion == null) return;
        // Sets or clears the home using the House the request refers to as "here". The line only
        // reports that the request is in progress.
        SettlementNetwork.sendAction((sethome ? "homesethere " : "homeclearhere ") + companion.m_20148_());
        setLine(sethome ? "Checking this House for an available bed..." : "Removing my home assignment...");
    }
    private void showSettlementProgress() {
        CompanionEntity companion = companion(); if (companion == null) return;
        // Sends a "progress <uuid>" request and changes only the spoken line. The option rows stay
        // as they were.
        SettlementNetwork.sendAction("progress " + companion.m_20148_());
        setLine("Opening relationship details...");
    }

    /**
     * Marks the conversation state so a right-click goes back to the root. Each topic row calls
     * answer with its index into TOPICS.
     */
    private void showConversation() {
        conversations = true;
        tasks = false;
        setLine("What would you like to talk about?");
        options.sync(List.of(
            DialogueOption.of("mood", net.minecraft.network.chat.Component.m_237113_(TOPICS[0]), () -> answer(0)),
            DialogueOption.of("training", net.minecraft.network.chat.Component.m_237113_(TOPICS[1]), () -> answer(1)),
            DialogueOption.of("adventures", net.minecraft.network.chat.Component.m_237113_(TOPICS[2]), () -> answer(2)),
            DialogueOption.of("personal", net.minecraft.network.chat.Component.m_237113_(TOPICS[3]), () -> answer(3)),
            DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showRoot)
        ), Util.m_137550_(), false);
    }

    /**
     * The +2 and +5 in the labels are display text only. No amount is sent from this screen.
     */
    private void showTasks() {
        conversations = false;
        tasks = true;
        setLine(switch (personalityIndex()) {
            case 1 -> "Um... maybe we could train together?";
            case 2 -> "Prove you can keep up with my training.";
            case 3 -> "Finally! Let's get some action!";
            case 4 -> "A little training together would be worthwhile.";
            case 5 -> "Let's see if you can keep up with me!";
            default -> "Want to do some training together?";
        });
        options.sync(List.of(
            DialogueOption.of("training_partner", net.minecraft.network.chat.Component.m_237113_("Training Partner (+2)"), this::showTrainingPartner).submenu(),
            DialogueOption.of("exploration", net.minecraft.network.chat.Component.m_237113_("Exploration (+5)"), this::showExploration).submenu(),
            DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showRoot)
        ), Util.m_137550_(), false);
    }

    private void showExploration() {
        tasks = true;
        // Also reached from the Back rows of the exploration results, so it sets tasks again on
        // its own.
        setLine(switch (personalityIndex()) {
            case 1 -> "Maybe we could explore together... if that's alright?";
            case 2 -> "Let's see if you can keep pace on a real journey.";
            case 3 -> "Come on! Let's get moving already!";
            case 4 -> "A long journey is an opportunity to grow.";
            case 5 -> "Let's go somewhere exciting! Race you there!";
            default -> "Let's see the world together! Want to go exploring?";
        });
        options.sync(List.of(
            DialogueOption.of("accept_exploration", net.minecraft.network.chat.Component.m_237113_("Accept Exploration"), this::acceptExploration),
            DialogueOption.of("abandon_exploration", net.minecraft.network.chat.Component.m_237113_("Abandon Exploration"), this::abandonExploration),
            DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showTasks)
        ), Util.m_137550_(), false);
    }

    private void acceptExploration() {
        CompanionEntity companion = companion(); if (companion == null) return;
        // The boolean is false when accepting here and true when abandoning below. The UUID
        // identifies the companion.
        CompanionNetwork.sendToServer(new CompanionExplorationActionC2S(companion.m_20148_(), false));
        setLine("Let's travel together! Check your Exploration progress above the screen.");
        options.sync(List.of(DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showTasks), DialogueOption.of("close", net.minecraft.network.chat.Component.m_237113_("Close"), this::m_7379_)), Util.m_137550_(), false);
    }
    private void abandonExploration() {
        CompanionEntity companion = companion(); if (companion == null) return;
        CompanionNetwork.sendToServer(new CompanionExplorationActionC2S(companion.m_20148_(), true));
        setLine("The journey has been cancelled."); options.sync(List.of(DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showTasks), DialogueOption.of("close", net.minecraft.network.chat.Component.m_237113_("Close"), this::m_7379_)), Util.m_137550_(), false);
    }

    private void showTrainingPartner() {
        tasks = true;
        setLine("Finish a sparring match together to earn +2 relationship.");
        options.sync(List.of(
            DialogueOption.of("start_training", net.minecraft.network.chat.Component.m_237113_("Start Training"), this::spar),
            DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showTasks),
            DialogueOption.of("close", net.minecraft.network.chat.Component.m_237113_("Close"), this::m_7379_)
        ), Util.m_137550_(), false);
    }

    /**
     * The reward packet is sent for every answer, the refusal included, and before the
     * relationship is read. The value read is the client's copy and may not reflect that reward
     * yet. Without an entity, relationship counts as 0, so the personal topic is refused. Example:
     * at relationship 45, topic 3 passes neither gate and uses the ordinary LINES entry. At 70 or
     * above, it gets the close-bond line.
     */
    private void answer(int topic) {
        CompanionEntity companion = companion();
        if (companion != null) CompanionNetwork.sendToServer(new CompanionConversationRewardC2S(companion.m_19879_(), companion.m_20148_()));
        int relationship = companion == null ? 0 : companion.getRelationship();
        if (topic == 3 && relationship < 30) {
            setLine(switch (personalityIndex()) {
                case 1 -> "I'm sorry... I'm not ready to talk about that yet.";
                case 2 -> "Earn my trust first. Then perhaps we'll talk.";
                case 3 -> "That's personal! Get to know me first.";
                case 4 -> "Some things take time and trust.";
                case 5 -> "Hey, don't rush me! We barely know each other!";
                default -> "Let's get to know each other a little better first.";
            });
        } else if (topic == 3 && relationship >= 70) {
            setLine(switch (personalityIndex()) {
                case 1 -> "I used to be so nervous. With you, I can just be myself.";
                case 2 -> "You've earned my respect. I don't say that lightly.";
                case 3 -> "Whatever happens, I'm fighting by your side!";
                case 4 -> "Our bond has become one of my greatest strengths.";
                case 5 -> "All jokes aside, you're really important to me.";
                default -> "You've become someone I can always depend on.";
            });
        } else {
            String[] lines = LINES[personalityIndex()][topic];
            // Picks one of the two variants uniformly, so repeated questions can repeat a line.
            setLine(lines[random.nextInt(lines.length)]);
        }
        options.sync(List.of(
            DialogueOption.of("another", net.minecraft.network.chat.Component.m_237113_("Ask something else"), this::showConversation).submenu(),
            DialogueOption.of("back", net.minecraft.network.chat.Component.m_237113_("Back"), this::showRoot),
            DialogueOption.of("close", net.minecraft.network.chat.Component.m_237113_("Close"), this::m_7379_)
        ), Util.m_137550_(), false);
    }

    /**
     * Wraps the text to the gap between the speech and option columns, but never narrower than
     * 110. With a width of 427: optionX 253, speechX 158, and 253-158-22=73, which is raised to
     * 110. Starting the typewriter restarts the reveal from the first character.
     */
    private void setLine(String line) {
        int width = Math.max(110, optionX - speechX - 22);
        typewriter.start(f_96547_.m_92923_(net.minecraft.network.chat.Component.m_237113_(line), width), Util.m_137550_());
    }
    /**
     * Both spar actions send their request and then close with animation, so the screen slides
     * away while the server starts the match.
     */
    private void flightSpar() {
        CompanionEntity companion = companion();
        if (companion == null) return;
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.START_FLIGHT_SPAR, companion.m_20148_()));
        m_7379_();
    }

    private void spar() {
        CompanionEntity companion = companion();
        if (companion == null) return;
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.START_SPAR, companion.m_20148_()));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long now = Util.m_137550_();
        if (openedAt == 0L) openedAt = now;
        // Quadratic ease-out while opening, ease-in while closing
        float open = Mth.m_14036_((now - openedAt) / (float) OPEN_MS, 0F, 1F);
        // Quadratic ease-out. For example, 190 ms into the 380 ms open gives 0.5, which becomes
        // 1-0.25=0.75.
        open = 1F - (1F - open) * (1F - open);
        if (closingAt > 0L) {
            float close = Mth.m_14036_((now - closingAt) / (float) CLOSE_MS, 0F, 1F);
            // Quadratic ease-in on closing. Taking the minimum means a close that starts
            // mid-opening never jumps upward. For example, 100 ms into the 200 ms close gives
            // 1-0.25=0.75.
            open = Math.min(open, 1F - close * close);
        }
        // At open=0 the band is pushed down by its own height plus the 28-pixel shadow, which
        // places it fully below the bottom edge.
        float offset = (1F - open) * (bandHeight + 28);
        // Darkens the whole screen up to alpha 0.32 as the band opens. The dimming is drawn before
        // the translation so it does not slide.
        HudRender.rect(graphics, 0, 0, f_96543_, f_96544_, HudRender.argb(0.32F * open, 0));
        typewriter.update(now);
        // Everything up to the matching pop at the end is shifted by offset. The tooltip is drawn
        // after the pop, so it stays at the true mouse position.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, offset, 0);
        DialogueSkin.shadow(graphics, 0, bandTop - 28, f_96543_, 28, open);
        DialogueSkin.band(graphics, 0, bandTop, f_96543_, bandHeight, open);
        DialogueSkin.line(graphics, speechX, bandTop + 14, Math.max(20, optionX - speechX - 14), open);
        graphics.m_280056_(f_96547_, companionName, speechX, bandTop + 18, 0xFFFFFF, true);
        for (int i = 0; i < typewriter.lines().size(); i++) {
            // Lines are 11 pixels apart. visible(i) yields only the part of line i revealed so
            // far.
            graphics.m_280649_(f_96547_, typewriter.visible(i), speechX, speechY + i * 11, 0xFFE8E8E8, false);
        }
        CompanionEntity companion = companion();
        if (settlementResident) {
            // The info panel sits at most 205 pixels from the right edge and 72 above the band,
            // clamped to the screen. Each row is 14 tall, with light and dark edge strips.
            int panelX = Math.max(9, f_96543_ - 205);
            int panelY = Math.max(11, bandTop - 72);
            String[] rows = { "Occupation: " + capitalizeOccupation(settlementJob), "Mood: Untracked", "Personality: " + personality };
            for (int i = 0; i < rows.length; i++) {
                int y = panelY + i * 14;
                int right = Math.min(f_96543_ - 9, panelX + 194);
                graphics.m_280509_(panelX + 4, y, right - 4, y + 14, 0xDD182336);
                graphics.m_280509_(panelX + 8, y - 2, right - 8, y, 0xFFF2F2FF);
                graphics.m_280509_(panelX + 8, y + 14, right - 8, y + 16, 0xFF8988AE);
                graphics.m_280509_(panelX + 2, y + 3, panelX + 4, y + 12, 0xFFF2F2FF);
                graphics.m_280509_(right - 4, y + 3, right - 2, y + 12, 0xFF8988AE);
                graphics.m_280614_(f_96547_, Component.m_237113_(rows[i]), panelX + 5, y + 2, 0xFFF5F1FF, true);
            }
        }
        // The portrait is drawn only while the entity resolves. The text still draws without it.
        if (companion != null) {
            int portraitRight = speechX - 12;
            NpcPortrait.render(graphics, companion, 0, bandTop - 65, portraitRight, f_96544_, Math.max(42F, speechX / 2F), bandTop + 67, 80F);
        }
        // mouseY minus offset maps the pointer into the translated frame, so hovering lines up
        // with the sliding rows.
        options.render(graphics, f_96547_, mouseX, mouseY - offset, open, 0.16F, now, null, false, () -> {});
        graphics.m_280168_().m_85849_();
        options.renderTooltip(graphics, f_96547_, mouseX, mouseY - offset, f_96543_, f_96544_, now);
    }

    /**
     * Upper-cases only the first character, so "farmer" becomes "Farmer". Null or blank shows
     * "Resident".
     */
    private static String capitalizeOccupation(String value) {
        if (value == null || value.isBlank()) return "Resident";
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Checked once per tick, so the screen is removed on the first tick at least CLOSE_MS
        // after m_7379_ stamped closingAt.
        if (closingAt > 0L && Util.m_137550_() - closingAt >= CLOSE_MS) {
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Swallows every click while closing, so no action can start during the slide-out.
        if (closingAt != 0L) return true;
        // A right-click only backs out of the conversation and task menus. Other submenus leave
        // both flags false, so the click falls through and returns false.
        if (button == 1 && (conversations || tasks)) { showRoot(); return true; }
        if (button != 0) return false;
        // The column gets the first chance at the click. The row lookup below is the fallback.
        if (options.mouseClicked(mouseX, mouseY, button)) return true;
        // Undoes the slide-in offset so the click is tested in the same frame as the drawn rows.
        double translatedY = mouseY - (1F - Mth.m_14036_((Util.m_137550_() - openedAt) / (float) OPEN_MS, 0F, 1F)) * (bandHeight + 28);
        int row = options.rowAt(mouseX, translatedY);
        if (row >= 0) {
            DialogueOption option = options.options().get(row);
            // A row that is not yet available still consumes the click but runs nothing.
            if (option.available(Util.m_137550_())) option.action.run();
            return true;
        }
        // A click outside any row first reveals the whole line. Only a click after that reaches
        // the default handling.
        if (!typewriter.finished()) {
            typewriter.finish();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (options.mouseScrolled(mouseX, mouseY, amount)) return true;
        return super.m_6050_(mouseX, mouseY, amount);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && options.mouseDragged(mouseX, mouseY)) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && options.mouseReleased()) return true;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() { if (closingAt == 0L) closingAt = Util.m_137550_(); }

    /**
     * Cubic ease-out on a value clamped to 0..1. For example, 0.5 gives x=0.5 and a result of
     * 1-0.125=0.875.
     */
    static float ease(float value) {
        float x = 1F - Mth.m_14036_(value, 0F, 1F);
        return 1F - x * x * x;
    }
}
