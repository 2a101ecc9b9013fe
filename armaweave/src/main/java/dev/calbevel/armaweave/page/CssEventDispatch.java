/*
 * Sends a page view's buffered CSS transition and animation events into its live document as DOM
 * events, flushing the document's style first. Each event's details name the property or
 * animation, its elapsed time, its pseudo-element and the run itself.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.dom.CssRun;
import dev.calbevel.armaweave.dom.Document;

import java.util.HashMap;
import java.util.Map;

/** In-document CSS event export. */
final class CssEventDispatch {

    private CssEventDispatch() {}

    /**
     * Dispatches the buffered CSS transition and animation events to the live document,
     * after flushing its style.
     */
    static void send(PageView pv) {
        Document doc = pv.liveDoc;
        // Returning here never takes from the buffer, so its events stay in place.
        if (doc == null || doc.events() == null) return;
        doc.flushStyle();
        // take empties the buffer, so each event is sent only once.
        for (var e : pv.motion.events.take()) {
            CssRun run = e.run();
            Map<String, Object> details = new HashMap<>();
            details.put(run.transition ? "propertyName" : "animationName", run.name);
            details.put("elapsedTime", e.elapsed());
            // An event without a pseudo-element gets an empty string rather than null.
            details.put("pseudoElement", run.pseudo == null ? "" : run.pseudo);
            details.put("animation", run);
            doc.events().dispatch(doc.event(e.type(), run.owner, true, false, details));
        }
    }
}
