/*
 * Holds decoded style sheet text keyed by request shape and charset, reused across readings. A
 * Reading serves each sheet from what its link held last time, the shared map or landed arrivals,
 * else it fetches, synchronously when no arrival hook is set and otherwise by starting an async
 * fetch and throwing Pending. finish replaces the held and shared maps with only what that reading
 * used, so sheets a reading skipped are dropped. Fetched answers become Results holding either
 * text or a failure message, marked shareable unless Cache-Control forbids storing. Shared state
 * changes under the store's monitor; a Reading's own maps belong to the thread running it.
 */
package dev.calbevel.armaweave;

import dev.calbevel.armaweave.css.Charsets;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Sheet text held across readings. An answer is reused for a fetch of the
 * same shape; the charset is part of the key because the decoded text is
 * what serves.
 *
 * <p>
 * Without an {@link #async arrival hook} a reading fetches synchronously.
 * With one, a sheet not yet known starts a fetch and the reading fails with
 * {@link Pending}; the hook runs once the answer lands, and the next
 * reading finds it.
 */
final class SheetLoads {
    /** Thrown while a sheet's fetch is still in flight. */
    static final class Pending extends RuntimeException {
        /**
         * No message suppression and no stack trace, so throwing one per pending sheet is cheap.
         */
        Pending() {
            super("still loading", null, false, false);
        }
    }

    /**
     * Charset is in the key because the same bytes decode to different text under different
     * charsets.
     */
    private record Key(String url, ResourceRequest.Mode mode,
            ResourceRequest.Credentials credentials, String integrity,
            ResourceRequest.ReferrerPolicy policy, String charset) {
        static Key of(final ResourceRequest r, final String charset) {
            return new Key(r.url(), r.mode(), r.credentials(), r.integrity(),
                    r.referrerPolicy(), charset);
        }
    }

    /** One served answer, the decoded text or why there is none. */
    private record Result(String css, String encoding, String failure, boolean shareable) {
        /**
         * A copy marked shareable, used for answers from the async path and from fetches that were
         * already done.
         */
        Result shared() {
            return new Result(css, encoding, failure, true);
        }
    }

    private record Held(Key key, Result result) {}

    /** Element to its held sheet, the previous reading's, swapped in by finish. */
    private Map<Object, Held> held = new IdentityHashMap<>();
    /** Shape to sheet across readings, shareable answers only. */
    private Map<Key, Result> shared = new HashMap<>();
    /** Fetches issued and not yet landed. */
    private final Map<Key, Boolean> flying = new HashMap<>();
    /** Answers a fetch landed, for the next reading to find. */
    private final Map<Key, Result> arrived = new HashMap<>();
    /** Runs once a started fetch lands. */
    private volatile Runnable arrival;

    /**
     * Installs what a landed fetch triggers. Without one a fetch resolves
     * in place and readings never reach Pending.
     */
    void async(final Runnable arrival) {
        this.arrival = arrival;
    }

    /** Opens a reading generation. */
    Reading begin() {
        return new Reading();
    }

    final class Reading {
        private final Map<Object, Held> usedLinks = new IdentityHashMap<>();
        private final Map<Key, Result> usedShared = new HashMap<>();
        private final Set<Key> usedArrivals = new HashSet<>();
        /**
         * Counts the sheets this reading could not serve yet, each one a thrown Pending.
         */
        private int pendings;

        int pendings() {
            return pendings;
        }

        /** Decodes one sheet body, reusing a known state of it. */
        Charsets.Decoded text(final Object link, final Page.Source source,
                final ResourceRequest request, final String charset) throws IOException {
            final var key = Key.of(request, charset);
            // A null result means nothing known; a known failure is a Result with null css, served
            // like text and thrown below as an IOException.
            var r = known(link, key);
            if (r == null) {
                r = arrival == null ? fetch(source, request, charset)
                        : start(source, request, charset, key);
                // Null comes only from start, meaning the fetch is now in flight or already was.
                if (r == null) {
                    pendings++;
                    throw new Pending();
                }
                // A shareable answer serves other readings too.
                if (r.shareable()) {
                    synchronized (SheetLoads.this) {
                        shared.put(key, r);
                    }
                }
            }
            if (r.shareable()) {
                // Recorded whether the result came from cache or a new fetch, since finish keeps
                // only what this reading used.
                usedShared.put(key, r);
            }
            if (link != null) {
                usedLinks.put(link, new Held(key, r));
            }
            if (r.css() == null) {
                // Failures are recorded in usedLinks before throwing, so the link keeps serving
                // the same failure next reading without refetching.
                throw new IOException(r.failure());
            }
            return new Charsets.Decoded(r.css(), r.encoding());
        }

        /** The state this reading may stand on, null when it must fetch. */
        private Result known(final Object link, final Key key) {
            synchronized (SheetLoads.this) {
                final var h = link == null ? null : held.get(link);
                // A link's held result serves only if the request shape and charset are unchanged;
                // otherwise the shared map is tried.
                if (h != null && h.key().equals(key)) {
                    return h.result();
                }
                var r = shared.get(key);
                if (r == null) {
                    r = arrived.get(key);
                    if (r != null) {
                        // Noted so finish can drop the arrival, which from then on lives in the
                        // shared or held maps.
                        usedArrivals.add(key);
                    }
                }
                return r;
            }
        }

        /** Starts the fetch unless one is in flight; null while it is pending. */
        private Result start(final Page.Source source, final ResourceRequest request,
                final String charset, final Key key) {
            synchronized (SheetLoads.this) {
                if (flying.containsKey(key)) {
                    return null;
                }
            }
            final var answer = source.fetch(request);
            // A future that is already complete is read in place, so the reading proceeds without
            // Pending.
            if (answer.isDone()) {
                return result(answer, request, charset).shared();
            }
            synchronized (SheetLoads.this) {
                flying.put(key, Boolean.TRUE);
            }
            // Decode off this thread, keep the answer for the next reading, then run the hook.
            answer.handleAsync((r, e) -> answered(r, e, request, charset)).thenAccept(r -> {
                synchronized (SheetLoads.this) {
                    flying.remove(key);
                    arrived.put(key, r.shared());
                }
                arrival.run();
            });
            return null;
        }

        /** Swaps what this reading served in as the store's. */
        void finish() {
            synchronized (SheetLoads.this) {
                // Replacing, not merging, means a link or shape this reading did not touch is
                // forgotten.
                held = usedLinks;
                shared = usedShared;
                // Arrivals this reading served now live in what it kept.
                arrived.keySet().removeAll(usedArrivals);
            }
        }
    }

    /** Reads an answer that is already done. */
    private static Result result(final CompletableFuture<ResourceResponse> answer,
            final ResourceRequest request, final String charset) {
        try {
            // join wraps a failure in a CompletionException; the catch unwraps the cause so the
            // message names the real failure.
            return answered(answer.join(), null, request, charset);
        } catch (RuntimeException e) {
            return answered(null, e.getCause() != null ? e.getCause() : e, request, charset);
        }
    }

    private static Result answered(final ResourceResponse r, final Throwable failure,
            final ResourceRequest request, final String charset) {
        if (failure != null) {
            // Failures are never shareable, though the async path marks its results shared
            // afterwards.
            return new Result(null, null, String.valueOf(failure), false);
        }
        return read(r, charset);
    }

    /** Fetches one synchronously and reads its answer. */
    private static Result fetch(final Page.Source source, final ResourceRequest request,
            final String charset) {
        return read(source.get(request), charset);
    }

    private static Result read(final ResourceResponse r, final String charset) {
        try {
            // A failed response yields a Result carrying its failure text and no css.
            if (!r.ok()) {
                return new Result(null, null, r.failure(), false);
            }
            final var type = r.mimeType();
            // An answer typed other than text/css yields an empty sheet.
            final var css = type != null && !type.equals("text/css")
                    ? new Charsets.Decoded("", charset)
                    : Charsets.decodeSheet(r.bytes(), r.charset(), charset);
            // A sheet answering no-store may serve THIS reading only, not
            // become somebody else's second (or third) to ask for.
            return new Result(css.text(), css.encoding(), null,
                    !forbidsStoring(r.header("cache-control")));
        } catch (IOException | RuntimeException e) {
            // Decoding errors become a failure Result instead of escaping the reading.
            return new Result(null, null, String.valueOf(e.getMessage()), false);
        }
    }

    /** Whether a Cache-Control directive list forbids keeping an answer. */
    static boolean forbidsStoring(final String cacheControl) {
        // Only an exact no-store directive counts, case-insensitive; a directive with a value such
        // as no-store=x does not match.
        if (cacheControl == null) {
            return false;
        }
        final var n = cacheControl.length();
        for (var i = 0; i < n;) {
            var end = cacheControl.indexOf(',', i);
            if (end < 0) {
                end = n;
            }
            final var directive = cacheControl.substring(i, end).strip();
            if (directive.equalsIgnoreCase("no-store")) {
                return true;
            }
            i = end + 1;
        }
        return false;
    }
}
