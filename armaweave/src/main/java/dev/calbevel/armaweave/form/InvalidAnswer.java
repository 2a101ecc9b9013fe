/*
 * An unchecked exception for a failed answer that keeps the field name, the phrase key and its
 * arguments.
 */
package dev.calbevel.armaweave.form;

import java.util.List;

/**
 * An answer that failed its field's rule.
 */
public final class InvalidAnswer extends RuntimeException {

	private final String field;
	private final String key;
	private final List<Object> args;

	/**
	 * The message is the English phrase filled with args. List.of rejects null arguments with a
	 * NullPointerException.
	 */
	public InvalidAnswer(String field, String key, Object... args) {
		super(FormText.english(key, List.of(args)));
		this.field = field;
		this.key = key;
		this.args = List.of(args);
	}

	/** The field's name. */
	public String field() {
		return field;
	}

	/** The phrase key. The message is its English phrase. */
	public String key() {
		return key;
	}

	public List<Object> args() {
		return args;
	}
}
