/*
 * Sends this package's HTTP requests through ScreenedHttp clients, picking per request between a
 * public client and, where the Reach carried a private-network supplier, a second client built
 * with privateNetwork(). Both clients are built once from the same Reach and cookie flag; only the
 * supplier is read on each call. send first runs sentAsJudged, so the URI's port, raw path, raw
 * query and unbracketed host must match what Url.parse reads. It then copies method, body and
 * headers onto a ScreenedRequest with redirects off and wraps the response in ScreenedAnswer.
 * Private-address refusals surface as PrivateAddressRefusedException, and interrupts as
 * InterruptedIOException.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.PrivateAddressRefusedException;

import dev.calbevel.armalib.net.ScreenedHttp;
import dev.calbevel.armalib.net.ScreenedRequest;
import dev.calbevel.armaweave.load.Url;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * The {@link HttpTransport} behind {@link ScreenedHttp}.
 *
 * <p>One client is opened for the public side of the filter; where a private
 * network may be admitted, a second client is opened beside it and used while
 * the admission holds. Redirects are not followed here.
 *
 * <p>Requests are asked as the address was given: the judged form is checked
 * to match the asked text part for part before anything is sent.
 */
public final class ScreenedTransport implements HttpTransport
{
    /** Patience for a connection to open. */
    public static final Duration CONNECT = Duration.ofSeconds(3);
    /** Patience between bytes, and for the answer to come at all. */
    public static final Duration IDLE = Duration.ofSeconds(3);

    /**
     * The settings the clients are built with.
     *
     * @param trustedHost       a host allowed past the public filter, or {@code
     *                          null} for none
     * @param privateNetwork    whether the private network may be reached, read
     *                          on every fetch, or {@code null} for the public
     *                          client alone
     * @param idle              patience between bytes, and for the answer to come
     * @param userAgent         a name in place of the default, or {@code null}
     *                          for that
     */
    public record Reach(String trustedHost, BooleanSupplier privateNetwork, Duration idle, String userAgent)
    {
        /**
         * Only idle is required, since client feeds it into both the idle and the answer timeout;
         * a null in any other component means no trusted host, no private client or the default
         * agent.
         */
        public Reach
        {
            Objects.requireNonNull(idle, "idle");
        }

        /** Only public reach: no trusted host, no private network. */
        public static Reach publicOnly()
        {
            // With a null supplier the constructor builds no private client at all.
            return new Reach(null, null, IDLE, null);
        }

        /**
         * Public reach, with a second client opened for the private network,
         * used when {@code allowPrivate} allows it. The flag is read fresh on
         * every fetch.
         */
        public static Reach admitted(BooleanSupplier allowPrivate)
        {
            return new Reach(null, Objects.requireNonNull(allowPrivate), IDLE, null);
        }

        /**
         * Public reach, with one host trusted past the filter.
         *
         * @param host the host to trust: a name, an IPv4 address or an IPv6
         *             address, bracketed or not
         */
        public static Reach trusting(String host)
        {
            // Without the brackets an IPv6 literal cannot be told from its port.
            String named = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
            // For example "::1" becomes "[::1]", while "localhost" or an already bracketed "[::1]"
            // is kept as given.
            return new Reach(named, null, IDLE, null);
        }

        /** @param silence patience between bytes, and for the answer to come */
        public Reach waiting(Duration silence)
        {
            // A null silence is refused by the compact constructor, so the idle bound cannot be
            // dropped this way.
            return new Reach(trustedHost, privateNetwork, silence, userAgent);
        }

        /** @param client a name in place of the default */
        public Reach named(String client)
        {
            return new Reach(trustedHost, privateNetwork, idle, client);
        }
    }

    /**
     * Used for every fetch when there is no private client or the supplier answers false.
     */
    private final ScreenedHttp open;
    /** Opened for the private network, or {@code null} where there is none. */
    private final ScreenedHttp lan;
    /** Consulted fresh on every fetch. */
    private final BooleanSupplier allowPrivate;

    private ScreenedTransport(Reach reach, boolean cookies)
    {
        this.open = client(reach, cookies, false);
        // The private client is built only when a supplier was given, so lan and allowPrivate are
        // null together; send tests lan first and so never calls a null supplier.
        this.lan = reach.privateNetwork() == null ? null : client(reach, cookies, true);
        this.allowPrivate = reach.privateNetwork();
    }

    /**
     * A transport built with the given reach.
     *
     * @param reach   how far past the public filter reach is granted
     * @param cookies whether the clients keep cookies
     */
    public static ScreenedTransport of(Reach reach, boolean cookies)
    {
        return new ScreenedTransport(reach, cookies);
    }

    /**
     * The privateNetwork flag here, not the Reach's supplier, decides whether the built client
     * admits the private network; the trusted host, user agent and cookies are applied to both
     * clients alike.
     */
    private static ScreenedHttp client(Reach reach, boolean cookies, boolean privateNetwork)
    {
        // With the default three-second idle the answer timeout comes to six seconds.
        ScreenedHttp.Builder builder = ScreenedHttp.builder()
                .anyHost()
                .plainHttp()
                .connectTimeout(CONNECT)
                // The answer timeout lies above connect plus idle, so the idle
                // bound is always met first.
                .answerTimeout(CONNECT.plus(reach.idle()))
                .idleTimeout(reach.idle());
        if (reach.trustedHost() != null)
        {
            builder.trustedHost(reach.trustedHost());
        }
        if (privateNetwork)
        {
            builder.privateNetwork();
        }
        if (reach.userAgent() != null)
        {
            builder.userAgent(reach.userAgent());
        }
        if (cookies)
        {
            builder.cookies();
        }
        return builder.build();
    }

