/*
 * Handles how form controls respond to input: activation by click, arrow keys on radios, select
 * menus and collapsed selects, listbox selection and wheel scrolling, and form submission, reset
 * and validation. Input enters through activate, radioKey, menuKey, stepSelect and the list
 * methods. Each then takes one of two routes. A model-bound control fires its handler through
 * pv.bindings or writes its bound path with writeBind. A plain control is written through
 * pv.controls with writePlain and reported with controlsChanged. Worked listbox selections live in
 * each box's page-state map under keys starting with "list", and both reset paths strip those
 * keys.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.bind.Expr;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.BindWrite;
import dev.calbevel.armaweave.data.FormEntry;
import dev.calbevel.armaweave.data.FrozenCell;
import dev.calbevel.armaweave.data.FrozenMap;
import dev.calbevel.armaweave.data.HostCommand;
import dev.calbevel.armaweave.data.NavigationCommand;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.data.Snapshot;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;
import dev.calbevel.armaweave.input.KeyChords;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps no mutable state of its own: selection, focus, drafts and layers all live in the PageView
 * and InputState it is given.
 */
final class Forms {
    private final PageView pv;
    private final InputState in;

    Forms(PageView pv, InputState in) {
        this.pv = pv;
        this.in = in;
    }

    /**
     * Step a radio group with the arrow keys: the next enabled, focusable member becomes checked
     * and focused, wrapping around; disabled members and members without a box are skipped.
     * Returns whether the key was one a radio uses.
     */
    boolean radioKey(Box box, KeyChords.Action key) {
        // Left and Up step back one member, Right and Down step forward; any other key gives 0,
        // and the method reports that key as unused.
        int step = (key == KeyChords.Action.LEFT || key == KeyChords.Action.UP) ? -1
                : (key == KeyChords.Action.RIGHT || key == KeyChords.Action.DOWN) ? 1 : 0;
        // An arrow key on a disabled radio is not consumed.
        if (step == 0 || box.disabled()) return false;
        // Group order decides which member is next, so at must be the current radio's position in
        // that same list.
        List<Element> group = pv.controls.radioGroup(box.source);
        int at = group.indexOf(box.source);
        // Starting at 1 and stopping before size visits every other member exactly once and never
        // revisits the current radio.
        for (int i = 1; i < group.size(); i++) {
            // Adding size after the first modulo keeps a negative sum in range. For example, at 0,
            // step -1 and size 4 give ((-1 % 4) + 4) % 4 = 3, so the walk wraps to the last
            // member.
            Element e = group.get(((at + step * i) % group.size() + group.size())
                    % group.size());
            // A member disabled in the markup, or one with no rendered box, is skipped in the same
            // way as an unfocusable one.
            Box b = FormEntries.disabled(e) ? null : pv.boxOf(e);
            if (b == null || !b.focusable()) continue;
            // Focus moves first and is flagged as keyboard focus; only then does the new member's
            // change handler fire with true to check it.
            pv.focusing.setFocus(b.key);
            in.keyboardFocus = true;
            pv.bindings.fireInput(b, b.inst().onChange, true);
            return true;
        }
        // The key counts as used even when no other member qualifies, so it is not passed on.
        return true;
    }

