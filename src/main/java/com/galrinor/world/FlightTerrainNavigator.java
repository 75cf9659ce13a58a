package com.galrinor.world;

import com.galrinor.entity.CompanionEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class FlightTerrainNavigator {
    private static final Map<UUID, Route> ROUTES = new HashMap<>();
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
        ROUTES.remove(companion.getUUID());
    }

    public static boolean canAdvance(CompanionEntity companion, Vec3 movement) {
        if (movement.lengthSqr() < 0.00001D) {
            return true;
        }
        int steps = Math.max(1, (int) Math.ceil(movement.length() / 0.75D));
        for (int i = 1; i <= steps; i++) {
            Vec3 delta = movement.scale((double) i / steps);
            if (!companion.level().noCollision(companion, companion.getBoundingBox().move(delta))) {
                return false;
            }
        }
        return true;
    }

    private static boolean clearToward(CompanionEntity companion, Vec3 position, Vec3 goal, double probeLength) {
        Vec3 diff = goal.subtract(position);
        if (diff.lengthSqr() < 0.05D) {
            return true;
        }
        Vec3 direction = diff.normalize();
        double distance = Math.min(diff.length(), probeLength);
        for (double traveled = 0.8D; traveled <= distance + 0.8D; traveled += 0.8D) {
            double amount = Math.min(traveled, distance);
            if (!companion.level().noCollision(companion, companion.getBoundingBox().move(direction.scale(amount)))) {
                return false;
            }
        }
        return true;
    }

    public static Vec3 route(CompanionEntity companion, Vec3 goal, double speed) {
        Route route = ROUTES.computeIfAbsent(companion.getUUID(), id -> new Route());
        Vec3 here = companion.position();

        if (route.destination == null || route.destination.distanceToSqr(goal) > 24.0D * 24.0D) {
            route.waypoint = null;
            route.age = 0;
        }
        route.destination = goal;

        if (route.previous != null && route.previous.distanceToSqr(here) < 0.015D) {
            route.stopped++;
        } else {
            route.stopped = 0;
        }
        route.previous = here;

        if (route.waypoint != null
                && (route.waypoint.distanceToSqr(here) < 9.0D || ++route.age > 130)) {
            route.waypoint = null;
            route.age = 0;
        }

        if (route.waypoint != null && route.stopped < 20) {
            return route.waypoint;
        }
        if (clearToward(companion, here, goal, Math.min(14.0, Math.max(6.0, speed * 5.0))) && route.stopped < 15) {
            route.waypoint = null;
            return goal;
        }

        Vec3 toGoal = goal.subtract(here);
        Vec3 horizontal = new Vec3(toGoal.x, 0.0D, toGoal.z);
        if (horizontal.lengthSqr() < 0.05D) {
            horizontal = new Vec3(1.0D, 0.0D, 0.0D);
        }
        horizontal = horizontal.normalize();
        Vec3 side = new Vec3(-horizontal.z, 0.0D, horizontal.x);

        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        double probe = Math.min(14.0, Math.max(5.0, speed * 4.0));
        for (double up : RISE) {
            Vec3 candidate = here.add(horizontal.scale(5.0D)).add(0.0D, up, 0.0D);
            if (candidate.y > companion.level().getMaxBuildHeight() - 5) {
                continue;
            }
            if (clearToward(companion, here, candidate, Math.min(12.0D, candidate.distanceTo(here)))
                    && companion.level().noCollision(companion, companion.getBoundingBox().move(candidate.subtract(here)))) {
                double score = 60.0D - up + (clearToward(companion, candidate, goal, probe) ? 70.0D : 0.0D);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        for (double sideways : SIDE) {
            Vec3 candidate = here.add(horizontal.scale(7.0D))
                    .add(side.scale(sideways))
                    .add(0.0D, 3.0D, 0.0D);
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
            Vec3 climb = here.add(0.0D, Math.min(8.0D, companion.level().getMaxBuildHeight() - 5.0D - here.y), 0.0D);
            if (climb.y > here.y + 0.1D && clearToward(companion, here, climb, 9.0D)) {
                best = climb;
            }
        }

        if (best != null) {
            route.waypoint = best;
            route.age = 0;
            route.stopped = 0;
            return best;
        }
        return here;
    }
}
