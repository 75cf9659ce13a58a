/*
 * Chooses one line of companion speech from fixed banks of twenty strings, using the requested
 * topic, the personality that CompanionSocialDialogue.personality reports for the companion, and,
 * for unprompted openers, the partner and child records held in CompanionFamilyData. The
 * spontaneous method runs a threshold cascade over values drawn from the level's f_46441_ to pick
 * a topic. It then passes that topic to line, which maps it to a bank through bank. For the
 * partner and casual topics, line swaps in a personality-specific bank before
 * CompanionSocialDialogue.select makes the final pick. The scene method serves three-stage
 * exchanges from SCENES, where a shared row number ties each opener to its matching reply in the
 * SCENE_REPLY banks. The only state this code writes is one persistent value per companion that
 * spaces out child suggestions.
 */
package com.galrinor.chat;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionFamilyData;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Context-sensitive spontaneous and request dialogue. Lines are
 * personality-adjusted.
 */
public final class CompanionLifeDialogue {
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private CompanionLifeDialogue() { }

    /**
     * bank returns this array for any topic it does not list. When the topic is exactly "casual",
     * line replaces it with a personality bank, so this array is served only for other unlisted
     * topic strings, such as "banter".
     */
    private static final String[] CASUAL = {
            "I was thinking about our next adventure. Where would you go?",
            "That last trip gave me a lot to think about.",
            "Do you ever wonder what is past the next mountain?",
            "I like it when we can talk without rushing off.",
            "It's strange how quickly a place starts feeling like home.",
            "I noticed you seemed quiet earlier. Everything okay?",
            "The weather makes this place feel different every day.",
            "Sometimes I just like listening to what's happening around us.",
            "I still remember the first time we trained together.",
            "If you could spend a whole day doing anything, what would it be?",
            "What do you think we should improve around home?",
            "I found a peaceful corner nearby. We should visit it.",
            "There's always something new to learn about this world.",
            "Do you think we've changed much since we met?",
            "I wonder what the others are doing right now.",
            "We should make some time for everyone soon.",
            "I enjoy discovering little places we would normally pass by.",
            "I can't decide whether I'd rather explore or stay here today.",
            "Have you ever wanted to take a completely different road?",
            "You can tell me what's on your mind, if you want."
    };

    /**
     * Shared partner bank. line keeps it for the "partner" topic only when
     * c.m_217043_().m_188503_(5) returns 0; any other result switches to one of the six PARTNER_
     * personality banks.
     */
    private static final String[] PARTNER = {
            "I'm glad we have somewhere to come back to together.",
            "I missed having a quiet minute with you.",
            "We don't have to accomplish anything today. Being together is enough.",
            "You looked exhausted earlier. Will you rest with me?",
            "I still catch myself smiling when I see you coming home.",
            "Tell me about your day. I want to hear all of it.",
            "Even when we disagree, I want us to talk it through.",
            "I like watching you get excited about something you love.",
            "Can we spend some time together after your training?",
            "You don't need to prove anything to me.",
            "I've been thinking about where we want our home to be.",
            "I feel safe when I know we're looking out for each other.",
            "You always seem to find a way to surprise me.",
            "I'm proud of how far you've come, you know.",
            "I saved a little time for just the two of us.",
            "Promise you'll tell me if something is bothering you.",
            "Sometimes I wish our days could slow down a little.",
            "What would you like us to do together this evening?",
            "No matter where we go, I want us to keep choosing each other.",
            "Come sit with me for a while. We can figure out tomorrow later."
    };

    /**
     * spontaneous picks this for partners when its choice value is 14 through 27. For example, a
     * choice of 20 passes the under-28 test and fails the under-14 test, so it lands here.
     */
    private static final String[] CONCERN = {
            "That fight looked rough. Are you hurt?",
            "You're pushing yourself hard again. How are you holding up?",
            "I noticed you haven't stopped moving all day.",
            "You don't have to hide when you're tired around me.",
            "Please tell me if you need help. I mean it.",
            "I was worried when you disappeared from sight.",
            "Would it really hurt to take a short break together?",
            "I know you can handle yourself, but I still worry.",
            "That last attack came close. Are you alright?",
            "You've been quiet since the battle. Want to talk?",
            "I can take the next watch if you need to rest.",
            "Have you eaten anything since we left?",
            "We can put the next mission off until you're ready.",
            "You seemed distracted in that fight. What's wrong?",
            "Let me know before you take risks like that again.",
            "You don't need to carry every problem alone.",
            "I care about you more than another victory.",
            "Maybe today's good enough. We could head home.",
            "I don't want to see you wear yourself out.",
            "If something hurts, let's deal with it before going on."
    };

    /**
     * Requested only by the child-suggestion branch of spontaneous. That branch needs partnership,
     * no children recorded for either the player or the companion, the stored
     * DMZChildSuggestionNext value to have been reached, and a draw under 5.
     */
    private static final String[] CHILD = {
            "Have you ever thought about us raising a child together?",
            "I wonder what our family might look like someday.",
            "Do you think we'd make good parents together?",
            "Sometimes I imagine a little one running around our home.",
            "Would you ever want to have a child with me?",
            "What if we made room in our lives for a child someday?",
            "I've been thinking about starting a family together.",
            "Do you ever picture us teaching a child everything we've learned?",
            "I think we could give a child a happy home.",
            "I know it's a big question, but would you want a child someday?",
            "I wonder whose personality our child would inherit.",
            "It would be nice to hear a little laughter around our home.",
            "I caught myself imagining our future family earlier.",
            "We don't have to decide today, but I wanted to ask about a child.",
            "Could you see us raising someone together?",
            "I've been wondering if we're ready for a new chapter together.",
            "Think we'd be able to keep up with a child of our own?",
            "I want to know how you feel about having a child someday.",
            "Maybe one day our family could grow. What do you think?",
            "I know it changes everything, but I like the thought of us becoming parents."
    };

