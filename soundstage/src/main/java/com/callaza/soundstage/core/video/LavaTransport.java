/*
 * Adapts HttpTransport requests onto a LavaPlayer HttpInterface. send takes a fresh interface from
 * the supplier, builds an Apache request carrying the Request's own method name, executes it, and
 * wraps the response, the interface and the redirect hops in a LavaAnswer. From then on the answer
 * owns both the response and the interface, and close or release frees them together. If anything
 * fails before the answer exists, send closes whatever it had opened and rethrows.
 */
package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.function.Supplier;

/// {@link HttpTransport} over LavaPlayer's [HttpInterface]. Every request borrows an interface
/// from the supplier, and the answer closes it again.
public final class LavaTransport implements HttpTransport {
    /**
     * Called once per send, and each interface it returns belongs to that one request until its
     * answer is closed.
     */
    private final Supplier<HttpInterface> client;

    public LavaTransport(Supplier<HttpInterface> client) {
        this.client = client;
    }

    @Override
    public boolean followsRedirects() {
        // Redirects are left to the interface itself, and the hops it took are read back
        // afterwards by followed.
        return true;
    }

    @Override
    public Answer send(Request request) throws IOException {
        HttpInterface http = client.get();
        try {
            var response = http.execute(request(request));
            try {
                // The hop list is copied out of the interface's context here, so the answer keeps
                // its own immutable list.
                return new LavaAnswer(http, response, followed(http));
            } catch (RuntimeException failure) {
                // Only the response is closed here; the outer catch then closes the interface as
                // well, so neither leaks on this path.
                closeQuietly(response);
                throw failure;
            }
        } catch (IOException | RuntimeException failure) {
            closeQuietly(http);
            throw failure;
        }
    }

    /**
     * Both anonymous subclasses report the Request's method verbatim, so any verb can be sent; a
     * non-null body, even an empty array, selects the entity-enclosing form.
     */
    private static HttpRequestBase request(Request request) {
        String method = request.method();
        HttpRequestBase built;
        if (request.body() != null) {
            var posted = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return method;
                }
            };
            posted.setEntity(new ByteArrayEntity(request.body()));
            built = posted;
        } else {
            built = new HttpRequestBase() {
                @Override
                public String getMethod() {
                    return method;
                }
            };
        }
        built.setURI(request.url());
        // setHeader replaces any header of the same name, so when a body is present the
        // Content-Type set below wins over one passed in headers.
        request.headers().forEach(built::setHeader);
        if (request.body() != null) {
            built.setHeader("Content-Type", request.contentType());
        }
        return built;
    }

    private static List<URI> followed(HttpInterface http) {
        List<URI> hops = http.getContext().getRedirectLocations();
        // A null or empty location list becomes an empty immutable list, and any other list
        // becomes an immutable copy.
        return hops == null || hops.isEmpty() ? List.of() : List.copyOf(hops);
    }

    private record LavaAnswer(HttpInterface http, CloseableHttpResponse response, List<URI> followed) implements Answer {
        @Override
        public int status() {
            return response.getStatusLine().getStatusCode();
        }

        @Override
        public String header(String name) {
            Header header = response.getFirstHeader(name);
            return header == null ? null : header.getValue();
        }

        @Override
        public long length() {
            HttpEntity entity = response.getEntity();
            // Gives -1 when there is no entity; the entity's own length may also be negative when
            // it is not known.
            return entity == null ? -1 : entity.getContentLength();
        }

        @Override
        public InputStream body() throws IOException {
            HttpEntity entity = response.getEntity();
            // A missing entity yields an empty stream rather than null, so callers can always read
            // and close what they get.
            return entity == null ? InputStream.nullInputStream() : entity.getContent();
        }

        @Override
        public void release(int maxDrainBytes) {
            long length = length();
            // Example: with maxDrainBytes 4096, a length of 1000 closes the body stream first and
            // then calls close(); a length of -1 or 10000 goes straight to close().
            if (length >= 0 && length <= maxDrainBytes) {
                try {
                    body().close();
                } catch (IOException | RuntimeException ignored) {
                    // Only a short body of known length is drained; a failure leaves it to close().
                }
            }
            close();
        }

        @Override
        public void close() {
            // The response is closed before the interface it came from, and each close swallows
            // its own failure so the second one still runs.
            closeQuietly(response);
            closeQuietly(http);
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
