/*
 * A named config: its scope and its settings, each at a path of sections and a key. The builder
 * defines the settings in the order they are written, under the sections pushed and popped around
 * them. load reads the file through its storage: a missing file is created with the defaults; a
 * value that is missing keeps its default, one that fails its checks is refused with a warning and
 * the default is kept; a key found only under an alias is read through the alias and reported as
 * migrated; retired keys are dropped. The file is written back when it lacked something or held
 * something retired or migrated. Values are exchanged as trees: maps of section and key names to
 * booleans, numbers, strings, lists of strings and nested maps.
 */
package dev.calbevel.armalib.core.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The schema and values of one config file.
 */
public final class ConfigSpec {

    /** What a load did: whether it created the file, which older keys it read, why the file could not be read (null when it could) and which values it refused. */
    public record LoadReport(boolean created, List<String> migrated, String unreadable, List<String> refused) {
    }

    private final String name;
    private final Scope scope;
    private final List<Setting<?>> settings;
    private final List<String> retired;
    private final Map<String, String> groupHelp;

    private ConfigSpec(String name, Scope scope, List<Setting<?>> settings, List<String> retired,
                       Map<String, String> groupHelp) {
        this.name = name;
        this.scope = scope;
        this.settings = List.copyOf(settings);
        this.retired = List.copyOf(retired);
        this.groupHelp = Map.copyOf(groupHelp);
        for (Setting<?> setting : settings) {
            setting.spec = this;
        }
    }

    /** A builder of a config named {@code name}; the name is also its file name. */
    public static Builder builder(String name, Scope scope) {
        return new Builder(name, scope);
    }

    public String name() {
        return name;
    }

    public Scope scope() {
        return scope;
    }

    /** Every setting, in definition order. */
    public List<Setting<?>> settings() {
        return settings;
    }

    /** The help key of a page group, or an empty string. */
    public String groupHelp(String group) {
        return groupHelp.getOrDefault(group, "");
    }

    /** The setting at {@code path}, or null. */
    public Setting<?> find(List<String> path) {
        for (Setting<?> setting : settings) {
            if (setting.path().equals(path)) {
                return setting;
            }
        }
        return null;
    }

    /** Reads the values from the file, creating it when it is missing. */
    public LoadReport load(AonFileStorage storage, Consumer<String> warn) {
        Map<String, Object> tree;
        try {
            tree = storage.read();
        } catch (IOException e) {
            warn.accept("Config " + storage.file() + " could not be read, so its defaults are used: " + e);
            for (Setting<?> setting : settings) {
                reset(setting);
            }
            return new LoadReport(false, List.of(), String.valueOf(e.getMessage()), List.of());
        }
        if (tree == null) {
            for (Setting<?> setting : settings) {
                reset(setting);
            }
            write(storage, warn);
            return new LoadReport(true, List.of(), null, List.of());
        }
        boolean rewrite = false;
        List<String> migrated = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (Setting<?> setting : settings) {
            String dotted = String.join(".", setting.path());
            Object raw = lookup(tree, setting.path());
            if (raw == null) {
                rewrite = true;
                reset(setting);
                for (Map.Entry<String, Function<Object, Object>> alias : setting.aliases().entrySet()) {
                    Object old = lookup(tree, Arrays.asList(alias.getKey().split("\\.")));
                    if (old != null && take(setting, alias.getValue().apply(old))) {
                        migrated.add(alias.getKey() + " as " + dotted);
                        break;
                    }
                }
            } else if (!take(setting, raw)) {
                reset(setting);
                refused.add(dotted);
                warn.accept("Config " + name + ": " + dotted + " = " + raw + " is refused, so it is "
                        + setting.stored() + " (" + refusal(setting, raw) + ")");
            }
        }
        for (String key : retired) {
            if (lookup(tree, Arrays.asList(key.split("\\."))) != null) {
                rewrite = true;
            }
        }
        if (rewrite) {
            write(storage, warn);
        }
        return new LoadReport(false, List.copyOf(migrated), null, List.copyOf(refused));
    }

    /** Writes every value to the file. */
    public void save(AonFileStorage storage) throws IOException {
        storage.write(tree(false));
    }

    /** The values a server sends its clients: every setting but the secret ones. */
    public Map<String, Object> syncedTree() {
        return tree(true);
    }

    /** Takes the values a server sent; returns a line for each one refused. */
    public List<String> applyRemote(Map<String, Object> tree) {
        List<String> refused = new ArrayList<>();
        for (Setting<?> setting : settings) {
            if (setting.isSecret()) {
                continue;
            }
            Object raw = lookup(tree, setting.path());
            if (raw != null && !takeRemote(setting, raw)) {
                refused.add(name + ": the server's " + String.join(".", setting.path()) + " is refused ("
                        + refusal(setting, raw) + ")");
            }
        }
        return refused;
    }

