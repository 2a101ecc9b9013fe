/*
 * Wraps a lavaplayer AudioSourceManager and forwards every call to the current delegate. loadItem
 * and decodeTrack first pass the identifier to a predicate and return null when it refuses. The
 * delegate field is volatile, so a replace is seen by calls on other threads, and unwrap lets
 * callers reach the delegate behind a gate. Encoding, encodability checks and shutdown are never
 * gated.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A source manager facade that forwards to a replaceable delegate, loading and decoding only the
 * identifiers its predicate opens.
 */
public final class GatedSourceManager<T extends AudioSourceManager> implements AudioSourceManager {
  private final Predicate<String> opens;
  /**
   * Each forwarded call reads the field at the moment it forwards.
   */
  private volatile T delegate;

  /**
   * @param delegate the source manager to forward to
   * @param enabled whether loading and decoding are allowed right now
   */
  public GatedSourceManager(T delegate, BooleanSupplier enabled) {
    // Ignores the identifier and asks the supplier on every load or decode.
    this(delegate, url -> enabled.getAsBoolean());
  }

  /**
   * @param delegate the source manager to forward to
   * @param opens decides per identifier whether it passes to the delegate; it may receive null
   */
  public GatedSourceManager(T delegate, Predicate<String> opens) {
    this.delegate = delegate;
    this.opens = opens;
  }

  /** @return the current delegate */
  public T delegate() {
    return delegate;
  }

  /** Swaps what the facade forwards to. */
  public void replace(T replacement) {
    this.delegate = replacement;
  }

  /** Resolves the delegate of a gated source manager, or returns any other manager unchanged. */
  public static AudioSourceManager unwrap(AudioSourceManager source) {
    // Unwraps one level only; a gate around another gate returns the inner gate.
    return source instanceof GatedSourceManager<?> gate ? gate.delegate : source;
  }

  @Override
  public String getSourceName() {
    return delegate.getSourceName();
  }

  @Override
  public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
    // A null reference passes null to the predicate, and if that opens, the delegate still
    // receives the null reference.
    var id = reference == null ? null : reference.identifier;
    // Returning null is how lavaplayer source managers report that they do not handle a reference,
    // so a refused identifier reads as unsupported.
    return opens.test(id) ? delegate.loadItem(manager, reference) : null;
  }

  @Override
  public boolean isTrackEncodable(AudioTrack track) {
    return delegate.isTrackEncodable(track);
  }

  @Override
  public void encodeTrack(AudioTrack track, DataOutput output) throws IOException {
    delegate.encodeTrack(track, output);
  }

  @Override
  public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) throws IOException {
    var id = trackInfo == null ? null : trackInfo.identifier;
    // A refusal returns null without reading the input.
    return opens.test(id) ? delegate.decodeTrack(trackInfo, input) : null;
  }

  @Override
  public void shutdown() {
    delegate.shutdown();
  }
}
