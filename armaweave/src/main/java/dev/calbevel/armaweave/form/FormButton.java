/*
 * Describes a form button as an immutable value: static factories check the id and label key and
 * fix the style, and each modifier checks its own input and returns a copy with one setting
 * replaced. A dismiss button starts out letting missing required fields through and refuses a
 * confirmation question; the other styles start out blocking. The accessors expose the settings,
 * with null meaning a setting was never made. Equality and hashing compare all ten fields through
 * one shared array.
 */
package dev.calbevel.armaweave.form;

import java.util.Arrays;
import java.util.List;

/**
 * A button's declaration: its label, its style, the fields it requires, an optional
 * confirmation, an optional done text and the states gating its visibility and
 * enabling. Every modifier returns a new, immutable button.
 */
public final class FormButton {

    /** How a button reads. */
    public enum Style { PRIMARY, SECONDARY, DANGER, DISMISS }

    private final String id;
    private final String labelKey;
    private final Style style;
    /**
     * True when submission may go ahead with required fields missing. It is set from the style at
     * creation and can only be turned on afterwards.
     */
    private final boolean incompleteOk;
    private final List<String> requires;
    /**
     * confirmKey and yesKey are set only together, by confirm, so either both are null or neither
     * is.
     */
    private final String confirmKey;
    private final String yesKey;
    private final String doneKey;
    /**
     * shownWhen and disabledWhen stay null until their modifiers run; null means the button is not
     * gated by a state.
     */
    private final String shownWhen;
    private final String disabledWhen;

    /**
     * Every modifier passes all ten fields through this constructor, so adding a field means
     * updating each call and values() as well.
     */
    private FormButton(String id, String labelKey, Style style, boolean incompleteOk, List<String> requires,
                       String confirmKey, String yesKey, String doneKey, String shownWhen, String disabledWhen) {
        this.id = id;
        this.labelKey = labelKey;
        this.style = style;
        this.incompleteOk = incompleteOk;
        this.requires = requires;
        this.confirmKey = confirmKey;
        this.yesKey = yesKey;
        this.doneKey = doneKey;
        this.shownWhen = shownWhen;
        this.disabledWhen = disabledWhen;
    }

    /**
     * Validation runs before construction, so an invalid id or label key throws and no button is
     * made. The new button starts with no required names and no optional settings.
     */
    private static FormButton of(String id, String labelKey, Style style) {
        Form.checkName(id, "A button's id");
        Form.checkKey(labelKey, "Button '" + id + "' label");
        // A dismiss button has nothing to complete, so it does not ask to be blocked
        return new FormButton(id, labelKey, style, style == Style.DISMISS, List.of(), null, null, null, null, null);
    }

    /** A primary button — blocks on missing required fields by default. */
    public static FormButton primary(String id, String labelKey) {
        return of(id, labelKey, Style.PRIMARY);
    }

    /** A secondary button — blocks on missing required fields by default. */
    public static FormButton secondary(String id, String labelKey) {
        return of(id, labelKey, Style.SECONDARY);
    }

    /** A danger button — blocks on missing required fields by default. */
    public static FormButton danger(String id, String labelKey) {
        return of(id, labelKey, Style.DANGER);
    }

    /** A dismiss button — lets missing required fields through by default. */
    public static FormButton dismiss(String id, String labelKey) {
        return of(id, labelKey, Style.DISMISS);
    }

    /**
     * Names the required fields this button checks. Only the names' form is checked,
     * not whether such fields exist.
     */
    public FormButton requires(String... fields) {
        // List.of copies the arguments into an immutable list and throws on a null name. Calling
        // requires again replaces the earlier names instead of adding to them, and calling it with
        // no arguments gives an empty list.
        List<String> names = List.of(fields);
        for (String name : names) {
            Form.checkName(name, "A name in requires of button '" + id + "'");
        }
        return new FormButton(id, labelKey, style, incompleteOk, names, confirmKey, yesKey, doneKey, shownWhen, disabledWhen);
    }

