/*
 * Lays out the child documents of a page's inline frames and hands each layout to the page. The
 * page reports frame events through the FrameEvents callbacks, which only record the latest event
 * per frame id. A later call to splice walks those events, asks the layout function for a frame
 * only when a frame id shows a size it has not had before, and passes the result to the page.
 * Layouts are cached per id and size, the size last given is remembered per id, and content sizing
 * is decided at most once per id.
 */
package dev.calbevel.armaweave.print;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.page.PageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Gives each inline-frame view in a page a laid-out frame for its child document. The
 * frame events of the page are recorded as they arrive; {@link #splice(PageView)} then
 * lays out each placed frame at its current size and hands the result to the page.
 *
 * <p>A child document whose root is sized by its content additionally switches the
 * page's frame sizing on, once per frame.
 */
final class PrintFrames implements PageView.FrameEvents {

    /**
     * Child sources keyed by the element that stands for them; an event whose element is not a key
     * here is never laid out.
     */
    private final Map<Element, PrintSource> frames;
    /**
     * Called with the child source and the event carrying its size; splice calls it at most once
     * per frame id and size.
     */
    private final BiFunction<PrintSource, PageView.FrameOpened, Frame> layout;
    /**
     * Latest event per frame id; a change overwrites the earlier event, and insertion order fixes
     * the order splice visits frames in.
     */
    private final Map<Integer, PageView.FrameOpened> latest = new LinkedHashMap<>();
    /// The layouts made so far, per frame id, keyed by size (width x height), so a
    /// size seen before reuses its layout.
    private final Map<Integer, Map<String, Frame>> made = new HashMap<>();
    /// The size last given to each frame.
    private final Map<Integer, String> given = new HashMap<>();
    /// The frames whose sizing has already been decided.
    private final Set<Integer> sized = new HashSet<>();

    PrintFrames(Map<Element, PrintSource> frames,
                BiFunction<PrintSource, PageView.FrameOpened, Frame> layout) {
        this.frames = frames;
        this.layout = layout;
    }

    @Override public boolean opened(PageView.FrameOpened frame) {
        latest.put(frame.id(), frame); return false;
    }

    @Override public void changed(PageView.FrameOpened frame) {
        latest.put(frame.id(), frame);
    }

    @Override public void shown(int id, boolean shown) {}

    @Override public void closed(int id) {
        // Only the pending event is dropped; the cached layouts in made and the size in given stay
        // for the id.
        latest.remove(id);
    }

    /**
     * Give each placed inline-frame view with a known source its frame, laying it out
     * afresh only when its size is new. Returns whether any new layout was made.
     */
    boolean splice(PageView page) {
        boolean fresh = false;
        for (var f : latest.values()) {
            var src = frames.get(f.element());
            // Frames with no known source, frames not yet placed, and frames with a zero or
            // negative side are skipped.
            if (src == null || !f.placed() || f.width() <= 0 || f.height() <= 0) continue;
            String size = f.width() + "x" + f.height();
            // For example, frame 3 first seen at 300x150 is laid out and fresh becomes true; a
            // second splice at 300x150 stops here; a resize to 400x150 lays out anew; a return to
            // 300x150 reuses the cached layout and hands it over again without setting fresh.
            if (size.equals(given.get(f.id()))) continue;
            var sizes = made.computeIfAbsent(f.id(), k -> new HashMap<>());
            var frame = sizes.get(size);
            if (frame == null) {
                frame = layout.apply(src, f);
                sizes.put(size, frame);
                fresh = true;
            }
            given.put(f.id(), size);
            page.subframe(f.id(), frame);
            // The add is true only the first time an id reaches this point, and the short-circuit
            // means the root is checked once per id.
            if (sized.add(f.id())
                && Page.sizedByContent(src.doc().parsed().page().root()))
                page.frameSizing(f.id(), true);
        }
        return fresh;
    }
}