    /**
     * Served to partners who share at least one child when the choice value is 28 through 37. The
     * lower bound comes from values under 28 being claimed first by the partner/concern branch.
     * For example, choice 33 gives a family line, and choice 40 falls through to the tone checks.
     */
    private static final String[] FAMILY = {
            "Have you checked in on our child today?",
            "We should spend some time together as a family.",
            "Our little one learns something new every day.",
            "Do you think we've been spending enough time at home?",
            "I'd love to have a quiet family evening.",
            "I wonder what our child will be like when they're older.",
            "We should encourage their interests, even if they aren't ours.",
            "I hope they know how proud we are of them.",
            "Maybe we could train with them tomorrow.",
            "Let's not forget to listen when they want to talk.",
            "Remember how small they were when we first met them?",
            "I want our child to feel safe asking us anything.",
            "Have you noticed how much more confident they're getting?",
            "Some days parenting takes more patience than fighting.",
            "I think a family meal would be nice tonight.",
            "We should make sure they get time to play, too.",
            "I wonder if our child will love exploring as much as we do.",
            "Every little moment together feels important.",
            "Let's make some new memories with our family.",
            "I'm glad we're raising our child together."
    };

    /**
     * spontaneous reaches this bank in two ways: for hotheaded or prideful companions with a
     * choice under 70, and for any other tone with a choice of 15 through 29, unless a partner
     * branch took the value first.
     */
    private static final String[] TRAIN = {
            "Want to work on our footwork for a bit?",
            "I could use a training partner. Interested?",
            "We should practice our timing sometime today.",
            "How about a friendly spar when you're ready?",
            "I've been thinking about a new combination to practice.",
            "Are you up for a little strength training?",
            "Let's see if we can improve our defenses.",
            "I want to get better at dodging. Want to help?",
            "Maybe we could practice Ki control together.",
            "Think we can beat our last training session?",
            "I'd like to test a new technique, safely.",
            "Can we train together after you finish what you're doing?",
            "Our teamwork could be sharper. Let's practice.",
            "I've been itching to test my progress.",
            "Would you show me that move again sometime?",
            "Let's practice taking turns attacking and defending.",
            "I think a short spar would clear my head.",
            "I want to improve without hurting anyone. Train with me?",
            "How about working on our stamina later?",
            "If you've got the energy, let's train together."
    };

    /**
     * Chosen for calm or shy companions with a choice under 65. For the remaining tones it is
     * chosen with a choice of 30 through 44.
     */
    private static final String[] REST = {
            "Maybe we should slow down for a little while.",
            "A short rest might do us both some good.",
            "We don't need to train every moment of the day.",
            "Why don't we sit somewhere quiet for a bit?",
            "You've earned a break after all that work.",
            "Can we enjoy the view before moving on?",
            "A good meal and some rest sounds perfect right now.",
            "Let's give ourselves a chance to recover.",
            "Sometimes making progress means knowing when to stop.",
            "I'm in no hurry to leave this place.",
            "There'll be time for another adventure tomorrow.",
            "Let's make sure everyone's rested before we go.",
            "I'd like a quiet moment away from all the noise.",
            "It's alright to do nothing for a little while.",
            "Can we get some sleep before the next mission?",
            "How about a walk without worrying about training?",
            "We've accomplished plenty today. Let's breathe.",
            "I'd rather see you rested than exhausted.",
            "It's been a long day. Maybe we can head home.",
            "Resting together sounds better than another fight."
    };

    /**
     * In spontaneous this bank is reachable only for non-partners whose tone is none of hotheaded,
     * prideful, calm or shy, with a choice under 15. Partners with such a low choice are claimed
     * by the partner/concern branch, and the four named tones are captured by their own thresholds
     * first.
     */
    private static final String[] DINING = {
            "I could really go for a meal right now.",
            "Do you think there's anything good cooking?",
            "Let's grab a seat before the food gets cold.",
            "I like hearing everyone talk during dinner.",
            "A warm meal makes a rough day better.",
            "We should see if anyone needs help preparing food.",
            "I'm hungry enough to eat two dinners.",
            "A quiet table sounds nice right now.",
            "Can we eat together when you've finished?",
            "The kitchen smells good from here.",
            "I wonder what's on the menu today.",
            "I wouldn't mind helping to set the tables.",
            "It feels good when everyone eats together.",
            "After training, food tastes twice as good.",
            "Is that something cooking, or am I imagining it?",
            "Let's take a break near the dining hall.",
            "I'll save you a spot if there's a free chair.",
            "The others might already be eating.",
            "It's nice to sit down and share a meal.",
            "Nothing brings people together quite like food."
    };

    /**
     * Not chosen by spontaneous. It is served only when a caller asks line for the "refusal"
     * topic, and every personality gets the same bank because only "partner" and "casual" have
     * personality variants.
     */
    private static final String[] REFUSAL = {
            "I need some quiet time. Can we talk later?",
            "I'm not in the mood to talk right now.",
            "Please give me a little space.",
            "I've had a tiring day. Maybe another time?",
            "I don't feel like talking about that.",
            "Can we leave this conversation here for now?",
            "I'd rather sit quietly for a while.",
            "Not now, please. I need a break.",
            "My head's full right now. Can we talk later?",
            "I don't have the energy for another conversation.",
            "I want to be alone for a few minutes.",
            "Could you come back when I'm feeling better?",
            "I'm upset and don't want to say something hurtful.",
            "I'd prefer some silence for now.",
            "I can't focus on a conversation today.",
            "Would you mind letting me finish my thoughts?",
            "I'm trying to calm down. Give me a moment.",
            "I'm not ready to talk about this yet.",
            "Please respect that I need some time.",
            "Let's continue when we're both ready."
    };

