/*
 * Captures a print source at a given CSS size and scale as a laid-out frame plus its nested
 * subdocuments, and later replays that capture onto a raster backend. Capture happens once in
 * of(), which fills the subdocument list through Relayout.capture. draw() first hands every
 * decoded image to the backend, then wraps the frame painting in begin and end.
 */
package dev.calbevel.armaweave.print;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.embed.Capture;
import dev.calbevel.armaweave.host.PrintDraw;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.image.DecodedImage;

import java.util.ArrayList;
import java.util.List;

/**
 * A captured print source, drawable onto a raster backend.
 */
public final class Captured implements Capture {

    private final Frame frame;
    private final Page.Source source;
    private final List<Subdocument> frames;
    private final float cssWidth;
    private final float cssHeight;

    private Captured(Frame frame, Page.Source source, List<Subdocument> frames,
            float cssWidth, float cssHeight) {
        this.frame = frame;
        this.source = source;
        this.frames = frames;
        this.cssWidth = cssWidth;
        this.cssHeight = cssHeight;
    }

    public static Captured of(PrintSource src, float width, float height, float scale) {
        List<Subdocument> frames = new ArrayList<>();
        Frame frame = Relayout.capture(src, width, height, scale, frames);
        // The collected list is frozen with List.copyOf, so every draw reads the same
        // subdocuments.
        return new Captured(frame, src.source(), List.copyOf(frames), width, height);
    }

    @Override
    public int width() {
        // Device pixels are the CSS size times the frame's scale, rounded; e.g. 800 × 1.5 gives
        // 1200.
        return Math.round(cssWidth * frame.scale());
    }

    @Override
    public int height() {
        return Math.round(cssHeight * frame.scale());
    }

    @Override
    public float scale() {
        return frame.scale();
    }

    @Override
    public void draw(RasterBackend backend) {
        // The stored list is unmodifiable, so a mutable copy is made before the main frame is
        // inserted at index 0, ahead of its subdocuments.
        List<Subdocument> drawn = new ArrayList<>(frames);
        drawn.add(0, new Subdocument(frame, source));
        for (DecodedImage d : PrintImages.decode(drawn)) {
            backend.image(d);
            // Each image is released right after the backend receives it, so this loop holds no
            // decoded image once it moves on.
            d.release();
        }

        // Images are all supplied before begin, and painting happens between begin and end, from
        // the origin over the full CSS size.
        backend.begin(width(), height(), frame.scale());
        new PrintDraw().draw(frame, backend, 0, 0, 0, 0, cssWidth, cssHeight);
        backend.end();
    }
}
