/*
 * Hands out shared web-source managers, one per combination of fetch credential, origin, trust and
 * patience, so repeated reads of the same kind reuse one. A read calls forOrigin, forLibraryFile
 * or forShapedStream, and all three meet in the synchronized source method. That method looks the
 * key up in an access-ordered map, and on a miss it builds a manager whose reach comes from
 * reach(). Reach opens to the URL's own host only when the read is trusted and the origin parses.
 * The map is process-wide and evicts the least recently used manager once it holds more than
 * MAX_SOURCES. clean() is a separate filter that trims caller-supplied headers to a bounded,
 * well-formed set.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.Link;
import com.callaza.soundstage.core.video.RangedReader;
import com.callaza.soundstage.core.video.ScreenedTransport;
import com.callaza.soundstage.core.video.WebMediaFetch;

import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/// The process-wide cache of [WebMediaSourceManager]s.
///
/// One manager is kept per combination of credential, origin, trust and patience, so repeated
/// reads of the same kind reuse it. Least-recently-used entries age out.
final class AddonWebSources {

    /// The managers kept at once, all shapes together.
    private static final int MAX_SOURCES = 32;

    /// How long a patient read may wait.
    static final Duration READ_TIMEOUT = Duration.ofSeconds(15);

    /// A header name made of token characters only.
    private static final java.util.regex.Pattern HEADER_NAME =
            java.util.regex.Pattern.compile("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}");
    /// The longest header value kept.
    static final int MAX_HEADER_VALUE = 8192;
    /// The most headers kept.
    static final int MAX_HEADERS = 32;

    /**
     * The cache key. Two reads share a manager only when all four parts are equal, so a trusted
     * and an untrusted read of the same host get separate managers.
     */
    private record Key(AddonFetch fetch, Origin origin, boolean trusted, boolean patient) {}

    /// The host and port a URL names.
    record Origin(String host, int port) {

        static Origin of(final URI url) {
            // A null URL, or one Link cannot parse, yields a null origin rather than an exception.
            // Reads sharing everything else then share one key with a null origin.
            final Link link = url == null ? null : Link.parse(url.toString());
            return link == null ? null : new Origin(WebMediaFetch.host(link.host()), link.portNumber());
        }
    }

    /// Least recently used, capped at [#MAX_SOURCES].
    private static final Map<Key, WebMediaSourceManager> SOURCES = new LinkedHashMap<>(16, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(final Map.Entry<Key, WebMediaSourceManager> eldest) {
            // The map is in access order, so the eldest entry is the one least recently fetched or
            // inserted. The 33rd distinct key evicts it right after its own put.
            return size() > MAX_SOURCES;
        }
    };

    private AddonWebSources() {

    }

    /// The manager for reads of `url` under the given trust and credential.
    static WebMediaSourceManager forOrigin(final URI url, final AddonFetch fetch, final boolean trusted) {

        // Never patient: a plain origin read gets no extended wait.
        return source(url, fetch, trusted, false);
    }

    /// The manager for a library file: trusted, and allowed to wait [#READ_TIMEOUT].
    static WebMediaSourceManager forLibraryFile(final URI url, final AddonFetch fetch) {

        return source(url, fetch, true, true);
    }

    /// The manager for a stream read with the given headers: trusted and patient.
    static WebMediaSourceManager forShapedStream(final URI url, final Map<String, String> headers) {

        return source(url, AddonFetch.headers(headers), true, true);
    }

    /**
     * Synchronized because an access-ordered LinkedHashMap reorders itself even on get, so
     * unsynchronized lookups would corrupt it.
     */
    private static synchronized WebMediaSourceManager source(final URI url, final AddonFetch fetch,
                                                             final boolean trusted, final boolean patient) {

        // A null fetch becomes NONE on the next line, so null and NONE map to one entry.
        final Origin origin = Origin.of(url);
        final AddonFetch clean = fetch == null ? AddonFetch.NONE : fetch;
        final Key key = new Key(clean, origin, trusted, patient);
        WebMediaSourceManager source = SOURCES.get(key);
        if (source == null) {
            // The manager gets the same ask that shaped its reach, so its User-Agent name and its
            // headers stay consistent.
            source = new WebMediaSourceManager(false, reach(origin, trusted, patient, clean.ask()), url, clean.ask());
            SOURCES.put(key, source);
        }
        return source;
    }

    /// The headers worth sending: a well-formed name and a bounded value free of CR, LF and NUL,
    /// at most [#MAX_HEADERS] of them. Case-insensitive, so `authorization` and `Authorization`
    /// are one header rather than two.
    static Map<String, String> clean(final Map<String, String> headers) {

        // A case-insensitive TreeMap merges "authorization" and "Authorization". The later value
        // wins, but the first spelling of the name is kept.
        final Map<String, String> clean =
                new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers == null) {
            // Map.copyOf gives an unmodifiable map that does not keep the case-insensitive
            // comparator, so later lookups on the result are case-sensitive.
            return Map.copyOf(clean);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // The cap is checked before each entry, so once 32 names are kept every later header
            // is dropped, even one that would only overwrite.
            if (clean.size() >= MAX_HEADERS) {
                break;
            }
            final String name = header.getKey();
            final String value = header.getValue();
            // A null name or value is skipped here, which also keeps Map.copyOf, which rejects
            // nulls, from throwing.
            if (name == null || value == null || !HEADER_NAME.matcher(name).matches()) {
                continue;
            }
            // Any control character that could split a header line drops the whole header; it is
            // not stripped out.
            if (value.length() > MAX_HEADER_VALUE
                    || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0
                    || value.indexOf('\0') >= 0) {
                continue;
            }
            clean.put(name, value);
        }
        return Map.copyOf(clean);
    }

    /// The transport's reach for the given trust and patience, named by the ask's User-Agent if
    /// it has one.
    static ScreenedTransport.Reach reach(final Origin origin, final boolean trusted,
                                         final boolean patient, final RangedReader.Ask ask) {

        // Trust counts only with a parsed origin. A trusted read whose URL did not parse still
        // gets the public-only reach.
        ScreenedTransport.Reach reach = trusted && origin != null
                ? ScreenedTransport.Reach.trusting(origin.host())
                : ScreenedTransport.Reach.publicOnly();
        if (patient) {
            reach = reach.waiting(READ_TIMEOUT);
        }
        // The first header named User-Agent in any case wins, and later ones are ignored.
        for (Map.Entry<String, String> header : ask.headers().entrySet()) {
            if (header.getKey().equalsIgnoreCase("User-Agent")) {
                return reach.named(header.getValue());
            }
        }
        return reach;
    }
}
