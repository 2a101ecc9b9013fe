/*
 * Renders SVG images that contain foreignObject as laid-out box trees. picture looks up the parsed
 * document for an img's src, starting an asynchronous fetch the first time and returning null
 * until it arrives. Once a document is parsed, it builds and lays out a box tree per src and size
 * and caches it. Fetch results come back through arrived on pv.actor, which stores the document
 * and, on success, marks the image changed, sets needRecord and schedules the view.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.image.Svg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

final class SvgPictures {

    /**
     * docs values: PENDING while a fetch runs, NONE for a failed or unusable one, else a Page;
     * picture treats anything but a Page as no picture.
     */
    private static final Object PENDING = new Object();
    private static final Object NONE = "";

    private final PageView pv;
    private final Map<String, Object> docs = new HashMap<>();
    /**
     * Laid-out trees keyed by src|width|height, cleared wholesale once more than 64 are held.
     */
    private final Map<String, Box> boxes = new HashMap<>();

    SvgPictures(PageView pv) {
        this.pv = pv;
    }

    static String key(String src) {
        return "svg:" + src;
    }

    Box picture(Box b, float w, float h) {
        String src = b.imageSrc();
        // Non-img boxes, empty or icon: sources, empty sizes, or a view without a parsed first
        // layer give no picture.
        if (!b.tag.equals("img") || src.isEmpty() || src.startsWith("icon:") || w <= 0 || h <= 0
                || pv.layers.isEmpty() || pv.layers.get(0).parsed == null) {
            return null;
        }
        Object doc = docs.get(src);
        // The src is marked pending before fetching, so later calls return null without fetching
        // again.
        if (doc == null) {
            docs.put(src, PENDING);
            fetch(src);
            return null;
        }
        if (!(doc instanceof Page page)) {
            return null;
        }
        // Example: a.svg at 100 by 50 gives a.svg|100.0|50.0, so each size gets its own tree.
        String key = src + "|" + w + "|" + h;
        Box box = boxes.get(key);
        if (box == null) {
            if (boxes.size() > 64) {
                boxes.clear();
            }
            PageView.Layer screen = pv.layers.get(0);
            BoxBuilder builder = pv.builderFor(page.sheet());
            builder.source(page.source());
            Scope scope = Scope.root(Map.of(), pv.pipeline::read);
            // The build id comes from the key's hash, so equal keys get the same id.
            box = builder.build(page.root(), scope, "@svgimg" + Integer.toHexString(key.hashCode()));
            new Layout(screen.metrics()).layoutRoot(box, w, h);
            boxes.put(key, box);
        }
        return box;
    }

    /**
     * A request that throws at once stores NONE directly; otherwise the response is read in the
     * completion callback and the result posted to the actor.
     */
    private void fetch(String src) {
        Page.Source source = pv.viewedSource();
        CompletableFuture<ResourceResponse> answer;
        try {
            answer = source.fetch(source.request(src, ResourceRequest.Destination.IMAGE));
        } catch (RuntimeException e) {
            arrived(src, NONE);
            return;
        }
        answer.whenComplete((r, failure) -> {
            Object doc = failure == null && r != null ? read(r) : NONE;
            pv.actor.post(() -> arrived(src, doc));
        });
    }

    /**
     * Accepts only a successful SVG response that mentions foreignObject and has an svg root. A
     * missing viewBox is built from plain numeric width and height with px dropped, e.g. 200px and
     * 100 give 0 0 200 100; the root is then sized 100% so it fills the layout size. Any I/O or
     * runtime error gives NONE.
     */
    private static Object read(ResourceResponse r) {
        try {
            if (!r.ok()) {
                return NONE;
            }
            byte[] bytes = r.bytes();
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (!Svg.isSvg(bytes) || !text.toLowerCase(Locale.ROOT).contains("<foreignobject")) {
                return NONE;
            }
            Page page = Page.parsePlain(text, dev.calbevel.armaweave.Page.Source.of("image.svg"));
            Element root = page.root();
            if (root == null || !root.tag().equals("svg")) {
                return NONE;
            }
            String vb = root.attr("viewBox");
            if (vb == null) {
                String sw = root.attr("width") == null ? "" : root.attr("width").replace("px", "").trim();
                String sh = root.attr("height") == null ? "" : root.attr("height").replace("px", "").trim();
                if (!CssWords.isDigitsDots(sw) || !CssWords.isDigitsDots(sh)) {
                    return NONE;
                }
                root.attrs().put("viewBox", "0 0 " + sw + " " + sh);
            }
            root.attrs().put("width", "100%");
            root.attrs().put("height", "100%");
            return page;
        } catch (IOException | RuntimeException e) {
            return NONE;
        }
    }

    private void arrived(String src, Object doc) {
        // A stored NONE also stops later fetches for this src.
        docs.put(src, doc);
        if (doc instanceof Page) {
            pv.images.changed(key(src));
            pv.needRecord = true;
            pv.schedule();
        }
    }
}
