/*
 * Represents a cue payload as a tree that CueText builds: each node links to its parent and
 * collects its children in kids, and element nodes carry their classes, annotation and inherited
 * language. The read methods plainText, rtl and times recurse depth-first over kids in insertion
 * order, so their results follow document order.
 */
package dev.calbevel.armaweave.webvtt;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a cue's payload tree. The elements are
 * {@code c}/{@code i}/{@code b}/{@code u} style, {@code ruby}/{@code rt}, {@code v} (whose
 * annotation is the speaker name), {@code lang} (whose annotation is a language tag), plus text and
 * timestamp leaves.
 */
public final class CueNode {

	public enum Kind {
		ROOT(""), CLASS("c"), ITALIC("i"), BOLD("b"), UNDERLINE("u"), RUBY("ruby"), RUBY_TEXT("rt"),
		VOICE("v"), LANG("lang"), TEXT(""), TIMESTAMP("");

		/** The start-tag name that opens this element, or "" for nodes that are never opened directly. */
		public final String tag;

		Kind(String tag) {
			this.tag = tag;
		}
	}

	public final Kind kind;
	/** The enclosing node, or null for the root. */
	public final CueNode parent;
	public final List<String> classes;
	/** Voice/language/"": the {@code v} name, the {@code lang} tag, or empty. */
	public final String annotation;
	/** The language in effect here (nearest {@code lang} annotation). */
	public final String lang;
	/**
	 * CueText fills this while parsing; the field is final but the list stays mutable.
	 */
	public final List<CueNode> kids = new ArrayList<>();
	/** Payload for {@code TEXT} nodes only. */
	public final String text;
	/** Seconds for {@code TIMESTAMP} nodes only. */
	public final double time;

	CueNode(Kind kind, CueNode parent, List<String> classes, String annotation, String lang, String text, double time) {
		this.kind = kind;
		this.parent = parent;
		this.classes = classes;
		this.annotation = annotation;
		this.lang = lang;
		this.text = text;
		this.time = time;
	}

	/** The rendered text of the subtree with markup stripped, as a transcript line would see it. */
	public void plainText(StringBuilder out) {
		// Only TEXT leaves add characters; TIMESTAMP leaves and the element nodes themselves add
		// nothing.
		if (kind == Kind.TEXT) out.append(text);
		else if (kind != Kind.RUBY_TEXT) // ruby annotations are skipped from the base transcript
			for (CueNode k : kids) k.plainText(out);
	}

	/**
	 * Whether the first strong character of the plain text runs right-to-left; left-to-right when
	 * there is no strong character.
	 */
	public boolean rtl() {
		StringBuilder b = new StringBuilder();
		plainText(b);
		// The scan steps by code point rather than by char, so a surrogate pair is tested as one
		// character. For '123 abc' the digits and the space are weak or neutral and are skipped,
		// and the loop returns false at 'a'.
		for (int i = 0; i < b.length(); ) {
			int cp = b.codePointAt(i);
			byte d = Character.getDirectionality(cp);
			if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) return false;
			if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) return true;
			i += Character.charCount(cp);
		}
		// This is reached for empty text, or for text made only of weak or neutral characters such
		// as digits and punctuation.
		return false;
	}

	/** Every timestamp in document order. */
	public void times(List<Double> out) {
		// CueText never makes a TIMESTAMP node current, so such a node has no kids and the
		// recursion below only descends through elements.
		if (kind == Kind.TIMESTAMP) out.add(time);
		for (CueNode k : kids) k.times(out);
	}
}