    /** Activate a control at a click: checkbox toggles, button/submit, label delegation and native pickers. */
    void activate(Box hit) {
        // A disabled control or ancestor ignores the activation.
        for (Box b = hit; b != null; b = b.parent) {
            // Returning here means a click on anything inside a disabled control, such as the text
            // of a disabled button, does nothing at all.
            if (b.disabled()) return;
        }
        // A hit on a scroll part is consumed by scrolling and activates nothing.
        if (pv.scrolling.scrollPart(hit)) return;
        // Popover triggers and targets.
        for (Box b = hit; b != null; b = b.parent) {
            // The && binds tighter than ||, so an input qualifies only when a live document
            // exists. Only the nearest qualifying ancestor is offered to popovers, and the walk
            // stops there whether or not it opened anything.
            if (b.tag.equals("button") || pv.liveDoc != null && b.tag.equals("input")) {
                pv.popovers.invoke(b);
                break;
            }
        }
        // Native disclosure: the summary of the <details> toggles its open state.
        for (Box b = hit; b != null; b = b.parent) {
            if (b.isDisclosure()) {
                // The new open state is the inverse of the details box's current open attribute.
                // It is stored in that box's page state, and viewStateChanged redraws it.
                Map<String, Object> st = pv.pageState(b.parent.key);
                st.put("open", !b.parent.attrs.containsKey("open"));
                pv.viewStateChanged(b.parent.key);
                break;
            }
        }
        // The host hears of the nearest interactive ancestor before any handling. If a label below
        // redirects the activation, the recursive call reports the redirected control as well.
        for (Box b = hit; b != null; b = b.parent) {
            if (b.tag.equals("button") || b.isButtonInput() || b.isImageButton()
                    || b.isPicker() || b.tag.equals("select") || b.isCheckbox()
                    || b.inst().onClick != null) {
                pv.out(new HostCommand.Activated(
                        pv.layerStack.layerOf(b.key).id, b.key, b.tag));
                break;
            }
        }
        // Label delegation applies only when the hit is neither a control nor inside a focus
        // target. The walk tries each enclosing label outward until one holds a control, and that
        // control is activated instead.
        if (!hit.isControl() && Focusing.focusTarget(hit) == null) {
            for (Box b = hit; b != null; b = b.parent) {
                if (b.tag.equals("label")) {
                    Box control = firstControl(b);
                    // The check against hit keeps a label whose first control is the hit itself
                    // from recursing forever.
                    if (control != null && control != hit) { activate(control); return; }
                }
            }
        }
        // A picker hands off to the host with its type, sanitized current value, accept filter and
        // multiple flag; no click handler runs for it.
        if (hit.isPicker()) {
            pv.out(new HostCommand.Pick(pv.layerStack.layerOf(hit.key).id, hit.key,
                    hit.type(), pickerValue(hit), hit.attrs.getOrDefault("accept", ""),
                    hit.attrs.containsKey("multiple")));
            return;
        }
        // A listbox select is worked through listClick, so a plain activation adds nothing here.
        if (hit.tag.equals("select") && hit.isListBox()) {
            return;
        }
        // A collapsed select only opens its menu layer; the choice is applied later in menuKey
        // when Enter or Space commits a row.
        if (hit.tag.equals("select")) {
            pv.layerStack.openSelectMenu(hit);
            return;
        }
        // Checkbox and radio toggling has two routes. A plain control with DOM events, clicked by
        // the pointer rather than a synthetic activation, is dispatched as a DOM click through
        // checkboxClick, and activation ends if that reports handled. Every other case toggles
        // directly.
        if (hit.isCheckbox()) {
            DomEvents ev = pv.input.domEvents();
            boolean radio = "radio".equals(hit.type());
            // The whole toggle is skipped for a plain control when events exist and its element is
            // in.toggledEl.
            if (ev == null || !Bindings.plain(hit) || hit.source != in.toggledEl) {
                // in.activating excludes synthetic activations from the DOM click path; they fall
                // into the direct toggle below.
                if (ev != null && Bindings.plain(hit) && !in.activating) {
                    if (pv.input.checkboxClick(ev, hit,
                            pv.input.pointerDetails(in.mouseX, in.mouseY, 0))) return;
                } else if (!radio || !hit.checked()) {
                    // A checked radio stays checked, and anything else fires onChange with the
                    // inverted state. For example, a radio that is already on does not fire again
                    // when clicked.
                    pv.bindings.fireInput(hit, hit.inst().onChange, !hit.checked());
                    // Plain controls also get input and then change DOM events, in that order,
                    // after the handler.
                    if (ev != null && Bindings.plain(hit)) {
                        Element el = hit.source;
                        pv.input.fireDom(ev, "input", el, false, Map.of());
                        pv.input.fireDom(ev, "change", el, false, Map.of());
                    }
                }
            }
        }
        // Only the nearest ancestor with a click handler, or the nearest button, acts. A button
        // inside a clickable element therefore does not also fire the outer handler.
        for (Box b = hit; b != null; b = b.parent) {
            if (b.inst().onClick != null) {
                // The handler receives the box's own value entry as its argument.
                pv.bindings.fire(b, b.inst().onClick, b.values.get("value"));
                return;
            }
            if (b.tag.equals("button")) {
                // A button without a type attribute submits. For plain buttons,
                // FormEntries.buttonType reads the type from the element instead of the attribute
                // map.
                String type = b.attrs.getOrDefault("type", "submit");
                if (Bindings.plain(b)) type = FormEntries.buttonType(b.source);
                if (type.equals("submit")) {
                    submit(b, b);
                } else if (type.equals("reset")) {
                    resetForm(b);
                }
                // Any other button type ends the walk without acting.
                return;
            }
            if (b.isButtonInput() || b.isImageButton()) {
                if (b.type().equals("image")) {
                    // The click offset inside the image is rounded and clamped at zero. For
                    // example, a mouse at x 130 over a box at 100 gives 30. submitForm picks the
                    // offset up from pv, and it is cleared afterwards so a later submission does
                    // not reuse it.
                    pv.imageX = Math.max(0, Math.round(in.mouseX - PageView.absX(b)));
                    pv.imageY = Math.max(0, Math.round(in.mouseY - PageView.absY(b)));
                    submit(b, b);
                    pv.imageX = pv.imageY = 0;
                } else if (b.type().equals("submit")) {
                    submit(b, b);
                } else if (b.type().equals("reset")) {
                    resetForm(b);
                }
                return;
            }
        }
    }

    /** Whether a menu row is skipped in traversal: a disabled option or a {@code data-label} heading. */
    private static boolean passedOver(Element row) {
        return row.has("disabled") || row.has("data-label");
    }

