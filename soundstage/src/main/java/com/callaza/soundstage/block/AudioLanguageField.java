/*
 * The receiver's audio-language preference in its saved data: written as "audioLanguage" only when
 * one is set, and read back through AudioChoice.languageTag, so a saved value that is no language
 * tag loads as none.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.core.video.AudioChoice;

import dev.calbevel.armalib.platform.block.SaveView;

import org.jetbrains.annotations.Nullable;

/** Saves and loads a receiver's audio-language preference. */
final class AudioLanguageField {

	static final String KEY = "audioLanguage";

	private AudioLanguageField() {
	}

	static void save(SaveView.Writer out, @Nullable String language) {
		if (language != null) out.putString(KEY, language);
	}

	static @Nullable String load(SaveView.Reader in) {
		return AudioChoice.languageTag(in.getStringOrNull(KEY));
	}
}
