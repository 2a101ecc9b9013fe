/*
 * Runs one page's tasks strictly one at a time through three priority lanes. The page hands itself
 * to its PageExecutor whenever it gains work and is not already scheduled. Posting threads append
 * a task and an executor-wide stamp under the page's monitor. The executor later calls drain,
 * which takes the lowest non-skipped lane and runs the task outside the monitor, with a
 * thread-local naming this page as current. The scheduled flag is the handshake between the two:
 * it is set when the page is handed over and cleared only by drain once nothing runnable remains.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Strict;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.function.Consumer;

/**
 * One page's task queue. Exactly one task runs at a time, each to
 * completion, in posting order within its task source.
 *
 * <p>Tasks arrive from task sources, each with its own lane:
 *
 * <ul>
 *   <li><b>Input</b> ({@link #postInput}): things the user did.
 *   <li><b>DOM manipulation</b> ({@link #post}): paints, parses,
 *       restyles, layouts.
 * </ul>
 *
 * <p>Lower lanes are served first. While the page is hidden, lane 1 is
 * not delivered.
 *
 * <p>Delayed tasks ({@link #postAfter}) hold no thread while they wait.
 */
public final class PageActor {

  /**
   * Names the page running on this thread; drain and runHere save and restore the previous value
   * so that nested runs unwind correctly.
   */
  private static final ThreadLocal<PageActor> CURRENT = new ThreadLocal<>();

  private final PageExecutor executor;
  private final String name;
  /**
   * One queue per task source, with the enqueue stamps of its tasks
   * kept alongside in {@link #stamps}.
   */
  private final ArrayDeque<Runnable>[] lanes = lanes();
  /**
   * Parallel to lanes: each deque holds the stamps of the same lane's tasks in the same order, so
   * every add or poll on one must be mirrored on the other.
   */
  private final ArrayDeque<Long>[] stamps = stamps();
  /**
   * True from the moment the page is handed to the executor until drain finds nothing runnable;
   * guarded by the page's monitor, it keeps the page from being queued twice.
   */
  private boolean scheduled;
  private long posted;
  /**
   * While hidden, lane 1 is not delivered and timer wake-ups are rounded
   * up to whole seconds.
   */
  private boolean hidden;
  /** Timers this page owns. */
  private HashSet<WakeTimer.Handle> timers;
  /**
   * Volatile because onError may be called from any thread while drain reads the handler on an
   * executor thread.
   */
  private volatile Consumer<Throwable> errors;
  /**
   * The thread this page was pinned to, if any.
   */
  private volatile Thread home;
  /**
   * The agent this page belongs to. Pages sharing an agent may touch
   * each other without a violation.
   */
  private volatile Object agent = this;

  PageActor(PageExecutor executor, String name) {
    this.executor = executor;
    this.name = name;
    // The default handler logs the failure with the page name; report shields the executor thread
    // from a handler that itself throws.
    this.errors = err -> System.getLogger("ArmaWeave")
            .log(System.Logger.Level.ERROR, "A task of page '" + name + "' failed", err);
  }

  public String name() {
    return name;
  }

  /**
   * Pins the page to the calling thread.
   */
  public void pinToThread() {
    check("PageActor.pinToThread");
    // pinnedElsewhere compares against this thread; an inline executor with a host forwards drains
    // of a page pinned elsewhere to that host.
    home = Thread.currentThread();
  }

  /**
   * True when the page is pinned to a thread other than the current one.
   */
  boolean pinnedElsewhere() {
    Thread h = home;

    return h != null && h != Thread.currentThread();
  }

  public PageExecutor executor() {
    return executor;
  }

  /**
   * Sets the handler for errors thrown by this page's tasks.
   *
   * @param handler Who to notify of the error.
   */
  public void onError(Consumer<Throwable> handler) {
    this.errors = handler;
  }

  @SuppressWarnings("unchecked")
  private static ArrayDeque<Runnable>[] lanes() {
    ArrayDeque<Runnable>[] lanes = (ArrayDeque<Runnable>[]) new ArrayDeque[3];

    for (var i = 0; i < lanes.length; i++) {
      lanes[i] = new ArrayDeque<>();
    }

    return lanes;
  }

  @SuppressWarnings("unchecked")
  private static ArrayDeque<Long>[] stamps() {
    ArrayDeque<Long>[] stamps = (ArrayDeque<Long>[]) new ArrayDeque[3];

    for (var i = 0; i < stamps.length; i++) {
      stamps[i] = new ArrayDeque<>();
    }

    return stamps;
  }

  /**
   * Posts a DOM-manipulation task, the default source.
   */
  public void post(Runnable task) {
    enqueue(TaskSource.DOM_MANIPULATION.lane, task);
  }

