/*
 * Resolves the appearance setting's card-style word into the style actually used: the card, one of
 * the two random words, or a namespaced scene key. normalise canonicalises the raw word. chosen
 * then falls back to the card when a random word finds no installed scene, or when a scene key
 * matches no installed add-on. The answer is cached in one volatile record keyed on the identities
 * of the setting string and the scene list.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.config.SoundstageAppearance;

import java.util.List;
import java.util.Locale;

/**
 * Visualizer scene resolution: whether a style is the card, a random pick
 * from the installed scenes, or one scene -- falling back to the card when
 * the style names no installed scene or no scene is installed.
 * <p>
 * Scenes are the installed add-ons' {@code Visual} declarations, listed by
 * {@link Addons}.
 */
public final class VisualizerStyles {

    /**
     * The built-in style: the album card, not a scene.
     */
    public static final String CARD = "card";
    /**
     * A random scene.
     */
    public static final String RANDOM = "random";
    /**
     * The second random style word.
     */
    public static final String RANDOM_TRACK = "random_track";

    /**
     * The scene prefix put before bare style words.
     */
    static final String OLD_SCENES = "visualizers:";

    /**
     * Replaced as a whole record, so a reader never pairs one setting with another setting's
     * style.
     */
    private static volatile Chosen chosen;

    private VisualizerStyles() {
    }

    /**
     * Whether the style is one of the random words.
     *
     * @param style a resolved style word
     * @return {@code true} for the random words
     */
    public static boolean isRandom(final String style) {
        return RANDOM.equals(style) || RANDOM_TRACK.equals(style);
    }

    /**
     * Every installed scene.
     *
     * @return the scenes
     */
    public static List<Addons.Visual> scenes() {
        return Addons.visualizers();
    }

    /**
     * One installed scene by key.
     *
     * @param style the scene key
     * @return the scene, or {@code null} when no installed add-on declares it
     */
    public static Addons.Visual scene(final String style) {
        if (style == null) return null;
        for (final Addons.Visual scene : Addons.visualizers()) {
            // Exact, case-sensitive match on the key; when two add-ons declare the same key, the
            // first listed wins.
            if (scene.key().equals(style)) return scene;
        }
        return null;
    }

    private record Chosen(String setting, List<Addons.Visual> scenes, String style) {
    }

    /**
     * The resolved choice, cached on the identity of the setting and the
     * scene list and rebuilt when either of them changed.
     *
     * @return the resolved style word
     */
    public static String chosen() {
        final String setting = SoundstageAppearance.cardStyle();
        final List<Addons.Visual> scenes = scenes();
        final Chosen last = chosen;
        // Compares by identity, not equals: an equal but newly built string or list counts as a
        // change and simply recomputes.
        if (last != null && last.setting() == setting && last.scenes() == scenes) {
            return last.style();
        }
        String style = normalise(setting);
        // Example: "Random" normalises to "random" and becomes card when no scene is installed;
        // "foo" becomes "visualizers:foo" and becomes card unless an add-on declares that key.
        if (!CARD.equals(style) && (isRandom(style) ? scenes.isEmpty() : scene(style) == null)) {
            style = CARD;
        }
        chosen = new Chosen(setting, scenes, style);
        return style;
    }

    /**
     * Normalises a style word: blank means the card, a value carrying any
     * namespace is returned stripped but otherwise untouched, the card and
     * random words are lower-cased, and any other bare word gets the scene
     * prefix.
     *
     * @param style any style word, prefixed or not
     * @return the normalised word
     */
    static String normalise(final String style) {
        if (style == null || style.isBlank()) return CARD;
        final String s = style.strip();
        // Any colon counts as a namespace, and the word keeps its case, so "Pack:Waves" is
        // returned as is.
        if (s.indexOf(':') >= 0) return s;
        final String lower = s.toLowerCase(Locale.ROOT);
        if (lower.equals(CARD) || isRandom(lower)) return lower;
        // Bare words are lower-cased before the prefix goes on, so " Waves " becomes
        // "visualizers:waves".
        return OLD_SCENES + lower;
    }

}
