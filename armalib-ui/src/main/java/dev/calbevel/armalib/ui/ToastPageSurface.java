/*
 * Keeps one opened surface in step with the spec, content and GUI scale asked for on each frame.
 * Every update either releases the surface and opens a fresh one, when the surface has closed or
 * the spec is unequal, or patches the live one. Patching means a resize when the float scale
 * differs and a publish when the values differ by equals. The fields spec, shown and scale mirror
 * what the live backing was last given, and release clears them together with it, so the next
 * update always starts from an open.
 */
package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.ui.surface.ModResources;

import java.util.Objects;

/**
 * Keeps one page surface for a toast up to date: it opens the surface when none is open, reopens it when
 * the spec changes or the surface was closed, resizes it only when the GUI scale changes, and publishes
 * values only when they differ from what it already shows.
 *
 * @param <B> the open surface - what the opener hands back and what the caller draws from
 */
final class ToastPageSurface<B extends ToastPageSurface.Backing> implements AutoCloseable {

    /** The slice of an open surface the policy touches, so a test can stand one in. */
    interface Backing {
        /** Publishes page content. Called only when the content changed. */
        void publish(UiToast.PageValues values);

        /** Resizes and relays out, keeping content. Called only when the GUI scale changes. */
        void resize(float widthPx, float heightPx, float guiScale);

        /** Records this frame's area in pixels. */
        void seen(float area);

        /**
         * True once the surface has shut, even if this class did not shut it; update then reopens
         * it rather than patching it.
         */
        boolean closed();

        /** Closes the surface. {@link #release} only calls it on a surface that is not closed yet. */
        void close();
    }

    /** Opens a surface for a spec, its initial content, and the GUI scale. */
    interface Opener<B> {
        /**
         * The surface returned already shows the values at this scale, so update neither publishes
         * nor resizes right after opening.
         */
        B open(Spec spec, UiToast.PageValues values, float guiScale);
    }

    /**
     * What a surface is built for. A different spec reopens the surface; per-value content goes through
     * {@link #update} and is republished instead.
     */
    record Spec(ModResources resources, String page, int width, int height) { }

    private final Opener<B> opener;
    private B backing;
    private Spec spec;
    /** What the surface currently shows. Compared by value before every publish. */
    private UiToast.PageValues shown;
    /** The GUI scale of the last relayout, so a scale change is the only thing that re-lays it out. */
    private float scale;

    ToastPageSurface(Opener<B> opener) {
        this.opener = opener;
    }

    /**
     * The pixel side for a GUI-unit side at a GUI scale: rounded, and floored at one so a size under a
     * pixel never collapses.
     */
    static int pixels(int guiUnits, double guiScale) {
        // For example, 13 units at scale 1.5 give 19.5, which rounds to 20; 0 units give 0, which
        // the floor lifts to 1.
        return Math.max(1, (int) Math.round(guiUnits * guiScale));
    }

    /**
     * Brings the surface up to date with {@code spec} and {@code values} and returns it, opening it when
     * it is shut, reopening it when {@code spec} differs or the surface was closed, relaying out only on a
     * GUI-scale change, and republishing only when {@code values} differ by value. {@code values} is kept.
     */
    B update(Spec newSpec, UiToast.PageValues values, double guiScale) {
        // Scales are compared as floats, so two doubles equal after narrowing do not count as a
        // change.
        float s = (float) guiScale;
        // Release runs before the open below, so the old surface is closed and the fields cleared
        // before its replacement exists.
        if (backing != null && (backing.closed() || !newSpec.equals(spec))) {
            release();
        }
        if (backing == null) {
            backing = opener.open(newSpec, values, s);
            spec = newSpec;
            shown = values;
            scale = s;
        } else {
            // Width and height reach resize only here, because an unequal spec has already forced
            // a reopen; a size change therefore never resizes.
            if (s != scale) {
                backing.resize(newSpec.width, newSpec.height, s);
                scale = s;
            }
            // Objects.equals tolerates null values, and an equal but distinct instance is not
            // republished.
            if (!Objects.equals(values, shown)) {
                backing.publish(values);
                shown = values;
            }
        }
        // Reported in the surface's real pixels, not its GUI units.
        backing.seen((float) pixels(newSpec.width, s) * pixels(newSpec.height, s));
        return backing;
    }

    /** Whether a surface is open. */
    boolean open() {
        return backing != null;
    }

    /** Closes the open surface, if any, and forgets it. */
    void release() {
        // The fields are cleared before close runs, so a close that throws still leaves this
        // object with no surface.
        B old = backing;
        backing = null;
        spec = null;
        shown = null;
        // The closed check keeps a surface that shut itself from being closed a second time.
        if (old != null && !old.closed()) {
            old.close();
        }
    }

    @Override
    public void close() {
        release();
    }
}
