/*
 * Lets a source offer its own subtitle tracks. options lists them, autoKey picks one for a
 * preferred language, and extract pushes the chosen track's cues into a sink, asking the supplier
 * whether to go on.
 */
package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.CueSink;
import com.callaza.soundstage.core.video.SubtitleChoice;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Subtitles a source provides itself.
 */
public interface SubtitleSource {
    /**
     * The subtitle options this source offers.
     */
    List<SubtitleChoice.Option> options();

    /**
     * The key chosen automatically for the given preference, or null when there is none.
     */
    @Nullable
    String autoKey(@Nullable String preferred);

    /**
     * Pushes the cues of {@code key} into {@code sink}, asking {@code wanted} whether to go on.
     */
    void extract(String key, CueSink sink, BooleanSupplier wanted);

    /**
     * Whether cues of {@code key} last to the end of the video.
     */
    default boolean lasts(String key) {
        // By default, no key's cues are treated as lasting to the end.
        return false;
    }
}