    /**
     * Served through line for the "warning" topic. As with the refusal bank, personality does not
     * change which array is used.
     */
    private static final String[] WARNING = {
            "I asked for space. Please respect that.",
            "You're not listening when I say I need a break.",
            "Please stop pushing me to talk.",
            "I really don't want to repeat myself.",
            "I need you to take my feelings seriously.",
            "This isn't helping. I asked for a moment alone.",
            "I care about you, but I need some quiet.",
            "Please don't turn this into an argument.",
            "I'm getting frustrated. Let me rest.",
            "You keep asking after I said no.",
            "I don't like being pressed when I'm upset.",
            "Can you give me a little room to think?",
            "I meant it when I said I wanted to be alone.",
            "Please, not another question right now.",
            "This is starting to bother me.",
            "I need a boundary, not another conversation.",
            "If you keep pushing, I'm going to be upset.",
            "Don't make me ask for space again.",
            "I need you to hear me this time.",
            "We can talk later, but not while you're insisting."
    };

    /**
     * Served through line for the "continue" topic. spontaneous never produces this topic.
     */
    private static final String[] CONTINUE = {
            "That reminds me of something else I've been thinking about.",
            "Actually, there's another side to that.",
            "Would you like to hear what happened afterward?",
            "That's why I wanted to bring it up.",
            "There's more to the story if you're interested.",
            "I suppose it depends on how you look at it.",
            "I used to see it differently, honestly.",
            "What do you think about that?",
            "I hadn't considered your side until now.",
            "There's a reason that matters to me.",
            "I've wanted to talk about this for a while.",
            "Maybe we should hear what the others think, too.",
            "It makes me wonder what happens next.",
            "I'm glad you're listening.",
            "I can explain what I mean a little better.",
            "It's something I've been trying to understand.",
            "I don't think there is an easy answer.",
            "I've learned quite a bit from it already.",
            "I'm still deciding how I feel about it.",
            "Well, that's how it looked from my side."
    };

    /**
     * Served through line for the "closing" topic, with the same bank for every personality.
     */
    private static final String[] CLOSING = {
            "I'm glad we got to talk.",
            "Thanks for listening to me.",
            "We can pick this up another time.",
            "That was nice. Let's catch up later.",
            "I'll think about what you said.",
            "I should get back to what I was doing.",
            "Come find me if you want to talk again.",
            "I enjoyed hearing your thoughts.",
            "We should save the rest for another day.",
            "Thanks for spending time with me.",
            "I'm feeling a little better now.",
            "It's good to have someone to talk to.",
            "Let's leave it there for now.",
            "I hope the rest of your day goes well.",
            "There's a lot to think about, huh?",
            "You gave me a new perspective.",
            "We don't always agree, but I appreciate you.",
            "I'll see you around the settlement.",
            "Maybe we'll talk more after dinner.",
            "Take care until next time."
    };

    /**
     * The default personality bank for the casual topic. Any tone string that is not one of the
     * five named tones falls here, including "friendly" itself.
     */
    private static final String[] FRIENDLY = {
            "It's good having you around.",
            "How's everything going today?",
            "Anything you need help with?",
            "I'm glad we can spend some time together.",
            "Want to tell me about your day?",
            "You can always talk to me.",
            "I hope everyone's doing alright.",
            "It's nice to see familiar faces.",
            "We should catch up with the others soon.",
            "I like how lively this place can be.",
            "You look like you have something on your mind.",
            "Want some company for a while?",
            "I feel better when we're working together.",
            "I was hoping we'd get a chance to talk.",
            "It's been a pretty good day, hasn't it?",
            "We should make the most of this peaceful moment.",
            "Need me to lend a hand?",
            "I always learn something from our travels.",
            "I think everyone could use a little encouragement.",
            "Let's look out for each other today."
    };

    /**
     * Casual bank used when personality returns exactly "playful"; the string comparison is
     * case-sensitive.
     */
    private static final String[] PLAYFUL = {
            "Bet I can guess what you're thinking!",
            "I was going to surprise you, but you caught me.",
            "Wanna hear a terrible joke?",
            "I could race you to that tree and back!",
            "Somebody around here needs to have fun.",
            "You look suspiciously serious today.",
            "I bet there's a secret hidden nearby.",
            "Can we do something unexpected for once?",
            "I almost played a prank on you earlier.",
            "Tell me the funniest thing you've seen today.",
            "I found a spot that's perfect for hide-and-seek.",
            "If we had a contest for jokes, I'd win.",
            "I dare you to take a day off.",
            "You'd be amazed at what I spotted earlier.",
            "I tried to act serious, but it didn't last.",
            "I could use a partner in harmless mischief.",
            "You always look so surprised when I show up.",
            "Think we can make the others laugh?",
            "I heard a funny story from someone earlier.",
            "Come on, the world's too big to be boring."
    };

    /**
     * Casual bank for the "shy" tone. spontaneous only reaches the casual topic for shy companions
     * when the choice is 65 or more.
     */
    private static final String[] SHY = {
            "Um... could we talk for a moment?",
            "I hope I'm not interrupting anything.",
            "It's nice when things are quiet.",
            "I was wondering how your day went.",
            "I don't always know what to say.",
            "Maybe we could take a little walk.",
            "I like familiar places. They feel safe.",
            "Thank you for checking in on me.",
            "I was hoping you might have some time.",
            "It's easier to talk when it's just us.",
            "I saw something beautiful earlier, actually.",
            "I don't mind listening if you want to talk.",
            "I hope the others are getting along.",
            "Would you like to sit somewhere quiet?",
            "I get nervous starting conversations.",
            "Sometimes I need a moment to think.",
            "I really appreciated what you said earlier.",
            "I hope I'm doing alright by everyone.",
            "This has been a nice, calm day.",
            "I'm glad I worked up the courage to say hello."
    };

