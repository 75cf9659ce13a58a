// Stand-in for Brigadier's ImmutableStringReader (read-only view of a reader: text and cursor).
package com.mojang.brigadier;

/**
 * Only getString and getCursor are declared in this stub; Brigadier's ImmutableStringReader also
 * declares canRead, peek, getRemaining, getRead and the length getters.
 */
public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
