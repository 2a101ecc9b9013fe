/*
 * Tracks the load and error events of image elements and link sheets for a page view, and reports
 * image load state to the document. Source changes queue through imageDue and flush on a later
 * actor beat into updateImage. That method picks the srcset choice or src, keeps one ImageReq per
 * element, and asks the image table. It fires at once if the key is already answered, or else
 * parks the element in imageWaiting under that key. onImageReady stores each answer, drains those
 * waiters and fires events for other image boxes, then marks the layers that read the key for
 * layout. Every event is posted to the actor, so listeners never run inside this code.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.data.ImageReady;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The page's view of images, as the document sees them, and of the
 * load and error events they raise.
 *
 * <p>On pages without a live document no image load event fires.
 */
final class ImageLoads {
    /**
     * An image element's last request: the source asked for, its
     * oracle key and the density it was chosen at.
     */
    private static final class ImageReq {
        /** The source as chosen for the element. */
        final String src;
        /** The oracle ask, at natural scale. */
        final String key;
        /**
         * The srcset density the source was chosen at; 1 without a
         * srcset candidate.
         */
        final float density;
        /** Whether the request's answer event has been fired. */
        boolean fired;

        /**
         * fired starts false, so the first arrived call for this request fires and later ones are
         * ignored.
         */
        ImageReq(String src, String key, float density) {
            this.src = src;
            this.key = key;
            this.density = density;
        }
    }

    /** Each image element's last request. */
    final Map<Element, ImageReq> imageReqs = new WeakHashMap<>();
    /** Image requests by the key their answer arrives under. */
    final Map<String, Set<Element>> imageWaiting = new HashMap<>();
    /** Image elements whose source needs reading again. */
    final Set<Element> imageDirty = new LinkedHashSet<>();
    /** Whether an image flush is already queued. */
    private boolean imagesPosted;

    /**
     * The owning view, which supplies the live document, actor, image table, layers and DOM event
     * dispatch.
     */
    final PageView pv;

    ImageLoads(PageView pv) {
        this.pv = pv;
    }

    /**
     * Reads an image element's source again and refetches when it
     * changed, on a later beat, so a burst of attribute changes
     * answers once.
     *
     * @param img the element whose source settled
     */
    void imageDue(Element img) {
        // The LinkedHashSet takes each element once however often it changes, and keeps
        // first-change order for the flush.
        imageDirty.add(img);
        if (imagesPosted) {
            return;
        }
        // Only the first call before the flush posts it; later calls just add to imageDirty, which
        // that flush reads, so three changes on two elements run updateImage twice.
        imagesPosted = true;
        pv.actor.post(() -> {
            imagesPosted = false;
            // Copy then clear, so updateImage removing from imageDirty, or new imageDue calls,
            // never touch the set being iterated; imagesPosted is already false, so such calls
            // post a fresh flush.
            List<Element> due = new ArrayList<>(imageDirty);
            imageDirty.clear();
            for (Element e : due) {
                updateImage(e);
            }
        });
    }

    /**
     * Brings every new image's request up to date and routes other
     * elements to the media events, so attributes present from the
     * start of the document fetch and load without waiting for their
     * first change.  When there is no live document and media events
     * are not watched, the walk is skipped.
     *
     * @param root the fresh tree
     */
    void syncElements(Element root) {
        // Image work needs a live document, since updateImage returns early without one.
        boolean images = pv.liveDoc != null;
        boolean media = pv.mediaEvents.watching();
        if (!images && !media) {
            return;
        }
        root.walk(e -> {
            // An img without a request yet is fetched; every other element, including img elements
            // that already have a request, goes to the media events when those are watched.
            if (images && e.tag().equals("img") && !imageReqs.containsKey(e)) {
                updateImage(e);
            } else if (media) {
                pv.mediaEvents.refresh(e);
            }
        });
    }

    /** Img elements deferred until their lazy load fires. */
    final java.util.Set<Element> lazyHeld =
            java.util.Collections.newSetFromMap(
                    new java.util.IdentityHashMap<>());

    /**
     * Whether an image element asks to load lazily and has not been
     * loaded yet.
     */
    boolean lazyWanted(Element el) {
        // lazyWanted reads pv.liveDoc unchecked, so a live document is a precondition. lazyDone
        // makes the choice one-way: once an element's lazy load has fired or been cancelled, it
        // loads eagerly from then on.
        return "lazy".equalsIgnoreCase(el.attr("loading"))
                && pv.liveDoc.scripting()
                && !lazyDone.contains(el);
    }

