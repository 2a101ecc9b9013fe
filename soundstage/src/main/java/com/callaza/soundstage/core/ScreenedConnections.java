/*
 * Puts a screening resolver under a LavaPlayer source's HTTP connections. LavaPlayer's builder
 * makes its connection operator without a resolver of ours, so the operator it makes is wrapped:
 * each connect first resolves the host through the screening resolver (which refuses a host with
 * no permitted address) and then connects to the permitted addresses themselves, keeping the host
 * name for TLS. The name is never resolved a second time, so it cannot change its answer between
 * the screen and the socket.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.tools.http.ExtendedHttpClientBuilder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.HttpClientConnectionOperator;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/// Screened DNS for LavaPlayer's HTTP clients.
final class ScreenedConnections {

    private ScreenedConnections() {}

    /// Makes every connection of clients built by `builder` go only to addresses `resolver` keeps.
    static void install(HttpClientBuilder builder, DnsResolver resolver) {
        builder.setDnsResolver(resolver);
        if (builder instanceof ExtendedHttpClientBuilder extended) {
            extended.setConnectionManagerFactory((operator, connections) -> {
                PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                        new Screened(operator, resolver), connections, -1, TimeUnit.MILLISECONDS);
                manager.setMaxTotal(3000);
                manager.setDefaultMaxPerRoute(1500);
                return manager;
            });
        }
    }

    /// Connects only to the addresses the resolver keeps.
    private record Screened(HttpClientConnectionOperator operator, DnsResolver resolver)
            implements HttpClientConnectionOperator {

        @Override
        public void connect(ManagedHttpClientConnection connection, HttpHost host, InetSocketAddress localAddress,
                            int connectTimeout, SocketConfig socketConfig, HttpContext context) throws IOException {
            InetAddress[] addresses = resolver.resolve(host.getHostName());
            for (int i = 0; i < addresses.length; i++) {
                HttpHost pinned = new HttpHost(addresses[i], host.getHostName(), host.getPort(), host.getSchemeName());
                try {
                    operator.connect(connection, pinned, localAddress, connectTimeout, socketConfig, context);
                    return;
                } catch (ConnectTimeoutException | ConnectException | NoRouteToHostException e) {
                    if (i == addresses.length - 1) throw e;
                }
            }
        }

        @Override
        public void upgrade(ManagedHttpClientConnection connection, HttpHost host, HttpContext context) throws IOException {
            operator.upgrade(connection, host, context);
        }
    }
}
