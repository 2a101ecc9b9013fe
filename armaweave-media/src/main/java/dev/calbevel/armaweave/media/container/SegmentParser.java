/*
 * Turns byte chunks of a fragmented MP4 or a WebM or Matroska stream, fed in order through append,
 * into track lists and timed samples. Each parser keeps unconsumed bytes in a Buffer, walks only
 * complete boxes or elements, and leaves a trailing incomplete one buffered for the next append,
 * so chunks may split anywhere. Track definitions outlive reset, which drops only buffered bytes
 * and timing state. Runtime exceptions while parsing surface from append as Demuxer.damaged
 * errors.
 */
package dev.calbevel.armaweave.media.container;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SegmentParser {
   public static SegmentParser mp4() {
      return new Mp4Segments();
   }

   public static SegmentParser webm() {
      return new WebmSegments();
   }

   /**
    * Returns null for any type without an MP4 or WebM/Matroska prefix; anything after the prefix
    * is ignored. Example: " Video/MP4; codecs=avc1" lowercases and strips to "video/mp4;
    * codecs=avc1" and gets the MP4 parser.
    */
   public static SegmentParser forType(String mime) {
      String m = mime.toLowerCase(Locale.ROOT).strip();
      if (!m.startsWith("video/mp4") && !m.startsWith("audio/mp4")) {
         return !m.startsWith("video/webm") && !m.startsWith("audio/webm") && !m.startsWith("video/x-matroska") ? null : webm();
      } else {
         return mp4();
      }
   }

   public final SegmentParser.Result append(byte[] data) throws IOException {
      try {
         return this.parse(data);
      } catch (RuntimeException e) {
         throw Demuxer.damaged(e);
      }
   }

   abstract SegmentParser.Result parse(byte[] data) throws IOException;

   public abstract List<MediaTrack> tracks();

   public abstract void reset();

   /**
    * dtsUnits plus ctsUnits is the presentation time handed to toNanos; WebM samples carry
    * nanosecond values here with ctsUnits zero.
    */
   public static record Sample(MediaTrack track, long dtsUnits, int ctsUnits, long durationUnits, boolean key, byte[] data) {
      public long ptsNanos() {
         return this.track.toNanos(this.dtsUnits + this.ctsUnits);
      }
   }

   /**
    * tracks is null unless this append parsed a new track definition.
    */
   public static record Result(List<MediaTrack> tracks, List<Sample> samples) {
   }

   /**
    * Holds live bytes in in from start to end; add may replace the array, so callers read in again
    * after each add.
    */
   static final class Buffer {
      private static final int MAX_ARRAY = 2147483639;
      byte[] in = new byte[0];
      int start;
      int end;

      void add(byte[] data) {
         if (data.length > this.in.length - this.end) {
            int live = this.end - this.start;
            long need = (long)live + data.length;
            if (need > MAX_ARRAY) {
               throw new IllegalStateException("more than an array holds is buffered");
            }

            // Compacting in place needs the live bytes to fit and to lie wholly after their
            // destination. Example: length 100, start 60, end 90, adding 30 leaves only 10 free;
            // live is 30, need 60, start 60 is at least 30, so the live bytes move to the front
            // and the data lands at 30.
            boolean compact = need <= this.in.length && this.start >= live;
            // Growth at least doubles, capped at MAX_ARRAY; the first add to the empty array sizes
            // it to exactly the data.
            byte[] to = compact ? this.in : new byte[(int)Math.min(MAX_ARRAY, Math.max(need, 2L * this.in.length))];
            System.arraycopy(this.in, this.start, to, 0, live);
            this.in = to;
            this.start = 0;
            this.end = live;
         }

         System.arraycopy(data, 0, this.in, this.end, data.length);
         this.end += data.length;
      }

      /**
       * pos is an absolute index into in; once everything is consumed both ends return to zero so
       * the next add starts at the front without copying.
       */
      void consumed(int pos) {
         this.start = pos;
         if (this.start == this.end) {
            this.end = 0;
            this.start = 0;
         }

      }

      void clear() {
         this.end = 0;
         this.start = 0;
      }
   }

   private static final class WebmSegments extends SegmentParser {
      private final SegmentParser.Buffer buf = new SegmentParser.Buffer();
      private byte[] in = new byte[0];
      private List<MediaTrack> tracks = List.of();
      private final Map<Long, MediaTrack> byNumber = new HashMap<>();
      /**
       * One million nanoseconds per unit holds until an element handed to Matroska.info supplies
       * another scale.
       */
      private long scaleNanos = 1000000L;
      private long clusterUnits;

      public List<MediaTrack> tracks() {
         return this.tracks;
      }

      /**
       * Tracks, byNumber and scaleNanos are kept, so samples after a reset still map to previously
       * parsed tracks.
       */
      public void reset() {
         this.buf.clear();
         this.clusterUnits = 0L;
      }

      /**
       * The reader sees the whole buffer array, so element positions passed to it are absolute
       * offsets into in.
       */
      private EbmlReader reader() {
         return new EbmlReader(new ByteSource.Memory(this.in));
      }

      SegmentParser.Result parse(byte[] data) throws IOException {
         this.buf.add(data);
         this.in = this.buf.in;
         int limit = this.buf.end;
         List<SegmentParser.Sample> samples = new ArrayList<>();
         List<MediaTrack> got = null;
         int pos = this.buf.start;

         while(true) {
            Ebml.Head h = Ebml.head(this.in, pos, limit);
            // A null head ends the walk, leaving the bytes from pos buffered.
            if (h == null) {
               break;
            }

            int body = pos + h.headerLen();
            // Segment and Cluster are entered rather than skipped.
            if (h.id() == 408125543L || h.id() == 524531317L) {
               // Entering steps over the header only, so these may be unsized and their children
               // are read on later iterations; a new cluster zeroes the timecode until its own
               // timecode element arrives.
               if (h.id() == 524531317L) {
                  this.clusterUnits = 0L;
               }

               pos = body;
               continue;
            }

            // Any other element needs a known size, because its end is used to skip or bound it.
            if (h.size() < 0L) {
               throw new IOException("unsized element " + Long.toHexString(h.id()));
            }

            // An element not yet fully buffered ends this call and is reparsed from its header on
            // the next append.
            if (h.size() > limit - body) {
               break;
            }

            int end = body + (int)h.size();
            if (h.id() == 357149030L) {
               this.scaleNanos = Matroska.info(this.reader(), new EbmlReader.Element(h.id(), h.size(), pos, h.headerLen())).scaleNanos();
            } else if (h.id() == 374648427L) {
               // byNumber is rebuilt from the new list, so blocks for track numbers missing from
               // the latest definition are dropped in block.
               this.tracks = Matroska.trackEntries(this.reader(), new EbmlReader.Element(h.id(), h.size(), pos, h.headerLen()));
               this.byNumber.clear();

               for (MediaTrack t : this.tracks) {
                  this.byNumber.put((long)t.id, t);
               }

               got = this.tracks;
            } else if (h.id() == 231L) {
               this.clusterUnits = this.timecode(body, end);
            } else if (h.id() == 163L) {
               this.block(body, end, true, false, 0L, samples);
            } else if (h.id() == 160L) {
               this.group(body, end, samples);
            }

            pos = end;
         }

         this.buf.consumed(pos);
         return new SegmentParser.Result(got, samples);
      }

      private long timecode(int body, int end) throws IOException {
         long v = Ebml.uint(this.in, body, end - body, -1L);
         if (v < 0L) {
            throw new IOException("a cluster Timecode that is not a number");
         } else {
            return v;
         }
      }

      /**
       * The one-element arrays let the lambda record, from the group's children, the block's
       * position and length, whether a reference child appears, and the duration. A group with no
       * block child yields no sample; one with no reference child counts as a key frame.
       */
      private void group(int from, int to, List<SegmentParser.Sample> out) {
         int[] blockAt = new int[]{-1, 0};
         boolean[] ref = new boolean[1];
         long[] dur = new long[1];
         Matroska.children(this.in, from, to, (c) -> {
            if (c[0] == 161) {
               blockAt[0] = c[1];
               blockAt[1] = c[2];
            } else if (c[0] == 251) {
               ref[0] = true;
            } else if (c[0] == 155) {
               dur[0] = Ebml.uint(this.in, c[1], c[2], 0L);
            }

         });
         if (blockAt[0] >= 0) {
            this.block(blockAt[0], blockAt[0] + blockAt[1], false, !ref[0], dur[0], out);
         }
      }

      private void block(int from, int to, boolean simple, boolean groupKey, long blockDuration, List<SegmentParser.Sample> out) {
         // blk.offsets are relative to from, because the block is parsed from a copy starting
         // there.
         Matroska.Block blk = Matroska.block(Arrays.copyOfRange(this.in, from, to), to - from);
         if (blk != null) {
            MediaTrack t = this.byNumber.get(blk.track());
            if (t != null && t.playable()) {
               // Non-video frames are always key; simple blocks take the key bit from flag 128,
               // group blocks from the absence of a reference.
               boolean key = !t.isVideo() || (simple ? (blk.flags() & 128) != 0 : groupKey);
               // Example: cluster timecode 1000, relative time 20 and scale 1000000 give a first
               // frame at 1020000000 ns.
               long first = Nanos.multiply(Nanos.add(this.clusterUnits, blk.relative()), this.scaleNanos);
               long each = Matroska.frameNanos(t, blockDuration, this.scaleNanos, blk.offsets().length);

               for(int i = 0; i < blk.offsets().length; ++i) {
                  // Frames that MediaTrack.kept rejects are skipped but still advance i, so later
                  // frames of a laced block keep their times.
                  if (MediaTrack.kept(blk.sizes()[i])) {
                     int at = from + blk.offsets()[i];
                     byte[] frame = t.decode(Arrays.copyOfRange(this.in, at, at + blk.sizes()[i]));
                     long dts = Nanos.add(first, Nanos.multiply(i, each));
                     // Only a laced block's first frame can be a video key frame; later video
                     // frames are marked not key.
                     out.add(new SegmentParser.Sample(t, dts, 0, each, i == 0 ? key : !t.isVideo(), frame));
                  }
               }

            }
         }
      }
   }

   private static final class Mp4Segments extends SegmentParser {
      private final SegmentParser.Buffer buf = new SegmentParser.Buffer();
      /**
       * Null until a moov box arrives; mdat boxes before then yield no samples.
       */
      private Mp4Demuxer init;
      /**
       * Passed to Mp4Fragments.parse on every fragment; reset clears it but keeps init.
       */
      private final Map<Integer, Long> nextDts = new HashMap<>();

      public List<MediaTrack> tracks() {
         return this.init == null ? List.of() : this.init.tracks();
      }

      public void reset() {
         this.buf.clear();
         this.nextDts.clear();
      }

      SegmentParser.Result parse(byte[] data) throws IOException {
         this.buf.add(data);
         byte[] in = this.buf.in;
         int limit = this.buf.end;
         List<SegmentParser.Sample> samples = new ArrayList<>();
         List<MediaTrack> got = null;
         int pos = this.buf.start;
         int moofAt = -1;
         int moofEnd = -1;

         int end;
         for(; limit - pos >= 8; pos = end) {
            long size = Boxes.u32(in, pos);
            String type = Boxes.fourcc(in, pos + 4);
            int hdr = 8;
            // A 32-bit size of 1 means a 64-bit size follows the type, making the header 16 bytes,
            // all of which must be buffered.
            if (size == 1L) {
               if (limit - pos < 16) {
                  break;
               }

               size = Boxes.u64(in, pos + 8);
               hdr = 16;
            }

            // A size below the header length, including 0, is rejected as damaged.
            if (size < hdr) {
               throw new IOException("bad box " + type);
            }

            if (size > limit - pos) {
               break;
            }

            // Fits in an int because size is at most limit minus pos.
            end = (int)(pos + size);
            switch (type) {
               case "moov":
                  this.init = Mp4Demuxer.init(Arrays.copyOfRange(in, pos, end));
                  got = this.init.tracks();
                  break;
               case "moof":
                  moofAt = pos;
                  moofEnd = end;
                  break;
               case "mdat":
                  // An mdat pairs with the latest moof seen in this call; other boxes between them
                  // do not break the pair.
                  if (moofAt >= 0 && this.init != null) {
                     this.fragment(moofAt, moofEnd, end, samples);
                  }

                  moofAt = -1;
                  break;
               default:
                  break;
            }
         }

         // Keep an unmatched moof buffered until its mdat arrives.
         if (moofAt >= 0) {
            // Rewinding here also re-reads any boxes after the moof on the next append.
            pos = moofAt;
         }

         this.buf.consumed(pos);
         return new SegmentParser.Result(got, samples);
      }

      private void fragment(int moofAt, int moofEnd, int mdatEnd, List<SegmentParser.Sample> out) throws IOException {
         byte[] in = this.buf.in;
         // Each sample must lie within the buffer and end by the mdat's end, or the sink throws
         // and append reports the data as damaged; samples for unknown track ids are dropped.
         Mp4Fragments.Sink sink = (id, dts, cts, dur, flags, offset, size) -> {
            MediaTrack t = this.init.track(id);
            if (t != null) {
               if (size >= 0 && offset >= 0L && offset + size <= mdatEnd) {
                  if (!MediaTrack.kept(size)) {
                     return;
                  }

                  byte[] data = Arrays.copyOfRange(in, (int)offset, (int)offset + size);
                  // Video samples are key only when flag bit 65536 is clear; all others are key.
                  out.add(new SegmentParser.Sample(t, dts, cts, dur, !t.isVideo() || (flags & 65536) == 0, data));
               } else {
                  throw new IllegalStateException("sample outside the segment");
               }
            }
         };
         Mp4Fragments.parse(in, moofAt, moofEnd, 0L, mdatEnd, this.init.trex(), this.nextDts, sink);
      }
   }
}
