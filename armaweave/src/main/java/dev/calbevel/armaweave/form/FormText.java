/*
 * Names the phrase keys for built-in form errors and labels, and gives each an English pattern in
 * which every %s marks one argument. english(key, args) fills those in order; InvalidAnswer uses
 * it to build its message. errorKeys() lists the error keys apart from the label keys CANCEL,
 * CHOOSE and CLOSE.
 */
package dev.calbevel.armaweave.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in phrase keys forms use, with their English defaults.
 */
public final class FormText {

	public static final String REQUIRED = "armaweave.form.required";
	public static final String TOO_LONG = "armaweave.form.too_long";
	public static final String NOT_TEXT = "armaweave.form.not_text";
	public static final String CONTROL = "armaweave.form.control_characters";
	public static final String NOT_NUMBER = "armaweave.form.not_number";
	public static final String NOT_WHOLE = "armaweave.form.not_whole";
	public static final String DECIMALS = "armaweave.form.too_many_decimals";
	public static final String TOO_SMALL = "armaweave.form.too_small";
	public static final String TOO_BIG = "armaweave.form.too_big";
	public static final String OUT_OF_RANGE = "armaweave.form.out_of_range";
	public static final String OFF_STEP = "armaweave.form.off_step";
	public static final String NOT_BOOLEAN = "armaweave.form.not_on_or_off";
	public static final String NOT_OPTION = "armaweave.form.not_an_option";
	public static final String NOT_URL = "armaweave.form.not_a_web_address";
	public static final String UNEXPECTED_FIELD = "armaweave.form.unexpected_field";
	public static final String UNKNOWN_BUTTON = "armaweave.form.unknown_button";
	public static final String UNAVAILABLE = "armaweave.form.unavailable";
	public static final String READ_ONLY = "armaweave.form.read_only";

	public static final String CANCEL = "armaweave.form.cancel";
	public static final String CHOOSE = "armaweave.form.choose";
	public static final String CLOSE = "armaweave.form.close";

	/**
	 * Filled once by the static block below and never written again; insertion order follows the
	 * declarations.
	 */
	private static final Map<String, String> ENGLISH = new LinkedHashMap<>();

	static {
		ENGLISH.put(REQUIRED, "This is needed.");
		ENGLISH.put(TOO_LONG, "At most %s characters.");
		ENGLISH.put(NOT_TEXT, "That is not text.");
		ENGLISH.put(CONTROL, "Line breaks and other control characters are not allowed.");
		ENGLISH.put(NOT_NUMBER, "Enter a number.");
		ENGLISH.put(NOT_WHOLE, "Enter a whole number.");
		ENGLISH.put(DECIMALS, "At most %s decimal places.");
		ENGLISH.put(TOO_SMALL, "At least %s.");
		ENGLISH.put(TOO_BIG, "At most %s.");
		ENGLISH.put(OUT_OF_RANGE, "Between %s and %s.");
		ENGLISH.put(OFF_STEP, "In steps of %s.");
		ENGLISH.put(NOT_BOOLEAN, "That is not on or off.");
		ENGLISH.put(NOT_OPTION, "That is not one of the choices.");
		ENGLISH.put(NOT_URL, "Enter a web address starting with http:// or https://.");
		ENGLISH.put(UNEXPECTED_FIELD, "This form has no field called %s.");
		ENGLISH.put(UNKNOWN_BUTTON, "This form has no button called %s.");
		ENGLISH.put(UNAVAILABLE, "That button is not available now.");
		ENGLISH.put(READ_ONLY, "This form cannot be changed now.");
		ENGLISH.put(CANCEL, "Cancel");
		ENGLISH.put(CHOOSE, "Choose...");
		ENGLISH.put(CLOSE, "Close");
	}

	private FormText() {
	}

	/** The keys of the error phrases. */
	public static List<String> errorKeys() {
		return List.of(REQUIRED, TOO_LONG, NOT_TEXT, CONTROL, NOT_NUMBER, NOT_WHOLE, DECIMALS,
				TOO_SMALL, TOO_BIG, OUT_OF_RANGE, OFF_STEP, NOT_BOOLEAN, NOT_OPTION, NOT_URL,
				UNEXPECTED_FIELD, UNKNOWN_BUTTON, UNAVAILABLE, READ_ONLY);
	}

	/** The built-in English phrases. */
	public static Map<String, String> english() {
		// Map.copyOf returns an unmodifiable copy whose iteration order is unspecified, so the
		// declaration order is lost.
		return Map.copyOf(ENGLISH);
	}

	/** The English phrase for a key with each %s filled from the arguments, or the key itself if unknown. */
	public static String english(String key, List<Object> args) {
		var pattern = ENGLISH.get(key);
		// An unknown key comes back unchanged, and its arguments are ignored.
		if (pattern == null) return key;
		var out = new StringBuilder();
		var next = 0;
		for (var i = 0; i < pattern.length(); i++) {
			var c = pattern.charAt(i);
			// Only "%s" is a placeholder; any other % is copied as is, including a trailing one.
			if (c == '%' && i + 1 < pattern.length() && pattern.charAt(i + 1) == 's') {
				// Missing arguments become empty and extra ones are ignored. OUT_OF_RANGE with [1]
				// gives "Between 1 and ."; with [1, 5] it gives "Between 1 and 5."; a null
				// argument prints as "null".
				out.append(next < args.size() ? String.valueOf(args.get(next)) : "");
				next++;
				// Skips the s of the placeholder just filled.
				i++;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
