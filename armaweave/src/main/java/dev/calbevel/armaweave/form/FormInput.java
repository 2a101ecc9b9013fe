/*
 * Describes one form field as an immutable value and checks answers against it. The static
 * factories pick a kind and seed its defaults through make or optionless. Every builder method
 * passes all sixteen fields back through the private constructor, so each step re-validates the
 * whole field and a bad combination throws at the call that caused it. check dispatches by kind to
 * text, numeric, bool, choice or several, which turn raw input into a String, BigDecimal, Boolean
 * or ordered List, or throw InvalidAnswer through fail. complete, initial, holds and accepts reuse
 * those same checks to test the default, build a starting value and compare an answer with a
 * wanted text.
 */
package dev.calbevel.armaweave.form;

import dev.calbevel.armaweave.load.Url;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One field on a {@link Form} form: what it is, what it is called, and what it is allowed to hold.
 *
 * <p>Build one with the kind it should be — {@link #text}, {@link #password}, {@link #url},
 * {@link #number}, {@link #slider}, {@link #toggle}, {@link #checkbox}, {@link #select},
 * {@link #radio}, {@link #checkboxes} — then describe it with the other methods. Every method
 * that changes the field returns a new field; a built field holds no mutable state.
 *
 * <p>{@link #check} turns an answer into the value the field holds, or refuses it with an
 * {@link InvalidAnswer}.
 */
public final class FormInput {

    /** The most characters a text or password field holds unless told otherwise. */
    public static final int DEFAULT_TEXT = 1024;

    /** The most characters a {@link #url web-address} field holds unless told otherwise. */
    public static final int DEFAULT_URL = 2048;

    /** The shapes a field can take. */
    public enum Kind {
        /** Words, held as text. */
        TEXT,
        /** Words kept off the screen, held as text. */
        PASSWORD,
        /** A web address. */
        URL,
        /** A whole number, or one with up to {@code decimals} places. */
        NUMBER,
        /** A number picked along a line stepping by {@code step}. */
        SLIDER,
        /** On or off, held as a boolean. */
        SWITCH,
        /** A box to tick, held as a boolean. Unticked is no. */
        CHECKBOX,
        /** One option out of many, picked from a list. */
        SELECT,
        /** One option out of many, picked from a row of choices. */
        RADIO,
        /** Any number of options out of many. */
        CHECKBOXES
    }

    /**
     * One of the choices a {@link #select}, {@link #radio} or {@link #checkboxes} field lists.
     *
     * @param value the sent value, a non-empty text with no control characters
     * @param labelKey the {@code armaweave.} key the person reads
     */
    public record Option(String value, String labelKey) {
        /** @throws IllegalArgumentException if value is empty or holds control characters, or labelKey is refused */
        public Option {
            // A null, empty or control-bearing value is refused when the record is built, so every
            // Option held by a field already has a usable value; the label key is vetted
            // separately by Form.checkKey.
            if (value == null || value.isEmpty() || value.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("An option's value is a text with no control characters");
            }
            Form.checkKey(labelKey, "An option's label");
        }
    }

    /**
     * An optional sign, then either digits with an optional point and more digits, or a point
     * followed by digits. So "5.", ".5" and "+3" match, while "", ".", "1e3" and "1,5" do not.
     */
    private static final Pattern NUMBER =
            Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)");

    private final Kind kind;
    private final String name;
    private final String labelKey;
    /**
     * Whether an empty answer is refused; it is read by initial, where a needed SELECT starts on
     * its first option.
     */
    private final boolean needed;
    /** The value held when nothing is answered, or {@code null}. */
    private final Object value;
    private final String placeholderKey;
    private final String hintKey;
    private final List<Object> hintArgs;
    /**
     * Set only by live(); nothing in this class reads it apart from the getter and equality.
     */
    private final boolean immediate;
    /** Held as text: the most characters allowed. */
    private final int maxLength;
    /** Held as a number: whether a fraction is refused. */
    private final boolean wholeOnly;
    /** Held as a number: how many places are allowed after the point. */
    private final int decimals;
    /** Held as a number: NaN is no floor. */
    private final double min;
    /** Held as a number: NaN is no ceiling. */
    private final double max;
    /**
     * Only a SLIDER requires this to be finite and above zero; the other kinds carry NaN from make
     * or optionless.
     */
    private final double step;
    /**
     * Held in the order the options were added, which is also the order several() returns chosen
     * values in.
     */
    private final List<Option> options;

    /**
     * Every factory and builder method ends here, so these checks run again on each call. Order of
     * calls matters as a result: on a default slider (0 to 100), min(150) throws at once because
     * min would not be below max, while max(200).min(150) succeeds.
     */
    private FormInput(Kind kind, String name, String labelKey, boolean needed, Object value,
                      String placeholderKey, String hintKey, List<Object> hintArgs, boolean immediate,
                      int maxLength, boolean wholeOnly, int decimals, double min, double max, double step,
                      List<Option> options) {
        Form.checkName(name, "An input's name");
        Form.checkKey(labelKey, "Input '" + name + "' label");
        if (placeholderKey != null) {
            Form.checkKey(placeholderKey, "Input '" + name + "' placeholder");
        }
        if (hintKey != null) {
            Form.checkKey(hintKey, "Input '" + name + "' hint");
        }
        // The result of Form.plainArgs replaces the parameter before it is stored, so hintArgs
        // always holds whatever that call returns.
        hintArgs = Form.plainArgs(hintArgs);
        // The list is copied into an unmodifiable one, so a caller's list, or the ArrayList built
        // in option(), can change later without affecting this field.
        options = List.copyOf(options);
        boolean choice = kind == Kind.SELECT || kind == Kind.RADIO || kind == Kind.CHECKBOXES;
        // Options on a non-choice kind are refused here, but an empty option list on a choice kind
        // is allowed because options are added one call at a time; complete() enforces at least
        // one.
        if (!choice && !options.isEmpty()) {
            throw new IllegalArgumentException("Input '" + name + "' takes no options");
        }
        // Duplicate option values are caught as they are added; for example, option("a",
        // …).option("a", …) throws at the second call.
        Set<String> seen = new LinkedHashSet<>();
        for (Option o : options) {
            if (!seen.add(o.value())) {
                throw new IllegalArgumentException("Input '" + name + "' has the option '" + o.value() + "' twice");
            }
        }
        if (maxLength < 1) {
            throw new IllegalArgumentException("maxLength is 1 or more");
        }
        // Fifteen places matches the limit number() puts on the digits after the point, so a
        // larger setting could never be used.
        if (decimals < 0 || decimals > 15) {
            throw new IllegalArgumentException("decimals is 0 to 15");
        }
        if (kind == Kind.SLIDER) {
            // A slider needs real bounds and a positive step; NaN, the "no bound" marker used by
            // other kinds, fails isFinite and is refused here too.
            if (!Double.isFinite(min) || !Double.isFinite(max) || !Double.isFinite(step) || min >= max || step <= 0) {
                throw new IllegalArgumentException("Slider '" + name + "' needs a min below its max and a step above 0");
            }
        } else if (kind == Kind.NUMBER) {
            // For NUMBER, NaN still means no bound, but an infinite bound is refused; min above
            // max is tested only when both are set, so min(5) alone is fine and min(5).max(3)
            // throws at max.
            if (Double.isInfinite(min) || Double.isInfinite(max)
                    || (!Double.isNaN(min) && !Double.isNaN(max) && min > max)) {
                throw new IllegalArgumentException("Number '" + name + "' has a min above its max");
            }
        }
        this.kind = kind;
        this.name = name;
        this.labelKey = labelKey;
        this.needed = needed;
        this.value = value;
        this.placeholderKey = placeholderKey;
        this.hintKey = hintKey;
        this.hintArgs = hintArgs;
        this.immediate = immediate;
        this.maxLength = maxLength;
        this.wholeOnly = wholeOnly;
        this.decimals = decimals;
        this.min = min;
        this.max = max;
        this.step = step;
        this.options = options;
    }

    /**
     * A text answer.
     */
    public static FormInput text(String name, String labelKey) {
        return make(Kind.TEXT, name, labelKey, DEFAULT_TEXT);
    }

    /**
     * A password answer: held as text, kept off the screen.
     */
    public static FormInput password(String name, String labelKey) {
        return make(Kind.PASSWORD, name, labelKey, DEFAULT_TEXT);
    }

    /**
     * A web-address answer, held as text.
     */
    public static FormInput url(String name, String labelKey) {
        return make(Kind.URL, name, labelKey, DEFAULT_URL);
    }

    /**
     * A number answer.
     */
    public static FormInput number(String name, String labelKey) {
        // The 40 passed as maxLength equals the character limit number() applies to numeric text.
        return make(Kind.NUMBER, name, labelKey, 40);
    }

    /**
     * A number picked along a line of 0 to 100 stepping by 1.
     */
    public static FormInput slider(String name, String labelKey) {
        // The slider starts at 0 to 100 with step 1 and up to 9 decimals, so it passes the slider
        // check in the constructor straight away.
        return new FormInput(Kind.SLIDER, name, labelKey, false, null, null, null, List.of(),
                false, 40, false, 9, 0, 100, 1, List.of());
    }

    /**
     * An on-or-off answer, held as a boolean.
     */
    public static FormInput toggle(String name, String labelKey) {
        return make(Kind.SWITCH, name, labelKey, 40);
    }

    /**
     * A tick-box answer, held as a boolean: ticked is yes, unticked is no.
     */
    public static FormInput checkbox(String name, String labelKey) {
        return make(Kind.CHECKBOX, name, labelKey, 40);
    }

    /**
     * One option out of a list. Add the options with {@link #option}.
     */
    public static FormInput select(String name, String labelKey) {
        return optionless(Kind.SELECT, name, labelKey);
    }

    /**
     * One option out of a row of choices. Add them with {@link #option}.
     */
    public static FormInput radio(String name, String labelKey) {
        return optionless(Kind.RADIO, name, labelKey);
    }

    /**
     * Any number of options. Add them with {@link #option}.
     */
    public static FormInput checkboxes(String name, String labelKey) {
        return optionless(Kind.CHECKBOXES, name, labelKey);
    }

    /**
     * Shared by the non-choice kinds except SLIDER: NaN for min, max and step means no bounds, and
     * 9 places are allowed after the point.
     */
    private static FormInput make(Kind kind, String name, String labelKey, int maxLength) {
        return new FormInput(kind, name, labelKey, false, null, null, null, List.of(),
                false, maxLength, false, 9, Double.NaN, Double.NaN, Double.NaN, List.of());
    }

    /**
     * The choice kinds start with no options and 0 decimals; complete() later refuses a choice
     * field that never received an option.
     */
    private static FormInput optionless(Kind kind, String name, String labelKey) {
        return new FormInput(kind, name, labelKey, false, null, null, null, List.of(),
                false, 200, false, 0, Double.NaN, Double.NaN, Double.NaN, List.of());
    }

    /**
     * Make the answer required.
     *
     * @return a new input; this one is unchanged
     */
    public FormInput required() {
        // Same as required(true); the answer is then refused when empty if a caller passes
        // needed() as check's mandatory flag.
        return required(true);
    }

    /**
     * Make the answer required, or not.
     *
     * @param on {@code true} or {@code false}
     * @return a new input; this one is unchanged
     */
    public FormInput required(boolean on) {
        return new FormInput(kind, name, labelKey, on, value, placeholderKey, hintKey, hintArgs,
                immediate, maxLength, wholeOnly, decimals, min, max, step, options);
    }

    /**
     * The value the field is seeded with, and falls back to.
     *
     * @return a new input; this one is unchanged
     */
    public FormInput value(Object initial) {
        // The value is not checked here, since min, max or options may still be added later;
        // complete() checks it against the finished field.
        return new FormInput(kind, name, labelKey, needed, initial, placeholderKey, hintKey, hintArgs,
                immediate, maxLength, wholeOnly, decimals, min, max, step, options);
    }

    /**
     * The faded text shown while the field is empty — an example, never the value.
     *
     * @param key an {@code armaweave.} translation key
     * @return a new input; this one is unchanged
     * @throws IllegalArgumentException if the key is refused
     */
    public FormInput placeholder(String key) {
        return new FormInput(kind, name, labelKey, needed, value, key, hintKey, hintArgs,
                immediate, maxLength, wholeOnly, decimals, min, max, step, options);
    }

    /**
     * A note on the field.
     *
     * @param key an {@code armaweave.} translation key
     * @param args values the key's placeholders are filled with
     * @return a new input; this one is unchanged
     * @throws IllegalArgumentException if the key is refused
     */
    public FormInput hint(String key, Object... args) {
        // A null args array would make List.of throw; with no args the list is simply empty.
        return new FormInput(kind, name, labelKey, needed, value, placeholderKey, key, List.of(args),
                immediate, maxLength, wholeOnly, decimals, min, max, step, options);
    }

    /**
     * Check the answer while it is still being given, not only once the form is sent.
     *
     * @return a new input; this one is unchanged
     */
    public FormInput live() {
        return new FormInput(kind, name, labelKey, needed, value, placeholderKey, hintKey, hintArgs,
                true, maxLength, wholeOnly, decimals, min, max, step, options);
    }

    /**
     * The most characters a text, password or web address may hold; a longer answer is refused.
     *
     * @return a new input; this one is unchanged
     */
    public FormInput maxLength(int length) {
        return new FormInput(kind, name, labelKey, needed, value, placeholderKey, hintKey, hintArgs,
                immediate, length, wholeOnly, decimals, min, max, step, options);
    }

    /**
     * Allow only whole numbers; a fraction is refused.
     *
     * @return a new input; this one is unchanged
     */
    public FormInput whole() {
        // Also sets decimals to 0, so a fraction fails the not_whole check first, before the
        // decimals check runs.
        return new FormInput(kind, name, labelKey, needed, value, placeholderKey, hintKey, hintArgs,
                immediate, maxLength, true, 0, min, max, step, options);
    }

    /**
     * The most digits allowed after the point of a number; more are refused. Also allows fractions again.
     *
     * @return a new input; this one is unchanged
     */
    public FormInput decimals(int places) {
        // Clears wholeOnly; whole() and decimals() undo each other, so the later of the two calls
        // wins.
        return new FormInput(kind, name, labelKey, needed, value, placeholderKey, hintKey, hintArgs,
                immediate, maxLength, false, places, min, max, step, options);
    }

    /**
     * The lowest number the answer may be; lower is refused.
     *
     * @return a new input; this one is unchanged
     */
    public FormInput min(double lowest) {
        return new FormInput(kind, name, labelKey, needed, value, placeholderKey, hintKey, hintArgs,
                immediate, maxLength, wholeOnly, decimals, lowest, max, step, options);
    }

    /**
     * The highest number the answer may be; higher is refused.
     *
     * @return a new input; this one is unchanged
     */
    public FormInput max(double highest) {
        return new FormInput(kind, name, labelKey, needed, value, placeholderKey, hintKey, hintArgs,
                immediate, maxLength, wholeOnly, decimals, min, highest, step, options);
    }

    /**
     * The distance one step of a {@link #slider} moves by.
     *
     * @return a new input; this one is unchanged
     */
    public FormInput step(double by) {
        return new FormInput(kind, name, labelKey, needed, value, placeholderKey, hintKey, hintArgs,
                immediate, maxLength, wholeOnly, decimals, min, max, by, options);
    }

    /**
     * Add a choice a {@link #select}, {@link #radio} or {@link #checkboxes} field may hold.
     *
     * @return a new input; this one is unchanged
     */
    public FormInput option(String optionValue, String optionLabelKey) {
        // The new option goes into a copy of the list, so this field is left unchanged, and the
        // constructor then checks the new option's value against all earlier ones.
        List<Option> next = new ArrayList<>(options);
        next.add(new Option(optionValue, optionLabelKey));
        return new FormInput(kind, name, labelKey, needed, value, placeholderKey, hintKey, hintArgs,
                immediate, maxLength, wholeOnly, decimals, min, max, step, next);
    }

    /**
     * @return the kind of field this is
     */
    public Kind kind() {
        return kind;
    }

    /**
     * @return the name the answer is filed under
     */
    public String name() {
        return name;
    }

    /**
     * @return the {@code armaweave.} key the person reads for the field
     */
    public String labelKey() {
        return labelKey;
    }

    /**
     * @return {@code true} if the answer is required
     */
    public boolean needed() {
        return needed;
    }

    /**
     * @return the value held when nothing is answered, or {@code null}
     */
    public Object value() {
        return value;
    }

    /**
     * @return the key of the placeholder text, or {@code null}
     */
    public String placeholderKey() {
        return placeholderKey;
    }

    /**
     * @return the key of the hint, or {@code null}
     */
    public String hintKey() {
        return hintKey;
    }

    /**
     * @return what fills the hint's placeholders
     */
    public List<Object> hintArgs() {
        return hintArgs;
    }

    /**
     * @return whether this answer is checked while it is still being given
     */
    public boolean immediate() {
        return immediate;
    }

    /**
     * @return the most characters a text, password or web address may hold
     */
    public int maxLength() {
        return maxLength;
    }

    /**
     * @return {@code true} if a number may hold no fraction
     */
    public boolean wholeOnly() {
        return wholeOnly;
    }

    /**
     * @return the most digits a number may hold after the point
     */
    public int decimals() {
        return decimals;
    }

    /**
     * @return the lowest number the answer may be, or NaN
     */
    public double min() {
        return min;
    }

    /**
     * @return the highest number the answer may be, or NaN
     */
    public double max() {
        return max;
    }

    /**
     * @return the distance one slider step moves by
     */
    public double step() {
        return step;
    }

    /**
     * @return the choices of a {@link #select}, {@link #radio} or {@link #checkboxes} field
     */
    public List<Option> options() {
        return options;
    }

    /**
     * Lists every field in constructor order, so equals and hashCode cover all sixteen; a new
     * field has to be added here too.
     */
    private Object[] values() {
        return new Object[] { kind, name, labelKey, needed, value, placeholderKey, hintKey, hintArgs,
                immediate, maxLength, wholeOnly, decimals, min, max, step, options };
    }

    @Override
    public boolean equals(Object o) {
        // The doubles are boxed, and Double.equals treats NaN as equal to NaN, so two fields built
        // by the same factory with no bounds compare equal.
        return o == this || o instanceof FormInput in && Arrays.equals(values(), in.values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        return "FormInput[" + kind + " " + name + "]";
    }

    /**
     * Checks the finished field: a choice with nothing to choose, or a held value the field
     * would refuse, is an {@link IllegalArgumentException}.
     */
    void complete() {
        // Runs the checks that cannot be made while the field is still being built: a choice kind
        // must have options, and a default must be one the finished field accepts.
        if (isChoice() && options.isEmpty()) {
            throw new IllegalArgumentException("Input '" + name + "' needs at least one option");
        }
        if (value == null) {
            return;
        }
        try {
            // The default is checked with mandatory false, so a default that reads as empty passes
            // even on a required field.
            check(value, false);
        } catch (InvalidAnswer refused) {
            // The answer's refusal is turned into an IllegalArgumentException, so a badly declared
            // field fails as a setup error, separate from a rejected answer.
            throw new IllegalArgumentException("Input '" + name + "' starts with a value it would refuse: "
                    + refused.getMessage());
        }
    }

    /** @return whether the answer is picked from the field's options */
    public boolean isChoice() {
        return kind == Kind.SELECT || kind == Kind.RADIO || kind == Kind.CHECKBOXES;
    }

    /** @return whether the field is held as a boolean */
    public boolean isBoolean() {
        return kind == Kind.SWITCH || kind == Kind.CHECKBOX;
    }

    /** @return whether the field is held as a number */
    public boolean isNumeric() {
        return kind == Kind.NUMBER || kind == Kind.SLIDER;
    }

    /**
     * The value the field starts out holding: the declared {@link #value default} or the kind's
     * empty answer, typed for its kind.
     *
     * @return the starting value for the kind
     */
    public Object initial() {
        return switch (kind) {
            case TEXT, PASSWORD, URL -> value == null ? "" : value.toString();
            // A number starts as its plain text, so the default 12.50 becomes "12.5" after
            // number() strips trailing zeros; without a default it starts as "".
            case NUMBER -> value == null ? "" : numberText(number(value));
            // Without a default a slider starts at its floor; a default given as text is read as a number.
            case SLIDER -> value == null ? min : value instanceof Number n ? n.doubleValue() : number(value).doubleValue();
            // A Boolean is used as it is; any other default counts as on only when its text reads
            // "true" in any case; null is off.
            case SWITCH, CHECKBOX -> value instanceof Boolean b ? b : value != null && Boolean.parseBoolean(value.toString());
            // A needed SELECT with no default starts on its first option; complete() makes sure at
            // least one option exists.
            case SELECT -> value != null ? value.toString() : (needed ? options.get(0).value() : "");
            case RADIO -> value == null ? "" : value.toString();
            case CHECKBOXES -> {
                // The default is passed through check, so a single string or an array becomes a
                // list in option order; the result is copied into a new mutable ArrayList, so
                // editing it leaves the field's value alone.
                Object typed = value == null ? null : check(value, false);
                yield typed == null ? new ArrayList<>() : new ArrayList<>((List<?>) typed);
            }
        };
    }

    /**
     * Checks an answer: held as a value when it is allowed, refused with text for the person
     * when it is not.
     *
     * <p>A number is held as a {@link BigDecimal} of at most 15 digits before and 15 after the point.
     *
     * @param raw what came in: text, or the value the field holds, by kind
     * @param mandatory whether an empty answer is refused
     * @return the value the kind holds, or {@code null} when it is allowed to stand empty
     * @throws InvalidAnswer when this is not a valid answer
     */
    public Object check(Object raw, boolean mandatory) {
        // The kind chooses the checker, and each one decides for itself what counts as empty; for
        // SWITCH and CHECKBOX, off is treated like an empty answer.
        return switch (kind) {
            case TEXT, PASSWORD, URL -> text(raw, mandatory);
            case NUMBER, SLIDER -> numeric(raw, mandatory);
            case SWITCH, CHECKBOX -> bool(raw, mandatory);
            case SELECT, RADIO -> choice(raw, mandatory);
            case CHECKBOXES -> several(raw, mandatory);
        };
    }

    private InvalidAnswer fail(String key, Object... args) {
        return new InvalidAnswer(name, key, args);
    }

    /**
     * Null or blank text is empty; otherwise the length, then control characters, are checked on
     * the text as given, before any stripping.
     */
    private Object text(Object raw, boolean mandatory) {
        if (raw == null) {
            return empty(mandatory);
        }
        if (!(raw instanceof CharSequence)) {
            throw fail("armaweave.form.not_text");
        }
        String text = raw.toString();
        if (text.isBlank()) {
            return empty(mandatory);
        }
        // Length is measured on the unstripped text, so leading and trailing spaces count toward
        // maxLength.
        if (text.length() > maxLength) {
            throw fail("armaweave.form.too_long", maxLength);
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))) {
                throw fail("armaweave.form.control_characters");
            }
        }
        // A password is held exactly as it was typed — trimming it would change the answer.
        if (kind == Kind.PASSWORD) {
            return text;
        }
        // TEXT and URL are returned stripped of leading and trailing whitespace; the URL test runs
        // on the stripped text.
        text = text.strip();
        if (kind == Kind.URL && !webAddress(text)) {
            throw fail("armaweave.form.not_a_web_address");
        }
        return text;
    }

    /**
     * @param text an answer
     * @return whether it is an http or https address with a host and no user info
     */
    private static boolean webAddress(String text) {
        // The parsed address must be http or https, with a non-empty host and no username or
        // password.
        Url url = Url.parse(text);
        if (url == null || !(url.scheme().equals("http") || url.scheme().equals("https"))
                || url.host() == null || url.host().isEmpty()
                || !url.username().isEmpty() || !url.password().isEmpty()) {
            return false;
        }
        // The scheme must be followed directly by "://", compared without regard to case, so
        // "http:example.com" is refused even if Url.parse accepts it.
        return text.regionMatches(true, url.scheme().length(), "://", 0, 3);
    }

    private Object empty(boolean mandatory) {
        if (mandatory) {
            throw fail("armaweave.form.required");
        }
        return null;
    }

    /**
     * @param raw what came in, by {@link #check}'s rules
     * @return the value held, to 15 digits after the point at most
     * @throws InvalidAnswer when it is not a number, or holds more than 15 digits before or after the point
     */
    private BigDecimal number(Object raw) {
        BigDecimal d;
        // A BigDecimal is taken as it is; the digit limits below still apply to it.
        if (raw instanceof BigDecimal big) {
            d = big;
        } else if (raw instanceof Double || raw instanceof Float) {
            // NaN and the infinities are refused before conversion, since new BigDecimal cannot
            // represent them.
            double v = ((Number) raw).doubleValue();
            if (!Double.isFinite(v)) {
                throw fail("armaweave.form.not_number");
            }
            // Taken from the value's shortest decimal text rather than its exact binary value.
            d = new BigDecimal(raw instanceof Float ? Float.toString((Float) raw) : Double.toString(v));
        } else if (raw instanceof Integer || raw instanceof Long
                || raw instanceof Short || raw instanceof Byte) {
            // Whole numbers of any integer type go through long, so their scale is 0.
            d = BigDecimal.valueOf(((Number) raw).longValue());
        } else if (raw instanceof CharSequence) {
            String text = raw.toString().strip();
            // The length is checked before the pattern and before parsing.
            if (text.length() > 40 || !NUMBER.matcher(text).matches()) {
                throw fail("armaweave.form.not_number");
            }
            d = new BigDecimal(text);
        } else {
            throw fail("armaweave.form.not_number");
        }
        // Stripping can leave a negative scale: 100 becomes 1E+2 with scale -2, and setScale(0)
        // turns it back into 100 with scale 0, so scale always counts places after the point.
        d = d.stripTrailingZeros();
        if (d.scale() < 0) {
            d = d.setScale(0);
        }
        // Both the digits before the point and those after it have to fit.
        if (d.precision() - d.scale() > 15
                || d.scale() > 15) {
            throw fail("armaweave.form.not_number");
        }
        return d;
    }

    private Object numeric(Object raw, boolean mandatory) {
        // Null or blank text is empty; any other input, even an empty-looking value of another
        // type, goes on to number().
        if (raw == null || raw instanceof CharSequence s && s.toString().isBlank()) {
            return empty(mandatory);
        }
        BigDecimal d = number(raw);
        if (kind == Kind.NUMBER) {
            // These limits apply only to NUMBER; a SLIDER is held by its bounds and step instead.
            if (wholeOnly && d.scale() > 0) {
                throw fail("armaweave.form.not_whole");
            }
            if (d.scale() > decimals) {
                throw fail("armaweave.form.too_many_decimals", decimals);
            }
        }
        // The bounds are compared through BigDecimal.valueOf, which uses the double's shortest
        // text, so a min of 0.1 compares as exactly 0.1.
        boolean low = !Double.isNaN(min) && d.compareTo(BigDecimal.valueOf(min)) < 0;
        boolean high = !Double.isNaN(max) && d.compareTo(BigDecimal.valueOf(max)) > 0;
        if (low || high) {
            // With both bounds set, either miss reports the whole range: with min 1 and max 10, an
            // answer of 0 gives out_of_range with "1" and "10". With only one bound, the matching
            // too_small or too_big message is used.
            if (!Double.isNaN(min) && !Double.isNaN(max)) {
                throw fail("armaweave.form.out_of_range", plain(min), plain(max));
            }
            throw low ? fail("armaweave.form.too_small", plain(min)) : fail("armaweave.form.too_big", plain(max));
        }
        if (kind == Kind.SLIDER) {
            // Counts steps from min as a double and allows a small tolerance. With min 0 and step
            // 0.5, 2.5 is 5.0 steps and passes, while 2.3 is 4.6 steps and is refused.
            double steps = (d.doubleValue() - min) / step;
            if (Math.abs(steps - Math.rint(steps)) > 1e-6) {
                throw fail("armaweave.form.off_step", plain(step));
            }
        }
        return d;
    }

    private Object bool(Object raw, boolean mandatory) {
        boolean on;
        // A missing answer counts as off, so an unsent checkbox reads as false and fails only when
        // mandatory.
        if (raw == null) {
            on = false;
        } else if (raw instanceof Boolean b) {
            on = b;
        } else if (raw instanceof CharSequence s && s.toString().equalsIgnoreCase("true")) {
            on = true;
        } else if (raw instanceof CharSequence s && s.toString().equalsIgnoreCase("false")) {
            on = false;
        } else {
            throw fail("armaweave.form.not_on_or_off");
        }
        // A required switch or box has to be on.
        if (!on && mandatory) {
            throw fail("armaweave.form.required");
        }
        return on;
    }

    private Object choice(Object raw, boolean mandatory) {
        if (raw == null) {
            return empty(mandatory);
        }
        if (!(raw instanceof CharSequence)) {
            throw fail("armaweave.form.not_an_option");
        }
        String text = raw.toString();
        // Only the exact empty string is empty; other text must equal an option's value exactly,
        // with no stripping or case folding.
        if (text.isEmpty()) {
            return empty(mandatory);
        }
        for (Option o : options) {
            if (o.value().equals(text)) {
                return text;
            }
        }
        throw fail("armaweave.form.not_an_option");
    }

    private Object several(Object raw, boolean mandatory) {
        if (raw == null) {
            return empty(mandatory);
        }
        List<Object> given = new ArrayList<>();
        // A collection or array is taken item by item; any other value counts as a single item.
        if (raw instanceof Collection<?> items) {
            given.addAll(items);
        } else if (raw instanceof Object[] items) {
            given.addAll(List.of(items));
        } else {
            given.add(raw);
        }
        // More than twice as many items as there are options is refused outright.
        if (given.size() > options.size() * 2) {
            throw fail("armaweave.form.not_an_option");
        }
        Set<String> chosen = new LinkedHashSet<>();
        for (Object item : given) {
            if (!(item instanceof CharSequence)) {
                throw fail("armaweave.form.not_an_option");
            }
            String text = item.toString();
            // Empty strings are skipped, so a list of only empty strings counts as no answer.
            if (text.isEmpty()) {
                continue;
            }
            if (options.stream().noneMatch(o -> o.value().equals(text))) {
                throw fail("armaweave.form.not_an_option");
            }
            // A set removes repeats: given ["b", "a", "b"] with options a, b and c, chosen holds b
            // and a.
            chosen.add(text);
        }
        if (chosen.isEmpty()) {
            return empty(mandatory);
        }
        // The options in the form's order, not the order they were given in.
        List<String> ordered = new ArrayList<>();
        // Walking the options instead of the chosen set gives the form's order, so the example
        // above yields [a, b]; the list returned cannot be modified.
        for (Option o : options) {
            if (chosen.contains(o.value())) {
                ordered.add(o.value());
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Whether {@code raw}, read as this field's answer, holds the value {@code wanted}; an answer
     * the field refuses holds nothing.
     *
     * @param raw the answer
     * @param wanted the value
     * @return whether it holds
     */
    boolean holds(Object raw, String wanted) {
        try {
            return switch (kind) {
                // Compares on or off with whether wanted reads "true"; an answer that is absent or
                // "false" holds "false", so null with wanted "false" gives true.
                case SWITCH, CHECKBOX -> Boolean.TRUE.equals(bool(raw, false)) == wanted.equalsIgnoreCase("true");
                case CHECKBOXES -> {
                    Object chosen = several(raw, false);
                    // True only when wanted is one of the chosen option values; an empty or
                    // refused answer holds nothing.
                    yield chosen != null && ((List<?>) chosen).contains(wanted);
                }
                case NUMBER, SLIDER -> {
                    Object typed = numeric(raw, false);
                    // Compares numerically, so the answer "2.0" holds the wanted "2"; wanted text
                    // that BigDecimal cannot parse throws NumberFormatException, caught below as
                    // false.
                    yield typed != null && ((BigDecimal) typed).compareTo(new BigDecimal(wanted.strip())) == 0;
                }
                default -> {
                    Object typed = check(raw, false);
                    // For text and single choices, an empty answer holds only the empty wanted
                    // text; otherwise the checked value (stripped, for TEXT and URL) must equal
                    // wanted exactly.
                    yield typed != null ? typed.equals(wanted) : wanted.isEmpty();
                }
            };
        } catch (InvalidAnswer | NumberFormatException e) {
            // Any refusal, whether of the answer or of the wanted text, counts as not holding
            // instead of being passed on.
            return false;
        }
    }

    /**
     * @param v a number held as a {@code double}
     * @return its plain digits, with no trailing zeros
     */
    static String plain(double v) {
        // valueOf goes through the double's shortest text, then trailing zeros are dropped, so 5.0
        // prints "5" and 100.0 prints "100".
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    /**
     * @param d a held number
     * @return its plain digits
     */
    static String numberText(BigDecimal d) {
        // Unlike plain, this keeps whatever scale the BigDecimal has; values from number() have
        // already had trailing zeros stripped.
        return d.toPlainString();
    }

    /**
     * Whether the text has the shape of a value this field could hold.
     *
     * @param wanted the text
     * @return whether it looks like a value of this field
     */
    boolean accepts(String wanted) {
        return switch (kind) {
            // Only the shape is tested, with the same pattern as number(); range, step and decimal
            // limits are not applied here.
            case NUMBER, SLIDER -> NUMBER.matcher(wanted.strip()).matches();
            case SWITCH, CHECKBOX -> wanted.equalsIgnoreCase("true") || wanted.equalsIgnoreCase("false");
            // Choice kinds accept only an exact option value; text kinds accept any text.
            case SELECT, RADIO, CHECKBOXES -> options.stream().anyMatch(o -> o.value().equals(wanted));
            default -> true;
        };
    }
}
