/*
 * Schedules pages rather than single tasks. A page with work joins a ready queue, and worker
 * threads repeatedly take the page whose oldest runnable task ranks first, drain up to BATCH
 * tasks, and requeue it if work remains. When no page is ready, a worker runs queued idle chores
 * instead. In inline mode there are no workers: scheduling drains the page on the caller, and a
 * thread-local pending queue turns nested scheduling into iteration. A user count lets several
 * owners share one executor, and the last close stops the workers.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Strict;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The threads pages run their task queues on: a small fixed set of
 * daemon threads serving all pages.
 *
 * <p>The executor runs page queues, never single tasks: the ready page
 * with the oldest runnable task goes next. A page with nothing ready
 * takes no thread.
 *
 * <p>{@link #inline()} runs pages on the scheduling thread instead,
 * draining to completion in the caller.
 */
public final class PageExecutor implements AutoCloseable {

  /**
   * Tasks one turn may drain before the page goes back into the ready
   * queue.
   */
  static final int BATCH = 16;

  /**
   * Set once on each worker thread and never cleared, so onPageThread holds there even between
   * tasks.
   */
  private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();

  /**
   * Pages waiting to drain on this thread while an inline drain or batch
   * is in progress.
   */
  private static final ThreadLocal<ArrayDeque<PageActor>> INLINE = new ThreadLocal<>();

  /**
   * Created lazily by shared() under the class lock and then reused by every caller.
   */
  private static PageExecutor shared;

  private final boolean inline;
  private final WakeTimer timer;
  private final ArrayDeque<PageActor> ready = new ArrayDeque<>();
  private final ArrayDeque<Runnable> idle = new ArrayDeque<>();
  private final List<Thread> threads = new ArrayList<>();
  private boolean closed;
  /**
   * Starts at 1 for the creator; retain adds one, and close shuts down only when the count reaches
   * zero.
   */
  private int users = 1;
  /**
   * Ready pages not yet claimed, readable without the lock by draining
   * pages.
   */
  private volatile int waiting;
  /**
   * Monotonic enqueue stamp shared by all pages of this executor.
   */
  private final AtomicLong posts = new AtomicLong();

  private PageExecutor(boolean inline, WakeTimer timer) {
    this.inline = inline;
    this.timer = timer;
  }

  /**
   * Inline execution on the scheduling thread.
   */
  public static PageExecutor inline() {
    return new PageExecutor(true, WakeTimer.shared());
  }

  /**
   * Inline execution against the given timer.
   */
  public static PageExecutor inline(WakeTimer timer) {
    return new PageExecutor(true, timer);
  }

  /**
   * Starts two threads on machines with at least 8 processors, one
   * otherwise.
   */
  public static PageExecutor threaded() {
    // For example, 8 or more processors give two workers and 4 give one.
    return threaded(Runtime.getRuntime().availableProcessors() >= 8 ? 2 : 1);
  }

  public static PageExecutor threaded(int count) {
    return threaded(count, null);
  }

  /**
   * Starts a single thread for one page, off every shared thread.
   */
  public static PageExecutor pinned(String name) {
    return threaded(1, name);
  }

  /**
   * Stack size in bytes requested for every worker thread: 512 × 1024 × 1024.
   */
  public static final long STACK = 512L * 1024 * 1024;

  private static PageExecutor threaded(int count, String name) {
    if (count < 1) {
      throw new IllegalArgumentException("An executor needs a thread");
    }

    var executor = new PageExecutor(false, WakeTimer.shared());

    for (var i = 0; i < count; i++) {
      // Worker names carry a 1-based index, or the given name for a pinned executor; daemon
      // threads do not keep the JVM alive.
      var t = new Thread(null, executor::work,
              name == null ? ("ArmaWeave page " + (i + 1)) : ("ArmaWeave page " + name), STACK);

      t.setDaemon(true);
      executor.threads.add(t);

      t.start();
    }

    return executor;
  }

  public static synchronized PageExecutor shared() {
    if (shared == null) {
      shared = threaded();
    }

    return shared;
  }

  /**
   * The timer this executor's pages schedule against.
   */
  public WakeTimer timer() {
    return timer;
  }

  /**
   * Inline only: drains of pages pinned to another thread are handed to
   * the host's task runner instead of running on the caller.
   *
   * @param host Host's task runner.
   */
  public void hostedBy(Consumer<Runnable> host) {
    this.host = host;
  }

  private volatile Consumer<Runnable> host;

  public boolean isInline() {
    return inline;
  }

  /**
   * New page driven by this executor.
   */
  public PageActor actor(String name) {
    return new PageActor(this, name);
  }

  /**
   * Runs background work on an executor thread when no page is ready.
   * Inline, the task runs on the spot. Dropped once closed.
   *
   * @param task What to run.
   */
  public void idle(Runnable task) {
    // Inline there is no worker to defer to, so the chore runs on the caller even while a drain is
    // in progress.
    if (inline) {
      task.run();

      return;
    }

    synchronized (this) {
      if (closed) {
        return;
      }

      idle.add(task);
      // One waiting worker is enough for one chore.
      notify();
    }
  }

