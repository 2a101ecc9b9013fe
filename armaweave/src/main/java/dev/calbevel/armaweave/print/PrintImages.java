/*
 * Decodes images for print layout and printing. The settle methods collect image requests from a
 * view's frames and feed decoded results back through the view's imageReady, so later layout can
 * use the real image sizes. Each feed sends every new request to one ImageDecoder, waits for
 * pending work, then delivers each result or failure. The decode methods serve drawing instead:
 * they gather every image the frames of a sheet use, decode each key once, and return the results
 * to the caller. Both paths fetch bytes through bytesOf, and made images are rendered rather than
 * fetched.
 */
package dev.calbevel.armaweave.print;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.ImageReady;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.image.ImageDecoder;
import dev.calbevel.armaweave.image.Made;
import dev.calbevel.armaweave.page.PageView;
import dev.calbevel.armaweave.page.Pagination;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Feeds a print view the decoded images its frames ask for, and decodes the images a
 * printed sheet draws.
 */
final class PrintImages {

    private PrintImages() {}

    /**
     * Keep feeding the view the images its current frame asks for until it asks for no
     * new ones, for at most 12 rounds: a decoded image can change the layout and expose
     * images that were not requested before.
     */
    static void settle(PageView view, Page.Source res) {
        // One decoder serves every round and is closed in the finally block on every path,
        // including when a round throws.
        var decoder = new ImageDecoder();
        try {
        var seen = new HashSet<String>();
        // Each round reads the view's current frame afresh, and seen is shared across rounds, so a
        // request fed in an earlier round is never fed again.
        for (int round = 0; round < 12; round++) {
            Frame f;
            try {
                f = view.query(PageView::frame).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException("print layout failed", e);
            }
            // Settling ends early as soon as a round has nothing new to send.
            if (!feed(view, List.of(f), seen, decoder, res)) return;
        }
        } finally { decoder.close(); }
    }

    /// Feeds the images of a paginated result: the whole frame, every page's gap frame
    /// and own frame, and the absolute gaps. Returns whether anything was fed.
    static boolean settle(PageView view, Pagination.Result r, Page.Source res) {
        // The whole frame comes first, then each page's gap frame and own frame, then the absolute
        // gaps; null entries are skipped.
        List<Frame> frames = new ArrayList<>();
        frames.add(r.frame());
        for (var pg : r.pages()) {
            if (pg.gap() != null && pg.gap().frame() != null) frames.add(pg.gap().frame());
            if (pg.own() != null) frames.add(pg.own());
        }
        for (var g : r.absGaps()) if (g != null && g.frame() != null) frames.add(g.frame());
        var decoder = new ImageDecoder();
        try {
        // A fresh seen set, so every request in these frames is fed, whatever earlier settling
        // sent.
        return feed(view, frames, new HashSet<>(), decoder, res);
        } finally { decoder.close(); }
    }

