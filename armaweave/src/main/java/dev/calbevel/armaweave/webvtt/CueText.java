/*
 * Turns a cue payload into a CueNode tree, using a hand-written tokenizer and a tree builder.
 * next() runs a small state machine and leaves the parts of each token in the shared result,
 * buffer, classes and annotation fields; build() and its start and end helpers read those fields
 * before the next call clears them. build() tracks a current node and a stack of lang annotations,
 * so start and end tags move current down and up the tree and every element records the innermost
 * language. Each payload gets its own parser object, which is used once.
 */
package dev.calbevel.armaweave.webvtt;

import dev.calbevel.armaweave.html.Entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Tokenises a cue's payload and builds its node tree. Character references are decoded through the
 * HTML entity tables; unknown elements are ignored, but the text inside them is kept.
 */
final class CueText {
	private enum Token { STRING, START, END, TIMESTAMP }

	private final String in;
	private int pos;
	private Token type;
	/**
	 * result holds the text, tag name or timestamp of the latest token; buffer collects a class
	 * name or an annotation while it is scanned.
	 */
	private final StringBuilder result = new StringBuilder();
	private final StringBuilder buffer = new StringBuilder();
	private final List<String> classes = new ArrayList<>();
	private String annotation;

	private CueText(String s) { in = s; }

	static CueNode parse(String s) { return new CueText(s).build(); }

	private CueNode build() {
		CueNode root = new CueNode(CueNode.Kind.ROOT, null, List.of(), "", "", "", 0);
		CueNode current = root;
		List<String> langs = new ArrayList<>();
		// Tags still open at the end of the input stay unclosed; the root is returned whatever
		// node is current.
		while (pos < in.length()) {
			switch (next()) {
				// Each STRING token becomes its own TEXT leaf, and the tokenizer only ends a text
				// run at a '<' or at the end of the input.
				case STRING -> current.kids.add(new CueNode(CueNode.Kind.TEXT, current, List.of(), "", "", result.toString(), 0));
				case START -> current = start(current, langs);
				case END -> current = end(current, langs);
				case TIMESTAMP -> {
					// A timestamp must be a lone timestamp-tag, so anything alongside it drops the tag.
					int[] at = {0};
					String v = result.toString();
					double t = WebVtt.timestamp(v, at);
					if (!Double.isNaN(t) && at[0] == v.length())
						current.kids.add(new CueNode(CueNode.Kind.TIMESTAMP, current, List.of(), "", "", "", t));
				}
			}
		}
		return root;
	}

	private CueNode start(CueNode current, List<String> langs) {
		String name = result.toString();
		// A start tag without an annotation leaves annotation null, which is read here as empty.
		String note = annotation == null ? "" : annotation;
		CueNode.Kind kind = switch (name) {
			case "c" -> CueNode.Kind.CLASS;
			case "i" -> CueNode.Kind.ITALIC;
			case "b" -> CueNode.Kind.BOLD;
			case "u" -> CueNode.Kind.UNDERLINE;
			case "ruby" -> CueNode.Kind.RUBY;
			// A rt only annotates pronunciation inside a ruby and is dropped anywhere else.
			case "rt" -> current.kind == CueNode.Kind.RUBY ? CueNode.Kind.RUBY_TEXT : null;
			case "v" -> CueNode.Kind.VOICE;
			case "lang" -> CueNode.Kind.LANG;
			default -> null; // unknown elements are ignored
		};
		if (kind == null) return current;
		// The push comes before the node is built, so a lang element takes its own annotation as
		// its language.
		if (kind == CueNode.Kind.LANG) langs.add(note); // the language comes from the tag, even empty
		List<String> classes = new ArrayList<>();
		for (String c : this.classes) if (!c.isEmpty()) classes.add(c); // "." yields empty class names
		// Inherited from the innermost open lang, or empty outside any lang.
		String lang = langs.isEmpty() ? "" : langs.get(langs.size() - 1);
		CueNode node = new CueNode(kind, current, List.copyOf(classes),
			(kind == CueNode.Kind.VOICE || kind == CueNode.Kind.LANG) ? note : "", lang, "", 0);
		current.kids.add(node);
		return node;
	}

	private CueNode end(CueNode current, List<String> langs) {
		String name = result.toString();
		CueNode.Kind k = current.kind;
		// LANG is left out here because closing it must also pop langs, which the next branch
		// does. For '<b><i>x</b>', current stays at i and the '</b>' is ignored.
		if (k != CueNode.Kind.ROOT && k != CueNode.Kind.LANG && k.tag.equals(name))
			return current.parent; // element close
		if (k == CueNode.Kind.LANG && name.equals("lang")) {
			langs.remove(langs.size() - 1);
			return current.parent;
		}
		// Only one level is skipped, because start() creates RUBY_TEXT only directly under a RUBY,
		// so the parent of an rt is always a ruby.
		if (k == CueNode.Kind.RUBY_TEXT && name.equals("ruby"))
			return current.parent.parent; // the </ruby> also closes the implied </rt>
		return current; // an unmatched end tag has no formatting meaning and is ignored
	}