    /** Lets this button through with missing required fields. */
    public FormButton allowIncomplete() {
        // No modifier sets the flag back to false, so this cannot be undone.
        return new FormButton(id, labelKey, style, true, requires, confirmKey, yesKey, doneKey, shownWhen, disabledWhen);
    }

    /** Asks a confirmation question before submitting; a dismiss button cannot ask one. */
    public FormButton confirm(String questionKey, String yesLabelKey) {
        // The style check comes before the key checks, so a dismiss button throws this message
        // even when the keys are invalid.
        if (style == Style.DISMISS) {
            throw new IllegalArgumentException("A dismiss button asks nothing");
        }
        Form.checkKey(questionKey, "Button '" + id + "' question");
        Form.checkKey(yesLabelKey, "Button '" + id + "' yes");
        return new FormButton(id, labelKey, style, incompleteOk, requires, questionKey, yesLabelKey, doneKey, shownWhen, disabledWhen);
    }

    /** Sets the translation key of the text shown after this button submits. */
    public FormButton done(String key) {
        // Calling done again replaces the earlier key.
        Form.checkKey(key, "Button '" + id + "' done text");
        return new FormButton(id, labelKey, style, incompleteOk, requires, confirmKey, yesKey, key, shownWhen, disabledWhen);
    }

    /** Shows this button only while {@code state} holds. */
    public FormButton shownWhen(String state) {
        // Checked through Form.checkState. A repeated call replaces the earlier state, and the
        // disabledWhen setting is kept.
        Form.checkState(state, "shownWhen of button '" + id + "'");
        return new FormButton(id, labelKey, style, incompleteOk, requires, confirmKey, yesKey, doneKey, state, disabledWhen);
    }

    /** Greys this button out while {@code state} holds. */
    public FormButton disabledWhen(String state) {
        Form.checkState(state, "disabledWhen of button '" + id + "'");
        return new FormButton(id, labelKey, style, incompleteOk, requires, confirmKey, yesKey, doneKey, shownWhen, state);
    }

    /** The button's identifier. */
    public String id() {
        return id;
    }

    /** The translation key of the label. */
    public String labelKey() {
        return labelKey;
    }

    /** How this button reads. */
    public Style style() {
        return style;
    }

    /** Whether this button submits with missing required fields. */
    public boolean incompleteOk() {
        return incompleteOk;
    }

    /** The field names this button requires. */
    public List<String> requires() {
        // Always a List.of result, either the empty list from the factory or the list built in
        // requires, so callers cannot modify it.
        return requires;
    }

    /** The confirmation question's key, or {@code null}. */
    public String confirmKey() {
        return confirmKey;
    }

    /** The confirmation's yes-label key, or {@code null}. */
    public String yesKey() {
        return yesKey;
    }

    /** The key of the text shown after submitting, or {@code null}. */
    public String doneKey() {
        return doneKey;
    }

    /** The state gating visibility, or {@code null}. */
    public String shownWhen() {
        return shownWhen;
    }

    /** The state gating enabling, or {@code null}. */
    public String disabledWhen() {
        return disabledWhen;
    }

    /** Whether this button asks a confirmation. */
    public boolean confirms() {
        // Testing confirmKey is enough, because confirm sets yesKey at the same time.
        return confirmKey != null;
    }

    /** Whether this is a dismiss button. */
    public boolean dismisses() {
        return style == Style.DISMISS;
    }

    /**
     * The single source for equals and hashCode, so it must list every field for the two to stay
     * consistent.
     */
    private Object[] values() {
        return new Object[]{ id, labelKey, style, incompleteOk, requires, confirmKey, yesKey, doneKey, shownWhen, disabledWhen };
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares element by element with equals, so the requires lists are
        // compared by content and nulls match nulls.
        return o == this || o instanceof FormButton b && Arrays.equals(values(), b.values());
    }

    @Override
    public int hashCode() {
        // Hashes the same array that equals compares, so equal buttons always produce equal hash
        // codes.
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        // Only the id and style are shown, so two unequal buttons can print the same text.
        return "FormButton[" + id + ", " + style + "]";
    }
}
