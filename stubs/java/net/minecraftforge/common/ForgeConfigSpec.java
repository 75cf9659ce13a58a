// Stand-in for Forge's ForgeConfigSpec: a builder of typed config values (path, default, range); values hold their
// default until set.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    /** Every value by its dotted path (e.g. "factions.generationWeights.mixed"), in definition order. */
    public Map<String, ConfigValue<?>> getValues() { return values; }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        String[] comment = new String[0];

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root of the config");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            String key = String.join(".", path);
            if (values.containsKey(key)) throw new IllegalArgumentException("Duplicate config value " + key);
            value.path = Collections.unmodifiableList(path);
            value.comment = comment;
            comment = new String[0];
            values.put(key, value);
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Config builder left pushed at " + currentPath);
            return new ForgeConfigSpec(new LinkedHashMap<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private T value;
        List<String> path = List.of();
        String[] comment = new String[0];

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() { return path; }

        /**
         * Returns the default until set, where Forge's value throws if read before its config file
         * is loaded.
         */
        @Override
        public T get() { return value; }

        /** Values outside the allowed range are refused and the default is kept instead, as on config load. */
        public void set(T newValue) { this.value = isValid(newValue) ? newValue : defaultValue; }

        /**
         * Only this stub's set consults this check, so an out-of-range set falls back to the
         * default; Forge's ConfigValue.set stores the value it is given.
         */
        protected boolean isValid(T candidate) { return candidate != null; }

        /**
         * Does nothing here; Forge's save writes the value's config to its file.
         */
        public void save() {
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        protected boolean isValid(Integer candidate) { return candidate != null && candidate >= min && candidate <= max; }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        protected boolean isValid(Double candidate) { return candidate != null && candidate >= min && candidate <= max; }
    }
}
