/*
 * Keeps one form's live data: a value cell per field, named state, per-field and form-wide errors,
 * an open confirmation and a success key. The page writes fields through edit, set and pick, each
 * normalizing the raw value by the field's kind. It calls press to check the whole form against
 * the cells and the state, and confirm or cancel to settle a question that a confirming button
 * opened. The getters the page reads rebuild the shown, disabled, picked and held maps from the
 * cells and state on every call. Handlers and cells are registered with on, onLive and cell, and
 * those calls throw for names the form's index does not know.
 */
package dev.calbevel.armaweave.form;

import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.bind.Expr;
import dev.calbevel.armaweave.bind.Pending;
import dev.calbevel.armaweave.bind.UiAction;
import dev.calbevel.armaweave.bind.Value;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The engine behind a form: it holds the field values, the state, the errors and the button handlers,
 * and exposes the actions the form's page calls.
 */
public final class FormModel {

    /**
     * One field's report: the key of what was wrong and up to two values that belong in it.
     */
    public record FieldError(String key, Object a, Object b) {}

    private final Form form;
    private final Form.Index index;
    /**
     * Named values that the readOnly, disabledWhen and showWhen rules read. A null is never
     * stored, because state(name, null) removes the key instead.
     */
    private final Map<String, Object> state = new LinkedHashMap<>();
    /**
     * One cell per field, in index order, seeded in the constructor from each input's initial
     * value. cell() may swap one in, and every read of a field goes through this map, so raw() and
     * the getters see the swapped cell.
     */
    private final Map<String, Value<Object>> cells = new LinkedHashMap<>();
    /**
     * Standing error per field. edit, value() and a passing changed() remove one entry; a passing
     * press and refuse clear them all.
     */
    private final Map<String, FieldError> errors = new LinkedHashMap<>();
    private final Map<String, Consumer<FormAnswers>> handlers = new LinkedHashMap<>();
    private final Map<String, Consumer<Object>> liveHandlers = new LinkedHashMap<>();
    /**
     * Placeholder lists keyed by paragraph or notice id, or by "h_" plus a field name for hints;
     * filled once in the constructor.
     */
    private final Map<String, List<Object>> args = new LinkedHashMap<>();

    /**
     * The general error from the last refused check; every press resets it to null.
     */
    private FieldError formError;
    /**
     * Id of the confirming button whose question is open; the empty string means no question is
     * open.
     */
    private String asking = "";
    /**
     * doneKey of the last button that ran, or empty; any press, edit, set or pick clears it.
     */
    private String done = "";

    /**
     * Builds the engine for a form, with every field at its initial value.
     */
    FormModel(Form form) {
        this.form = form;
        this.index = form.index();
        for (FormInput in : index.inputs.values()) {
            cells.put(in.name(), Value.of(in.initial()));
            // Only fields with a hint key get an "h_" entry, so getArgs has no key for fields
            // without hints.
            if (in.hintKey() != null) args.put("h_" + in.name(), in.hintArgs());
        }
        collectArgs(form.parts());
    }

    /**
     * Collects the placeholder values of paragraphs and notices recursively from the form definition.
     */
    private void collectArgs(List<FormPart> parts) {
        for (FormPart part : parts) {
            // Groups recurse, so paragraphs and notices at any depth are found. Detail, Field and
            // Buttons fall to the default case and add nothing. A repeated id overwrites the
            // earlier entry.
            switch (part) {
                case FormPart.Section s -> collectArgs(s.parts());
                case FormPart.Inline i -> collectArgs(i.parts());
                case FormPart.Collapsible c -> collectArgs(c.parts());
                case FormPart.ShowWhen w -> collectArgs(w.parts());
                case FormPart.Paragraph p -> args.put(p.id(), p.args());
                case FormPart.Notice n -> args.put(n.id(), n.args());
                default -> {
                }
            }
        }
    }

    /**
     * The definition this engine runs.
     */
    public Form form() {
        return form;
    }

    public Form getForm() {
        return form;
    }

    /**
     * Sets a state value (for {@code readOnly}, {@code disabledWhen} and {@code showWhen}); {@code null}
     * removes it.
     */
    public FormModel state(String name, Object value) {
        Form.checkName(name, "A state name");
        // Removing instead of storing null means rules see the name as absent.
        if (value == null) state.remove(name);
        else state.put(name, value);
        return this;
    }

    public FormModel state(Map<String, ?> values) {
        // Each entry goes through state(name, value), so every name is checked and null values
        // remove.
        values.forEach(this::state);
        return this;
    }

    public Object state(String name) {
        return state.get(name);
    }

