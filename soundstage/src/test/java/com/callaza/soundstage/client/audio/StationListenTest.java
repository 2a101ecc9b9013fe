package com.callaza.soundstage.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.core.listen.ListenedStream;
import com.sun.net.httpserver.HttpServer;

import dev.calbevel.armalib.net.ScreenedHttp;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * As far as it runs here: a station's MP3 stream, read over HTTP, is decoded into 20 ms frames of its tone, paced
 * in real time, and its end is reported for a reconnect. The client listens only to the station's own address, which
 * no setting points elsewhere, through an opener that refuses this machine: the test serves the stream on 127.0.0.1
 * and opens it with the same screened client, this machine allowed.
 */
public class StationListenTest {

    @Test
    void aStationsStreamPlaysAsPacedFramesOfItsSound() throws Exception {
        byte[] mp3 = Files.readAllBytes(Path.of("soundstage/src/test/data/tone.mp3"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/radio.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        http.start();
        ScreenedHttp local = ScreenedHttp.builder().anyHost().plainHttp().privateNetwork().maxRedirects(0).build();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        CountDownLatch ended = new CountDownLatch(1);
        long start = System.nanoTime();
        ListenedStream stream = ListenedStream.start("station:test", "http://127.0.0.1:" + http.getAddress().getPort() + "/radio.mp3",
                url -> local.request(url).send(), new ListenedStream.Sink() {
                    public void frame(long sequence, byte[] pcm, boolean unpredictable) {
                        frames.add(pcm.clone());
                    }

                    public void playing() {
                    }

                    public void failed(String why, long retryInMillis) {
                        ended.countDown();
                    }
                });
        try {
            assertTrue(ended.await(10, TimeUnit.SECONDS), "the end of the stream is reported");
        } finally {
            stream.close();
            http.stop(0);
        }
        // a second of sound: about 50 frames of 48 kHz 16-bit stereo, the last half second paced after the first
        assertTrue(frames.size() >= 48, "frames: " + frames.size());
        assertEquals(960 * 4, frames.get(10).length);
        assertTrue(System.nanoTime() - start > 400_000_000L, "paced");
        int crossings = 0;
        short last = 0;
        for (byte[] frame : frames.subList(10, 35)) {
            for (int i = 0; i < frame.length; i += 4) {
                short left = (short) ((frame[i] & 0xFF) | frame[i + 1] << 8);
                if ((left < 0) != (last < 0)) crossings++;
                last = left;
            }
        }
        assertEquals(440, crossings, 6, "half a second of 440 Hz");
    }
}
