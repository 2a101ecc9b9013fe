/*
 * Checks CookieJar's decisions on storing and sending cookies. It covers Domain attributes judged
 * against the public suffix list, the Secure, SameSite and Path rules that cookieHeader applies,
 * deletion through Max-Age=0, and reloading persistent cookies from a file. The expected headers
 * put longer paths first, and otherwise keep cookies in the order they were set.
 */
package dev.calbevel.armaweave.net.cookie;

import dev.calbevel.armaweave.load.Url;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CookieJarTest {

    private static Url u(String s) {
        return Url.parse(s);
    }

    @Test
    void domainScopeRefusesPublicSuffixesAndForeignDomains() {
        // registrableDomain keeps one label above the public suffix: for a.b.example.co.uk that is
        // example.co.uk. A bare suffix such as co.uk has none and gives null.
        assertEquals("example.co.uk", PublicSuffixes.get().registrableDomain("a.b.example.co.uk"));
        assertNull(PublicSuffixes.get().registrableDomain("co.uk"));
        CookieJar jar = new CookieJar();
        Url page = u("https://www.example.co.uk/");
        jar.setCookie(page, "wide=1; Domain=co.uk");
        jar.setCookie(page, "other=1; Domain=example.com");
        jar.setCookie(page, "shared=1; Domain=example.co.uk");
        jar.setCookie(page, "own=1");
        assertEquals("shared=1; own=1", jar.cookieHeader(page, page, true, "GET"));
        Url sibling = u("https://shop.example.co.uk/");
        // own=1 was set without Domain, so it stays with www and the sibling receives only
        // shared=1.
        assertEquals("shared=1", jar.cookieHeader(sibling, sibling, true, "GET"));
        // A Domain naming the host itself reaches its subdomains too.
        jar.setCookie(page, "wwwide=1; Domain=www.example.co.uk");
        Url sub = u("https://a.www.example.co.uk/");
        assertEquals("shared=1; wwwide=1", jar.cookieHeader(sub, sub, true, "GET"));
    }

    @Test
    void secureSameSiteAndPathDecideWhatIsSent() {
        CookieJar jar = new CookieJar();
        Url site = u("https://example.com/");
        jar.setCookie(site, "s=1; Secure");
        jar.setCookie(site, "strict=1; SameSite=Strict");
        jar.setCookie(site, "lax=1; SameSite=Lax");
        jar.setCookie(site, "deep=1; Path=/app");
        // Set over plain http under the name of a Secure cookie. The expected headers show no s=2
        // over either scheme, so it neither replaces nor joins s=1.
        jar.setCookie(u("http://example.com/"), "s=2");
        assertEquals("deep=1; s=1; strict=1; lax=1", jar.cookieHeader(u("https://example.com/app/x"), site, false, "GET"));
        // Over http the Secure cookie is withheld, and deep=1 is left out because "/" does not
        // match Path=/app.
        assertEquals("strict=1; lax=1", jar.cookieHeader(u("http://example.com/"), u("http://example.com/"), false, "GET"));
        Url other = u("https://other.org/");
        // On a cross-site GET the Strict cookie is withheld, while the Lax cookie and the one
        // without SameSite are sent.
        assertEquals("s=1; lax=1", jar.cookieHeader(u("https://example.com/"), other, true, "GET"));
        // A cross-site POST gets no cookies at all, including s=1, which set no SameSite.
        assertNull(jar.cookieHeader(u("https://example.com/"), other, true, "POST"));
        jar.setCookie(site, "lax=gone; Max-Age=0; SameSite=Lax");
        assertEquals("s=1; strict=1", jar.cookieHeader(u("https://example.com/"), site, true, "GET"));
    }

    @Test
    void persistentCookiesOutliveTheJar(@TempDir Path dir) {
        CookieJar jar = new CookieJar(dir.resolve("cookies"));
        Url site = u("https://example.com/");
        // This overload takes an extra string. The lookup at the end with null finds nothing, so
        // the stored cookie is returned only when the same string is given.
        jar.setCookie(site, site, "https://example.com", "kept=1; Max-Age=3600");
        jar.setCookie(site, site, "https://example.com", "session=1");
        // Closing before reopening the same file: kept=1 with Max-Age=3600 comes back, and the
        // session cookie does not.
        jar.close();
        CookieJar again = new CookieJar(dir.resolve("cookies"));
        assertEquals("kept=1", again.cookieHeader(site, site, "https://example.com", true, "GET"));
        assertNull(again.cookieHeader(site, site, null, true, "GET"));
    }
}
