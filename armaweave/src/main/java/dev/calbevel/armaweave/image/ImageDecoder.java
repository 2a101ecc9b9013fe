/*
 * Decodes image bytes, or runs supplied rendering steps, on a single daemon thread, and queues the
 * finished DecodedImage objects for the render thread to collect with poll(). submit() and
 * submitRender() raise the inflight count before queuing a Job; run() takes jobs in order, applies
 * any filter list, adds the result to done and only then lowers the count, so pending() reaches
 * zero only after every result can be polled. decode() sniffs the format in a fixed order: SVG,
 * animated GIF/APNG/WebP, ICO, still WebP, then ImageIO, then decoders registered with
 * ImageDecoders. Each path colour-corrects, orients, fits the image to the box and shrinks it to
 * RGBA bytes.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.Phases;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.page.PageExecutor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Off-thread image decoding. Decoding happens on one background daemon
 * thread, one job at a time, and finished images are handed back through
 * {@link #poll()} for the render thread to upload.
 */
public final class ImageDecoder implements AutoCloseable {
    /**
     * A queued decode: bytes plus the fitted target size they were asked for.
     * With {@code make} set, the job renders the image in place of decoding
     * bytes and the byte fields are unused.
     */
    record Job(String src, byte[] bytes, int maxWidth, int maxHeight,
               Supplier<DecodedImage> make) {
        /**
         * Builds a byte-decoding job, with make left null.
         */
        Job(String src, byte[] bytes, int maxWidth, int maxHeight) {
            this(src, bytes, maxWidth, maxHeight, null);
        }
    }

    /**
     * run() compares jobs to this instance by identity, so only this sentinel stops the thread,
     * never a real job whose fields happen to be empty.
     */
    private static final Job STOP = new Job(null, null, 0, 0);

    private final LinkedBlockingQueue<Job> jobs = new LinkedBlockingQueue<>();
    /**
     * Filled by the decode thread and drained by poll() on the render thread; the lock-free queue
     * means neither thread blocks the other.
     */
    private final ConcurrentLinkedQueue<DecodedImage> done = new ConcurrentLinkedQueue<>();
    /**
     * Counts each job from submission until its result is in done.
     */
    private final AtomicInteger inflight = new AtomicInteger();
    private final Thread thread;
    /** Run once a decode has finished. */
    private volatile Runnable onDecoded = () -> {};

    public ImageDecoder() {
        thread = new Thread(this::run, "ArmaWeave decode");
        thread.setDaemon(true);
        thread.start();
    }

    /** Register a wake-up to run on the decode thread whenever a decode finishes. */
    public void onDecoded(Runnable wake) { this.onDecoded = wake; }

    /** Queue an image for decoding; the result arrives via {@link #poll()}. */
    public void submit(String src, byte[] bytes, int maxWidth, int maxHeight) {
        // The count goes up before the job is queued; otherwise the decode thread could finish the
        // job and decrement first, so pending() would briefly read one below the true number.
        inflight.incrementAndGet();
        jobs.add(new Job(src, bytes, maxWidth, maxHeight));
    }

    /**
     * Queue a rendering step to run on the decode thread. The state captured
     * by {@code make} must be safe to use from that thread.
     */
    public void submitRender(String src, Supplier<DecodedImage> make) {
        inflight.incrementAndGet();
        jobs.add(new Job(src, null, 0, 0, make));
    }

    /** A finished decode for the render thread to upload, or {@code null}. */
    public DecodedImage poll() { return done.poll(); }

    /** Decodes still queued or running. */
    public int pending() { return inflight.get(); }

    @Override
    public void close() { jobs.add(STOP); }

    private void run() {
        PageExecutor.loadsFonts();
        for (;;) {
            Job job;
            try {
                // take() blocks while the queue is empty; an interrupt ends the thread and leaves
                // any queued jobs unrun.
                job = jobs.take();
            } catch (InterruptedException e) {
                return;
            }
            if (job == STOP) return;
            long t = Phases.start();
            long cpu = Phases.cpuStart();
            DecodedImage result;
            try {
                // Render jobs carry no maxWidth or maxHeight, so any filter applied to them gets a
                // 0×0 box.
                result = job.make != null ? job.make.get() : decode(job);
                // A filter list in the source reshapes the finished image.
                String list = ImageRef.filterOf(job.src);
                if (list != null)
                    result = result.filtered(list, job.maxWidth, job.maxHeight);
            } catch (Throwable ignored) {
                // Catching every Throwable means each job gives exactly one result and one
                // decrement, and the thread outlives even an Error thrown during a decode.
                result = DecodedImage.failure(job.src);
            }
            Phases.add(Phases.IMAGE, t);
            Phases.addCpu(Phases.IMAGE, cpu);
            // The result is added before the decrement, so once pending() reads zero, every result
            // is already pollable.
            done.add(result);
            inflight.decrementAndGet();
            try {
                onDecoded.run();
            } catch (RuntimeException ignored) {
                // A failed wake costs latency, never the decode
            }
        }
    }

