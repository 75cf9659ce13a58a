// Stand-in for Brigadier's Suggestions (the completions proposed for a command line).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A suggestion list without Brigadier's text range.
 */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = Collections.unmodifiableList(suggestions);
    }

    public List<Suggestion> getList() { return suggestions; }

    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static Suggestions empty() { return EMPTY; }

    public static CompletableFuture<Suggestions> emptyFuture() { return CompletableFuture.completedFuture(EMPTY); }

    /** All suggestions of the inputs, each text once, sorted case-insensitively. */
    public static Suggestions merge(Collection<Suggestions> inputs) {
        // For each text, the first suggestion met is kept whatever its start; Brigadier first
        // widens all suggestions to one range.
        Map<String, Suggestion> unique = new LinkedHashMap<>();
        for (Suggestions s : inputs) for (Suggestion one : s.getList()) unique.putIfAbsent(one.getText(), one);
        List<Suggestion> list = new ArrayList<>(unique.values());
        list.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(list);
    }

    @Override
    public String toString() { return "Suggestions" + suggestions; }
}