    /**
     * Casual bank for the "calm" tone. Like shy, it is reached from spontaneous only when the
     * choice is 65 or more.
     */
    private static final String[] CALM = {
            "We have time. There's no need to rush.",
            "Have you noticed how peaceful it is here?",
            "A little balance can help everything else.",
            "How has your mind been lately?",
            "There's value in simply observing.",
            "I like the sound of the wind around here.",
            "We should choose our next step carefully.",
            "A quiet conversation sounds good to me.",
            "Rest and effort both have their place.",
            "I've been thinking about what matters most.",
            "You seem preoccupied. Anything wrong?",
            "Sometimes patience is stronger than force.",
            "It's good to enjoy a calm morning.",
            "Let the others rest if they've worked hard.",
            "We learn more when we take time to listen.",
            "A steady pace will get us there.",
            "I wouldn't mind sitting for a while.",
            "There is no need to solve everything at once.",
            "I hope we can keep this place peaceful.",
            "An ordinary day can be a good day."
    };

    /**
     * Casual bank for the "prideful" tone, reached from spontaneous only when the choice is 70 or
     * more, because lower values go to training.
     */
    private static final String[] PRIDEFUL = {
            "I hope you've been keeping up with your training.",
            "This place could use higher standards.",
            "I expect a lot from myself, you know.",
            "Have you noticed how much I've improved?",
            "I won't be outdone by anyone here.",
            "Even a quiet day should have a purpose.",
            "Tell me you've accomplished something today.",
            "Our next challenge had better be worthwhile.",
            "I suppose your company isn't so bad.",
            "Don't mistake my confidence for carelessness.",
            "I have no intention of getting complacent.",
            "Perhaps you'd like to hear my opinion.",
            "A worthy rival makes life interesting.",
            "I've been thinking about how to improve our team.",
            "One day everyone will recognize our strength.",
            "I could use an actual challenge for a change.",
            "I've set myself a difficult goal today.",
            "I expect our home to reflect our efforts.",
            "Hmph. I was wondering when you'd come around.",
            "We should aim higher than we did yesterday."
    };

    /**
     * Casual bank for the "hotheaded" tone, under the same 70-or-more condition as prideful.
     */
    private static final String[] HOTHEADED = {
            "Come on, something's gotta happen soon!",
            "Got time for a quick training match?",
            "I've got way too much energy today.",
            "Where's the next challenge?",
            "Let's go! I hate standing around.",
            "You should've seen what I did earlier!",
            "I'm ready whenever you are!",
            "Anyone up for a good spar?",
            "This place is getting too quiet.",
            "I want to see how strong we've gotten.",
            "I can't sit still for another minute!",
            "Let's find something exciting to do.",
            "That last fight got my blood pumping.",
            "I think I figured out a faster technique.",
            "We could make today unforgettable!",
            "Are you seriously taking a break now?",
            "Haha! I knew you'd come looking for me.",
            "Tell me there's an adventure waiting.",
            "I'm not finished training yet!",
            "Come on, let's do something together!"
    };

    /**
     * Default partner bank on a non-zero five-way draw. It covers "friendly" and any tone not
     * named in the switch in line.
     */
    private static final String[] PARTNER_FRIENDLY = {
            "I love it when we have time to ourselves.",
            "Have I told you how happy you make me?",
            "I saved a little time so we could talk.",
            "It's easier facing a hard day with you beside me.",
            "Can I get a moment of your attention, love?",
            "I really like the home we're making together.",
            "Come tell me about what you did today.",
            "If you're tired, I'll keep you company while you rest.",
            "I feel lucky that we're together.",
            "Let's make time for a little date soon.",
            "There's nowhere else I'd rather be right now.",
            "What can I do to make your day easier?",
            "I want us to keep making memories together.",
            "You've been working so hard. I'm proud of you.",
            "I still get excited when I see you coming back.",
            "If something's bothering you, we can figure it out together.",
            "I hope you know I appreciate the little things you do.",
            "We should plan something that's just for us.",
            "I don't need a big adventure to be happy with you.",
            "You always make an ordinary day feel special."
    };

    /**
     * Partner bank for the "playful" tone on a non-zero five-way draw.
     */
    private static final String[] PARTNER_PLAYFUL = {
            "Hey, you! Your favorite person wants some attention!",
            "I dare you to take me on a date.",
            "If I steal your seat, you'll have to sit with me!",
            "I bet I can make you smile before you say a word.",
            "No adventures until you give me a proper hello!",
            "Can we do something ridiculous together today?",
            "I was going to surprise you, but I got impatient.",
            "If we race home, the loser cooks dinner!",
            "I love seeing that look on your face when I tease you.",
            "We should sneak away for a little time together.",
            "Guess who's been thinking about you all day?",
            "I promise to behave on our next date. Maybe.",
            "I have a terrible joke, but only you get to hear it.",
            "Let's make an ordinary day into a fun one.",
            "You're stuck with me, you know. Lucky you!",
            "I saved you the best spot next to me.",
            "If you keep looking that serious, I'm going to make you laugh.",
            "Come on, let's make a memory worth telling everyone.",
            "Even when you're grumpy, I still like being near you.",
            "You're my favorite partner in trouble and everything else."
    };

    /**
     * Partner bank for the "shy" tone on a non-zero five-way draw.
     */
    private static final String[] PARTNER_SHY = {
            "Um... I'm really happy we're together.",
            "I was hoping we could spend some time alone.",
            "Sometimes I still get nervous telling you how much you mean to me.",
            "Could we sit together for a little while?",
            "I missed you more than I meant to admit.",
            "I like our quiet evenings together.",
            "You make it easier for me to say what I'm feeling.",
            "I... made some time for us, if you're free.",
            "I hope you know how much I care about you.",
            "It's nice not having to pretend around you.",
            "Would you tell me about your day? I want to listen.",
            "I get worried when you're gone a long time.",
            "I don't need anything fancy. Just some time with you.",
            "It's still a little embarrassing saying how happy I am.",
            "I feel comfortable when it's just the two of us.",
            "Maybe we could watch the sunset together?",
            "Thank you for being patient when I can't find the words.",
            "I love how you notice the small things about me.",
            "I'd like us to keep making a home together.",
            "I hope we can have a peaceful day together soon."
    };

