/*
 * Backs the appearance settings with a client-scoped config spec. The static block defines every
 * setting on one builder, registers the built spec, and keeps the setting handles in a single
 * static Values, so every instance of this class reads and writes the same shared state. Getters
 * read a handle directly. Setters write one or more handles and then call save, which writes the
 * whole spec to disk at once. Caption settings are read and written as one CaptionStyle, and a
 * cached copy is rebuilt only when any of its thirteen values differs from the last build.
 */
package com.callaza.soundstage.config;

import com.callaza.soundstage.core.video.CaptionStyle;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.BooleanSetting;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.DoubleSetting;
import dev.calbevel.armalib.core.config.EnumSetting;
import dev.calbevel.armalib.core.config.IntSetting;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.StringSetting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Objects;

/**
 * The ArmaConfig source of Soundstage's appearance: how this client draws its
 * speakers, what a featured station's look shows, and which toasts it shows.
 */
public final class AppearanceConfigSpec implements AppearanceSettings {
    /**
     * Resolves to "soundstage_config_internal", the key the spec is registered under; the
     * builder's own name, "soundstage-client", is the one save's error message turns into the file
     * name.
     */
    private static final String REGISTRATION_ID = SettingIds.SPEC + "_config_internal";

    /** The client spec, kept in {@code soundstage-client.aon}. */
    public static final ConfigSpec SPEC;

    private static final Values VALUES;

    static {
        ConfigSpec.Builder builder = ConfigSpec.builder(SettingIds.SPEC + "-client", Scope.CLIENT);
        // Values defines every setting on the builder in its constructor, so it has to run before
        // build is called; registration then takes the finished spec.
        VALUES = new Values(builder);
        SPEC = Configs.register(REGISTRATION_ID, builder.build());
    }

    /** One field per setting, grouped under the {@code appearance} section. */
    static final class Values {
        /**
         * An instance with every method left at its default, so each non-caption setting's spec
         * default is the same value the interface returns when nothing is installed; the caption
         * defaults come from CaptionStyle.TODAY instead.
         */
        private static final AppearanceSettings DEFAULTS = new AppearanceSettings() {};

        final DoubleSetting driverExcursionGain;
        final BooleanSetting smoothUnshownMotion;
        final BooleanSetting stationPage;
        final StringSetting stationVoteName;
        final BooleanSetting stationMatchArtwork;
        final BooleanSetting trackChangeToast;
        final BooleanSetting trackChangeToastArtwork;
        final BooleanSetting showSubtitles;
        final StringSetting captionFont;
        final IntSetting captionSize;
        final StringSetting captionTextColour;
        final IntSetting captionTextOpacity;
        final EnumSetting<CaptionStyle.Edge> captionEdge;
        final StringSetting captionBoxColour;
        final IntSetting captionBoxOpacity;
        final StringSetting captionWindowColour;
        final IntSetting captionWindowOpacity;
        final EnumSetting<CaptionStyle.Position> captionPosition;
        final IntSetting captionLines;
        final EnumSetting<CaptionStyle.SoundTags> captionSoundTags;
        final BooleanSetting captionFade;
        final StringSetting cardStyle;
        final StringSetting subtitleLanguage;

        /** The caption style last built, so it is not rebuilt from raw values on every call. */
        private CaptionStyle made;
        /**
         * The raw colour strings the cached style was built from. The style holds only parsed
         * numbers, and an unparseable string becomes TODAY's colour, so the cache test compares
         * these strings rather than the style's colours.
         */
        private String madeText;
        private String madeBox;
        private String madeWindow;

