/*
 * Implements document.execCommand and its query methods by routing each command to the editing
 * paths the focused box already uses. Text inputs go through the input handler and editing hosts
 * through the editor, while delete and line commands become synthesized key presses. Support is a
 * fixed set of lowercase names, and enablement depends on focus and undo history. The editor's
 * exec flag is set only while a command runs.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.input.KeyChords;

import java.util.Locale;
import java.util.Set;

/** `document.execCommand`: each supported command maps onto the same primitives the native
 *  input handlers use. */
final class ExecCommands {
    private final PageView pv;

    ExecCommands(PageView pv) {
        this.pv = pv;
    }

    /**
     * Names are matched case-insensitively by lowercasing with Locale.ROOT before the lookup.
     */
    private static final Set<String> COMMANDS = Set.of(
            "inserttext", "delete", "forwarddelete", "insertparagraph", "insertlinebreak",
            "selectall", "undo", "redo");

    boolean queryCommandSupported(String name) {
        // Each entry point checks the actor. The check repeats when execCommand calls
        // queryCommandEnabled, which in turn calls this method.
        pv.actor.check("PageView.queryCommandSupported");
        return name != null && COMMANDS.contains(name.toLowerCase(Locale.ROOT));
    }

    boolean queryCommandEnabled(String name) {
        pv.actor.check("PageView.queryCommandEnabled");
        if (!queryCommandSupported(name)) {
            return false;
        }
        Box box = pv.focused();
        boolean field = box != null && box.isTextInput();
        // An editing host counts only while a live document exists.
        boolean host = box != null && box.isEditingHost() && pv.liveDoc != null;
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "undo" -> pv.ed.history.peekUndo() != null;
            case "redo" -> pv.ed.history.peekRedo() != null;
            case "selectall" -> true;
            // Line-breaking commands need an editing host or a textarea; other text inputs are
            // refused.
            case "insertparagraph", "insertlinebreak" ->
                    host || (field && box.tag.equals("textarea"));
            // inserttext, delete and forwarddelete need either a focused text input or an editing
            // host.
            default -> field || host;
        };
    }

    boolean execCommand(String name, String value) {
        pv.actor.check("PageView.execCommand");
        if (!queryCommandEnabled(name)) {
            return false;
        }
        String n = name.toLowerCase(Locale.ROOT);
        Box box = pv.focused();
        // exec is cleared in finally, so a command that throws cannot leave it set.
        pv.ed.exec = true;
        try {
            switch (n) {
                case "undo" -> pv.ed.historyStep(false, false);
                case "redo" -> pv.ed.historyStep(true, false);
                // Tries the text input's A-key path first, then the host's editKey. The whole page
                // is selected when nothing is focused, the box is not a host, or editKey returns
                // false.
                case "selectall" -> {
                    if (box != null && box.isTextInput()) {
                        pv.input.keyPressed(KeyChords.Action.A, false, true);
                    } else if (box == null || !box.isEditingHost()
                            || !pv.ed.editKey(KeyChords.Action.A, false, true)) {
                        pv.selectAll();
                    }
                }
                case "inserttext" -> {
                    // box is non-null here because queryCommandEnabled returned true, and for
                    // inserttext that requires a field or a host. A null value inserts an empty
                    // string.
                    if (box.isTextInput()) {
                        pv.input.fieldInsert(box, value == null ? "" : value, "insertText");
                    } else {
                        pv.ed.editInsert(value == null ? "" : value);
                    }
                }
                case "delete" -> pv.input.keyPressed(KeyChords.Action.BACKSPACE, false, false);
                case "forwarddelete" -> pv.input.keyPressed(KeyChords.Action.DELETE, false, false);
                // insertparagraph and insertlinebreak both press Enter, the latter with shift
                default -> pv.input.keyPressed(KeyChords.Action.ENTER,
                        n.equals("insertlinebreak"), false);
            }
            // Returns true once the command is dispatched, whatever it changed.
            return true;
        } finally {
            pv.ed.exec = false;
        }
    }
}