    /** Redirects are left to the caller to follow. */
    @Override
    public boolean followsRedirects()
    {
        return false;
    }

    @Override
    public Answer send(Request request) throws IOException
    {
        // The check runs before a client is chosen or a request built, so a mismatch fails with
        // nothing sent.
        sentAsJudged(request.url());
        // The private client stands in only while the admission holds.
        ScreenedHttp http = lan != null && allowPrivate.getAsBoolean() ? lan : open;
        ScreenedRequest asked;
        try
        {
            // The same ASCII text that sentAsJudged parsed is what is asked for, and redirects
            // stay off to match followsRedirects.
            asked = http.request(request.url().toASCIIString()).followRedirects(false);
            if (request.body() != null)
            {
                // A body always carries the method and content type with it, even for a GET.
                asked.method(request.method(), request.body(), request.contentType());
            }
            else if (!"GET".equals(request.method()))
            {
                // The client sends a GET by itself; any other verb without a body
                // is set here.
                asked.method(request.method());
            }
            for (Map.Entry<String, String> header : request.headers().entrySet())
            {
                // The User-Agent is the client's own, so a carried one is dropped.
                if (!header.getKey().equalsIgnoreCase("User-Agent"))
                {
                    asked.header(header.getKey(), header.getValue());
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // Any IllegalArgumentException while the request is built becomes an IOException,
            // keeping the original as its cause, so callers deal with one failure type.
            throw new IOException("a request the fetcher refuses: " + e.getMessage(), e);
        }
        try
        {
            return new ScreenedAnswer(asked.send());
        }
        catch (IOException failure)
        {
            // A refused private address is reported as its own exception.
            if (ScreenedHttp.Failure.privateAddress(failure))
            {
                // The original failure is kept as the cause and its message is carried over.
                PrivateAddressRefusedException refused = new PrivateAddressRefusedException(failure.getMessage(), false);
                refused.initCause(failure);
                throw refused;
            }
            // Every other IO failure is rethrown unchanged.
            throw failure;
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is set again so code further up still sees that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("stopped while fetching");
        }
    }

    /**
     * Checks that the address, read by {@link Url}, has the same port, raw path,
     * raw query and (unless bracketed) host as the {@link URI} that is asked.
     *
     * @throws IOException where the two forms differ
     */
    static void sentAsJudged(URI url) throws IOException
    {
        // A null from Url.parse counts as a mismatch; getRawQuery is null when there is no query,
        // and Objects.equals lets two absent queries match.
        Url read = Url.parse(url.toASCIIString());
        String query = url.getRawQuery();
        // The raw path is compared, not the decoded one.
        boolean same = read != null
                && read.port() == url.getPort()
                && read.pathname().equals(url.getRawPath())
                && Objects.equals(read.query(), query)
                && (url.getHost() == null
                || url.getHost().startsWith("[")
                || url.getHost().equals(read.host()));
        // Example: a URI with path "/a%2Fb" passes only if Url reads the same raw "/a%2Fb"; a
        // bracketed IPv6 host or a URI without a host skips the host test, leaving port, path and
        // query to decide.
        if (!same)
        {
            throw new IOException("the address would be asked for in another form than it was judged");
        }
    }

    /** The fetcher's response, seen as the transport's answer. */
    private record ScreenedAnswer(ScreenedHttp.Response response) implements Answer
    {
        @Override
        public int status()
        {
            return response.status();
        }

        @Override
        public String header(String name)
        {
            // Header names are looked up in lower case.
            return response.headers().get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public long length()
        {
            // release treats a negative length as unknown and closes such a body without reading
            // it.
            return response.length();
        }

        @Override
        public InputStream body()
        {
            return response.body();
        }

        @Override
        public void release(int maxBytes)
        {
            // A body of known length within the allowance is read to its end
            // before closing; any other is closed at once.
            long length = response.length();
            // Example: with maxBytes 65536 a body of length 1000 is drained, while one of length
            // -1 or 100000 is closed without reading.
            if (length >= 0 && length <= maxBytes)
            {
                // The body is wrapped in a ReadBound made from the length and DRAIN before
                // reading; try-with-resources closes the wrapper before close() below runs.
                try (InputStream drained = new ReadBound(length, DRAIN).wrap(response.body()))
                {
                    drained.transferTo(OutputStream.nullOutputStream());
                }
                catch (IOException | RuntimeException ignored)
                {
                    // Whatever is left is dropped with the close.
                }
            }
            // Runs whether or not the body was drained, so release always ends by closing the
            // response.
            close();
        }

        @Override
        public void close()
        {
            try
            {
                // A failing close is swallowed, so neither close nor release ever throws an
                // IOException.
                response.close();
            }
            catch (IOException ignored) {}
        }
    }

    /** Patience for reading a released body to its end. */
    static final Duration DRAIN = java.time.Duration.ofSeconds(1);
}
