/*
 * One constant of an enum, stored by its name and read in any case. Without choices of its own
 * the page offers every constant.
 */
package dev.calbevel.armalib.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A choice among an enum's constants.
 */
public final class EnumSetting<E extends Enum<E>> extends Setting<E> {

    private final Class<E> type;

    EnumSetting(List<String> path, E defaultValue, List<String> comment) {
        super(path, defaultValue, comment);
        this.type = defaultValue.getDeclaringClass();
    }

    @Override
    protected E parse(Object raw) {
        if (type.isInstance(raw)) {
            return type.cast(raw);
        }
        if (raw instanceof String s) {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(s.strip())) {
                    return constant;
                }
            }
        }
        return null;
    }

    @Override
    protected Object raw(E value) {
        return value.name();
    }

    @Override
    public List<String> choices() {
        if (!super.choices().isEmpty()) {
            return super.choices();
        }
        List<String> names = new ArrayList<>();
        for (E constant : type.getEnumConstants()) {
            names.add(constant.name().toLowerCase(Locale.ROOT));
        }
        return names;
    }

    @Override
    protected SettingsView.Kind kind() {
        return SettingsView.Kind.CHOICE;
    }
}