        /**
         * Pushes the appearance section, defines each setting in turn with its default and help
         * text, and pops the section at the end; every handle is final and assigned only here.
         */
        Values(ConfigSpec.Builder builder) {
            builder.push("appearance",
                    "How this client draws Soundstage's speakers. Affects nothing else.");

            // The range 0.25 to 4.0 matches the clamp in setDriverExcursionGain, so a value set
            // through that setter always lies inside the range the spec declares.
            this.driverExcursionGain = builder.defineInRange("driverExcursionGain",
                    DEFAULTS.driverExcursionGain(), 0.25, 4.0,
                    "How readily a speaker cone reaches its full travel.",
                    "1.0 is the standard look: each cone moves by its size, its cabinet and how hard it",
                    "plays, drawn twice as far as a real one would move. Higher values make quiet music",
                    "easier to see; lower values calm the cones down. The mechanical limit does not",
                    "change: a cone still stops where the cabinet's recess and the driver's own",
                    "suspension say it does, so this cannot push one through its grille.");

            this.smoothUnshownMotion = builder.define("smoothUnshownMotion",
                    DEFAULTS.smoothUnshownMotion(),
                    "Smooth away cone motion faster than this screen's frame rate can show.",
                    "Off draws each cone exactly where it is at every frame.");

            this.stationPage = builder.define("stationPage", DEFAULTS.stationPage(),
                    "Draw a featured station's look on displays as a live page that shows where you point,",
                    "instead of the painted card.");

            this.stationVoteName = builder.define("stationVoteName", DEFAULTS.stationVoteName(),
                    "The name your votes on a featured station's screens carry, sent from this game with each vote.",
                    "Empty until your first vote asks for it. A server that votes for its players uses your account",
                    "name and its own name instead. Set from the station's settings on its screen.");

            this.stationMatchArtwork = builder.define("stationMatchArtwork",
                    DEFAULTS.stationMatchArtwork(),
                    "Colour a featured station's look from the cover art, as its app does. Off keeps the station's",
                    "own colours.");

            this.trackChangeToast = builder.define("trackChangeToast", DEFAULTS.trackChangeToast(),
                    "Show a toast naming the track when playback changes on a receiver nearby.",
                    "Turning it off means no announcement of a track change.");

            this.trackChangeToastArtwork = builder.define("trackChangeToastArtwork",
                    DEFAULTS.trackChangeToastArtwork(),
                    "Show the track's cover art on that toast, and on a display's now-playing card.",
                    "Fetching it means this client connects to whoever hosts the image, which is a",
                    "separate decision from whether to show the toast at all. With this off the",
                    "toast and the card still name the track and nothing is downloaded.");

            this.showSubtitles = builder.define("showSubtitles", DEFAULTS.showSubtitles(),
                    "Show a screen's subtitle captions, when the video playing on it has any.",
                    "Off draws no captions; nothing else about the screen's picture changes.");

            // The caption defaults are TODAY's.
            CaptionStyle t = CaptionStyle.TODAY;
            // Only names in CaptionStyle.FONTS are allowed, and the help text is built by joining
            // that same list, so the two always list the same fonts.
            this.captionFont = builder.defineOneOf("captionFont", t.font(), CaptionStyle.FONTS,
                    "The face captions are drawn in: " + String.join(", ", CaptionStyle.FONTS) + ".",
                    "Every caption setting is set from the Caption style page; there is rarely a reason to edit them here.");
            this.captionSize = builder.defineInRange("captionSize", t.size(), 50, 300,
                    "How large captions are, in percent: 100 is the size they have always had.");
            // Reads the older key appearance.subtitleSize into this setting by converting its
            // named step through sizeFromName; for example, a stored " large " becomes 140.
            this.captionSize.alias("appearance.subtitleSize", Values::sizeFromName);
            this.captionTextColour = builder.define("captionTextColour", CaptionStyle.hex(t.textRgb()),
                    "The colour of a caption's text, as #RRGGBB.");
            this.captionTextOpacity = builder.defineInRange("captionTextOpacity", t.textOpacity(), 25, 100,
                    "How solid a caption's text is, in percent.");
            this.captionEdge = builder.defineEnum("captionEdge", t.edge(),
                    "What edges the letters: NONE, OUTLINE, SHADOW, RAISED or DEPRESSED.");
            this.captionBoxColour = builder.define("captionBoxColour", CaptionStyle.hex(t.boxRgb()),
                    "The colour of the box behind each line, as #RRGGBB.");
            this.captionBoxOpacity = builder.defineInRange("captionBoxOpacity", t.boxOpacity(), 0, 100,
                    "How solid the box behind each line is, in percent; 0 draws none.");
            this.captionWindowColour = builder.define("captionWindowColour", CaptionStyle.hex(t.windowRgb()),
                    "The colour of the window behind the whole caption, as #RRGGBB.");
            this.captionWindowOpacity = builder.defineInRange("captionWindowOpacity", t.windowOpacity(), 0, 100,
                    "How solid the window behind the whole caption is, in percent; 0 draws none.");
            this.captionPosition = builder.defineEnum("captionPosition", t.position(),
                    "Where a caption stands: FOOT of the display, INSIDE the picture, or the TOP.");
            this.captionLines = builder.defineInRange("captionLines", t.lines(), 1, 3,
                    "The most lines a caption shows; a longer one shows its last lines.");
            this.captionSoundTags = builder.defineEnum("captionSoundTags", t.soundTags(),
                    "Sound descriptions such as [door creaks]: SHOW, DIM or HIDE them.");
            this.captionFade = builder.define("captionFade", t.fade(),
                    "Fade captions in and out rather than switching them.");

            this.cardStyle = builder.define("cardStyle", DEFAULTS.cardStyle(),
                    "What a display shows while it plays without a picture: card, the plain now-playing card; random, a",
                    "new scene on each display every 3 minutes; random_track, a new scene on each track (every 3",
                    "minutes on a track with no end); or a scene an installed visualizer add-on offers, by its name",
                    "(such as visualizers:halo). Set from the display menu.");

            this.subtitleLanguage = builder.define("subtitleLanguage", DEFAULTS.subtitleLanguage(),
                    "The language subtitles are chosen in when a track is on Auto: empty for the game's own language,",
                    "or a game language code such as es_es. Set from the display menu.");

            builder.pop();
        }

