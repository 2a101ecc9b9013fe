/*
 * A line of text. One made by defineOneOf takes only its allowed values.
 */
package dev.calbevel.armalib.core.config;

import java.util.List;

/**
 * Text, free or one of a list.
 */
public final class StringSetting extends Setting<String> {

    /** The allowed values, or null for any text. */
    private final List<String> allowed;

    StringSetting(List<String> path, String defaultValue, List<String> allowed, List<String> comment) {
        super(path, defaultValue, comment);
        this.allowed = allowed == null ? null : List.copyOf(allowed);
        if (allowed != null) {
            choices(allowed);
        }
    }

    @Override
    protected String parse(Object raw) {
        return raw instanceof String s ? s : null;
    }

    @Override
    protected String limits(String value) {
        return allowed != null && !allowed.contains(value) ? NOT_A_CHOICE : null;
    }

    @Override
    protected SettingsView.Kind kind() {
        return isSecret() ? SettingsView.Kind.SECRET : allowed != null ? SettingsView.Kind.CHOICE : SettingsView.Kind.TEXT;
    }
}
