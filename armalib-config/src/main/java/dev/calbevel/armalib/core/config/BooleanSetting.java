/*
 * An on/off setting, stored as a boolean; the words true and false are read too.
 */
package dev.calbevel.armalib.core.config;

import java.util.List;

/**
 * A switch.
 */
public final class BooleanSetting extends Setting<Boolean> {

    BooleanSetting(List<String> path, boolean defaultValue, List<String> comment) {
        super(path, defaultValue, comment);
    }

    @Override
    protected Boolean parse(Object raw) {
        if (raw instanceof Boolean b) {
            return b;
        }
        if (raw instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s);
        }
        return null;
    }

    @Override
    protected SettingsView.Kind kind() {
        return SettingsView.Kind.SWITCH;
    }
}
