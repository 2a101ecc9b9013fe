/*
 * Fetches byte ranges of one address through an HttpTransport, following redirects itself for up
 * to five hops and checking every address against the allowed predicate. open builds each request
 * from the prepared Ask. Its headers, body and the first address's authorization go only to the
 * first address's origin, and redirects the transport followed are refused whenever those were
 * sent. The answer's status decides between another hop, NotModified, Status or a Body. body then
 * reconciles Content-Range, the requested range and the Whole policy, reading past leading bytes
 * or capping trailing ones so the stream starts at the asked byte.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.Link;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * One URL you can ask for ranges of, with the same headers, body and authorization on
 * every ask.
 *
 * <p>{@link #open(long, long, String, String)} obtains a byte range and the total size of
 * the file as informed by the server. When the server answers the whole file instead of a
 * range, {@link Whole} says what may be done about it.
 */
public final class RangedReader {

    /**
     * A filter allowing any URL.
     */
    public static final Predicate<URI> SCREENED_ONLY = any -> true;

    /** The most bytes {@link Whole#POSITION} reads past to reach a part of a whole answer. */
    static final long SKIP_LIMIT = 16L * 1024 * 1024;

    /** The longest {@link Whole#POSITION} reads past to reach a part of a whole answer. */
    static final long SKIP_NANOS = 5_000_000_000L;

    /**
     * The headers a source may not set, in any capitalization: these are set by the
     * reader itself.
     */
    private static final Set<String> RESERVED =
            Set.of("range", "accept-encoding", "if-none-match", "if-modified-since",
                    "content-type", "content-length", "host");

    /** The transport every request goes through. */
    private final HttpTransport transport;

    /** The address asked for. */
    private final URI url;

    /** What to ask with, prepared once. */
    private final Ask ask;

    /** What every address fetched is checked against. */
    private final Predicate<URI> allowed;

    /**
     * Whether redirects are followed here; otherwise a redirect is answered with
     * {@link WebMediaFetch.Moved}.
     */
    private final boolean follows;

    /** {@link Link}'s parse of {@link #url}. */
    private final Link first;

    /**
     * What may be done when the server answers the whole file instead of a range.
     *
     * <p>{@link #REFUSE} refuses such an answer; {@link #POSITION} reads past the bytes
     * before the part within a bound; {@link #CARRY_ON} takes the answer as it is.
     */
    public record Whole(boolean partOnly,boolean carriesOn, long maxBytes, long maxNanos) {

        /** Read the part and nothing else. */
        public static final Whole REFUSE = new Whole(true, false, 0, 0);

        /**
         * Reading past up to {@link RangedReader#SKIP_LIMIT} bytes and for
         * {@link RangedReader#SKIP_NANOS} at most to reach the part.
         */
        public static final Whole POSITION = new Whole(false, false, SKIP_LIMIT, SKIP_NANOS);

        /** Taking the whole answer from its start. */
        public static final Whole CARRY_ON = new Whole(false, true, 0, 0);
    }

    /**
     * What this connection sends with every request: headers, and an optional body with its
     * content type.
     *
     * <p>The Range header is computed by {@link RangedReader}, and reserved headers are dropped.
     */
    public record Ask(Map<String, String> headers, byte[] body, String contentType) {

        /** Ask with nothing at all: a {@code GET} with no headers of its own. */
        public static final Ask NONE = new Ask(Map.of(), null, null);

        /** An {@link Ask} sending these; the content type is dropped when there is no body. */
        public Ask(Map<String, String> headers, byte[] body, String contentType) {
            // Keys are case-insensitive, so headers differing only in case collapse to one, the
            // later value winning; reserved names are dropped whatever their case.
            Map<String, String> kept = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.forEach((k, v) -> {
                if (!RESERVED.contains(k.toLowerCase(Locale.ROOT))) {
                    kept.put(k, v);
                }
            });
            // The stored map is read-only, and an empty one becomes the shared Map.of().
            this.headers = kept.isEmpty() ? Map.of() : Collections.unmodifiableMap(kept);
            // The body is cloned in and, through body(), out again, so callers cannot change what
            // is sent.
            this.body = body == null ? null : body.clone();
            this.contentType = body == null ? null : contentType;
        }

