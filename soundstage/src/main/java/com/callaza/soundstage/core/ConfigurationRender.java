/*
 * Renders frames to mono speaker output under one fixed configuration and caches up to 150 results
 * by sequence number. A shared render state advances forward through sequences. A small forward
 * jump renders the skipped frames on it, while a large jump resets it and pre-renders 25 warm up
 * frames. A request shortly behind the front end is rendered on a throwaway state instead. at is
 * synchronized, so the cache, the state and the front end change under one lock.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.dsp.SpeakerVoicing;

import java.util.TreeMap;

/**
 * Renders frames under a given configuration and caches the renders by sequence.
 */
public final class ConfigurationRender {

  // Frames rendered ahead of a fresh start so the filter chains settle, and how many renders the
  // cache keeps.
  public static final int WARMUP_FRAMES = 25;
  public static final int RETAINED_FRAMES = 150;

  /** The configuration a render runs under. */
  public record Config(
          ChannelMode mode,
          SpeakerAcoustics acoustics,
          boolean subwoofer,
          int crossoverHz,
          SurroundDownmix.Layout layout) {}

  public interface Frames {
    byte[] stereo(long sequence);

    short[] surround(long sequence);

    /**
     * @param sequence the frame's sequence number
     * @return the frame's mono twin samples, or null when it has none
     */
    default short[] mono(long sequence) {
      return null;
    }
  }

  private final Config config;
  private final int sampleRate;
  private final AcousticsData data;

  /**
   * Cache keyed by sequence; ordered keys let prune drop the lowest sequences first.
   */
  private final TreeMap<Long, float[]> rendered = new TreeMap<>();
  private RenderState state;
  /**
   * Highest sequence the shared state has rendered through; MIN_VALUE means nothing yet and sends
   * the first call down the reset path.
   */
  private long renderedThrough = Long.MIN_VALUE;

  public ConfigurationRender(
      Config config, int sampleRate, AcousticsData data) {
    this.config = config;
    this.sampleRate = sampleRate;
    this.data = data;
    this.state = newState();
  }

  /** A fresh render state, voiced for the speaker when the configuration has acoustics. */
  private RenderState newState() {
    var state = new RenderState();
    // Without acoustics the state is left unvoiced.
    if (config.acoustics() != null)
      state
          .dsp()
          .useChain(
              config,
              SpeakerVoicing.forSpeaker(
                  data,
                  config.acoustics(),
                  config.subwoofer(),
                  sampleRate,
                  config.crossoverHz()));
    return state;
  }

  /**
   * The rendered samples for a frame, cached under its sequence so repeated requests share one
   * render.
   *
   * @return the rendered mono samples of the frame, or null while its source has not landed yet
   */
  public synchronized float[] at(long sequence, Frames frames) {
    var hit = rendered.get(sequence);
    if (hit != null) return hit;
    // Checked before any state changes, so a frame whose source has not landed leaves the chain
    // and the cache untouched.
    if (frames.stereo(sequence) == null) return null;

    // A frame already behind the rendered front end replays over a scratch chain, so pulling an
    // old frame never rewinds the shared chain.
    if (renderedThrough != Long.MIN_VALUE
        && sequence <= renderedThrough
        && renderedThrough - sequence <= RETAINED_FRAMES)
      return renderAside(sequence, frames);

    long from;
    // Example: with the front end at 100, a request for 110 renders 101 through 110 on the shared
    // chain, while a request for 130 is 30 ahead, past WARMUP_FRAMES, and resets.
    if (renderedThrough != Long.MIN_VALUE
        && sequence > renderedThrough
        && sequence - renderedThrough <= WARMUP_FRAMES) {
      from = renderedThrough + 1;
    } else {
      // A big seek starts over with a fresh chain and a fresh warm up.
      state = newState();
      rendered.clear();
      // Renders from 25 frames before the target; frames with no source yet return null and are
      // skipped, and the warm up frames land in the cache too.
      from = sequence - WARMUP_FRAMES;
    }
    for (long s = from; s <= sequence; s++) {
      var samples = renderOne(state, s, frames);
      if (samples != null) rendered.put(s, samples);
    }
    // Set to the request even when some earlier frames in the loop had no source.
    renderedThrough = sequence;
    prune();
    return rendered.get(sequence);
  }

  /**
   * Renders one frame behind the front end over a scratch chain warmed up on the frames before it,
   * caching that frame and any frames older than the cache.
   */
  private float[] renderAside(long sequence, Frames frames) {
    var aside = newState();
    // Starts 25 frames earlier so the scratch chain settles the way a fresh start would.
    var from = sequence - WARMUP_FRAMES;
    // Besides the target, only frames older than the oldest cached one are added, so scratch
    // output fills gaps below the cache without displacing renders from the shared chain.
    var first = rendered.isEmpty() ? Long.MAX_VALUE : rendered.firstKey();
    float[] samples = null;
    for (long s = from; s <= sequence; s++) {
      var out = renderOne(aside, s, frames);
      if (out != null) {
        samples = out;
        // Never replace a frame already cached from the shared chain.
        if (s < first || s == sequence) rendered.putIfAbsent(s, out);
      }
    }
    prune();
    // The last non-null output, which is normally the target's because at checked its source
    // first.
    return samples;
  }

  /** Render one frame over a chain, or null while its source has not landed yet. */
  private float[] renderOne(RenderState using, long sequence, Frames frames) {
    var stereo = frames.stereo(sequence);
    if (stereo == null) return null;
    return SpeakerOutput.renderMono(
        stereo, frames.surround(sequence), frames.mono(sequence), config.layout(), config.mode(), using);
  }

  /** Keeps the cache bounded by dropping the oldest frames. */
  private void prune() {
    // pollFirstEntry removes the lowest sequence; the null check also ends the loop on an empty
    // map.
    while (rendered.size() > RETAINED_FRAMES && rendered.pollFirstEntry() != null) {}
  }
}
