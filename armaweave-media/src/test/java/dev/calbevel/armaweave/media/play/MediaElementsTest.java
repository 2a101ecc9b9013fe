/*
 * Checks that an autoplaying audio element's WAV sound reaches the audio sink once media elements
 * are attached to a view. The view draws through a raster backend whose methods all do nothing.
 * Every request is answered with the WAV bytes. The test drives frames itself until sound arrives.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.host.HostThread;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.host.Surfaces;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.page.PageExecutor;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import static org.junit.jupiter.api.Assertions.*;

/** A page's audio element plays once the view's media elements are attached. */
class MediaElementsTest {

    @Test
    void anAutoplayingAudioElementPlaysIntoTheSink() throws Exception {
        byte[] wav = Files.readAllBytes(Path.of("armaweave-media/src/test/data/a.wav"));
        // The host is the current thread and page work runs inline, so nothing advances unless the
        // loop below drives frames.
        Surfaces engine = new Surfaces(HostThread.current(), PageExecutor.inline());
        View view = engine.view("media", new RasterBackend() {
            @Override public Mode mode() { return Mode.DIRECT; }
            @Override public boolean quads() { return true; }
            @Override public void begin(int width, int height, float scale) {}
            @Override public void glyphs(dev.calbevel.armaweave.text.GlyphAtlas.Page page, int x, int y, int w, int h) {}
            @Override public void freeGlyphs(int page) {}
            @Override public void image(dev.calbevel.armaweave.image.DecodedImage image) {}
            @Override public void draw(dev.calbevel.armaweave.data.OpChunk ops, dev.calbevel.armaweave.data.QuadBuffer quads, Place place) {}
            @Override public void end() {}
        }, Profile.offline(), ViewClient.NONE);
        // Answers any URL with the WAV as audio/wav, so the element's https URL never reaches a
        // network.
        ResourceLoader loader = r -> CompletableFuture.completedFuture(ResourceResponse.ok(r.url(), "audio/wav", wav));
        MediaPlayerTest.Recording sink = new MediaPlayerTest.Recording();
        // The sink supplier hands out the one Recording. Decoders gets an empty provider list, and
        // the WAV still has to reach the sink.
        try (MediaElements media = MediaElements.attach(view, loader, new Decoders(List.of()), () -> sink)) {
            view.resize(200f, 100f, 1f);
            view.loadHtml("<audio id=a src='https://media.test/a.wav' autoplay></audio>", "https://media.test/");
            // Each round begins and prepares a frame, then parks for 1 ms, until sound arrives or
            // 10 s pass.
            long end = System.nanoTime() + 10_000_000_000L;
            while (sink.got.isEmpty() && System.nanoTime() < end) {
                engine.beginFrame();
                engine.prepare();
                LockSupport.parkNanos(1_000_000);
            }
            assertFalse(sink.got.isEmpty(), "the element's sound reached the sink");
            // The first block written keeps the file's 8000 Hz rate.
            assertEquals(8000, sink.got.get(0).sampleRate());
        } finally {
            view.close();
        }
    }
}
