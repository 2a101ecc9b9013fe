/*
 * Computes constraint-validation bit flags for form controls and turns them into user-facing
 * messages. flags first checks candidate, then typeFlags branches on tag and input type and calls
 * length, patternMismatch, emailOk, absoluteUrl and range. range puts the value, min, max and step
 * on one decimal scale through number, bound, stepOf and stepBase. message reads the same flags in
 * a fixed priority order, and firstInvalid and fieldsetValid apply flags to a form's controls or a
 * fieldset's descendants. Per-control state (raw value, checkedness, selection, files, dirty flag,
 * custom message) always comes from the ControlStates passed in, and the class keeps no mutable
 * state.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Form validation flags and messages for constraint validation (value missing,
 * type mismatch, pattern, length, range, step).
 */
public final class Validity {
    /**
     * Each flag is a distinct power of two, so several can be OR-ed into one int and tested with a
     * mask; a value that is too long and also misses its pattern yields 8 | 4 = 12.
     */
    public static final int VALUE_MISSING = 1, TYPE_MISMATCH = 2, PATTERN_MISMATCH = 4,
            TOO_LONG = 8, TOO_SHORT = 16, RANGE_UNDERFLOW = 32, RANGE_OVERFLOW = 64,
            STEP_MISMATCH = 128, BAD_INPUT = 256, CUSTOM_ERROR = 512;
    /**
     * Only static members; no instances are made.
     */
    private Validity() {}

    /** Input types to which the `required` attribute applies. */
    private static final java.util.Set<String> REQUIRED_TYPES = java.util.Set.of(
            "text", "search", "url", "tel", "email", "password", "date", "month",
            "week", "time", "datetime-local", "number", "checkbox", "radio", "file");
    /** Input types to which @readonly applies. */
    private static final java.util.Set<String> READONLY_TYPES = java.util.Set.of(
            "text", "search", "url", "tel", "email", "password", "date", "month",
            "week", "time", "datetime-local", "number");
    /** Types which limit the length of their value with maxlength/minlength. */
    private static final java.util.Set<String> LENGTH_TYPES = java.util.Set.of(
            "text", "search", "url", "tel", "email", "password");
    /** Types which can underflow/overflow/step-mismatch. */
    private static final java.util.Set<String> RANGE_TYPES = java.util.Set.of(
            "date", "month", "week", "time", "datetime-local", "number", "range");
    /** The valid e-mail address grammar (per-label 63 character cap). */
    private static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*");
    /** URLs must be absolute; a missing scheme is a type mismatch. */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
    /**
     * Schemes for which absoluteUrl also checks the host after the colon; any other scheme passes
     * as soon as it is present.
     */
    private static final java.util.Set<String> SPECIAL = java.util.Set.of(
            "http", "https", "ftp", "ws", "wss", "file");
    /**
     * Both are long, so products such as an epoch day times DAY are computed in long arithmetic;
     * DAY is 86,400,000 and WEEK 604,800,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000, WEEK = 7 * DAY;

    /**
     * A textarea always qualifies, an input only for a READONLY_TYPES type, and any other tag
     * never does, so candidate's readonly bar reaches only these controls.
     */
    public static boolean readonlyApplies(Element el) {
        return el.tag().equals("textarea")
                || el.tag().equals("input") && READONLY_TYPES.contains(FormEntries.type(el));
    }

    public static boolean requiredApplies(Element el) {
        return el.tag().equals("select") || el.tag().equals("textarea")
                || el.tag().equals("input") && REQUIRED_TYPES.contains(FormEntries.type(el));
    }

    /** Candidate for constraint validation: listed, enabled, not barred. */
    public static boolean candidate(Element el) {
        String tag = el.tag();
        // Only these four tags can ever be candidates.
        if (!tag.equals("input") && !tag.equals("select")
                && !tag.equals("textarea") && !tag.equals("button")) return false;
        if (FormEntries.disabled(el)) return false;
        // A datalist anywhere among the ancestors bars the control, not just a direct parent.
        for (Element p = el.parent(); p != null; p = p.parent()) if (p.tag().equals("datalist")) return false;
        // A button is a candidate only when its button type is "submit"; it never gets type flags,
        // only CUSTOM_ERROR.
        if (tag.equals("button")) return FormEntries.buttonType(el).equals("submit");
        if (tag.equals("input")) {
            String t = FormEntries.type(el);
            if (t.equals("hidden") || t.equals("reset") || t.equals("button")) return false;
        }
        // readonly bars only where it applies: readonly on a checkbox is ignored and the checkbox
        // stays a candidate.
        return !readonlyApplies(el) || !el.has("readonly");
    }

