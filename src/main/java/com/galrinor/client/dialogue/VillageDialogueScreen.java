/*
 * Drives a bottom-of-screen dialogue band for a single village companion, where each menu method
 * sets the spoken line and replaces the option column's rows. A row either swaps to another menu
 * or sends a village packet to the server and starts closing. The constructor snapshots name,
 * personality, relationship and village name. The layout pass computes the band geometry before
 * the root menu is shown. Rendering eases the band in from below and back out. Closing is
 * two-step: the close request stores a timestamp and the tick removes the screen once the close
 * animation has run, while clicks in that window are swallowed.
 */
package com.galrinor.client.dialogue;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.VillageConversationC2S;
import com.galrinor.network.VillageRecruitC2S;
import com.galrinor.network.VillageTaskActionC2S;
import com.dragonminez.client.gui.hud.HudRender;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class VillageDialogueScreen extends Screen {
    static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    /**
     * Cubic ease-out: t is clamped to 0..1, then 1 - (1 - t)^3; for t = 0.5, u = 0.5 and the
     * result is 1 - 0.125 = 0.875, and any t at or above 1 gives 1.
     */
    static float ease(float t) { float u = 1f - Mth.m_14036_(t, 0f, 1f); return 1f - u * u * u; }
    /**
     * Durations in milliseconds, compared against Util millisecond timestamps in render, tick and
     * click handling.
     */
    private static final long OPEN_MS = 380;
    private static final long CLOSE_MS = 200;
    private static final String[] TOPICS = {"How are you?", "Ask about training", "Ask about adventures", "Personal question"};
    /**
     * Indexed as [personalityIndex()][topic][variant]; row order must match the switch in
     * personalityIndex (Friendly default, shy, prideful, hotheaded, calm, playful), and each topic
     * holds two variants picked at random in answer.
     */
    private static final String[][][] LINES = {
        {{"I'm doing great! It's even better having you here.","Things are good! What should we do together?"},
         {"Let's train together. We can both improve!","I'd be happy to help you get stronger."},
         {"There's so much out there for us to discover!","Anywhere we travel is better as a team."},
         {"I hope we can become better friends.","I'm glad we met. You're good company."}},
        {{"Oh, I'm alright... Thanks for asking.","I'm okay. I wasn't expecting that question."},
         {"I practice when nobody is watching.","I get nervous sparring, but I want to improve."},
         {"Big adventures make me a little nervous.","I like exploring with someone I trust."},
         {"I'm still getting used to talking like this.","I feel less nervous around you lately."}},
        {{"My strength speaks for itself, you know that.","Naturally, I'm well."},
         {"Don't fall behind me. Train harder! You're getting weak!","A true fighter never settles for second place."},
         {"The world should know our names by now.","I expect every journey to be worth my time."},
         {"Respect is earned, not given.","You've shown some promise. Keep it up."}},
        {{"I'm bored, tch! Let's find somebody to fight!","I've got way too much energy to stand around!"},
         {"Enough talking. Let's get stronger!","I want a challenge, and I want it now! Spar with me!"},
         {"Let's go somewhere dangerous!","A good adventure needs a little action!"},
         {"I don't open up to just anybody.","You're one of the few people I can count on."}},
        {{"I'm well. A quiet mind helps me focus.","Peaceful moments are worth appreciating."},
         {"Patience matters more than rushing for power.","Control your breathing before your next move."},
         {"Every journey teaches us something.","Take time to appreciate the places we visit."},
         {"Every experience we share grows our trust.","You bring me peace with your company."}},
        {{"Better now that I've got someone to tease!","Pretty damn good! Wanna to hear a joke?"},
         {"Bet I can beat you with one hand!","Training's more fun when we make it a game!"},
         {"Let's race to the mountain, I'll win.","Let's find somewhere we've never been!"},
         {"Aw, are we getting all sentimental?","You know you're my favorite person to bother, right?"}}};
    /**
     * entityId both tags every outgoing packet and is used to look the companion up again on each
     * frame, so a despawned entity simply yields null.
     */
    private final int entityId; private final String companionName; private final String personality;
    private int relationship; private final String villageName;
    private final OptionColumn options = new OptionColumn(); private final Typewriter typewriter = new Typewriter();
    private final Random random = new Random(); private long openedAt; private long closingAt;
    /**
     * conversations and tasks let a right click jump back to the root menu; progressPanel adds the
     * relationship bar to the speech area.
     */
    private boolean conversations; private boolean tasks; private boolean progressPanel;
    /**
     * Limits the conversation packet to one per screen instance, however many topics are asked.
     */
    private boolean conversationRewardSent;
    /**
     * Computed in the layout pass and read by setLine, render and click handling; they stay zero
     * until that pass runs.
     */
    private int optionX; private int optionY; private int bandTop; private int bandHeight; private int speechX; private int speechY;

    public VillageDialogueScreen(int entityId, String name, String personality, int relationship, String villageName) {
        super(Component.m_237113_(name)); this.entityId = entityId; this.companionName = name;
        this.personality = personality == null ? "Friendly" : personality;
        // Relationship is clamped to 0..100, so 130 becomes 100 and -5 becomes 0; the recruit gate
        // and bar width rely on this range.
        this.relationship = Math.max(0, Math.min(100, relationship));
        this.villageName = villageName == null ? "Village" : villageName;
    }
    public int getDialogueEntityId() { return entityId; }
    @Override protected void m_7856_() {
        // Band height is a third of the screen held to 148..190; a 480-high screen gives 160 and
        // bandTop 320, and an 854-wide screen gives optionX 680 and speechX 196.
        super.m_7856_(); bandHeight = Math.max(148, Math.min(190, f_96544_ / 3));
        bandTop = f_96544_ - bandHeight; optionX = Math.max(12, f_96543_ - 150 - 24); optionY = bandTop + 12;
        speechX = Math.min(f_96543_ / 3, 180) + 16; speechY = bandTop + 32;
        // showRoot must come after the fields above because setLine derives its wrap width from
        // optionX and speechX; each layout pass therefore also returns the dialogue to the root
        // menu.
        options.place(optionX, optionY, bandHeight - 17); showRoot();
    }
    /**
     * Returns null when there is no client or level, or when the id now resolves to something
     * other than a CompanionEntity; every caller checks for null.
     */
    private CompanionEntity companion() { if (f_96541_ == null || f_96541_.f_91073_ == null) return null; Entity e = f_96541_.f_91073_.m_6815_(entityId); return e instanceof CompanionEntity npc ? npc : null; }
    /**
     * Matching ignores case; any unrecognised personality, including the constructor's "Friendly"
     * default, falls to row 0.
     */
    private int personalityIndex() { return switch (personality.toLowerCase(Locale.ROOT)) { case "shy" -> 1; case "prideful" -> 2; case "hotheaded" -> 3; case "calm" -> 4; case "playful" -> 5; default -> 0; }; }
    /**
     * Clears all three flags, so right click does nothing at root and the progress bar disappears.
     */
    private void showRoot() {
        conversations = false; tasks = false; progressPanel = false; setLine("What would you like to do today?");
        options.sync(List.of(DialogueOption.of("conversation", Component.m_237113_("Conversation"), this::showConversation).submenu(), DialogueOption.of("faction", Component.m_237113_("Faction"), this::showFactionCard).submenu(), DialogueOption.of("interact", Component.m_237113_("Interact"), this::showInteract).submenu(), DialogueOption.of("tasks", Component.m_237113_("Tasks"), this::showTasks).submenu(),
            DialogueOption.of("relationship", Component.m_237113_("Relationship / Progress"), this::showRelationship).submenu(), DialogueOption.of("gift", Component.m_237113_("Got Anything for Me?"), this::showGifts).submenu(),
            DialogueOption.of("recruit", Component.m_237113_("Recruit"), this::showRecruit).submenu(), DialogueOption.of("close", Component.m_237113_("Close"), this::m_7379_)),
            Util.m_137550_(), true);
    }

    /**
     * Turns underscores into spaces, splits on runs of whitespace and upper-cases only each word's
     * first letter, so "super_saiyan warrior" becomes "Super Saiyan Warrior"; null or blank input
     * gives "Unknown".
     */
    private static String capitalizeWords(String value) {
        if (value == null || value.isBlank()) return "Unknown";
        String[] parts = value.replace('_', ' ').trim().split("\\s+");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (result.length() > 0) result.append(' ');
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }

    private void showFactionCard() {
        CompanionEntity npc = companion();
        if (npc == null) { setLine("Companion unavailable."); options.sync(List.of(DialogueOption.of("back", Component.m_237113_("Back"), this::showRoot)), Util.m_137550_(), false); return; }
        // getString returns an empty string for a missing key, so the blank checks below form the
        // fallback chain ending in a fixed placeholder text.
        String faction = npc.getPersistentData().m_128461_("DMZFactionName");
        if (faction.isBlank()) faction = npc.getPersistentData().m_128461_("FactionName");
        // Fall back to the village name unless it is the generic "Faction Member" placeholder.
        if (faction.isBlank() && !villageName.isBlank() && !villageName.equalsIgnoreCase("Faction Member")) faction = villageName;
        if (faction.isBlank()) faction = npc.getPersistentData().m_128461_("FactionName");
        if (faction.isBlank()) faction = "Faction membership not synchronized";
        String name = npc.getCompanionDisplayName();
        String race = npc.getPersistentData().m_128461_("DMZFactionRace");
        if (race.isBlank()) race = npc.getCompanionCharacter().getRace();
        race = capitalizeWords(race.isBlank() ? "Unknown" : race);
        String clazz = capitalizeWords(npc.getCompanionClass());
        // Formats with grouping separators and no decimals, so 1234567.8 shows as "1,234,568".
        String bp = String.format(Locale.ROOT, "%,.0f", npc.getCompanionBattlePower());
        // Lambdas need effectively final locals, and race and faction were reassigned above, so
        // fixed copies are captured instead.
        final String displayedRace = race, displayedClass = clazz, displayedFaction = faction;
        setLine("Faction Record: " + name);
        options.sync(List.of(
            DialogueOption.of("info_name", Component.m_237113_("Name: " + name), () -> setLine(name)),
            DialogueOption.of("info_race", Component.m_237113_("Race: " + displayedRace), () -> setLine("Race: " + displayedRace)),
            DialogueOption.of("info_class", Component.m_237113_("Class: " + displayedClass), () -> setLine("Class: " + displayedClass)),
            DialogueOption.of("info_faction", Component.m_237113_("Faction: " + displayedFaction), () -> setLine("Faction: " + displayedFaction)),
            DialogueOption.of("info_bp", Component.m_237113_("Battle Power: " + bp), () -> setLine("Battle Power: " + bp)),
            DialogueOption.of("back", Component.m_237113_("Back"), this::showRoot)), Util.m_137550_(), false);
    }
    /**
     * Choosing Flight Spar sends the task action and starts closing in one step; Back returns to
     * root.
     */
    private void showInteract() { setLine("Want to see how well we can fly together?"); options.sync(List.of(DialogueOption.of("flight_spar", Component.m_237113_("Flight Spar"), () -> { CompanionNetwork.sendToServer(new VillageTaskActionC2S(entityId, "flight_spar")); m_7379_(); }), DialogueOption.of("back", Component.m_237113_("Back"), this::showRoot)), Util.m_137550_(), false); }
    private void showConversation() {
        conversations = true; tasks = false; progressPanel = false;
        // The greeting follows the same index as the LINES rows, so the opening tone matches later
        // answers.
        String greeting = switch (personalityIndex()) { case 1 -> "Oh, hello... It's nice to meet you."; case 2 -> "You want to talk? Make it interesting."; case 3 -> "Hey! What do you want to know?"; case 4 -> "A good conversation is worth our time."; case 5 -> "Well, look who came to visit!"; default -> "It's always good to meet someone new!"; };
        setLine(greeting); options.sync(List.of(DialogueOption.of("hello", Component.m_237113_("How are you?"), () -> answer(0)), DialogueOption.of("training", Component.m_237113_("Ask about training"), () -> answer(1)), DialogueOption.of("adventures", Component.m_237113_("Ask about adventures"), () -> answer(2)), DialogueOption.of("back", Component.m_237113_("Back"), this::showRoot)), Util.m_137550_(), false);
    }
    private void answer(int topic) {
        // The flag is set right after sending, so a second topic in the same session sends
        // nothing.
        if (!conversationRewardSent) { CompanionNetwork.sendToServer(new VillageConversationC2S(entityId)); conversationRewardSent = true; }
        // The topic is clamped to 0..2 before indexing; for example, a calm companion asked about
        // training reads LINES[4][1] and shows one of its two lines at random.
        String[] choices = LINES[personalityIndex()][Math.max(0, Math.min(2, topic))]; setLine(choices[random.nextInt(choices.length)]);
        options.sync(List.of(DialogueOption.of("ask", Component.m_237113_("Ask something else"), this::showConversation).submenu(), DialogueOption.of("back", Component.m_237113_("Back"), this::showRoot), DialogueOption.of("close", Component.m_237113_("Close"), this::m_7379_)), Util.m_137550_(), false);
    }
    private void showTasks() {
        tasks = true; conversations = false; progressPanel = false; setLine("Our village has a few activities ready. Pick something and I will join you.");
        // Submit Supplies skips the offer page and sends deliver_supplies at once, closing the
        // screen; the two Coming Soon rows only show a message.
        options.sync(List.of(DialogueOption.of("spar", Component.m_237113_("Sparring"), () -> showTaskOffer("spar", "Village Sparring", "Want to test our skills together?", "+2 Relationship")).submenu(), DialogueOption.of("supplies", Component.m_237113_("Bring Supplies"), () -> showTaskOffer("supplies", "Supply Run", "We could deliver supplies back to the village.", "+20 Relationship")).submenu(), DialogueOption.of("deliver_supplies", Component.m_237113_("Submit Supplies"), () -> acceptTask("deliver_supplies")), DialogueOption.of("defend", Component.m_237113_("Village Defense - Coming Soon"), () -> showUnavailable("Village Defense is not playable yet.")), DialogueOption.of("raid", Component.m_237113_("Raid Pillager Outpost - Coming Soon"), () -> showUnavailable("Outpost Raids are not playable yet.")), DialogueOption.of("back", Component.m_237113_("Back"), this::showRoot)), Util.m_137550_(), false);
    }
    /**
     * Accept sends the chosen action and closes; Decline and Back both return to the task list
     * rather than root.
     */
    private void showTaskOffer(String action, String title, String description, String reward) { tasks = true; conversations = false; progressPanel = false; setLine(title + "\n" + description + " Reward: " + reward + "."); options.sync(List.of(DialogueOption.of("accept", Component.m_237113_("Accept"), () -> acceptTask(action)), DialogueOption.of("decline", Component.m_237113_("Decline"), this::showTasks), DialogueOption.of("back", Component.m_237113_("Back"), this::showTasks)), Util.m_137550_(), false); }
    private void acceptTask(String action) { CompanionNetwork.sendToServer(new VillageTaskActionC2S(entityId, action)); m_7379_(); }
    /**
     * Recruitment is unlocked at 80 or more, so 79 shows the lock message and 80 shows it as
     * unlocked; setting progressPanel makes render draw the bar.
     */
    private void showRelationship() { tasks = true; conversations = false; progressPanel = true; String status = relationship >= 80 ? "Recruitment unlocked." : "Recruitment unlocks at 80."; setLine("Relationship: " + relationship + "/100. " + status); options.sync(List.of(DialogueOption.of("back", Component.m_237113_("Back"), this::showRoot), DialogueOption.of("close", Component.m_237113_("Close"), this::m_7379_)), Util.m_137550_(), false); }
    /**
     * Three stacked fills narrow by 3, 1 and 0 px at the sides while their vertical insets grow by
     * 0, 2 and 4 px, which trims the corners into a stepped rounded shape.
     */
    private static void fillRounded(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x + 3, y, x + width - 3, y + height, color);
        graphics.m_280509_(x + 1, y + 2, x + width - 1, y + height - 2, color);
        graphics.m_280509_(x, y + 4, x + width, y + height - 4, color);
    }
    private void showGifts() { tasks = true; setLine("I don't have anything to spare right now. Ask me again once village gifts are available."); options.sync(List.of(DialogueOption.of("back", Component.m_237113_("Back"), this::showRoot), DialogueOption.of("close", Component.m_237113_("Close"), this::m_7379_)), Util.m_137550_(), false); }
    /**
     * Uses the relationship given to the constructor, so a value below 80 only reports the
     * requirement and sends nothing.
     */
    private void showRecruit() { tasks = true; progressPanel = false; if (relationship < 80) { setLine("Recruitment requires 80 relationship. Current: " + relationship + "/100."); options.sync(List.of(DialogueOption.of("back", Component.m_237113_("Back"), this::showRoot), DialogueOption.of("close", Component.m_237113_("Close"), this::m_7379_)), Util.m_137550_(), false); return; } setLine("Join me as a companion?"); options.sync(List.of(DialogueOption.of("join", Component.m_237113_("Recruit Companion"), () -> { CompanionNetwork.sendToServer(new VillageRecruitC2S(entityId)); m_7379_(); }), DialogueOption.of("back", Component.m_237113_("Back"), this::showRoot)), Util.m_137550_(), false); }
    private void showUnavailable(String line) { setLine(line); options.sync(List.of(DialogueOption.of("back", Component.m_237113_("Back"), this::showTasks), DialogueOption.of("close", Component.m_237113_("Close"), this::m_7379_)), Util.m_137550_(), false); }
    /**
     * Wrap width is the gap between speech and options less 22 px, never under 110; with speechX
     * 196 and optionX 680 it is 462 px, and the wrapped lines restart the typewriter.
     */
    private void setLine(String line) { int width = Math.max(110, optionX - speechX - 22); typewriter.start(f_96547_.m_92923_(Component.m_237113_(line), width), Util.m_137550_()); }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // openedAt is stamped on the first frame, so the animation starts when drawing begins; the
        // quadratic ease-out gives open 0.75 halfway through (t 0.5).
        long now = Util.m_137550_(); if (openedAt == 0L) openedAt = now; float open = Mth.m_14036_((now - openedAt) / (float) OPEN_MS, 0f, 1f); open = 1f - (1f - open) * (1f - open);
        // While closing, open is capped at 1 - c^2, so 100 ms into the 200 ms close gives 0.75 and
        // the band falls back down.
        if (closingAt > 0L) { float close = Mth.m_14036_((now - closingAt) / (float) CLOSE_MS, 0f, 1f); open = Math.min(open, 1f - close * close); }
        // Offset pushes the band below the screen edge; with bandHeight 160 and open 0.75 it is (1
        // - 0.75) * 188 = 47 px.
        float slide = (1f - open) * (bandHeight + 28);
        HudRender.rect(graphics, 0, 0, f_96543_, f_96544_, HudRender.argb(0.32f * open, 0)); typewriter.update(now);
        // Everything drawn until the matching pop is shifted by slide, so band, text, portrait and
        // options animate together.
        graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(0, slide, 0);
        DialogueSkin.shadow(graphics, 0, bandTop - 28, f_96543_, 28, open); DialogueSkin.band(graphics, 0, bandTop, f_96543_, bandHeight, open);
        DialogueSkin.line(graphics, speechX, bandTop + 14, Math.max(20, optionX - speechX - 14), open);
        graphics.m_280056_(f_96547_, companionName, speechX, bandTop + 18, 0xFFFFFF, true);
        // Each wrapped line is drawn 11 px below the previous one, and only its revealed part is
        // shown.
        for (int i = 0; i < typewriter.lines().size(); i++) graphics.m_280649_(f_96547_, typewriter.visible(i), speechX, speechY + i * 11, 0xFFE8E8E8, false);
        CompanionEntity npc = companion(); if (npc != null) NpcPortrait.render(graphics, npc, 0, bandTop - 65, speechX - 12, f_96544_, Math.max(42f, speechX / 2f), bandTop + 67, 80);
        // The panel sits 42 px below the first text line, so it overlays the speech area only
        // while progressPanel is set.
        if (progressPanel) { int panelW = Math.max(120, optionX - speechX - 32); int panelY = speechY + 42; fillRounded(graphics, speechX, panelY, panelW, 22, 0xEF071A12);
            int barX = speechX + 8; int barY = panelY + 14; int barW = panelW - 16;
            fillRounded(graphics, barX, barY, barW, 5, 0xFF17442F);
            // The fill scales with relationship; a 438 px bar at 50 gives 219 px, clamped to
            // 0..barW.
            int filled = Math.max(0, Math.min(barW, barW * relationship / 100));
            // Fills of 6 px or less are skipped because fillRounded insets 3 px on each side and
            // would collapse the narrowest strip.
            if (filled > 6) fillRounded(graphics, barX, barY, filled, 5, 0xFFFBC51C);
            graphics.m_280056_(f_96547_, "RELATIONSHIP", speechX + 8, panelY + 3, 0xFFD7FEF5, false);
            String pct = relationship + "%"; graphics.m_280056_(f_96547_, pct, speechX + panelW - 8 - f_96547_.m_92895_(pct), panelY + 3, 0xFFFBC51C, false); }
        // Options receive mouseY minus slide so hit feedback lines up with the shifted rows; the
        // tooltip is drawn after the pop, with the same shifted mouse position.
        options.render(graphics, f_96547_, mouseX, mouseY - slide, open, 0.16f, now, null, false, () -> {}); graphics.m_280168_().m_85849_(); options.renderTooltip(graphics, f_96547_, mouseX, mouseY - slide, f_96543_, f_96544_, now);
    }
    /**
     * Removes the screen only once CLOSE_MS has passed since the close request, which lets the
     * close animation finish first.
     */
    @Override public void m_86600_() { super.m_86600_(); if (closingAt > 0L && Util.m_137550_() - closingAt >= CLOSE_MS) Minecraft.m_91087_().m_91152_(null); }
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While closing, every click is consumed. A right click goes back to root only inside
        // conversation or task menus, other non-left buttons are refused, and the option column's
        // own handler gets the first chance at a left click.
        if (closingAt != 0L) return true; if (button == 1 && (conversations || tasks)) { showRoot(); return true; } if (button != 0) return false; if (options.mouseClicked(mouseX, mouseY, button)) return true;
        // Maps the click into band coordinates using the linear opening fraction times bandHeight
        // + 28.
        double localY = mouseY - (1f - Mth.m_14036_((Util.m_137550_() - openedAt) / (float) OPEN_MS, 0f, 1f)) * (bandHeight + 28);
        // A hit row always consumes the click, but its action runs only when the option reports
        // itself available at the current time.
        int index = options.rowAt(mouseX, localY); if (index >= 0) { DialogueOption option = options.options().get(index); if (option.available(Util.m_137550_())) option.action.run(); return true; }
        // A click outside the rows completes an unfinished line at once, and only a completed line
        // lets the click reach the base screen.
        if (!typewriter.finished()) { typewriter.finish(); return true; } return super.m_6375_(mouseX, mouseY, button);
    }
    /**
     * Scroll goes to the option column first and reaches the base screen only when the column
     * ignores it.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double amount) { if (options.mouseScrolled(mouseX, mouseY, amount)) return true; return super.m_6050_(mouseX, mouseY, amount); }
    /**
     * Only left-button drags are offered to the option column.
     */
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { if (button == 0 && options.mouseDragged(mouseX, mouseY)) return true; return super.m_7979_(mouseX, mouseY, button, dragX, dragY); }
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) { if (button == 0 && options.mouseReleased()) return true; return super.m_6348_(mouseX, mouseY, button); }
    /**
     * Only the first request stores a timestamp, so repeated close calls cannot restart the close
     * animation.
     */
    @Override public void m_7379_() { if (closingAt == 0L) closingAt = Util.m_137550_(); }
    @Override public boolean m_7043_() { return false; }
}
