/*
 * Describes a form as a fixed tree of parts, built through the nested Builder, which numbers parts
 * from one shared counter and nests groups through callbacks. The constructor checks keys, names,
 * unique ids and every showWhen and requires reference before the form exists. Each lookup
 * rebuilds an Index by walking the tree, which records for every field, button and condition the
 * chain of ShowWhen parts enclosing it. check uses that index to decide what shows from raw values
 * and screen state, types each shown field through FormInput.check and gathers the results into an
 * Outcome, and validate throws the first reason of a failed one.
 */
package dev.calbevel.armaweave.form;

import dev.calbevel.armaweave.data.Data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * A form: a tree of parts (fields and structure), the buttons committing it, the titles it
 * renders, and the conditions that show parts of it.
 * <p>
 * {@link #model()} gives its {@link FormModel}. Nothing is drawn from here.
 */
public final class Form implements Data {

    /** A translation key. */
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_.:-]{1,200}");
    /** A field name: a letter, then letters, digits or _. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,39}");

    private final String titleKey;
    private final List<FormPart> parts;
    /**
     * A state spec, bare or with one leading "!", or null when the form is never locked.
     */
    private final String readOnlyUnless;
    private final String readOnlyNoticeKey;
    /**
     * Never null once constructed, since the constructor falls back to a default key.
     */
    private final String cancelKey;

    private Form(String titleKey, List<FormPart> parts, String readOnlyUnless, String readOnlyNoticeKey,
                 String cancelKey) {
        checkKey(titleKey, "The title");
        this.titleKey = titleKey;
        // The builder's list is copied, so later calls on the builder cannot change this form.
        this.parts = List.copyOf(parts);
        if (readOnlyUnless != null) {
            checkState(readOnlyUnless, "readOnlyUnless");
        }
        this.readOnlyUnless = readOnlyUnless;
        if (readOnlyNoticeKey != null) {
            checkKey(readOnlyNoticeKey, "The read-only notice");
        }
        this.readOnlyNoticeKey = readOnlyNoticeKey;
        // The default label is used when the builder set none, and it is checked like a custom one
        // on the next line.
        this.cancelKey = cancelKey == null ? "armaweave.form.cancel" : cancelKey;
        checkKey(this.cancelKey, "The cancel label");
        // Runs last, so any bad tree throws IllegalArgumentException before the form exists.
        verify(this.parts);
    }

    public String titleKey() {
        return titleKey;
    }

    public List<FormPart> parts() {
        return parts;
    }

    /** The state under which the form cannot be committed, or {@code null} for never. */
    public String readOnlyUnless() {
        return readOnlyUnless;
    }

    public String readOnlyNoticeKey() {
        return readOnlyNoticeKey;
    }

    /** The label of the leave-unchanged button a confirming button gets. */
    public String cancelKey() {
        return cancelKey;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all five fields, matching hashCode below; the parts compare through their own
        // equals.
        return o == this
                || o instanceof Form f && titleKey.equals(f.titleKey) && parts.equals(f.parts)
                && Objects.equals(readOnlyUnless, f.readOnlyUnless)
                && Objects.equals(readOnlyNoticeKey, f.readOnlyNoticeKey)
                && cancelKey.equals(f.cancelKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(titleKey, parts, readOnlyUnless, readOnlyNoticeKey, cancelKey);
    }

    @Override
    public String toString() {
        return "Form[" + titleKey + ", " + parts.size() + " parts]";
    }

    /** Starts a form with its translated title. */
    public static Builder titled(String titleKey) {
        // A fresh one-element counter for each form, so its first part gets id p0; nested builders
        // share this array.
        return new Builder(titleKey, true, new int[] {0});
    }

    static void checkKey(String key, String what) {
        // A null key fails as well as a mismatch: 1 to 200 characters of letters, digits and . _ :
        // -, so "armaweave.form.cancel" passes and an empty key fails.
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException(what + " must be a translation key of letters, digits and . _ : -, not '"
                    + key + "'");
        }
    }

    static void checkName(String name, String what) {
        // 1 to 40 characters: "name_2" passes, while "2name" and "_x" fail because the first
        // character must be a letter.
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException(what + " must be a letter then letters, digits or _ (40 at most)"
                    + ", not '" + name + "'");
        }
    }

    /** A state written bare, or negated with a {@code !}. */
    static void checkState(String spec, String what) {
        // Checked here because startsWith on null would throw a NullPointerException instead of
        // this message.
        if (spec == null) {
            throw new IllegalArgumentException(what + " needs a state name");
        }
        // Only one "!" is stripped: "!locked" checks "locked", while "!!locked" checks "!locked",
        // which fails the name pattern.
        checkName(spec.startsWith("!") ? spec.substring(1) : spec, what);
    }

    /** Arguments a translation key may take: texts, numbers and booleans only. */
    static List<Object> plainArgs(List<Object> args) {
        List<Object> out = new ArrayList<>();
        for (Object a : args) {
            // Only these boxed types pass, so a null element, a Character or a BigDecimal throws,
            // and List.copyOf below never meets a null.
            boolean plain = a instanceof Boolean || a instanceof Integer || a instanceof Long
                    || a instanceof Short || a instanceof Byte || a instanceof Double
                    || a instanceof Float || a instanceof String;
            if (!plain) {
                throw new IllegalArgumentException("An argument is a text, a number or a boolean, not " + a);
            }
            out.add(a);
        }
        return List.copyOf(out);
    }

    /** Whether a value counts as held. */
    public static boolean on(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            // Any zero counts as off: 0, 0L, 0.0 and -0.0 all compare equal to 0, while NaN counts
            // as held because NaN != 0 is true.
            return n.doubleValue() != 0;
        }
        if (value instanceof CharSequence s) {
            // An empty string is off, and so is an empty collection below.
            return s.length() > 0;
        }
        if (value instanceof Collection<?> c) {
            return !c.isEmpty();
        }
        // Every other non-null object counts as held, an empty Map included, since a Map is not a
        // Collection.
        return true;
    }

    /** Whether a named state, bare or negated with {@code !}, holds against the screen's state. */
    public static boolean holds(String spec, Map<String, ?> state) {
        // A state missing from the map reads as null, so "x" is false and "!x" true. With
        // {locked=0}, "!locked" gives on(0) = false, and false != true yields true.
        boolean not = spec.startsWith("!");
        return on(state.get(not ? spec.substring(1) : spec)) != not;
    }

    /** The leaves the form holds, anywhere in its tree, conditional ones included. */
    public List<FormInput> inputs() {
        // Rebuilds the index on every call and returns a fresh mutable list in tree order.
        return new ArrayList<>(index().inputs.values());
    }

    /** The buttons, anywhere in its tree, conditional ones included. */
    public List<FormButton> buttons() {
        return new ArrayList<>(index().buttons.values());
    }

    /** The leaf with a name, or {@code null}. */
    public FormInput input(String name) {
        // Field names are unique across the whole tree, which verify enforces, so the lookup finds
        // at most one field.
        return index().inputs.get(name);
    }

    /** The button with an id, or {@code null}. */
    public FormButton button(String id) {
        return index().buttons.get(id);
    }

    /** Every translation key the form renders. */
    public Set<String> keys() {
        // Keys come in order: title, notice, the tree's keys in render order, then the cancel
        // label; the set drops repeats.
        Set<String> out = new LinkedHashSet<>();
        out.add(titleKey);
        if (readOnlyNoticeKey != null) {
            out.add(readOnlyNoticeKey);
        }
        collectKeys(parts, out);
        // A confirming button brings a leave-unchanged button with this label.
        if (index().buttons.values().stream().anyMatch(FormButton::confirms)) {
            out.add(cancelKey);
        }
        return out;
    }

    /**
     * Adds the keys of every part kind recursively. Text and notice arguments and detail values
     * are not keys, so they are left out.
     */
    private static void collectKeys(List<FormPart> parts, Set<String> out) {
        for (FormPart part : parts) {
            if (part instanceof FormPart.Section s) {
                out.add(s.titleKey());
                collectKeys(s.parts(), out);
            } else if (part instanceof FormPart.Inline i) {
                collectKeys(i.parts(), out);
            } else if (part instanceof FormPart.Collapsible c) {
                out.add(c.titleKey());
                collectKeys(c.parts(), out);
            } else if (part instanceof FormPart.Paragraph p) {
                out.add(p.key());
            } else if (part instanceof FormPart.Notice n) {
                out.add(n.key());
            } else if (part instanceof FormPart.Detail d) {
                out.add(d.labelKey());
            } else if (part instanceof FormPart.Field f) {
                FormInput in = f.input();
                out.add(in.labelKey());
                if (in.placeholderKey() != null) {
                    out.add(in.placeholderKey());
                }
                if (in.hintKey() != null) {
                    out.add(in.hintKey());
                }
                for (FormInput.Option o : in.options()) {
                    out.add(o.labelKey());
                }
            } else if (part instanceof FormPart.Buttons b) {
                for (FormButton button : b.buttons()) {
                    out.add(button.labelKey());
                    if (button.confirmKey() != null) {
                        // A button with a confirm question also renders its question and its yes
                        // label.
                        out.add(button.confirmKey());
                        out.add(button.yesKey());
                    }
                    if (button.doneKey() != null) {
                        out.add(button.doneKey());
                    }
                }
            } else if (part instanceof FormPart.ShowWhen w) {
                collectKeys(w.parts(), out);
            }
        }
    }

    /** The state names the form tests, the ones a screen must provide. */
    public Set<String> stateNames() {
        // Only readOnlyUnless and the buttons' shownWhen and disabledWhen read screen state;
        // showWhen parts read field values, so they add nothing here.
        Set<String> out = new LinkedHashSet<>();
        if (readOnlyUnless != null) {
            // Names are stored without "!", so "locked" and "!locked" give one entry.
            out.add(bare(readOnlyUnless));
        }
        for (FormButton b : index().buttons.values()) {
            if (b.shownWhen() != null) {
                out.add(bare(b.shownWhen()));
            }
            if (b.disabledWhen() != null) {
                out.add(bare(b.disabledWhen()));
            }
        }
        return out;
    }

    private static String bare(String spec) {
        return spec.startsWith("!") ? spec.substring(1) : spec;
    }

    /** The fields, buttons and conditions of the tree, found by name or id. */
    static final class Index {

        final Map<String, FormInput> inputs = new LinkedHashMap<>();
        final Map<String, FormButton> buttons = new LinkedHashMap<>();
        /** The conditions enclosing each field and button, outermost first. */
        final Map<String, List<FormPart.ShowWhen>> inputGuards = new HashMap<>();
        final Map<String, List<FormPart.ShowWhen>> buttonGuards = new HashMap<>();
        /** The conditions themselves, and the conditions enclosing each one. */
        final Map<String, FormPart.ShowWhen> conditions = new LinkedHashMap<>();
        /**
         * A condition's own list holds only the conditions around it, never itself.
         */
        final Map<String, List<FormPart.ShowWhen>> conditionGuards = new HashMap<>();
    }

    Index index() {
        // The tree is walked again on every call; callers needing several lookups for one click
        // pass this one index along.
        Index ix = new Index();
        walk(parts, List.of(), ix);
        return ix;
    }

    /**
     * Section, Inline and Collapsible pass the guards through unchanged, so only ShowWhen parts
     * affect what shows; a folded collapsible hides nothing here.
     */
    private static void walk(List<FormPart> parts, List<FormPart.ShowWhen> guards, Index ix) {
        for (FormPart part : parts) {
            if (part instanceof FormPart.Section s) {
                walk(s.parts(), guards, ix);
            } else if (part instanceof FormPart.Inline i) {
                walk(i.parts(), guards, ix);
            } else if (part instanceof FormPart.Collapsible c) {
                walk(c.parts(), guards, ix);
            } else if (part instanceof FormPart.Field f) {
                ix.inputs.put(f.input().name(), f.input());
                ix.inputGuards.put(f.input().name(), guards);
            } else if (part instanceof FormPart.Buttons b) {
                for (FormButton button : b.buttons()) {
                    ix.buttons.put(button.id(), button);
                    ix.buttonGuards.put(button.id(), guards);
                }
            } else if (part instanceof FormPart.ShowWhen w) {
                ix.conditions.put(w.id(), w);
                ix.conditionGuards.put(w.id(), guards);
                // The list is copied before the condition is added, so lists already stored for
                // outer parts stay as they were. With p1 inside p0, fields under p1 get [p0, p1]
                // and p1 itself gets [p0].
                List<FormPart.ShowWhen> inner = new ArrayList<>(guards);
                inner.add(w);
                walk(w.parts(), List.copyOf(inner), ix);
            }
        }
    }

    private static void verify(List<FormPart> parts) {
        int[] count = {0};
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        // Runs before the walk, because walk's puts would silently overwrite a duplicate name or
        // id.
        check(parts, 1, count, ids, names);
        Index ix = new Index();
        walk(parts, List.of(), ix);
        // A condition may read any field in the form, including one under another condition or one
        // that stands after it in the tree.
        for (FormPart.ShowWhen w : ix.conditions.values()) {
            FormInput field = ix.inputs.get(w.field());
            if (field == null) {
                throw new IllegalArgumentException("showWhen names '" + w.field()
                        + "', which is not a field of the form");
            }
            // A value the field can never hold would hide its part for good.
            if (!field.accepts(w.value())) {
                throw new IllegalArgumentException("showWhen waits for '" + w.value() + "' in '" + w.field()
                        + "', which it can never hold");
            }
        }
        for (FormButton b : ix.buttons.values()) {
            // Every name a button requires must be a field somewhere in the tree.
            for (String name : b.requires()) {
                if (!ix.inputs.containsKey(name)) {
                    throw new IllegalArgumentException("Button '" + b.id() + "' requires '" + name
                            + "', which is not a field of the form");
                }
            }
        }
        // No field may be shown by a condition that reads, through other conditions, the field itself.
        for (String name : ix.inputs.keySet()) {
            Set<String> seen = new HashSet<>();
            // Each field starts its own search with an empty seen set.
            if (dependsOn(ix, name, name, seen, true)) {
                throw new IllegalArgumentException("Field '" + name + "' is shown by a condition that depends on itself");
            }
        }
    }

    /** Whether a field's showing reaches, through the fields it waits on, the target field. */
    private static boolean dependsOn(Index ix, String field, String target, Set<String> seen, boolean first) {
        // The first call skips the target test, since it starts at the target; a field under a
        // showWhen that reads that same field returns true on the next call.
        if (!first && field.equals(target)) {
            return true;
        }
        // A field already visited ends that branch, so a cycle between two other fields such as b
        // and c stops with false.
        if (!seen.add(field)) {
            return false;
        }
        // Fields with no enclosing conditions have no entry and read as an empty list.
        for (FormPart.ShowWhen w : ix.inputGuards.getOrDefault(field, List.of())) {
            if (dependsOn(ix, w.field(), target, seen, false)) {
                return true;
            }
        }
        return false;
    }

    private static void check(List<FormPart> parts, int depth, int[] count, Set<String> ids, Set<String> names) {
        for (FormPart part : parts) {
            // Ids must be present and unique across the whole tree, nested parts included; the
            // builder's shared counter keeps them so.
            if (part.id() == null || !ids.add(part.id())) {
                throw new IllegalArgumentException("Two parts share the id '" + part.id() + "'");
            }
            if (part instanceof FormPart.Section s) {
                checkKey(s.titleKey(), "A section title");
                check(s.parts(), depth + 1, count, ids, names);
            } else if (part instanceof FormPart.Inline i) {
                check(i.parts(), depth + 1, count, ids, names);
            } else if (part instanceof FormPart.Collapsible c) {
                checkKey(c.titleKey(), "A collapsible title");
                check(c.parts(), depth + 1, count, ids, names);
            } else if (part instanceof FormPart.Paragraph p) {
                checkKey(p.key(), "A text");
            } else if (part instanceof FormPart.Notice n) {
                checkKey(n.key(), "A notice");
            } else if (part instanceof FormPart.Detail d) {
                checkKey(d.labelKey(), "A detail label");
                if (d.value() == null) {
                    throw new IllegalArgumentException("A detail's value is a text");
                }
            } else if (part instanceof FormPart.Field f) {
                f.input().complete();
                // Field names and button ids share one set, so a button may not take a field's
                // name.
                if (!names.add(f.input().name())) {
                    throw new IllegalArgumentException("Two fields or buttons are called '" + f.input().name() + "'");
                }
            } else if (part instanceof FormPart.Buttons b) {
                // A row given no buttons at all is rejected here, when the form is built.
                if (b.buttons().isEmpty()) {
                    throw new IllegalArgumentException("A row of buttons needs a button");
                }
                for (FormButton button : b.buttons()) {
                    // Button ids and field names share one namespace.
                    if (!names.add(button.id())) {
                        throw new IllegalArgumentException(
                                "Two fields or buttons are called '" + button.id() + "'");
                    }
                }
            } else if (part instanceof FormPart.ShowWhen w) {
                // Only the shape of the name is checked here; verify checks that the field exists
                // once the whole tree is indexed.
                checkName(w.field(), "A showWhen field");
                if (w.value() == null) {
                    throw new IllegalArgumentException("A showWhen value is a text");
                }
                check(w.parts(), depth + 1, count, ids, names);
            }
        }
    }

    /** Whether every showWhen around a field opens it, given the screen's current values. */
    boolean fieldShown(Index ix, String name, Map<String, ?> raw) {
        // A field with no enclosing conditions is always shown.
        return guardsHold(ix, ix.inputGuards.getOrDefault(name, List.of()), raw);
    }

    /** Whether every one of a group of conditions opens. */
    private boolean guardsHold(Index ix, List<FormPart.ShowWhen> guards, Map<String, ?> raw) {
        // An empty list holds, and the loop stops at the first closed condition.
        for (FormPart.ShowWhen w : guards) {
            if (!ownHolds(ix, w, raw)) {
                return false;
            }
        }
        return true;
    }

    /** Which conditions hold and which buttons show, keyed by id. */
    public Map<String, Boolean> shown(Map<String, ?> raw, Map<String, ?> state) {
        // Keys are part ids for conditions and button ids for buttons; only the buttons read the
        // state map.
        return shown(index(), raw, state);
    }

    Map<String, Boolean> shown(Index ix, Map<String, ?> raw, Map<String, ?> state) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (FormPart.ShowWhen w : ix.conditions.values()) {
            out.put(w.id(), shownCondition(ix, w, raw));
        }
        for (FormButton b : ix.buttons.values()) {
            out.put(b.id(), buttonShown(ix, b, raw, state));
        }
        return out;
    }

    private boolean shownCondition(Index ix, FormPart.ShowWhen w, Map<String, ?> raw) {
        // A condition is open only when every condition around it is open and its own test holds.
        return guardsHold(ix, ix.conditionGuards.getOrDefault(w.id(), List.of()), raw) && ownHolds(ix, w, raw);
    }

    /** Whether a condition's own value holds, and whether the field it reads is itself showing. */
    private boolean ownHolds(Index ix, FormPart.ShowWhen w, Map<String, ?> raw) {
        // verify guarantees the field exists, so field is never null here.
        FormInput field = ix.inputs.get(w.field());
        // A key that is present wins even when its value is null; only an absent key falls back to
        // the field's initial value.
        Object value = raw.containsKey(field.name()) ? raw.get(field.name()) : field.initial();
        // The field read must itself be showing, which recurses through its own guards; verify's
        // cycle check keeps this recursion finite.
        return fieldShown(ix, field.name(), raw) && field.holds(value, w.value());
    }

    private boolean buttonShown(Index ix, FormButton b, Map<String, ?> raw, Map<String, ?> state) {
        // shownWhen reads screen state while the guards read field values; disabledWhen is left to
        // check, since a disabled button still shows.
        return (b.shownWhen() == null || holds(b.shownWhen(), state))
                && guardsHold(ix, ix.buttonGuards.getOrDefault(b.id(), List.of()), raw);
    }

    /** Whether the screen must lock the form and show the notice. */
    public boolean readOnly(Map<String, ?> state) {
        // With readOnlyUnless "editor" and state {editor=true}, holds is true, so the form is not
        // locked; a missing "editor" key locks it.
        return readOnlyUnless != null && !holds(readOnlyUnless, state);
    }

    /**
     * The verdict on a click: {@code answers} when the form is committable, {@code errors} the
     * reasons it is not, field by field, and {@code general} a reason that names no field.
     *
     * @param answers the checked answers, or {@code null} when the click rejects them
     * @param errors the rejections, keyed by field name
     * @param general the one rejection that names no field, or {@code null}
     */
    public record Outcome(FormAnswers answers, Map<String, InvalidAnswer> errors, InvalidAnswer general) {

        /** Whether the form commits its answers. */
        public boolean ok() {
            // A failed click always has null answers, and a dismissing click still has answers,
            // only empty.
            return answers != null;
        }

        /** The first reason to show when only one can be, or {@code null}. */
        public InvalidAnswer first() {
            if (general != null) {
                return general;
            }
            // The first error follows field tree order, since check fills a linked map.
            return errors.isEmpty() ? null : errors.values().iterator().next();
        }
    }

    /**
     * Checks a click the way the screen does, without committing to anything.
     *
     * @param state the screen's current state, or {@code null} to skip checking whether the
     *              button is available
     */
    public Outcome check(String buttonId, Map<String, ?> raw, Map<String, ?> state) {
        // Order matters: an unknown button, then stray keys, then availability are each reported
        // alone, before any field is checked.
        Index ix = index();
        FormButton button = ix.buttons.get(buttonId);
        if (button == null) {
            // String.valueOf writes a null id as the text "null" instead of throwing.
            return fault(new InvalidAnswer(null, "armaweave.form.unknown_button", String.valueOf(buttonId)));
        }
        // Every raw key must name a field, even a hidden one; the values of hidden fields are then
        // ignored below.
        for (String name : raw.keySet()) {
            if (!ix.inputs.containsKey(name)) {
                return fault(new InvalidAnswer(null, "armaweave.form.unexpected_field", String.valueOf(name)));
            }
        }
        // A button hidden or disabled on the screen does not take the click.
        if (state != null) {
            boolean available = buttonShown(ix, button, raw, state)
                    && (button.disabledWhen() == null || !holds(button.disabledWhen(), state));
            if (!available) {
                return fault(new InvalidAnswer(null, "armaweave.form.unavailable"));
            }
        }
        // Kinds cover every field, shown or hidden, answered or not.
        Map<String, FormInput.Kind> kinds = new LinkedHashMap<>();
        for (FormInput in : ix.inputs.values()) {
            kinds.put(in.name(), in.kind());
        }
        // A dismissing button commits nothing and skips every field check, mandatory ones too.
        if (button.dismisses()) {
            return new Outcome(new FormAnswers(buttonId, kinds, Map.of()), Map.of(), null);
        }
        Set<String> mandatory = mandatory(ix, button);
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, InvalidAnswer> errors = new LinkedHashMap<>();
        for (FormInput in : ix.inputs.values()) {
            // A hidden field is neither checked nor answered, so a mandatory field under a closed
            // showWhen never blocks the click.
            if (!fieldShown(ix, in.name(), raw)) {
                continue;
            }
            try {
                // A field absent from raw reaches check as null.
                Object typed = in.check(raw.get(in.name()), mandatory.contains(in.name()));
                // A null result leaves the field out of the answers.
                if (typed != null) {
                    values.put(in.name(), typed);
                }
            } catch (InvalidAnswer e) {
                errors.put(in.name(), e);
            }
        }
        if (!errors.isEmpty()) {
            return new Outcome(null, errors, null);
        }
        return new Outcome(new FormAnswers(buttonId, kinds, values), Map.of(), null);
    }

    private static Outcome fault(InvalidAnswer general) {
        return new Outcome(null, Map.of(), general);
    }

    /** The fields a button needs filled: its own list, none, or every needed field. */
    private static Set<String> mandatory(Index ix, FormButton button) {
        // An explicit requires list wins even when incompleteOk is set. A button requiring
        // ["email"] needs only that field; otherwise incompleteOk needs none, and else every field
        // marked needed.
        if (!button.requires().isEmpty()) {
            return Set.copyOf(button.requires());
        }
        if (button.incompleteOk()) {
            return Set.of();
        }
        Set<String> out = new HashSet<>();
        for (FormInput in : ix.inputs.values()) {
            if (in.needed()) {
                out.add(in.name());
            }
        }
        return out;
    }

    /** Checks a click and returns what the form answers, or throws the first reason of the rest. */
    public FormAnswers validate(String buttonId, Map<String, ?> raw) {
        // Without a state the button's availability is never tested.
        return validate(buttonId, raw, null);
    }

    public FormAnswers validate(String buttonId, Map<String, ?> raw, Map<String, ?> state) {
        Outcome outcome = check(buttonId, raw, state);
        // A failed outcome always carries a general reason or at least one field error, so first()
        // names one.
        if (!outcome.ok()) {
            throw outcome.first();
        }
        return outcome.answers();
    }

    /**
     * Checks the one field an immediate input committed.
     *
     * @throws InvalidAnswer when no field has that name or it is not immediate
     */
    public FormAnswers validateLive(String field, Object raw) {
        Index ix = index();
        FormInput in = ix.inputs.get(field);
        // A field that is not immediate is rejected with the same key as an unknown name.
        if (in == null || !in.immediate()) {
            throw new InvalidAnswer(null, "armaweave.form.unexpected_field", String.valueOf(field));
        }
        // Visibility, read-only and the other fields are not considered.
        return alone(ix, in, raw);
    }

    /**
     * Checks a field on its own, whatever it is, without the rest of the form.
     *
     * @throws InvalidAnswer when no field carries that name
     */
    public FormAnswers validateField(String field, Object raw) {
        Index ix = index();
        FormInput in = ix.inputs.get(field);
        // Unlike validateLive, any field qualifies, immediate or not.
        if (in == null) {
            throw new InvalidAnswer(null, "armaweave.form.unexpected_field", String.valueOf(field));
        }
        return alone(ix, in, raw);
    }

    /** One input, answered on its own, with the kind of every field. */
    private static FormAnswers alone(Index ix, FormInput in, Object raw) {
        // Whether the value is mandatory comes from needed(), since no button is involved; an
        // InvalidAnswer from check reaches the caller.
        Object typed = in.check(raw, in.needed());
        Map<String, FormInput.Kind> kinds = new LinkedHashMap<>();
        for (FormInput each : ix.inputs.values()) {
            kinds.put(each.name(), each.kind());
        }
        Map<String, Object> values = new LinkedHashMap<>();
        if (typed != null) {
            values.put(in.name(), typed);
        }
        // The field's own name stands where check passes a button id.
        return new FormAnswers(in.name(), kinds, values);
    }

    /** Builds a form: the parts in render order, groups nested through callbacks. */
    public static final class Builder {

        private final String titleKey;
        /**
         * Only the outermost builder is top; nested builders share its title and counter but may
         * not build or set form-wide settings.
         */
        private final boolean top;
        /** One counter shared by every nested builder, so part ids are unique across the tree. */
        private final int[] ids;
        /**
         * Nested builders' lists become the contents of their group parts.
         */
        private final List<FormPart> parts = new ArrayList<>();
        private String readOnlyUnless;
        private String readOnlyNoticeKey;
        private String cancelKey;

        private Builder(String titleKey, boolean top, int[] ids) {
            this.titleKey = titleKey;
            this.top = top;
            this.ids = ids;
        }

        private String id() {
            // Post-increment: the first call returns "p0" and leaves the counter at 1.
            return "p" + ids[0]++;
        }

        private List<FormPart> group(Consumer<Builder> body) {
            // The inner builder fills its own list, and that list becomes the group's parts.
            Builder inner = new Builder(titleKey, false, ids);
            body.accept(inner);
            return inner.parts;
        }

        private void top(String what) {
            if (!top) {
                // Calling readOnlyUnless, cancelKey or build inside a group body throws, so form
                // settings exist only once.
                throw new IllegalStateException(what + " belongs to the form, not to a group inside it");
            }
        }

        /** Unchangeable unless the named state holds, with no notice. */
        public Builder readOnlyUnless(String state) {
            // Clears any notice set before.
            return readOnlyUnless(state, null);
        }

        /** Unchangeable unless the named state holds, with a notice saying so. */
        public Builder readOnlyUnless(String state, String noticeKey) {
            // Nothing is validated here; a bad state or notice key throws when build runs the
            // constructor.
            top("readOnlyUnless");
            this.readOnlyUnless = state;
            this.readOnlyNoticeKey = noticeKey;
            return this;
        }

        /** The label of a confirming button's leave-unchanged answer, for the whole form. */
        public Builder cancelKey(String key) {
            top("cancelKey");
            this.cancelKey = key;
            return this;
        }

        /** A titled section and what stands under it. */
        public Builder section(String titleKey, Consumer<Builder> body) {
            // The id is drawn before the body runs, so a group numbers lower than everything
            // inside it: a first section gets p0 and its first child p1.
            String id = id();
            parts.add(new FormPart.Section(id, titleKey, group(body)));
            return this;
        }

        /** Parts laid out in one row, in the order given. */
        public Builder inline(Consumer<Builder> body) {
            String id = id();
            parts.add(new FormPart.Inline(id, group(body)));
            return this;
        }

        /** A collapsible section, open or folded at first, and what stands under it. */
        public Builder collapsible(String titleKey, boolean open, Consumer<Builder> body) {
            String id = id();
            // The open flag is only stored; walk ignores it, so folded parts are still checked and
            // answered.
            parts.add(new FormPart.Collapsible(id, titleKey, open, group(body)));
            return this;
        }

        /** Parts shown only while a field holds a value. */
        public Builder showWhen(String field, String value, Consumer<Builder> body) {
            String id = id();
            // Field and value are only stored; a bad name, missing field or impossible value
            // throws at build.
            parts.add(new FormPart.ShowWhen(id, field, value, group(body)));
            return this;
        }

        public Builder text(String key, Object... args) {
            // List.of rejects nulls, so a null argument throws a NullPointerException here.
            parts.add(new FormPart.Paragraph(id(), key, List.of(args)));
            return this;
        }

        public Builder notice(Severity severity, String key, Object... args) {
            parts.add(new FormPart.Notice(id(), severity, key, List.of(args)));
            return this;
        }

        public Builder detail(String labelKey, String value) {
            // A null value is only rejected when the form is built.
            parts.add(new FormPart.Detail(id(), labelKey, value));
            return this;
        }

        public Builder input(FormInput input) {
            parts.add(new FormPart.Field(id(), input));
            return this;
        }

        public Builder buttons(ButtonLayout layout, FormButton... buttons) {
            // An empty row is accepted here but throws at build.
            parts.add(new FormPart.Buttons(id(), layout, List.of(buttons)));
            return this;
        }

        public Form build() {
            // Each build copies the parts, so further calls on this builder leave a built form as
            // it is, while new parts keep numbering from the shared counter.
            top("build");
            return new Form(titleKey, parts, readOnlyUnless, readOnlyNoticeKey, cancelKey);
        }
    }

    /** The model of this form. */
    public FormModel model() {
        // A new model is made on each call.
        return new FormModel(this);
    }
}
