/*
 * Checks that Url.parse percent-encodes each part of a URL and turns non-ASCII hosts into their
 * ASCII form, that Urls.decode undoes percent-escapes, and that hosts IDNA rejects parse to null.
 */
package dev.calbevel.armaweave.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class UrlTest {

    @Test
    void encodesEachPartAndMapsInternationalHosts() {
        Url u = Url.parse("https://us er@Bücher.example/a b/€?q=a b'#f g");
        assertEquals("https://us%20er@xn--bcher-kva.example/a%20b/%E2%82%AC?q=a%20b%27#f%20g", u.href());
        assertEquals("http://xn--ngbrx4e.example/", Url.parse("http://عربي.example").href());
        // The soft hyphen is dropped from the host rather than refused.
        assertEquals("http://ab.example/", Url.parse("http://a\u00ADb.example").href());
        assertEquals("/ä b", Urls.decode("/%C3%A4%20b"));
    }

    @Test
    void refusesHostsThatFailIdna() {
        // A zero-width joiner and a C1 control each make the whole parse fail.
        assertNull(Url.parse("http://a\u200Db.example/"));
        assertNull(Url.parse("http://a\u0080b.example/"));
    }
}