    /**
     * Handles keys while a select menu layer is open. Each direct child of the menu root is
     * treated as an option Element. Returns false for an empty menu or for keys the menu does not
     * use.
     */
    boolean menuKey(PageView.Layer menu, KeyChords.Action key) {
        List<Node> options = menu.root.children();
        int count = options.size();
        if (count == 0) return false;
        switch (key) {
            case UP, DOWN -> {
                int at = menu.highlight;
                if (at < 0) {
                    // Without a highlight, stepping starts from the last row marked selected, so
                    // Down moves to the row after it. When nothing is selected, at stays -1 and
                    // Down lands on row 0.
                    for (int i = 0; i < count; i++) if (((Element) options.get(i)).has("selected")) at = i;
                }
                // Step in the arrow's direction, passing over disabled and heading rows.
                for (int tries = 0; tries < count; tries++) {
                    // floorMod wraps in both directions. At most count steps are tried, so a menu
                    // whose rows are all passed over cannot loop forever.
                    at = Math.floorMod(at + (key == KeyChords.Action.DOWN ? 1 : -1), count);
                    if (!passedOver((Element) options.get(at))) break;
                }
                // If every row is passed over, the key is consumed but nothing changes.
                if (passedOver((Element) options.get(at))) return true;
                // The highlight moves through attribute patches; if any change can't be patched
                // in place, the menu rebuilds.
                boolean inPlace = true;
                // Every row's data-active flag is rewritten, but names.again is asked only for
                // rows whose flag actually flipped. A single false answer turns inPlace off.
                for (int i = 0; i < count; i++) {
                    Element option = (Element) options.get(i);
                    boolean was = option.has("data-active");
                    if (i == at) option.attrs().put("data-active", ""); else option.attrs().remove("data-active");
                    if (was != (i == at)) inPlace &= pv.live.names.again(menu, option, "data-active");
                }
                menu.highlight = at;
                // markBuild forces a rebuild when patches cannot cover the change; the highlight
                // index is stored, and schedule runs, either way.
                if (!inPlace) menu.markBuild("select menu highlight");
                pv.schedule();
                return true;
            }
            case ENTER, SPACE -> {
                // The select may no longer have a box, in which case the menu just closes.
                Box select = pv.byKey.get(menu.selectKey);
                Element picked = menu.highlight < 0 ? null : (Element) options.get(menu.highlight);
                String value = picked == null || picked.has("disabled") ? null : picked.attr("data-value");
                // The menu closes before onChange fires, whether or not a value was picked. A
                // missing highlight or a disabled row yields a null value and only closes the
                // menu.
                pv.layerStack.close(menu);
                // onChange fires only when the picked data-value differs from the select's current
                // value attribute.
                if (select != null && value != null && !value.equals(select.attrs.get("value"))) {
                    pv.bindings.fireInput(select, select.inst().onChange, value);
                }
                return true;
            }
            default -> { return false; }
        }
    }

