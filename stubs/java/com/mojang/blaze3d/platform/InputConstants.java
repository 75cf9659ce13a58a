// Stand-in for Minecraft's InputConstants (key codes, keys by type and the keys held down).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    private static final Set<Integer> pressedKeys = new HashSet<>();

    /** Whether a key is held; the host (or a test) presses keys through {@link #setKeyDown}. */
    public static boolean m_84830_(long window, int key) {
        // The window argument is ignored here, unlike Minecraft, which asks GLFW for that window's
        // key state.
        return pressedKeys.contains(key);
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) pressedKeys.add(key);
        else pressedKeys.remove(key);
    }

    public enum Type {
        KEYSYM("key.keyboard");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key m_84895_(int value) {
            return this.map.computeIfAbsent(value, v -> new Key(this.defaultPrefix + "." + v, this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return this.type;
        }

        public int m_84873_() {
            return this.value;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
