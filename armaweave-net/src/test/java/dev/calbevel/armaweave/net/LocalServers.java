/*
 * Builds certificate material once and starts throwaway servers for the network tests. testCa
 * keeps everything in one temp directory held in a static field, and serverTls calls it first, so
 * its keystores exist before they are read. The Netty servers share one event loop group and each
 * returns the loopback port the OS chose. The proxy instead uses a blocking ServerSocket with a
 * virtual thread per connection, and adds each request line it reads to the caller's list.
 */
package dev.calbevel.armaweave.net;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2StreamFrame;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

/**
 * Servers on 127.0.0.1 for the network tests: a test CA made with keytool (whose PEM the code's
 * own armaweave.test.caCert hook trusts), an HTTP/2-over-TLS server, a WebSocket echo server and
 * an HTTP CONNECT proxy.
 */
public final class LocalServers {

    /**
     * One group of two event loop threads serves every server that bind starts, for as long as the
     * class is loaded.
     */
    private static final EventLoopGroup GROUP = new MultiThreadIoEventLoopGroup(2, NioIoHandler.newFactory());
    /**
     * Null until testCa runs; once set, it marks the CA as made. keytool runs inside it, so
     * relative store and file names resolve there.
     */
    private static Path dir;

    private LocalServers() {
    }

