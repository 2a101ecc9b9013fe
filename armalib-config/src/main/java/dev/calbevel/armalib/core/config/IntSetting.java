/*
 * A whole number within a range. Any whole number that fits an int is read, and a decimal one
 * without a fraction, and digits in text (a page's choice field sends text).
 */
package dev.calbevel.armalib.core.config;

import java.util.List;

/**
 * A whole number between a minimum and a maximum.
 */
public final class IntSetting extends Setting<Integer> {

    private final int min;
    private final int max;

    IntSetting(List<String> path, int defaultValue, int min, int max, List<String> comment) {
        super(path, defaultValue, comment);
        this.min = min;
        this.max = max;
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    @Override
    protected Integer parse(Object raw) {
        long whole;
        if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte) {
            whole = ((Number) raw).longValue();
        } else if (raw instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())) {
            whole = (long) n.doubleValue();
        } else if (raw instanceof String s) {
            try {
                whole = Long.parseLong(s.strip());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
        return whole < Integer.MIN_VALUE || whole > Integer.MAX_VALUE ? null : (int) whole;
    }

    @Override
    protected String limits(Integer value) {
        return value < min || value > max ? OUT_OF_RANGE : null;
    }

    @Override
    protected SettingsView.Kind kind() {
        return SettingsView.Kind.NUMBER;
    }
}
