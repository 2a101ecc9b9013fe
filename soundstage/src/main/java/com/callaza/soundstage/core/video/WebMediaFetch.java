/*
 * Shared pieces for web fetches: origin and host comparison through Link parsing, and a Body
 * interface for an open stream with its byte range, total size, validators and headers. It also
 * holds a short open that builds a RangedReader over a LavaTransport with no extra asks. The
 * IOException subclasses sort failures by kind, so callers can catch refusals, unreachable
 * fetches, redirects, statuses and 304 answers apart.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.Link;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Helpers for fetching web media: origins, hosts, the errors of a fetch, and
 * opening a body through {@link RangedReader}.
 */
public final class WebMediaFetch
{
    /** the redirect limit */
    public static final int MAX_REDIRECTS = 5;

    /** how much of a redirect body is read */
    static final int REDIRECT_BODY_BYTES = 16 * 1024;

    private WebMediaFetch() {}

    /** a running fetch: an open stream and what is known about it */
    public interface Body extends AutoCloseable
    {
        /** the first byte this stream carries */
        long start();

        /** the bytes this stream carries */
        long length();

        /** the size of the whole file */
        long total();

        /** whether the origin answered with a range */
        boolean ranged();

        /** the stream */
        InputStream stream();

        /** the validators of the fetched bytes, or {@code null} when there are none */
        default WebMediaFetch.Validators validators()
        {
            // Bodies that do not override this report no validators.
            return null;
        }

        /**
         * A header of the answer
         *
         * @param name the name
         * @return its value, or {@code null} when it was not sent
         */
        default String header(final String name)
        {
            // Bodies that do not override this report every header as absent.
            return null;
        }

        /**
         * Narrowed to throw no checked exception, so try-with-resources needs no catch.
         */
        @Override
        void close();
    }

    /**
     * what identifies the fetched bytes
     *
     * @param url address the bytes were read from
     */
    public record Validators(URI url, long total, String etag, String lastModified) {}

    /**
     * whether two addresses name the same origin
     *
     * @param one an address
     * @param two another
     * @return whether scheme, host and port agree
     */
    public static boolean sameOrigin(final URI one, final URI two)
    {
        if (one == null || two == null) return false;
        // False when the first address does not parse as a Link; the second is parsed and handed
        // to Link.sameOrigin as it comes.
        final Link first = Link.parse(one.toString());
        return first != null && first.sameOrigin(Link.parse(two.toString()));
    }

    /**
     * The host of an address, lowercase and bare
     *
     * @param host the host word
     * @return it, or the empty word for an address without one
     */
    public static String host(final String host)
    {
        if (host == null) return "";
        // Brackets around an IPv6 literal are stripped, so "[::1]" gives "::1". Locale.ROOT keeps
        // the case mapping free of locale rules, so "Example.COM" always gives "example.com".
        final String bare = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        return bare.toLowerCase(Locale.ROOT);
    }

    /**
     * Whether a fetch can reach an address at all
     *
     * @param url the address
     * @return whether it parses as a link
     */
    public static boolean isFetchable(final URI url)
    {
        // The same Link parse that the loader's fetch uses to accept an address.
        return url != null && Link.parse(url.toString()) != null;
    }

    /// the stream of the bytes that were asked for
    ///
    /// @param client the connection pool to fetch over
    /// @param url the address
    /// @param from the first byte
    /// @param to the last byte
    /// @param allowed which addresses may be fetched
    /// @param whole what an answer with the whole file means
    /// @return the body
    /// @throws IOException when the fetch fails
    public static Body open(final Supplier<HttpInterface> client, final URI url, final long from, final long to,
                            final Predicate<URI> allowed, final RangedReader.Whole whole) throws IOException
    {
        // No extra asks are sent; allowed screens each address the reader fetches.
        return new RangedReader(new LavaTransport(client), url, RangedReader.Ask.NONE, allowed).open(from, to, whole);
    }

    /** A host that does not answer range requests */
    public static final class NoRanges extends IOException
    {
        /** Creates the occurrence */
        public NoRanges()
        {
            super("the host does not answer parts of a file");
        }
    }

    /** A redirect from the server */
    public static final class Moved extends IOException
    {
        /**
         * The address from the redirect, as given to the constructor.
         */
        private final URI location;

        /** Creates the occurrence */
        public Moved(final URI location)
        {
            super("the server redirected the request");
            this.location = location;
        }

        /** The address the answer pointed to */
        public URI location()
        {
            return location;
        }
    }

    /** A fetch that cannot be made */
    public static final class Unreachable extends IOException
    {
        /** Creates the occurrence
         *
         * @param message the cause
         * */
        public Unreachable(final String message)
        {
            super(message);
        }
    }

    /** A fetch that was refused */
    public static final class Refused extends IOException
    {
        /** Creates the occurrence
         *
         * @param message the cause */
        public Refused(final String message)
        {
            super(message);
        }
    }

    /** An unexpected status from the server */
    public static final class Status extends IOException
    {
        /**
         * The status code that did not fit what the fetch expected.
         */
        private final int status;

        /** Creates the occurrence
         *
         * @param status the answered status */
        public Status(final int status)
        {
            super("the server answered " + status);
            this.status = status;
        }

        /** The answered status */
        public int status()
        {
            return status;
        }
    }

    /** A 304 answer */
    public static final class NotModified extends IOException
    {
        /** Creates the occurrence */
        public NotModified()
        {
            super("the server answered 304");
        }
    }
}
