/*
 * Runs short three-line exchanges between two companions of the same faction. begin, called from
 * elsewhere, checks both speech cooldowns and a shared faction id, sets new cooldowns, picks a
 * topic other than the first speaker's previous one and speaks the opening at once. The reply and
 * closing lines are stored as pending text with a due time in the speakers' persistent data. The
 * tick handler then speaks and clears each line when it is due: the reply 60 after the opening,
 * and the closing line, from the first speaker, 120 after it.
 */
package com.galrinor.faction;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionConversationEvents {
    private FactionConversationEvents() {}
    /**
     * Each row is opening, reply and closing line, and {faction} is replaced with the faction name
     * in all three; begin gives rows 5 and 9 personality-specific openings.
     */
    private static final String[][] TOPICS = {
        {"The {faction} feels different every season.", "It does. I hope we can keep our home safe.", "That's what makes this place worth protecting."},
        {"Have you spoken to our leader recently?", "Not lately. They have quite a lot to manage.", "I wonder what our next big decision will be."},
        {"Have you met all the warriors in {faction}?", "Some of them. Everyone has a story.", "Maybe we should spend more time getting to know them."},
        {"Do you think our settlement is well defended?", "The walls help, but people matter more.", "Then we'd better look after one another."},
        {"What's your favorite place around here?", "Anywhere I can have a quiet conversation.", "I can understand that. The village gets busy."},
        {"What do you think of our faction's future?", "I hope we grow stronger without losing who we are.", "Strength means little if we forget our friends."},
        {"I wonder how the other factions live.", "Some must be a lot like us. Others, not so much.", "I'd like to meet them without starting a fight."},
        {"Another day looking after {faction}.", "At least we have people we can rely on.", "That counts for more than you think."},
        {"Did you notice how busy everyone has been?", "I have. Even the quiet ones have things to do.", "We should give each other a little room to breathe."},
        {"It's good to see familiar faces around here.", "Sometimes that's the best part of coming home.", "You sound almost sentimental."},
        {"Have you thought about traveling beyond the settlement?", "Sometimes, but there's plenty worth discovering here.", "Perhaps we'll see the world another day."},
        {"Do you think people judge us by our faction name?", "They might. I'd rather they judge our actions.", "Then we have a reputation to earn."}
    };

    public static void begin(CompanionEntity first, CompanionEntity second, ServerLevel level) {
        CompoundTag a = first.getPersistentData(), b = second.getPersistentData();
        long now = level.m_46467_();
        // If either speaker is still on cooldown the exchange is cancelled before anything is
        // written.
        if (a.m_128454_("DMZFactionSpeechCooldown") > now || b.m_128454_("DMZFactionSpeechCooldown") > now) return;
        if (!a.m_128403_("DMZFactionId") || !b.m_128403_("DMZFactionId")
                || !a.m_128342_("DMZFactionId").equals(b.m_128342_("DMZFactionId"))) return;
        // Each companion gets its own draw, so the two cooldowns can differ; each lasts 1800 plus
        // a random part below 1800.
        a.m_128356_("DMZFactionSpeechCooldown", now + 1800L + level.f_46441_.m_188503_(1800));
        b.m_128356_("DMZFactionSpeechCooldown", now + 1800L + level.f_46441_.m_188503_(1800));
        int last = a.m_128451_("DMZFactionLastTopic");
        // Drawing from one fewer than the topic count, then bumping values at or above last,
        // leaves exactly one slot out. With 12 topics and last = 4, draws 0 to 3 stay, draws 4 to
        // 10 become 5 to 11, and 4 cannot come up.
        int topic = level.f_46441_.m_188503_(TOPICS.length - 1);
        // Skip over the previous topic so the same one is not picked twice in a row
        if (topic >= last && a.m_128441_("DMZFactionLastTopic")) topic++;
        topic %= TOPICS.length;
        a.m_128405_("DMZFactionLastTopic", topic);
        String faction = a.m_128461_("DMZFactionName");
        // A blank name is replaced, so {faction} never turns into empty text.
        if (faction.isBlank()) faction = "our faction";
        String[] line = TOPICS[topic];
        String trait = a.m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        String opening = line[0].replace("{faction}", faction);
        // Only the first speaker's personality is read, and only the opening changes; the reply
        // and closing line still come from the row.
        if (trait.contains("pride") && topic == 5) {
            opening = "I want " + faction + " to be remembered for its strength.";
        }
        if (trait.contains("shy") && topic == 9) {
            opening = "It's nice having people I recognize nearby.";
        }
        CompanionSpeechFormatter.speakNearby(first, opening, 32.0);
        // Each companion holds a single pending line, so a new exchange overwrites any line still
        // waiting for either of them.
        queue(second, line[1].replace("{faction}", faction), now + 60L);
        a.m_128359_("DMZFactionPendingLine", line[2].replace("{faction}", faction));
        a.m_128356_("DMZFactionPendingAt", now + 120L);
    }

    private static void queue(CompanionEntity npc, String line, long time) {
        CompoundTag tag = npc.getPersistentData();
        tag.m_128359_("DMZFactionPendingLine", line);
        tag.m_128356_("DMZFactionPendingAt", time);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity npc) || !(npc.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag tag = npc.getPersistentData();
        if (!tag.m_128471_("DMZFactionMember")) return;
        long now = level.m_46467_();
        long due = tag.m_128454_("DMZFactionPendingAt");
        // due is 0 when nothing is pending. Both keys are removed before speaking, so if the
        // m_6084_ or m_5448_ check fails at that moment, the line is dropped rather than tried
        // again.
        if (due > 0 && now >= due) {
            String line = tag.m_128461_("DMZFactionPendingLine");
            tag.m_128473_("DMZFactionPendingAt");
            tag.m_128473_("DMZFactionPendingLine");
            if (!line.isBlank() && npc.m_6084_() && npc.m_5448_() == null) {
                CompanionSpeechFormatter.speakNearby(npc, line, 32.0);
            }
        }
    }
}