    /** Img elements whose lazy load has fired. */
    final java.util.Set<Element> lazyDone =
            java.util.Collections.newSetFromMap(
                    new java.util.IdentityHashMap<>());

    /**
     * Refetches an image whose source changed, and raises whatever
     * the new key already answers.  Lazy images are held until their
     * load fires.
     *
     * @param el the element whose source changed
     */
    void updateImage(Element el) {
        // Non-img elements and pages without a live document never get a request.
        if (pv.liveDoc == null || !el.tag().equals("img")) {
            return;
        }
        // This call does the work a queued flush would, so the element leaves the dirty set.
        imageDirty.remove(el);
        if (lazyWanted(el)) {
            // add returns false when the element is already held, so only one lazy-load callback
            // is registered. The prior request is dropped from both maps, so neither a waiting
            // answer nor an already-posted event fires for the old source.
            if (lazyHeld.add(el)) {
                ImageReq was = imageReqs.remove(el);
                if (was != null) {
                    java.util.Set<Element> w =
                            imageWaiting.get(was.key);
                    if (w != null) {
                        w.remove(el);
                    }
                }
                // When the lazy load fires, the element moves from held to done, so the recursive
                // updateImage takes the eager path.
                pv.liveDoc.lazyLoad(el, () -> {
                    lazyHeld.remove(el);
                    lazyDone.add(el);
                    updateImage(el);
                    pv.domHost.nodeChanged(el, "src");
                });
            }
            return;
        }
        // A held element that no longer wants lazy loading, for example after its loading
        // attribute changed, has its lazy load cancelled and counts as done.
        if (lazyHeld.remove(el)) {
            pv.liveDoc.lazyCancel(el);
            lazyDone.add(el);
            pv.domHost.nodeChanged(el, "src");
        }
        SrcSet.Chosen c = SrcSet.choose(el, pv.media());
        String own = el.attr("src");
        // A srcset choice wins over src, and a missing src gives "". own stays null in that case
        // so the blank branch below can tell no attribute from an empty one.
        String src = c != null ? c.url() : own == null ? "" : own;
        ImageReq old = imageReqs.get(el);
        // An unchanged source keeps the old request and its fired flag, so no event repeats.
        if (old != null && old.src.equals(src)) {
            return;
        }
        // Unhook the element from the old key, so a late answer for the old source finds no waiter
        // here.
        if (old != null) {
            java.util.Set<Element> w = imageWaiting.get(old.key);
            if (w != null) {
                w.remove(el);
            }
        }
        // With no request left, imageStateOf reports NONE for icon images.
        if (src.startsWith("icon:")) {
            // Icon sources are not fetched through the image table.
            imageReqs.remove(el);
            return;
        }
        // Resolve the source against the screen layer's page, and
        // ask at natural scale.
        PageView.Layer screen = pv.layers.get(0);
        // Without a parsed page the raw source is used as the name.
        String name = screen.parsed == null ? src
                : screen.parsed.page().source().picture(src);
        // The density is kept for imageStateOf; a 2x srcset candidate stores 2, and one with no
        // candidate stores 1.
        ImageReq r = new ImageReq(src, ImageRef.of(name, 0, 0).key(),
                c == null ? 1 : (float) c.density());
        imageReqs.put(el, r);
        if (src.isBlank()) {
            // An empty src attribute errors; with no src at all, or
            // an empty srcset choice, no event fires.
            if (own != null && c == null) {
                arrived(el, r, true);
            } else {
                r.fired = true;
            }
            return;
        }
        ImageRef ref = ImageRef.of(name, 0, 0);
        // need registers the reference, so the table's next takeNewlyNeeded asks for it; answered
        // then returns any stored answer, failed or not.
        pv.images.need(ref);
        ImageReady got = pv.images.answered(ref.key());
        // r.key equals ref.key() because both come from ImageRef.of(name, 0, 0), so imageArrived
        // finds the element under the answer's key.
        if (got != null) {
            arrived(el, r, got.failed());
        } else {
            imageWaiting.computeIfAbsent(r.key, k -> new LinkedHashSet<>())
                    .add(el);
        }
        // The table may have a new reference, so the view is flagged for another record and
        // scheduled.
        pv.needRecord = true;
        pv.schedule();
    }