    /**
     * Validity flags of a candidate: the type-specific flags plus CUSTOM_ERROR when
     * the page set a custom validity message. Non-candidates have no flags.
     */
    public static int flags(Element el, ControlStates cs) {
        if (!candidate(el)) return 0;
        // CUSTOM_ERROR depends only on a non-empty custom message and is added on top of any type
        // flags.
        return typeFlags(el, cs) | (cs.customValidity(el).isEmpty() ? 0 : CUSTOM_ERROR);
    }

    private static int typeFlags(Element el, ControlStates cs) {
        String tag = el.tag();
        int f = 0;
        boolean required = el.has("required");
        // A select can only report VALUE_MISSING; no length, pattern or range checks apply.
        if (tag.equals("select")) {
            if (required && selectMissing(el, cs)) f |= VALUE_MISSING;
            return f;
        }
        // A textarea checks required and length on its raw value; pattern is never applied to it.
        if (tag.equals("textarea")) {
            String v = cs.rawValue(el);
            if (required && v.isEmpty()) f |= VALUE_MISSING;
            return f | length(el, v, cs);
        }
        if (!tag.equals("input")) return 0;
        String type = FormEntries.type(el);
        String raw = cs.rawValue(el);
        switch (type) {
            case "checkbox" -> { return required && !cs.checked(el) ? VALUE_MISSING : 0; }
            // The radio is missing only when neither it nor any group member is checked and at
            // least one member has required. With three unchecked radios where only the second is
            // required, each of the three reports VALUE_MISSING.
            case "radio" -> {
                if (cs.checked(el)) return 0;
                for (Element m : cs.radioGroup(el)) if (cs.checked(m)) return 0;
                for (Element m : cs.radioGroup(el)) if (m.has("required")) return VALUE_MISSING;
                return 0;
            }
            case "file" -> { return required && cs.files(el).isEmpty() ? VALUE_MISSING : 0; }
            // These types never carry type flags.
            case "submit", "image", "range", "color" -> { return 0; }
        }
        // value is the sanitized submission value; raw stays in use for the bad-input checks and
        // for length.
        String value = FormEntries.submissionValue(el, type, raw);
        if (required && value.isEmpty()) f |= VALUE_MISSING;
        if (type.equals("number") && !raw.isEmpty() && !FormEntries.validFloat(raw)) f |= BAD_INPUT;
        // For date and time types, a non-empty raw value that sanitizes to empty means the input
        // could not be read, so BAD_INPUT is set.
        if ((type.equals("date") || type.equals("month") || type.equals("week") || type.equals("time")
                || type.equals("datetime-local")) && !raw.isEmpty() && value.isEmpty()) f |= BAD_INPUT;
        // An empty value stops here, so no type, length, pattern or range check runs on it.
        if (value.isEmpty()) return f;
        if (type.equals("email") && !emailOk(el, value)) f |= TYPE_MISMATCH;
        if (type.equals("url") && !absoluteUrl(value)) f |= TYPE_MISMATCH;
        // Length counts the raw value, while the pattern is matched against the sanitized value.
        if (LENGTH_TYPES.contains(type)) {
            f |= length(el, raw, cs);
            if (patternMismatch(el.attr("pattern"), value,
                    type.equals("email") && el.has("multiple"))) f |= PATTERN_MISMATCH;
        }
        if (RANGE_TYPES.contains(type) && !type.equals("range")) f |= range(el, type, value);
        return f;
    }

