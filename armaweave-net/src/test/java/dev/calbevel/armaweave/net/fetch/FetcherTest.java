package dev.calbevel.armaweave.net.fetch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.Hsts;
import dev.calbevel.armaweave.net.LocalServers;
import dev.calbevel.armaweave.net.NetHandler;
import dev.calbevel.armaweave.net.NetSettings;
import dev.calbevel.armaweave.net.TlsDecisions;
import dev.calbevel.armaweave.net.Transport;
import dev.calbevel.armaweave.net.Transports;
import dev.calbevel.armaweave.net.cache.HttpCache;
import dev.calbevel.armaweave.net.cookie.CookieJar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Fetch over the engine's transport against a server on 127.0.0.1. */
class FetcherTest {

    private static HttpServer server;
    private static String base;
    /**
     * Counts OPTIONS requests for the whole class; only the CORS test reads it, and it expects
     * exactly one.
     */
    private static final AtomicInteger PREFLIGHTS = new AtomicInteger();
    private static final NetSettings SETTINGS = NetSettings.defaults().withHttp3(false);

    private static void answer(HttpExchange x, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // -1 tells HttpServer there is no body, which 304 and 204 require; other statuses send
        // their exact length, possibly 0.
        x.sendResponseHeaders(status, status == 304 || status == 204 ? -1 : b.length);
        if (b.length > 0 && status != 304 && status != 204) x.getResponseBody().write(b);
        x.close();
    }

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/start", x -> {
            // The cookie arrives on the redirect response itself. /final echoes the Cookie header
            // it received, so the test sees whether the jar applied it to the follow-up request.
            x.getResponseHeaders().add("Set-Cookie", "a=1; Path=/");
            x.getResponseHeaders().add("Location", "/final");
            answer(x, 302, "");
        });
        server.createContext("/final", x -> answer(x, 200, "cookie " + x.getRequestHeaders().getFirst("Cookie")));
        server.createContext("/api", x -> {
            x.getResponseHeaders().add("Access-Control-Allow-Origin", "http://localhost:1");
            if (x.getRequestMethod().equals("OPTIONS")) {
                PREFLIGHTS.incrementAndGet();
                x.getResponseHeaders().add("Access-Control-Allow-Methods", "PUT");
                x.getResponseHeaders().add("Access-Control-Allow-Headers", "x-test");
                // Max-Age 60 lets the preflight result be reused for a minute, so the second PUT
                // is not preceded by another OPTIONS.
                x.getResponseHeaders().add("Access-Control-Max-Age", "60");
                answer(x, 204, "");
            } else {
                answer(x, 200, x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Test"));
            }
        });
        server.createContext("/cached", x -> {
            x.getResponseHeaders().add("ETag", "\"v1\"");
            // An ETag combined with no-cache means a stored copy must be revalidated each time; a
            // matching If-None-Match gets 304 with no body.
            x.getResponseHeaders().add("Cache-Control", "no-cache");
            answer(x, "\"v1\"".equals(x.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200, "stored body");
        });
        server.createContext("/secret", x -> {
            // The accepted header is Basic followed by the base64 of "user:pw".
            String ok = "Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.UTF_8));
            if (ok.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                answer(x, 200, "secret ok");
            } else {
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r\"");
                answer(x, 401, "");
            }
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static Fetcher fetcher(Transport t, TlsDecisions tls) {
        // A new CookieJar and in-memory cache on each call keep the tests from sharing state; only
        // the transport and the TLS decisions come from the caller.
        return new Fetcher(SETTINGS, t, new CookieJar(), HttpCache.inMemory(), new Hsts(null, System::currentTimeMillis),
                tls, System::currentTimeMillis);
    }

    private static FetchRequest navigation(String url) {
        FetchRequest r = new FetchRequest(Url.parse(url));
        r.mode = FetchRequest.Mode.NAVIGATE;
        r.destination = FetchRequest.Destination.DOCUMENT;
        return r;
    }

    private static FetchResponse fetch(Fetcher f, FetchRequest r) throws Exception {
        return f.fetch(r).get(20, TimeUnit.SECONDS);
    }

    private static String text(FetchResponse r) throws IOException {
        try (r) {
            return new String(r.internal().body().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void redirectCookiesCacheAndLogin() throws Exception {
        try (Transport t = Transports.standard(SETTINGS, new TlsDecisions())) {
            Fetcher f = fetcher(t, new TlsDecisions());
            FetchResponse hop = fetch(f, navigation(base + "/start"));
            // urlList holds both hops, /start and /final.
            assertEquals(2, hop.urlList().size());
            assertEquals("cookie a=1", text(hop));

            assertEquals("stored body", text(fetch(f, navigation(base + "/cached"))));
            FetchResponse again = fetch(f, navigation(base + "/cached"));
            // The second fetch was revalidated: the server answered 304, and the body came from
            // the cache.
            assertEquals("validated", again.cacheState());
            assertEquals("stored body", text(again));

            // Without a handler, the 401 is returned to the caller as an ordinary response.
            assertEquals(401, fetch(f, navigation(base + "/secret")).status());
            f.setHandler(new NetHandler() {
                @Override
                public CompletableFuture<AuthCredentials> authenticate(AuthChallenge challenge) {
                    return CompletableFuture.completedFuture(new AuthCredentials("user", "pw"));
                }
            });
            // The handler supplies user and pw, and the fetcher retries with Basic credentials
            // that the server accepts.
            assertEquals("secret ok", text(fetch(f, navigation(base + "/secret"))));
        }
    }

    @Test
    void corsPreflightOnceThenCached() throws Exception {
        try (Transport t = Transports.standard(SETTINGS, new TlsDecisions())) {
            Fetcher f = fetcher(t, new TlsDecisions());
            for (int i = 0; i < 2; i++) {
                FetchRequest r = new FetchRequest(Url.parse(base + "/api"));
                r.mode = FetchRequest.Mode.CORS;
                r.method = "PUT";
                // PUT plus the non-safelisted X-Test header requires a preflight before the actual
                // request.
                r.unsafeRequest = true;
                r.clientUrl = Url.parse("http://localhost:1/page");
                r.origin = "http://localhost:1";
                r.header("X-Test", "yes");
                FetchResponse res = fetch(f, r);
                assertEquals(FetchResponse.Type.CORS, res.type());
                assertEquals("PUT yes", text(res));
            }
            // One OPTIONS served both PUTs, because the second one used the cached preflight.
            assertEquals(1, PREFLIGHTS.get());
            FetchRequest foreign = new FetchRequest(Url.parse(base + "/api"));
            foreign.mode = FetchRequest.Mode.CORS;
            foreign.clientUrl = Url.parse("http://localhost:2/page");
            foreign.origin = "http://localhost:2";
            // An origin the server does not allow is reported as a BLOCKED error reason, not as a
            // failed future.
            assertEquals(LoadError.BLOCKED, fetch(f, foreign).errorReason());
        }
    }

    @Test
    void untrustedCertificateAllowedByTheHandler() throws Exception {
        int port = LocalServers.h2Server(LocalServers.serverTls(false));
        // Here the transport and the fetcher share one TlsDecisions, so an allowance recorded
        // after the handler agrees reaches the transport. The other tests pass separate instances.
        TlsDecisions tls = new TlsDecisions();
        try (Transport t = Transports.standard(SETTINGS, tls)) {
            Fetcher f = fetcher(t, tls);
            String url = "https://bad.test:" + port + "/page";
            // With no handler installed, the certificate failure becomes a TLS error reason.
            assertEquals(LoadError.TLS, fetch(f, navigation(url)).errorReason());
            f.setHandler(new NetHandler() {
                @Override
                public CompletableFuture<Boolean> allowCertificateError(CertificateError error) {
                    // Only the unknown-authority problem is allowed. The later fetch succeeds, so
                    // that is the problem the fetcher reports for this certificate.
                    return CompletableFuture.completedFuture(error.problem() == CertificateProblem.UNKNOWN_AUTHORITY);
                }
            });
            assertEquals("h2 /page", text(fetch(f, navigation(url))));
        }
    }
}
