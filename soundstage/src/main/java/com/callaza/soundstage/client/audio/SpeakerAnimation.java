/*
 * Turns a speaker's rendered mono frames, fetched by sequence number through a caller's function,
 * into two traces: cone excursion and level. animateThrough() advances the excursion model and
 * animateLevelThrough() advances the level model, each with its own high-water mark. A small gap
 * is backfilled from the mark. A long gap, or a step back of more than HISTORY_FRAMES, drops the
 * model, and a fresh one is warmed over the WARMUP_FRAMES frames before the target. Models are
 * built lazily on the first frame they trace. The writers are synchronized, while the sample and
 * peak readers go straight to the trace buffers.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.ConeExcursionModel;
import com.callaza.soundstage.core.LevelMeterModel;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.SurroundDownmix;
import com.callaza.soundstage.core.TraceBuffer;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.model.KindSpec;
import com.callaza.soundstage.core.dsp.SpeakerVoicing;

import java.util.function.LongFunction;

/**
 * A speaker cone's motion and level traced from the frames it plays. Cone excursion runs
 * through {@link ConeExcursionModel} and the level through {@link LevelMeterModel}, each
 * with its own high-water mark. A backward step too far or a long gap restarts the model
 * and warms it up over a few frames before the needed one.
 */
public final class SpeakerAnimation {
    /**
     * The number of earlier frames a fresh model is warmed over. It is also the largest gap that
     * is backfilled rather than restarted.
     */
    static final int WARMUP_FRAMES = 25;
    /** How far back a repeated or earlier sequence is still taken as already traced. */
    private static final int HISTORY_FRAMES = 150;

    /** The settings a speaker's animation is built from. */
    public record Key(ChannelMode channel, SpeakerAcoustics acoustics, float gain,
                      boolean subwooferLinked, int crossoverHz, SurroundDownmix.Layout layout) {
    }

    private final SpeakerAcoustics acoustics;
    private final float gain;
    /**
     * Set once from the acoustics, subwoofer link and crossover, and passed to every excursion
     * model this speaker builds.
     */
    private final boolean samplesCarryRollOff;
    private final TraceBuffer excursionTrace = new TraceBuffer(HISTORY_FRAMES);
    private final TraceBuffer levelTrace = new TraceBuffer(HISTORY_FRAMES);
    private ConeExcursionModel excursionModel;
    private LevelMeterModel levelModel;
    /**
     * Long.MIN_VALUE means nothing has been traced yet.
     */
    private long tracedSequence = Long.MIN_VALUE;
    // Level keeps its own high-water mark, so it can be traced without advancing the cone model.
    private long levelTracedSequence = Long.MIN_VALUE;

    SpeakerAnimation(Key key) {
        this.acoustics = key.acoustics();
        this.gain = key.gain();
        // Fixed by the acoustics, subwoofer link and crossover, so it holds for the speaker's life.
        this.samplesCarryRollOff = SpeakerVoicing.keepsNaturalHighPass(AcousticsData.defaults(), key.acoustics(), key.subwooferLinked(), key.crossoverHz());
    }

    /**
     * Traces the excursion through {@code through}, backfilling any sequence not yet traced.
     */
    synchronized void animateThrough(long through, LongFunction<float[]> renderedAt, float sampleRate) {
        animateThrough(through, 0, renderedAt, sampleRate);
    }

    /**
     * As {@link #animateThrough(long, LongFunction, float)}, then traces up to {@code ahead} frames
     * past {@code through} as long as they are available, stopping at the first missing one.
     */
    synchronized void animateThrough(long through, int ahead, LongFunction<float[]> renderedAt, float sampleRate) {
        // Negative sequences are ignored.
        if (through < 0) {
            return;
        }
        animateRequired(through, renderedAt, sampleRate);
        // Look-ahead runs only if the required frame was actually traced. With through at 100,
        // ahead at 3 and traced at 100, it tries 101 to 103 and stops at the first missing one.
        for (long s = tracedSequence + 1; s <= through + ahead && tracedSequence >= through; s++) {
            float[] mono = renderedAt.apply(s);
            if (mono == null) {
                return;
            }
            trace(s, mono, sampleRate);
        }
    }

