/*
 * Sniffs the first bytes of a source to choose a demuxer for MP4, WebM or Matroska, Ogg, WAVE or
 * MPEG-TS, or else the caller's ContainerReader. Runtime exceptions from parsing become
 * Demuxer.damaged errors. A null clock means no indexing: the built-in demuxers then get a clock
 * that always returns zero and an index flag of false, while the fallback reader gets the clock as
 * passed. read opens without a clock only to collect container, duration and tracks, then closes
 * the demuxer.
 */
package dev.calbevel.armaweave.media.container;

import java.io.IOException;
import java.util.function.LongSupplier;

public final class Probe {
   private Probe() {
   }

   public static MediaInfo read(ByteSource file) throws IOException {
      return read(file, ContainerReader.NONE);
   }

   public static MediaInfo read(ByteSource file, ContainerReader others) throws IOException {
      try {
         // Passing null as the clock opens every demuxer with indexing off.
         try (Demuxer d = open(BufferedSource.of(file), null, others)) {
            return MediaInfo.of(d.container(), d.durationNanos(), d.tracks());
         }
      } catch (RuntimeException e) {
         throw Demuxer.damaged(e);
      }
   }

   public static Demuxer open(ByteSource source, LongSupplier clock, ContainerReader others) throws IOException {
      try {
         return choose(source, clock, others);
      } catch (RuntimeException e) {
         throw Demuxer.damaged(e);
      }
   }

   private static Demuxer choose(ByteSource source, LongSupplier clock, ContainerReader others) throws IOException {
      boolean index = clock != null;
      LongSupplier c = index ? clock : () -> {
         return 0L;
      };
      // Twelve bytes are all the MP4, WebM, Ogg and WAVE checks are given; MPEG-TS detection reads
      // a longer prefix below.
      byte[] head = source.read(0L, 12);
      if (Mp4Demuxer.looksLikeMp4(head)) {
         return Mp4Demuxer.open(source, c, index);
      } else if (WebmDemuxer.looksLikeWebm(head)) {
         return WebmDemuxer.open(source, c, index);
      } else if (OggDemuxer.looksLikeOgg(head)) {
         return ogg(source, c, index, others);
      } else {
         // A null from WavDemuxer.open falls through to the MPEG-TS and fallback checks.
         WavDemuxer wav = WavDemuxer.looksLikeWav(head) ? WavDemuxer.open(source) : null;
         if (wav != null) {
            return wav;
         } else if (!TsDemuxer.looksLikeTs(source.read(0L, TsDemuxer.PROBE_BYTES))) {
            if (others == ContainerReader.NONE) {
               throw new IOException("not an MP4, WebM, Matroska, Ogg, WAVE or MPEG-TS file");
            } else {
               return others.open(source, clock);
            }
         } else {
            // Strict TS first, then the other readers, then lenient TS.
            try {
               return TsDemuxer.open(source, index ? clock : null, index, true);
            } catch (IOException strict) {
               try {
                  return others.open(source, clock);
               } catch (IOException none) {
                  // The strict and fallback failures are discarded, so only an exception from this
                  // lenient attempt reaches the caller.
                  return TsDemuxer.open(source, index ? clock : null, index, false);
               }
            }
         }
      }
   }

   private static Demuxer ogg(ByteSource source, LongSupplier clock, boolean index, ContainerReader others) throws IOException {
      OggDemuxer d;
      try {
         // The Ogg demuxer is always opened without indexing; begin is called only once it has
         // been chosen over the fallback reader.
         d = OggDemuxer.open(source, clock, false);
      } catch (IOException none) {
         if (others == ContainerReader.NONE) {
            throw none;
         } else {
            return others.open(source, index ? clock : null);
         }
      }

      // When the Ogg file has streams this demuxer cannot read, the fallback reader is tried
      // first; if it throws, the Ogg demuxer is kept.
      if (d.hasUnreadStreams() && others != ContainerReader.NONE) {
         try {
            Demuxer o = others.open(source, index ? clock : null);
            d.close();
            return o;
         } catch (IOException e) {
         }
      }

      if (index) {
         try {
            d.begin();
         } catch (RuntimeException e) {
            try {
               d.close();
            } catch (Exception s) {
               e.addSuppressed(s);
            }
            throw e;
         }
      }

      return d;
   }

   public static MediaInfo read(byte[] file) throws IOException {
      return read(new ByteSource.Memory(file));
   }
}