    /**
     * The Java side of a button: runs with the validated answers once the form has passed for it.
     */
    public FormModel on(String buttonId, Consumer<FormAnswers> handler) {
        // Checking against the index makes a wrong id fail here rather than never running.
        // Registering the same id twice replaces the handler.
        if (index.buttons.get(buttonId) == null) {
            throw new IllegalArgumentException("The form has no button '" + buttonId + "'");
        }
        handlers.put(buttonId, handler);
        return this;
    }

    /**
     * The Java side of a live field: runs with the field's validated value whenever it changes.
     */
    public FormModel onLive(String field, Consumer<Object> handler) {
        FormInput in = index.inputs.get(field);
        if (in == null) throw new IllegalArgumentException("The form has no field '" + field + "'");
        // Only immediate fields are accepted, because changed() calls a live handler only when
        // in.immediate() holds.
        if (!in.immediate()) throw new IllegalArgumentException("Field '" + field + "' is not live");
        liveHandlers.put(field, handler);
        return this;
    }

    /**
     * Binds a field to the given cell, which from then on holds the field's value.
     */
    @SuppressWarnings("unchecked")
    public FormModel cell(String field, Value<?> cell) {
        if (index.inputs.get(field) == null) {
            throw new IllegalArgumentException("The form has no field '" + field + "'");
        }
        // The old cell is dropped, and later edits write into this one.
        cells.put(field, (Value<Object>) cell);
        return this;
    }

    /**
     * The value a field currently holds.
     */
    public Object value(String field) {
        Value<Object> cell = cells.get(field);
        if (cell == null) throw new IllegalArgumentException("The form has no field '" + field + "'");
        return cell.get();
    }

    /**
     * Sets a field's value from Java, with the same normalization the page applies on input.
     */
    public FormModel value(String field, Object raw) {
        FormInput in = index.inputs.get(field);
        if (in == null) throw new IllegalArgumentException("The form has no field '" + field + "'");
        // Unlike edit, this leaves done and asking untouched and runs no live handler.
        cells.get(field).set(normalize(in, raw));
        errors.remove(field);
        return this;
    }

    /**
     * The buttons and live fields this engine has a Java handler for.
     */
    public List<String> handled() {
        // Button ids come first, then live field names, each in registration order.
        List<String> out = new ArrayList<>(handlers.keySet());
        out.addAll(liveHandlers.keySet());
        return out;
    }

    /**
     * Whether a button has a Java handler.
     */
    public boolean handlesButton(String id) {
        return handlers.containsKey(id);
    }

    /**
     * The page this engine runs: the form's markup bound to this model and its actions.
     */
    public AppPage page() {
        // A new page object is built on every call.
        return AppPage.markup("form:" + form.titleKey(),
              FormRenderer.markup(form),
              this).withActions(new Actions().from(this));
    }

    /**
     * Shows the form's page in the given view.
     */
    public void show(View view) {
        view.show(page());
    }

    /* --------------------------------------------------------------- the actions the page calls */

    /**
     * A button was pressed: the form is checked for it; a confirming button asks first, the rest run at
     * once with the validated answers.
     */
    @UiAction public void press(String id) {
        FormButton button = index.buttons.get(id);
        if (button == null) throw new IllegalArgumentException("The form has no button '" + id + "'");
        // Reset before the check, so a stale success or general error never outlives a new press.
        formError = null;
        done = "";
        // The check sees a snapshot of every cell plus the state.
        Form.Outcome outcome = form.check(id, raw(), state);
        if (!outcome.ok()) {
            // A failed check also closes any question that was open.
            asking = "";
            refuse(outcome);
            return;
        }
        errors.clear();
        if (button.confirms()) {
            // A confirming button only records its id. The answers from this check are dropped,
            // and confirm checks again.
            asking = id;
            return;
        }
        // A plain button closes a question that another button opened.
        asking = "";
        run(button, outcome.answers());
    }

    /**
     * Runs the step the question asked: the form checks again, because the values may have changed,
     * and only then the press itself.
     */
    @UiAction public void confirm() {
        // With no open question, for example after cancel or a second confirm, nothing happens.
        if (asking.isEmpty()) return;
        String id = asking;
        // Cleared before the recheck, so a failed recheck also closes the question and the user
        // must press again.
        asking = "";
        FormButton button = index.buttons.get(id);
        Form.Outcome outcome = form.check(id, raw(), state);
        if (!outcome.ok()) {
            refuse(outcome);
            return;
        }
        // Runs with the answers from this second check, so edits made while the question was open
        // are used.
        run(button, outcome.answers());
    }

