/*
 * Collects playback readings from any thread into synchronized per-second rings of SECONDS slots,
 * indexed by the wall second modulo SECONDS. Every recorder and snapshot() first calls slot(),
 * which rolls the current second forward from the nanos supplier and clears each slot passed since
 * the last call, so an old slot is never read as fresh. snapshot() reads only finished seconds:
 * totals over the ring, averages and extremes from the second just ended, and hand-over samples
 * kept in two swapped buffers. Stops, skipped attempts and the provider list are not windowed.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.ProviderAttempt;

import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Picture health, measured by the mod itself: frame time, delivery (shown, missed,
 * caught up), decode, copy and hand-over cost, reopens, stops and the provider.
 * Values are kept per second over the last {@value #SECONDS} seconds; the shown,
 * missed and provider series feed the sparkline, the last finished second the
 * overlay's readings.
 */
public final class DecodeMetrics {
    public static final int SECONDS = 120;

    /** A frozen reading of the finished seconds; everything the overlay draws rides in it. */
    public record Snapshot(int shown, double frameMs, long missed, long caughtUp, double longestHoldMs, double readyAheadMs, double decodeMs, double copyMs, double handMs, double handWorstMs, long reopened, long stops, String provider, List<ProviderAttempt> skipped, int[] shownPerSecond, int[] missedPerSecond, int[] providerPerSecond, String[] providers) {
        /** The film's frame rate from its frame interval; NaN until timed. */
        public double filmRate() { return frameMs > 0 ? 1000d / frameMs : Double.NaN; }
    }

    /**
     * Time source in nanoseconds that slot() floors to whole seconds; if it steps backward, the
     * later second is kept and nothing is cleared.
     */
    private final LongSupplier nanos;

    // ── What is true about playback, whoever shows the picture ──
    private final int[] shown = new int[SECONDS];
    private final int[] missed = new int[SECONDS];
    private final int[] caughtUp = new int[SECONDS];
    /** The worst stretch behind the sound this second. */
    private final double[] longestHold = new double[SECONDS];
    /** The smallest lead ahead of the sound this second. */
    private final double[] readyAhead = new double[SECONDS];
    /** Last frame interval reported this second (NaN: none). */
    private final double[] frameMs = new double[SECONDS];

    // ── What the provider's readings say about the load ────────────
    private final long[] decodeNanos = new long[SECONDS];
    private final int[] decodes = new int[SECONDS];
    private final int[] reopened = new int[SECONDS];
    private final long[] copyNanos = new long[SECONDS];
    private final int[] copies = new int[SECONDS];
    /**
     * Hand-over times of the running second and of the one just ended; slot() swaps the arrays
     * instead of copying, and one second keeps at most 256 samples.
     */
    private long[] handNow = new long[256], handLast = new long[256];
    private int handNowCount, handLastCount;
    private final int[] providerAt = new int[SECONDS];

    /**
     * Up to 8 distinct provider ids in first-seen order; providerAt and provider hold indexes into
     * it.
     */
    private final String[] providers = new String[8];
    private int providerCount;
    private int provider = -1;
    /**
     * Long.MIN_VALUE marks that slot() has not run yet; afterwards this is the newest second seen.
     */
    private long second = Long.MIN_VALUE;
    /**
     * A lifetime count that the ring never clears.
     */
    private long stops;
    private List<ProviderAttempt> skipped = List.of();

    /**
     * NaN marks a slot with no reading, which the max and min updates in shown() and ready()
     * replace on the first sample.
     */
    public DecodeMetrics(LongSupplier nanos) {
        this.nanos = nanos;
        Arrays.fill(providerAt, -1);
        Arrays.fill(longestHold, Double.NaN);
        Arrays.fill(readyAhead, Double.NaN);
        Arrays.fill(frameMs, Double.NaN);
    }

    /** A picture shown: how far behind the sound it painted, and how long a film frame runs. */
    public synchronized void shown(double holdMs, double filmFrameMs) {
        final int i = slot();
        shown[i]++;
        // The negated comparison is also true while the slot holds NaN, so the first hold of a
        // second always lands and later ones can only raise it.
        if (!Double.isNaN(holdMs) && !(holdMs <= longestHold[i])) longestHold[i] = holdMs;
        if (!Double.isNaN(filmFrameMs)) frameMs[i] = filmFrameMs;
    }

    /**
     * Negative counts are clamped to zero before adding.
     */
    public synchronized void missed(long n) { missed[slot()] += (int) Math.max(0, n); }

    public synchronized void caughtUp(long n) { caughtUp[slot()] += (int) Math.max(0, n); }

    /** A position reading: how far ahead of the sound the decoder holds pictures. */
    public synchronized void ready(double aheadMs) {
        final int i = slot();
        // Keeps the smallest lead of the second; the negation lets the first reading replace the
        // NaN placeholder.
        if (!(aheadMs >= readyAhead[i])) readyAhead[i] = aheadMs;
    }

    /** What decoding one frame cost. */
    public synchronized void decoded(long nanos) {
        // A negative cost is dropped entirely, not counted as a zero-cost decode.
        if (nanos < 0) return;
        final int i = slot();
        decodeNanos[i] += nanos;
        decodes[i]++;
    }

    /** Times the source was reopened. */
    public synchronized void reopened(long n) { reopened[slot()] += (int) Math.max(0, n); }

    /** What the provider chain passed over before settling on the current provider. */
    public synchronized void skipped(List<ProviderAttempt> why) { skipped = why == null ? List.of() : List.copyOf(why); }

