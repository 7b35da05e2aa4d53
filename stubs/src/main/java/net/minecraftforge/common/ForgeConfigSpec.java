// Stand-in for Forge 47's ForgeConfigSpec: TOML config through night-config, corrected like Forge does.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> tableComments;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> tableComments) {
        this.values = values;
        this.tableComments = tableComments;
    }

    /**
     * Loads the file, putting back the default of every missing, wrong-typed or out-of-range value,
     * and saves it with the comments; a missing file is written with the defaults.
     */
    public void load(Path file) throws IOException {
        // The file is read and corrected once; Forge also watches config files and reloads the
        // values when one is edited while the game runs.
        Files.createDirectories(file.getParent());
        try (CommentedFileConfig cfg = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().build()) {
            if (Files.exists(file)) cfg.load();
            for (ConfigValue<?> v : values) {
                if (!v.valid.test(cfg.get(v.path))) cfg.set(v.path, v.def);
                v.value = cfg.get(v.path);
                cfg.setComment(v.path, v.comment);
            }
            tableComments.forEach(cfg::setComment);
            cfg.save();
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> tableComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) tableComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean def) {
            return add(new BooleanValue(key(key), def, comment));
        }

        public IntValue defineInRange(String key, int def, int min, int max) {
            return add(new IntValue(key(key), def, comment + "\nRange: " + min + " ~ " + max, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values), Map.copyOf(tableComments));
        }

        private List<String> key(String key) {
            List<String> p = new ArrayList<>(path);
            p.add(key);
            return p;
        }

        private <V extends ConfigValue<?>> V add(V v) {
            values.add(v);
            comment = null;
            return v;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T def;
        final String comment;
        final Predicate<Object> valid;
        volatile Object value;

        ConfigValue(List<String> path, T def, String comment, Predicate<Object> valid) {
            this.path = path;
            this.def = def;
            this.comment = comment;
            this.valid = valid;
            this.value = def;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            return (T) value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, String comment) {
            super(path, def, comment, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, String comment, int min, int max) {
            super(path, def, comment, o -> o instanceof Integer i && i >= min && i <= max);
        }
    }
}