    /**
     * Backs out of the question: nothing ran.
     */
    @UiAction public void cancel() {
        asking = "";
    }

    /**
     * A field was edited on the page; it is validated on the next press.
     */
    @UiAction public void edit(String field, Object value) {
        // writable returns null while the form is read-only, so edits are ignored then; an unknown
        // field still throws.
        FormInput in = writable(field);
        if (in == null) return;
        // No validation happens here, and changed() is not called, so a live field edited this way
        // does not reach its live handler.
        cells.get(field).set(normalize(in, value));
        errors.remove(field);
        done = "";
    }

    /**
     * A toggle changed: switch and checkbox values.
     */
    @UiAction public void set(String field, Object value) {
        FormInput in = writable(field);
        if (in == null) return;
        cells.get(field).set(normalize(in, value));
        // Unlike edit, a toggle is validated at once through changed.
        changed(in);
    }

    /**
     * A choice was made: a radio option, or a checkboxes option toggled by its position.
     */
    @UiAction public void pick(String field, int position) {
        FormInput in = writable(field);
        // Picks on a read-only form or on any other kind of field are ignored without an error.
        if (in == null || (in.kind() != FormInput.Kind.RADIO && in.kind() != FormInput.Kind.CHECKBOXES)) return;
        // Positions outside the options are dropped, e.g. position 3 when there are three options.
        if (position < 0 || position >= in.options().size()) return;

        String value = in.options().get(position).value();
        // A radio field stores the chosen option's value string.
        if (in.kind() == FormInput.Kind.RADIO) cells.get(field).set(value);
        else {
            // The list is copied before toggling, so the list held in the cell is not changed in
            // place. With options a, b, c and a cell holding [a, c], picking position 2 gives [a],
            // and then picking position 1 gives [a, b].
            List<String> chosen = new ArrayList<>(chosen(in));
            if (!chosen.remove(value)) chosen.add(value);
            cells.get(field).set(chosen);
        }
        changed(in);
    }

    /* --------------------------------------------------------------------- internals */

    /**
     * The field's input, or {@code null} while the form is read-only.
     */
    private FormInput writable(String field) {
        FormInput in = index.inputs.get(field);
        if (in == null) throw new IllegalArgumentException("The form has no field '" + field + "'");
        // Read-only is recomputed from the state on every call.
        return form.readOnly(state) ? null : in;
    }

    /**
     * Validates a changed field at once and hands its value to the live handler, if the field is live.
     */
    private void changed(FormInput in) {
        done = "";
        FormAnswers answers;
        try {
            // Only this field is validated, using its current cell value.
            answers = form.validateField(in.name(), cells.get(in.name()).get());
        } catch (InvalidAnswer e) {
            // On failure the error is recorded and the live handler is skipped.
            errors.put(in.name(), error(e));
            return;
        }
        errors.remove(in.name());
        Consumer<Object> live = liveHandlers.get(in.name());
        // The handler receives the validated value from answers, not the raw cell value.
        if (in.immediate() && live != null) live.accept(answers.value(in.name()));
    }

    private void run(FormButton button, FormAnswers answers) {
        Consumer<FormAnswers> handler = handlers.get(button.id());
        // A button without a handler still sets done. If the handler throws, done is never set.
        if (handler != null) handler.accept(answers);
        done = button.doneKey() == null ? "" : button.doneKey();
    }

    /**
     * Reports a failed check: a general error for the whole form, or one error per field.
     */
    private void refuse(Form.Outcome outcome) {
        // All field errors are replaced, so errors from an earlier check never mix with this one.
        errors.clear();
        InvalidAnswer general = outcome.general();
        if (general != null) {
            // An unavailable form is not reported as a form error.
            if (!general.key().equals("armaweave.form.unavailable")) formError = error(general);
            // With a general error, no per-field errors are recorded, even if the outcome carries
            // some.
            return;
        }
        outcome.errors().forEach((field, e) -> errors.put(field, error(e)));
    }

    private static FieldError error(InvalidAnswer e) {
        List<Object> args = e.args();
        // Only the first two args are kept. Args [3, 10] give a=3 and b=10, a single arg leaves b
        // null, and a third arg is dropped.
        return new FieldError(e.key(),
              args.size() > 0 ? args.get(0) : null,
              args.size() > 1 ? args.get(1) : null);
    }

    private Map<String, Object> raw() {
        // A fresh map in cell order, so check and shown work on a snapshot.
        Map<String, Object> out = new LinkedHashMap<>();
        cells.forEach((name, c) -> out.put(name, c.get()));
        return out;
    }

