// Stand-in for Minecraft's GoalSelector (runs goals by priority; goals sharing a flag exclude each other).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class GoalSelector {
    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;
        Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Map<Goal.Flag, Entry> locked = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void m_262460_(Predicate<Goal> filter) {
        for (Entry e : List.copyOf(entries)) {
            if (!filter.test(e.goal)) continue;
            if (e.running) stop(e);
            entries.remove(e);
        }
    }

    public void m_25373_() {
        for (Entry e : List.copyOf(entries)) {
            // No flag can be disabled here, so a running goal stops only when it declines to
            // continue; Minecraft also stops goals whose flag is disabled.
            if (e.running && !e.goal.m_8045_()) stop(e);
        }
        for (Entry e : List.copyOf(entries)) {
            if (e.running || !entries.contains(e) || !canReplaceAll(e) || !e.goal.m_8036_()) continue;
            for (Goal.Flag flag : e.goal.m_7684_()) {
                Entry holder = locked.get(flag);
                if (holder != null && holder.running) stop(holder);
                locked.put(flag, e);
            }
            e.running = true;
            e.goal.m_8056_();
        }
        for (Entry e : List.copyOf(entries)) {
            if (e.running) e.goal.m_8037_();
        }
    }

    private boolean canReplaceAll(Entry e) {
        for (Goal.Flag flag : e.goal.m_7684_()) {
            Entry holder = locked.get(flag);
            if (holder != null && holder.running && (holder.priority <= e.priority || !holder.goal.m_6767_())) return false;
        }
        return true;
    }

    private void stop(Entry e) {
        e.running = false;
        e.goal.m_8041_();
        locked.values().removeIf(holder -> holder == e);
    }
}
