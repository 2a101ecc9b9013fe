/*
 * Entry point for embedding. A builder gathers the host thread, clock, optional host loop and
 * texture budget, and build() hands them with the shared page executor to a Surfaces instance,
 * which is the Engine returned. Views are then made through newView(...).open() or the view(...)
 * shorthand, and per-frame and texture work runs through beginFrame, prepare and the calls keyed
 * by RasterBackend. The host thread is fixed at build time, so build() must run on the intended
 * thread unless hostThread was set.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.host.HostThread;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.host.Surfaces;
import dev.calbevel.armaweave.page.PageExecutor;

import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

/**
 * An engine bound to one host thread, opening and owning {@link View}s.
 */
public interface Engine extends AutoCloseable
{
  /** An engine with default settings, bound to the current thread. */
  public static Engine forCurrentThread()
  {
    // Binds to the caller's thread because build() resolves an unset host thread to
    // Thread.currentThread().
    return builder().build();
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /** See {@link Surfaces#warmUp()}. */
  public static void warmUp()
  {
    Surfaces.warmUp();
  }

  public static final class Builder
  {
    /**
     * Null until set; build() falls back to the thread that calls it.
     */
    private Thread        hostThread;
    private LongSupplier  clock = System::nanoTime;
    private HostLoop      loop;
    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes.
     */
    private long          textureBudget = 512L * 1024 * 1024;

    private Builder() { }

    /** The thread the engine is bound to; defaults to the thread that calls {@link #build()}. */
    public Builder hostThread(Thread thread)
    {
      this.hostThread = Objects.requireNonNull(thread, "thread");
      return this;
    }

    /** The host clock in nanoseconds; defaults to {@link System#nanoTime()}. */
    public Builder clock(LongSupplier clock)
    {
      this.clock = Objects.requireNonNull(clock, "clock");
      return this;
    }

    /** The loop host-bound work is posted to; may be left unset. */
    public Builder hostLoop(HostLoop loop)
    {
      this.loop = loop;
      return this;
    }

    /**
     * The texture budget in bytes; defaults to 512 MiB. A non-positive value resolves to that same default.
     */
    public Builder textureBudget(long bytes)
    {
      // Example: textureBudget(0) and textureBudget(-1) both store 536,870,912, the same as never
      // calling it.
      this.textureBudget = (bytes > 0) ? bytes : 512L * 1024 * 1024;
      return this;
    }

    /** Builds the engine, bound to the host thread, on the shared {@link PageExecutor#shared() page executor}. */
    public Engine build()
    {
      // Resolved here rather than when the builder was made, so a builder created on one thread
      // and built on another binds to the building thread.
      final Thread t = (this.hostThread != null) ? this.hostThread : Thread.currentThread();
      return new Surfaces(HostThread.of(t), PageExecutor.shared(), this.clock, this.loop, this.textureBudget);
    }
  }

  /**
   * Shorthand for {@code newView(name, backend).profile(profile).client(client).open()}; use the {@link #newView} builder for any
   * option beyond the profile and client.
   */
  public default View view(String name, RasterBackend backend, Profile profile, ViewClient client)
  {
    // Each call returns a freshly opened view; the builder options other than profile and client
    // keep their defaults.
    return newView(name, backend).profile(profile).client(client).open();
  }

  /** A builder for one view on {@code backend}. */
  public ViewBuilder newView(String name, RasterBackend backend);

  /** Options for one view, finished by {@link #open()}. */
  public interface ViewBuilder
  {
    public ViewBuilder profile(Profile p);

    public ViewBuilder client(ViewClient client);

    /** Sets whether the page shows pictures. */
    public ViewBuilder pictures(boolean enabled);

    /** Runs the view's page on its own thread. */
    public ViewBuilder ownPageThread(boolean own);

    /** Shares the page thread of {@code owner}. */
    public ViewBuilder pageThreadOf(View owner);

    /** Layers a client in front of the {@link #client} through {@code middleware}. */
    public ViewBuilder front(UnaryOperator<ViewClient> middleware);

    /** Builds the view on this engine. */
    public View open();
  }

  /** The views opened on this engine. */
  public List<View> views();

  public void beginFrame();

  public void prepare();

  public void imageBudget(long bytes);

  public void imageBudget(RasterBackend backend, long bytes);

  public TextureStats textureStats(RasterBackend renderer);

  public void trimMemory();

  public void release(RasterBackend renderer);

  /** A graphics context was lost; {@code fresh} is the backend that replaces {@code renderer}. */
  public void contextLost(RasterBackend renderer, RasterBackend fresh);

  /** Closes the engine. */
  @Override
  public void close();

  public boolean closed();
}