    /**
     * Partner bank for the "calm" tone on a non-zero five-way draw.
     */
    private static final String[] PARTNER_CALM = {
            "It's good to have someone I can be completely at ease with.",
            "We should take a quiet moment together today.",
            "How has your heart been lately?",
            "I value the trust we've built together.",
            "You don't have to work so hard to impress me.",
            "We can face tomorrow together after we rest today.",
            "I love how peaceful home feels when you're here.",
            "Tell me what's been weighing on your mind.",
            "We should give our relationship the same care as our training.",
            "I appreciate the way we balance each other.",
            "Even when life gets loud, I enjoy our quiet moments.",
            "I don't want you to forget to take care of yourself.",
            "We can disagree and still hear each other out.",
            "Let's plan a simple evening with no obligations.",
            "I want us to grow together, at our own pace.",
            "You make this place feel steadier.",
            "I find comfort in knowing we're on the same side.",
            "There is no hurry when we're spending time together.",
            "I hope we keep making room for each other in our lives.",
            "I'm grateful for the life we're building together."
    };

    /**
     * Partner bank for the "prideful" tone on a non-zero five-way draw.
     */
    private static final String[] PARTNER_PRIDEFUL = {
            "Don't tell anyone, but I've been waiting for you.",
            "You're the only one whose opinion I take this seriously.",
            "Of course I picked an exceptional partner.",
            "I expect us both to keep improving together.",
            "Hmph. I missed you. Don't make a big deal of it.",
            "I'll stand beside you in any challenge worth facing.",
            "Don't think being strong means you can't lean on me.",
            "I don't offer my trust lightly, you know.",
            "If something hurts you, I want to know about it.",
            "You're worth more to me than winning another fight.",
            "I was thinking we should make our home even better.",
            "Don't neglect us just because you have another goal.",
            "I admire your resolve, even when you're stubborn.",
            "We'd make a formidable team in anything we tried.",
            "I won't let anyone tell me I chose the wrong person.",
            "You bring out parts of me I don't usually show.",
            "Come here. We have something important to talk about—us.",
            "I'm proud to call you my partner.",
            "I don't mind slowing down, provided we're together.",
            "I hope you're keeping some time aside for me."
    };

    /**
     * Partner bank for the "hotheaded" tone on a non-zero five-way draw.
     */
    private static final String[] PARTNER_HOTHEADED = {
            "Hey! There you are! I've been looking for you!",
            "I want you beside me for the next big adventure.",
            "Don't go charging into danger without telling me!",
            "I don't care how strong you are. I'm still gonna worry!",
            "Come on, let's do something together today!",
            "I missed you! Yeah, I said it!",
            "If you're hurt, tell me before I find out the hard way!",
            "I want us to train hard and take care of each other.",
            "We should celebrate surviving that last fight!",
            "I can't sit still when I know you're out there alone.",
            "You're my partner! Of course I'm coming with you!",
            "Let's go somewhere exciting for a date!",
            "I have a lot to say, and you're gonna hear all of it!",
            "I like the way we push each other to get better.",
            "Don't make me drag you home when you're exhausted!",
            "I get worked up because I care, alright?",
            "Come here! I need a minute with you!",
            "We've got a future to build, so stop risking everything!",
            "I know I yell, but you mean a lot to me.",
            "No matter what happens, we're in this together!"
    };

    /**
     * Entry i answers the opener SCENES[i][0]. For example, row 2 asks "Have you eaten anything
     * yet?" and gets "Not yet. Would you like to eat together?". The order must stay in step with
     * SCENES. This bank is also the fallback for any tone not named in scene's switch.
     */
    private static final String[] SCENE_REPLY_FRIENDLY = {
            "I did! Maybe we can practice together next time.",
            "Yes, it's starting to feel like a real community.",
            "Not yet. Would you like to eat together?",
            "A little rain is fine as long as everyone's comfortable.",
            "I do! There are so many places I'd love to show you.",
            "Busy, but everyone has been helping each other.",
            "Most people seem well. I'm glad you asked.",
            "I heard about it. I'm relieved everyone's okay.",
            "A few extra chairs would be wonderful for everyone.",
            "Absolutely. I'd love to learn alongside you.",
            "I think we are, especially when we work as a team.",
            "Not much. Thanks for caring enough to ask.",
            "I like the area by the homes where we all meet.",
            "I think they're doing great. We should encourage them.",
            "That sounds lovely. We can all use some peace.",
            "I talk with friends. You're always welcome to talk with me.",
            "I saw some flowers; you might like them too.",
            "Of course! I'd really enjoy having dinner together.",
            "Helping everyone here find their place keeps me going.",
            "I've been a bit worried, but talking helps."
    };

    /**
     * Playful replies, positionally aligned with SCENES rows in the same way as the friendly bank.
     */
    private static final String[] SCENE_REPLY_PLAYFUL = {
            "I trained! Though I might've challenged myself to a race instead.",
            "It does! You should see what I've been planning for it.",
            "Not yet. I was hoping somebody would invite me!",
            "This weather is perfect for a dramatic entrance!",
            "All the time! Bet I could find the strangest place first.",
            "Busy! I tried making the work go faster with a game.",
            "I checked on them. Somebody owes me a rematch!",
            "Yep! I heard three different versions of that fight.",
            "More chairs! Then I can keep stealing everyone's seats.",
            "Cooking sounds fun. I'll promise not to burn everything.",
            "I got faster. Want to see me prove it?",
            "Me time? Does planning a prank count?",
            "That little corner where nobody expects me to hide.",
            "They're fine! They nearly outsmarted me yesterday.",
            "A day off? Great! What fun thing are we doing?",
            "Usually I joke about it, but sometimes I just talk.",
            "I saw flowers that looked like little fireworks!",
            "Dinner? Only if I get to pick dessert!",
            "Trying new things and making people smile!",
            "I was distracted by something silly. I'm alright."
    };

