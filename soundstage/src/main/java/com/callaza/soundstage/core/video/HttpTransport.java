/*
 * Sends HTTP requests and returns closable answers carrying status, headers, length and a body
 * stream. An implementation also states whether it follows redirects itself, which is false unless
 * overridden.
 */
package com.callaza.soundstage.core.video;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface HttpTransport {

    Answer send(Request request) throws IOException;

    default boolean followsRedirects() {
        return false;
    }

    record Request(URI url,
                   String method,
                   Map<String, String> headers,
                   byte[] body,
                   String contentType) {
        /**
         * Headers are copied into an unmodifiable map that keeps their given order, so later
         * changes to the caller's map do not reach the request; null headers throw.
         */
        public Request {
            headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }
    }

    /** A response to a request; must be closed. */
    interface Answer extends AutoCloseable {
        int status();

        String header(String name);

        long length();

        InputStream body() throws IOException;

        /**
         * Returns destinations requested by redirects followed beneath this answer.
         *
         * Only transports responsible for following redirects can report these values.
         */
        default List<URI> followed() { return List.of(); }

        void release(int max);

        @Override
        void close();
    }

}
