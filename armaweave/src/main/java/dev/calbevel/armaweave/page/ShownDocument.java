/*
 * Captures what a page is showing so it can be shown again: the parse, its source, title, model
 * snapshot, control states, scroll offsets, viewport key and hosted frames. One factory wraps a
 * fresh parse with empty state; the other reads the live state of a PageView's screen layer, which
 * is the first layer.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.data.ScrollState;
import dev.calbevel.armaweave.data.Snapshot;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document this page is showing: the cached parse, where it came from, and
 * the state needed to show it again.
 *
 * @param parsed the parse
 * @param source where {@code parsed} came from
 * @param title  the document title
 * @param model  the model snapshot
 * @param controls control states
 * @param scrolls scroll offsets
 * @param viewportKey the key of the screen's box, or null
 * @param frames hosted frame elements of the screen layer, by id
 */
public record ShownDocument(ParseCache.Parsed parsed, Page.Source source, String title, Snapshot model,
                            ControlStates controls, List<ScrollState.Offset> scrolls,
                            String viewportKey, Map<Integer, Element> frames) {

    /** A document with an empty model, fresh controls and no scrolls or frames. */
    public static ShownDocument of(ParseCache.Parsed parsed, Page.Source source) {
        // The title is read from the parsed root, while the model, controls, scrolls and frames
        // start empty.
        return new ShownDocument(parsed, source, Links.title(parsed.page().root()),
            Snapshot.of(Map.of()), new ControlStates(), List.of(), null, Map.of());
    }

    /** What the screen layer is showing now, or null when it shows no parse. */
    static ShownDocument of(PageView pv) {
        // No layers, or a screen with no parse, yields null.
        PageView.Layer screen = pv.layers.isEmpty() ? null : pv.layers.get(0);
        if (screen == null || screen.parsed == null) return null;
        Snapshot model = screen.snapshot();
        List<ScrollState.Offset> scrolls = new ArrayList<>();
        for (var e : pv.scrolls.entrySet()) {
            Float x = pv.scrollsX.get(e.getKey());
            // Vertical offsets come from scrolls and horizontal ones from scrollsX, with 0 when
            // missing; keys present only in scrollsX are not recorded.
            scrolls.add(new ScrollState.Offset(0, e.getKey(), x == null ? 0 : x, e.getValue(), false));
        }
        // only frames hosted by the screen layer
        Map<Integer, Element> frames = new LinkedHashMap<>();
        for (HostedFrames.HostedFrame f : pv.hosted.framesById.values())
            if (f.layer.id == 0) frames.put(f.id, f.element);
        // The title is empty when the screen has no root.
        String title = screen.root == null ? "" : Links.title(screen.root);
        // A screen without a snapshot gets an empty model, and one without a box has no viewport
        // key.
        return new ShownDocument(screen.parsed, pv.viewedSource(), title,
            model == null ? Snapshot.of(Map.of()) : model, pv.controls.copy(), scrolls,
            screen.box == null ? null : screen.box.key, frames);
    }
}
