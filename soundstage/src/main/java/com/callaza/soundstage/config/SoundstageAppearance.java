/*
 * Gives the rest of the code static access to the appearance settings by passing every call to one
 * installed AppearanceSettings. Until install is called, and after it is called with null, an
 * instance that overrides nothing answers: getters return the built-in defaults and setters are
 * silently dropped.
 */
package com.callaza.soundstage.config;

import com.callaza.soundstage.core.video.CaptionStyle;

public final class SoundstageAppearance {
    private SoundstageAppearance() {
    }

    private static final AppearanceSettings DEFAULTS = new AppearanceSettings() {
    };

    /**
     * Volatile so that a settings object installed on one thread is seen by other threads calling
     * these methods; each method reads the field once, so a single call never mixes two
     * implementations.
     */
    private static volatile AppearanceSettings settings = DEFAULTS;

    public static void install(AppearanceSettings platformSettings) {
        settings = platformSettings == null ? DEFAULTS : platformSettings;
    }

    public static float driverExcursionGain() { return settings.driverExcursionGain(); }

    public static void setDriverExcursionGain(float gain) {
        settings.setDriverExcursionGain(gain);
    }

    public static boolean smoothUnshownMotion() { return settings.smoothUnshownMotion(); }

    public static void setSmoothUnshownMotion(boolean smooth) {
        settings.setSmoothUnshownMotion(smooth);
    }

    public static boolean stationPage() { return settings.stationPage(); }

    public static void setStationPage(boolean page) { settings.setStationPage(page); }

    public static String stationVoteName() { return settings.stationVoteName(); }

    public static void setStationVoteName(String name) { settings.setStationVoteName(name); }

    public static boolean stationMatchArtwork() { return settings.stationMatchArtwork(); }

    public static void setStationMatchArtwork(boolean match) {
        settings.setStationMatchArtwork(match);
    }

    public static boolean trackChangeToast() { return settings.trackChangeToast(); }

    public static boolean trackChangeToastArtwork() { return settings.trackChangeToastArtwork(); }

    public static String cardStyle() { return settings.cardStyle(); }

    public static void setCardStyle(String style) { settings.setCardStyle(style); }

    public static boolean showSubtitles() { return settings.showSubtitles(); }

    public static void setShowSubtitles(boolean showSubtitles) {
        settings.setShowSubtitles(showSubtitles);
    }

    public static String subtitleLanguage() { return settings.subtitleLanguage(); }

    public static void setSubtitleLanguage(String language) {
        settings.setSubtitleLanguage(language);
    }

    public static CaptionStyle captionStyle() {
        return settings.captionStyle();
    }

    public static void setCaptionStyle(CaptionStyle style) {
        settings.setCaptionStyle(style);
    }

    /**
     * Answered by the installed object's subtitleSize, which by default is derived from that
     * object's caption style rather than stored separately.
     */
    public static AppearanceSettings.SubtitleSize subtitleSize() { return settings.subtitleSize(); }

    /**
     * With the defaults installed this changes nothing, because the default setCaptionStyle it
     * goes through does nothing.
     */
    public static void setSubtitleSize(AppearanceSettings.SubtitleSize subtitleSize) {
        settings.setSubtitleSize(subtitleSize);
    }
}