  /**
   * Posts a task born of the user, from the input source.
   */
  public void postInput(Runnable task) {
    enqueue(TaskSource.INPUT.lane, task);
  }

  /**
   * Posts from an explicit task source.
   */
  public void post(TaskSource source, Runnable task) {
    enqueue(source.lane, task);
  }

  /**
   * Runs the task from the given source after a delay, without holding a
   * thread while it waits. While the page is hidden, the wake-up is
   * rounded up to a whole second.
   */
  public WakeTimer.Handle postAfter(long delayNanos, TaskSource source, Runnable task) {
    check("PageActor.postAfter");

    var timer = executor.timer();
    // Negative delays count as zero, so the handle's wanted time is never before the timer's now.
    var handle = new WakeTimer.Handle(timer, this, source, task, timer.now() + Math.max(0, delayNanos));

    // The set is allocated on first use; the check above confines its use to the page's own agent.
    if (timers == null) {
      timers = new HashSet<>();
    }

    timers.add(handle);

    // The handle keeps the exact wanted time and only the scheduled wake-up is rounded, so
    // shown(true) can move it back.
    timer.schedule(handle, hidden ? WakeTimer.alignUp(handle.wanted, WakeTimer.SECOND) : handle.wanted);

    return handle;
  }

  /**
   * Timer bookkeeping changes only on the page: a call from another thread is reposted as a
   * DOM-manipulation task that removes the handle later.
   */
  void forget(WakeTimer.Handle handle) {
    if (isCurrent()) {
      if (timers != null) {
        timers.remove(handle);
      }
    } else {
      post(() -> forget(handle));
    }
  }

  /**
   * How many timers this page owns.
   */
  public int timers() {
    check("PageActor.timers");

    return timers == null ? 0 : timers.size();
  }

  /**
   * Lifetime count of tasks posted.
   */
  public synchronized long posted() {
    // enqueue bumps posted inside its lock from any thread, so reading it takes the same monitor.
    return posted;
  }

  /**
   * Whether the page is shown.
   */
  public boolean shown() {
    return !hidden;
  }

  /**
   * Shows or hides the page, from one of the page's own tasks.
   *
   * <p>Timer wake-ups move back to their wanted time when shown, and out
   * to the next whole second when hidden. When shown with tasks waiting
   * in lane 1, the page is scheduled again.
   *
   * @param show Whether the page is shown.
   */
  public void shown(boolean show) {
    check("PageActor.shown");

    // When hidden differs from show, the page is already in the requested state (for example shown
    // and asked to show, false != true), so nothing moves.
    if (hidden != show) {
      return;
    }

    boolean frameWaits;

    synchronized (this) {
      hidden = !show;
      // Lane 1 tasks queued while hidden may have been left behind by a drain that cleared
      // scheduled, so they need the explicit reschedule below.
      frameWaits = show && !lanes[1].isEmpty();
    }

    if (timers != null) {
      for (var h : timers) {
        var target = show ? h.wanted : WakeTimer.alignUp(h.wanted, WakeTimer.SECOND);
        h.timer.move(h, target);
      }
    }

    if (frameWaits) {
      synchronized (this) {
        // If enqueue already handed the page over, a second handoff would put it in the ready
        // queue twice.
        if (scheduled) {
          return;
        }

        scheduled = true;
      }

      // Called outside the monitor because an inline executor drains the page right here on this
      // thread.
      executor.schedule(this);
    }
  }

  /**
   * Three posts before the first drain produce one executor.schedule call, since only the first
   * sees scheduled clear.
   */
  private void enqueue(int lane, Runnable task) {
    boolean schedule;

    synchronized (this) {
      lanes[lane].add(task);
      stamps[lane].add(executor.stamp());
      posted++;
      schedule = !scheduled;
      scheduled = true;
    }

    if (schedule) {
      // Outside the monitor: inline scheduling runs drain here, and threaded scheduling takes the
      // executor's lock.
      executor.schedule(this);
    }
  }