    /**
     * Fires load or error on the element, once per request.
     */
    private void arrived(Element el, ImageReq r, boolean failed) {
        // Both updateImage and imageArrived reach here; the flag makes each request fire at most
        // once.
        if (r.fired) {
            return;
        }
        r.fired = true;
        String type = failed ? "error" : "load";
        // Posted a beat later so the event is asynchronous to
        // whatever started the fetch; dropped if the request was
        // replaced meanwhile.
        pv.actor.post(() -> {
            // The identity check drops the event when the element's request was replaced or
            // removed (lazy hold, icon source) after posting.
            DomEvents ev = pv.liveDoc != null
                    && imageReqs.get(el) == r
                    ? pv.liveDoc.events() : null;
            if (ev != null) {
                pv.input.fireDom(ev, type, el, false, false, null);
            }
        });
    }

    /**
     * Routes an arriving image answer to the elements awaiting it,
     * firing their events: load when the image arrived, error when
     * the answer failed.
     *
     * @param ready the answer
     */
    private void imageArrived(ImageReady ready) {
        // Removing the set consumes the waiters, so a second answer for the same key fires nothing
        // for them.
        java.util.Set<Element> waiting =
                imageWaiting.remove(ready.ref().key());
        if (waiting == null) {
            return;
        }
        for (Element el : new ArrayList<>(waiting)) {
            ImageReq r = imageReqs.get(el);
            // Elements whose request was removed meanwhile have none and are skipped.
            if (r != null) {
                arrived(el, r, ready.failed());
            }
        }
    }

    /**
     * Keys asked about through {@link #failed}, so a failed answer
     * for them updates alt text.
     */
    private final java.util.Set<String> failAsks = new HashSet<>();

    /**
     * Whether an image source is known to have failed to load.  Icon
     * sources never count as failed.
     *
     * @param src the resolved source
     * @return true if it is known broken
     */
    boolean failed(String src) {
        // Icon sources are never recorded in failAsks.
        if (src.startsWith("icon:")) {
            return false;
        }
        ImageRef ref = ImageRef.of(src, 0, 0);
        // Remembering the key lets onImageReady update alt text for it when a failed answer
        // arrives.
        failAsks.add(ref.key());
        return pv.images.failed(ref);
    }

    /**
     * The load state and natural size, in CSS pixels, of an img
     * element.
     */
    Document.ImageState imageStateOf(Element el) {
        if (pv.liveDoc == null || !el.tag().equals("img")) {
            return Document.ImageState.NONE;
        }
        // Settles any pending source change or lazy state first; this may register a fetch or post
        // an event.
        updateImage(el); // settle the request state before reporting
        if (lazyHeld.contains(el)) {
            // A held lazy image reports as not complete, with no size and an empty source.
            return new Document.ImageState(false, 0, 0, "");
        }
        ImageReq r = imageReqs.get(el);
        // No request (icon source) or a blank source reports NONE.
        if (r == null || r.src.isBlank()) {
            return Document.ImageState.NONE;
        }
        ImageReady got = pv.images.answered(r.key);
        if (got == null) {
            // Still pending: not complete, size zero.
            return new Document.ImageState(false, 0, 0, r.src);
        }
        // A failed answer counts as complete with zero size. A successful one reports the natural
        // size over the density, so an 800 by 600 decode chosen at 2x reports 400 by 300.
        if (got.failed()) {
            return new Document.ImageState(true, 0, 0, r.src);
        }
        // Divide by the srcset density to report CSS pixels.
        return new Document.ImageState(true,
                Math.round(got.srcWidth() / r.density),
                Math.round(got.srcHeight() / r.density), r.src);
    }

    /** Per element, the image source its events were fired for. */
    private final Map<Element, String> imageEventsFired =
            new IdentityHashMap<>();
    /** Total elements the event walk has looked at. */
    long eventBoxesLooked;