    /**
     * Shy replies, aligned row for row with SCENES. Row 0 here answers the training question.
     */
    private static final String[] SCENE_REPLY_SHY = {
            "Um... a little. I practiced when no one was watching.",
            "I think so. It's nice seeing everyone settle in.",
            "Not really... I was hoping for a quieter table.",
            "I like the sound of the rain, when I'm inside.",
            "Sometimes. I might need someone to go with me.",
            "It's been alright... a little tiring, honestly.",
            "I asked a couple people. They seem okay.",
            "I heard... I'm just glad nobody was hurt badly.",
            "Maybe a small quiet corner with a couple of chairs?",
            "I'd like to learn cooking, if someone is patient with me.",
            "I think so... even if my progress is slow.",
            "Not much. I've been keeping to myself.",
            "I like the quiet path behind the houses.",
            "They seem happy. I hope they stay that way.",
            "A peaceful day would be really nice, actually.",
            "I try to tell someone I trust... if I can.",
            "I saw some little flowers near the trail.",
            "Oh, okay... I'd like to join you.",
            "I want to help the people I care about.",
            "I've had a lot on my mind... thanks for noticing."
    };

    /**
     * Calm replies, aligned row for row with SCENES.
     */
    private static final String[] SCENE_REPLY_CALM = {
            "A little each day. A steady rhythm works well for me.",
            "Yes. Stability takes time, but we're finding it.",
            "Not yet. A peaceful meal sounds welcome.",
            "I don't mind rain; it reminds us to slow down.",
            "Sometimes. Travel teaches us patience.",
            "Busy, though I take regular breaks to stay focused.",
            "I checked earlier. Most are resting well.",
            "I heard. I'm thankful everyone made it through.",
            "A few peaceful gathering places would help.",
            "Cooking would be useful to learn, certainly.",
            "Quiet progress is still progress, I think.",
            "I've made time to sit and gather my thoughts.",
            "I like the place where you can hear the trees.",
            "They're growing at their own pace. That's enough.",
            "Agreed. Rest is part of growing stronger.",
            "I sit with my thoughts, then speak with someone I trust.",
            "I noticed a patch of flowers on my walk.",
            "Yes. A shared meal would be pleasant.",
            "Taking care of this place and keeping everyone balanced.",
            "I've been thinking too much. I appreciate your concern."
    };

    /**
     * Prideful replies, aligned row for row with SCENES.
     */
    private static final String[] SCENE_REPLY_PRIDEFUL = {
            "Naturally. My technique improves every day.",
            "Of course. Our efforts are finally becoming visible.",
            "Not yet. I expect something better than scraps.",
            "Rain won't stop me from accomplishing anything.",
            "I've traveled enough to know I could handle more.",
            "I've made excellent progress, naturally.",
            "I checked. Everyone seems to be doing their part.",
            "Yes. We should prepare to win even more decisively.",
            "A proper training hall should come before decoration.",
            "I could master cooking quickly if I chose to.",
            "I'd certainly hope so. I refuse to stagnate.",
            "My time is valuable, so I use it carefully.",
            "The highest point around here has the best view.",
            "Some show talent. I expect them to keep working.",
            "Rest is acceptable when it's earned.",
            "I solve what I can, then consult someone worthy.",
            "I saw them. They were rather impressive.",
            "Fine. Let's make it a meal worth remembering.",
            "Surpassing yesterday's achievements keeps me sharp.",
            "I'm considering something important. Nothing I can't manage."
    };

    /**
     * Hotheaded replies, aligned row for row with SCENES.
     */
    private static final String[] SCENE_REPLY_HOTHEADED = {
            "You bet! I'm ready for round two already!",
            "Yeah! Just wait until we make this place even better!",
            "Not yet! I'm starving after all that work!",
            "Rain or not, I'm going outside if there's action!",
            "Always! Let's go see something exciting!",
            "Busy! Can't believe how much there is to do!",
            "Yeah! I asked around; everybody's fired up!",
            "I heard! Wish I'd been there to help!",
            "We need a better training area, that's what!",
            "Cooking? Sure! Let's make something big!",
            "Absolutely! Let's find somebody to test it against!",
            "Not nearly enough! I need to keep moving!",
            "The training ground! That's where I feel alive!",
            "They're tough kids. I wanna see what they can do!",
            "A whole day off? Fine, but something fun better happen!",
            "I train hard until the feeling wears off, or I talk!",
            "Yeah! The whole field looked bright!",
            "Dinner? Great! I've worked up an appetite!",
            "Getting stronger and protecting the people here!",
            "I'm frustrated, alright? Thanks for asking."
    };

