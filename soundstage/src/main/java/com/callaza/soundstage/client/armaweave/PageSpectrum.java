/*
 * Paint runs on the render path and calls step at most once per STEP_NANOS. Each step mixes the
 * newest audible packets into mono and, if no analysis is in flight, hands a copy to the shared
 * ANALYSIS thread. The result arrives in the volatile bars array, and each paint eases the shown
 * heights towards it. busy keeps one job per instance in flight, so a slow analysis skips steps
 * instead of queueing them.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.core.SpectrumAnalyser;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armaweave.Canvas;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draws the embedded page's visualiser as thin rounded bars, analysing the receiver's audible PCM
 * on a background thread about thirty times a second.
 */
final class PageSpectrum implements Shown.Paint {

    private static final int COLOUR = 0xFF46B3FF;
    private static final int BARS = 28;
    private static final long STEP_NANOS = 1_000_000_000L / 30;
    /** Without a packet for this long the bars are cleared. */
    private static final long PAUSED_AFTER_NANOS = 500_000_000L;
    /** Stereo frames per audio packet. */
    private static final int FRAME_SAMPLES = 960;

    /**
     * One thread is shared by every instance, so analyses from all pages run one after another.
     */
    private static final ExecutorService ANALYSIS = Executors.newSingleThreadExecutor(r -> DaemonThreads.create("Soundstage-Page-Spectrum", r));

    private final PageWorld game;
    private final PagePos pos;
    private final SpectrumAnalyser analyser = new SpectrumAnalyser(48000, BARS);
    /** The mono window filled from the newest audible packets; copied before analysis. */
    private final float[] mono = new float[8192];
    private final AtomicBoolean busy = new AtomicBoolean();

    private volatile double[] bars = new double[BARS];
    private final double[] shown = new double[BARS];
    private long lastStep;
    private long lastPaint;

    PageSpectrum(PageWorld game, PagePos pos) {
        this.game = game;
        this.pos = pos;
    }

    @Override
    public void paint(Canvas c, Map<String, Object> values, float x, float y, float w, float h) {
        long now = System.nanoTime();
        if (now - lastStep >= STEP_NANOS) {
            lastStep = now;
            step(now);
        }
        // The first paint gets a dt of 0 and so leaves the bars where they are; a stall is capped
        // at 0.1 s so the bars do not jump.
        double dt = lastPaint == 0 ? 0 : Math.min(0.1, (now - lastPaint) / 1e9);
        lastPaint = now;

        double[] target = bars;
        float gap = 1f;
        // With w 200 each bar is (200 - 27) / 28, about 6.2 wide, and never below 1.
        float bar = Math.max(1f, (w - gap * (BARS - 1)) / BARS);
        for (int i = 0; i < BARS; i++) {
            // Rise quickly, fall slowly, in wall-clock seconds so it looks the same at any frame rate.
            double rise = 1 - Math.exp(-dt / 0.05);
            // At 60 frames a second dt is about 0.0167, so rise is about 0.28 and fall about 0.064
            // of the remaining gap per frame.
            double fall = 1 - Math.exp(-dt / 0.25);
            shown[i] += (target[i] - shown[i]) * (target[i] > shown[i] ? rise : fall);
            float bh = (float) (shown[i] * h);
            if (bh < 0.5f) {
                continue;
            }
            // The bars are drawn in a translucent form of COLOUR.
            c.fillRoundRect(x + i * (bar + gap), y + h - bh, bar, bh, Math.min(1f, bar / 2), (COLOUR & 0x00FFFFFF) | 0xB0000000);
        }
    }

    private void step(long now) {
        ClientAudioReceiver audio = game.audio(pos);
        if (audio == null || audio.syncNanos() - audio.lastPacketNanos > PAUSED_AFTER_NANOS) {
            bars = new double[BARS];
            return;
        }
        double audible = audio.audibleSequenceThisFrame();
        // Without a whole window the previous bars stay as they are.
        if (audible < 0 || !heard(audio, (long) Math.floor(audible))) {
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        // The copy keeps later writes to mono from the render thread out of the running analysis.
        float[] window = mono.clone();
        ANALYSIS.execute(() -> {
            try {
                bars = analyser.update(window, 0.033333333).clone();
            } finally {
                // busy is reset in finally even when update throws, so later steps can still start
                // an analysis.
                busy.set(false);
            }
        });
    }

    /** Mixes the window the analyser works over, or false when it is not all here yet. */
    private boolean heard(ClientAudioReceiver audio, long sequence) {
        int filled = 0;
        // Walks back from the newest packet, at most ten of them, since sequence - 8192 / 960 - 2
        // is sequence - 10. Nine packets of 960 frames already fill the 8192 samples.
        for (long seq = sequence; filled < mono.length && seq > sequence - mono.length / FRAME_SAMPLES - 2; seq--) {
            byte[] pcm = audio.ring.get(seq);
            if (pcm == null) {
                return false;
            }
            ShortBuffer stereo = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int frames = stereo.remaining() / 2;
            for (int i = frames - 1; i >= 0 && filled < mono.length; i--, filled++) {
                // Each stereo frame is summed and scaled by 1/65536, so two full-scale channels
                // give about 1.0. Samples are written from the window's end backwards, so the
                // newest sample lands last.
                mono[mono.length - 1 - filled] = (stereo.get(i * 2) + stereo.get(i * 2 + 1)) / 65536f;
            }
        }
        return filled == mono.length;
    }
}