    /**
     * Fires load or error for image boxes of elements other than img
     * and video whose source settled, once per element and source.
     */
    void fireImageEvents() {
        // Needs a live document and a laid-out screen layer, whose registry lists the image boxes.
        if (pv.liveDoc == null || pv.layers.isEmpty()
                || pv.layers.get(0).box == null) {
            return;
        }
        ByElement<Box> candidates =
                pv.layers.get(0).registry.images;
        if (candidates.keys().isEmpty()) {
            return;
        }
        List<Object[]> due = new ArrayList<>();
        // Counts every candidate element on each walk, including ones that end up skipped.
        eventBoxesLooked += candidates.keys().size();
        for (Element e : candidates.keys()) {
            // imageEvent only collects element and type pairs; posting waits until the walk ends.
            for (Box b : candidates.values(e)) {
                imageEvent(b, due);
            }
        }
        for (Object[] d : due) {
            Element el = (Element) d[0];
            String type = (String) d[1];
            // Posted so listeners never run inside this walk.
            pv.actor.post(() -> {
                DomEvents ev = pv.liveDoc == null ? null
                        : pv.liveDoc.events();
                if (ev != null) {
                    pv.input.fireDom(ev, type, el, false, false, null);
                }
            });
        }
    }

    private void imageEvent(Box b, List<Object[]> due) {
        // img elements are handled by the ImageReq path; video and generated boxes fire nothing
        // here.
        if (b.tag.equals("video") || b.tag.equals("img")
                || b.generated) {
            return;
        }
        String src = b.imageSrc();
        // imageEventsFired holds the last source fired per element, so a changed source fires
        // again and an unchanged one never does.
        if (src.isEmpty() || src.startsWith("icon:")
                || src.equals(imageEventsFired.get(b.source))) {
            return;
        }
        if (!b.isImage()) {
            return;
        }
        // The plain key is tried first, then the marked form.
        ImageReady r = pv.images.answered(
                ImageRef.of(src, 0, 0).key());
        if (r == null) {
            // Also look under the marked form of the key.
            r = pv.images.answered(ImageRef.of(
                    ImageRef.marked(src, false, true), 0, 0).key());
        }
        if (r == null) {
            return; // not settled yet
        }
        // Recorded before posting, so later walks, such as the next onImageReady, skip this
        // element and source.
        imageEventsFired.put(b.source, src);
        due.add(new Object[]{b.source,
                r.failed() ? "error" : "load"});
    }

    /** Per link element, the href its sheet's event fired for. */
    private final Map<Element, String> sheetEventsFired =
            new IdentityHashMap<>();

    /**
     * Fires each link element's sheet event, with the type the page
     * recorded for it, once per element and href.
     *
     * @param page the page whose sheets arrived
     */
    void fireSheetLoads(Page page) {
        // Without a live document or page there is nowhere to dispatch.
        if (pv.liveDoc == null || page == null) {
            return;
        }
        for (Map.Entry<Element, String[]> e
                : page.sheetLoads().entrySet()) {
            Element link = e.getKey();
            String href = e.getValue()[0];
            String type = e.getValue()[1];
            // Once per link and href; a link whose href changes fires again.
            if (href.equals(sheetEventsFired.get(link))) {
                continue;
            }
            sheetEventsFired.put(link, href);
            // Posted, like the image events, so listeners run after this loop.
            pv.actor.post(() -> {
                DomEvents ev = pv.liveDoc == null ? null
                        : pv.liveDoc.events();
                if (ev != null) {
                    pv.input.fireDom(ev, type, link, false, false, null);
                }
            });
        }
    }

    /**
     * Stores an arriving image, fires the events of the elements
     * waiting for it, updates alt text for failed asked keys and
     * marks the layers that read it for layout.
     *
     * @param ready the answer
     */
    void onImageReady(ImageReady ready) {
        // Must run on the page actor, like every ImageTable call it makes.
        pv.actor.check("PageView.imageReady");
        // Stored first, so the answered lookups in imageArrived and fireImageEvents see this
        // answer.
        pv.images.accept(ready);
        imageArrived(ready);
        fireImageEvents();
        // A failed key that was asked about updates alt text once.
        String key = ready.ref().key();
        // remove both tests and consumes the ask, so alt text updates once per failed ask.
        if (ready.failed() && failAsks.remove(key)) {
            for (PageView.Layer l : pv.layers) {
                if (l.box != null) {
                    AltText.failed(l.builder, l.box, l.box.inst,
                            key);
                }
            }
        }
        // Re-lay out only the layers that read this key.
        for (PageView.Layer l : pv.layers) {
            // Only layers whose metrics recorded a read of this key are marked; the rest keep
            // their layout.
            if (l.box != null && l.metrics().readsImage(key)) {
                LayoutMarks.imageArrived(l.box, key);
                l.layoutNeeded = true;
            }
        }
        // Events and layout may have changed, so another record is requested.
        pv.needRecord = true;
        pv.schedule();
    }

}