    /**
     * Each row holds [opener, reply, closer], selected by the clamped stage in scene. Adding a row
     * requires a reply at the same position in all six SCENE_REPLY banks; otherwise stage 1 for
     * that row throws ArrayIndexOutOfBoundsException.
     */
    private static final String[][] SCENES = {
            {"Have you trained today?", "A little. I've been working on my timing.", "Maybe we can compare what we've learned later."},
            {"Does the settlement feel different lately?", "It does. More people are finding their place.", "I hope we keep making it welcoming."},
            {"Have you eaten anything yet?", "Not much. I was waiting for a quiet moment.", "Let's find some food when we're finished."},
            {"What do you think of this weather?", "It makes me want to stay close to home.", "I wouldn't mind a sunny afternoon tomorrow."},
            {"Do you ever miss traveling?", "Sometimes. I miss seeing new places.", "We could explore together when we're free."},
            {"How's your work been going?", "Busy, but I'm happy with the progress.", "Make sure you rest after your shift."},
            {"Have you checked on the others?", "I spoke with a few of them earlier.", "Good. It's nice to know they're doing well."},
            {"Did you hear about that last battle?", "I did. Everyone made it through, thankfully.", "Let's hope the next day is quieter."},
            {"What would you change around here?", "Maybe a few more places to sit and talk.", "That would make this feel more like home."},
            {"Would you ever want to learn a new skill?", "I would. I've been curious about cooking.", "We could ask someone to teach us."},
            {"Do you think we're getting stronger?", "Slowly, yes. Practice is paying off.", "I guess consistency really does matter."},
            {"Have you had any time to yourself?", "Not enough, if I'm being honest.", "Take a little time today. You deserve it."},
            {"What's your favorite place around here?", "I like that quiet corner by the houses.", "Maybe I'll come see it with you sometime."},
            {"Do you think the younger ones are doing alright?", "I think so. They're learning quickly.", "We should encourage them whenever we can."},
            {"I think we need a day without fighting.", "That sounds good. Everyone looks tired.", "Then let's plan something peaceful."},
            {"What do you do when you're worried?", "I usually talk to someone I trust.", "Thanks for telling me. I'm here too."},
            {"Have you noticed anything interesting outside?", "I saw some unusual flowers on my walk.", "Maybe we can go look at them together."},
            {"Would you join me for dinner later?", "Sure. I'd like to hear how your day went.", "It's a plan, then."},
            {"What keeps you motivated?", "Knowing the people here depend on each other.", "That's a good reason to keep trying."},
            {"You seemed distracted today. Everything okay?", "I've had a lot on my mind. Thanks for asking.", "If you need to talk later, I'll listen."}
    };

    /**
     * Returns the number of scene rows. Because scene wraps its index, any value from 0 to
     * sceneCount() - 1 maps to itself, and larger or negative values wrap around.
     */
    public static int sceneCount() {
        return SCENES.length;
    }

    /** Stage 0 starts a conversation, stage 1 replies, stage 2 closes. */
    public static String scene(final CompanionEntity speaker, final int index, final int stage) {
        // floorMod keeps the row in range even for negative input. For example, index 23 gives row
        // 3 and index -1 gives row 19, whereas plain % would give -1 and throw.
        final int safe = Math.floorMod(index, SCENES.length);
        // The stage is clamped only to choose the text: stage 7 reads column 2 and stage -2 reads
        // column 0. The prefix checks below compare the raw stage, so an out-of-range stage gets
        // the clamped text with no prefix.
        final String message = SCENES[safe][Math.max(0, Math.min(2, stage))];
        // The tone is read once and used both for the reply switch and for the prefix rules.
        final String tone = CompanionSocialDialogue.personality(speaker);
        // At stage 1 the reply comes from the personality reply bank at the same row as the
        // opener, and the method returns here.
        if (stage == 1) {
            // A switch on a String matches with equals, so tones must match exactly. Any unlisted
            // tone, including "friendly", takes the default branch.
            return switch (tone) {
                case "shy" -> SCENE_REPLY_SHY[safe];
                case "calm" -> SCENE_REPLY_CALM[safe];
                case "prideful" -> SCENE_REPLY_PRIDEFUL[safe];
                case "hotheaded" -> SCENE_REPLY_HOTHEADED[safe];
                case "playful" -> SCENE_REPLY_PLAYFUL[safe];
                default -> SCENE_REPLY_FRIENDLY[safe];
            };
        }
        if (stage == 1 && "shy".equals(tone) && safe % 3 == 0) return "Um... " + message;
        // Hotheaded openers on rows 0, 4, 8, 12 and 16 get "Hey! " in front. For example, index 8
        // at stage 0 gives "Hey! What would you change around here?".
        if (stage == 0 && "hotheaded".equals(tone) && safe % 4 == 0) return "Hey! " + message;
        if (stage == 2 && "prideful".equals(tone) && safe % 5 == 0) return "Hmph. " + message;
        // Every other tone, row and stage combination returns the row text unchanged.
        return message;
    }

    /**
     * Maps a topic string to its shared bank by exact, case-sensitive match, falling back to
     * CASUAL. The topic must not be null, because a switch on a null String throws
     * NullPointerException, and line calls this before any other check.
     */
    private static String[] bank(final String topic) {
        return switch (topic) {
            case "partner" -> PARTNER;
            case "concern" -> CONCERN;
            case "child" -> CHILD;
            case "family" -> FAMILY;
            case "train" -> TRAIN;
            case "rest" -> REST;
            case "dining" -> DINING;
            case "refusal" -> REFUSAL;
            case "warning" -> WARNING;
            case "continue" -> CONTINUE;
            case "closing" -> CLOSING;
            default -> CASUAL;
        };
    }

    /** Selects and personality-filters a line for the requested conversation topic. */
    public static String line(final CompanionEntity c, final String topic) {
        // The tone is fetched once and reused by both personality overrides below.
        final String tone = CompanionSocialDialogue.personality(c);
        // Partner lines come from the personality bank four times in five,
        // otherwise from the shared partner bank.
        String[] pool = bank(topic);
        // The override applies only to the "partner" topic and only when the five-way draw is
        // non-zero. When the draw is 0, the else-if still runs, but its "casual" test fails for
        // this topic, so the pool stays PARTNER.
        if ("partner".equals(topic) && c.m_217043_().m_188503_(5) != 0) {
            // The default covers "friendly" and any unrecognised tone, matching the fallback used
            // in scene.
            pool = switch (tone) {
                case "shy" -> PARTNER_SHY;
                case "calm" -> PARTNER_CALM;
                case "prideful" -> PARTNER_PRIDEFUL;
                case "hotheaded" -> PARTNER_HOTHEADED;
                case "playful" -> PARTNER_PLAYFUL;
                default -> PARTNER_FRIENDLY;
            };
        } else if ("casual".equals(topic)) {
            // For "casual" the CASUAL array returned by bank is replaced for every tone, so casual
            // talk always draws from one of the six personality banks. No random draw is involved
            // here.
            pool = switch (tone) {
                case "shy" -> SHY;
                case "calm" -> CALM;
                case "prideful" -> PRIDEFUL;
                case "hotheaded" -> HOTHEADED;
                case "playful" -> PLAYFUL;
                default -> FRIENDLY;
            };
        }
        // Only the bank is chosen here. CompanionSocialDialogue.select makes the actual line
        // choice from the pool and receives the companion as well.
        return CompanionSocialDialogue.select(c, pool);
    }