    /// Every image any frame in `frames` needs that `seen` has not fed yet, decoded at
    /// its requested size and handed to the view. Returns whether it sent anything (the
    /// caller's fixed point).
    private static boolean feed(PageView view, List<Frame> frames,
                                Set<String> seen, ImageDecoder decoder, Page.Source res) {
        // Maps each key to its request, so decoded results, which carry the key as src, can be
        // matched back to the reference the view asked for.
        var asked = new HashMap<String, ImageRef>();
        boolean again = false;
        for (var f : frames)
            for (var ref : f.needed()) {
                // Per request, not per image: the same image at a new size is fed again.
                if (!seen.add(ref.key() + "@" + ref.width() + "x" + ref.height())) continue;
                // A key already asked in this pass at another size waits for a following pass.
                if (asked.containsKey(ref.key())) {
                    seen.remove(ref.key() + "@" + ref.width() + "x" + ref.height());
                    again = true;
                    continue;
                }
                asked.put(ref.key(), ref);
                submit(decoder, ref, res, view);
            }
        // Nothing new means no waiting and a false result, which ends the callers' loops.
        if (asked.isEmpty()) return false;
        int waited = 0;
        // Polls every millisecond for at most 20000 sleeps; whatever has finished is delivered
        // even if some work is still pending.
        while (decoder.pending() > 0 && waited < 20000) {
            try { Thread.sleep(1); waited++; }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        DecodedImage d;
        while ((d = decoder.poll()) != null) {
            var ref = asked.get(d.src());
            if (ref == null) continue;
            if (d.failed()) view.imageReady(ImageReady.failure(ref));
            else {
                // With no intrinsic values the shorter form is used; otherwise the three values
                // in[0], in[1] and in[2] are passed along.
                float[] in = d.intrinsic();
                view.imageReady((in == null
                    ? new ImageReady(ref, d.srcWidth(), d.srcHeight(),
                                     d.width(), d.height(), false)
                    : new ImageReady(ref, d.srcWidth(), d.srcHeight(),
                                     d.width(), d.height(), false,
                                     in[0], in[1], in[2]))
                    .withMask(d.alphaMask()).withVector(d.vector()));
            }
            // Each delivered result is released once it has been handed to the view.
            d.release();
        }
        if (again) feed(view, frames, seen, decoder, res);
        return true;
    }

    /**
     * Every image a printed sheet draws, its parts' under {@code res} and the child
     * documents' under their own sources (see {@link #decode(List)}).
     */
    static List<DecodedImage> decode(PrintedPage page, Page.Source res,
                                     List<Subdocument> frames) {
        List<Subdocument> drawn = new ArrayList<>();
        // The sheet's own parts are listed before the child documents, so for a key drawn in both,
        // the putIfAbsent below keeps res as its source.
        for (var part : page.parts()) drawn.add(new Subdocument(part.frame(), res));
        drawn.addAll(frames);
        return decode(drawn);
    }

    /// Every image the given frames draw, each decoded once at the widest size it is
    /// drawn at, fetched through the source of the first frame that draws it.
    static List<DecodedImage> decode(List<Subdocument> frames) {
        var want = new HashMap<String, ImageRef>();
        var from = new HashMap<String, Page.Source>();
        for (var d : frames)
            for (ImageRef r : d.frame().images()) {
                // The wider request wins, and on a tie the one seen first stays; for example,
                // widths 120 and 300 for one key decode once at 300.
                want.merge(r.key(), r, (a, b) -> a.width() >= b.width() ? a : b);
                from.putIfAbsent(r.key(), d.source());
            }
        var out = new ArrayList<DecodedImage>();
        // With no images, no decoder is created.
        if (want.isEmpty()) return out;
        var decoder = new ImageDecoder();
        try {
            for (ImageRef r : want.values()) {
                String key = r.key();
                // Made images are rendered, so no source lookup or byte fetch happens for them.
                if (Made.is(key)) {
                    decoder.submitRender(key, () -> Made.render(key));
                    continue;
                }
                byte[] bytes = bytesOf(ImageRef.source(key), from.get(key));
                // An image whose bytes cannot be fetched is left out of the result; no failure
                // entry is made for it.
                if (bytes != null) decoder.submit(key, bytes, r.width(), r.height());
            }
            int waited = 0;
            // The same bounded wait as feed, but an interrupt only ends the wait, and results that
            // have already finished are still collected.
            while (decoder.pending() > 0 && waited < 20000) {
                try { Thread.sleep(1); waited++; }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            DecodedImage d;
            while ((d = decoder.poll()) != null) out.add(d);
        } finally {
            // The returned images outlive the decoder; the caller releases them, as
            // PrintedPages.draw does after each backend.image call.
            decoder.close();
        }
        return out;
    }

    /// Route by kind: a made image is rendered; anything else decodes from the source
    /// bytes.
    private static void submit(ImageDecoder decoder, ImageRef ref, Page.Source res, PageView view) {
        String key = ref.key();
        if (Made.is(key)) {
            decoder.submitRender(key, () -> Made.render(key));
            return;
        }
        byte[] bytes = bytesOf(ImageRef.source(key), res);
        if (bytes == null) {
            // Without this the image never resolves.
            view.imageReady(ImageReady.failure(ref));
            return;
        }
        decoder.submit(key, bytes, ref.width(), ref.height());
    }

    /// A reference's bytes through its resolver; a failure reads as null rather than an
    /// error.
    static byte[] bytesOf(String src, Page.Source res) {
        try {
            // The request is marked as an image destination, and the source is the part that
            // ImageRef.source takes from the key.
            return res.bytes(src, ResourceRequest.Destination.IMAGE);
        } catch (IOException | RuntimeException e) {
            // Both checked and runtime failures become null; errors are not caught.
            return null;
        }
    }
}
