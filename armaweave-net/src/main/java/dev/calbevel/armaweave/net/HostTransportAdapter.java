/*
 * Lets a host-supplied HostTransport stand in for the engine's own: requests are screened as the
 * engine's transport screens them, handed over with a User-Agent when they carry none, and the
 * reply comes back as a Response with lower-cased headers and its content coding removed.
 */
package dev.calbevel.armaweave.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** A {@link Transport} over a {@link HostTransport}. */
final class HostTransportAdapter implements Transport {

    private final NetSettings settings;
    private final HostTransport host;

    HostTransportAdapter(NetSettings settings, HostTransport host) {
        this.settings = settings;
        this.host = host;
    }

    @Override
    public CompletableFuture<Response> send(Request request) {
        try {
            IOException refused = AddressScreening.refusal(settings, request);
            if (refused != null) return CompletableFuture.failedFuture(refused);
            List<Map.Entry<String, String>> headers = new ArrayList<>();
            boolean agent = false;
            for (var e : request.headers().entrySet()) {
                agent |= e.getKey().equalsIgnoreCase("user-agent");
                for (String v : e.getValue()) headers.add(Map.entry(e.getKey(), v));
            }
            if (!agent) headers.add(Map.entry("User-Agent", settings.userAgent()));
            InputStream body = request.body() == null ? null : request.body().open();
            return host.send(request.method(), request.url().href(), headers, body).thenApply(reply -> {
                Map<String, List<String>> h = new TreeMap<>();
                reply.headers().forEach((k, v) -> h.computeIfAbsent(k.toLowerCase(Locale.ROOT), x -> new ArrayList<>()).addAll(v));
                try {
                    return ContentDecoding.response(reply.status(), h, reply.remoteAddress(), reply.version(),
                            reply.body(), reply.reason(), settings.maxBodyBytes());
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            });
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public void close() {
        host.close();
    }
}
