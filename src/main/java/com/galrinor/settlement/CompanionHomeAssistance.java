/*
 * Lets a player steer an owned companion through typed requests and runs the resulting base chores
 * on a timer. handle normalises a message, picks the target companion, and then either sets or
 * clears a persistent chore flag or hands the player three food items from the companion's Home
 * Storage. The subscribed level-tick handler revisits flagged companions and, when their NEXT time
 * arrives, does one of four things: defends the base, harvests a crop, shears a sheep or fells a
 * small tree. ACTIVE, NEXT and LAST live in each companion's persistent data and are shared by
 * both paths. Storage writes first run put in simulate mode and only commit when everything fits.
 */
package com.galrinor.settlement;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionHomeAssistance {
    /**
     * Persistent-data flag that handle sets or clears. Only companions with it set are collected
     * by tick.
     */
    private static final String ACTIVE = "DMZHomeAssistanceActive";
    /**
     * The m_46467_ value before which tick does no chore for this companion. handle seeds it, and
     * tick pushes it forward on each pass.
     */
    private static final String NEXT = "DMZHomeAssistanceNext";
    /**
     * The last line say spoke, kept so the next reply can avoid repeating it.
     */
    private static final String LAST = "DMZHomeAssistanceLastReply";

    private CompanionHomeAssistance() { }

    /**
     * Returns false only when the message matches no phrase or no eligible companion is found, so
     * the caller can treat the message normally. Every other path answers through the companion
     * and returns true.
     */
    public static boolean handle(ServerPlayer player, String rawMessage) {
        String msg = rawMessage.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").replaceAll(" +", " ").trim();
        boolean food = includes(msg, "im hungry", "i am hungry", "get me food", "bring me food", "something to eat", "grab me food", "get some food");
        boolean start = includes(msg, "help around the base", "help out around the base", "help around home", "do some chores", "take care of the base", "maintain the base", "work around the base");
        boolean stop = includes(msg, "stop helping around", "stop doing chores", "stop working on the base", "take a break from chores");
        if (!food && !start && !stop) return false;

        CompanionEntity target = null;
        int longestMatch = 0;
        // Both passes below search this same candidate list.
        List<CompanionEntity> nearby = player.m_284548_().m_45976_(CompanionEntity.class, player.m_20191_().m_82400_(16.0D));
        for (CompanionEntity candidate : nearby) {
            if (candidate.isCompanionDead() || candidate.isKnockedOut() || !candidate.isOwnedBy(player)) continue;
            String name = candidate.getCompanionDisplayName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").trim();
            // Padding both strings with spaces forces whole-word matches, and the longest matching
            // name wins. In "son goku get me food", a companion named "son goku" (length 8) beats
            // one named "goku" (length 4).
            if (!name.isEmpty() && (" " + msg + " ").contains(" " + name + " ") && name.length() > longestMatch) {
                target = candidate;
                longestMatch = name.length();
            }
        }
        // When no name is mentioned, the fallback picks the owned, living, conscious companion
        // with the smallest m_20280_ value to the player.
        if (target == null) {
            for (CompanionEntity candidate : nearby) {
                if (candidate.isOwnedBy(player) && !candidate.isCompanionDead() && !candidate.isKnockedOut()
                        && (target == null || candidate.m_20280_(player) < target.m_20280_(player))) target = candidate;
            }
        }
        if (target == null) return false;

        // The checks run in a fixed order: stop first, then start, then food. A message containing
        // both a start and a stop phrase therefore stops the companion.
        if (stop) {
            target.getPersistentData().m_128379_(ACTIVE, false);
            say(player, target, "stop");
            return true;
        }
        if (start) {
            if (!validHome(target, player.m_284548_())) {
                CompanionSpeechFormatter.speak(player, target, "Set my Home Storage first, then I can take care of the base.");
                return true;
            }
            target.getPersistentData().m_128379_(ACTIVE, true);
            // Scheduling NEXT only 60 ahead makes the first chore come soon after the request,
            // instead of after tick's usual longer interval.
            target.getPersistentData().m_128356_(NEXT, player.m_284548_().m_46467_() + 60L);
            say(player, target, "help");
            return true;
        }

        if (!validHome(target, player.m_284548_())) {
            CompanionSpeechFormatter.speak(player, target, "I need a nearby Home Storage chest to find food for you.");
            return true;
        }
        IItemHandler storage = getHandler(player.m_284548_(), target.getHomeStoragePos());
        if (storage == null) {
            CompanionSpeechFormatter.speak(player, target, "I couldn't open our Home Storage.");
            return true;
        }

        // The first pass only plans the withdrawal. A slot index is added once per item it can
        // give, so 2 in slot 0 and 5 in slot 4 give [0, 0, 4]. Nothing leaves storage unless three
        // items are available.
        List<Integer> slots = new ArrayList<>();
        int remaining = 3;
        for (int slot = 0; slot < storage.getSlots() && remaining > 0; slot++) {
            ItemStack candidate = storage.getStackInSlot(slot);
            if (candidate.m_41619_() || !candidate.m_41614_()) continue;
            // The simulated extract caps each slot at what the handler would really release, not
            // just what the stack shows.
            int amount = Math.min(remaining, storage.extractItem(slot, remaining, true).m_41613_());
            for (int i = 0; i < amount; i++) slots.add(slot);
            remaining -= amount;
        }
        if (remaining != 0) {
            CompanionSpeechFormatter.speak(player, target, "We don't have three food items in Home Storage right now.");
            return true;
        }

        // The real extraction takes one item per listed index. If fewer than three come out, the
        // items already taken are put back before reporting failure.
        List<ItemStack> withdrawn = new ArrayList<>();
        for (int slot : slots) {
            ItemStack stack = storage.extractItem(slot, 1, false);
            if (!stack.m_41619_()) withdrawn.add(stack);
        }
        if (withdrawn.size() != 3) {
            for (ItemStack stack : withdrawn) put(storage, stack, false);
            CompanionSpeechFormatter.speak(player, target, "I couldn't take the food out. Try again in a moment.");
            return true;
        }
        for (ItemStack stack : withdrawn) {
            // Each item is dropped 1.1 above the player's position with m_32010_(10) applied.
            ItemEntity item = new ItemEntity(player.m_284548_(), player.m_20185_(), player.m_20186_() + 1.1D, player.m_20189_(), stack);
            item.m_32010_(10);
            player.m_284548_().m_7967_(item);
        }
        say(player, target, "food");
        return true;
    }

    /**
     * Plain substring test against the normalised message, true on the first matching pattern.
     */
    private static boolean includes(String message, String... patterns) {
        for (String pattern : patterns) if (message.contains(pattern)) return true;
        return false;
    }

    /**
     * The home counts only if all four checks hold: one is set, the level's dimension id string
     * equals the stored one, m_46805_ accepts the position, and canUseAsHomeStorage allows it.
     */
    private static boolean validHome(CompanionEntity companion, ServerLevel level) {
        return companion.hasHomeStorage()
                && level.m_46472_().m_135782_().toString().equals(companion.getHomeStorageDimensionId())
                && level.m_46805_(companion.getHomeStoragePos())
                && companion.canUseAsHomeStorage(level, companion.getHomeStoragePos());
    }

    /**
     * Tries the unsided item capability first, then each Direction in enum order, and returns the
     * first handler found. Returns null when there is no block entity or no side exposes one.
     */
    private static IItemHandler getHandler(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return null;
        IItemHandler direct = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (direct != null) return direct;
        for (Direction side : Direction.values()) {
            IItemHandler candidate = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElse(null);
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Offers the stack to each slot in turn and returns what is left over. With simulate true the
     * storage is left unchanged, which is how every caller checks fit before committing.
     */
    private static ItemStack put(IItemHandler storage, ItemStack stack, boolean simulate) {
        ItemStack remaining = stack;
        for (int slot = 0; slot < storage.getSlots() && !remaining.m_41619_(); slot++) {
            remaining = storage.insertItem(slot, remaining, simulate);
        }
        return remaining;
    }

    private static void say(ServerPlayer player, CompanionEntity companion, String action) {
        String personality = companion.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        // Any action other than "food" or "help" falls to the stop lines. An unrecognised
        // personality uses each action's default set.
        String[] choices = switch (action) {
            case "food" -> switch (personality) {
                case "shy" -> new String[]{"I brought you three things to eat... hope that helps.", "Here you go. I hope you like it.", "I found some food for you.", "Um, here's your food.", "Don't forget to eat, okay?"};
                case "prideful" -> new String[]{"Here. Three portions. Stay strong.", "You can't train hungry. Take these.", "Don't waste what I brought you.", "Eat up. We have work to do.", "Hmph. Here's your food."};
                case "hotheaded" -> new String[]{"Here! Eat up already!", "Got three for you! Let's go!", "You better eat before training!", "Food delivery! Catch!", "I grabbed your food. Hurry up!"};
                case "calm" -> new String[]{"Here are three things to eat.", "A meal should help you recover.", "I found what you needed.", "Eat when you're ready.", "There's some food for you."};
                case "playful" -> new String[]{"Special delivery! Three snacks!", "Catch! Food time!", "Your stomach owes me one!", "Three tasty things, just for you!", "Don't eat them all too fast!"};
                default -> new String[]{"Here! I got you three things to eat!", "I brought you something. Enjoy!", "Food's here!", "Found some for you!", "Hope this helps. Eat up!"};
            };
            case "help" -> switch (personality) {
                case "shy" -> new String[]{"I'll take care of the little things around here.", "Okay... I'll help where I can."};
                case "prideful" -> new String[]{"Leave our base in my hands.", "I'll make sure this place is worthy of us."};
                case "hotheaded" -> new String[]{"Finally! Something to do!", "I'll handle the chores, and any enemies!"};
                case "calm" -> new String[]{"I'll tend to the base carefully.", "Understood. I'll keep things in order."};
                case "playful" -> new String[]{"Chore time! This should be fun!", "Sure! Let's make this place look great!"};
                default -> new String[]{"Of course! I'll help around our base.", "You got it! I'll look after things."};
            };
            default -> new String[]{"Alright, I'll stop working for now.", "Okay, I'll take a break."};
        };
        // If the random pick equals the stored last reply, it moves to the next entry and wraps
        // around. With two lines and index 1 repeating, (1 + 1) % 2 gives 0.
        int index = companion.m_217043_().m_188503_(choices.length);
        String last = companion.getPersistentData().m_128461_(LAST);
        // Avoid repeating the previous reply
        if (choices[index].equals(last)) index = (index + 1) % choices.length;
        companion.getPersistentData().m_128359_(LAST, choices[index]);
        CompanionSpeechFormatter.speak(player, companion, choices[index]);
    }

    /**
     * Runs for every level on each tick event but does work only on the END phase of server
     * levels, when m_46467_ is a multiple of 40.
     */
    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || level.m_46467_() % 40L != 0L) return;
        for (ServerPlayer player : level.m_6907_()) {
            // Only companions with the ACTIVE flag that are owned by this player, within 40 of the
            // player's box, are considered.
            List<CompanionEntity> companions = level.m_6443_(CompanionEntity.class, player.m_20191_().m_82400_(40.0),
                    candidate -> candidate.getPersistentData().m_128471_(ACTIVE) && candidate.isOwnedBy(player));
            for (CompanionEntity companion : companions) {
                // Skips a companion that has no usable home, is dead or knocked out, is on a
                // mining trip, or is more than 1024 by m_123331_ from its Home Storage.
                if (!validHome(companion, level) || companion.isCompanionDead() || companion.isKnockedOut()
                        || companion.isMiningTripActive() || companion.getHomeStoragePos().m_123331_(companion.m_20183_()) > 1024.0D) continue;
                long time = level.m_46467_();
                if (time < companion.getPersistentData().m_128454_(NEXT)) continue;
                // NEXT is rescheduled before the combat and defence checks, so a companion that
                // spends its turn fighting still waits a full interval before its next chore.
                companion.getPersistentData().m_128356_(NEXT, time + 280L + level.f_46441_.m_188503_(220));
                if (companion.m_5448_() != null && companion.m_5448_().m_6084_()) continue;
                if (defend(companion, level)) continue;
                IItemHandler storage = getHandler(level, companion.getHomeStoragePos());
                if (storage == null) continue;
                // Pick one random chore: crops, sheep or a tree
                int job = level.f_46441_.m_188503_(3);
                // Each call does at most one chore, and each chore acts on the first suitable
                // target it finds and then stops.
                if (job == 0) tendCrop(companion, level, storage);
                else if (job == 1) shearSheep(companion, level, storage);
                else tendTree(companion, level, storage);
            }
        }
    }

    /**
     * Returns true when the companion already has a living target, or after aiming it at the first
     * living Enemy near Home Storage (other than itself) within 1024 by m_20280_.
     */
    private static boolean defend(CompanionEntity companion, ServerLevel level) {
        if (companion.m_5448_() != null && companion.m_5448_().m_6084_()) return true;
        for (Mob mob : level.m_6443_(Mob.class, new AABB(companion.getHomeStoragePos()).m_82400_(32.0D),
                candidate -> candidate instanceof Enemy && candidate.m_6084_() && candidate != companion && candidate.m_20280_(companion) <= 1024.0D)) {
            companion.m_6710_(mob);
            return true;
        }
        return false;
    }

    private static void tendCrop(CompanionEntity companion, ServerLevel level, IItemHandler storage) {
        BlockPos center = companion.m_20183_();
        // Scans offsets -7..7 horizontally and -2..2 vertically around the companion, skipping
        // positions more than 1024 from Home Storage.
        for (BlockPos scan : BlockPos.m_121940_(center.m_7918_(-7, -2, -7), center.m_7918_(7, 2, 7))) {
            BlockPos pos = scan.m_7949_();
            if (pos.m_123331_(companion.getHomeStoragePos()) > 1024.0D) continue;
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof CropBlock crop) || !crop.m_52307_(state)) continue;
            List<ItemStack> drops = Block.m_49869_(state, level, pos, level.m_7702_(pos));
            if (drops.isEmpty()) continue;
            // A crop is harvested only if its drops include the block's own item. One of each such
            // stack is held back before storing.
            Item seed = state.m_60734_().m_5456_();
            boolean seedInDrops = drops.stream().anyMatch(stack -> stack.m_150930_(seed) && stack.m_41613_() > 0);
            if (!seedInDrops) continue;
            // If any stack would not fit in full, the method returns and nothing is stored or
            // broken. Each stack is simulated against the unchanged storage.
            for (ItemStack stack : drops) {
                if (stack.m_150930_(seed)) stack.m_41774_(1);
                if (!put(storage, stack, true).m_41619_()) return;
            }
            // Anything the real insert cannot place is dropped at the companion rather than lost.
            for (ItemStack stack : drops) {
                ItemStack rest = put(storage, stack, false);
                if (!rest.m_41619_()) level.m_7967_(new ItemEntity(level, companion.m_20185_(), companion.m_20186_() + 0.5D, companion.m_20189_(), rest));
            }
            // The crop is reset to crop.m_52289_(0) instead of being removed.
            level.m_7731_(pos, crop.m_52289_(0), 3);
            return;
        }
    }

    private static void shearSheep(CompanionEntity companion, ServerLevel level, IItemHandler storage) {
        for (Sheep sheep : level.m_6443_(Sheep.class, new AABB(companion.m_20183_()).m_82400_(8.0D),
                candidate -> candidate.m_6220_() && candidate.m_20183_().m_123331_(companion.getHomeStoragePos()) <= 1024.0D)) {
            // Yields 1 plus a m_188503_(3) draw of the f_50041_ item. The sheep is changed with
            // m_29878_(true) only after a simulated insert shows the full amount fits.
            int amount = 1 + level.f_46441_.m_188503_(3);
            Item wool = Blocks.f_50041_.m_5456_();
            ItemStack woolStack = new ItemStack(wool, amount);
            if (!put(storage, woolStack, true).m_41619_()) return;
            sheep.m_29878_(true);
            put(storage, woolStack, false);
            return;
        }
    }

    private static void tendTree(CompanionEntity companion, ServerLevel level, IItemHandler storage) {
        BlockPos center = companion.m_20183_();
        for (BlockPos scan : BlockPos.m_121940_(center.m_7918_(-8, -2, -8), center.m_7918_(8, 2, 8))) {
            BlockPos base = scan.m_7949_();
            if (base.m_123331_(companion.getHomeStoragePos()) > 1024.0D) continue;
            BlockState baseState = level.m_8055_(base);
            // A base is a log with f_50493_ or f_50440_ below and another log directly above it.
            if (!baseState.m_60713_(Blocks.f_49999_) || !(level.m_8055_(base.m_7495_()).m_60713_(Blocks.f_50493_) || level.m_8055_(base.m_7495_()).m_60713_(Blocks.f_50440_)) || !level.m_8055_(base.m_7494_()).m_60713_(Blocks.f_49999_)) continue;
            // Counts logs upward but stops at 7. A 5-log column gives 5, and any column of 7 or
            // more gives 7 and is rejected by the 3 to 6 range.
            int height = 0;
            while (height < 7 && level.m_8055_(base.m_6630_(height)).m_60713_(Blocks.f_49999_)) height++;
            if (height < 3 || height > 6) continue;
            boolean hasLeaves = false;
            // Looks for f_50050_ leaves within 2 horizontally, from two below the top log to one
            // above it.
            for (BlockPos leafScan : BlockPos.m_121940_(base.m_7918_(-2, height - 2, -2), base.m_7918_(2, height + 1, 2))) {
                if (level.m_8055_(leafScan).m_60713_(Blocks.f_50050_)) { hasLeaves = true; break; }
            }
            if (!hasLeaves) continue;
            // One f_41837_ item is stored per log. The column is cleared to f_50016_ and the base
            // is then set to f_50746_, but only after the simulated insert succeeds.
            ItemStack logs = new ItemStack(Items.f_41837_, height);
            if (!put(storage, logs, true).m_41619_()) return;
            put(storage, logs, false);
            for (int y = 0; y < height; y++) level.m_7731_(base.m_6630_(y), Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(base, Blocks.f_50746_.m_49966_(), 3);
            return;
        }
    }
}
