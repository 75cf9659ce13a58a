/*
 * Picks the next target point for a flying companion on each route call: it goes straight for the
 * goal when a probe finds the way passable, and otherwise scores upward and sideways detours.
 * Per-companion state in ROUTES, keyed by UUID, lasts between calls until reset removes it. That
 * state holds the current detour waypoint, the last position used for a stuck counter, and the
 * last goal. canAdvance is a separate test of a single movement step.
 */
package com.galrinor.world;

import com.galrinor.entity.CompanionEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class FlightTerrainNavigator {
    private static final Map<UUID, Route> ROUTES = new HashMap<>();
    /**
     * RISE holds climb heights tried above a point 5 blocks ahead; SIDE holds signed lateral
     * offsets tried 7 blocks ahead and 3 up. On equal scores the earlier entry is kept.
     */
    private static final double[] RISE = {5.0, 10.0, 18.0, 28.0, 42.0, 64.0};
    private static final double[] SIDE = {7.0, -7.0, 15.0, -15.0, 28.0, -28.0};

    private FlightTerrainNavigator() {
    }

    private static final class Route {
        Vec3 waypoint;
        Vec3 previous;
        Vec3 destination;
        int stopped;
        int age;
    }

    public static void reset(CompanionEntity companion) {
        ROUTES.remove(companion.m_20148_());
    }

    /**
     * Splits the move into equal steps no longer than 0.75 and tests the companion's box shifted
     * by each one with m_45756_. A move of length 2 is checked at 1/3, 2/3 and the full move, and
     * the first failing step returns false.
     */
    public static boolean canAdvance(CompanionEntity companion, Vec3 movement) {
        if (movement.m_82556_() < 0.00001D) {
            return true;
        }
        int steps = Math.max(1, (int) Math.ceil(movement.m_82553_() / 0.75D));
        for (int i = 1; i <= steps; i++) {
            Vec3 delta = movement.m_82490_((double) i / steps);
            if (!companion.m_9236_().m_45756_(companion, companion.m_20191_().m_82383_(delta))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Samples every 0.8 along the direction up to the shorter of the distance and probeLength,
     * with the last sample clamped to that limit: over 2.0 it checks 0.8, 1.6 and 2.0. Samples are
     * offsets of the companion's current box, so position only sets the direction and the length.
     */
    private static boolean clearToward(CompanionEntity companion, Vec3 position, Vec3 goal, double probeLength) {
        Vec3 diff = goal.m_82546_(position);
        if (diff.m_82556_() < 0.05D) {
            return true;
        }
        Vec3 direction = diff.m_82541_();
        double distance = Math.min(diff.m_82553_(), probeLength);
        for (double traveled = 0.8D; traveled <= distance + 0.8D; traveled += 0.8D) {
            double amount = Math.min(traveled, distance);
            if (!companion.m_9236_().m_45756_(companion, companion.m_20191_().m_82383_(direction.m_82490_(amount)))) {
                return false;
            }
        }
        return true;
    }

    public static Vec3 route(CompanionEntity companion, Vec3 goal, double speed) {
        Route route = ROUTES.computeIfAbsent(companion.m_20148_(), id -> new Route());
        Vec3 here = companion.m_20182_();

        // A goal that moves more than 24 blocks (576 squared) drops the old detour.
        if (route.destination == null || route.destination.m_82557_(goal) > 24.0D * 24.0D) {
            route.waypoint = null;
            route.age = 0;
        }
        route.destination = goal;

        // Counts consecutive calls in which the companion moved less than about 0.12 blocks (0.015
        // squared).
        if (route.previous != null && route.previous.m_82557_(here) < 0.015D) {
            route.stopped++;
        } else {
            route.stopped = 0;
        }
        route.previous = here;

        // A detour is done within 3 blocks (9 squared); otherwise its age grows by one each call,
        // and it is dropped past 130.
        if (route.waypoint != null
                && (route.waypoint.m_82557_(here) < 9.0D || ++route.age > 130)) {
            route.waypoint = null;
            route.age = 0;
        }

        // Being stuck overrides a remaining detour at 20 calls and a clear direct path at 15,
        // forcing a new search.
        if (route.waypoint != null && route.stopped < 20) {
            return route.waypoint;
        }
        // The probe is speed times 5, held between 6 and 14, so speed 2 probes 10 blocks.
        if (clearToward(companion, here, goal, Math.min(14.0, Math.max(6.0, speed * 5.0))) && route.stopped < 15) {
            route.waypoint = null;
            return goal;
        }

        Vec3 toGoal = goal.m_82546_(here);
        Vec3 horizontal = new Vec3(toGoal.f_82479_, 0.0D, toGoal.f_82481_);
        if (horizontal.m_82556_() < 0.05D) {
            horizontal = new Vec3(1.0D, 0.0D, 0.0D);
        }
        horizontal = horizontal.m_82541_();
        Vec3 side = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_);

        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        double probe = Math.min(14.0, Math.max(5.0, speed * 4.0));
        for (double up : RISE) {
            Vec3 candidate = here.m_82549_(horizontal.m_82490_(5.0D)).m_82520_(0.0D, up, 0.0D);
            if (candidate.f_82480_ > companion.m_9236_().m_151558_() - 5) {
                continue;
            }
            if (clearToward(companion, here, candidate, Math.min(12.0D, candidate.m_82554_(here)))
                    && companion.m_9236_().m_45756_(companion, companion.m_20191_().m_82383_(candidate.m_82546_(here)))) {
                // A climb scores 60 minus its height, plus 70 if the goal probe passes, so a
                // 5-block climb with the bonus scores 125, against 83 for a 7-block side offset
                // with it.
                double score = 60.0D - up + (clearToward(companion, candidate, goal, probe) ? 70.0D : 0.0D);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        for (double sideways : SIDE) {
            Vec3 candidate = here.m_82549_(horizontal.m_82490_(7.0D))
                    .m_82549_(side.m_82490_(sideways))
                    .m_82520_(0.0D, 3.0D, 0.0D);
            if (clearToward(companion, here, candidate, probe)) {
                double score = 20.0D - Math.abs(sideways)
                        + (clearToward(companion, candidate, goal, probe) ? 70.0D : 0.0D);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        if (best == null) {
            // If no candidate scored, tries a straight climb of up to 8 blocks, capped 5 below
            // m_151558_, and uses it only if it actually rises.
            Vec3 climb = here.m_82520_(0.0D, Math.min(8.0D, companion.m_9236_().m_151558_() - 5.0D - here.f_82480_), 0.0D);
            if (climb.f_82480_ > here.f_82480_ + 0.1D && clearToward(companion, here, climb, 9.0D)) {
                best = climb;
            }
        }

        // A chosen point resets age and the stuck counter, giving the detour a fresh 130 calls;
        // with none, the current position is returned.
        if (best != null) {
            route.waypoint = best;
            route.age = 0;
            route.stopped = 0;
            return best;
        }
        return here;
    }
}
