/*
 * Names the clipboard and history editing commands.
 */
package dev.calbevel.armaweave.embed;

public enum EditCommand {
	CUT,
	COPY,
	PASTE,
	DELETE,
	UNDO,
	REDO
}