        /** Old files held {@code appearance.subtitleSize} as a named step. */
        static Object sizeFromName(Object raw) {
            // Only a string is converted; any other value, including a number, gives null.
            if (raw instanceof String name) {
                try {
                    // Whitespace is stripped and the case is folded with Locale.ROOT, so "small"
                    // and " Small " both give SMALL's 78 whatever the machine's locale.
                    return SubtitleSize.valueOf(name.strip().toUpperCase(Locale.ROOT)).percent;
                } catch (IllegalArgumentException e) {
                    // A name that matches no step, such as "huge", gives null rather than a
                    // guessed size.
                    return null;
                }
            }
            return null;
        }

        /** The caption style read from the settings, rebuilt only when a value has changed. */
        CaptionStyle style() {
            // The colours are read once and used both for the cache test and for the build, so the
            // strings remembered below are exactly the ones the new style was parsed from.
            String text = captionTextColour.get();
            String box = captionBoxColour.get();
            String window = captionWindowColour.get();
            CaptionStyle last = made;
            // A cache hit needs all thirteen values to match: the colours against the remembered
            // strings, everything else against the cached style's own fields. A single change,
            // such as captionLines going from 2 to 3, causes a rebuild.
            if (last != null && Objects.equals(text, madeText)
                    && Objects.equals(box, madeBox) && Objects.equals(window, madeWindow)
                    && last.font().equals(captionFont.get())
                    && last.size() == captionSize.get()
                    && last.textOpacity() == captionTextOpacity.get()
                    && last.edge() == captionEdge.get()
                    && last.boxOpacity() == captionBoxOpacity.get()
                    && last.windowOpacity() == captionWindowOpacity.get()
                    && last.position() == captionPosition.get()
                    && last.lines() == captionLines.get()
                    && last.soundTags() == captionSoundTags.get()
                    && last.fade() == captionFade.get()) {
                return last;
            }
            CaptionStyle t = CaptionStyle.TODAY;
            // Each colour falls back to today's colour when its text cannot be parsed.
            CaptionStyle style = new CaptionStyle(captionFont.get(), captionSize.get(),
                    CaptionStyle.parseHex(text, t.textRgb()), captionTextOpacity.get(), captionEdge.get(),
                    CaptionStyle.parseHex(box, t.boxRgb()), captionBoxOpacity.get(),
                    CaptionStyle.parseHex(window, t.windowRgb()), captionWindowOpacity.get(),
                    captionPosition.get(), captionLines.get(), captionSoundTags.get(), captionFade.get());
            // The inputs of this build are recorded next to it. With a text colour of "#zz0000",
            // the style gets TODAY's text colour while madeText keeps "#zz0000", so the next call
            // with that unchanged setting still hits the cache.
            madeText = text;
            madeBox = box;
            madeWindow = window;
            made = style;
            return style;
        }