    /**
     * Partnership is looked up in the CompanionFamilyData obtained from player.m_20194_(), keyed
     * by the m_20148_() values of both sides.
     */
    public static boolean isPartner(final ServerPlayer player, final CompanionEntity c) {
        // Short-circuiting returns false for a null player or a null m_20194_() before
        // CompanionFamilyData.get is called, so no lookup is attempted without that object. The
        // companion itself must not be null.
        return player != null && player.m_20194_() != null
                && CompanionFamilyData.get(player.m_20194_()).arePartners(player.m_20148_(), c.m_20148_());
    }

    /**
     * Returns true only for partners whose child lists share at least one UUID.
     */
    public static boolean hasChildTogether(final ServerPlayer player, final CompanionEntity c) {
        // Checking partnership first also guarantees that player.m_20194_() is non-null for the
        // lookup on the next line.
        if (!isPartner(player, c)) return false;
        // One CompanionFamilyData instance serves both child-list lookups in the loop.
        final CompanionFamilyData family = CompanionFamilyData.get(player.m_20194_());
        // Walks the player's children and tests each against the companion's list. An empty list
        // on either side yields false. For example, if the player has children {A, B} and the
        // companion has {B}, the loop returns true at B.
        for (final UUID child : family.getChildren(player.m_20148_())) {
            // The companion's list is fetched again on each iteration, and the method returns at
            // the first shared child rather than counting them.
            if (family.getChildren(c.m_20148_()).contains(child)) return true;
        }
        // Reached when the loop finds no shared child, including when the player has no children
        // at all.
        return false;
    }

    /** Picks a contextual opener based on relationship, family and personality. */
    public static String spontaneous(final ServerPlayer player, final CompanionEntity c) {
        // player must not be null here, because it is dereferenced on this line before isPartner's
        // own null check runs.
        final ServerLevel level = player.m_284548_();
        // now is compared with the stored DMZChildSuggestionNext value below and used to compute
        // the next one.
        final long now = level.m_46467_();
        // Computed once and reused by the child-suggestion test and every partner branch in the
        // cascade.
        final boolean partner = isPartner(player, c);
        // All four conditions must hold. Because of short-circuiting, the f_46441_ draw on the
        // last line is consumed only when the companion is a partner, neither side has children,
        // and the stored threshold has been reached; the draw must then be under 5.
        if (partner && CompanionFamilyData.get(player.m_20194_()).getChildren(player.m_20148_()).isEmpty()
                && CompanionFamilyData.get(player.m_20194_()).getChildren(c.m_20148_()).isEmpty()
                && now >= c.getPersistentData().m_128454_("DMZChildSuggestionNext")
                && level.f_46441_.m_188503_(100) < 5) {
            // Writing now + 24000 before returning blocks further child suggestions until now
            // reaches that value. For example, a suggestion at 100000 sets the next allowed value
            // to 124000, so a second call at the same now fails the >= test.
            c.getPersistentData().m_128356_("DMZChildSuggestionNext", now + 24000L);
            // Returns immediately, so a child suggestion replaces the rest of the cascade for this
            // call.
            return line(c, "child");
        }
        // A fresh draw, independent of the one in the child test, drives every threshold below.
        // The branches are ordered, so a lower test can only see values that the earlier ones let
        // through.
        final int choice = level.f_46441_.m_188503_(100);
        // The personality is read here rather than at the start because the child branch above
        // does not need it.
        final String tone = CompanionSocialDialogue.personality(c);
        // Partners with a choice under 28 are handled before any tone check: under 14 gives
        // "partner", 14 through 27 gives "concern". For example, choice 9 gives partner and 20
        // gives concern, whatever the personality.
        if (partner && choice < 28) return line(c, choice < 14 ? "partner" : "concern");
        // Because values under 28 were already taken, this branch effectively covers 28 through
        // 37. A partner without a shared child, or with a choice of 38 or more, falls through to
        // the tone checks.
        if (partner && hasChildTogether(player, c) && choice < 38) return line(c, "family");
        // For hotheaded or prideful companions, values under 70 go to training, so the
        // dining/train/rest thresholds below never apply to them. For example, a hotheaded
        // non-partner with choice 50 gets a train line.
        if (("hotheaded".equals(tone) || "prideful".equals(tone)) && choice < 70) return line(c, "train");
        // Calm or shy companions get rest for values under 65 and otherwise skip to casual, since
        // every lower threshold below is under 65.
        if (("calm".equals(tone) || "shy".equals(tone)) && choice < 65) return line(c, "rest");
        // The next three thresholds are effective only for tones other than the four named above:
        // under 15 dining, 15 through 29 train, 30 through 44 rest.
        if (choice < 15) return line(c, "dining");
        // For example, a friendly non-partner with choice 20 misses dining and lands here.
        if (choice < 30) return line(c, "train");
        // Values of 30 through 44 reach this line. A partner with no shared child and choice 40
        // also ends up here, after both partner branches fail.
        if (choice < 45) return line(c, "rest");
        // Final fallback: choice 45 or more for unnamed tones, 70 or more for hotheaded or
        // prideful, and 65 or more for calm or shy. line then swaps in the personality casual
        // bank.
        return line(c, "casual");
    }
}
