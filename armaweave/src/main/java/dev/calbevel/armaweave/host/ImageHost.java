/*
 * Moves each picture a host draws from request to upload. Calls to want and changed queue refs in
 * waiting. pump fetches each source once through answer, then hands the bytes or a render job to
 * the decoder. service drains finished results into a backlog and uploads them within a byte
 * budget, reporting each picture's sizes or failure through ready. Host textures skip decoding and
 * are announced by their size alone. Uploaded decoded pictures are counted in held, so idle and
 * evict can trim them and drawn can ask for evicted ones again. Made pictures go through
 * delivered, retire and remake instead.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.data.AlphaMask;
import dev.calbevel.armaweave.data.ImageReady;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.Texture;
import dev.calbevel.armaweave.image.Animation;
import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.image.ImageDecoder;
import dev.calbevel.armaweave.image.Made;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The pictures a host draws: fetched from the page's source, decoded, uploaded
 * within a byte budget, animated, and freed again when they are no longer drawn.
 *
 * <p>Pictures uploaded from decoded bytes are held and counted, so idle ones can
 * be evicted and asked for again once drawn. Made pictures are tracked apart and
 * freed by {@link #retire} after a grace period off sight.
 */
public final class ImageHost {

    /**
     * Used for the check call made with its own name at the start of each public entry point.
     */
    private final HostThread host;
    /**
     * Written from whichever thread completes a fetch, so it is a concurrent map; this class only
     * ever adds to it, never removes.
     */
    private final Map<String, ResourceResponse> fetched = new ConcurrentHashMap<>();
    /**
     * The add in answer is what keeps a source from being fetched twice at once; busy and loading
     * also count these entries.
     */
    private final Set<String> fetching = ConcurrentHashMap.newKeySet();
    // A picture granted whole as an engine texture: no pixels to decode, so its
    // size and handle are read right here.
    private final Map<String, Texture> hostTextures = new HashMap<>();
    // Where pictures are fetched from; none until a page sets one.
    private Page.Source source = Page.Source.NONE;
    /**
     * Run from the completing thread when a fetch lands after answer returned, so the owner can
     * call service again and let pump pick the response up.
     */
    private final Runnable wake;
    /**
     * Receives bytes and render jobs from pump; service collects the results with poll, and
     * pending counts the work not yet finished.
     */
    private final ImageDecoder decoder;
    /**
     * Told each picture's sizes or its failure, alongside the uploader.
     */
    private final Consumer<ImageReady> ready;
    // The pictures still to fetch or send, in the order they were wanted.
    private final Map<String, ImageRef> waiting = new LinkedHashMap<>();
    // What has been sent to decode, and at what size, so that a different size
    // is sent again.
    private final Map<String, int[]> submitted = new HashMap<>();
    // The host textures whose size was already given back.
    private final Set<String> announced = new HashSet<>();
    // Decoded pictures not yet uploaded.
    private final ArrayDeque<DecodedImage> backlog = new ArrayDeque<>();
    // The keys that have come back, decoded or failed.
    private final Set<String> arrived = new HashSet<>();
    // The animated pictures and how far along each is.
    private final Map<String, Play> plays = new HashMap<>();
    // What sits uploaded with its pixels, so that what isn't drawn can be taken
    // off. Made pictures are never among them.
    private final Map<String, Held> held = new HashMap<>();
    /**
     * Sum of the bytes of every entry in held, kept in step by hold and evict.
     */
    private long heldBytes;
    // What was taken off: those drawn again are asked for again.
    private final Set<String> evicted = new HashSet<>();
    // The time and frame of the last call to drawn.
    private long now;
    /**
     * hold stamps new entries with this frame and now, so a fresh upload does not look idle
     * straight away.
     */
    private long frameNo;
    // Whether motion is reduced: animations then stay on their first frame.
    private boolean reduced;
    // Told each key that was uploaded; nothing by default.
    private Consumer<String> onUploaded = key -> {};
    // A video's texture and size, looked up by its id.
    private Function<String, Object> videoTextures = id -> null;
    /**
     * Both default to returning null, so a video has no texture or size until videoTextures is
     * called.
     */
    private Function<String, int[]> videoSizes = id -> null;

    /**
     * How long a made picture stays off sight before {@link #retire} frees it.
     */
    static final long MADE_GRACE_NANOS = 1_000_000_000L;