    /**
     * Step the closed select's selection by one option and fire it — a collapsed select's arrow
     * keys change the value without opening its menu, skipping disabled and hidden options.
     */
    void stepSelect(Box select, int step) {
        // Options come from the box's values map; a missing, non-list or empty options value
        // leaves the select unchanged.
        Object options = select.values.get("options");
        if (!(options instanceof List<?> list) || list.isEmpty()) return;
        // at ends as the last option whose value equals the select's value, or 0 when none match,
        // so an unmatched value steps from the first option.
        int at = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof BoxBuilder.Option option
                    && option.value().equals(select.attrs.get("value"))) at = i;
        }
        // The walk continues past disabled options and options with no visible row, where rows.row
        // returns a negative number. For example, with options A, B (disabled), C and at 0, step 1
        // skips B and stops at C. A non-Option item stops the walk.
        int next = at + step;
        ListRows rows = ListLooks.of(select).rows();
        while (next >= 0 && next < list.size() && list.get(next) instanceof BoxBuilder.Option o
                && (o.disabled() || rows.row(next) < 0)) next += step;
        // Running off either end leaves the value unchanged; there is no wrap-around.
        if (next < 0 || next >= list.size()) return;
        // If the walk stops on a non-Option item, nothing fires.
        if (list.get(next) instanceof BoxBuilder.Option chosen) {
            pv.bindings.fireInput(select, select.inst().onChange, chosen.value());
        }
    }

    /**
     * Depth-first and in child order, returns the first checkbox or radio, picker, select or
     * button beneath a box. Text boxes are skipped, and other inputs are not matched.
     */
    private static Box firstControl(Box box) {
        for (Box kid : box.kids) {
            if (kid.kind == Box.Kind.TEXT) continue;
            if (kid.isCheckbox() || kid.isPicker() || kid.tag.equals("select") || kid.tag.equals("button")) return kid;
            Box inner = firstControl(kid);
            if (inner != null) return inner;
        }
        return null;
    }

    // ===== Listbox selection state ====================================================================
    //
    // The worked selection lives in page state as a BitSet, and it wins over the markup unless a
    // single-choice bound list's value has changed since the user last worked it.

    /**
     * The selection already worked by the viewer, or {@code null} when markup is authoritative:
     * unworked, or the markup's value has changed since.
     */
    BitSet listWorked(Box box) {
        // Reads the stored state directly and answers null when none exists or it holds no BitSet.
        Map<String, Object> st = pv.pageStates.get(box.key);
        if (st == null || !(st.get("listChosen") instanceof BitSet chosen)) return null;
        // Only a single-choice list with a bind or onChange can lose its worked bits. Multiple
        // lists and unmodelled lists keep them regardless of the markup.
        boolean modelled = box.inst().bind != null || box.inst().onChange != null;
        // listApply stores listValue for single lists. Once the value attribute no longer equals
        // it, the model has set a new value and the markup wins again.
        if (!box.attrs.containsKey("multiple") && modelled
                && !Objects.equals(st.get("listValue"), box.attrs.get("value"))) return null;
        return chosen;
    }

    /**
     * Builds the current state from the worked bits or, failing those, from the markup's value.
     * Plain lists are read by fromMarkup as allowing several choices.
     */
    private ListSelection.State listState(Box b) {
        List<?> options = pv.listOptions(b);
        BitSet chosen = listWorked(b);
        if (chosen == null) {
            chosen = ListSelection.fromMarkup(options, b.attrs.containsKey("multiple") || Bindings.plain(b),
                    b.attrs.getOrDefault("value", ""));
        }
        Map<String, Object> st = pv.pageState(b.key);
        // active defaults to the first chosen row, which is -1 when nothing is chosen, and anchor
        // defaults to active.
        int active = st.get("listActive") instanceof Integer a ? a : chosen.nextSetBit(0);
        int anchor = st.get("listAnchor") instanceof Integer a ? a : active;
        return new ListSelection.State(chosen, anchor, active);
    }

    /**
     * Bit i marks option i, indexed like pv.listOptions, as unchoosable.
     */
    private BitSet listDisabled(Box b) {
        BitSet out = new BitSet();
        List<?> options = pv.listOptions(b);
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i) instanceof BoxBuilder.Option o && o.disabled()) out.set(i);
        }
        // Rows that are not choices, such as group headers, are unchoosable too.
        return ListLooks.of(b).rows().unchoosable(out);
    }

    /** The listbox's first visible row: the stored one, else the default for its selection. */
    private int listTopOf(Box b, ListSelection.State now) {
        // A negative stored top means no top is stored; the row model then derives one from the
        // chosen bits and displaySize.
        int top = pv.listTop(b);
        return top >= 0 ? top
                : ListLooks.of(b).rows().defaultTop(now.chosen(), b.displaySize());
    }

    /**
     * The option at a viewport point, or -1. In the vertical writing modes the rows run along
     * the horizontal axis, left-to-right or right-to-left.
     */
    private int listRowAt(Box b, float px, float py, int top) {
        // Converts the viewport point into content-box coordinates, picks the axis the rows run
        // along, divides by the row height and offsets by top.
        Style s = b.style;
        ListLooks.Model model = ListLooks.of(b);
        ListRows rows = model.rows();
        float row = model.rowHeight(s.lineHeight);
        float lx = px - PageView.absX(b) - b.contentLeft();
        float ly = py - PageView.absY(b) - b.contentTop();
        // wmode 0 measures downward from the content top. Modes 2 and 4 measure from the left
        // edge. Any other mode measures back from the right edge of the inner width, b.w minus
        // insetX.
        float along = s.wmode == 0 ? ly
                : s.wmode == 2 || s.wmode == 4 ? lx : b.w - b.insetX() - lx;
        if (along < 0) return -1;
        // For example, top 3, row height 20 and along 45 give floor(2.25) = 2, so row 5.
        int r = top + (int) Math.floor(along / row);
        // A row past the end of the rows, or beyond the displayed count, gives -1. Otherwise the
        // row index is translated to an option index through rows.option.
        return r < rows.size() && r < top + b.displaySize() ? rows.option(r) : -1;
    }

    /** Select an option row by a click at a viewport point. */
    void listClick(Box b, float x, float y) {
        // The click position, the multiple flag, the ctrl and shift states and the unchoosable
        // rows all go to ListSelection.click, and listApply stores the state it returns.
        ListSelection.State now = listState(b);
        int row = listRowAt(b, x, y, listTopOf(b, now));
        if (row < 0) return;
        listApply(b, now, ListSelection.click(now, row, b.attrs.containsKey("multiple"),
                in.ctrl(), in.shift(), listDisabled(b)));
    }

    /** Store a worked state, revealing the active option and changing the value on movement. */
    private void listApply(Box b, ListSelection.State was, ListSelection.State next) {
        List<?> options = pv.listOptions(b);
        Map<String, Object> st = pv.pageState(b.key);
        // Scroll so the active option is within the visible rows.
        int top = ListLooks.of(b).rows()
                .reveal(listTopOf(b, was), b.displaySize(), next.active());
        // All four keys are stored even when the chosen bits did not change, so active, anchor and
        // scroll survive rebuilds. reveal computed the new top from the top in effect before the
        // change, and every key starts with "list" so that resets remove them.
        st.put("listChosen", next.chosen());
        st.put("listAnchor", next.anchor());
        st.put("listActive", next.active());
        st.put("listTop", top);
        pv.viewStateChanged(b.key);
        // A move of the active row that leaves the chosen bits equal stops here and fires nothing.
        if (next.chosen().equals(was.chosen())) return;
        // A plain list writes selectedness onto its control and reports it with any set to true;
        // it fires no handler.
        if (Bindings.plain(b)) {
            // A plain list updates the real control's selectedness.
            pv.controls.setSelected(b.source, next.chosen());
            controlsChanged(List.of(b.source), true);
            return;
        }
        // A model-bound list fires its change handler: a list of values when multiple, else the
        // single value, which is remembered to detect later markup changes.
        List<String> values = new ArrayList<>();
        // Values are collected in option index order; a set bit whose item is not an Option
        // contributes nothing.
        for (int i = next.chosen().nextSetBit(0); i >= 0; i = next.chosen().nextSetBit(i + 1)) {
            if (options.get(i) instanceof BoxBuilder.Option o) values.add(o.value());
        }
        boolean multiple = b.attrs.containsKey("multiple");
        // For example, chosen bits {2} in a single list give option 2's value, while no bits give
        // an empty string; a multiple list always sends the whole list.
        Object value = multiple ? values : (values.isEmpty() ? "" : values.get(0));
        // This is the value listWorked compares with the value attribute, so the worked bits stay
        // authoritative until the model sets something else.
        if (!multiple) st.put("listValue", value);
        pv.bindings.fireInput(b, b.inst().onChange, value);
    }

    /**
     * A listbox's keyboard: Up/Down step between options, Left/Right step in the vertical
     * writing modes, Home/End jump to the ends. Returns whether the key was one a listbox uses.
     */
    boolean listKey(Box b, KeyChords.Action key, boolean shift) {
        // In the vertical writing modes the horizontal arrows step too; their direction depends
        // on the mode.
        byte wm = b.style.wmode;
        // step is an offset for relative moves and an index for absolute ones: Home gives index 0,
        // and End gives the last option index.
        int step;
        boolean absolute = false;
        switch (key) {
            case UP -> step = -1;
            case DOWN -> step = 1;
            // In wmode 0 the horizontal arrows give 0. In modes 2 and 4, Left steps back and Right
            // forward; other vertical modes reverse them.
            case LEFT -> step = wm == 0 ? 0 : (wm == 2 || wm == 4 ? -1 : 1);
            case RIGHT -> step = wm == 0 ? 0 : (wm == 2 || wm == 4 ? 1 : -1);
            case HOME -> { step = 0; absolute = true; }
            case END -> { step = pv.listOptions(b).size() - 1; absolute = true; }
            default -> { return false; }
        }
        // Left and Right in horizontal mode report unused. Home also has step 0 but passes because
        // it is absolute.
        if (step == 0 && !absolute) return false;
        ListSelection.State now = listState(b);
        listApply(b, now, ListSelection.move(now, step, absolute, b.attrs.containsKey("multiple"),
                shift, listDisabled(b), pv.listOptions(b).size()));
        return true;
    }

    /**
     * Wheel-scroll a listbox's visible rows without changing the selection. Returns whether the
     * wheel event was used.
     */
    boolean listWheel(Box b, float notches) {
        // Only an enabled listbox select can wheel-scroll.
        if (b == null || !b.tag.equals("select") || !b.isListBox() || b.disabled()) return false;
        int n = ListLooks.of(b).rows().size(), rows = b.displaySize();
        if (n <= rows) return false;
        int top = listTopOf(b, listState(b));
        // Each notch scrolls three rows, clamped to 0 through n minus rows. For example, 10 rows,
        // 4 displayed, top 5 and one notch give min(6, 8) = 6.
        int next = Math.max(0, Math.min(n - rows, top + Math.round(notches * 3)));
        // No movement at a limit reports the wheel as unused, so the caller can pass it on.
        if (next == top) return false;
        // Only listTop changes; chosen bits, anchor and active stay as they were.
        pv.pageState(b.key).put("listTop", next);
        pv.viewStateChanged(b.key);
        return true;
    }

    /**
     * A file picker never sends a current value; any other picker sends its text sanitized for its
     * type.
     */
    private String pickerValue(Box b) {
        return b.type().equals("file") ? "" : Pickers.sanitize(b.type(), pv.inputText(b));
    }

    /** The plain literal attribute value, or null when absent or model-derived. */
    private static String plainAttr(Box b, String name) {
        // The attribute is read from the source element, not the box's evaluated attributes.
        if (b.source == null || !b.source.has(name)) return null;
        String v = b.source.attr(name);
        // A value containing "{" counts as model-derived and is rejected, so resets only ever use
        // literal defaults.
        return v != null && !v.contains("{") ? v : null;
    }

    /**
     * Reset the form owning this control: bound controls whose value differs from the markup's
     * default fire their handler with the default, and the view state reverts: drafts, carets,
     * picked values and list states.
     */
    private void resetForm(Box from) {
        // A plain control resets through the DOM-backed path instead.
        if (Bindings.plain(from)) { resetPlain(from); return; }
        // Climbs to the enclosing form box; a control outside any form resets nothing.
        Box form = from;
        while (form != null && !form.tag.equals("form")) form = form.parent;
        if (form == null) return;
        List<Box> all = new ArrayList<>();
        PageView.controls(form, all);
        List<String> keys = new ArrayList<>();
        // Every control, bound or not, loses its draft text, caret, anchor, picked value and list
        // state. All their keys are reported once at the end.
        for (Box c : all) {
            keys.add(c.key);
            pv.fieldText.drafts.remove(c.key);
            in.carets.remove(c.key);
            in.anchors.remove(c.key);
            Map<String, Object> st = pv.pageStates.get(c.key);
            if (st != null) st.keySet().removeIf(k -> k.equals("picked") || k.startsWith("list"));
            // Only controls with bind, onChange or onInput fire, and only when enabled; onChange
            // is preferred over onInput as the handler.
            boolean modelled = c.inst().bind != null || c.inst().onChange != null || c.inst().onInput != null;
            Expr.Call call = c.inst().onChange != null ? c.inst().onChange : c.inst().onInput;
            if (!modelled || c.disabled()) continue;
            if (c.isCheckbox()) {
                // The default is a literal `checked` attribute in the markup.
                boolean def = c.source != null && c.source.has("checked") && plainAttr(c, "checked") != null;
                // A radio is never unchecked by reset; only its default-checked member fires.
                if (def != c.checked() && (!"radio".equals(c.type()) || def))
                    pv.bindings.fireInput(c, call, def);
            } else if (c.tag.equals("select")) {
                // A collapsed select defaults to its first selected option, or else to its first
                // option unless the select has a label attribute. A listbox gets no default here,
                // only its cleared list state.
                Object options = c.values.get("options");
                String def = null;
                if (options instanceof List<?> list && !c.isListBox()) {
                    for (Object item : list)
                        if (item instanceof BoxBuilder.Option o && o.selected())
                            def = def == null ? o.value() : def;
                    if (def == null && !list.isEmpty() && !c.attrs.containsKey("label")
                            && list.get(0) instanceof BoxBuilder.Option o) def = o.value();
                }
                if (def != null && !def.equals(c.attrs.get("value"))) pv.bindings.fireInput(c, call, def);
            } else if (c.isRange()) {
                // A range default must be a literal number, and unparsable text is ignored.
                String def = plainAttr(c, "value");
                if (def != null) {
                    try {
                        double d = Double.parseDouble(def.trim());
                        // The handler fires a double only when it differs from the current numeric
                        // value. A current value that reads as NaN never compares equal, so the
                        // default fires then.
                        if (d != MeterBars.number(c.values.get("value"), Float.NaN))
                            pv.bindings.fireInput(c, call, d);
                    } catch (NumberFormatException ignored) { }
                }
            } else if (!c.type().equals("file")) {
                // A textarea's default is its text content, unless that contains "{"; other inputs
                // use the literal value attribute.
                String def = c.tag.equals("textarea")
                        ? (c.source != null && !c.source.textContent().contains("{") ? c.source.textContent() : null)
                        : plainAttr(c, "value");
                // A picker without a literal default falls back to Pickers.sanitize with a null
                // value.
                if (def == null && c.isPicker()) def = Pickers.sanitize(c.type(), null);
                // An absent current value attribute is compared as an empty string.
                if (def != null && !def.equals(c.attrs.getOrDefault("value", "")))
                    pv.bindings.fireInput(c, call, def);
            }
        }
        pv.viewStateChanged(keys.toArray(new String[0]));
    }

    /**
     * Submit the form owning a plain control, with the given submitter or, when there is none,
     * the form's default button.
     */
    private void submitPlain(Box from, Box submitterBox) {
        // No owning form means no submission.
        Element form = FormEntries.owner(from.source);
        if (form == null) return;
        Element submitter = submitterBox == null ? null : submitterBox.source;
        // A null submitter means implicit submission.
        if (submitter == null) {
            // Implicit submission takes the form's default button; a disabled one blocks it.
            // Without a default button, a form with more than one blocking field submits nothing.
            Element def = FormEntries.defaultButton(form);
            // A disabled default button stops the submission rather than letting it proceed
            // without a submitter.
            if (def != null) {
                if (FormEntries.disabled(def)) return;
                submitter = def;
            } else if (FormEntries.blockingFields(form) > 1) return;
        }
        submitForm(form, submitter, pv.layerStack.layerOf(from.key), PageView.SubmitVia.USER);
    }

    /** The submission pipeline: validation, the DOM submit event, then dialog close or navigation. */
    void submitForm(Element form, Element submitter, PageView.Layer layer, PageView.SubmitVia via) {
        // The layer id is captured before any handler runs, and the submit command is addressed to
        // it.
        int layerId = layer.id;
        // Re-entry guard: a form already firing its submit isn't submitted again.
        if (!pv.firingSubmit.add(form)) return;
        FormEntries.Submission sub;
        try {
            // The submission attributes are computed before the event and computed again after it,
            // because handlers may change the form.
            sub = FormEntries.submission(form, submitter);
            // The submit() method path runs no validation and fires no event.
            if (via != PageView.SubmitVia.SUBMIT_METHOD) {
                // Validation runs before the submit event, so an invalid form never fires submit
                // unless noValidate applies.
                if (!sub.noValidate() && !validateForm(form, layer)) return;
                DomEvents ev = pv.input.domEvents();
                if (ev != null) {
                    Map<String, Object> d = new HashMap<>();
                    d.put("submitter", submitter);
                    // A canceled submit stops here; a form the handlers disconnected submits nothing.
                    if (pv.input.fireDom(ev, "submit", form, true, true, d)) return;
                    if (!pv.liveDoc.isConnected(form)) return;
                    sub = FormEntries.submission(form, submitter);
                }
            }
        } finally {
            // The finally removes the guard on every exit, including the early returns, so the
            // form can be submitted later.
            pv.firingSubmit.remove(form);
        }
        Box formBox = pv.boxOf(form);
        // Only an exact "dialog" method closes a dialog here. With a live document, the form and
        // submitter identify the dialog; otherwise the form's box does.
        if (sub.method().equals("dialog")) {
            // A dialog-method submission closes the enclosing dialog instead of navigating.
            if (pv.liveDoc != null) pv.popovers.closeDialogOf(form, submitter);
            else if (formBox != null) pv.popovers.closeDialogOf(formBox);
            return;
        }
        // Image-click coordinates are sent only for user submissions; other routes send 0, 0.
        boolean user = via == PageView.SubmitVia.USER;
        // entries fills this list with file payloads, which travel separately from the text
        // entries.
        List<Object> files = new ArrayList<>();
        List<FormEntry> entries = FormEntries.entries(form, submitter, pv.controls,
                user ? pv.imageX : 0, user ? pv.imageY : 0, files);
        // The host carries out the navigation. The command holds the form's box key (empty when
        // the form has no box), the document base, the encoding, the target and whether the page
        // has transient activation.
        pv.out(new NavigationCommand.Submit(layerId, formBox == null ? "" : formBox.key,
                sub.method(), sub.action(),
                pv.links.documentBase(layerId, form), sub.enctype(),
                sub.target(), sub.acceptCharset(),
                sub.noValidate(), entries, files, pv.hasTransientActivation()));
    }

    /**
     * Validate a plain form: every control is marked interacted, and the first invalid one is
     * focused and gets the message popup, which is also narrated.
     */
    private boolean validateForm(Element form, PageView.Layer layer) {
        // Every control is marked interacted before checking, so interaction-dependent states
        // apply to all of them, not just the invalid one.
        List<Element> controls = FormEntries.controls(form);
        for (Element c : controls) pv.controls.markInteracted(c);
        // Layers whose build reads dynamic form states refresh them before validating.
        if (layer.builder.readsDynamicFormStates()) controlsChanged(controls, false);
        // Only the first invalid control is reported, with a message built from its validity
        // flags.
        Element bad = Validity.firstInvalid(form, pv.controls);
        if (bad == null) return true;
        String message = Validity.message(bad, Validity.flags(bad, pv.controls), pv.controls);
        Box target = pv.boxOf(bad);
        if (target != null) {
            // An unfocusable invalid control still gets the popup; only the focus move is skipped.
            if (target.focusable()) pv.focusing.setFocus(target.key);
            showInvalid(target, message);
        }
        // The message is narrated even when the control has no box, and validation then reports
        // failure.
        pv.out(new HostCommand.Narrate(message));
        return false;
    }

    /**
     * The validation message popup: a temporary layer anchored to the invalid control that
     * expires after six seconds; only one is ever open.
     */
    private void showInvalid(Box target, String message) {
        // Closing any previous popup first keeps at most one open.
        closeInvalid();
        Element tip = LayerStack.el("div", "class", "av-invalid", "role", "alert");
        tip.append(new Text(message, 0));
        PageView.Layer opener = pv.layerStack.layerOf(target.key);
        // The popup gets a fresh layer id from the shared counter.
        PageView.Layer l = pv.new Layer(pv.layerIds.getAndIncrement(), Open.Kind.POPUP, false);
        // The tip is built with the opener's parsed document and sheet and inherits from the
        // opener's root box.
        l.page(opener.parsed, tip, opener.sheet);
        l.opener = opener;
        l.inheritFrom(opener.box);
        // The popup is anchored to the invalid control, and focus returns to that control.
        l.anchorKey = target.key;
        l.returnFocus = target.key;
        // INVALID_SHOWN_NANOS is the six-second lifetime, measured on System.nanoTime.
        l.expiresAt = System.nanoTime() + PageView.INVALID_SHOWN_NANOS;
        // pv.invalid is how closeInvalid finds this popup later.
        pv.invalid = l;
        pv.layers.add(l);
        pv.schedule();
    }

    /** Dismiss the constraint-validation message popup. */
    void closeInvalid() {
        // The field is cleared even when no popup was open.
        if (pv.invalid != null) pv.layerStack.close(pv.invalid);
        pv.invalid = null;
    }

    /**
     * Reset the form owning a plain control: every member control returns to its default, and
     * the view state reverts with it (drafts, carets, worked list selections).
     */
    private void resetPlain(Box from) {
        // A control outside any form resets nothing.
        Element form = FormEntries.owner(from.source);
        if (form == null) return;
        resetMembers(form);
    }

    /** Returns the form's member controls to their defaults and clears their boxes' view state. */
    private void resetMembers(Element form) {
        // pv.controls.reset returns each member to its defaults; the view state of their boxes is
        // then cleared.
        List<Element> members = FormEntries.controls(form);
        for (Element c : members) pv.controls.reset(c);
        // Elements are matched by reference rather than equals.
        Set<Element> set = Collections.newSetFromMap(
                new IdentityHashMap<>());
        set.addAll(members);
        // byKey is scanned because the match runs from each box to its source element; every
        // matching box loses its draft, caret, anchor and list state.
        for (var b : pv.byKey.values()) {
            if (!set.contains(b.source)) continue;
            pv.fieldText.drafts.remove(b.key);
            in.carets.remove(b.key);
            in.anchors.remove(b.key);
            Map<String, Object> st = pv.pageStates.get(b.key);
            if (st != null) st.keySet().removeIf(k -> k.startsWith("list"));
        }
        controlsChanged(members, true);
    }

    /**
     * The DOM {@code reset()}: fires the cancelable {@code reset} event, and unless it is
     * canceled, resets the form's member controls to their defaults.
     */
    void resetElement(Element form) {
        // Unlike resetPlain, this fires the reset event first.
        DomEvents ev = pv.input.domEvents();
        // fireDom answering true means a handler canceled the reset, so nothing changes.
        if (ev != null && pv.input.fireDom(ev, "reset", form, true, true, new HashMap<>()))
            return;
        resetMembers(form);
    }

    /** Submit the form enclosing {@code from}: plain forms submit natively, bound ones fire {@code onSubmit}. */
    void submit(Box from, Box submitter) {
        // A plain control submits natively through submitPlain, with the validation and events
        // that involves.
        if (Bindings.plain(from)) { submitPlain(from, submitter); return; }
        for (Box b = from; b != null; b = b.parent) {
            // A bound form fires onSubmit and produces no navigation of its own.
            if (b.tag.equals("form")) {
                // A dialog-method form closes its dialog.
                if ("dialog".equalsIgnoreCase(b.attrs.get("method")))
                    pv.popovers.closeDialogOf(b);
                // The nearest form handles the submission; with no enclosing form, nothing
                // happens.
                pv.bindings.fire(b, b.inst().onSubmit, null);
                return;
            }
        }
    }

    // ===== form surface ========================================================================

    private int formBits(Box box) {
        // Packs the control's dynamic form states into an int, so values taken before and after a
        // write can be compared.
        return FormStates.of(box.source, box.attrs::get, box.disabled(), pv.controls);
    }

    /**
     * Write a plain control's value, checkedness, selection or files directly. Checkedness,
     * selection and file changes always rebuild; a value write rebuilds for ranges and pickers,
     * or when it moves the control's dynamic form-state bits in a layer that reads them.
     */
    void writePlain(Box box, Object value) {
        // before is taken ahead of any write, so a value change can be judged by whether it moved
        // these bits.
        Element el = box.source;
        int before = formBits(box);
        // Text inputs are marked interacted elsewhere.
        if (!box.isTextInput()) pv.controls.markInteracted(el);
        // Only Boolean.TRUE checks the control; null or any other value unchecks it.
        if (box.isCheckbox()) pv.controls.setChecked(el, Boolean.TRUE.equals(value));
        else if (box.tag.equals("select")) pv.controls.choose(el, String.valueOf(value));
        else if (box.isPicker() && box.type().equals("file")) {
            // A value that is not a list clears the files.
            pv.controls.setFiles(el, value instanceof List<?> files ? files : List.of());
        } else {
            // Strings are written as they are; other values go through Expr.text.
            pv.controls.setValue(el, value instanceof String s ? s : Expr.text(value));
            // A plain value write rebuilds only for ranges and pickers, or when the layer reads
            // form states and the bits changed; otherwise no report is made here.
            boolean rebuild = box.isRange() || box.isPicker()
                    || (pv.layerStack.layerOf(box.key).builder.readsDynamicFormStates()
                    && formBits(box) != before);
            if (rebuild) {
                // A radio reports its whole group, since the checkedness of its siblings may
                // depend on it.
                List<Element> group = "radio".equals(box.type())
                        ? pv.controls.radioGroup(el) : List.of(el);
                controlsChanged(group, true);
            }
            // Returning here skips the unconditional report below.
            return;
        }
        // Checkbox, select and file writes always report the control, or the whole radio group for
        // a radio.
        List<Element> group = "radio".equals(box.type()) ? pv.controls.radioGroup(el) : List.of(el);
        controlsChanged(group, true);
    }

    /**
     * Report changed controls' view state; where a control's layer reads validity, its form and
     * enclosing fieldsets are reported too.
     */
    void controlsChanged(List<Element> changed, boolean any) {
        // own holds the changed controls' box keys; around holds form and fieldset keys whose
        // validity may depend on them.
        List<String> own = new ArrayList<>(changed.size());
        List<String> around = new ArrayList<>();
        for (Element c : changed) {
            Box b = pv.elements.boxOf(c);
            // Controls with no box are skipped and add nothing to either list.
            if (b == null) continue;
            own.add(b.key);
            // A layer that reads validity depends on the owning form and enclosing fieldsets.
            BoxBuilder builder = pv.layerStack.layerOf(b.key).builder;
            if (builder != null && LiveUpdates.readsValidity(builder.invalidation())) {
                Element form = FormEntries.owner(c);
                if (form != null) validityOf(form, around);
                // Every enclosing fieldset is reported, not only the nearest.
                for (Element up = c.parent(); up != null; up = up.parent()) {
                    if (up.tag().equals("fieldset")) validityOf(up, around);
                }
            }
        }
        // The controls' own keys carry the caller's any flag; the validity-dependent keys always
        // use false.
        pv.live.viewStateChanged(any, own.toArray(new String[0]));
        if (!around.isEmpty()) pv.live.viewStateChanged(false, around.toArray(new String[0]));
    }

    /** Add an element's box key to the list once. */
    private void validityOf(Element el, List<String> into) {
        Box b = pv.elements.boxOf(el);
        // Elements without a box are ignored, and the contains check keeps each key once in
        // first-seen order.
        if (b != null && !into.contains(b.key)) into.add(b.key);
    }

    /**
     * Write {@code value} to a control's bound path: local state when the head names it, else
     * the model, recording the write so its echo is recognised.
     */
    void writeBind(Box box, Object value) {
        // The binding splits into a head name and the remaining hops of the path.
        String head = box.inst().bind.head();
        List<String> rest = box.inst().bind.rest();
        PageView.Layer l = pv.layerStack.layerOf(box.key);
        // Only a single-name binding can target local state, and then only when some scope owns
        // that head.
        Map<String, Object> state = rest.isEmpty() ? box.inst.scope.stateOwning(head) : null;
        if (state != null) {
            state.put(head, value);
            // A local write notifies the pipeline and never reaches the model.
            pv.pipeline.stateChanged(state, head);
            return;
        }
        Object owner;
        String name;
        // With no snapshot, the owner is null and the write fails below.
        if (rest.isEmpty()) { // bind={msg}: the snapshot's root owns the property
            Snapshot s = l.snapshot();
            owner = s == null ? null : s.root();
            name = head;
        } else { // bind={composer.text}: resolve the owner along every hop but the last
            // For example, bind={a.b.c} looks up and unwraps a, reads hop b, and writes property
            // c; a null hop stops the walk early.
            owner = Bindings.unwrap(box.inst.scope.lookup(head));
            for (int i = 0; i < rest.size() - 1 && owner != null; i++) {
                owner = PageProps.get(owner, rest.get(i));
            }
            name = rest.get(rest.size() - 1);
        }
        // A binding with nothing to write to throws instead of dropping the value.
        if (owner == null) throw new IllegalStateException(
                "'" + box.inst().bind.text() + "' has nothing to write to");
        Object found = PageProps.cell(owner, name);
        // paths are the sites bound to this property.
        List<String> paths = l.sites.pathsOf(owner, name);
        // An empty result is replaced with a one-element list, so the change notification below
        // still fires.
        if (paths.isEmpty()) paths = List.of("");
        // A frozen cell is written by reference and recorded under "c" plus its id. The Written
        // entry holds the value, the current snapshot count and the paths.
        if (found instanceof FrozenCell cell) {
            pv.out(new BindWrite(cell.ref(), value));
            pv.written.put("c" + cell.ref().id(),
                    new PageView.Written(value, pv.loadFlow.snapshotCount, paths));
        } else if (owner instanceof FrozenMap m && m.origin() != null) {
            pv.out(new BindWrite(null, m.origin(), name, value));
            pv.written.put("o" + m.origin().id() + "." + name,
                    new PageView.Written(value, pv.loadFlow.snapshotCount, paths));
        } else throw new IllegalStateException(
                "'" + box.inst().bind.text() + "' is not a model's property");
        // The pipeline is told about the paths on the current snapshot right after the write is
        // sent.
        pv.pipeline.modelPathsChanged(l.snapshot(), paths);
    }

}