  /**
   * Inline, runs the burst and only then drains the pages it scheduled.
   * A batch nested in another inline drain adds to the outer one's
   * pending pages.
   *
   * @param burst Whatever the burst is.
   */
  public void batch(Runnable burst) {
    // Only the outermost inline batch owns the pending queue; nested batches and threaded
    // executors just run the burst.
    if (inline && INLINE.get() == null) {
      var pending = new ArrayDeque<PageActor>();
      INLINE.set(pending);

      try {
        // While INLINE is set, every page scheduled during the burst is only queued; posts to A,
        // B, then A again queue A and B once each, since A's scheduled flag stays set.
        burst.run();

        PageActor next;

        while ((next = pending.poll()) != null) {
          // Inline drains are unlimited and olderWaiting is false inline, so a page normally
          // finishes in one pass; a true result puts it back at the tail.
          if (next.drain(Integer.MAX_VALUE)) {
            pending.add(next);
          }
        }
      } finally {
        // Removed in finally so that an exception from the burst does not leave later scheduling
        // queuing pages with no loop to drain them.
        INLINE.remove();
      }

      return;
    }

    burst.run();
  }

  long stamp() {
    // Shared across all pages of this executor, so stamps order tasks between pages and no two
    // pages share one.
    return posts.incrementAndGet();
  }

  /**
   * True when another ready page has older work than the given one.
   */
  boolean olderWaiting(PageActor self) {
    // The volatile count gives a lock-free fast path when no other page waits; inline executors
    // never yield.
    if (inline || waiting == 0) {
      return false;
    }

    synchronized (this) {
      for (var a : ready) {
        // The executor lock is taken first, then page locks inside runsBefore.
        if (a != self && a.runsBefore(self)) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * A linear scan for the lowest head; because the comparison is strict, an equal rank keeps the
   * page found first. It is called with the executor lock held and a non-empty queue.
   */
  private PageActor takeOldest() {
    PageActor best = null;

    for (var a : ready) {
      if (best == null || a.runsBefore(best)) {
        best = a;
      }
    }

    ready.remove(best);
    waiting = ready.size();

    return best;
  }

  /**
   * Ensures the page gets drained: inline it is drained here or handed
   * to the host, threaded it joins the ready queue.
   *
   * @param actor The page to drain.
   */
  void schedule(PageActor actor) {
    if (inline) {
      var h = host;

      // The drain is forwarded only when a host is set and the page is pinned to another thread;
      // everything else drains on the caller.
      if (h != null && actor.pinnedElsewhere()) {
        h.accept((Runnable) () -> runInline(actor));
      } else {
        runInline(actor);
      }

      return;
    }

    synchronized (this) {
      if (closed) {
        return;
      }

      // A page appears here at most once: it is scheduled only when its scheduled flag was clear,
      // or after drain returned true having taken it out.
      ready.add(actor);
      waiting = ready.size();
      notify();
    }
  }

  private static void runInline(PageActor actor) {
    var pending = INLINE.get();

    // Already inside an inline drain on this thread: queue the page for the outer loop instead of
    // recursing into drain.
    if (pending != null) {
      pending.add(actor);

      return;
    }

    pending = new ArrayDeque<>();
    INLINE.set(pending);

    try {
      pending.add(actor);

      PageActor next;

      while ((next = pending.poll()) != null) {
        if (next.drain(Integer.MAX_VALUE)) {
          pending.add(next);
        }
      }
    } finally {
      INLINE.remove();
    }
  }

  @SuppressWarnings("InfiniteLoopStatement")
  private void work() {
    WORKER.set(Boolean.TRUE);

    while (true) {
      Runnable chore = null;
      PageActor actor;

      synchronized (this) {
        while (!closed && ready.isEmpty() && idle.isEmpty()) {
          try {
            // Interrupting a worker ends it.
            wait();
          } catch (InterruptedException e) {
            return;
          }
        }

        // After close, queued pages and chores are discarded and every worker returns.
        if (closed) {
          return;
        }

        // Pages take precedence; idle chores run only when no page is ready.
        actor = ready.isEmpty() ? null : takeOldest();

        if (actor == null) {
          chore = idle.poll();
        }
      }

      if (actor != null) {
        // Requeues through schedule, which re-enters the executor lock and notifies a worker.
        if (actor.drain(BATCH)) {
          // More work remains: back onto the ready queue.

          schedule(actor);
        }
      } else {
        try {
          // A failing chore is logged and the worker keeps looping.
          chore.run();
        } catch (Throwable err) {
          System.getLogger("ArmaWeave").log(System.Logger.Level.ERROR, "Background page work failed", err);
        }
      }
    }
  }

  /**
   * True on an executor thread or while a page's task is running.
   */
  public static boolean onPageThread() {
    return WORKER.get() != null || PageActor.current() != null;
  }

  /**
   * Threads that declared themselves fit for font loading.
   */
  private static final ThreadLocal<Boolean> FONT_LOADER = new ThreadLocal<>();

  public static void loadsFonts() {
    FONT_LOADER.set(Boolean.TRUE);
  }

  /**
   * True on a page thread, or a thread that called {@link #loadsFonts()}.
   */
  public static boolean mayLoadFonts() {
    // Once loadsFonts is called, FONT_LOADER stays set for the thread's lifetime; nothing here
    // clears it.
    return onPageThread() || FONT_LOADER.get() != null;
  }

  /**
   * Reports a violation when called on a page thread.
   *
   * @param site What refused to run.
   */
  public static void checkNotPage(String site) {
    // Any page task counts, including inline ones running on a caller's thread.
    if (onPageThread()) {
      Strict.violation(site,
              "called on page thread " + Thread.currentThread().getName());
    }
  }

  /**
   * Another user of this executor; each must {@link #close()} it.
   */
  public synchronized PageExecutor retain() {
    users++;

    return this;
  }

  @Override
  public void close() {
    synchronized (this) {
      // Each close undoes one retain: an executor created and retained once shuts down on the
      // second close.
      if (--users > 0) {
        return;
      }

      closed = true;
      ready.clear();
      waiting = 0;
      idle.clear();
      // Wakes every worker blocked in wait so each sees closed and returns.
      notifyAll();
    }
  }
}
