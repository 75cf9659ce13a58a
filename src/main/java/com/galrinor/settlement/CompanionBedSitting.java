/*
 * Lets companions sit on beds and chair-like blocks, either when a player asks (request) or on
 * their own during social activity (trySitNearby). Both paths scan nearby blocks, recognizeSeat
 * turns a block into a SeatTarget, and startSitting pins the companion, records a Session in the
 * shared SESSIONS map keyed by entity UUID, and writes persistent flags. The server tick handler
 * then holds each seated companion in place every tick and ends sessions that expire or become
 * invalid, while stop ends one on demand. Because SESSIONS lives only in memory, onJoin uses the
 * persisted flags to stand a reloaded companion on top of its old seat instead of resuming.
 */
package com.galrinor.settlement;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registered on the Forge event bus, so the game invokes onJoin and tick without them being called
 * from elsewhere.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionBedSitting {

    /**
     * Persistent-data flag set while seated; onJoin reads it to detect a companion that joined a
     * level while marked as seated.
     */
    private static final String SAVED_SEAT = "DMZFurnitureSitting";

    /**
     * Seat block position stored as a packed long so onJoin can place the companion back on that
     * block.
     */
    private static final String SAVED_POSITION = "DMZFurnitureSeatPosition";

    /**
     * Custom name of a leftover armor-stand seat that request dismounts from and discards before
     * choosing a new seat.
     */
    private static final String OLD_SEAT_NAME = "DMZCompanionSeat";

    /**
     * Active seat sessions, one per companion UUID; inUse reads it so two companions never share a
     * seat position.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * position is an immutable copy, and for vanilla beds it is the foot half; facing sets the
     * seated yaw and the order of the dismount search.
     */
    private record SeatTarget(BlockPos position, boolean bed, Direction facing) {}

    /**
     * feet is the fixed point the tick handler moves the companion back to on every tick.
     */
    private record Session(ServerLevel level, CompanionEntity companion, SeatTarget target, Vec3 feet) {}

    private CompanionBedSitting() {}

    /**
     * Decides by the vehicle's lowercase class name alone. Because && binds tighter than ||,
     * "furniture" only counts when "seat" is also in the name, while "chair", "sofa", "stool",
     * "seatentity" or "bench" match on their own.
     */
    public static boolean isSeatVehicle(Entity vehicle) {
        if (vehicle == null) return false;
        String name = vehicle.getClass().getName().toLowerCase(Locale.ROOT);
        return name.contains("chair") || name.contains("sofa") || name.contains("stool")
                || name.contains("seatentity") || name.contains("bench")
                || name.contains("furniture") && name.contains("seat");
    }

    /**
     * Walks the whole superclass chain, so subclasses of the named vehicle class also match.
     */
    public static boolean isSupportedPassengerVehicle(Entity vehicle) {
        if (vehicle == null) return false;
        if (isSeatVehicle(vehicle) || vehicle instanceof Boat) return true;
        // Matched by class name so the other mod need not be present at compile time
        Class<?> type = vehicle.getClass();
        while (type != null) {
            if ("com.dragonminez.common.init.entities.vehicle.VehicleEntity".equals(type.getName())) return true;
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * Returns false only for null arguments or a non-server level; every other outcome returns
     * true after the companion says something, so true means the request was handled, not that the
     * companion sat.
     */
    public static boolean request(ServerPlayer player, CompanionEntity companion) {
        if (player == null || companion == null || !(companion.m_9236_() instanceof ServerLevel level)) return false;
        if (companion.isCompanionDead() || companion.isKnockedOut() || companion.isSparring()
                || companion.m_5448_() != null || companion.isMiningTripActive()) {
            CompanionSpeechFormatter.speak(player, companion, "I can't sit down right now.");
            return true;
        }
        // A passenger may only switch seats if it is riding the named armor stand; that stand is
        // dismounted and discarded. Any other vehicle blocks sitting.
        if (companion.m_20159_()) {
            if (companion.m_20202_() instanceof ArmorStand old && old.m_8077_()
                    && OLD_SEAT_NAME.equals(old.m_7770_().getString())) {
                companion.m_8127_();
                old.m_146870_();
            } else {
                CompanionSpeechFormatter.speak(player, companion, "I need to get off this first.");
                return true;
            }
        }
        SeatTarget best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        BlockPos center = companion.m_20183_();
        // Scans a 17×7×17 box around the companion, and each candidate must be loaded and have air
        // above it. Distances are squared, and strict < keeps the earliest of equally near
        // candidates. Beds are allowed here, unlike in trySitNearby.
        for (BlockPos candidate : BlockPos.m_121940_(center.m_7918_(-8, -3, -8), center.m_7918_(8, 3, 8))) {
            if (!level.m_46805_(candidate) || !level.m_8055_(candidate.m_7494_()).m_60795_()) continue;
            SeatTarget recognized = recognizeSeat(level.m_8055_(candidate), candidate);
            // Passing the companion's own UUID lets it pick the seat it already holds.
            if (recognized == null || inUse(recognized, companion.m_20148_())) continue;
            double distance = companion.m_20238_(Vec3.m_82512_(candidate));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = recognized;
            }
        }
        if (best == null) {
            CompanionSpeechFormatter.speak(player, companion, "I don't see a free bed or chair nearby.");
            return true;
        }
        // Manual sitting has no expiry, since passing false clears the auto-seat deadline.
        startSitting(companion, level, best, false);
        // Unknown or missing personality values fall through to the default reply.
        String personality = companion.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        String reply = switch (personality) {
            case "shy" -> "Oh, okay... I'll sit over there.";
            case "hotheaded" -> "Alright! Just don't keep me sitting forever!";
            case "calm" -> "Of course. I'll sit here.";
            case "prideful" -> "Fine. I'll take a seat for a moment.";
            case "playful" -> "Hehe, sure! That looks comfortable!";
            default -> "Sure! I'll sit down.";
        };
        CompanionSpeechFormatter.speak(player, companion, reply);
        return true;
    }

    /**
     * Calling stop first clears any previous session and flags, so a companion never holds two
     * seats.
     */
    private static void startSitting(CompanionEntity companion, ServerLevel level,
                                     SeatTarget best, boolean automatic) {
        stop(companion);
        Vec3 center = Vec3.m_82512_(best.position());
        // Seat height is the block's y plus the surface offset; for example, a chair at y=64 with
        // a top at 0.5 gives 64.5 and feet at 63.75, while a bed gives 64.5625 and feet at
        // 63.8125.
        double surface = best.position().m_123342_() + seatingSurface(level, best);
        // Feet sink below the seat surface so the model appears seated
        Vec3 feet = new Vec3(center.f_82479_, surface - 0.75D, center.f_82481_);
        // Navigation, flight, motion, gravity and physics are all switched off so nothing pulls
        // the companion off the seat before the first tick pins it again.
        companion.m_21573_().m_26573_();
        companion.setEscortFlightState(false);
        companion.m_20256_(Vec3.f_82478_);
        companion.m_20242_(true);
        companion.f_19794_ = true;
        companion.f_19789_ = 0.0F;
        float yaw = best.facing().m_122435_();
        companion.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, 0.0F);
        faceSeat(companion, yaw);
        companion.setFurnitureSitting(true);
        companion.getPersistentData().m_128379_(SAVED_SEAT, true);
        companion.getPersistentData().m_128356_(SAVED_POSITION, best.position().m_121878_());
        SESSIONS.put(companion.m_20148_(), new Session(level, companion, best, feet));
        // Auto seats get a deadline of 600 plus 0 to 1199 ticks from now, so 600 to 1799 ticks in
        // all; tick ends the session once it passes.
        if (automatic) {
            companion.getPersistentData().m_128356_("DMZAutoSocialSeatUntil",
                    level.m_46467_() + 600L + level.f_46441_.m_188503_(1200));
        } else {
            companion.getPersistentData().m_128473_("DMZAutoSocialSeatUntil");
        }
    }

    /**
     * Returns true only when a seat was taken. It refuses if the companion is already seated or
     * busy in any of the listed ways, so repeated calls never stack sessions.
     */
    public static boolean trySitNearby(CompanionEntity companion, boolean preferDining) {
        if (companion == null || !(companion.m_9236_() instanceof ServerLevel level)) return false;
        if (companion.isFurnitureSitting() || SESSIONS.containsKey(companion.m_20148_())
                || !companion.m_6084_() || companion.isCompanionDead() || companion.isKnockedOut()
                || companion.isSparring() || companion.isMiningTripActive()
                || companion.isMeditating() || companion.m_5448_() != null
                || companion.m_20159_() || companion.m_5803_()) return false;
        SeatTarget chosen = null;
        double chosenDistance = Double.POSITIVE_INFINITY;
        BlockPos center = companion.m_20183_();
        // Uses a smaller 15×5×15 search than request, excludes beds, and skips seats with any
        // other living entity within 0.25 blocks of the block.
        for (BlockPos candidate : BlockPos.m_121940_(center.m_7918_(-7, -2, -7), center.m_7918_(7, 2, 7))) {
            if (!level.m_46805_(candidate) || !level.m_8055_(candidate.m_7494_()).m_60795_()) continue;
            SeatTarget target = recognizeSeat(level.m_8055_(candidate), candidate);
            if (target == null || target.bed() || inUse(target, companion.m_20148_())) continue;
            if (!level.m_6443_(LivingEntity.class, new AABB(candidate).m_82400_(0.25D),
                    entity -> entity != companion && entity.m_6084_()).isEmpty()) continue;
            boolean dining = nearDiningBlocks(level, candidate);
            double distance = companion.m_20238_(Vec3.m_82512_(candidate));
            // Bias toward seats near kitchen or dining blocks when requested
            if (preferDining && dining) distance -= 150.0D;
            if (distance < chosenDistance) {
                chosenDistance = distance;
                chosen = target;
            }
        }
        if (chosen == null) return false;
        startSitting(companion, level, chosen, true);
        return true;
    }

    /**
     * Checks a 9×4×9 box around the seat by substrings of each block's lowercase description id,
     * so any block whose id contains one of these words counts, including blocks from other mods.
     */
    private static boolean nearDiningBlocks(ServerLevel level, BlockPos seat) {
        for (BlockPos p : BlockPos.m_121940_(seat.m_7918_(-4, -1, -4), seat.m_7918_(4, 2, 4))) {
            if (!level.m_46805_(p)) continue;
            String id = level.m_8055_(p).m_60734_().m_7705_().toLowerCase(Locale.ROOT);
            if (id.contains("smoker") || id.contains("furnace") || id.contains("campfire")
                    || id.contains("kitchen") || id.contains("dining") || id.contains("table")
                    || id.contains("cooking") || id.contains("barrel")) return true;
        }
        return false;
    }

    /**
     * Returns the seat's top height above the block's base, as a fraction of a block. Beds use a
     * fixed 0.5625.
     */
    private static double seatingSurface(ServerLevel level, SeatTarget target) {
        if (target.bed()) return 0.5625D;
        VoxelShape shape = level.m_8055_(target.position()).m_60812_(level, target.position());
        double surface = 0.0D;
        // Highest box covering the block center with a top at typical seat height
        for (AABB box : shape.m_83299_()) {
            if (box.f_82288_ <= 0.5D && box.f_82291_ >= 0.5D
                    && box.f_82290_ <= 0.5D && box.f_82293_ >= 0.5D
                    && box.f_82292_ >= 0.3125D && box.f_82292_ <= 0.75D) {
                surface = Math.max(surface, box.f_82292_);
            }
        }
        // Falls back to 0.5 when no box qualifies, which includes an empty collision shape.
        return surface > 0.0D ? surface : 0.5D;
    }

    /**
     * Returns null for non-seats. Vanilla beds are matched by class, and only their foot half
     * becomes a target, so one bed yields one seat. Other blocks match by substrings of their
     * registry path, and those without a horizontal facing default to SOUTH.
     */
    private static SeatTarget recognizeSeat(BlockState state, BlockPos position) {
        if (state.m_60734_() instanceof BedBlock) {
            if (state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) return null;
            return new SeatTarget(position.m_7949_(), true, state.m_61143_(BedBlock.f_54117_));
        }
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (key == null) return null;
        String id = key.m_135815_().toLowerCase(Locale.ROOT);
        boolean bed = id.endsWith("_bed") || id.equals("bed");
        boolean chair = id.contains("chair") || id.contains("sofa") || id.contains("stool")
                || id.contains("bench") || id.contains("couch") || id.endsWith("_seat")
                || id.startsWith("seat_");
        if (!bed && !chair) return null;
        Direction facing = state.m_61138_(BlockStateProperties.f_61374_)
                ? state.m_61143_(BlockStateProperties.f_61374_) : Direction.SOUTH;
        return new SeatTarget(position.m_7949_(), bed, facing);
    }

    /**
     * Loops over all sessions; the session belonging to the ignored UUID never counts as
     * occupying.
     */
    private static boolean inUse(SeatTarget target, UUID ignored) {
        for (Map.Entry<UUID, Session> entry : SESSIONS.entrySet()) {
            if (!entry.getKey().equals(ignored)
                    && entry.getValue().target().position().equals(target.position())) return true;
        }
        return false;
    }

    /**
     * Sets entity, body and head yaw together so the model does not turn away from the seat
     * direction.
     */
    private static void faceSeat(CompanionEntity companion, float yaw) {
        companion.m_146922_(yaw);
        companion.f_20883_ = yaw;
        companion.f_20885_ = yaw;
    }

    /**
     * Returns false when there is nothing to stop: no session, no sitting flag and no saved flag.
     * Otherwise it clears the flags, the deadline and the movement state, whichever of the three
     * was present.
     */
    public static boolean stop(CompanionEntity companion) {
        if (companion == null) return false;
        Session session = SESSIONS.remove(companion.m_20148_());
        if (session == null && !companion.isFurnitureSitting()
                && !companion.getPersistentData().m_128471_(SAVED_SEAT)) return false;
        companion.setFurnitureSitting(false);
        companion.getPersistentData().m_128473_(SAVED_SEAT);
        companion.getPersistentData().m_128473_(SAVED_POSITION);
        companion.getPersistentData().m_128473_("DMZAutoSocialSeatUntil");
        companion.m_21573_().m_26573_();
        companion.m_20256_(Vec3.f_82478_);
        companion.m_20242_(false);
        companion.f_19794_ = false;
        // Only a live companion still in the session's level is stepped off beside the seat.
        // Otherwise, if its block position is below the heightmap surface, it is lifted to the
        // surface y so it is not left at the sunken feet position.
        if (session != null && companion.m_9236_() == session.level() && companion.m_6084_()
                && !companion.m_213877_()) {
            dismountBeside(session);
        } else if (companion.m_9236_() instanceof ServerLevel level) {
            BlockPos feet = companion.m_20183_();
            BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet);
            if (feet.m_123342_() < ground.m_123342_()) {
                companion.m_7678_(companion.m_20185_(), ground.m_123342_(), companion.m_20189_(),
                        companion.m_146908_(), 0.0F);
            }
        }
        return true;
    }

    /**
     * Tries the sides clockwise and counter-clockwise of the facing first, then the side behind,
     * then the front.
     */
    private static void dismountBeside(Session session) {
        CompanionEntity c = session.companion();
        ServerLevel level = session.level();
        BlockPos seat = session.target().position();
        Direction front = session.target().facing();
        Direction[] offsets = {front.m_122427_(), front.m_122428_(), front.m_122424_(), front};
        // First neighbour with two free blocks above solid ground, else on top of the seat
        for (Direction offset : offsets) {
            BlockPos feet = seat.m_121945_(offset);
            // A side qualifies when it is loaded, the feet and head blocks have no collision, and
            // the block below has some collision.
            if (!level.m_46805_(feet)
                    || !level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    || !level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                    || level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) continue;
            c.m_7678_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D,
                    c.m_146908_(), 0.0F);
            return;
        }
        // When no side qualifies, the companion stands on top of the seat block.
        c.m_7678_(seat.m_123341_() + 0.5D, seat.m_123342_() + 1.0D, seat.m_123343_() + 0.5D,
                c.m_146908_(), 0.0F);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)
                || !(event.getLevel() instanceof ServerLevel)) return;
        // A set flag means the companion entered this level while marked as seated; no session is
        // restored here.
        if (!companion.getPersistentData().m_128471_(SAVED_SEAT)) return;
        long packed = companion.getPersistentData().m_128454_(SAVED_POSITION);
        BlockPos seat = BlockPos.m_122022_(packed);
        companion.getPersistentData().m_128473_(SAVED_SEAT);
        companion.getPersistentData().m_128473_(SAVED_POSITION);
        companion.getPersistentData().m_128473_("DMZAutoSocialSeatUntil");
        companion.setFurnitureSitting(false);
        companion.m_20242_(false);
        companion.f_19794_ = false;
        companion.m_21573_().m_26573_();
        companion.m_20256_(Vec3.f_82478_);
        // Stands the companion on top of the saved seat block rather than seating it again.
        companion.m_7678_(seat.m_123341_() + 0.5D, seat.m_123342_() + 1.0D, seat.m_123343_() + 0.5D,
                companion.m_146908_(), 0.0F);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase; the explicit iterator allows sessions to be
        // removed while looping.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next().getValue();
            CompanionEntity c = session.companion();
            // A missing key reads as 0, so sessions started by request never expire here.
            long until = c.getPersistentData().m_128454_("DMZAutoSocialSeatUntil");
            // An auto seat ends when its deadline passes or when the companion is neither
            // wandering nor has a social activity recorded.
            if (until > 0L && (session.level().m_46467_() >= until
                    || !c.isWandering() && !c.getPersistentData().m_128441_("DMZSocialActivity"))) {
                c.setFurnitureSitting(false);
                c.getPersistentData().m_128473_(SAVED_SEAT);
                c.getPersistentData().m_128473_(SAVED_POSITION);
                c.getPersistentData().m_128473_("DMZAutoSocialSeatUntil");
                c.m_20242_(false);
                c.f_19794_ = false;
                c.m_20256_(Vec3.f_82478_);
                dismountBeside(session);
                iterator.remove();
                continue;
            }
            // A session is dropped if the companion died, was removed, changed level, is busy or
            // has a target, or if the seat block is unloaded or no longer recognized as a seat.
            boolean invalid = !c.m_6084_() || c.m_213877_() || c.m_9236_() != session.level()
                    || c.isCompanionDead() || c.isKnockedOut() || c.isSparring() || c.m_5448_() != null
                    || !session.level().m_46805_(session.target().position())
                    || recognizeSeat(session.level().m_8055_(session.target().position()),
                    session.target().position()) == null;
            if (invalid) {
                iterator.remove();
                c.setFurnitureSitting(false);
                c.getPersistentData().m_128473_(SAVED_SEAT);
                c.getPersistentData().m_128473_(SAVED_POSITION);
                c.getPersistentData().m_128473_("DMZAutoSocialSeatUntil");
                c.m_20242_(false);
                c.f_19794_ = false;
                // Stepping off is only attempted for a companion that is still present and alive
                // in the session's level.
                if (!c.m_213877_() && c.m_6084_() && !c.isCompanionDead()
                        && c.m_9236_() == session.level()) dismountBeside(session);
                continue;
            }
            // Hold the companion in place on the seat every tick
            c.m_21573_().m_26573_();
            if (c.isFlying() || c.isFastFlying()) c.setEscortFlightState(false);
            c.m_20256_(Vec3.f_82478_);
            c.m_20242_(true);
            c.f_19794_ = true;
            c.f_19789_ = 0.0F;
            c.m_7678_(session.feet().f_82479_, session.feet().f_82480_, session.feet().f_82481_,
                    session.target().facing().m_122435_(), 0.0F);
            faceSeat(c, session.target().facing().m_122435_());
        }
    }
}