    /** Required select missing iff nothing (non-placeholder) is selected. */
    private static boolean selectMissing(Element select, ControlStates cs) {
        List<Element> options = ControlStates.options(select);
        BitSet chosen = cs.selected(select);
        // Nothing selected at all always counts as missing.
        if (chosen.isEmpty()) return true;
        // The first option is a placeholder only in a single-select shown as one row, when that
        // option is a direct child of the select and has an empty value.
        boolean placeholder = !select.has("multiple")
                && ControlStates.displaySize(select.attr("size"), false) == 1
                && !options.isEmpty() && options.get(0).parent() == select
                && FormEntries.optionValue(options.get(0)).isEmpty();
        // Missing only when the placeholder is the sole selected option: for a required select
        // whose first option has value "" and is selected, this returns true; once another option
        // is selected it returns false.
        return placeholder && chosen.cardinality() == 1 && chosen.get(0);
    }

    /** Length limits bind only once the value is dirty and non-empty. */
    private static int length(Element el, String value, ControlStates cs) {
        // A value the user has not changed, or an empty one, never reports TOO_LONG or TOO_SHORT.
        if (!cs.dirtyValueFlag(el) || value.isEmpty()) return 0;
        // -1 means the attribute is absent or invalid and switches that limit off.
        int f = 0, max = nonNegative(el.attr("maxlength")), min = nonNegative(el.attr("minlength"));
        // length() counts UTF-16 code units, so a character outside the BMP counts as 2.
        if (max >= 0 && value.length() > max) f |= TOO_LONG;
        if (min >= 0 && value.length() < min) f |= TOO_SHORT;
        return f;
    }

    /** Non-negative integer (optional plus sign, up to 9 digits); else -1. */
    private static int nonNegative(String s) {
        if (s == null) return -1;
        s = s.strip();
        // " +12 " strips to "+12" and gives 12; "-1" or "12px" give -1. At most 9 digits keeps
        // parseInt below Integer.MAX_VALUE.
        if (!s.matches("\\+?\\d{1,9}")) return -1;
        return Integer.parseInt(s.replace("+", ""));
    }

    /** Email: with `multiple` the value splits on commas and each token must parse. */
    static boolean emailOk(Element el, String value) {
        if (!el.has("multiple")) return EMAIL.matcher(value).matches();
        for (String part : value.split(",", -1)) if (!EMAIL.matcher(part.strip()).matches()) return false;
        return true;
    }

    /** Url: absolute, with a scheme; special schemes also need a plausible host. */
    static boolean absoluteUrl(String v) {
        java.util.regex.Matcher m = SCHEME.matcher(v);
        // Without a leading scheme the value is rejected: "example.org" fails, while "mailto:x"
        // passes because mailto is not special.
        if (!m.find()) return false;
        // m.end() - 1 drops the colon; the scheme is lowercased so "HTTPS" is treated as special
        // too.
        String scheme = v.substring(0, m.end() - 1).toLowerCase(java.util.Locale.ROOT);
        if (!SPECIAL.contains(scheme)) return true;
        // Any run of slashes or backslashes after the colon is skipped before the authority is
        // read.
        String rest = v.substring(m.end()).replaceFirst("^[/\\\\]*", "");
        int end = 0;
        while (end < rest.length() && "/\\?#".indexOf(rest.charAt(end)) < 0) end++;
        String authority = rest.substring(0, end);
        int at = authority.lastIndexOf('@');
        String host = at >= 0 ? authority.substring(at + 1) : authority;
        // A bracketed host only has to contain a closing bracket.
        if (host.startsWith("[")) return host.contains("]");
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        if (host.isEmpty()) return scheme.equals("file");
        // A host with a space, a control character or one of these characters fails.
        for (char c : host.toCharArray())
            if (" #%/<>?@[\\]^|".indexOf(c) >= 0 || c < '!') return false;
        return true;
    }

    /** Pattern: must match the whole value (or each comma-separated token for multiple email). */
    static boolean patternMismatch(String pattern, String value, boolean each) {
        // A missing or empty pattern never reports a mismatch.
        if (pattern == null || pattern.isEmpty()) return false;
        java.util.regex.Pattern p;
        // matches() requires the whole value to match; a pattern that does not compile is treated
        // as no constraint.
        try { p = java.util.regex.Pattern.compile("(?:" + pattern + ")"); }
        catch (RuntimeException e) { return false; }
        if (!each) return !p.matcher(value).matches();
        // In per-token mode a single trimmed token that fails the pattern makes the whole value a
        // mismatch.
        for (String part : value.split(",", -1)) if (!p.matcher(part.strip()).matches()) return true;
        return false;
    }

