package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.wire.In;
import dev.calbevel.armaweave.media.wire.Link;
import dev.calbevel.armaweave.media.wire.Msg;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The decoder child process as the host starts it: the jar the build packs (checked against its pin), the
 * launch, the bootstrap on standard input, the hello over the socket, a configure answered, and a clean stop.
 */
class ChildProcessTest {

    private record Message(int type, In in) {}

    @Test
    void startsSaysHelloAnswersAndStops(@TempDir Path dir) throws Exception {
        Path jar = ProcessJar.extract(dir);
        Path sock = dir.resolve("s");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(sock));
            Process p = Launch.start(Launch.command(null, jar, dir), dir, dir.resolve("decoder-process.log"));
            byte[] token = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
            ByteBuffer boot = new Msg.Bootstrap(Msg.VERSION, token, sock.toString(), dir.toString(),
                    ProcessHandle.current().pid(), null, null, null, new String[0], new String[] {"nvdec"}, null, null).write();
            p.getOutputStream().write(boot.array(), 0, boot.limit());
            p.getOutputStream().flush();

            BlockingQueue<Message> got = new LinkedBlockingQueue<>();
            Link link = new Link(server.accept(), "test", new Link.Handler() {
                @Override public void message(int type, In in) { got.add(new Message(type, in)); }
                @Override public void closed(Throwable reason) { }
            });
            link.start();

            Message m = got.poll(30, TimeUnit.SECONDS);
            assertNotNull(m, "hello");
            assertEquals(Msg.HELLO, m.type());
            Msg.Hello hello = Msg.Hello.read(m.in());
            assertArrayEquals(token, hello.token());
            assertEquals(p.pid(), hello.pid());
            // Every provider is listed; without the product's native libraries the bundled one offers no codec,
            // while the FFmpeg pack, off by default, names what it would add.
            var bundled = Arrays.stream(hello.providers()).filter(i -> i.id().equals("bundled")).findFirst().orElseThrow();
            assertEquals(0, bundled.codecs().length);
            var pack = Arrays.stream(hello.providers()).filter(i -> i.id().equals("ffmpeg-pack")).findFirst().orElseThrow();
            assertFalse(pack.on());
            assertTrue(pack.decodes("AVC"));

            link.send(new Msg.AudioSetup(1, "OPUS", "opus", null, 48000, 2, new String[] {"bundled"}, new String[0]).write());
            m = got.poll(30, TimeUnit.SECONDS);
            assertNotNull(m, "configured");
            assertEquals(Msg.CONFIGURED, m.type());
            Msg.Configured c = Msg.Configured.read(m.in());
            assertNull(c.provider());
            assertEquals("no provider here decodes OPUS", c.error());

            link.send(Msg.shutdown());
            assertTrue(p.waitFor(30, TimeUnit.SECONDS), "stopped");
            assertEquals(0, p.exitValue());
            link.close();
        }
    }
}
