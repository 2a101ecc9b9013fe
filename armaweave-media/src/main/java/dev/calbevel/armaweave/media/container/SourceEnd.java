/*
 * Finds where readable data ends: if the byte before claimed reads, returns the larger of from and
 * claimed, else binary-searches for the first unreadable offset. Example: from 0, claimed 100,
 * bytes 0 to 59 readable gives 60.
 */
package dev.calbevel.armaweave.media.container;

final class SourceEnd {
   private SourceEnd() {
   }

   static long seen(ByteSource source, long from, long claimed) {
      if (claimed > from && source.read(claimed - 1L, 1).length != 1) {
         // Binary search for the first offset that cannot be read.
         long lo = from;
         long hi = claimed - 1L;

         while(lo < hi) {
            long mid = lo + (hi - lo) / 2L;
            if (source.read(mid, 1).length == 1) {
               lo = mid + 1L;
               continue;
            }

            hi = mid;
         }

         return lo;
      } else {
         return Math.max(from, claimed);
      }
   }
}
