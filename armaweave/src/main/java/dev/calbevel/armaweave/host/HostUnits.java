/*
 * Stateless helpers that divide host-side input by the page zoom on the way in and multiply page
 * geometry by it on the way out. Whenever scaling would change nothing, they return the argument
 * itself.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.FindResult;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.ScrollOffset;
import dev.calbevel.armaweave.embed.TextInputState;
import dev.calbevel.armaweave.embed.WindowHandler;
import dev.calbevel.armaweave.input.InputEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts geometry between page (CSS) units and host units by the page zoom.
 */
final class HostUnits {
    private HostUnits() {}

    /** Host → page: divides a located event's position by the zoom, and a pixel-mode
     *  wheel's deltas as well. */
    static InputEvent toPage(InputEvent event, float zoom) {
        // Example at zoom 2: a pointer at host (100, 40) reaches the page at (50, 20); events
        // without a position pass untouched.
        if (zoom == 1f || !(event instanceof InputEvent.Located l)) return event;
        /* Leave events pass through unscaled. */
        if (event instanceof InputEvent.Pointer p
                && p.type() == InputEvent.Pointer.Type.LEAVE) return event;
        // Line- and page-mode wheels fall through to plain position scaling and keep their deltas.
        if (event instanceof InputEvent.Wheel w && w.mode() == InputEvent.DeltaMode.PIXEL)
            return InputEvent.Wheel.builder(w.x() / zoom, w.y() / zoom)
                    .deltaX(w.deltaX() / zoom).deltaY(w.deltaY() / zoom)
                    .mode(w.mode()).modifiers(w.modifiers()).build();
        return l.at(l.x() / zoom, l.y() / zoom);
    }

    /** Page → host: multiplies by the zoom. */
    static InputEvent toHost(InputEvent event, float zoom) {
        // Reuses toPage with the reciprocal zoom, so LEAVE events and non-pixel wheel deltas stay
        // unscaled here too.
        return toPage(event, 1f / zoom);
    }

    /** Drag regions from CSS pixels to host units: x, y, width, height and a flag per region. */
    static List<WindowHandler.DragRegion> dragRegions(float[] css, float zoom) {
        List<WindowHandler.DragRegion> out = new ArrayList<>(css.length / 5);
        // Reads five floats per region and ignores a shorter trailing group, so 12 floats give two
        // regions.
        for (int i = 0; i + 4 < css.length; i += 5)
            out.add(new WindowHandler.DragRegion(css[i] * zoom, css[i + 1] * zoom,
                    css[i + 2] * zoom, css[i + 3] * zoom, css[i + 4] != 0f));
        return out;
    }

    /** Text-input geometry to host units. */
    static TextInputState textInput(TextInputState css, float zoom) {
        if (css == null || zoom == 1f) return css;
        return TextInputState.builder(css.type())
                .x(css.x() * zoom).y(css.y() * zoom).w(css.w() * zoom).h(css.h() * zoom)
                .build();
    }

    static ScrollOffset scroll(float[] css, float zoom) {
        // Expects at least five values, as box expects four, and scales each by the zoom.
        return css == null ? null : new ScrollOffset(css[0] * zoom, css[1] * zoom,
                css[2] * zoom, css[3] * zoom, css[4] * zoom);
    }

    static ElementBox box(float[] css, float zoom) {
        return css == null ? null : new ElementBox(css[0] * zoom, css[1] * zoom,
                css[2] * zoom, css[3] * zoom);
    }

    /** Scales the found rectangle to host units; a result with no active match passes
     *  unchanged. */
    static FindResult find(FindResult css, float zoom) {
        // A negative active index means no match, so its rectangle is left unscaled.
        if (css == null || zoom == 1f || css.active() < 0) return css;
        return new FindResult(css.count(), css.active(), css.x() * zoom, css.y() * zoom,
                css.width() * zoom, css.height() * zoom);
    }
}