    /** Drops the values a server sent, going back to the local ones. */
    public void clearRemote() {
        for (Setting<?> setting : settings) {
            setting.remote(null);
        }
    }

    private void write(AonFileStorage storage, Consumer<String> warn) {
        try {
            save(storage);
        } catch (IOException e) {
            warn.accept("Config " + storage.file() + " could not be written: " + e);
        }
    }

    private Map<String, Object> tree(boolean synced) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Setting<?> setting : settings) {
            if (synced && setting.isSecret()) {
                continue;
            }
            Map<String, Object> node = root;
            List<String> path = setting.path();
            for (String section : path.subList(0, path.size() - 1)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> child = (Map<String, Object>) node.computeIfAbsent(section, k -> new LinkedHashMap<>());
                node = child;
            }
            node.put(setting.key(), setting.stored());
        }
        return root;
    }

    private static Object lookup(Map<String, Object> tree, List<String> path) {
        Object node = tree;
        for (String part : path) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(part);
        }
        return node;
    }

    private static <T> boolean take(Setting<T> setting, Object raw) {
        T value = setting.accept(raw);
        if (value != null) {
            setting.load(value);
        }
        return value != null;
    }

    private static <T> boolean takeRemote(Setting<T> setting, Object raw) {
        T value = setting.accept(raw);
        if (value != null) {
            setting.remote(value);
        }
        return value != null;
    }

    private static <T> void reset(Setting<T> setting) {
        setting.load(setting.defaultValue());
    }

    private static <T> String refusal(Setting<T> setting, Object raw) {
        T parsed = setting.parse(raw);
        return parsed == null ? Setting.WRONG_KIND : setting.problem(parsed);
    }

    /**
     * Defines the settings of a config, in order, under the sections pushed around them.
     */
    public static final class Builder {

        private final String name;
        private final Scope scope;
        private final List<String> sections = new ArrayList<>();
        private final List<Setting<?>> settings = new ArrayList<>();
        private final List<String> retired = new ArrayList<>();
        private final Map<String, String> groupHelp = new LinkedHashMap<>();

        private Builder(String name, Scope scope) {
            this.name = Objects.requireNonNull(name, "name");
            this.scope = Objects.requireNonNull(scope, "scope");
        }

        /** Opens a section; the settings defined until its {@link #pop} go inside it. The comment explains it in the source. */
        public Builder push(String section, String... comment) {
            sections.add(section);
            return this;
        }

        /** Closes the innermost section. */
        public Builder pop() {
            if (sections.isEmpty()) {
                throw new IllegalStateException("config " + name + ": pop without a push");
            }
            sections.remove(sections.size() - 1);
            return this;
        }

        public BooleanSetting define(String key, boolean defaultValue, String... comment) {
            return add(new BooleanSetting(path(key), defaultValue, List.of(comment)));
        }

        public StringSetting define(String key, String defaultValue, String... comment) {
            return add(new StringSetting(path(key), defaultValue, null, List.of(comment)));
        }

        /** Text that must be one of {@code allowed}. */
        public StringSetting defineOneOf(String key, String defaultValue, List<String> allowed, String... comment) {
            return add(new StringSetting(path(key), defaultValue, allowed, List.of(comment)));
        }

        public IntSetting defineInRange(String key, int defaultValue, int min, int max, String... comment) {
            return add(new IntSetting(path(key), defaultValue, min, max, List.of(comment)));
        }

        public DoubleSetting defineInRange(String key, double defaultValue, double min, double max, String... comment) {
            return add(new DoubleSetting(path(key), defaultValue, min, max, List.of(comment)));
        }

        public <E extends Enum<E>> EnumSetting<E> defineEnum(String key, E defaultValue, String... comment) {
            return add(new EnumSetting<>(path(key), defaultValue, List.of(comment)));
        }

        public StringListSetting defineList(String key, List<String> defaultValue, String... comment) {
            return add(new StringListSetting(path(key), defaultValue, List.of(comment)));
        }

        /** The help key of a page group. */
        public Builder groupHelp(String group, String helpKey) {
            groupHelp.put(group, helpKey);
            return this;
        }

        /** Dotted keys of removed settings; a file that still holds them is rewritten without. */
        public Builder retire(String... keys) {
            retired.addAll(List.of(keys));
            return this;
        }

        /** The config; its sections must all be closed. */
        public ConfigSpec build() {
            if (!sections.isEmpty()) {
                throw new IllegalStateException("config " + name + ": section " + sections + " is never popped");
            }
            return new ConfigSpec(name, scope, settings, retired, groupHelp);
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(sections);
            path.add(key);
            for (Setting<?> setting : settings) {
                if (setting.path().equals(path)) {
                    throw new IllegalStateException("config " + name + " defines " + String.join(".", path) + " twice");
                }
            }
            return path;
        }

        private <S extends Setting<?>> S add(S setting) {
            settings.add(setting);
            return setting;
        }
    }
}
