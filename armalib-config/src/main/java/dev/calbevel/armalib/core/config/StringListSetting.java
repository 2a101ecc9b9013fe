/*
 * A list of text entries, stored in order.
 */
package dev.calbevel.armalib.core.config;

import java.util.List;

/**
 * A list of strings.
 */
public final class StringListSetting extends Setting<List<String>> {

    /**
     * Copying makes the default unmodifiable and detached from the caller's list.
     */
    StringListSetting(List<String> path, List<String> defaultValue, List<String> comment) {
        super(path, List.copyOf(defaultValue), comment);
    }

    @Override
    protected List<String> parse(Object raw) {
        List<String> list = strings(raw);
        // Null from strings passes through as null; otherwise the list is copied, and List.copyOf
        // throws on a null entry.
        return list == null ? null : List.copyOf(list);
    }

    @Override
    public void set(List<String> value) {
        // The value is copied for the same reason as the default; null goes to the base class
        // unchanged.
        super.set(value == null ? null : List.copyOf(value));
    }

    @Override
    protected SettingsView.Kind kind() {
        return SettingsView.Kind.LIST;
    }
}
