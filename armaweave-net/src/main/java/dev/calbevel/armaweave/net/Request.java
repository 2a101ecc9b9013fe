/*
 * Immutable description of an outgoing request: method, URL, headers and body, plus optional
 * limits for each exchange. The shorter constructors fill the missing fields with null. Each
 * with-method rebuilds the record through the canonical constructor, so the same checks and caps
 * apply however a value was set.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.embed.Body;
import dev.calbevel.armaweave.load.Url;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A request as it leaves the embedding software.
 *
 * @param partition       an isolation key; {@code null} means the engine's default partition.
 * @param reach           the address space the request is made from; may be {@code null}.
 * @param deadline        an absolute instant after which the exchange gives up; may be {@code null}.
 * @param addressFilter   restricts which resolved addresses this exchange may connect to;
 *                        may be {@code null}.
 * @param connectTimeout  per-connection bound on the connect; {@code null} means the engine's
 *                        default. At least 1 ms, capped at {@link #LONGEST}.
 * @param readTimeout     per-read bound; {@code null} means the engine's default.
 *                        At least 1 ms, capped at {@link #LONGEST}.
 */
public record Request(String method, Url url, Map<String, List<String>> headers, Body body, String partition,
                      AddressSpace reach, Instant deadline, AddressFilter addressFilter,
                      Duration connectTimeout, Duration readTimeout) {

    /**
     * Lower bound for both phase timeouts; a zero, negative or sub-millisecond value is rejected,
     * not rounded.
     */
    private static final Duration SHORTEST = Duration.ofMillis(1);
    /** The longest supported phase timeout. */
    public static final Duration LONGEST = Duration.ofMillis(Integer.MAX_VALUE);

    /** A request with no partition, no reach, no deadline and no filter or timeouts. */
    public Request(String method, Url url, Map<String, List<String>> headers, Body body) {
        // Every optional field is null, so the engine's defaults apply throughout.
        this(method, url, headers, body, null, null, null, null, null, null);
    }

    /** A request confined to a partition, with no reach or deadline. */
    public Request(String method, Url url, Map<String, List<String>> headers, Body body, String partition) {
        this(method, url, headers, body, partition, null, null, null, null, null);
    }

    /** A request confined to a partition, with a reach, but no deadline. */
    public Request(String method, Url url, Map<String, List<String>> headers, Body body, String partition, AddressSpace reach) {
        this(method, url, headers, body, partition, reach, null, null, null, null);
    }

    public Request {
        // Method and URL are required; every other field may be null.
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(url, "url");
        // A null header map becomes an empty one; a map that is supplied is kept as the same
        // object.
        headers = headers == null ? Map.of() : headers;
        // Validation comes before capping: Duration.ofNanos(500_000) throws here, while
        // Duration.ofDays(30) passes and is cut to LONGEST below.
        if (connectTimeout != null && connectTimeout.compareTo(SHORTEST) < 0) {
            throw new IllegalArgumentException("connectTimeout is under 1 ms: " + connectTimeout);
        }
        if (readTimeout != null && readTimeout.compareTo(SHORTEST) < 0) {
            throw new IllegalArgumentException("readTimeout is under 1 ms: " + readTimeout);
        }
        connectTimeout = atMostLongest(connectTimeout);
        readTimeout = atMostLongest(readTimeout);
    }

    /** This request with the given {@code reach}. */
    public Request withReach(AddressSpace reach) {
        // Each with-method carries every other field over unchanged.
        return new Request(method, url, headers, body, partition, reach, deadline, addressFilter, connectTimeout, readTimeout);
    }

    /** This request confined to {@code partition}. */
    public Request withPartition(String partition) {
        return new Request(method, url, headers, body, partition, reach, deadline, addressFilter, connectTimeout, readTimeout);
    }

    /** This request given a completion deadline. */
    public Request withDeadline(Instant deadline) {
        return new Request(method, url, headers, body, partition, reach, deadline, addressFilter, connectTimeout, readTimeout);
    }

    /** This request restricted to the addresses {@code filter} permits. */
    public Request withAddressFilter(AddressFilter filter) {
        return new Request(method, url, headers, body, partition, reach, deadline, filter, connectTimeout, readTimeout);
    }

    /** This request with a per-connection connect timeout. */
    public Request withConnectTimeout(Duration timeout) {
        // The new value goes through the same checks, so a timeout under 1 ms throws here as well.
        return new Request(method, url, headers, body, partition, reach, deadline, addressFilter, timeout, readTimeout);
    }

    /** This request with a per-read timeout. */
    public Request withReadTimeout(Duration timeout) {
        return new Request(method, url, headers, body, partition, reach, deadline, addressFilter, connectTimeout, timeout);
    }

    /**
     * A GET with no headers and a null body.
     */
    public static Request get(Url url) {
        return new Request("GET", url, Map.of(), null);
    }

    /** A supplied phase timeout longer than {@link #LONGEST} saturates at it. */
    static Duration atMostLongest(Duration d) {
        // LONGEST is Integer.MAX_VALUE milliseconds, just under 25 days, so a capped value always
        // fits an int count of milliseconds. null passes through and keeps meaning the engine's
        // default.
        return d != null && d.compareTo(LONGEST) > 0 ? LONGEST : d;
    }
}
