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
    private static final long OPEN_MS = 380;
    private static final long CLOSE_MS = 200;
    private static final String[] TOPICS = {
        "How are you?",
        "Ask about training",
        "Ask about adventures",
        "Personal question"
    };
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
    private final int entityId;
    private final String companionName;
    private final String personality;
    private final boolean settlementResident;
    private final String settlementJob;
    private final OptionColumn options = new OptionColumn();
    private final Typewriter typewriter = new Typewriter();
    private final Random random = new Random();
    private long openedAt;
    private long closingAt;
    private boolean conversations;
    private boolean tasks;
    private int optionX;
    private int optionY;
    private int bandTop;
    private String assignedHome;
    private int bandHeight;
    private int speechX;
    private int speechY;

    public CompanionDialogueScreen(int entityId, String companionName, String personality, boolean settlementResident, String settlementJob) {
        super(net.minecraft.network.chat.Component.literal(companionName));
        this.entityId = entityId;
        this.companionName = companionName;
        this.personality = personality == null ? "Friendly" : personality;
        this.settlementResident = settlementResident;
        this.settlementJob = settlementJob == null ? "Resident" : settlementJob;
    }
    public int getDialogueEntityId() { return entityId; }

    @Override
    protected void init() {
        super.init();
        bandHeight = Math.max(148, Math.min(190, height / 3));
        bandTop = height - bandHeight;
        optionX = Math.max(12, width - 150 - 24);
        optionY = bandTop + 12;
        speechX = Math.min(width / 3, 180) + 16;
        speechY = bandTop + 32;
        options.place(optionX, optionY, bandHeight - 17);
        showRoot();
    }

    private CompanionEntity companion() {
        if (minecraft == null || minecraft.level == null) return null;
        Entity entity = minecraft.level.getEntity(entityId);
        return entity instanceof CompanionEntity companion ? companion : null;
    }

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

    private void showRoot() {
        conversations = false;
        tasks = false;
        setLine("What would you like to do today?");
        if (settlementResident) {
            options.sync(List.of(
                DialogueOption.of("conversation", net.minecraft.network.chat.Component.literal("Conversation"), this::showConversation).submenu(),
                DialogueOption.of("interact", net.minecraft.network.chat.Component.literal("Interact"), this::showSettlementInteract).submenu(),
                DialogueOption.of("job", net.minecraft.network.chat.Component.literal("Assign Job"), this::showSettlementJobs).submenu(),
                DialogueOption.of("family", net.minecraft.network.chat.Component.literal("Home & Family"), this::showSettlementFamily).submenu(),
                DialogueOption.of("progress", net.minecraft.network.chat.Component.literal("Relationship / Progress"), this::showSettlementProgress).submenu(),
                DialogueOption.of("close", net.minecraft.network.chat.Component.literal("Close"), this::onClose)
            ), Util.getMillis(), true);
            return;
        }
        options.sync(List.of(
            DialogueOption.of("conversation", net.minecraft.network.chat.Component.literal("Conversation"), this::showConversation).submenu(),
            DialogueOption.of("interact", net.minecraft.network.chat.Component.literal("Interact"), this::showPersonalInteract).submenu(),
            DialogueOption.of("tasks", net.minecraft.network.chat.Component.literal("Tasks"), this::showTasks).submenu(),
            DialogueOption.of("rename_companion", net.minecraft.network.chat.Component.literal("Rename Companion"), this::renameCompanion),
            DialogueOption.of("companion_menu", net.minecraft.network.chat.Component.literal("Companion Menu"), this::openCompanionMenu).submenu(),
            DialogueOption.of("close", net.minecraft.network.chat.Component.literal("Close"), this::onClose)
        ), Util.getMillis(), true);
    }
    private void renameCompanion() {
        CompanionEntity companion = companion();
        if (companion == null) { setLine("Come a little closer so I can rename you."); return; }
        Minecraft.getInstance().setScreen(new CompanionRenameScreen(companion.getUUID(), companion.getCompanionDisplayName()));
    }
    private void openCompanionMenu() {
        CompanionEntity companion = companion();
        if (companion == null) { setLine("Come a little closer so I can open your Companion Menu."); return; }
        Minecraft.getInstance().setScreen(new CompanionMenuScreen(companion, personality, companion.isFollowEnabled(), companion.isStaying(), companion.isWandering(), companion.isBasicCombatEnabled(), companion.isCombatModeEnabled()));
    }

    private void showPersonalInteract() {
        setLine("What would you like to do together?");
        options.sync(List.of(
            DialogueOption.of("spar", net.minecraft.network.chat.Component.literal("Spar"), this::spar),
            DialogueOption.of("flight_spar", net.minecraft.network.chat.Component.literal("Flight Spar"), this::flightSpar),
            DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showRoot)
        ), Util.getMillis(), false);
    }
    private void showSettlementInteract() {
        setLine("How can I help?");
        options.sync(List.of(
            DialogueOption.of("talk", net.minecraft.network.chat.Component.literal("Conversation"), this::showConversation).submenu(),
            DialogueOption.of("follow", net.minecraft.network.chat.Component.literal("Follow Me"), () -> settlementFollow(true)),
            DialogueOption.of("free", net.minecraft.network.chat.Component.literal("Move Freely"), () -> settlementFollow(false)),
            DialogueOption.of("work", net.minecraft.network.chat.Component.literal("Go Work"), this::settlementGoWork),
            DialogueOption.of("spar", net.minecraft.network.chat.Component.literal("Spar"), this::spar),
            DialogueOption.of("flight_spar", net.minecraft.network.chat.Component.literal("Flight Spar"), this::flightSpar),
            DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showRoot)
        ), Util.getMillis(), false);
    }
    private void settlementFollow(boolean follow) {
        CompanionEntity companion = companion(); if (companion == null) return;
        SettlementNetwork.sendAction("residentfollow " + companion.getUUID() + (follow ? " on" : " off"));
        setLine(follow ? "I'll follow you." : "I'll return to my settlement routines.");
        options.sync(List.of(DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showRoot)), Util.getMillis(), false);
    }
    private void settlementGoWork() {
        CompanionEntity companion = companion(); if (companion == null) return;
        SettlementNetwork.sendAction("residentwork " + companion.getUUID());
        setLine("I'll check my workplace for available duties.");
        options.sync(List.of(DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showRoot)), Util.getMillis(), false);
    }
    private void showSettlementJobs() {
        setLine("Choose my settlement occupation.");
        options.sync(List.of(
            DialogueOption.of("resident", net.minecraft.network.chat.Component.literal("Resident"), () -> changeSettlementJob("resident")),
            DialogueOption.of("farmer", net.minecraft.network.chat.Component.literal("Farmer"), () -> changeSettlementJob("farmer")),
            DialogueOption.of("rancher", net.minecraft.network.chat.Component.literal("Rancher"), () -> changeSettlementJob("rancher")),
            DialogueOption.of("fisher", net.minecraft.network.chat.Component.literal("Fisherman"), () -> changeSettlementJob("fisherman")),
            DialogueOption.of("guard", net.minecraft.network.chat.Component.literal("Guard"), () -> changeSettlementJob("guard")),
            DialogueOption.of("trainer", net.minecraft.network.chat.Component.literal("Trainer"), () -> changeSettlementJob("trainer")),
            DialogueOption.of("cook", net.minecraft.network.chat.Component.literal("Cook"), () -> changeSettlementJob("cook")),
            DialogueOption.of("lumberjack", net.minecraft.network.chat.Component.literal("Lumberjack"), () -> changeSettlementJob("lumberjack")),
            DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showRoot)
        ), Util.getMillis(), false);
    }
    private void changeSettlementJob(String job) {
        CompanionEntity companion = companion(); if (companion == null) return;
        SettlementNetwork.sendAction("job " + companion.getUUID() + " " + job);
        setLine("Occupation update requested: " + job + ".");
        options.sync(List.of(DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showRoot)), Util.getMillis(), false);
    }
    private void showSettlementFamily() {
        CompanionEntity companion = companion(); if (companion == null) return;
        SettlementNetwork.sendAction("homequery " + companion.getUUID());
        showHomeOptions();
    }
    public void updateHomeStatus(UUID companionId, String houseText) {
        CompanionEntity companion = companion(); if (companion == null || !companion.getUUID().equals(companionId)) return;
        assignedHome = houseText; showHomeOptions();
    }
    private void showHomeOptions() {
        boolean assigned = assignedHome != null && !assignedHome.isBlank();
        setLine(assigned ? "Assigned bed: " + assignedHome : assignedHome == null ? "Checking home assignment..." : "No home assigned. Bring me into a registered House.");
        options.sync(List.of(
            DialogueOption.of("sethome", net.minecraft.network.chat.Component.literal(assigned ? "Change Home" : "Set Home"), () -> settlementHome(true)),
            DialogueOption.of("assignbed", net.minecraft.network.chat.Component.literal("Assign Bed"), this::selectSettlementBed),
            DialogueOption.of("gohome", net.minecraft.network.chat.Component.literal("Go Home"), this::goSettlementHome),
            DialogueOption.of("clearhome", net.minecraft.network.chat.Component.literal("Remove Home"), () -> settlementHome(false)),
            DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showRoot)
        ), Util.getMillis(), false);
    }
    private void selectSettlementBed() { CompanionEntity companion = companion(); if (companion == null) return; SettlementNetwork.sendAction("bedselect " + companion.getUUID()); Minecraft.getInstance().setScreen(null); }
    private void goSettlementHome() {
        CompanionEntity companion = companion(); if (companion == null) return;
        if (assignedHome == null || assignedHome.isBlank()) { setLine("I need an assigned home before I can go there."); return; }
        SettlementNetwork.sendAction("homego " + companion.getUUID()); setLine("Heading to my assigned home.");
    }
    private void settlementHome(boolean sethome) {
        CompanionEntity companion = companion(); if (companion == null) return;
        SettlementNetwork.sendAction((sethome ? "homesethere " : "homeclearhere ") + companion.getUUID());
        setLine(sethome ? "Checking this House for an available bed..." : "Removing my home assignment...");
    }
    private void showSettlementProgress() {
        CompanionEntity companion = companion(); if (companion == null) return;
        SettlementNetwork.sendAction("progress " + companion.getUUID());
        setLine("Opening relationship details...");
    }

    private void showConversation() {
        conversations = true;
        tasks = false;
        setLine("What would you like to talk about?");
        options.sync(List.of(
            DialogueOption.of("mood", net.minecraft.network.chat.Component.literal(TOPICS[0]), () -> answer(0)),
            DialogueOption.of("training", net.minecraft.network.chat.Component.literal(TOPICS[1]), () -> answer(1)),
            DialogueOption.of("adventures", net.minecraft.network.chat.Component.literal(TOPICS[2]), () -> answer(2)),
            DialogueOption.of("personal", net.minecraft.network.chat.Component.literal(TOPICS[3]), () -> answer(3)),
            DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showRoot)
        ), Util.getMillis(), false);
    }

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
            DialogueOption.of("training_partner", net.minecraft.network.chat.Component.literal("Training Partner (+2)"), this::showTrainingPartner).submenu(),
            DialogueOption.of("exploration", net.minecraft.network.chat.Component.literal("Exploration (+5)"), this::showExploration).submenu(),
            DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showRoot)
        ), Util.getMillis(), false);
    }

    private void showExploration() {
        tasks = true;
        setLine(switch (personalityIndex()) {
            case 1 -> "Maybe we could explore together... if that's alright?";
            case 2 -> "Let's see if you can keep pace on a real journey.";
            case 3 -> "Come on! Let's get moving already!";
            case 4 -> "A long journey is an opportunity to grow.";
            case 5 -> "Let's go somewhere exciting! Race you there!";
            default -> "Let's see the world together! Want to go exploring?";
        });
        options.sync(List.of(
            DialogueOption.of("accept_exploration", net.minecraft.network.chat.Component.literal("Accept Exploration"), this::acceptExploration),
            DialogueOption.of("abandon_exploration", net.minecraft.network.chat.Component.literal("Abandon Exploration"), this::abandonExploration),
            DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showTasks)
        ), Util.getMillis(), false);
    }

    private void acceptExploration() {
        CompanionEntity companion = companion(); if (companion == null) return;
        CompanionNetwork.sendToServer(new CompanionExplorationActionC2S(companion.getUUID(), false));
        setLine("Let's travel together! Check your Exploration progress above the screen.");
        options.sync(List.of(DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showTasks), DialogueOption.of("close", net.minecraft.network.chat.Component.literal("Close"), this::onClose)), Util.getMillis(), false);
    }
    private void abandonExploration() {
        CompanionEntity companion = companion(); if (companion == null) return;
        CompanionNetwork.sendToServer(new CompanionExplorationActionC2S(companion.getUUID(), true));
        setLine("The journey has been cancelled."); options.sync(List.of(DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showTasks), DialogueOption.of("close", net.minecraft.network.chat.Component.literal("Close"), this::onClose)), Util.getMillis(), false);
    }

    private void showTrainingPartner() {
        tasks = true;
        setLine("Finish a sparring match together to earn +2 relationship.");
        options.sync(List.of(
            DialogueOption.of("start_training", net.minecraft.network.chat.Component.literal("Start Training"), this::spar),
            DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showTasks),
            DialogueOption.of("close", net.minecraft.network.chat.Component.literal("Close"), this::onClose)
        ), Util.getMillis(), false);
    }

    private void answer(int topic) {
        CompanionEntity companion = companion();
        if (companion != null) CompanionNetwork.sendToServer(new CompanionConversationRewardC2S(companion.getId(), companion.getUUID()));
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
            setLine(lines[random.nextInt(lines.length)]);
        }
        options.sync(List.of(
            DialogueOption.of("another", net.minecraft.network.chat.Component.literal("Ask something else"), this::showConversation).submenu(),
            DialogueOption.of("back", net.minecraft.network.chat.Component.literal("Back"), this::showRoot),
            DialogueOption.of("close", net.minecraft.network.chat.Component.literal("Close"), this::onClose)
        ), Util.getMillis(), false);
    }

    private void setLine(String line) {
        int width = Math.max(110, optionX - speechX - 22);
        typewriter.start(font.split(net.minecraft.network.chat.Component.literal(line), width), Util.getMillis());
    }
    private void flightSpar() {
        CompanionEntity companion = companion();
        if (companion == null) return;
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.START_FLIGHT_SPAR, companion.getUUID()));
        onClose();
    }

    private void spar() {
        CompanionEntity companion = companion();
        if (companion == null) return;
        CompanionNetwork.sendToServer(new CompanionMenuActionC2S(CompanionMenuActionC2S.Action.START_SPAR, companion.getUUID()));
        onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        if (openedAt == 0L) openedAt = now;
        // Quadratic ease-out while opening, ease-in while closing
        float open = Mth.clamp((now - openedAt) / (float) OPEN_MS, 0F, 1F);
        open = 1F - (1F - open) * (1F - open);
        if (closingAt > 0L) {
            float close = Mth.clamp((now - closingAt) / (float) CLOSE_MS, 0F, 1F);
            open = Math.min(open, 1F - close * close);
        }
        float offset = (1F - open) * (bandHeight + 28);
        HudRender.rect(graphics, 0, 0, width, height, HudRender.argb(0.32F * open, 0));
        typewriter.update(now);
        graphics.pose().pushPose();
        graphics.pose().translate(0, offset, 0);
        DialogueSkin.shadow(graphics, 0, bandTop - 28, width, 28, open);
        DialogueSkin.band(graphics, 0, bandTop, width, bandHeight, open);
        DialogueSkin.line(graphics, speechX, bandTop + 14, Math.max(20, optionX - speechX - 14), open);
        graphics.drawString(font, companionName, speechX, bandTop + 18, 0xFFFFFF, true);
        for (int i = 0; i < typewriter.lines().size(); i++) {
            graphics.drawString(font, typewriter.visible(i), speechX, speechY + i * 11, 0xFFE8E8E8, false);
        }
        CompanionEntity companion = companion();
        if (settlementResident) {
            int panelX = Math.max(9, width - 205);
            int panelY = Math.max(11, bandTop - 72);
            String[] rows = { "Occupation: " + capitalizeOccupation(settlementJob), "Mood: Untracked", "Personality: " + personality };
            for (int i = 0; i < rows.length; i++) {
                int y = panelY + i * 14;
                int right = Math.min(width - 9, panelX + 194);
                graphics.fill(panelX + 4, y, right - 4, y + 14, 0xDD182336);
                graphics.fill(panelX + 8, y - 2, right - 8, y, 0xFFF2F2FF);
                graphics.fill(panelX + 8, y + 14, right - 8, y + 16, 0xFF8988AE);
                graphics.fill(panelX + 2, y + 3, panelX + 4, y + 12, 0xFFF2F2FF);
                graphics.fill(right - 4, y + 3, right - 2, y + 12, 0xFF8988AE);
                graphics.drawString(font, Component.literal(rows[i]), panelX + 5, y + 2, 0xFFF5F1FF, true);
            }
        }
        if (companion != null) {
            int portraitRight = speechX - 12;
            NpcPortrait.render(graphics, companion, 0, bandTop - 65, portraitRight, height, Math.max(42F, speechX / 2F), bandTop + 67, 80F);
        }
        options.render(graphics, font, mouseX, mouseY - offset, open, 0.16F, now, null, false, () -> {});
        graphics.pose().popPose();
        options.renderTooltip(graphics, font, mouseX, mouseY - offset, width, height, now);
    }

    private static String capitalizeOccupation(String value) {
        if (value == null || value.isBlank()) return "Resident";
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }

    @Override
    public void tick() {
        super.tick();
        if (closingAt > 0L && Util.getMillis() - closingAt >= CLOSE_MS) {
            Minecraft.getInstance().setScreen(null);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (closingAt != 0L) return true;
        if (button == 1 && (conversations || tasks)) { showRoot(); return true; }
        if (button != 0) return false;
        if (options.mouseClicked(mouseX, mouseY, button)) return true;
        double translatedY = mouseY - (1F - Mth.clamp((Util.getMillis() - openedAt) / (float) OPEN_MS, 0F, 1F)) * (bandHeight + 28);
        int row = options.rowAt(mouseX, translatedY);
        if (row >= 0) {
            DialogueOption option = options.options().get(row);
            if (option.available(Util.getMillis())) option.action.run();
            return true;
        }
        if (!typewriter.finished()) {
            typewriter.finish();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (options.mouseScrolled(mouseX, mouseY, amount)) return true;
        return super.mouseScrolled(mouseX, mouseY, amount);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && options.mouseDragged(mouseX, mouseY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && options.mouseReleased()) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { if (closingAt == 0L) closingAt = Util.getMillis(); }

    static float ease(float value) {
        float x = 1F - Mth.clamp(value, 0F, 1F);
        return 1F - x * x * x;
    }
}
