/*
 * Walks the ops of a recorded chunk as a visitor and keeps the caller's tween map in step with the
 * fill and knob tweens the chunk declares; every drawing op is a no-op. Each tween op appends its
 * key to keys. Depending on what the map already holds for that key, the op leaves the running
 * tween alone, replaces it with one already at rest, or starts a new one from the value it shows
 * at now. The tween and track maps are the caller's own and are written directly. Every new or
 * retargeted tween is stamped with the single timestamp now.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.css.Track;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.VectorArt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a recorded {@link OpChunk} and (re)declares its tweened state, retargeting a running
 * tween from its current value, and collects the keys seen. Only the tween ops matter here;
 * every other op is ignored.
 */
final class TweenScan implements OpChunk.Visitor {

    final long now;
    /**
     * Holds every tween key in op order, one entry per op, so a key declared twice appears twice.
     */
    final List<String> keys = new ArrayList<>();
    private final Map<String, Tween> tweens;
    private final Map<String, Track> tracks;

    TweenScan(long now, Map<String, Tween> tweens, Map<String, Track> tracks) {
        this.now = now;
        this.tweens = tweens;
        this.tracks = tracks;
    }

    @Override public void vector(VectorArt art, float x, float y, float w, float h) {}

    @Override public void tweenFill(String key, float x, float y, float w, float h, float[] radii,
                                    int toColor, float ms) {
        keys.add(key);
        Track track = tracks.get(key);
        if (track != null) {
            // A fill bound to a track is re-declared every frame with the track attached.
            tweens.put(key, new Tween(false, toColor, toColor, 0f, 0f, now, 0f, track));
        } else {
            Tween t = tweens.get(key);
            if (t == null || t.knob()) {
                // A key seen for the first time, or one that held a knob tween, gets a fill tween
                // whose start is backdated by its whole duration (ms scaled by 1,000,000 into
                // now's units). It is therefore already finished and shows toColor at once; e.g.
                // ms = 150 puts the start 150,000,000 before now.
                tweens.put(key, new Tween(false, toColor, toColor, 0f, 0f, now - (long) (ms * 1_000_000f), ms, null));
            } else if (t.color() != toColor) {
                // Retargeting starts from the colour the old tween shows at now rather than from
                // its old target, so a change mid-fade continues without a jump. An unchanged
                // target leaves the running tween untouched.
                int cur = (int) (long) t.value(now);
                tweens.put(key, new Tween(false, cur, toColor, 0f, 0f, now, ms, null));
            }
        }
    }

    @Override public void tweenKnob(String key, float x, float y, float w, float h, boolean on, int track,
                                    int accent, int knob, float ms) {
        keys.add(key);
        float to = on ? 1f : 0f;
        Tween t = tweens.get(key);
        if (t == null || !t.knob()) {
            // Mirrors the fill rule: a new key, or one that held a fill tween, starts settled at 0
            // or 1 with no visible motion.
            tweens.put(key, new Tween(true, 0, 0, to, to, now - (long) (ms * 1_000_000f), ms, null));
        } else if (t.toT() != to) {
            // The knob's current position, possibly between 0 and 1, becomes the start of the new
            // transition.
            float cur = (float) t.value(now);
            tweens.put(key, new Tween(true, 0, 0, cur, to, now, ms, null));
        }
    }

    @Override public void rect(float x, float y, float w, float h, int argb) {}

    @Override public void roundRect(float x, float y, float w, float h, float tl, float tr, float br, float bl,
                                    int argb) {}

    @Override public void stroke(float x, float y, float w, float h, float radius, float width, int argb) {}

    @Override public void line(float x1, float y1, float x2, float y2, float width, int argb) {}

    @Override public void circle(float cx, float cy, float r, int argb) {}

    @Override public void glyph(int page, int u, int v, int w, int h, float x, float y, float dw, float dh,
                                int argb) {}

    @Override public void image(ImageRef ref, float x, float y, float w, float h, float u0, float v0, float u1,
                                float v1, float radius) {}

    @Override public void clip(float x, float y, float w, float h, float radius) {}

    @Override public void unclip() {}

    @Override public void opacity(float alpha) {}

    @Override public void unopacity() {}
}
