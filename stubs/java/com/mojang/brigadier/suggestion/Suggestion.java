// Stand-in for Brigadier's Suggestion (one proposed completion, replacing the input from start).
package com.mojang.brigadier.suggestion;

/**
 * apply drops all input after start, unlike Brigadier, which keeps the text past the replaced
 * range.
 */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() { return start; }

    public String getText() { return text; }

    /** The input with this suggestion applied. */
    public String apply(String input) { return input.substring(0, Math.min(start, input.length())) + text; }

    @Override
    public String toString() { return text; }
}
