/*
 * A decimal number within a range. Any finite number is read, and a number in text.
 */
package dev.calbevel.armalib.core.config;

import java.util.List;

/**
 * A decimal number between a minimum and a maximum.
 */
public final class DoubleSetting extends Setting<Double> {

    private final double min;
    private final double max;

    DoubleSetting(List<String> path, double defaultValue, double min, double max, List<String> comment) {
        super(path, defaultValue, comment);
        this.min = min;
        this.max = max;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    @Override
    protected Double parse(Object raw) {
        double number;
        if (raw instanceof Number n) {
            number = n.doubleValue();
        } else if (raw instanceof String s) {
            try {
                number = Double.parseDouble(s.strip());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
        return Double.isFinite(number) ? number : null;
    }

    @Override
    protected String limits(Double value) {
        return value < min || value > max ? OUT_OF_RANGE : null;
    }

    @Override
    protected SettingsView.Kind kind() {
        return SettingsView.Kind.DECIMAL;
    }
}
