package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.html.Element;

import java.util.function.Function;

/**
 * The style read-back provider: resolved styles, environment match values and viewport
 * metrics, as reported by the shell rendering the document.
 */
public interface Readback {

    /**
     * The resolved style of an element for a pseudo-element ("" for the element itself),
     * or null when there is none.
     */
    Resolved resolve(Element element, String pseudo);

    /** An element's resolved style plus the used-value map. */
    record Resolved(Style style, Function<String, String> used) {}

    /** The environment match values, for MediaQueryList resolution. */
    Media.State media();

    /** Registers a listener for environment changes. */
    Runnable onEnvironment(Runnable listener);

    /** The current viewport metrics. */
    ViewportMetrics viewport();
}