    /**
     * Backfills the excursion trace through {@code through}, either on from where it left off or,
     * after a rewind or a long gap, with a fresh model warmed up over the frames just before it.
     */
    private void animateRequired(long through, LongFunction<float[]> renderedAt, float sampleRate) {
        // With traced at 500, a request for 400 returns at once. A request for 300 is 200 back, so
        // tracing starts over.
        if (tracedSequence != Long.MIN_VALUE && through <= tracedSequence) {
            if (tracedSequence - through <= HISTORY_FRAMES) {
                return;
            }
            // Too far back to be ordinary rendering: start over.
            tracedSequence = Long.MIN_VALUE;
        }
        long from;
        // With traced at 100, a request for 120 continues from 101; a request for 130 drops the
        // model and warms a new one from 105.
        if (tracedSequence != Long.MIN_VALUE && through - tracedSequence <= WARMUP_FRAMES) {
            from = tracedSequence + 1;
        } else {
            excursionModel = null;
            from = through - WARMUP_FRAMES;
        }
        for (long s = from; s <= through; s++) {
            float[] mono = renderedAt.apply(s);
            // A missing frame is skipped, and tracedSequence stays at the last frame present.
            if (mono != null) {
                trace(s, mono, sampleRate);
            }
        }
    }

    /**
     * Feeds the level meter by itself, with its own high-water mark, without advancing the
     * excursion model.
     */
    synchronized void animateLevelThrough(long through, LongFunction<float[]> renderedAt, float sampleRate) {
        if (through < 0) {
            return;
        }
        // The same rewind, gap and warm-up rules as the excursion path, applied to the level's own
        // mark.
        if (levelTracedSequence != Long.MIN_VALUE && through <= levelTracedSequence) {
            if (levelTracedSequence - through <= HISTORY_FRAMES) {
                return;
            }
            levelTracedSequence = Long.MIN_VALUE;
        }
        long from;
        if (levelTracedSequence != Long.MIN_VALUE && through - levelTracedSequence <= WARMUP_FRAMES) {
            from = levelTracedSequence + 1;
        } else {
            levelModel = null;
            from = through - WARMUP_FRAMES;
        }
        for (long s = from; s <= through; s++) {
            float[] mono = renderedAt.apply(s);
            if (mono != null) {
                // The mark advances only on frames that were present.
                levelTracedSequence = s;
                if (levelModel == null) {
                    // Built with the sample rate of the first frame traced after a reset.
                    levelModel = new LevelMeterModel(sampleRate);
                }
                levelTrace.record(s, levelModel.trace(mono, gain));
            }
        }
    }

    private void trace(long sequence, float[] mono, float sampleRate) {
        tracedSequence = sequence;
        if (excursionModel == null) {
            // The model's driver and kind come from the default acoustics data for this speaker's
            // acoustics.
            KindSpec kind = AcousticsData.defaults().kinds().of(acoustics);
            excursionModel = new ConeExcursionModel(sampleRate, kind.driver, kind, samplesCarryRollOff);
        }
        excursionTrace.record(sequence, excursionModel.trace(mono));
    }

    /**
     * The excursion trace buffer.
     */
    TraceBuffer excursionTrace() {
        return excursionTrace;
    }

    /**
     * The cone excursion at {@code sequence}. See {@link TraceBuffer#sample}.
     */
    float sampleExcursion(double sequence) {
        return excursionTrace.sample(sequence);
    }

    /**
     * The level meter at {@code sequence}. See {@link TraceBuffer#sample}.
     */
    float sampleLevel(double sequence) {
        return levelTrace.sample(sequence);
    }

    /**
     * The level meter's peak over {@code framesBack} frames ending at {@code sequence}.
     */
    float peakLevel(double sequence, int framesBack) {
        return levelTrace.peak(sequence, framesBack);
    }

    /**
     * Empties the traces and drops both models, so tracing starts over.
     */
    synchronized void clear() {
        excursionTrace.clear();
        levelTrace.clear();
        // Resetting both marks makes the next call warm up from scratch.
        tracedSequence = Long.MIN_VALUE;
        levelTracedSequence = Long.MIN_VALUE;
        excursionModel = null;
        levelModel = null;
    }
}
