/*
 * Decides which edit commands the focused box allows and carries them out. run checks the same
 * enablement that state reports, so a disabled command is a no-op. Cut and copy replay their key
 * chords through the input path. Paste and delete act on the field draft or the DOM selection, and
 * undo and redo step the shared edit history.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.embed.EditCommand;
import dev.calbevel.armaweave.embed.HitTestResult;
import dev.calbevel.armaweave.input.KeyChords;

/// Edit commands for the focused element: the enablement state and the
/// executor, which runs a command only when that state enables it.
final class EditCommands {
	private EditCommands() {}

	static void run(PageView pv, EditCommand command, String clip) {
		// A fresh builder is used only to read the enablement for this one command.
		if (!state(pv, HitTestResult.builder()).build().can(command)) return;
		Box box = pv.focused();
		switch (command) {
			// Cut and copy reuse the keyboard chord handling rather than a separate clipboard
			// path.
			case CUT -> pv.input.keyPressed(KeyChords.Action.X, false, true);
			case COPY -> pv.input.keyPressed(KeyChords.Action.C, false, true);
			case PASTE -> {
				// A null or empty clip pastes nothing.
				if (clip != null && !clip.isEmpty()) pv.input.paste(clip);
			}
			case DELETE -> {
				if (fieldSelection(pv, box)) {
					// The field is snapped before deleting, so the deletion is taken from the
					// current draft.
					pv.ed.snapField(box); pv.input.deleteFieldSelection(box, pv.fieldText.draft(box), "deleteContent");
				} else if (hostSelection(pv, box)) pv.ed.editDelete(true, "deleteContent");
			}
			case UNDO, REDO -> pv.ed.historyStep(command == EditCommand.REDO, true);
			default -> {}
		}
	}

	/// Enablement of each edit command for the focused element and its selection.
	static HitTestResult.Builder state(PageView pv, HitTestResult.Builder b) {
		Box box = pv.focused();
		boolean field = box != null && box.isTextInput();
		boolean secret = field && "password".equals(box.type());
		boolean typed = field && takesTyping(box);
		boolean host = box != null && box.isEditingHost() && pv.liveDoc != null;
		boolean fieldSel = fieldSelection(pv, box), hostSel = hostSelection(pv, box);
		// Password fields allow neither cut nor copy; cut also requires that the field takes
		// typing.
		b.can(EditCommand.CUT, fieldSel && typed && !secret || hostSel);
		// Copy from a page selection is offered only when the focus is not a text field.
		b.can(EditCommand.COPY, fieldSel && !secret || !field && !pv.selectedText().isEmpty());
		b.can(EditCommand.PASTE, typed || host);
		b.can(EditCommand.DELETE, fieldSel && typed || hostSel);
		// Undo and redo depend only on the history, not on the focused box.
		b.can(EditCommand.UNDO, pv.ed.history.peekUndo() != null);
		return b.can(EditCommand.REDO, pv.ed.history.peekRedo() != null);
	}

	/// A field takes typed or delivered text unless it is disabled or `readonly`.
	static boolean takesTyping(Box field) {
		return !field.disabled() && !field.attrs.containsKey("readonly");
	}

	private static boolean fieldSelection(PageView pv, Box box) {
		return box != null && box.isTextInput() && pv.selection(box) != null;
	}

	private static boolean hostSelection(PageView pv, Box box) {
		// A host selection counts only when the live DOM selection exists and is not collapsed.
		return box != null && box.isEditingHost() && pv.liveDoc != null
				&& pv.domSel != null && !pv.domSel.collapsed();
	}
}
