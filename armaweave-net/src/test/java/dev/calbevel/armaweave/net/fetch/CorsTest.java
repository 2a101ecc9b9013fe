/*
 * Checks the Cors helpers on a FetchRequest: how allow-origin and allow-credentials combine with
 * the credentials mode, how a redirect through another origin makes the sent origin "null", which
 * request headers are not safelisted, and how header token lists are parsed.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.load.Url;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CorsTest {

    @Test
    void checkOriginsCredentialsAndHeaderLists() {
        FetchRequest r = new FetchRequest(Url.parse("https://api.example/data"));
        r.origin = "https://app.example";
        assertTrue(Cors.check(r, Map.of("access-control-allow-origin", List.of("*"))));
        r.credentials = FetchRequest.Credentials.INCLUDE;
        // With INCLUDE a wildcard no longer passes. The origin must match exactly, and
        // allow-credentials must say "true".
        assertFalse(Cors.check(r, Map.of("access-control-allow-origin", List.of("*"))));
        assertFalse(Cors.check(r, Map.of("access-control-allow-origin", List.of("https://app.example"))));
        assertTrue(Cors.check(r, Map.of("access-control-allow-origin", List.of("https://app.example"),
                "access-control-allow-credentials", List.of("true"))));
        // A redirect through another origin taints the origin sent onwards.
        r.urlList.add(Url.parse("https://other.example/x"));
        assertEquals("null", Cors.requestOrigin(r));

        r.header("Content-Type", "application/json").header("Accept", "text/plain").header("X-Trace", "1");
        // Names come back lower-cased. Accept with text/plain is safelisted; Content-Type with
        // application/json and any X- header are not.
        assertEquals(List.of("content-type", "x-trace"), Cors.unsafeNames(r.headers));
        // One malformed token turns the whole list into the FAILURE sentinel, compared by
        // identity. Empty items between commas are simply skipped, as the next line shows.
        assertSame(Cors.FAILURE, Cors.tokenList(Map.of("access-control-allow-methods", List.of("GET, P(UT")), "access-control-allow-methods"));
        assertEquals(List.of("GET", "PUT"), Cors.tokenList(Map.of("m", List.of("GET,, PUT")), "m"));
    }
}
