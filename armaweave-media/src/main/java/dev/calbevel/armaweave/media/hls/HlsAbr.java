/*
 * Keeps a bandwidth estimate from fetch samples and turns it into an index on a rendition ladder.
 * sample is fed after each fetch, and next or first read the result. Both scan upward and keep the
 * last index that fits, so index 0 is the fallback when nothing fits.
 */
package dev.calbevel.armaweave.media.hls;

import java.util.List;

/**
 * Picks the rendition from measured throughput: bytes over the time taken to pull them, kept as two exponentially weighted averages
 * with different half-lives, of which the lower is trusted.
 */
final class HlsAbr {

  /** Share of the estimate a higher rendition must fit in to be stepped up to. */
  static final double UP = 0.7;
  /** Share of the estimate the current or a lower rendition must fit in to be kept. */
  static final double DOWN = 0.95;

  private static final double FAST_HALF_LIFE = 3.0;
  private static final double SLOW_HALF_LIFE = 9.0;

  private final long initial;
  private double fast;
  private double slow;
  private double weight;

  HlsAbr(long initialEstimate) { initial = initialEstimate; }

  /** One fetch: its size, how long it took, and how many seconds of media it held (weighted as at least 0.1). */
  void sample(long bytes, long nanos, double mediaSeconds) {
    if (nanos <= 0 || bytes <= 0)
      return;
    // Bits per second: 1,000,000 bytes over 2e9 ns gives 4e6.
    double bps = bytes * 8e9 / nanos;
    double w = Math.max(mediaSeconds, 0.1);

    // Old weight halves per half-life of media seconds: a 6-second piece gives a fast alpha of
    // 0.25 and a slow alpha of about 0.63.
    double fastAlpha = Math.pow(0.5, w / FAST_HALF_LIFE);
    double slowAlpha = Math.pow(0.5, w / SLOW_HALF_LIFE);
    fast = fastAlpha * fast + (1.0 - fastAlpha) * bps;
    slow = slowAlpha * slow + (1.0 - slowAlpha) * bps;
    weight += w;
  }

  double estimate() {
    if (weight <= 0)
      return initial;
    // Both averages start at zero, so dividing by one minus the total decay removes the pull
    // toward zero. After one 6-second sample, f is exactly that sample's rate (0.75 bps / 0.75).
    double f = fast / (1.0 - Math.pow(0.5, weight / FAST_HALF_LIFE));
    double s = slow / (1.0 - Math.pow(0.5, weight / SLOW_HALF_LIFE));
    return Math.min(f, s);
  }

  /**
   * The rendition the next piece is fetched at: the highest one up to {@code cap} that fits the estimate, with less room asked of
   * renditions above the current one.
   */
  int next(List<HlsVariant> ladder, int current, int cap) {
    double est = estimate();
    int best = 0;
    for (int i = 0; i <= cap && i < ladder.size(); i++) {
      // A 3 Mbit/s rung above the current one needs an estimate of about 4.3 Mbit/s (3 / 0.7),
      // while at or below the current one 3.16 Mbit/s suffices (3 / 0.95).
      double factor = i > current ? UP : DOWN;
      if (ladder.get(i).bandwidth() <= est * factor)
        best = i;
    }
    return best;
  }

  /** The rendition to start on: the highest one up to the cap that fits the initial estimate. */
  int first(List<HlsVariant> ladder, int cap) {
    int best = 0;
    for (int i = 0; i <= cap && i < ladder.size(); i++)
      if (ladder.get(i).bandwidth() <= initial * UP)
        best = i;
    return best;
  }
}
