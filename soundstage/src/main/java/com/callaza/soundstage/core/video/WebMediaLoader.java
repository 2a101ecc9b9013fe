/*
 * Answers a page's resource requests by fetching them over HTTP on a small thread pool. load
 * queues one task per request and answers through a future. fetch parses the address, moves any
 * Range header into the RangedReader and refuses bodies over 64 MiB. It wraps the stream in a
 * ReadBound with a 120-second limit and maps refusals, unreachable ranges and other failures to
 * responses. A volatile flag keeps whether the last finished fetch was refused, which refusal
 * turns into a message.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.Link;
import com.callaza.soundstage.core.PrivateAddressRefusedException;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armaweave.embed.Body;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The resources a page states itself: one fetch per request, bounded and
 * screened.
 *
 * <p>Ranges pass through to the origin.</p>
 */
public final class WebMediaLoader implements ResourceLoader
{
    /** the largest body a fetch is carried, in bytes */
    static final long MAX_BYTES = 64L * 1024 * 1024;

    /** the most time one fetch may take end to end */
    static final Duration MAX_TIME = Duration.ofSeconds(120);

    /**
     * Four threads with up to 256 queued tasks; beyond that execute throws, and load answers with
     * an error.
     */
    private final ThreadPoolExecutor fetches = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(256),
        DaemonThreads.factory("Soundstage-Media-Fetch")
    );

    private final HttpTransport transport;
    private final Function<URI, RangedReader.Ask> asks;
    private final Predicate<URI> links;

    /// whether the last fetch was refused
    private volatile boolean refused;

    /**
     * Creates the loader
     *
     * @param client a connection pool to fetch over
     */
    public WebMediaLoader(final Supplier<HttpInterface> client)
    {
        // Sends no extra asks and fetches only addresses RangedReader.SCREENED_ONLY passes.
        this(new LavaTransport(client), uri -> RangedReader.Ask.NONE, RangedReader.SCREENED_ONLY);
    }

    /**
     * Creates the loader over its own transport, asks and screen
     *
     * @param transport the HTTP transport
     * @param asks      the request extras for a fetched address
     * @param links     which addresses may be fetched
     */
    public WebMediaLoader(final HttpTransport transport, final Function<URI, RangedReader.Ask> asks, final Predicate<URI> links)
    {
        this.transport = transport;
        this.asks = asks;
        this.links = links;
        // threads spin up to the cap and are let die between bursts
        fetches.allowCoreThreadTimeOut(true);
    }

    @Override
    public CompletableFuture<ResourceResponse> load(final ResourceRequest request)
    {
        final CompletableFuture<ResourceResponse> answer = new CompletableFuture<>();
        try {
            // fetch turns every IOException and RuntimeException into a response, so the task
            // completes the future.
            fetches.execute(() -> answer.complete(fetch(request)));
        } catch (final RejectedExecutionException e) {
            answer.complete(ResourceResponse.error(request.url(), "too many fetches at once"));
        }
        return answer;
    }

    /// one opened transfer, copied with a deadline
    private ResourceResponse fetch(final ResourceRequest request)
    {
        // Only addresses that parse as a Link are fetched.
        final Link link = Link.parse(request.url());
        if (link == null) {
            return ResourceResponse.error(request.url(), "not an http or https address");
        }
        final URI url = link.fetched();
        // Cancellation is checked once, before the fetch opens.
        if (request.cancellation().cancelled()) {
            return ResourceResponse.error(request.url(), "called off");
        }
        // the range header is taken out and asked for by the reader
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(request.headers());
        final long[] range = range(headers.remove("range"));
        try {
            final RangedReader reader = new RangedReader(transport, url, asks.apply(url).with(headers), links);
            final WebMediaFetch.Body body = reader.open(range[0], range[1], RangedReader.Whole.POSITION);
            // Checked against the stated length before any byte is read; ReadBound also limits the
            // bytes and time as the stream is read.
            if (body.length() > MAX_BYTES) {
                body.close();
                refused = false;
                return ResourceResponse.error(request.url(), "larger than " + MAX_BYTES + " bytes");
            }
            // closing the stream closes the body
            final InputStream in = new FilterInputStream(new ReadBound(MAX_BYTES, MAX_TIME).wrap(body.stream())) {
                @Override
                public void close()
                {
                    body.close();
                }
            };
            final WebMediaFetch.Validators validators = body.validators();
            // The address the bytes came from, which can differ from the request when the reader
            // followed a redirect.
            final String at = validators == null || validators.url() == null ? request.url() : validators.url().toString();
            // Only no range or "bytes=0-" gives 200; "bytes=100-" gives 206, which places the part
            // in the file: bytes 100-999/1000, or /* when the file's size is not known.
            final int status = range[0] <= 0 && range[1] < 0 ? 200 : 206;
            final Map<String, String> placed = status == 206 && body.length() > 0 ? Map.of("content-range", "bytes " + body.start()
                + "-" + (body.start() + body.length() - 1) + "/" + (body.total() < 0 ? "*" : body.total())) : Map.of();
            // Success clears any earlier refusal.
            refused = false;
            return ResourceResponse.of(status, at, placed, Body.of(in, body.length()));
        } catch (final WebMediaFetch.Refused | PrivateAddressRefusedException e) {
            // Both answer 403, but only WebMediaFetch.Refused sets the flag refusal reads.
            refused = e instanceof WebMediaFetch.Refused;
            return ResourceResponse.builder(request.url()).status(403).message(e.getMessage()).body(new byte[0]).build();
        } catch (final WebMediaFetch.Unreachable e) {
            refused = false;
            return ResourceResponse.builder(request.url()).status(416).message(e.getMessage()).body(new byte[0]).build();
        } catch (final IOException | RuntimeException e) {
            // A null message becomes the text "null" through String.valueOf.
            refused = false;
            return ResourceResponse.error(request.url(), String.valueOf(e.getMessage()));
        }
    }

    /**
     * the message for a refused fetch
     *
     * @return the message, or {@code null} when the last fetch was not refused
     */
    public String refusal()
    {
        return refused ? "That URL is not permitted on this server." : null;
    }

    /// a `Range` header, as the two numbers a page puts in a byte range, with the rest unset
    static long[] range(final String header)
    {
        // "bytes=100-199" gives {100, 199} and "bytes=100-" gives {100, -1}. "bytes=-500", a
        // missing dash or a list of ranges throws inside and falls back to {0, -1}.
        if (header == null || !header.startsWith("bytes=")) return new long[] { 0, -1 };
        final String spec = header.substring(6);
        final int dash = spec.indexOf('-');
        try {
            final long from = Long.parseLong(spec.substring(0, dash).strip());
            final String end = spec.substring(dash + 1).strip();
            return new long[] { from, end.isEmpty() ? -1 : Long.parseLong(end) };
        } catch (final NumberFormatException | IndexOutOfBoundsException e) {
            return new long[] { 0, -1 };
        }
    }
}