    /**
     * A typed value on a common millisecond-ish scale: numbers map to
     * themselves, dates/times to epoch-based milliseconds, so range and step
     * arithmetic is one exact decimal comparison. Null when the value does not parse.
     */
    public static BigDecimal number(String type, String v) {
        // Null or empty input yields null, which range treats as "no value to compare".
        if (v == null || v.isEmpty()) return null;
        try {
            return switch (type) {
                case "number", "range" ->
                    FormEntries.validFloat(v) ? new BigDecimal(v) : null;
                // Dates become epoch days times DAY: "1970-01-02" gives 86,400,000.
                case "date" -> BigDecimal.valueOf(LocalDate.parse(v).toEpochDay() * DAY);
                case "month" -> {
                    String[] p = v.split("-");
                    // Months are counted from 1970-01, not in milliseconds: "1970-03" gives 2 and
                    // "2024-01" gives 648.
                    yield BigDecimal.valueOf((Long.parseLong(p[0]) - 1970) * 12L + Long.parseLong(p[1]) - 1);
                }
                case "week" -> {
                    String[] p = v.split("-W");
                    int year = Integer.parseInt(p[0]), week = Integer.parseInt(p[1]);
                    // January 4 always falls in ISO week 1, so its range gives the year's week
                    // count (52 or 53); a week beyond it yields null.
                    LocalDate first = LocalDate.of(year, 1, 4);
                    if (week < 1 || week > first.range(IsoFields.WEEK_OF_WEEK_BASED_YEAR).getMaximum())
                        yield null;
                    // "1970-W01" resolves to Monday 1969-12-29, epoch day -3, giving -3 × DAY.
                    LocalDate monday = first.with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week)
                            .with(ChronoField.DAY_OF_WEEK, 1);
                    yield BigDecimal.valueOf(monday.toEpochDay() * DAY);
                }
                case "time" -> BigDecimal.valueOf(timeMillis(v));
                case "datetime-local" -> {
                    // The date and time may be separated by 'T' or a space: "1970-01-02T00:01"
                    // gives 86,400,000 + 60,000 = 86,460,000.
                    String[] p = v.split("[T ]");
                    yield BigDecimal.valueOf(LocalDate.parse(p[0]).toEpochDay() * DAY + timeMillis(p[1]));
                }
                default -> null;
            };
        } catch (RuntimeException e) {
            // Any parse failure, such as a bad date, a bad number or a missing "-W" or ':' part,
            // yields null instead of throwing.
            return null;
        }
    }

    private static long timeMillis(String v) {
        String[] p = v.split(":");
        // "13:45" gives 13 × 3,600,000 + 45 × 60,000 = 49,500,000.
        long ms = Long.parseLong(p[0]) * 3_600_000 + Long.parseLong(p[1]) * 60_000;
        // Seconds may have a fraction: "30.5" adds 30,500 ms, and digits below a millisecond are
        // truncated.
        if (p.length > 2) ms += new BigDecimal(p[2]).movePointRight(3).longValue();
        return ms;
    }

    /** The step scale factor: the unit a step value counts, in {@link #number} units. */
    private static long scale(String type) {
        // Steps are given in days for date, weeks for week and seconds for time and
        // datetime-local. Month and number use 1 because their number values are already in months
        // or plain units.
        return switch (type) {
            case "date" -> DAY;
            case "week" -> WEEK;
            case "time", "datetime-local" -> 1000;
            default -> 1;
        };
    }

    /** The default step in scale units: 1 (60 for time inputs). */
    private static int defaultStep(String type) {
        // 60 seconds for time types, which becomes 60,000 after scaling.
        return type.equals("time") || type.equals("datetime-local") ? 60 : 1;
    }

    /** The min/max bound in its numeric scale, sanitized like the value. */
    public static BigDecimal bound(Element el, String type, String name) {
        String attr = el.attr(name);
        // An absent attribute gives null, and so does an unparseable one, so a bad min or max
        // imposes no bound; number values are only stripped while other types go through
        // Pickers.sanitize.
        return attr == null ? null
                : number(type, type.equals("number") ? attr.strip() : Pickers.sanitize(type, attr));
    }

    /**
     * Whether an input of a range-capable type is bounded: range always is,
     * the others need a parseable min or max.
     */
    public static boolean rangeLimited(Element el) {
        if (!el.tag().equals("input")) return false;
        String type = FormEntries.type(el);
        if (!RANGE_TYPES.contains(type)) return false;
        // range is always bounded; the other types need min or max to parse.
        return type.equals("range") || bound(el, type, "min") != null || bound(el, type, "max") != null;
    }

    /** Range underflow/overflow and step mismatch; a reversed time range flags both when outside it. */
    private static int range(Element el, String type, String value) {
        BigDecimal v = number(type, value);
        // A value that does not parse raises no range or step flag.
        if (v == null) return 0;
        int f = 0;
        BigDecimal min = bound(el, type, "min"), max = bound(el, type, "max");
        // A time range with min after max wraps past midnight. With min 22:00 and max 06:00, 12:00
        // is both below min and above max and gets both flags, while 23:00 gets neither.
        if (type.equals("time") && min != null && max != null && min.compareTo(max) > 0) {
            if (v.compareTo(min) < 0 && v.compareTo(max) > 0) f |= RANGE_UNDERFLOW | RANGE_OVERFLOW;
        } else {
            if (min != null && v.compareTo(min) < 0) f |= RANGE_UNDERFLOW;
            if (max != null && v.compareTo(max) > 0) f |= RANGE_OVERFLOW;
        }
        BigDecimal step = stepOf(el, type);
        if (step != null) {
            BigDecimal base = stepBase(el, type, min);
            // Step mismatch means a non-zero remainder of (value − base) by step: with min 1 and
            // step 2, value 4 leaves 1 and is flagged, while 5 leaves 0.
            if (v.subtract(base).remainder(step).signum() != 0) f |= STEP_MISMATCH;
        }
        return f;
    }

    /** The effective step in its numeric scale, or null for `step=any`. */
    public static BigDecimal stepOf(Element el, String type) {
        String s = el.attr("step");
        long scale = scale(type);
        if (s != null) {
            s = s.strip();
            // "any" in any letter case disables the step check.
            if (s.equalsIgnoreCase("any")) return null;
            // Only a valid positive step is used, scaled into number units: a date step of 7
            // becomes 7 × DAY and a time step of 0.5 becomes 500. Zero, negative or invalid steps
            // fall back to the default.
            if (FormEntries.validFloat(s) && new BigDecimal(s).signum() > 0)
                return new BigDecimal(s).multiply(BigDecimal.valueOf(scale));
        }
        return BigDecimal.valueOf(defaultStep(type) * scale);
    }

    /** The step base: min when present, else parseable value, else the default. */
    public static BigDecimal stepBase(Element el, String type, BigDecimal min) {
        // min, when it parses, always wins as the base.
        if (min != null) return min;
        // This reads the markup value attribute, not the control's current value.
        String v = el.attr("value");
        BigDecimal parsed = v == null ? null
                : number(type, type.equals("number") ? v.strip() : Pickers.sanitize(type, v));
        if (parsed != null) return parsed;
        // For week the fallback -3 × DAY is the Monday of 1970-W01 as number computes it; every
        // other type uses zero.
        return type.equals("week") ? BigDecimal.valueOf(DAY * -3) : BigDecimal.ZERO;
    }

    /**
     * The validation message for the highest-priority failing constraint
     * ("Fill in this field.", "Enter an email address…", "Use at most 64
     * characters (it has 70)."). No flags speak nothing: {@code ""}.
     */
    public static String message(Element el, int flags, ControlStates cs) {
        if (flags == 0) return "";
        // A custom message overrides every other flag.
        if ((flags & CUSTOM_ERROR) != 0) return cs.customValidity(el);
        // For select and textarea the tag itself serves as the type in the switches below.
        String type = el.tag().equals("input") ? FormEntries.type(el) : el.tag();
        // Flags are checked in this fixed order, and only the first one set chooses the message.
        if ((flags & VALUE_MISSING) != 0) return switch (type) {
            case "checkbox" -> "Tick this box to go on.";
            case "radio" -> "Pick one of these.";
            case "select" -> "Pick an option.";
            case "file" -> "Choose a file.";
            default -> "Fill in this field.";
        };
        if ((flags & BAD_INPUT) != 0)
            return type.equals("number") ? "Enter a number." : "Enter a complete date or time.";
        if ((flags & TYPE_MISMATCH) != 0)
            return type.equals("email") ? "Enter an email address, such as name@example.org."
                    : "Enter a full web address, such as https://example.org.";
        if ((flags & PATTERN_MISMATCH) != 0) {
            String title = el.attr("title");
            return title != null && !title.isBlank()
                    ? "Use the format that was asked for: " + title.strip()
                    : "Use the format that was asked for.";
        }
        // TOO_LONG is set only when maxlength parsed, so the attribute is present here; the count
        // is the raw value's length, the same length that was measured.
        if ((flags & TOO_LONG) != 0)
            return "Use at most " + el.attr("maxlength").strip() + " characters (it has "
                    + cs.rawValue(el).length() + ").";
        if ((flags & TOO_SHORT) != 0)
            return "Use at least " + el.attr("minlength").strip() + " characters (it has "
                    + cs.rawValue(el).length() + ").";
        // Both range flags together come only from the reversed time range in range.
        if ((flags & RANGE_UNDERFLOW) != 0 && (flags & RANGE_OVERFLOW) != 0)
            return "Enter a time between " + el.attr("min") + " and " + el.attr("max") + ".";
        if ((flags & RANGE_UNDERFLOW) != 0) return "Enter a value of " + el.attr("min").strip() + " or more.";
        if ((flags & RANGE_OVERFLOW) != 0) return "Enter a value of " + el.attr("max").strip() + " or less.";
        if ((flags & STEP_MISMATCH) != 0) return stepMessage(el, type, cs);
        return "This value is not valid.";
    }

    /** The stepMismatch wording: a number spells out the nearest two valid values. */
    private static String stepMessage(Element el, String type, ControlStates cs) {
        BigDecimal step = stepOf(el, type);
        if (type.equals("number") && step != null) {
            BigDecimal v = number(type, FormEntries.submissionValue(el, type, cs.rawValue(el)));
            BigDecimal base = stepBase(el, type, bound(el, type, "min"));
            if (v != null) {
                // below = floor((v − base) / step) × step + base. With min 1, step 2 and value 4,
                // floor(1.5) = 1 gives 3 and the next value is 5, so the message names 3 and 5;
                // stripTrailingZeros turns 3.00 into "3".
                BigDecimal below = v.subtract(base).divide(step, 0, RoundingMode.FLOOR).multiply(step).add(base);
                return "Enter a valid value; the nearest are "
                        + below.stripTrailingZeros().toPlainString() + " and "
                        + below.add(step).stripTrailingZeros().toPlainString() + ".";
            }
        }
        return "Enter a value that fits the step."; // temporal steps: no plain-number ruler
    }

    /** The first control of the form that has any validity flag. */
    public static Element firstInvalid(Element form, ControlStates cs) {
        // Controls are checked in the order FormEntries.controls returns them; null means every
        // control is valid.
        for (Element c : FormEntries.controls(form)) {
            if (flags(c, cs) != 0) return c;
        }
        return null;
    }

    /** Whether every listed descendant of a fieldset is valid. */
    public static boolean fieldsetValid(Element fieldset, ControlStates cs) {
        // A one-element array lets the lambda write the result. Once it is false, flags is no
        // longer called, although the walk continues.
        boolean[] ok = {true};
        FormEntries.walk(fieldset, n -> {
            // The fieldset itself is skipped; only listed descendants count.
            if (n != fieldset && ok[0] && FormEntries.isListed(n) && flags(n, cs) != 0) ok[0] = false;
        });
        return ok[0];
    }
}
