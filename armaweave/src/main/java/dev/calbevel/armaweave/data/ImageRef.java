/*
 * Names an image either as a stored asset or as a host texture, chosen by prefix in of(), and both
 * kinds expose a string key. A key may carry a filter tail followed by marks at its end.
 * stripMarks peels the marks off in any order, repeats included, and filterOf and source then
 * split what remains. For "a.png#filter(blur)#nearest", source gives "a.png" and filterOf gives
 * "blur".
 */
package dev.calbevel.armaweave.data;

/**
 * What an image source names: a stored asset or a host texture. {@link #key()} is the render-side
 * identity, {@link #width()}/{@link #height()} the known source size (0 unknown).
 */
public sealed interface ImageRef extends Data permits ImageRef.Stored, ImageRef.HostTexture {
    /** Prefix of host texture ids. */
    String HOST_PREFIX = "mc:";

    /** Marks appended to a key. */
    String NEAREST = "#nearest";
    String UNTURNED = "#unturned";
    String LAID_OUT = "#laidout";

    /**
     * Opens the filter tail of a key; the tail runs to a closing {@code )} at the end of the key.
     */
    String FILTER = "#filter(";

    String key();

    /** Whether {@code w} by {@code h} departs from {@code ratio} by more than a thousandth of {@code w}. */
    static boolean stretched(float w, float h, float ratio) {
        // The tolerance scales with w: for ratio 2 and h 50, a w of 100 matches, while a w of 101
        // is off by 1, which is above 0.101.
        return Math.abs(w - ratio * h) > 0.001F * w;
    }

    /** The filter value in a key's filter tail, after its marks are stripped; null when there is none. */
    static String filterOf(String key) {
        key = stripMarks(key);
        int at = key.lastIndexOf(FILTER);
        // The filter tail counts only if the stripped key ends with ")", and lastIndexOf picks the
        // last "#filter(" when several appear.
        return at >= 0 && key.endsWith(")") ? key.substring(at + FILTER.length(), key.length() - 1) : null;
    }
    /** The key without its marks and filter tail. */
    static String source(String key) {
        key = stripMarks(key);
        int at = key.lastIndexOf(FILTER);
        return at >= 0 && key.endsWith(")") ? key.substring(0, at) : key;
    }
    private static String stripMarks(String key) {
        // Repeats until a pass strips nothing, so "x#nearest#unturned#nearest" loses all three
        // marks.
        for (boolean more = true; more; ) {
            more = false;
            for (String mark : new String[]{NEAREST, UNTURNED, LAID_OUT}) {
                if (key.endsWith(mark)) { key = key.substring(0, key.length() - mark.length()); more = true; }
            }
        }
        return key;
    }
    /** {@code id} with the unturned and nearest marks appended as asked. */
    static String marked(String id, boolean nearest, boolean unturned) {
        // Puts the unturned mark before the nearest mark; stripMarks removes both whatever order
        // they come in.
        return id + (unturned ? UNTURNED : "") + (nearest ? NEAREST : "");
    }

    /** The known source width, 0 when unknown. */
    int width();
    /** The known source height, 0 when unknown. */
    int height();

    /** A host texture when {@code src} has the host prefix, else a stored asset. */
    static ImageRef of(String src, int width, int height) {
        return src.startsWith(HOST_PREFIX) ? new HostTexture(src, width, height)
                : new Stored(src, width, height);
    }

    /** A stored asset: a url the provider fetches and decodes. */
    record Stored(String src, int width, int height) implements ImageRef {
        @Override public String key() { return src; }
    }

    /** A host texture, named by id. */
    record HostTexture(String id, int width, int height) implements ImageRef {
        @Override public String key() { return id; }
    }
}
