/*
 * Paces a background reader against playback: await blocks the reading thread until the indexed
 * position is no more than thirty seconds past the later of the clock and the wanted position.
 * want, pace, wake and took wake it. The changes counter is read before each check and compared
 * under the lock before waiting, so a change made between the check and the wait is not missed.
 */
package dev.calbevel.armaweave.media.container;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class ReadAhead {
   public static final long AHEAD_NANOS = 30000000000L;
   static final long MEMORY_LIMIT = 169869312L;
   static final long CAPACITY_NANOS = 2000000000L;
   static final long MIN_WAIT_MS = 50L;
   private final LongSupplier clock;
   private volatile long wanted;
   private volatile int changes;
   private boolean paused;

   public ReadAhead(LongSupplier clock) {
      this.clock = clock == null ? () -> {
         return 0L;
      } : clock;
   }

   public long clockNanos() {
      return this.clock.getAsLong();
   }

   public long wanted() {
      return this.wanted;
   }

   public synchronized void want(long nanos) {
      this.wanted = nanos;
      ++this.changes;
      this.notifyAll();
   }

   public synchronized void pace(boolean playing) {
      this.paused = !playing;
      ++this.changes;
      this.notifyAll();
   }

   public synchronized void wake() {
      ++this.changes;
      this.notifyAll();
   }

   public boolean await(LongSupplier indexed, LongSupplier held, BooleanSupplier room, BooleanSupplier stop) {
      int seen;
      boolean full;
      long lead;
      do {
         seen = this.changes;
         if (stop.getAsBoolean()) {
            return false;
         }

         full = held.getAsLong() > MEMORY_LIMIT;
         // Example: indexed 40 s, clock 5 s and wanted 0 give a lead of 5 s, so waitFor sleeps up
         // to 5000 ms unless woken.
         lead = indexed.getAsLong() - AHEAD_NANOS - Math.max(this.clock.getAsLong(), this.wanted);
         if (lead <= 0L && !full) {
            return true;
         }

         // When room reports true the reader proceeds even with a positive lead, but gets false if
         // held memory is over the limit.
         if (room.getAsBoolean()) {
            return !full;
         }
      } while(this.waitFor(seen, full ? 0L : lead));

      return false;
   }

   public void took(MediaTrack t) {
      if (t.hasRoom()) {
         this.wake();
      }

   }

   private synchronized boolean waitFor(int seen, long leadNanos) {
      if (this.changes != seen) {
         return true;
      } else {
         try {
            if (this.paused) {
               // While paused there is no timeout; only want, pace, wake or took ends the wait.
               this.wait();
            } else {
               // The floor is 50 ms; a full buffer passes a lead of zero and so polls every 50 ms.
               this.wait(Math.max(MIN_WAIT_MS, leadNanos / 1000000L));
            }

            return true;
         } catch (InterruptedException e) {
            // The interrupt flag is restored and await then returns false.
            Thread.currentThread().interrupt();
            return false;
         }
      }
   }
}