        /** Writes a caption style into its settings, a value at a time. */
        void store(CaptionStyle style) {
            // Each set changes one handle and nothing is saved here; setCaptionStyle saves once
            // after all thirteen are written. Colours go back in as hex text through
            // CaptionStyle.hex.
            captionFont.set(style.font());
            captionSize.set(style.size());
            captionTextColour.set(CaptionStyle.hex(style.textRgb()));
            captionTextOpacity.set(style.textOpacity());
            captionEdge.set(style.edge());
            captionBoxColour.set(CaptionStyle.hex(style.boxRgb()));
            captionBoxOpacity.set(style.boxOpacity());
            captionWindowColour.set(CaptionStyle.hex(style.windowRgb()));
            captionWindowOpacity.set(style.windowOpacity());
            captionPosition.set(style.position());
            captionLines.set(style.lines());
            captionSoundTags.set(style.soundTags());
            captionFade.set(style.fade());
        }
    }

    @Override
    public float driverExcursionGain() {
        // The setting holds a boxed Double; the inner cast unboxes it and the outer cast narrows
        // it to float.
        return (float) (double) VALUES.driverExcursionGain.get();
    }

    @Override
    public void setDriverExcursionGain(float gain) {
        // Clamped to the setting's range.
        double clamped = Math.max(0.25, Math.min(4.0, gain));
        // For example, a gain of 0.1 is stored as 0.25 and a gain of 5.0 as 4.0; a gain already in
        // range is only widened to double.
        VALUES.driverExcursionGain.set(clamped);
        // Each setter writes the file straight away, so a failed write reaches the caller as an
        // UncheckedIOException after the in-memory value has already changed.
        save();
    }

    @Override
    public boolean smoothUnshownMotion() {
        return VALUES.smoothUnshownMotion.get();
    }

    @Override
    public void setSmoothUnshownMotion(boolean smooth) {
        VALUES.smoothUnshownMotion.set(smooth);
        save();
    }

    @Override
    public boolean stationPage() {
        return VALUES.stationPage.get();
    }

    @Override
    public void setStationPage(boolean page) {
        VALUES.stationPage.set(page);
        save();
    }

    @Override
    public String stationVoteName() {
        return VALUES.stationVoteName.get();
    }

    @Override
    public void setStationVoteName(String name) {
        VALUES.stationVoteName.set(name);
        save();
    }

    @Override
    public boolean stationMatchArtwork() {
        return VALUES.stationMatchArtwork.get();
    }

    @Override
    public void setStationMatchArtwork(boolean match) {
        VALUES.stationMatchArtwork.set(match);
        save();
    }

    @Override
    public boolean trackChangeToast() {
        return VALUES.trackChangeToast.get();
    }

    @Override
    public boolean trackChangeToastArtwork() {
        return VALUES.trackChangeToastArtwork.get();
    }

    @Override
    public boolean showSubtitles() {
        return VALUES.showSubtitles.get();
    }

    @Override
    public void setShowSubtitles(boolean showSubtitles) {
        VALUES.showSubtitles.set(showSubtitles);
        save();
    }

    @Override
    public String cardStyle() {
        return VALUES.cardStyle.get();
    }

    @Override
    public void setCardStyle(String style) {
        // A null style becomes "card", the same value the interface default returns.
        VALUES.cardStyle.set(style == null ? "card" : style);
        save();
    }

    @Override
    public String subtitleLanguage() {
        return VALUES.subtitleLanguage.get();
    }

    @Override
    public void setSubtitleLanguage(String language) {
        // A null language becomes the empty string, which the help text defines as following the
        // game's own language.
        VALUES.subtitleLanguage.set(language == null ? "" : language);
        save();
    }

    @Override
    public CaptionStyle captionStyle() {
        // Goes through the cache in Values, so repeated calls with unchanged settings return the
        // same CaptionStyle instance.
        return VALUES.style();
    }

    @Override
    public void setCaptionStyle(CaptionStyle style) {
        // A null style resets every caption setting to CaptionStyle.TODAY's values before the
        // single save.
        VALUES.store(style == null ? CaptionStyle.TODAY : style);
        save();
    }

    /** Persists the spec; a failure to write the file is thrown unchecked. */
    static void save() {
        try {
            // Saves the whole registered spec, not just the setting whose setter called it.
            Configs.save(SPEC);
        } catch (IOException e) {
            // The message names the file "soundstage-client.aon", built from the same id as the
            // builder's name.
            throw new UncheckedIOException(SettingIds.SPEC + "-client.aon could not be saved", e);
        }
    }
}
