/*
 * Implements the embedder-facing request types. Each one holds the view and the request details,
 * and turns the embedder's reply into a call on a callback or a future. Resubmit and NewWindow let
 * only the first reply through, using an AtomicBoolean. Pick forwards every reply. ScriptDialog
 * completes a CompletableFuture, so only its first completion counts.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.NavigationParams;
import dev.calbevel.armaweave.embed.NavigationRequest;
import dev.calbevel.armaweave.embed.NewWindowRequest;
import dev.calbevel.armaweave.embed.PickRequest;
import dev.calbevel.armaweave.embed.PickedFile;
import dev.calbevel.armaweave.embed.ResubmitRequest;
import dev.calbevel.armaweave.embed.ScriptDialogRequest;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.WindowFeatures;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class Requests {
	private Requests() {}

	/**
	 * Text values and files both reach the same callback. There is no once-guard, so each answer
	 * call is delivered.
	 */
	static final class Pick implements PickRequest {
		private final View view;
		private final int layer;
		private final String key;
		private final String type;
		private final String value;
		private final String accept;
		private final boolean multiple;
		private final Consumer<List<?>> answer;

		Pick(View view, int layer, String key, String type, String value, String accept, boolean multiple,
				Consumer<List<?>> answer) {
			this.view = Objects.requireNonNull(view, "view");
			this.layer = layer;
			this.key = key;
			this.type = type;
			this.value = value;
			this.accept = accept;
			this.multiple = multiple;
			this.answer = Objects.requireNonNull(answer, "answer");
		}

		@Override
		public View view() {
			return view;
		}

		@Override
		public int layer() {
			return layer;
		}

		@Override
		public String key() {
			return key;
		}

		@Override
		public String type() {
			return type;
		}

		@Override
		public String value() {
			return value;
		}

		@Override
		public String accept() {
			return accept;
		}

		@Override
		public boolean multiple() {
			return multiple;
		}

		@Override
		public void answer(List<String> values) {
			// List.copyOf hands the callback an unmodifiable copy, so later changes to the
			// caller's list are not seen; a null list or a null element throws
			// NullPointerException.
			answer.accept(List.copyOf(values));
		}

		@Override
		public void answerFiles(List<PickedFile> files) {
			answer.accept(List.copyOf(files));
		}
	}

	static final class Resubmit implements ResubmitRequest {
		private final View view;
		private final String url;
		private final Consumer<Boolean> answer;
		/**
		 * Whichever of resubmit and cancel wins the compareAndSet answers; every later call, from
		 * any thread, is ignored.
		 */
		private final AtomicBoolean answered = new AtomicBoolean();

		Resubmit(View view, String url, Consumer<Boolean> answer) {
			this.view = Objects.requireNonNull(view, "view");
			this.url = url;
			this.answer = Objects.requireNonNull(answer, "answer");
		}

		@Override
		public View view() {
			return view;
		}

		@Override
		public String url() {
			return url;
		}

		@Override
		public void resubmit() {
			if (answered.compareAndSet(false, true))
				answer.accept(true);
		}

		@Override
		public void cancel() {
			if (answered.compareAndSet(false, true))
				answer.accept(false);
		}
	}

	static final class NewWindow implements NewWindowRequest {
		private final View view;
		private final NavigationParams params;
		private final String target;
		private final boolean background;
		private final NavigationRequest.Cause cause;
		private final Details details;
		private final Consumer<View> answer;
		private final AtomicBoolean answered = new AtomicBoolean();

		/// The window details of a new-view request. [#LINK] is the set for a plain link: no features,
		/// user-activated, no opener.
		record Details(WindowFeatures features, boolean activated, boolean opener) {
			static final Details LINK = new Details(WindowFeatures.NONE, true, false);
		}

		NewWindow(View view, NavigationParams params, String target, boolean background, NavigationRequest.Cause cause,
				Details details, Consumer<View> answer) {
			this.view = Objects.requireNonNull(view, "view");
			this.params = params;
			this.target = target;
			this.background = background;
			this.cause = cause;
			// Details is not checked here, and features, userActivated and opener all read through
			// it.
			this.details = details;
			this.answer = Objects.requireNonNull(answer, "answer");
		}

		@Override
		public View view() {
			return view;
		}

		@Override
		public WindowFeatures features() {
			return details.features();
		}

		@Override
		public boolean userActivated() {
			return details.activated();
		}

		@Override
		public boolean opener() {
			return details.opener();
		}

		@Override
		public NavigationParams params() {
			return params;
		}

		@Override
		public String target() {
			return target;
		}

		@Override
		public boolean background() {
			return background;
		}

		@Override
		public NavigationRequest.Cause cause() {
			return cause;
		}

		@Override
		public void open(View opened) {
			// Null is refused before the once-guard, so a null view throws even after the request
			// has been answered.
			Objects.requireNonNull(opened, "view");

			if (answered.compareAndSet(false, true))
				answer.accept(opened);
		}

		@Override
		public void refuse() {
			// The callback gets null for a refusal, which sets it apart from any opened view.
			if (answered.compareAndSet(false, true))
				answer.accept(null);
		}
	}

	static final class ScriptDialog implements ScriptDialogRequest {
		private final View view;
		private final ScriptDialogRequest.Type type;
		private final String message;
		private final String defaultText;
		private final String url;
		private final CompletableFuture<String> answer;

		ScriptDialog(View view, ScriptDialogRequest.Type type, String message, String defaultText,
				String url, CompletableFuture<String> answer) {
			this.view = Objects.requireNonNull(view, "view");
			this.type = type;
			// Null message and default text become empty strings, so these accessors never return
			// null.
			this.message = message == null ? "" : message;
			this.defaultText = defaultText == null ? "" : defaultText;
			this.url = url;
			this.answer = answer;
		}

		@Override
		public View view() {
			return view;
		}

		@Override
		public ScriptDialogRequest.Type type() {
			return type;
		}

		@Override
		public String message() {
			return message;
		}

		@Override
		public String defaultText() {
			return defaultText;
		}

		@Override
		public String url() {
			return url;
		}

		@Override
		public void accept() {
			// Accepting without text gives the default text for a PROMPT and an empty string for
			// any other type.
			answer.complete(type == ScriptDialogRequest.Type.PROMPT ? defaultText : "");
		}

		@Override
		public void accept(String text) {
			// A null reply becomes an empty string, so only cancel completes the future with null.
			answer.complete(text == null ? "" : text);
		}

		@Override
		public void cancel() {
			// Null marks a dismissed dialog, as opposed to an accepted empty string.
			answer.complete(null);
		}
	}
}
