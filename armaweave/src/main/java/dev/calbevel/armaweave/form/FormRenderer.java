/*
 * Builds a tree of Element and Text nodes from a Form, whose attributes and text hold brace
 * expressions such as {$t('key')} for translated phrases, along with dotted state names like
 * values.x, errors.x and shown.x. A private Gen walks the form's parts recursively. It puts the
 * path and a dot before every state name, so several forms can live under one object, and it
 * derives element ids from the same path. parts returns the nodes under a template element. page
 * wraps them in screen chrome and combines the user-agent sheet, the lazily parsed form stylesheet
 * and an optional theme. markup writes that same screen out as HTML text.
 */
package dev.calbevel.armaweave.form;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.UserAgent;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renders a {@link Form} into the engine's document model, as a fragment,
 * a whole screen, or markup text.
 */
public final class FormRenderer {

	/** The engine stylesheet, so every form looks like a form. */
	public static final String STYLES = "armaweave:forms.css";

	/**
	 * Null until the first styles() call parses it; reads and writes happen only inside the
	 * synchronized styles(), under the class lock.
	 */
	private static StyleSheet sheet;

	private FormRenderer() {
	}

	/** The stylesheet forms draw with, parsed once and shared. */
	public static synchronized StyleSheet styles() {
		// Parsing happens once; if reading throws, sheet stays null, so a later call tries again.
		if (sheet == null) {
			// The leading slash makes the lookup start at the classpath root rather than at this
			// package; try-with-resources closes the stream.
			try (var in = FormRenderer.class.getResourceAsStream("/armaweave/forms.css")) {
				// getResourceAsStream returns null instead of throwing when the resource is
				// absent, so that case is turned into an exception here.
				if (in == null) throw new IllegalStateException("The engine's forms.css is missing");
				sheet = StyleSheet.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), true);
			} catch (IOException e) {
				throw new IllegalStateException("The engine's forms.css could not be read", e);
			}
		}
		return sheet;
	}

	/** The form as a parts fragment a host grafts into a document of its own. */
	public static Element parts(Form form, String path) {
		// For path "a.b", state names become "a.b.values.x" and so on, and ids start with
		// "form-a-b-".
		return new Gen(form, path).fragment();
	}

	/** The form as a whole screen, with the form stylesheet attached. */
	public static Page page(Form form) {
		return page(form, null);
	}

	/** The form as a whole screen with a theme laid over the engine stylesheet. */
	public static Page page(Form form, StyleSheet theme) {
		var gen = new Gen(form, "");
		// The sheets are combined in this order: user-agent first, then the form styles, then the
		// theme when one is given.
		var all = UserAgent.sheet().with(styles());
		if (theme != null) all = all.with(theme);
		// The page is named "form:" followed by the title key.
		return Page.of(gen.screen(), all, "form:" + form.titleKey());
	}

	/** The form as HTML markup that links the form stylesheet. */
	public static String markup(Form form) {
		// The link's href is the STYLES name, not the classpath resource that styles() reads.
		var out = new StringBuilder("<!DOCTYPE html><html><head><link rel=\"stylesheet\" href=\"")
				.append(STYLES)
				.append("\"></head>");
		// The generated html element carries no attributes, so writing only its children between a
		// hand-written <html> and </html> drops nothing.
		for (var n : new Gen(form, "").screen().children()) write(out, n);
		return out.append("</html>").toString();
	}

	/**
	 * Every node is taken to be either a Text or an Element; anything other than Text is cast to
	 * Element. Attributes are written in map order, always double-quoted.
	 */
	private static void write(StringBuilder out, Node n) {
		if (n instanceof Text t) {
			escape(out, t.text(), false);
			return;
		}
		var e = (Element) n;
		out.append('<').append(e.tag());
		for (var attr : e.attrs().entrySet()) {
			out.append(' ').append(attr.getKey()).append("=\"");
			escape(out, attr.getValue(), true);
			out.append('"');
		}
		out.append('>');
		// Void tags get no closing tag, and their children are never written.
		if (VOID.contains(e.tag())) return;
		for (var child : e.children()) write(out, child);
		out.append("</").append(e.tag()).append('>');
	}

	private static final Set<String> VOID = Set.of("img", "input", "br", "hr", "link", "meta");

	/**
	 * Text escapes &, < and >; attribute values escape & and ", which is enough inside double
	 * quotes. Example: text a<b&c becomes a&lt;b&amp;c, and attribute say "hi" becomes say
	 * &quot;hi&quot;.
	 */
	private static void escape(StringBuilder out, String s, boolean attr) {
		for (var i = 0; i < s.length(); i++) {
			var c = s.charAt(i);
			if (c == '&') out.append("&amp;");
			else if (c == '<' && !attr) out.append("&lt;");
			else if (c == '>' && !attr) out.append("&gt;");
			else if (c == '"' && attr) out.append("&quot;");
			else out.append(c);
		}
	}

	/**
	 * Per-render state; each public entry point creates a fresh Gen for its form and path.
	 */
	private static final class Gen {

		private final Form form;
		/**
		 * The form's index, used here only to check whether any button has a done phrase.
		 */
		private final Form.Index ix;
		/** A trailing dot when the form lives under an object. */
		private final String prefix;
		/**
		 * Id prefix: "form" for an empty path, "form-a-b" for path "a.b".
		 */
		private final String base;

		Gen(Form form, String path) {
			this.form = form;
			this.ix = form.index();
			// Path "a.b" gives the prefix "a.b."; an empty path gives an empty prefix, so names
			// stay bare.
			this.prefix = path.isEmpty() ? "" : path + ".";
			this.base = path.isEmpty() ? "form" : "form-" + path.replace('.', '-');
		}

		/**
		 * attrs are read as name, value pairs, so an odd count throws on attrs[i + 1]; a repeated
		 * name keeps its last value. LinkedHashMap keeps the given order for markup.
		 */
		private Element el(String tag, String... attrs) {
			Map<String, String> map = new LinkedHashMap<>();
			for (var i = 0; i < attrs.length; i += 2) map.put(attrs[i], attrs[i + 1]);
			return new Element(tag, map, 0);
		}

		/**
		 * Creates the element, appends it to into, and returns it so the caller can nest further.
		 */
		private Element el(String tag, Element into, String... attrs) {
			var e = el(tag, attrs);
			into.append(e);
			return e;
		}

		private void text(Element into, String content) {
			into.append(new Text(content, 0));
		}

		// ERRORS, TEXT AND IDS

		/** A name as a single-quoted script literal. */
		private static String quote(String key) {
			// The key is wrapped as given with nothing inside escaped, so save becomes 'save'.
			return '\'' + key + '\'';
		}

		/** A translated phrase with its arguments bound by index. */
		private String words(String key, String argsId, int count) {
			// With prefix "a.", words("x.y", "p1", 2) gives {$t('x.y', a.args.p1.0, a.args.p1.1)};
			// when count is 0 it gives just {$t('x.y')}.
			var out = new StringBuilder("{$t(").append(quote(key));
			for (var i = 0; i < count; i++) out.append(", ").append(prefix).append("args.")
					.append(argsId).append('.').append(i);
			return out.append(")}").toString();
		}

		private String words(String key) {
			return words(key, "", 0);
		}

		/** An element id under this form's base. */
		private String id(String name) {
			return base + "-" + name;
		}

		/**
		 * With prefix "a.", action("edit", "'n'", "$value") gives a.edit('n', $value);
		 * action("cancel") gives a.cancel with no parentheses.
		 */
		private String action(String call, String... args) {
			var out = new StringBuilder(prefix).append(call);
			if (args.length == 0) return out.toString();
			out.append('(');
			for (var i = 0; i < args.length; i++) out.append(i > 0 ? ", " : "").append(args[i]);
			return out.append(')').toString();
		}

		// THE SCREEN

		/** The form's parts under a template, without the screen chrome. */
		Element fragment() {
			var root = el("template");
			top(root);
			return root;
		}

		/**
		 * Nesting: html > body > div.form-screen > div.form-panel. The panel holds a header with
		 * title, spacer and close button, then form-content, which holds the parts.
		 */
		Element screen() {
			var html = el("html");
			var body = el("body", html);
			var screen = el("div", body, "class", "form-screen");

			var panel = el("div", screen,
					"class", "form-panel",
					"role", "dialog",
					"aria-label", words(form.titleKey()));
			var header = el("header", panel, "class", "form-header");
			text(el("span", header, "class", "form-title"), words(form.titleKey()));
			// An empty span with the form-grow class, placed between the title and the close
			// button.
			el("span", header, "class", "form-grow");
			// The close action is written as $close, with no path prefix, unlike the form actions
			// built by action().
			var close = el("button", header,
					"type", "button",
					"class", "icon form-close",
					"onclick", "$close",
					"aria-label", words("armaweave.form.close"),
					"title", words("armaweave.form.close"));
			// The empty alt keeps the icon out of the accessible name, which comes from the
			// button's aria-label.
			el("img", close, "src", "icon:close", "alt", "");

			var content = el("div", panel, "class", "form-content");
			top(content);
			return html;
		}

		private void top(Element into) {
			// This notice needs both a notice key and a readOnlyUnless condition, and it shows
			// while the readOnly state is true.
			if (form.readOnlyNoticeKey() != null && form.readOnlyUnless() != null) {
				text(el("p", into,
						"class", "form-notice warning",
						"role", "status",
						"if", prefix + "readOnly"),
						words(form.readOnlyNoticeKey()));
			}
			// The form-wide error, translated with its arguments.
			text(el("p", into,
					"class", "form-notice error",
					"role", "alert",
					"if", prefix + "formError"),
					"{$t(" + prefix + "formError.key, " + prefix + "formError.a, " + prefix + "formError.b)}");
			// The success line exists only if some button has a doneKey. Its text translates the
			// done state itself, so done must hold a phrase key.
			if (ix.buttons.values().stream().anyMatch(b -> b.doneKey() != null)) {
				text(el("p", into,
						"class", "form-notice success",
						"role", "status",
						"if", prefix + "done"),
						"{$t(" + prefix + "done)}");
			}
			parts(form.parts(), into);
		}

		private void parts(List<FormPart> list, Element into) {
			for (var part : list) part(part, into);
		}

		private void part(FormPart part, Element into) {
			// Dispatch by part type; a part matching no branch renders nothing.
			if (part instanceof FormPart.Section s) {
				var section = el("section", into, "class", "form-section");
				text(el("h3", section, "class", "form-section-title"), words(s.titleKey()));
				parts(s.parts(), section);
			} else if (part instanceof FormPart.Inline i) {
				parts(i.parts(), el("div", into, "class", "form-inline"));
			} else if (part instanceof FormPart.Collapsible c) {
				// Each collapsible keeps its own open state, seeded from c.open() (false gives
				// "open: false"). Its names are not prefixed. The head toggles open, and
				// the body renders only while open is true.
				var box = el("div", into, "class", "form-collapsible", "state", "open: " + c.open());
				var head = el("button", box,
						"type", "button",
						"class", "form-collapse-head",
						"onclick", "$toggle('open')",
						"aria-expanded", "{open}");
				el("img", head, "src", "{open ? 'icon:down' : 'icon:right'}", "alt", "");
				text(head, words(c.titleKey()));
				parts(c.parts(), el("div", box, "class", "form-collapse-body", "if", "open"));
			} else if (part instanceof FormPart.Paragraph t) {
				text(el("p", into, "class", "form-text"),
						words(t.key(), t.id(), t.args().size()));
			} else if (part instanceof FormPart.Notice n) {
				// The severity name, lowercased, becomes a class: WARNING gives "form-notice
				// warning".
				var severity = n.severity().name().toLowerCase();
				// ERROR and WARNING notices take role alert; INFO and SUCCESS take role status.
				var urgent = n.severity() == Severity.ERROR || n.severity() == Severity.WARNING;
				text(el("p", into,
						"class", "form-notice " + severity,
						"role", urgent ? "alert" : "status"),
						words(n.key(), n.id(), n.args().size()));
			} else if (part instanceof FormPart.Detail d) {
				var row = el("div", into, "class", "form-detail");
				// A value a{b} is written as a{{b}.
				text(el("span", row, "class", "form-detail-label"), words(d.labelKey()));
				// A value is data, never script, so a name in it is not evaluated.
				text(el("span", row, "class", "form-detail-value"), d.value().replace("{", "{{"));
			} else if (part instanceof FormPart.Field f) {
				field(f.input(), into);
			} else if (part instanceof FormPart.Buttons b) {
				buttons(b, into);
			} else if (part instanceof FormPart.ShowWhen w) {
				// The nested parts render only while shown.<id> for this ShowWhen is true.
				parts(w.parts(), el("template", into, "if", prefix + "shown." + w.id()));
			}
		}

		private void field(FormInput in, Element into) {
			// Prefix "a." and name "age" give a.values.age.
			var value = prefix + "values." + in.name();
			var check = in.isBoolean();
			var box = el("div", into, "class", "form-field" + (check ? " form-field-check" : ""));

			// A field that cannot be changed renders disabled, so it looks inert.
			var read = form.readOnlyUnless() == null ? null : '{' + prefix + "readOnly}";

			// A field the runtime is holding gets the held class.
			var held = prefix + "held." + in.name();

			// Check kinds put the caption inside their own label element; every other kind gets a
			// separate label above. The default branch renders RADIO as radios and any other kind
			// as a checkbox group.
			switch (in.kind()) {
				// PASSWORD is the only kind here with its own input type; the others render as
				// text. oninput sends edit on each keystroke, and onchange sends set when the
				// value is committed.
				case TEXT, PASSWORD, URL, NUMBER -> {
					label(box, in);
					var input = el("input", box,
							"type", in.kind() == FormInput.Kind.PASSWORD ? "password" : "text",
							"id", id(in.name()),
							"class", "form-input",
							"value", '{' + value + '}',
							"maxlength", String.valueOf(in.maxLength()),
							"oninput", action("edit", quote(in.name()), "$value"),
							"onchange", action("set", quote(in.name()), "$value"));
					if (in.placeholderKey() != null) {
						input.attrs().put("placeholder", words(in.placeholderKey()));
					}
					// read is null when the form has no readOnlyUnless, so the field never gets a
					// disabled attribute.
					if (read != null) input.attrs().put("disabled", read);
					// class:held is bound to the field's held.<name> state.
					input.attrs().put("class:held", held);
				}
				case SLIDER -> {
					label(box, in);
					var row = el("div", box, "class", "form-slider");
					var input = el("input", row,
							"type", "range",
							"id", id(in.name()),
							"min", FormInput.plain(in.min()),
							"max", FormInput.plain(in.max()),
							"step", FormInput.plain(in.step()),
							"value", '{' + value + '}',
							"oninput", action("edit", quote(in.name()), "$value"),
							"onchange", action("set", quote(in.name()), "$value"));
					if (read != null) input.attrs().put("disabled", read);
					input.attrs().put("class:held", held);
					// Shows the current value beside the slider.
					text(el("span", row, "class", "form-value"), '{' + value + '}');
				}
				case SWITCH, CHECKBOX -> {
					var row = el("label", box, "class", "form-check");
					var input = el("input", row, "type", "checkbox",
							"id", id(in.name()),
							"checked", '{' + value + '}',
							"onchange", action("set", quote(in.name()), "$value"));
					// A SWITCH is a CHECKBOX with an added empty switch attribute.
					if (in.kind() == FormInput.Kind.SWITCH) input.attrs().put("switch", "");
					if (read != null) input.attrs().put("disabled", read);
					input.attrs().put("class:held", held);
					var caption = el("span", row, "class", "form-check-label");
					text(caption, words(in.labelKey()));
					if (in.needed()) text(el("span", caption, "class", "form-required"), " *");
				}
				case SELECT -> {
					label(box, in);
					var select = el("select", box,
							"id", id(in.name()),
							"class", "form-input",
							"value", '{' + value + '}',
							"onchange", action("set", quote(in.name()), "$value"));
					if (read != null) select.attrs().put("disabled", read);
					select.attrs().put("class:held", held);
					// Only an optional select gets a leading empty-value option, labelled with its
					// placeholder or the CHOOSE phrase, so nothing can be picked.
					if (!in.needed()) {
						text(el("option", select, "value", ""),
								words(in.placeholderKey() != null
										? in.placeholderKey()
										: "armaweave.form.choose"));
					}
					// Option values have their braces doubled, like detail values: {x} becomes
					// {{x}}.
					for (var option : in.options()) {
						text(el("option", select, "value", option.value().replace("{", "{{")),
								words(option.labelKey()));
					}
				}
				default -> {
					label(box, in);
					// Option i gets the id <base>-<name>-<i> and is checked from
					// picked.<name>.<i>. A change sends pick(name, i) by index, not by value.
					// These inputs get no held class.
					var radio = in.kind() == FormInput.Kind.RADIO;
					var group = el("div", box, "class", "form-choices", "role", radio ? "radiogroup" : "group");
					for (var i = 0; i < in.options().size(); i++) {
						var row = el("label", group, "class", "form-check");
						var input = el("input", row,
								"type", radio ? "radio" : "checkbox",
								"id", id(in.name() + "-" + i),
								"checked", '{' + prefix + "picked." + in.name() + "." + i + '}',
								"onchange", action("pick", quote(in.name()), String.valueOf(i)));
						if (read != null) input.attrs().put("disabled", read);
						text(el("span", row, "class", "form-check-label"),
								words(in.options().get(i).labelKey()));
					}
				}
			}

			// Hint arguments come from args.h_<name>; for name age, that is args.h_age.0,
			// args.h_age.1 and so on.
			if (in.hintKey() != null) {
				text(el("p", box, "class", "form-hint"),
						words(in.hintKey(), "h_" + in.name(), in.hintArgs().size()));
			}
			// The error line shows while errors.<name> is set, and translates its key with the two
			// arguments a and b.
			var error = prefix + "errors." + in.name();
			text(el("p", box,
					"class", "form-error",
					"role", "alert",
					"if", error),
					"{$t(" + error + ".key, " + error + ".a, " + error + ".b)}");
		}

		/**
		 * Caption above the control, with " *" added when the field is needed.
		 */
		private void label(Element box, FormInput in) {
			var label = el("label", box, "class", "form-label");
			text(label, words(in.labelKey()));
			if (in.needed()) text(el("span", label, "class", "form-required"), " *");
		}

		private void buttons(FormPart.Buttons row, Element into) {
			// A row is shown while any of its buttons is, so a dialog whose
			// every button is hidden does not render an empty footer.
			var any = new StringBuilder();
			// Each confirming button adds " && asking != 'id'", so the row hides while any of its
			// questions is being asked.
			var notAsking = new StringBuilder();
			for (var b : row.buttons()) {
				// For buttons save and delete, where delete confirms and the prefix is empty: any
				// = "shown.save || shown.delete" and notAsking = " && asking != 'delete'".
				any.append(any.isEmpty() ? "" : " || ").append(prefix + "shown." + b.id());
				if (b.confirms()) notAsking.append(" && ").append(prefix + "asking != " + quote(b.id()));
			}
			// The shown conditions are grouped only when they are combined.
			var show = row.buttons().size() <= 1 && notAsking.isEmpty() ? any.toString() : "(" + any + ")";
			// For that example, the row's condition is "(shown.save || shown.delete) && asking !=
			// 'delete'". A lone non-confirming save gives just "shown.save". The layout name,
			// lowercased, becomes a class.
			var buttons = el("div", into,
					"class", "form-buttons form-" + row.layout().name().toLowerCase(),
					"if", show + notAsking);

			// Each button has its own shown and disabled states, and a click sends press('id').
			for (var b : row.buttons()) {
				var button = el("button", buttons,
						"type", "button",
						"id", id(b.id()),
						"class", "form-button " + b.style().name().toLowerCase(),
						"if", prefix + "shown." + b.id(),
						"disabled", '{' + prefix + "disabled." + b.id() + '}',
						"onclick", action("press", quote(b.id())));
				text(button, words(b.labelKey()));
			}

			// A confirming button's question shows in place of the row while it is asked.
			for (var b : row.buttons()) {
				if (!b.confirms()) continue;
				// Written as a sibling of the row. Cancel and confirm take no argument, so which
				// question is being answered is carried only by the asking state.
				var ask = el("div", into,
						"class", "form-ask",
						"role", "alertdialog",
						"if", prefix + "asking == " + quote(b.id()));
				text(el("span", ask, "class", "form-question", "id", id(b.id() + "-ask-text")),
						words(b.confirmKey()));
				var no = el("button", ask, "type", "button",
						"id", id(b.id() + "-cancel"),
						"class", "form-button secondary",
						"onclick", action("cancel"));
				text(no, words(form.cancelKey()));
				// Yes is styled danger when the asking button is DANGER, and primary otherwise.
				var yes = el("button", ask, "type", "button",
						"id", id(b.id() + "-yes"),
						"class", "form-button " + (b.style() == FormButton.Style.DANGER ? "danger" : "primary"),
						"onclick", action("confirm"));
				text(yes, words(b.yesKey()));
			}
		}
	}
}