    /** The cost of one upload copy. */
    public synchronized void copied(long nanos) {
        // Unlike decoded(), a negative cost is clamped to zero and still counted as a copy,
        // lowering the average.
        final int i = slot();
        copyNanos[i] += Math.max(0, nanos);
        copies[i]++;
    }

    /** The time one picture took to be handed over. */
    public synchronized void handed(long nanos) {
        // Runs only to roll the second, so the sample lands in the running second's buffer; past
        // 256 in one second further samples are dropped.
        slot();
        if (handNowCount < handNow.length) handNow[handNowCount++] = Math.max(0, nanos);
    }

    public synchronized void stopped() {
        slot();
        stops++;
    }

    /** The provider standing for the playback running this moment. */
    public synchronized void provider(String id) {
        if (id == null) return;
        for (int k = 0; k < providerCount; k++) if (providers[k].equals(id)) {
            provider = k;
            providerAt[slot()] = k;
            return;
        }
        if (providerCount == providers.length) return;
        providers[providerCount] = id;
        provider = providerCount++;
        providerAt[slot()] = provider;
    }

    /** The readings, frozen the instant this runs. */
    public synchronized Snapshot snapshot() {
        // Rolls first so seconds with no events since the last call read as cleared.
        slot();
        final long now = second;
        final int[] shownAt = new int[SECONDS - 1], missedAt = new int[SECONDS - 1], who = new int[SECONDS - 1];
        long missedAll = 0;
        long caughtUpAll = 0;
        long reopenedAll = 0;
        double film = Double.NaN;
        // Walks from oldest to newest, so output index 0 is SECONDS - 1 seconds ago and index 118
        // is the second just ended.
        for (int age = SECONDS - 1; age >= 1; age--) {
            final int i = index(now - age);
            final int out = SECONDS - 1 - age;
            shownAt[out] = shown[i];
            missedAt[out] = missed[i];
            who[out] = providerAt[i];
            missedAll += missed[i];
            caughtUpAll += caughtUp[i];
            reopenedAll += reopened[i];
            // The newest timed second's frame interval wins
            if (!Double.isNaN(frameMs[i])) film = frameMs[i];
        }
        final int last = index(now - 1);
        // Averages over the last finished second: the running one is still in flight
        final double copy = copies[last] == 0 ? Double.NaN : copyNanos[last] / 1e6 / copies[last];
        // Mean in milliseconds, NaN with no decodes: 6,000,000ns over 3 decodes gives 2.0.
        final double decode = decodes[last] == 0 ? Double.NaN : decodeNanos[last] / 1e6 / decodes[last];
        // The hand's median, not its worst: one scheduling hitch among a few
        // quick samples is noise the overlay should not swing on
        long[] hand = Arrays.copyOf(handLast, handLastCount);
        java.util.Arrays.sort(hand);
        // With sorted samples 1, 2, 3 and 9 ms this picks index 2, giving 3 ms: on even counts the
        // upper middle.
        final double handMs = hand.length == 0 ? Double.NaN : hand[hand.length / 2] / 1e6;
        // ...while the worst one is reported as well, since a single slow
        // hand-over still matters in a report
        final double handWorstMs = hand.length == 0 ? Double.NaN : hand[hand.length - 1] / 1e6;
        // The provider name is null until one is set, and providers is copied so the snapshot
        // holds only the names recorded so far.
        return new Snapshot(shown[last], film, missedAll, caughtUpAll, longestHold[last], readyAhead[last], decode, copy, handMs, handWorstMs, reopenedAll, stops, provider < 0 ? null : providers[provider], skipped, shownAt, missedAt, who, Arrays.copyOf(providers, providerCount));
    }

    /** The current second's slot, with every second passed since the last call cleared. */
    private int slot() {
        final long now = Math.floorDiv(nanos.getAsLong(), 1_000_000_000L);
        if (second == Long.MIN_VALUE) second = now - SECONDS; // first call clears every slot
        // Capped at SECONDS, so a 500-second silence clears all 120 slots once instead of looping
        // 500 times.
        final long gap = Math.min(SECONDS, now - second);
        if (gap > 0) {
            // The hand readings are per second: those of the second just ended
            // become the reported ones; after a longer gap there are none.
            final long[] last = handLast;
            handLast = handNow;
            handNow = last;
            // Events in seconds 10 then 11 report second 10's samples; events in 10 then 13 report
            // none.
            handLastCount = gap == 1 ? handNowCount : 0;
            handNowCount = 0;
        }
        for (long s = 1; s <= gap; s++) {
            final int i = index(second + s);
            shown[i] = 0;
            missed[i] = 0;
            caughtUp[i] = 0;
            longestHold[i] = Double.NaN;
            readyAhead[i] = Double.NaN;
            frameMs[i] = Double.NaN; // each timed frame redeclares its own interval
            decodeNanos[i] = 0;
            decodes[i] = 0;
            reopened[i] = 0;
            copyNanos[i] = 0;
            copies[i] = 0;
            // The current second carries on under the standing provider;
            // the seconds skipped over have none
            providerAt[i] = i == index(now) ? provider : -1;
        }
        // The second never moves backward, so a reading from an earlier second lands in the newest
        // slot.
        if (now > second) second = now;
        return index(second);
    }

    private static int index(long second) {
        // floorMod keeps the index within 0 to SECONDS - 1 even for negative seconds, such as the
        // first call's now - SECONDS.
        return Math.floorMod(second, SECONDS);
    }
}