    @SuppressWarnings("unchecked")
    private List<String> chosen(FormInput in) {
        Object v = cells.get(in.name()).get();
        // A cell that holds no list counts as nothing chosen, so the first pick starts from an
        // empty list.
        return v instanceof List<?> list ? (List<String>) list : List.of();
    }

    /* --------------------------------------------------------------------- the data on the page */

    private static Object normalize(FormInput in, Object value) {
        return switch (in.kind()) {
            // Any Number becomes a double, e.g. 5 becomes 5.0; anything else passes through
            // unchanged.
            case SLIDER -> value instanceof Number n ? n.doubleValue() : value;
            // A Boolean is kept as it is. The text "false", in any letter case, gives false before
            // Expr.truthy is asked; Expr.truthy decides every other value.
            case SWITCH, CHECKBOX -> value instanceof Boolean ? value
                  : value instanceof CharSequence s && s.toString().equalsIgnoreCase("false")
                  ? false
                  : Expr.truthy(value);
            // Anything that is not a list, null included, becomes a new empty list.
            case CHECKBOXES -> value instanceof List<?> ? value : new ArrayList<>();
            // A Number is turned to text from its double value through Expr.text; null becomes "",
            // and anything else uses toString.
            case NUMBER -> value instanceof Number n ? Expr.text(n.doubleValue())
                  : value == null ? "" : value.toString();
            // Null becomes the empty string; every other value uses toString.
            default -> value == null ? "" : value.toString();
        };
    }

    /**
     * The form's state: {@code readOnly}, {@code disabledWhen} and {@code showWhen} expressions run
     * against it.
     */
    public Map<String, Object> getState() {
        return Collections.unmodifiableMap(state);
    }

    /**
     * Every field's value cell.
     */
    public Map<String, Value<Object>> getValues() {
        return Collections.unmodifiableMap(cells);
    }

    /**
     * The button whose question is open, or {@code ""}.
     */
    public String getAsking() {
        return asking;
    }

    /**
     * The key of the last reported success, or {@code ""}.
     */
    public String getDone() {
        return done;
    }

    /**
     * Whether the form is read-only in the current state.
     */
    public boolean isReadOnly() {
        return form.readOnly(state);
    }

    /**
     * Whether each field's {@code showWhen} holds right now.
     */
    public Map<String, Boolean> getShown() {
        return form.shown(index, raw(), state);
    }

    /**
     * Whether each button is disabled by its {@code disabledWhen} rule in the current state.
     */
    public Map<String, Boolean> getDisabled() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (FormButton b : index.buttons.values()) {
            // A button without a disabledWhen rule is never disabled. The rule is checked against
            // the state only, not against field values.
            out.put(b.id(), b.disabledWhen() != null && Form.holds(b.disabledWhen(), state));
        }
        return out;
    }

    /**
     * The standing error of every field at once.
     */
    public Map<String, FieldError> getErrors() {
        return Collections.unmodifiableMap(errors);
    }

    public FieldError getFormError() {
        return formError;
    }

    /**
     * For each option of a radio or checkboxes field, by position, whether it is chosen.
     */
    public Map<String, List<Boolean>> getPicked() {
        Map<String, List<Boolean>> out = new LinkedHashMap<>();
        for (FormInput in : index.inputs.values()) {
            if (in.kind() != FormInput.Kind.RADIO && in.kind() != FormInput.Kind.CHECKBOXES) continue;
            Object now = cells.get(in.name()).get();
            List<Boolean> picked = new ArrayList<>();
            for (FormInput.Option o : in.options()) {
                // A list cell (checkboxes) marks the options it contains; any other cell (radio)
                // marks only the option equal to it, so a null cell marks none.
                picked.add(now instanceof List<?> list ? list.contains(o.value()) : o.value().equals(now));
            }
            out.put(in.name(), picked);
        }
        return out;
    }

    /**
     * Whether a bound field currently keeps its in-flight value, see {@link Pending}.
     */
    public Map<String, Boolean> getHeld() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        // Only Pending cells can be held; every other cell reports false.
        cells.forEach((name, cell) -> out.put(name, cell instanceof Pending<?> p && p.isHeld()));
        return out;
    }

    /**
     * Placeholder values for paragraphs, notices and hints ({@code h_} plus the field name).
     */
    public Map<String, List<Object>> getArgs() {
        return Collections.unmodifiableMap(args);
    }

    @Override
    public String toString() {
        // Based on identity, so two models of the same form print differently.
        return "form@" + System.identityHashCode(this);
    }
}