  /**
   * Drains up to {@code limit} tasks, returning true when this page
   * still has runnable tasks afterwards.
   */
  boolean drain(int limit) {
    var outer = CURRENT.get();
    // Marks this page as current for check and isCurrent while its tasks run, keeping whichever
    // page was current before.
    CURRENT.set(this);

    try {
      for (var i = 0; i < limit; i++) {
        // After the first task, yield when another ready page has older work.

        if (i > 0 && executor.olderWaiting(this)) {
          return true;
        }

        Runnable task;

        synchronized (this) {
          task = next();

          if (task == null) {
            // Cleared in the same critical section that saw the lanes empty, so a concurrent
            // enqueue either lands before and is taken, or sees scheduled false and schedules
            // again.
            scheduled = false;

            return false;
          }
        }

        try {
          // The task runs without the monitor held so it can post to this page or to others.
          task.run();
        } catch (Throwable err) {
          // A failing task is reported and the loop moves on to the next one.
          report(err);
        }
      }
    } finally {
      CURRENT.set(outer);
    }

    // The limit was reached; report whether runnable work remains.

    synchronized (this) {
      // With a limit of 16, a page that ran 16 tasks and has a 17th queued returns true and stays
      // scheduled; with only lane 1 work left while hidden it returns false.
      if (!runnable()) {
        scheduled = false;

        return false;
      }

      return true;
    }
  }

  /**
   * True when this page's oldest runnable task ranks before the other
   * page's.
   */
  synchronized boolean runsBefore(PageActor other) {
    // Holds this page's monitor and then the other's, so both heads are read consistently.
    var mine = head();

    synchronized (other) {
      return mine < other.head();
    }
  }

  /**
   * The rank of the oldest runnable task: its lane in the top bits, then
   * its enqueue stamp. Long.MAX_VALUE for a page with nothing runnable.
   */
  private long head() {
    for (var lane = 0; lane < lanes.length; lane++) {
      if (hidden && lane == 1) {
        continue;
      }

      var stamp = stamps[lane].peek();

      if (stamp != null) {
        // The lane dominates while stamps stay below 2^56: lane 0 with stamp 500 ranks before lane
        // 2 with stamp 3, whose rank is (2 << 56) | 3.
        return ((long) lane << 56) | stamp;
      }
    }

    return Long.MAX_VALUE;
  }

  /**
   * Next task, lowest lane first, skipping lane 1 while hidden.
   */
  private Runnable next() {
    for (var lane = 0; lane < lanes.length; lane++) {
      if (hidden && lane == 1) {
        continue;
      }

      var task = lanes[lane].poll();

      if (task != null) {
        stamps[lane].poll();

        return task;
      }
    }

    return null;
  }

  private boolean runnable() {
    for (var lane = 0; lane < lanes.length; lane++) {
      if (hidden && lane == 1) {
        continue;
      }

      if (!lanes[lane].isEmpty()) {
        return true;
      }
    }

    return false;
  }

  private void report(Throwable err) {
    try {
      errors.accept(err);
    } catch (Throwable failure) {
      // The handler must never take the executor thread down.

      if (failure != err) {
        failure.addSuppressed(err);
      }
      System.getLogger("ArmaWeave")
              .log(System.Logger.Level.ERROR, "The error handler of page '" + name + "' failed", failure);
    }
  }

  /**
   * Runs the task synchronously on the calling thread as this page.
   *
   * @param task What to run.
   */
  public void runHere(Runnable task) {
    // Unlike drain, nothing is queued or counted; the task runs with this page as current, so
    // check passes inside it.
    var outer = CURRENT.get();
    CURRENT.set(this);

    try {
      task.run();
    } finally {
      CURRENT.set(outer);
    }
  }

  /**
   * True when this exact page is running a task.
   */
  public boolean isCurrent() {
    return CURRENT.get() == this;
  }

  /**
   * Makes this page join the other page's agent, when both run on the
   * same executor. Only this page changes its agent.
   */
  public void joinAgent(PageActor other) {
    if (other.executor == executor) {
      // Agents are compared by identity; joining copies the other page's current agent, so a later
      // join by the other page does not carry this one along.
      agent = other.agent;
    }
  }

  /**
   * True when both pages belong to the same agent.
   */
  public boolean sameAgent(PageActor other) {
    return agent == other.agent;
  }

  /**
   * Reports a violation when neither this page nor a page of its agent
   * is running.
   */
  public void check(String site) {
    // Passes when this page is running, or any page with the same agent object; otherwise
    // Strict.violation gets the site and either the bare thread name or the running page's name.
    if (CURRENT.get() != this) {
      var running = CURRENT.get();

      // A page of the same agent may touch this one.

      if (running == null || running.agent != agent) {
        Strict.violation(site,
                "page '" + name + "' was touched from "
                        + (running == null ? "thread " + Thread.currentThread().getName()
                                : ("page '" + running.name + "'"))
                        + ", not its own actor");
      }
    }
  }

  /**
   * True when running on a page of the same agent.
   */
  public boolean runningHere() {
    var running = CURRENT.get();

    return running != null && running.agent == agent;
  }

  /**
   * The page whose task is running on this thread, if any.
   */
  public static PageActor current() {
    return CURRENT.get();
  }
}