	/** Advances to the next token, returning {@code type} too so the caller can dispatch on it. */
	private Token next() {
		// Clears the shared token fields so nothing from the previous token leaks into this one.
		result.setLength(0);
		buffer.setLength(0);
		classes.clear();
		annotation = null;
		int n = in.length();
		int state = DATA;
		for (;;) {
			// -1 stands for the end of the input, so every state can test c < 0.
			int c = pos < n ? in.charAt(pos) : -1;
			switch (state) {
				case DATA -> {
					// Entities.consume decodes a character reference from just after the '&' into
					// result, and pos resumes where it returns.
					if (c == '&') pos = Entities.consume(in, pos + 1, n, false, result, null);
					else if (c == '<' && result.length() == 0) { state = TAG; pos++; }
					else if (c == '<' || c < 0) return type = Token.STRING;
					else { result.append((char) c); pos++; }
				}
				case TAG -> {
					// '<v Ann>' moves from TAG to START_TAG at 'v', then to ANNOTATION at the
					// space; '<>' returns START with an empty name, which start() ignores.
					if (c == '\t' || c == '\n' || c == '\f' || c == ' ') { state = ANNOTATION; pos++; }
					else if (c == '.') { state = CLASS; pos++; }
					else if (c == '/') { state = END_TAG; pos++; }
					else if (c >= '0' && c <= '9') { state = TIMESTAMP_TAG; result.append((char) c); pos++; }
					else if (c == '>') { pos++; return type = Token.START; }
					else if (c < 0) return type = Token.START;
					else { result.append((char) c); state = START_TAG; pos++; }
				}
				case START_TAG -> {
					// A newline after the tag name is kept in buffer as the first annotation
					// character, while tab, form feed and space are not.
					if (c == '\t' || c == '\f' || c == ' ') { state = ANNOTATION; pos++; }
					else if (c == '\n') { buffer.append('\n'); state = ANNOTATION; pos++; }
					else if (c == '.') { state = CLASS; pos++; }
					else if (c == '>' || c < 0) return startTag(c);
					else { result.append((char) c); pos++; }
				}
				case CLASS -> {
					// '<c.a.b>' yields classes a and b; '<c..a>' yields an empty class name that
					// start() filters out.
					if (c == '\t' || c == '\f' || c == ' ' || c == '\n') {
						classes.add(buffer.toString());
						buffer.setLength(0);
						if (c == '\n') buffer.append('\n');
						state = ANNOTATION;
						pos++;
					} else if (c == '.') { classes.add(buffer.toString()); buffer.setLength(0); pos++; }
					else if (c == '>' || c < 0) { classes.add(buffer.toString()); buffer.setLength(0); return startTag(c); }
					else { buffer.append((char) c); pos++; }
				}
				case ANNOTATION -> {
					// References in annotations decode into buffer, so '<v A&amp;B>' gives the
					// name 'A&B'.
					if (c == '&') pos = Entities.consume(in, pos + 1, n, false, buffer, null);
					else if (c == '>' || c < 0) { annotation = collapse(buffer); return startTag(c); }
					else { buffer.append((char) c); pos++; }
				}
				case END_TAG -> {
					// At the end of the input the end tag is closed anyway, without consuming
					// anything.
					if (c == '>' || c < 0) { if (c == '>') pos++; return type = Token.END; }
					result.append((char) c);
					pos++;
				}
				// Only TIMESTAMP_TAG reaches this branch, and its text is checked later in
				// build().
				default -> {
					if (c == '>' || c < 0) { if (c == '>') pos++; return type = Token.TIMESTAMP; }
					result.append((char) c);
					pos++;
				}
			}
		}
	}

	/** Ends a start tag, stepping past its {@code '>'} if there is one. */
	private Token startTag(int c) {
		if (c == '>') pos++;
		return type = Token.START;
	}

	/**
	 * Value of an annotation: runs of whitespace collapse to one space, and leading and trailing
	 * whitespace is dropped.
	 */
	private static String collapse(StringBuilder b) {
		StringBuilder out = new StringBuilder(b.length());
		boolean gap = false;
		for (int i = 0; i < b.length(); i++) {
			char ch = b.charAt(i);
			// gap is set only once something has been written, so leading whitespace is dropped,
			// and trailing whitespace sets gap with nothing after it; '  a   b ' becomes 'a b'.
			if (WebVtt.space(ch)) gap = !out.isEmpty();
			else {
				if (gap) out.append(' ');
				gap = false;
				out.append(ch);
			}
		}
		return out.toString();
	}

	// Tokenizer states
	private static final int DATA = 0, TAG = 1, START_TAG = 2, CLASS = 3, ANNOTATION = 4, END_TAG = 5;
	private static final int TIMESTAMP_TAG = 6;
}
