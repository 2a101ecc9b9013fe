/*
 * Holds one submission's answers: the clicked button's id, a map from every field name to its
 * kind, and a map holding only the answered fields' values. Each typed reader first calls require,
 * which checks that the name is a known field of an allowed kind, and then casts the stored value,
 * filling in a default when the field has no entry. Numeric answers are stored as BigDecimal and
 * converted only when read. Field existence and answer presence are kept apart: kinds covers every
 * field, while values covers only answered ones.
 */
package dev.calbevel.armaweave.form;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The answers to one submission, together with the button that was clicked.
 * <p>
 * {@link #has(String)} asks whether a field holds an answer. The typed readers are
 * silent on an unanswered field (they return a default) and loud on an unknown field
 * or a kind mismatch.
 * <p>
 * Numeric fields read through {@link #decimal} or {@link #whole}; {@link #value} is the
 * untyped reader for a caller holding only a name. A number comes back as a whole
 * number when it is one and as a decimal when it is not.
 */
public final class FormAnswers {

    private final String button;
    private final Map<String, FormInput.Kind> kinds;
    private final Map<String, Object> values;

    /**
     * Map.copyOf makes immutable copies, so later changes to the caller's maps do not show here.
     * It rejects null keys and values, so an unanswered field must be left out of values rather
     * than mapped to null.
     */
    FormAnswers(String button, Map<String, FormInput.Kind> kinds, Map<String, Object> values) {
        this.button = button;
        this.kinds = Map.copyOf(kinds);
        this.values = Map.copyOf(values);
    }

    /** The button that was clicked. */
    public String button() {
        return button;
    }

    /** {@code true} when {@code name} holds an answer. */
    public boolean has(String name) {
        // Only values is consulted, so an unknown name gives false here instead of the exception
        // the readers throw.
        return values.containsKey(name);
    }

    /** A text, password or URL answer; {@code ""} when unanswered. */
    public String text(String name) {
        require(name, FormInput.Kind.TEXT, FormInput.Kind.PASSWORD, FormInput.Kind.URL);
        return (String) values.getOrDefault(name, "");
    }

    /**
     * A number or slider answer as a whole number; {@code null} when unanswered.
     * <p>
     * A value with a fractional part is not truncated; it throws an
     * {@link IllegalStateException}.
     */
    public Long whole(String name) {
        require(name, FormInput.Kind.NUMBER, FormInput.Kind.SLIDER);
        // The cast relies on number and slider answers being stored as BigDecimal.
        BigDecimal d = (BigDecimal) values.get(name);
        if (d == null) {
            return null;
        }
        try {
            // longValueExact throws when the value has a nonzero fraction or lies outside the long
            // range. For example, 3.00 gives 3, while 2.5 ends in the IllegalStateException below.
            return d.longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalStateException("'" + name + "' holds " + d.toPlainString() + ", not a whole number");
        }
    }

    /** A decimal read of a number or slider answer; {@code null} when unanswered. */
    public Double decimal(String name) {
        require(name, FormInput.Kind.NUMBER, FormInput.Kind.SLIDER);
        BigDecimal d = (BigDecimal) values.get(name);
        // doubleValue can round. For example, a stored 0.1 comes back as the nearest double.
        return d == null ? null : d.doubleValue();
    }

    /** A select's or radio group's answer, the raw value of the chosen option; {@code null} when unanswered. */
    public String option(String name) {
        require(name, FormInput.Kind.SELECT, FormInput.Kind.RADIO);
        return (String) values.get(name);
    }

    /** A checkbox group's answers, every ticked raw value; empty when unanswered. */
    public List<String> options(String name) {
        require(name, FormInput.Kind.CHECKBOXES);
        // An unchecked cast that relies on checkbox-group answers being stored as a list of
        // strings.
        return (List<String>) values.getOrDefault(name, List.of());
    }

    /** A switch's or a checkbox's answer; unanswered means {@code false}. */
    public boolean checked(String name) {
        require(name, FormInput.Kind.SWITCH, FormInput.Kind.CHECKBOX);
        // Both an absent entry and any value other than Boolean.TRUE read as false.
        return Boolean.TRUE.equals(values.get(name));
    }

    /**
     * The field's answer untyped, with numbers as a {@link Long} or a {@link Double},
     * or {@code null} when unanswered.
     */
    public Object value(String name) {
        // Only existence is checked, not kind, because this reader accepts every kind.
        if (!kinds.containsKey(name)) {
            throw new IllegalArgumentException("No field named '" + name + "'");
        }
        Object v = values.get(name);
        // Whole values become Long, for example 4.00 gives 4L. Fractional or out-of-range values
        // fall back to Double, for example 4.5 gives 4.5d.
        if (v instanceof BigDecimal d) {
            try {
                return d.longValueExact();
            } catch (ArithmeticException e) {
                return d.doubleValue();
            }
        }
        return v;
    }

    /**
     * Called by every typed reader before its cast. It throws for a name missing from kinds, or
     * for a kind not in allowed.
     */
    private void require(String name, FormInput.Kind... allowed) {
        FormInput.Kind kind = kinds.get(name);
        if (kind == null) {
            throw new IllegalArgumentException("No field named '" + name + "'");
        }
        for (FormInput.Kind k : allowed) {
            if (k == kind) {
                return;
            }
        }
        // Builds the message from the kind's lower-cased enum name. For example, calling text on a
        // NUMBER field reports "'age' is a number field; it cannot be read this way".
        throw new IllegalArgumentException("'" + name + "' is a " + kind.name().toLowerCase()
                + " field; it cannot be read this way");
    }
}
