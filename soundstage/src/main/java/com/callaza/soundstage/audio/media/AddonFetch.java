/*
 * Bundles the headers and optional request body an add-on wants sent when its item or artwork is
 * fetched. Every instance passes through the compact constructor, so it always holds either a body
 * that passed the size and content-type checks or RequestBody.NONE. Callers build one from a
 * Resolved item or from headers alone, then call ask() to get the RangedReader.Ask handed to a
 * probe or fetch.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.api.RequestBody;
import com.callaza.soundstage.api.Resolved;
import com.callaza.soundstage.core.video.RangedReader;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * What fetching an add-on item takes: the {@code headers} and, optionally, the {@code body} the add-on asked for.
 * A request without a usable body is sent with headers alone.
 */
record AddonFetch(Map<String, String> headers, RequestBody body) {

    /** Longest body content, in characters, a fetch carries. */
    static final int MAX_BODY = 16_384;

    /**
     * Cap on the content type's length in characters; a longer type drops the whole body rather
     * than being trimmed.
     */
    private static final int MAX_CONTENT_TYPE = 256;

    /** No headers and no body. */
    static final AddonFetch NONE = new AddonFetch(Map.of(), RequestBody.NONE);

    /**
     * NONE, headers() and of() all run through here, so headers always go through
     * AddonWebSources.clean, and an unusable body is replaced quietly instead of raising an
     * exception.
     */
    AddonFetch {
        headers = AddonWebSources.clean(headers);
        body = usable(body) ? body : RequestBody.NONE;
    }

    /** Headers only, with no body. */
    static AddonFetch headers(Map<String, String> headers) {
        return new AddonFetch(headers, RequestBody.NONE);
    }

    /** The fetch an already-resolved item asks for; {@link #NONE} when there is no resolved item. */
    static AddonFetch of(final Resolved resolved) {
        return resolved == null ? NONE : new AddonFetch(resolved.headers(), resolved.body());
    }

    /** Shape to hand to a probe or a fetch: headers alone where there is no body. */
    RangedReader.Ask ask() {
        // The body is sent as UTF-8 bytes, so its byte count can exceed MAX_BODY, which counts
        // characters: 16,384 two-byte characters give 32,768 bytes.
        return !body.present()
                ? RangedReader.Ask.headers(headers)
                : new RangedReader.Ask(headers, body.content().getBytes(StandardCharsets.UTF_8), body.contentType());
    }

    /** Only a present body within the size limit, with a short content type free of CR, LF and NUL, rides a fetch. */
    private static boolean usable(final RequestBody body) {
        if (body == null || !body.present()) {
            return false;
        }
        // The limit is inclusive: 16,384 characters keep the body, 16,385 drop it.
        if (body.content().length() > MAX_BODY) {
            return false;
        }
        final String type = body.contentType();
        // The type must be non-blank and fit on one line with no NUL; any CR, LF or NUL drops the
        // body.
        return !type.isBlank()
                && type.length() <= MAX_CONTENT_TYPE
                && type.indexOf('\r') < 0 && type.indexOf('\n') < 0 && type.indexOf(0) < 0;
    }
}