        /** An {@link Ask} with none but these headers. */
        public static Ask headers(Map<String, String> headers) {
            // An empty map gives the shared NONE instance rather than a new Ask.
            return headers.isEmpty() ? NONE : new Ask(headers, null, null);
        }

        /** A copy of the request's body, or {@code null} when there is none. */
        public byte[] body() {
            return body == null ? null : body.clone();
        }

        /** Whether nothing of its own leaves with the request. */
        boolean isEmpty() {
            // True for NONE and for asks whose headers were all reserved, which open treats as
            // carrying nothing of the source's own.
            return headers.isEmpty() && body == null;
        }

        /** These headers plus {@code more}, which win on a clash. */
        public Ask with(Map<String, String> more) {
            // An empty addition returns this same instance.
            if (more.isEmpty()) {
                return this;
            }
            // Merging rebuilds through the constructor, so reserved names in more are dropped too.
            Map<String, String> merged = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            merged.putAll(headers);
            merged.putAll(more);
            return new Ask(merged, body, contentType);
        }

        @Override
        public boolean equals(Object other) {
            // Bodies compare by content, not by reference.
            return other instanceof Ask a
                    && headers.equals(a.headers)
                    && Arrays.equals(body, a.body)
                    && Objects.equals(contentType, a.contentType);
        }