    /**
     * @param fetchedAsync run when a fetch completes after it was started, from
     *                     whatever thread completed it
     */
    public ImageHost(HostThread host, ImageDecoder decoder, Consumer<ImageReady> ready, Runnable fetchedAsync) {
        this.host = host;
        this.decoder = decoder;
        this.ready = ready;
        // answer calls this only for fetches that complete after answer has returned.
        this.wake = fetchedAsync;
    }

    /** Sets where pictures are fetched from. */
    public void source(Page.Source source) {
        host.check("ImageHost.source");
        this.source = source;
    }

    /** Sets where a video's texture and size are found, by its id. */
    void videoTextures(Function<String, Object> textures, Function<String, int[]> sizes) {
        this.videoTextures = textures;
        this.videoSizes = sizes;
    }

    /**
     * Uploads a decoded picture to the thread that can hold it.
     */
    @FunctionalInterface
    public interface Uploader {
        /**
         * Callers release the image as soon as this returns, so its pixels are only good during
         * the call.
         */
        void upload(DecodedImage image);
    }

    /** What is being shown, and how far along it is. */
    private static final class Play {
        final Animation animation;
        /**
         * The picture's source size, handed back to Animation.frame for every frame uploaded.
         */
        final int srcWidth, srcHeight;
        /** The frame last uploaded. */
        int shown;
        /** When it was first live, which the animation measures from. `-1` before it. */
        long startNanos = -1;
        /** Whether it has run to the end, or motion is reduced. */
        boolean done;
        Play(Animation animation, int srcWidth, int srcHeight) {
            this.animation = animation;
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
        }
    }

    /**
     * Tells the host whether pictures may move.
     */
    public void reducedMotion(boolean reduced) {
        host.check("ImageHost.reducedMotion");
        this.reduced = reduced;
    }

