/*
 * Receives pick requests and script dialog requests from an embedded view. Forwarding delegates
 * both to another handler.
 */
package dev.calbevel.armaweave.embed;

import java.util.Objects;

public interface DialogHandler {
	public static DialogHandler NONE = new DialogHandler() {
	};

	default void onPick(PickRequest request) {
	}

	/**
	 * By default a script dialog is cancelled, so nothing waits on a handler that does not exist.
	 * onPick has no default action.
	 */
	default void onScriptDialog(ScriptDialogRequest request) {
		request.cancel();
	}

	public static class Forwarding implements DialogHandler {
		private final DialogHandler to;

		public Forwarding(DialogHandler to) {
			this.to = Objects.requireNonNull(to, "to");
		}

		@Override
		public void onPick(PickRequest request) {
			this.to.onPick(request);
		}

		@Override
		public void onScriptDialog(ScriptDialogRequest request) {
			this.to.onScriptDialog(request);
		}
	}
}