        @Override
        public int hashCode() {
            int names = 0;
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Summing per-entry hashes of the lowercased name and the value makes the result
                // independent of order and of name case; leaving contentType out still gives equal
                // asks equal hashes.
                names += header.getKey().toLowerCase(Locale.ROOT).hashCode()
                        ^ Objects.hashCode(header.getValue());
            }
            return 31 * names + Arrays.hashCode(body);
        }
    }

    public RangedReader(HttpTransport transport, URI url, Ask ask, Predicate<URI> allowed) {
        this(transport, url, ask, allowed, true);
    }

    private RangedReader(HttpTransport transport, URI url, Ask ask, Predicate<URI> allowed, boolean follows) {
        this.transport = transport;
        this.url = url;
        // A null ask is treated as NONE.
        this.ask = ask == null ? Ask.NONE : ask;
        this.allowed = allowed;
        this.follows = follows;
        // first stays null for a null address or one Link cannot parse, and open then fails at its
        // first hop.
        this.first = url == null ? null : Link.parse(url.toString());
    }

    /** This connection, handing redirects over instead of following them. */
    public RangedReader unfollowed() {
        // Shares everything but follows, so a redirect surfaces as Moved instead of another hop.
        return new RangedReader(this.transport, this.url, this.ask, this.allowed, false);
    }

    /**
     * Open sections of this URL.
     *
     * @param from byte index to start at
     * @param to byte index to end at, or negative for the end of the file
     * @return the body of said section, else an exception explaining the failure
     * @throws IOException if the read failed or the server answered with an error
     */
    public WebMediaFetch.Body open(long from, long to) throws IOException {
        // Defaults to no validators and Whole.POSITION.
        return open(from, to, null, null, Whole.POSITION);
    }

    /**
     * {@link #open(long, long)}, with what may be done when the server answers the whole file.
     */
    public WebMediaFetch.Body open(long from, long to, Whole whole) throws IOException {
        return open(from, to, null, null, whole);
    }

    /**
     * {@link #open(long, long)}, with the validators seen before.
     *
     * <p>When the server answers that nothing changed, {@link WebMediaFetch.NotModified} is thrown.
     */
    public WebMediaFetch.Body open(long from, long to, String etag, String lastModified) throws IOException {
        return open(from, to, etag, lastModified, Whole.POSITION);
    }

    private WebMediaFetch.Body open(long from, long to, String etag, String lastModified, Whole whole) throws IOException {
        // the authorization of the first address, sent only to its own origin
        String authorization = first == null ? null : first.authorization();
        URI at = url;
        for (int hop = 0; ; hop++) {
            // every address, redirected ones too, is parsed and checked again
            Link link = hop == 0 ? first : Link.parse(at.toString());
            if (link == null) {
                throw new IOException("not an http or https address that can be read"
                        + redirect(hop));
            }
            // From here on the address used is the one Link gives to fetch, and that is what
            // allowed must accept.
            at = link.fetched();
            if (!allowed.test(at)) {
                throw new WebMediaFetch.Refused("refused to fetch a URL outside its source's hosts"
                        + redirect(hop));
            }
            // the source's own headers go only to its own origin: a client that follows
            // redirects could carry them to another
            boolean home = link.sameOrigin(first);
            // The check applies only to home hops, since elsewhere neither headers nor
            // authorization are sent.
            if (transport.followsRedirects()
                    && (!ask.isEmpty() || authorization != null)
                    && home) {
                throw new IOException("refused to send a source's own headers through a client"
                        + " that follows redirects");
            }
            HttpTransport.Answer answer = transport.send(request(at,
                 home ? authorization : null, home, from, to, etag, lastModified));
            try {
                // Redirects the transport followed on its own are vetted first, and at moves to
                // where they ended, so later redirects resolve from there.
                at = followed(answer, at, hop);
                int status = answer.status();
                // a redirect is asked again from the top of the loop
                if (status >= 300 && status < 400 && status != 304) {
                    // next either returns the address for the next hop or throws.
                    at = next(answer, at, hop);
                    continue;
                }
                // A 304 with no validators sent falls through and is reported as Status(304).
                if (status == 304 && (etag != null || lastModified != null)) {
                    throw new WebMediaFetch.NotModified();
                }
                if (status != 200 && status != 206) {
                    throw new WebMediaFetch.Status(status);
                }
                return body(answer, status, from, to, at, whole);
            } catch (IOException | RuntimeException e) {
                // On any failure the answer is closed here; on success it stays open, owned by the
                // returned Body.
                answer.close();
                throw e;
            }
        }
    }

    /**
     * Where a redirect sends the next ask.
     *
     * <p>A connection unfollowed answers with {@link WebMediaFetch.Moved} carrying the
     * resolved address instead.
     */
    private URI next(HttpTransport.Answer answer, URI at, int hop) throws IOException {
        String location = answer.header("Location");
        // The redirect answer is released, passing a 16 KiB bound, before the next hop is asked.
        answer.release(WebMediaFetch.REDIRECT_BODY_BYTES);
        if (location == null) {
            throw new IOException("a redirect with nowhere to go");
        }
        URI next;
        try {
            // A relative Location resolves against the address just fetched, so a Location of /b
            // means path /b on the same host.
            next = at.resolve(location.strip());
        } catch (IllegalArgumentException e) {
            throw new IOException("a redirect to something that is not a URL", e);
        }
        // An unfollowed reader hands back the address before the hop limit is checked.
        if (!follows) {
            throw new WebMediaFetch.Moved(withOwnUserName(next));
        }
        // Hops 0 to 4 may redirect, so five redirects are followed and a sixth fails.
        if (hop >= WebMediaFetch.MAX_REDIRECTS) {
            throw new IOException("more than 5 redirects");
        }
        return next;
    }

    /** The moved address, rebuilt from the first address's own user name when it parses. */
    private URI withOwnUserName(URI next) {
        Link moved = Link.parse(next.toString());
        // An address Link cannot parse is handed back as resolved.
        return moved == null ? next : URI.create(moved.addressFrom(this.first));
    }

    /**
     * A byte stream over the URL, fetched with a range request as it goes.
     *
     * @return the stream
     */
    public RangedStream stream() {
        return new RangedStream(this);
    }

    private HttpTransport.Request request(URI at,
                                          String authorization, boolean home,
                                          long from, long to, String etag, String lastModified) {
        // Insertion order puts the source's own headers first and the reader's fixed ones after
        // them.
        Map<String, String> headers = new LinkedHashMap<>();
        if (home) {
            headers.putAll(ask.headers());
        }
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }
        // from 100 with to -1 sends bytes=100-, and from 0 with to 499 sends bytes=0-499; from 0
        // with to -1 sends no Range, asking for the whole file.
        if (from > 0 || to >= 0) {
            // with no end asked for, the range is left open
            headers.put("Range", "bytes=" + Math.max(0, from) + "-" + (to >= 0 ? to : ""));
        }
        // ranges index the file being offered: a compressed variant would index something else
        headers.put("Accept-Encoding", "identity");
        if (etag != null) {
            headers.put("If-None-Match", etag);
        }
        if (lastModified != null) {
            headers.put("If-Modified-Since", lastModified);
        }
        // the body goes only to the source's own origin; elsewhere the request is a GET
        boolean posted = home && ask.body != null;
        return new HttpTransport.Request(at,
                posted ? "POST" : "GET",
                headers,
                posted ? ask.body : null,
                posted ? ask.contentType : null);
    }

    /** A note naming the redirect for error messages; nothing for the first address. */
    private static String redirect(int hop) {
        return hop == 0 ? "" : " (redirect " + hop + ")";
    }

    /**
     * Vets the redirects the transport followed on its own, and gives the address it ended at.
     *
     * <p>Such redirects are refused outright when the source's own headers or authorization
     * were sent, and otherwise each hop must be allowed.
     */
    private URI followed(HttpTransport.Answer answer, URI at, int hop) throws IOException {
        List<URI> hops = answer.followed();
        // No hops means the transport followed nothing, and the address stays as asked.
        if (hops.isEmpty()) {
            return at;
        }
        // Refused whenever own headers or authorization exist at all, whatever origin the hops
        // reached.
        if (!ask.isEmpty() || (first != null && first.authorization() != null)) {
            throw new IOException("a redirect was followed with the source's own headers");
        }
        for (URI next : hops) {
            Link link = Link.parse(next.toString());
            if (link == null || !allowed.test(link.fetched())) {
                throw new WebMediaFetch.Refused("refused to fetch a URL outside its source's hosts"
                        + " (redirect " + (hop + 1) + ")");
            }
        }
        // The last hop is the address the answer came from.
        return hops.get(hops.size() - 1);
    }

    private static WebMediaFetch.Body body(HttpTransport.Answer answer,
                                           int status, long from, long to, URI at, Whole whole) throws IOException {
        long length = answer.length();
        long start = 0;
        // On a 200 the answer's length is the file's size; on a 206 the total comes from
        // Content-Range instead.
        long total = status == 200 ? length : -1;
        // Only a 206 counts as ranged; a 200 to a ranged request carries the whole file.
        boolean ranged = status == 206;
        if (ranged) {
            long[] range = contentRange(answer.header("Content-Range"));
            if (range == null) {
                throw new IOException("a partial answer that does not say which part");
            }
            start = range[0];
            total = range[2];
            if (length < 0) {
                // With no length given, the range fixes it: bytes 100-199/1000 gives 100.
                length = range[1] - start + 1;
            }
            // A negative from counts as 0, matching the Range header built in request.
            if (start != Math.max(0, from)) {
                throw new IOException("the server answered a different range than was asked for");
            }
        }
        // Validators record the final address and the total, -1 when unknown.
        WebMediaFetch.Validators validators = new WebMediaFetch.Validators(at, total,
                validator(answer, "ETag"), validator(answer, "Last-Modified"));
        InputStream stream = answer.body();
        // Only a 200 to a request starting past byte 0 needs this, and CARRY_ON takes such an
        // answer from byte 0 as it stands.
        if (!ranged && from > 0 && !whole.carriesOn()) {
            if (whole.partOnly()) {
                throw new WebMediaFetch.NoRanges();
            }
            // the whole file was answered: reach the part by reading past what comes before it
            if (total < 0) {
                throw new WebMediaFetch.Unreachable("the host answers only the whole of a file"
                        + " of unknown size");
            }
            // POSITION allows up to 16 MiB; REFUSE never reaches here, having thrown NoRanges
            // above.
            if (from > whole.maxBytes()) {
                throw new WebMediaFetch.Unreachable("the host answers only whole files, and byte "
                        + from + " is too far to read to");
            }
            // Fewer bytes read past than from means the deadline passed first.
            if (skipTo(stream, from, System.nanoTime() + whole.maxNanos()) < from) {
                throw new WebMediaFetch.Unreachable("the host answers only whole files, and reading"
                        + " on to byte " + from + " took too long");
            }
            start = from;
            // A 1000-byte answer positioned at 300 leaves 700 bytes.
            length = length < 0 ? -1 : length - from;
        }
        // An answer running past to is cut: start 0, length 1000 and to 499 give length 500 over a
        // Capped stream; an unknown length is capped the same way.
        if (to >= 0 && (length < 0 || start + length - 1 > to)) {
            length = to - start + 1;
            stream = new Capped(stream, length);
        }
        return new Answered(answer, stream, start, length, total, ranged, validators);
    }

    /**
     * Reads past up to {@code count} bytes, stopping when the deadline passes.
     *
     * @return how many bytes were read past
     */
    private static long skipTo(InputStream in, long count, long deadlineNanos) throws IOException {
        byte[] scratch = new byte[16 * 1024];
        long left = count;
        // The difference is tested, not the times, so the check holds across nanoTime wraparound.
        while (left > 0 && System.nanoTime() - deadlineNanos < 0) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("stopped on the way to a part");
            }
            // Reads at most 16 KiB and never past count, so no byte of the part is consumed.
            int read = in.read(scratch, 0, (int) Math.min(scratch.length, left));
            if (read < 0) {
                throw new EOFException("the file ended before the part asked for");
            }
            left -= read;
        }
        // Less than count when the deadline stopped the loop early.
        return count - left;
    }

    /**
     * The first byte, last byte and total size of a {@code Content-Range} such as
     * {@code bytes 0-0/8576500}, the total -1 when it is {@code *}, else null.
     */
    static long[] contentRange(String value) {
        if (value == null) {
            return null;
        }
        String spec = value.strip();
        // Needs the word bytes in any case, plus at least one character after it.
        if (spec.length() < 6 || !spec.regionMatches(true, 0, "bytes", 0, 5)) {
            return null;
        }
        spec = spec.substring(5).stripLeading();
        int dash = spec.indexOf('-');
        int slash = spec.indexOf('/');
        if (dash <= 0 || slash < dash) {
            return null;
        }
        long first = digits(spec, 0, dash);
        long last = digits(spec, dash + 1, slash);
        String size = spec.substring(slash + 1);
        long total = size.equals("*") ? -1 : digits(size, 0, size.length());
        // Rejects non-numeric totals, a last byte before the first, and a last byte at or past the
        // total, such as 0-1000/1000.
        if (first < 0 || last < first || (total < 0 && !size.equals("*"))
                || (total >= 0 && last >= total)) {
            return null;
        }
        return new long[]{first, last, total};
    }

    /** The number spelled by {@code [from, to)}, or -1 when it is empty, longer than
     * eighteen digits or not all digits. */
    private static long digits(String text, int from, int to) {
        // Eighteen digits at most keep value * 10 + 9 inside a long, so no overflow check is
        // needed.
        if (to <= from || to - from > 18) {
            return -1;
        }
        long value = 0;
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    private static String validator(HttpTransport.Answer answer, String name) {
        String value = answer.header(name);
        if (value == null) {
            return null;
        }
        value = value.strip();
        // Blank values and those over 512 characters are treated as absent.
        return value.isEmpty() || value.length() > 512 ? null : value;
    }

    /**
     * A stream cut off after a given number of bytes, for answers that run past the end asked for.
     */
    private static final class Capped extends FilterInputStream {

        /** What the reading range has left to give. */
        private long left;

        Capped(InputStream in, long left) {
            super(in);
            this.left = left;
        }

        @Override
        public int read() throws IOException {
            // Once the cap is spent, the stream reports end without reading the source again.
            if (left <= 0) {
                return -1;
            }
            int value = in.read();
            if (value >= 0) {
                left -= 1;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (left <= 0) {
                return -1;
            }
            // The cap bounds the request, and the int cast is safe because the minimum is at most
            // length.
            int read = in.read(buffer, offset, (int) Math.min(length, left));
            if (read > 0) {
                left -= read;
            }
            return read;
        }

        @Override
        public long skip(long count) throws IOException {
            // Skipping is bounded too, so nothing past the cap is passed over.
            long skipped = in.skip(Math.min(count, left));
            if (skipped > 0) {
                left -= skipped;
            }
            return skipped;
        }

        @Override
        public int available() throws IOException {
            // Never reports more than the cap leaves.
            return (int) Math.min(in.available(), left);
        }
    }

    /**
     * What the server answered for a fetch, checked and streamed.
     */
    private record Answered(
            HttpTransport.Answer answer,
            InputStream stream,
            long start,
            long length,
            long total,
            boolean ranged,
            WebMediaFetch.Validators validators
    ) implements WebMediaFetch.Body {

        @Override
        public String header(String name) {
            return answer.header(name);
        }

        @Override
        public void close() {
            // Closing the body closes the transport answer it came from.
            answer.close();
        }
    }
}
