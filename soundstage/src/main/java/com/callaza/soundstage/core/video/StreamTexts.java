/*
 * Turns a stream's HLS text renditions into subtitle options and back. options keys each rendition
 * as PREFIX plus its list index, and autoKey lets SubtitleChoice pick an index from language,
 * default and forced flags. indexOf parses a key back to the index. Keys depend on list order, so
 * every call must see the same rendition list.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.hls.HlsRendition;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream's text renditions as subtitle options, keyed by their position in the rendition list.
 */
public final class StreamTexts {

    public static final String PREFIX = "t:";

    private StreamTexts() {}

    public static List<SubtitleChoice.Option> options(List<HlsRendition> text) {
        List<SubtitleChoice.Option> options = new ArrayList<>();
        for (int i = 0; i < text.size(); i++) {
            HlsRendition rendition = text.get(i);
            String name = SubtitleChoice.cleanTitle(rendition.name());
            // When the cleaned name is empty, the label is built from the language and the forced
            // flag.
            String label = name.isEmpty() ? SubtitleChoice.mediaLabel(rendition.language(), null, rendition.forced()) : name;
            options.add(new SubtitleChoice.Option(PREFIX + i, label));
        }
        return options;
    }

    public static String autoKey(List<HlsRendition> text, String browserLanguage) {
        // No pick gives null rather than a key.
        return SubtitleChoice.autoIndex(text.size(),
                        index -> text.get(index).language(), index -> text.get(index).isDefault(),
                        index -> text.get(index).forced(), browserLanguage)
                .map(index -> PREFIX + index).orElse(null);
    }

    /** The rendition index an option key names; -1 when it isn't one. */
    public static int indexOf(String key) {
        if (key == null || !key.startsWith(PREFIX)) {
            return -1;
        }
        try {
            // Math.max folds negative numbers to -1, so "t:-5" is not a key either; an index past
            // the list is not checked here.
            return Math.max(-1, Integer.parseInt(key.substring(PREFIX.length())));
        } catch (NumberFormatException malformed) {
            return -1;
        }
    }
}