    /**
     * Runs the JDK's own keytool, adding the fixed store and key password and -noprompt to every
     * call. Output is merged with stderr and read to the end before waitFor, so the process cannot
     * stall on a full pipe. A nonzero exit throws with the subcommand and the collected output.
     */
    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storepass", "changeit", "-keypass", "changeit", "-noprompt"));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + ": " + out);
    }

    /** Makes the test CA once, and points armaweave.test.caCert at it. */
    public static synchronized void testCa() throws Exception {
        // Together with synchronized, this check makes every later call a no-op, so the CA and
        // keys are made once per JVM.
        if (dir != null) return;
        dir = Files.createTempDirectory("armaweave-ca");
        // Shared options give EC P-256 keys valid for 2 days. These strings are split on spaces,
        // which works only because no value in them contains one.
        String ec = "-keyalg EC -groupname secp256r1 -validity 2";
        // bc:c marks this key as a certificate authority, so certificates it signs can chain to
        // it.
        keytool(("-genkeypair -alias ca -dname CN=Armaweave-Test-CA -ext bc:c -keystore ca.p12 " + ec).split(" "));
        keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.pem");
        keytool(("-genkeypair -alias srv -dname CN=h2.test -keystore srv.p12 " + ec).split(" "));
        keytool("-certreq", "-alias", "srv", "-keystore", "srv.p12", "-file", "srv.csr");
        // The CA signs the server's request with SANs for h2.test and tls.test and with serverAuth
        // usage, so either name passes a hostname check.
        keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "srv.csr", "-outfile", "srv.pem", "-rfc",
                "-ext", "san=dns:h2.test,dns:tls.test", "-ext", "eku=serverAuth", "-validity", "2");
        // The CA certificate must be in srv.p12 before the signed reply is imported, or keytool
        // cannot build the chain that replaces srv's self-signed entry.
        keytool("-importcert", "-alias", "ca", "-file", "ca.pem", "-keystore", "srv.p12");
        keytool("-importcert", "-alias", "srv", "-file", "srv.pem", "-keystore", "srv.p12");
        // This key stays self-signed and is never signed by the CA, so a client trusting only the
        // test CA rejects it.
        keytool(("-genkeypair -alias bad -dname CN=bad.test -ext san=dns:bad.test -keystore bad.p12 " + ec).split(" "));
        // The property is set last, after every file exists.
        System.setProperty("armaweave.test.caCert", dir.resolve("ca.pem").toString());
    }

    /** A TLS server context offering h2 and http/1.1, with the CA-signed key or the self-signed one. */
    public static SslContext serverTls(boolean trusted) throws Exception {
        testCa();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve(trusted ? "srv.p12" : "bad.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        // ALPN advertises h2 only. With NO_ADVERTISE and ACCEPT, a client offering no match still
        // completes the handshake instead of failing it.
        return SslContextBuilder.forServer(kmf).sslProvider(SslProvider.JDK)
                .applicationProtocolConfig(new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                        ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                        ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, "h2"))
                .build();
    }

    private static int bind(ChannelInitializer<Channel> init) throws InterruptedException {
        // Port 0 lets the OS pick a free loopback port, and sync waits for the bind before the
        // port is read back from the channel.
        Channel ch = new ServerBootstrap().group(GROUP).channel(NioServerSocketChannel.class).childHandler(init)
                .bind(InetAddress.getLoopbackAddress(), 0).sync().channel();
        return ((java.net.InetSocketAddress) ch.localAddress()).getPort();
    }

    /** An HTTP/2-only TLS server answering every stream with "h2 " and its path; returns its port. */
    public static int h2Server(SslContext tls) throws InterruptedException {
        return bind(new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel ch) {
                // The order matters: TLS decrypts first, then the frame codec parses HTTP/2, then
                // the multiplexer gives each stream a child channel set up by the inner
                // initializer.
                ch.pipeline().addLast(tls.newHandler(ch.alloc()), Http2FrameCodecBuilder.forServer().build(),
                        new Http2MultiplexHandler(new ChannelInitializer<>() {
                            @Override
                            protected void initChannel(Channel stream) {
                                stream.pipeline().addLast(new SimpleChannelInboundHandler<Http2StreamFrame>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, Http2StreamFrame f) {
                                        // Only a headers frame that ends the stream, which is a
                                        // request without a body, gets an answer. Data frames and
                                        // bodied requests are left unanswered.
                                        if (!(f instanceof Http2HeadersFrame h) || !h.isEndStream()) return;
                                        // The headers are written unflushed, and the data frame,
                                        // which ends the stream, flushes both together. A GET of
                                        // /a answers "h2 /a".
                                        ctx.write(new DefaultHttp2HeadersFrame(new DefaultHttp2Headers().status("200")
                                                .add("content-type", "text/plain")));
                                        ctx.writeAndFlush(new DefaultHttp2DataFrame(Unpooled.copiedBuffer(
                                                "h2 " + h.headers().path(), StandardCharsets.UTF_8), true));
                                    }
                                });
                            }
                        }));
            }
        });
    }

    /** A WebSocket server at /ws, agreeing to permessage-deflate, answering each text message with "echo:" and it. */
    public static int webSocketServer() throws InterruptedException {
        return bind(new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel ch) {
                // The aggregator joins the upgrade request, up to 65536 bytes, into one message
                // for the protocol handler. The true argument allows extensions, which lets
                // permessage-deflate through.
                ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                        new WebSocketServerCompressionHandler(0), new WebSocketServerProtocolHandler("/ws", null, true), new SimpleChannelInboundHandler<TextWebSocketFrame>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame f) {
                                // A text frame "hi" comes back as "echo:hi". Other frame types do
                                // not match this handler's type and pass on down the pipeline.
                                ctx.writeAndFlush(new TextWebSocketFrame("echo:" + f.text()));
                            }
                        });
            }
        });
    }

    /** An HTTP proxy that opens CONNECT tunnels, sending names under .test to 127.0.0.1; returns its port. */
    public static int connectProxy(List<String> seen) throws Exception {
        // Listens on loopback only, with a backlog of 50.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop runs on its own virtual thread and gives each client another one. It
        // ends once accept throws, as it does after the socket is closed.
        Thread.ofVirtual().start(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread.ofVirtual().start(() -> tunnel(client, seen));
                } catch (Exception e) {
                    return;
                }
            }
        });
        // The port is known as soon as the socket is bound, so callers can connect before the
        // accept thread starts.
        return server.getLocalPort();
    }

    private static void tunnel(Socket client, List<String> seen) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            // The head is read one byte at a time up to the blank line, so no tunnelled byte after
            // it is consumed. Each byte is taken as one char, and a stream that ends first just
            // closes the client.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            String line = head.substring(0, head.indexOf("\r\n"));
            // The line is recorded before the method check, so rejected requests also appear in
            // seen. The list is written from the virtual threads.
            seen.add(line);
            // For "CONNECT h2.test:50123 HTTP/1.1", this yields the host h2.test and the port
            // 50123.
            String[] target = line.split(" ")[1].split(":");
            OutputStream out = client.getOutputStream();
            if (!line.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\ncontent-length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket up = new Socket(target[0].endsWith(".test") ? "127.0.0.1" : target[0], Integer.parseInt(target[1]))) {
                // The 200 is sent only after the upstream connect succeeds; a failed connect
                // throws and closes the client with no reply.
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // This thread copies client to upstream while the virtual thread copies upstream
                // to client. join waits for that second direction to end before try-with-resources
                // closes the upstream socket.
                Thread back = Thread.ofVirtual().start(() -> {
                    try {
                        up.getInputStream().transferTo(out);
                    } catch (Exception ignored) {
                    }
                });
                in.transferTo(up.getOutputStream());
                back.join();
            }
        } catch (Exception ignored) {
        }
    }
}
