/*
 * Declares every appearance setting with a fallback: getters return built-in defaults and setters
 * do nothing, so an implementation overrides only what it actually stores. An instance that
 * overrides nothing serves both as the fallback before one is installed and as the source of the
 * spec's defaults. The subtitle size is not stored on its own but derived from the caption style's
 * size.
 */
package com.callaza.soundstage.config;

import com.callaza.soundstage.core.video.CaptionStyle;

public interface AppearanceSettings {
    default float driverExcursionGain() { return 1.0f; }
    default void setDriverExcursionGain(float gain) {}
    default boolean smoothUnshownMotion() { return true; }
    default void setSmoothUnshownMotion(boolean smooth) {}
    default boolean stationPage() { return true; }
    default void setStationPage(boolean page) {}
    default String stationVoteName() { return ""; }
    default void setStationVoteName(String name) {}
    default boolean stationMatchArtwork() { return true; }
    default void setStationMatchArtwork(boolean match) {}
    default boolean trackChangeToast() { return true; }
    default boolean trackChangeToastArtwork() { return true; }
    default boolean showSubtitles() { return true; }
    default void setShowSubtitles(boolean showSubtitles) {}
    default String subtitleLanguage() { return ""; }
    default void setSubtitleLanguage(String language) {}
    /** The whole look captions are drawn in; what every single caption setting reads and sets. */
    default CaptionStyle captionStyle()
            { return CaptionStyle.TODAY; }
    default void setCaptionStyle(CaptionStyle style) {}

    /** The three named steps of the older subtitle-size setting. */
    enum SubtitleSize {
        SMALL(78), MEDIUM(100), LARGE(140);
        public final int percent;

        SubtitleSize(int percent) {
            this.percent = percent;
        }

        /**
         * Starts from MEDIUM and replaces the current best only on a strictly smaller distance, so
         * ties keep the earlier winner: 89 is 11 from both SMALL and MEDIUM and gives MEDIUM, 130
         * gives LARGE, and 50 gives SMALL.
         */
        public static SubtitleSize nearest(int percent) {
            SubtitleSize best = MEDIUM;
            for (SubtitleSize s : values()) {
                if (Math.abs(s.percent - percent) < Math.abs(best.percent - percent)) best = s;
            }
            return best;
        }
    }

    /** Derived from the caption style, so the two can never disagree. */
    default SubtitleSize subtitleSize() { return SubtitleSize.nearest(captionStyle().size()); }
    /**
     * Reads captionStyle, changes its size to the step's percent through withSize, and writes it
     * back; on an implementation that leaves setCaptionStyle at its no-op default, nothing
     * changes.
     */
    default void setSubtitleSize(SubtitleSize subtitleSize) {
        setCaptionStyle(captionStyle().withSize(subtitleSize.percent));
    }
    default String cardStyle() { return "card"; }
    default void setCardStyle(String style) {}
}