    /**
     * Decode synchronously, on the caller's thread. Returns {@code null}
     * when decoding throws rather than a failure image.
     */
    public static DecodedImage decodeNow(String src, byte[] bytes, int maxWidth, int maxHeight) {
        // Calls decode() directly, so there is no filter list, no inflight count and no onDecoded
        // wake-up.
        try {
            return decode(new Job(src, bytes, maxWidth, maxHeight));
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Fit the source dimensions inside the declared box (contain, aspect kept,
     * never upscaled), rounding to the nearest pixel.
     */
    static int[] fit(int sw, int sh, int maxWidth, int maxHeight) {
        // Scale starts at 1.0, so the box can only shrink an image, and a bound of zero or less is
        // ignored. Example: 4000×3000 in an 800×800 box gives min(0.2, 0.267) = 0.2, so 800×600;
        // Math.max(1, …) keeps a 10000×1 strip at 100×1 instead of 100×0.
        double scale = 1.0;
        if (maxWidth > 0) scale = Math.min(scale, (double) maxWidth / sw);
        if (maxHeight > 0) scale = Math.min(scale, (double) maxHeight / sh);
        return new int[]{Math.max(1, (int) Math.round(sw * scale)),
                Math.max(1, (int) Math.round(sh * scale))};
    }

    static DecodedImage decode(Job job) throws Exception {
        // SVG is checked first and handed whole to Svg with the box size.
        if (Svg.isSvg(job.bytes))
            return Svg.decodeFile(job.src, job.bytes, job.maxWidth, job.maxHeight);

        // The colour is read from the original bytes, before any profile is stripped, and every
        // still and animated path below uses it.
        ColorTransform color = ImageColor.of(job.bytes);

        // Animated GIF, APNG and WebP: decoded frame by frame into an animation
        // that can be replayed.
        if (GifDecoder.isGif(job.bytes) || ApngDecoder.isAnimated(job.bytes)
                || WebpDecoder.isAnimated(job.bytes)) {
            Animation.Builder b = new Animation.Builder(job.maxWidth, job.maxHeight);
            // The replay decodes from the captured bytes, so build() can keep it and decode the
            // frames again later; the colour is set before any frame is added.
            Animation.Replay r = into -> {
                into.color(color);
                if (GifDecoder.isGif(job.bytes)) GifDecoder.decode(job.bytes, into);
                else if (WebpDecoder.isWebp(job.bytes)) WebpDecoder.animate(job.bytes, into);
                else ApngDecoder.decode(job.bytes, into);
            };
            try {
                r.run(b);
                return b.build(job.src, r);
            } catch (IOException bad) {
                // Only APNG carries on to the still paths below; a failed GIF or WebP is a failed
                // decode.
                if (GifDecoder.isGif(job.bytes) || WebpDecoder.isWebp(job.bytes))
                    throw bad;
                // APNG: fall through to a static decode
            }
        }

        // ICO/CUR: a PNG entry decodes as a PNG, a BMP entry through IcoDecoder.
        if (IcoDecoder.isIco(job.bytes)) {
            IcoDecoder.Entry entry = IcoDecoder.choose(job.bytes, job.maxWidth, job.maxHeight);
            if (IcoDecoder.isPng(job.bytes, entry)) {
                byte[] png = Arrays.copyOfRange(job.bytes, entry.offset(),
                        entry.offset() + entry.length());
                // The recursion reads the colour of the embedded PNG from its own bytes.
                return decode(new Job(job.src, png, job.maxWidth, job.maxHeight));
            }
            // BMP entries are shrunk without any colour transform.
            IcoDecoder.Image img = IcoDecoder.bmp(job.bytes, entry);
            int[] size = fit(img.width(), img.height(), job.maxWidth, job.maxHeight);
            return shrink(job.src, img.argb(), img.width(), img.height(),
                    img.width(), img.height(), size[0], size[1]);
        }

        // Still WebP is decoded by WebpDecoder.
        if (WebpDecoder.isWebp(job.bytes)) {
            WebpDecoder.Image img = WebpDecoder.decode(job.bytes);
            // The colour is corrected before fitting, so shrinking averages converted colours.
            if (color != null) color.apply(img.argb());
            int[] size = fit(img.width(), img.height(), job.maxWidth, job.maxHeight);
            return shrink(job.src, img.argb(), img.width(), img.height(),
                    img.width(), img.height(), size[0], size[1]);
        }

        // The JPEG reader would convert by the embedded profile itself; strip
        // it so the colour transform is applied only once.
        byte[] data = color != null && job.bytes.length > 1 && (job.bytes[0] & 0xFF) == 0xFF
                && (job.bytes[1] & 0xFF) == 0xD8 ? ImageColor.withoutProfile(job.bytes) : job.bytes;
        // try-with-resources closes the stream after the reader is disposed.
        try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            // No ImageIO reader recognised the bytes, so a registered decoder is tried.
            if (!readers.hasNext()) return registered(job);
            ImageReader reader = readers.next();
            try {
                // With seekForwardOnly and ignoreMetadata set, the reader reads image 0 once and
                // skips metadata; orientation comes from Exif reading the original bytes.
                reader.setInput(in, true, true);
                int sw = reader.getWidth(0), sh = reader.getHeight(0);
                if (sw <= 0 || sh <= 0) return DecodedImage.failure(job.src);

                // EXIF orientation 5–8 rotates by 90°: the fit box constrains the
                // displayed size, so it is checked against the swapped dimensions.
                int turn = job.src.contains("#unturned") ? 1 : Exif.orientation(job.bytes);
                boolean swap = turn >= 5;
                int ow = swap ? sh : sw;
                int oh = swap ? sw : sh;
                int[] size = fit(ow, oh, job.maxWidth, job.maxHeight);

                ImageReadParam param = reader.getDefaultReadParam();
                // #nearest subsamples by whole steps, starting mid-block; other
                // images subsample by half the step and are averaged down after.
                boolean nearest = job.src.endsWith("#nearest");
                // Example: a 4000×3000 image fitted to 800×600 gives step 5; a normal image reads
                // with step 2 (2000×1500) and box-averages down, while #nearest reads with step 5
                // straight to the target size.
                int step = Math.max(1, Math.min(ow / size[0], oh / size[1]));
                if (!nearest) step = Math.max(1, step / 2);
                // The step/2 offsets make #nearest take the pixel near the middle of each block
                // rather than its top-left corner.
                if (step > 1) param.setSourceSubsampling(step, step, nearest ? step / 2 : 0, nearest ? step / 2 : 0);
                BufferedImage image = reader.read(0, param);
                int iw = image.getWidth(), ih = image.getHeight();
                // The colour transform runs on the raw samples before orienting and shrinking.
                int[] argb = color == null ? ImageColor.srgb(image) : ImageColor.argb(image);
                if (color != null) color.apply(argb);
                int[] oriented = Exif.apply(argb, iw, ih, turn);
                // The oriented read size is the input to shrink, while ow×oh, the full-resolution
                // displayed size, is passed on as the source size.
                return shrink(job.src, oriented, swap ? ih : iw, swap ? iw : ih,
                        ow, oh, size[0], size[1]);
            } finally {
                // dispose releases the reader whether the read succeeds or throws.
                reader.dispose();
            }
        }
    }

    /**
     * An image no ImageIO reader decodes: handed to a decoder registered with
     * {@link ImageDecoders}, if one recognises the bytes.
     */
    private static DecodedImage registered(Job job) throws Exception {
        ImageDecoders.Decoder d = ImageDecoders.find(job.bytes);
        if (d == null) return DecodedImage.failure(job.src);
        ImageDecoders.Raw raw = d.read(job.bytes);
        // Without raw pixels, no orientation or colour step runs here; only the src is set on the
        // decoder's own result.
        if (raw == null) // no raw pixels: the decoder produces the image itself
            return d.decode(job.bytes, job.maxWidth, job.maxHeight).withSrc(job.src);
        return fromRaw(job.src, raw, job.maxWidth, job.maxHeight, job.src.contains("#unturned"));
    }

    /**
     * Raw pixels → display: colour-transform, orient, fit and shrink.
     */
    static DecodedImage fromRaw(String src, ImageDecoders.Raw raw, int maxW, int maxH, boolean unturned) {
        int w = raw.width(), h = raw.height();
        // The long product keeps w·h from overflowing, and an array shorter than w·h fails instead
        // of being read past its end.
        if (w <= 0 || h <= 0 || raw.argb() == null || raw.argb().length < (long) w * h)
            return DecodedImage.failure(src);
        int[] px = raw.argb();
        // Colour described outside the pixels: an ICC profile, else CICP.
        ColorTransform color = raw.icc() != null ? IccProfile.toSrgb(raw.icc())
                : ImageColor.cicp(raw.cicp());
        // The pixels are cloned so the transform does not write into the array held by raw.
        if (color != null) { px = px.clone(); color.apply(px); }
        int turn = unturned ? 1 : raw.orientation();
        boolean swap = turn >= 5; // 90° rotations exchange the axes
        int ow = swap ? h : w, oh = swap ? w : h;
        int[] size = fit(ow, oh, maxW, maxH);
        // Raw pixels are never subsampled, so the oriented size is both the input size and the
        // source size.
        return shrink(src,
                Exif.apply(px, w, h, turn),
                ow, oh, ow, oh, size[0], size[1]);
    }

    /**
     * Shrink ARGB pixels from {@code iw}×{@code ih} to
     * {@code dw}×{@code dh} and package the result, honouring
     * {@code #nearest}.
     */
    private static DecodedImage shrink(String src, int[] argb, int iw, int ih,
                                       int sw, int sh, int dw, int dh) {
        boolean nearest = src.endsWith("#nearest");
        // #nearest picks whole source pixels when shrinking; otherwise pixels
        // are box-averaged.
        ByteBuffer pixels = nearest && (dw < iw || dh < ih)
                ? pickPixels(argb, iw, ih, dw, dh)
                : shrinkPixels(argb, iw, ih, dw, dh);
        // sw×sh is the source image's displayed size and dw×dh the size of the pixels in the
        // buffer.
        return new DecodedImage(src, sw, sh, dw, dh, pixels);
    }

    /**
     * Shrink by picking: each target pixel takes the single source pixel at
     * its centre, colour and alpha untouched, written as RGBA bytes.
     */
    private static ByteBuffer pickPixels(int[] argb, int iw, int ih, int dw, int dh) {
        ByteBuffer out = ByteBuffer.allocateDirect(dw * dh * 4);
        for (int y = 0; y < dh; y++) {
            // Maps the centre of target row y back to the source: ih=10, dh=3 gives rows 10/6=1,
            // 30/6=5 and 50/6=8; min() keeps the index in range.
            int yy = Math.min(ih - 1, (int) (((2L * y + 1) * ih) / (2L * dh)));
            for (int x = 0; x < dw; x++) {
                int xx = Math.min(iw - 1, (int) (((2L * x + 1) * iw) / (2L * dw)));
                int p = argb[yy * iw + xx];
                // Writes R, G, B, then A.
                out.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
            }
        }
        // flip() sets the limit to the bytes written and the position to 0, ready for reading.
        return out.flip();
    }

    /**
     * Shrink ARGB pixels to RGBA bytes by box average: each target pixel
     * averages the source rectangle it maps to, colour weighted by alpha.
     */
    static ByteBuffer shrinkPixels(int[] argb, int iw, int ih, int dw, int dh) {
        ByteBuffer out = ByteBuffer.allocateDirect(dw * dh * 4);
        // Target-to-source column mapping, precomputed once.
        int[] xs = new int[dw + 1];
        // Example: iw=10, dw=4 gives xs = 0, 2, 5, 7, 10, so target column x covers source columns
        // xs[x] up to xs[x+1].
        for (int x = 0; x <= dw; x++) xs[x] = (int) ((long) x * iw / dw);
        for (int y = 0; y < dh; y++) {
            int y0 = (int) ((long) y * ih / dh);
            // Math.max(y0 + 1, …) keeps the range from being empty when dh is at least ih; the
            // columns get the same guard.
            int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * ih / dh));
            for (int x = 0; x < dw; x++) {
                int x0 = xs[x];
                int x1 = Math.max(x0 + 1, xs[x + 1]);
                if (x1 - x0 == 1 && y1 - y0 == 1) {
                    // A single source pixel is copied as is; fully transparent becomes zero.
                    int p = argb[y0 * iw + x0];
                    // Rotating left by 8 turns ARGB into RGBA, and putInt writes big-endian by
                    // default, so the bytes come out R, G, B, A.
                    out.putInt(p >>> 24 == 0 ? 0 : (p << 8 | p >>> 24));
                } else {
                    out.putInt(average(argb, iw, x0, x1, y0, y1));
                }
            }
        }
        return out.flip();
    }

    /**
     * The RGBA average of a source rectangle: colour weighted by alpha,
     * alpha averaged over all pixels.
     */
    private static int average(int[] argb, int iw, int x0, int x1, int y0, int y1) {
        // Sums are kept in longs because each pixel adds up to 255·255 per channel and rectangles
        // can be large.
        long a = 0, r = 0, g = 0, b = 0;
        for (int yy = y0; yy < y1; yy++) {
            for (int xx = x0; xx < x1; xx++) {
                int p = argb[yy * iw + xx];
                int pa = p >>> 24;
                a += pa;
                r += (long) pa * ((p >> 16) & 0xFF);
                g += (long) pa * ((p >> 8) & 0xFF);
                b += (long) pa * (p & 0xFF);
            }
        }
        // A transparent rectangle has no colour worth showing.
        if (a == 0) return 0;
        int n = (y1 - y0) * (x1 - x0);
        // Colour is divided by total alpha and alpha by the pixel count: opaque red next to a
        // transparent pixel gives red 255 and alpha 127, so transparent neighbours fade the alpha
        // without darkening the colour.
        return (int) (r / a) << 24 | (int) (g / a) << 16 | (int) (b / a) << 8 | (int) (a / n);
    }
}