    /**
     * Whether an animation among the given pictures still has frames to play.
     *
     * @param watched the pictures on sight
     */
    boolean animating(Set<String> watched) {
        // Under reduced motion no picture ever advances, so the answer is false without a scan.
        if (reduced || plays.isEmpty()) {
            return false;
        }
        // Only a picture that is both on sight and not finished counts, and one such picture is
        // enough.
        for (final var e : plays.entrySet()) {
            if (!e.getValue().done && watched.contains(e.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any picture is animated.
     */
    boolean hasPlays() {
        return !plays.isEmpty();
    }

    /**
     * Uploads the next frames and returns the pictures that changed frame.
     *
     * @param live every picture wanted, all taken as on sight
     * @param budget the bytes allowed to go up; the first frame always goes
     */
    List<String> animate(Set<String> live, long now, Uploader uploader, long budget) {
        // Every live picture is also treated as shown, so all of them can advance.
        return animate(live, live, now, uploader, budget);
    }

    /** @param shown the ones among the live that are on sight, so only those that move */
    List<String> animate(Set<String> live, Set<String> shown, long now, Uploader uploader, long budget) {
        // Resets the plays no longer live, starts the clock of newly live ones, and uploads a new
        // frame for the shown ones while the budget lasts. For example, with a budget of 100 and
        // frames of 60 bytes, the first changed picture uploads (spent goes from 0 to 60). The
        // second is skipped because 60+60 exceeds 100; its shown frame stays put, so it is tried
        // again on a later call.
        if (plays.isEmpty()) {
            return List.of();
        }
        List<String> changed = null;
        long spent = 0;
        for (final var e : plays.entrySet()) {
            final var p = e.getValue();
            if (!live.contains(e.getKey())) {
                // What is no longer wanted starts over the moment it is wanted again.
                p.startNanos = -1;
                p.done = false;
                continue;
            }
            if (p.startNanos < 0) {
                // Measured from when it became live, not from when the picture
                // was decoded.
                p.startNanos = now;
            }
            // What is off sight keeps its clock running, but no frames are
            // uploaded for it.
            if (!shown.contains(e.getKey())) {
                continue;
            }
            // With reduced motion the clock stays at the start.
            final long elapsed = reduced ? 0 : (now - p.startNanos) / 1_000_000;
            final var to = p.animation.frameAt(elapsed);
            // done is set even when no frame is uploaded, so animating stops once the end is
            // reached.
            p.done = reduced || p.animation.finished(elapsed);
            // Nothing to do when that frame already shows, or when has reports the animation does
            // not have it.
            if (to == p.shown || !p.animation.has(to)) {
                continue;
            }
            // Over the budget waits for a later call; the first always goes, so
            // a frame larger than the budget still shows.
            final long bytes = p.animation.frameBytes();
            if (spent > 0 && spent + bytes > budget) {
                continue;
            }
            // Built on demand and released right after its upload.
            final DecodedImage f = p.animation.frame(e.getKey(), to, p.srcWidth, p.srcHeight);
            uploader.upload(f);
            f.release();
            spent += bytes;
            // Recorded only after the upload, so a frame skipped for budget is still seen as
            // pending next time.
            p.shown = to;
            if (changed == null) {
                changed = new ArrayList<>();
            }
            changed.add(e.getKey());
        }
        return changed == null ? List.of() : changed;
    }

    /** Sets who is told each key after its picture was uploaded. */
    void onUploaded(Consumer<String> listener) {
        this.onUploaded = listener;
    }

    /** Whether this picture is here, or is a host texture. */
    boolean has(ImageRef ref) {
        // Host textures count as present at once since they are never decoded; other pictures
        // count only once service marked them arrived, failed ones included.
        return ref instanceof ImageRef.HostTexture || arrived.contains(ref.key());
    }

    /**
     * The width and height of a host texture or video, or null while it has no
     * positive size.
     */
    public int[] size(String id) {
        host.check("ImageHost.size");
        // Videos are recognised by the prefix alone and asked of videoSizes; any other id is
        // looked up among the host textures pump stored.
        final int[] size = id.startsWith("mc:video/")
                ? videoSizes.apply(id)
                : textureSize(hostTextures.get(id));
        // A missing, short, zero or negative size comes back as null, so callers can read null as
        // not ready yet.
        return size != null && size.length >= 2 && size[0] > 0 && size[1] > 0 ? size : null;
    }

    /**
     * The handle to draw a host texture or video with, or null while there is none.
     */
    public Object texture(String id) {
        host.check("ImageHost.texture");
        if (id.startsWith("mc:video/")) {
            return videoTextures.apply(id);
        }
        final var t = hostTextures.get(id);
        return t == null ? null : t.handle();
    }

    private static int[] textureSize(Texture t) {
        return t == null ? null : new int[]{ t.width(), t.height() };
    }

    private static byte[] held(ResourceResponse answer) {
        try {
            // If reading throws, null is returned and pump takes its failure path.
            return answer.bytes();
        } catch (final IOException e) {
            // Unreadable bytes are treated as a failed picture.
            return null;
        }
    }

    /**
     * The response for a source — whether it had been fetched, is being, or has
     * to be started — without asking twice. Null while it is still on its way.
     */
    private ResourceResponse answer(String src) {
        // A stored response is returned as it is. Otherwise only the first caller to win
        // fetching.add starts the fetch; later callers get null until it lands.
        final var r = fetched.get(src);
        if (r == null && fetching.add(src)) {
            // The request and the fetch are made on the same source object.
            final var from = source;
            CompletableFuture<ResourceResponse> f;
            try {
                f = from.fetch(from.request(src, ResourceRequest.Destination.IMAGE));
            } catch (final RuntimeException e) {
                // A source that cannot be asked is an error response, like any
                // other failed fetch.
                f = CompletableFuture.completedFuture(ResourceResponse.error(src, String.valueOf(e)));
            }
            // Tells the callback whether answer is still running. whenComplete on an already
            // completed future runs the callback here, while this is still true, so no wake
            // happens; a later completion sees false and wakes.
            final boolean[] waiting = { true };
            f.whenComplete((got, error) -> {
                // A null response or a thrown error is stored as an error response, so the entry
                // is set before fetching is cleared.
                fetched.put(src, got != null ? got : ResourceResponse.error(src, String.valueOf(error)));
                fetching.remove(src);
                if (!waiting[0]) {
                    wake.run();
                }
            });
            // Cleared before returning, so any completion after this point calls wake.
            waiting[0] = false;
            // A fetch that completed at once needs no wake: its answer is
            // returned right here.
            return fetched.get(src);
        }
        // Null here means a fetch started by an earlier call is still in flight.
        return r;
    }

    /**
     * A picture's source has changed: every form of it is sent again when next
     * wanted, and a host texture is asked for again.
     */
    public void changed(String id) {
        host.check("ImageHost.changed");
        // Only a host texture already announced is queued again, with no size; one never announced
        // is left as it stands.
        if (announced.remove(id)) {
            waiting.put(id, ImageRef.of(id, 0, 0));
        }
        // Every form of this picture changed with the source.
        final String plain = ImageRef.source(id);
        // The plain source plus each suffixed form is cleared from submitted, arrived and plays,
        // so the next want of any form sends it again.
        for (final String form : new String[] { plain, plain + "#nearest", plain + "#unturned", plain + "#unturned" + "#nearest" }) {
            submitted.remove(form);
            arrived.remove(form);
            plays.remove(form);
        }
        // Runs at once so a requeued host texture is fetched without waiting for service.
        pump();
    }

    /** Asks for a picture, unless it was already sent at this size. */
    public void want(ImageRef ref) {
        host.check("ImageHost.want");
        if (ref instanceof ImageRef.HostTexture) {
            // Granted whole: no pixels to decode, only its size to give back once.
            if (!announced.contains(ref.key())) {
                waiting.put(ref.key(), ref);
            }
        } else if (notSent(ref)) {
            waiting.put(ref.key(), ref);
        }
        pump();
    }

    private boolean notSent(ImageRef ref) {
        final int[] sent = submitted.get(ref.key());
        // A made key counts as sent once submitted holds it, whatever the size. Other keys must
        // also match width and height, so asking for 64x64 after 32x32 sends the picture again.
        return made(ref.key()) ? sent == null : sent == null || ref.width() != sent[0] || ref.height() != sent[1];
    }

    /** Whether any picture among the given, other than host textures, was not sent yet. */
    boolean unasked(List<ImageRef> needed) {
        for (final var ref : needed) {
            // Host textures are left out since they are never put in submitted.
            if (!(ref instanceof ImageRef.HostTexture) && notSent(ref)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frees made pictures that have been neither live nor in {@code also} for
     * {@link #MADE_GRACE_NANOS}.
     *
     * @param also Optional further keys kept as if live.
     * @param free Where to free a texture, by its key.
     */
    public void retire(Set<String> live, Set<String> also, long now, Consumer<String> free) {
        host.check("ImageHost.retire");
        // Only made pictures in delivered are looked at, so nothing happens until service or
        // remake has uploaded one.
        if (delivered.isEmpty()) {
            return;
        }
        final var it = delivered.iterator();
        while (it.hasNext()) {
            final String key = it.next();
            // A key that is live or in also gets its last use stamped again, which restarts its
            // grace.
            if (live.contains(key) || also != null && also.contains(key)) {
                madeUsed.put(key, now);
                continue;
            }
            final Long used = madeUsed.get(key);
            if (used == null) {
                // First seen off sight: the grace starts now.
                madeUsed.put(key, now);
            } else if (now - used >= MADE_GRACE_NANOS) {
                it.remove();
                madeUsed.remove(key);
                submitted.remove(key);
                refs.remove(key);
                waiting.remove(key);
                arrived.remove(key);
                free.accept(key);
            }
        }
    }

    /** When each made picture was last live. */
    private final Map<String, Long> madeUsed = new HashMap<>();
    /** Made pictures to render again, because they are drawn again after being freed. */
    private final Set<String> remake = new LinkedHashSet<>();

    /** Marks the made pictures among the given that were freed, to be made again. */
    void redraw(Set<String> live) {
        // A made key missing from submitted was freed by retire or contextLost; marking it lets
        // remake render it again on this thread instead of through the decoder.
        for (final String key : live) {
            if (made(key) && !submitted.containsKey(key)) {
                remake.add(key);
            }
        }
    }

    /**
     * Renders again, on this thread, the made pictures marked by {@link #redraw}.
     */
    void remake(Uploader uploader, long now) {
        if (remake.isEmpty()) {
            return;
        }
        // Keys sent again in the meantime, for instance by pump after a want, are skipped.
        for (final String key : remake) {
            if (submitted.containsKey(key)) {
                continue;
            }
            final ImageRef ref = ImageRef.of(key, 0, 0);
            DecodedImage d = null;
            try {
                // Rendered on this thread; an exception leaves d null, which is handled as a
                // failure below.
                d = Made.render(key);
            } catch (final RuntimeException ignored) {
            }
            System.getLogger("ArmaWeave").log(System.Logger.Level.TRACE, "picture drawn again after it was freed, made again: {0}", key);
            // Marked as sent whether it rendered or not, so a failure is not retried.
            submitted.put(key, new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE });
            refs.put(key, ref);
            arrived.add(key);
            // A good render is uploaded at once, outside any byte budget, and put in delivered so
            // retire can free it again.
            if (d != null && !d.failed()) {
                delivered.add(key);
                madeUsed.put(key, now);
                uploader.upload(d);
                d.release();
                onUploaded.accept(key);
                continue;
            }
            if (d != null) {
                d.release();
            }
            // Reported like any failed picture; its submitted and arrived entries stay.
            ready.accept(ImageReady.failure(ref));
        }
        // Cleared only after the loop, since the set is being iterated.
        remake.clear();
    }

    /**
     * Sends what is waiting, then uploads decoded pictures within the byte
     * budget. Returns the bytes uploaded.
     */
    public long service(Uploader uploader, long budget) {
        host.check("ImageHost.service");
        // pump runs first, so responses that arrived since the last call are submitted before
        // results are collected.
        pump();
        DecodedImage d;
        // Everything finished so far moves to the backlog; the budget limits the uploads below,
        // not this collection.
        while ((d = decoder.poll()) != null) {
            backlog.add(d);
        }
        long spent = 0;
        while (!backlog.isEmpty()) {
            final DecodedImage next = backlog.peek();
            // At least one, always: a picture larger than the budget has to go
            // up sometime.
            if (spent > 0 && spent + next.bytes() > budget) {
                break;
            }
            backlog.poll();
            if (made(next.src()) && !submitted.containsKey(next.src())) {
                // Rendered after it was freed: dropped.
                next.release();
                continue;
            }
            // Put in delivered and stamped with the time of the last drawn call, which is where
            // retire starts counting.
            if (made(next.src())) {
                delivered.add(next.src());
                madeUsed.put(next.src(), now);
            }
            // Arrived whether it decoded or not, so a broken file is not asked
            // for again.
            arrived.add(next.src());
            if (next.failed()) {
                // Failures skip the upload, plays and told; refFor gives the ref the key was sent
                // with, so the reply carries the size that was asked for.
                ready.accept(ImageReady.failure(refFor(next.src())));
                continue;
            }
            // Read before release frees the pixels.
            final AlphaMask mask = next.alphaMask();
            uploader.upload(next);
            // Made pictures are freed by retire, not held.
            if (!made(next.src())) {
                hold(next.src(), next.bytes());
            }
            // Any old animation is dropped first, so a picture decoded again as a still image
            // stops animating.
            plays.remove(next.src());
            if (next.animation() != null) {
                plays.put(next.src(),
                        new Play(next.animation(), next.srcWidth(), next.srcHeight()));
            }
            spent += next.bytes();
            next.release();
            onUploaded.accept(next.src());
            // The sizes are told only when they differ from the last told, unless
            // the picture was lost with the context.
            final int[] sizes = { next.srcWidth(), next.srcHeight(), next.width(), next.height() };
            // told.put stores the new sizes and returns the previous ones. The report is skipped
            // only when the sizes are unchanged and the key was in lost; in that case the remove
            // also clears it from lost.
            if (Arrays.equals(told.put(next.src(), sizes), sizes) && lost.remove(next.src())) {
                continue;
            }
            // Clears lost in every case where the report goes out, including when the remove above
            // did not run because the sizes differed.
            lost.remove(next.src());
            final ImageRef ref = refFor(next.src());
            // When present, holds three intrinsic values, which are passed on as the extra
            // ImageReady arguments.
            final float[] in = next.intrinsic();
            ready.accept((in == null
                    ? new ImageReady(ref, next.srcWidth(), next.srcHeight(), next.width(), next.height(), false)
                    : new ImageReady(ref, next.srcWidth(), next.srcHeight(), next.width(), next.height(), false, in[0], in[1], in[2]))
                            .withMask(mask)
                            .withVector(next.vector()));
        }
        return spent;
    }

    /** Made pictures uploaded and not yet freed. */
    private final Set<String> delivered = new HashSet<>();
    /** The sizes each picture was last told with. */
    private final Map<String, int[]> told = new HashMap<>();
    /** Held pictures evicted when the context was lost. */
    private final Set<String> lost = new HashSet<>();

    /**
     * A held picture's bytes, and when and in which frame it was last drawn.
     */
    private static final class Held {
        final long bytes;
        long lastDrawn;
        long lastFrame;
        Held(long bytes, long lastDrawn, long lastFrame) {
            this.bytes = bytes;
            this.lastDrawn = lastDrawn;
            this.lastFrame = lastFrame;
        }
    }

    /** Which picture, how much, and when it was last drawn: a candidate for eviction. */
    record Idle(ImageHost host, String key, long bytes, long lastDrawn) {}

    /** Counts a picture's pixels as held, drawn as of the last call to drawn. */
    private void hold(String key, long bytes) {
        // Replacing an entry subtracts its old bytes first, so each key is counted once: holding a
        // key at 400 and then at 600 leaves 600 counted, not 1000.
        final Held old = held.put(key, new Held(bytes, now, frameNo));
        if (old != null) {
            heldBytes -= old.bytes;
        }
        heldBytes += bytes;
        // A key uploaded again is no longer evicted.
        evicted.remove(key);
    }

    /**
     * Records which pictures were drawn this frame, and asks again for evicted
     * ones that are drawn again.
     *
     * @param frame the frame counter
     */
    void drawn(Set<String> keys, long now, long frame) {
        // Stored even when keys is null, because hold stamps the next uploads with them.
        this.now = now;
        this.frameNo = frame;
        if (keys == null) {
            // Unknown, not empty: nothing is marked.
            return;
        }
        // Read once, so the usual case with nothing evicted never touches evicted per key.
        final boolean back = !evicted.isEmpty();
        for (final String key : keys) {
            final Held h = held.get(key);
            if (h != null) {
                h.lastDrawn = now;
                h.lastFrame = frame;
                continue;
            }
            // Removed before want so that a key listed twice is asked for once. A key with no
            // recorded ref is still dropped from evicted, but is not asked for.
            if (back && evicted.remove(key)) {
                final ImageRef ref = refs.get(key);
                if (ref != null) {
                    want(ref);
                }
            }
        }
    }

    /** Whether any picture was evicted and not asked for again. */
    boolean hasEvicted() {
        return !evicted.isEmpty();
    }

    /** The bytes of all held pictures. */
    long heldBytes() {
        return heldBytes;
    }

    /** Whether this picture is held, or is a made picture still delivered. */
    boolean holds(String key) {
        // Made pictures are never in held, so delivered answers for them.
        return held.containsKey(key) || made(key) && delivered.contains(key);
    }

    /** Adds every held picture last drawn at or before the cutoff and before the given frame. */
    void idle(long cutoff, long beforeFrame, List<Idle> out) {
        for (final var e : held.entrySet()) {
            final Held h = e.getValue();
            // Both conditions must hold: a picture drawn in beforeFrame or later is never idle,
            // however old its lastDrawn time is.
            if (h.lastDrawn <= cutoff && h.lastFrame < beforeFrame) {
                out.add(new Idle(this, e.getKey(), h.bytes, h.lastDrawn));
            }
        }
    }

    /** Lets go of a held picture; it is asked for again once it is drawn. */
    void evict(String key) {
        // Only held keys are acted on. Clearing submitted, arrived, plays and waiting makes the
        // key look never sent, and the evicted entry lets drawn ask for it again.
        final Held h = held.remove(key);
        if (h == null) {
            return;
        }
        heldBytes -= h.bytes;
        submitted.remove(key);
        arrived.remove(key);
        plays.remove(key);
        waiting.remove(key);
        evicted.add(key);
    }

    /** Forgets every uploaded picture, since the context holding them is gone. */
    void contextLost() {
        // Copied first, since evict removes from held during the loop.
        for (final String key : new ArrayList<>(held.keySet())) {
            evict(key);
            // Lets service know, when the picture comes back, that it was lost with the context.
            lost.add(key);
        }
        // Made pictures are not put in evicted; redraw finds them by their missing submitted
        // entry.
        for (final String key : delivered) {
            // Made again when it is drawn again.
            submitted.remove(key);
            arrived.remove(key);
            madeUsed.remove(key);
            plays.remove(key);
            waiting.remove(key);
        }
        delivered.clear();
    }

    /**
     * Renders again the made pictures among the given that were freed.
     */
    void restore(Set<String> watched, Set<String> front, Uploader uploader, long now) {
        // Either set may be null and is then skipped.
        if (watched != null) {
            redraw(watched);
        }
        if (front != null) {
            redraw(front);
        }
        remake(uploader, now);
    }

    private static boolean made(String key) {
        return Made.is(key);
    }

    /**
     * Whether anything is loading: pictures still wanted, fetching, decoding or
     * waiting to be uploaded.
     */
    public boolean busy() {
        host.check("ImageHost.busy");
        // True while any stage has work: queued, fetching, decoding or waiting to upload.
        return !waiting.isEmpty() || !backlog.isEmpty() || decoder.pending() > 0 || !fetching.isEmpty();
    }

    /**
     * Whether what's outstanding is an image still loading; a host texture
     * still waiting does not count.
     */
    boolean loading() {
        // Same as busy, except host textures in waiting do not count; they stay there until a
        // positive size is known.
        if (!backlog.isEmpty() || decoder.pending() > 0 || !fetching.isEmpty()) {
            return true;
        }
        for (final var ref : waiting.values()) {
            if (!(ref instanceof ImageRef.HostTexture)) {
                return true;
            }
        }
        return false;
    }

    /** What's still being waited on, named, for an account of a stuck load. */
    String loadingWhy() {
        return "pictures " + fetching.size() + " fetching " + fetching
                + ", " + decoder.pending() + " decoding, " + backlog.size() + " to upload"
                + ", waiting " + waiting.keySet();
    }

    /**
     * The ref each key was sent with, for the replies that carry only the key.
     */
    private final Map<String, ImageRef> refs = new HashMap<>();

    private ImageRef refFor(String src) {
        final var r = refs.get(src);
        // A key with no recorded ref gets one without a size, so replies always carry a ref.
        return r != null ? r : ImageRef.of(src, 0, 0);
    }

    private void pump() {
        if (waiting.isEmpty()) {
            return;
        }
        // Goes in the order wanted. Settled entries are removed through the iterator; the others
        // stay in place to be tried on the next pump.
        final var it = waiting.values().iterator();
        while (it.hasNext()) {
            final ImageRef ref = it.next();
            if (ref instanceof ImageRef.HostTexture) {
                // Videos are found through videoTextures, not fetched.
                if (ref.key().startsWith("mc:video/")) {
                    continue;
                }
                final var answer = answer(ref.key());
                if (answer == null) {
                    continue;
                }
                if (answer.texture() == null) {
                    // No texture in the answer: it fails the way a picture does.
                    it.remove();
                    announced.add(ref.key());
                    ready.accept(ImageReady.failure(ref));
                    continue;
                }
                hostTextures.put(ref.key(), answer.texture());
                // The texture's own size is preferred and the ref's size is the fallback; with
                // neither one positive, the entry stays waiting.
                final int[] own = size(ref.key());
                final int w = own != null ? own[0] : ref.width();
                final int h = own != null ? own[1] : ref.height();
                if (w > 0 && h > 0) {
                    announced.add(ref.key());
                    it.remove();
                    ready.accept(new ImageReady(ref, w, h, w, h, false));
                }
                continue;
            }
            if (made(ref.key())) {
                it.remove();
                // Made pictures are rendered by the decoder and come back through
                // the same backlog and budget as decoded ones.
                final String key = ref.key();
                // Put in submitted so notSent sees the key as sent.
                submitted.put(key, new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE });
                refs.put(key, ref);
                decoder.submitRender(key, () -> Made.render(key));
                continue;
            }
            // Fetched by the source, so keys that share one source share one fetch.
            final var answer = answer(ImageRef.source(ref.key()));
            if (answer == null) {
                continue;
            }
            it.remove();
            // An error answer, or one that carries a texture instead of bytes, yields no bytes.
            final byte[] bytes = answer.ok() && answer.texture() == null
                    ? held(answer)
                    : null;
            if (bytes != null) {
                // Recorded at the size asked, so a want at another size sends the picture again.
                submitted.put(ref.key(), new int[] { ref.width(), ref.height() });
                refs.put(ref.key(), ref);
                decoder.submit(ref.key(), bytes, ref.width(), ref.height());
                continue;
            }
            // The source answered without usable bytes: marked as sent so it is
            // not asked again, and reported as failed.
            submitted.put(ref.key(), new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE });
            ready.accept(ImageReady.failure(ref));
        }
    }
}
