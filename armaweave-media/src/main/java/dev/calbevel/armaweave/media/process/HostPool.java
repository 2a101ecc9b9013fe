/*
 * Creates the shared-memory segments a decoder child writes pictures into, tracks which of their
 * slots the host holds, and turns a filled slot into a VideoFrame. grow makes one segment file,
 * zero-fills and maps it, and publishes it under the next segment number and slot range. mapped
 * removes that file once the child has mapped it. A FRAME's slot goes through take, then picture,
 * then give or release, which ends the loan. Segment creation is serialized on a separate lock, so
 * file I/O never blocks take and give on the instance monitor. After retire, all mappings are
 * dropped once the last taken slot comes back.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.host.GpuImage;
import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.media.ColorInfo;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.wire.FitRule;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.SlotLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/// The host's half of the shared-memory pool: creates and maps the segment files, tracks which
/// slots are on loan (take and lend raise a loan, give and back end it), retires the pool, and
/// reads a FRAME out of a slot into a VideoFrame. Slot words are read with absolute ByteBuffer
/// getters.
final class HostPool {

    // On Windows a mapped file's name cannot be removed, so each segment's handle is kept open
    // with DELETE_ON_CLOSE until the child has mapped it.
    private static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    /// One segment of the pool: its first slot number, its count, its file, its mapping.
    static final class Segment {
        /**
         * Equal to this segment's index in segments, because place hands out segments.size();
         * mapped relies on that to look the segment up.
         */
        final int number;
        /**
         * Pool-wide number of this segment's first slot; slot numbers run on without gaps from one
         * segment to the next.
         */
        final int first;
        final int count;
        final int slotBytes;
        final Path path;
        /**
         * Cleared by unmap; picture reads through it, so it is only read while the slot's loan
         * keeps the segment mapped.
         */
        MappedByteBuffer map;
        /**
         * One loan flag per slot, indexed by slot minus first, shared by take/give and lend/back.
         */
        final boolean[] out;
        /// Windows only: the handle that keeps this segment's file alive until the child has
        /// mapped it. Null on POSIX. Closing it deletes the file.
        FileChannel keep;
        /**
         * True while the segment's file may still exist; unlink clears it so the file is removed
         * at most once.
         */
        boolean linked = true;
        /**
         * Once set, take returns null for this segment's slots and lend skips it.
         */
        boolean unmapped;

        Segment(int number, int first, int count, int slotBytes, Path path, MappedByteBuffer map) {
            this.number = number;
            this.first = first;
            this.count = count;
            this.slotBytes = slotBytes;
            this.path = path;
            this.map = map;
            this.out = new boolean[count];
        }
    }

    /// Turns a card slot's buffer descriptors into the image a GPU frame carries as its texture.
    interface Cards {
        /**
         * Receives the descriptors in the order card reads them, plus the display size, which is
         * never smaller than the coded size.
         */
        GpuImage image(long modifier, int dmabufCount, VideoFrame.Format format,
                       int[] fds, long[] offsets, int[] strides, long modifier0, int[] planeCounts,
                       int displayW, int displayH);
    }

    private final Path folder;
    private final String prefix;
    private final int decoder;
    /**
     * Only grow (through commit) adds to this list, so segment numbers and slot ranges are fixed
     * once published.
     */
    private final List<Segment> segments = new ArrayList<>();
    /**
     * Serializes whole grow calls, so the number and first slot from place stay unclaimed until
     * the same call's commit.
     */
    private final Object growing = new Object();
    /**
     * First slot number of the next segment; advanced by each committed segment's count.
     */
    private int nextSlot;
    /// Slots handed over in FRAMEs (take) and not yet given back (give). Once it reaches zero
    /// after retire, every segment unmaps.
    private int framesOut;
    /// Set by retire: lend lends nothing afterwards, and once nothing is on loan no new segment
    /// is published.
    private boolean retired;

    HostPool(Path folder, String prefix, int decoder) {
        this.folder = folder;
        this.prefix = prefix;
        this.decoder = decoder;
    }

    /// The host's part of a SLOTS round trip: creates, maps and publishes one segment, trying
    /// the pool folder and then the temp folder. Any failure comes back as a refusal, never as
    /// a throw.
    Msg.Slots grow(int slotBytes, int count) {
        synchronized (growing) {
            // caps the slot count so that the segment's slots stay below 2^31 - 4096 bytes
            long fit = 2147479551L / Math.max(1, slotBytes);
            int n = (int) Math.min(count, fit);
            // slotBytes must be a positive multiple of 4096; below 256 also rules out zero, which
            // passes the modulo test.
            if (n < 1 || slotBytes < SlotLayout.SLOT_HEADER || slotBytes % SlotLayout.PAGE != 0) {
                return HostPool.this.refusal(slotBytes);
            }
            int[] place = place();
            if (place == null) {
                return refusal(slotBytes);
            }
            Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
            // Each folder is tried once; when the pool folder already is the temp folder it is not
            // tried twice.
            for (Path dir : folder.equals(tmp) ? List.of(folder) : List.of(folder, tmp)) {
                try {
                    Segment s = make(dir, place[0], place[1], slotBytes, n);
                    // A refusal from commit returns at once; only a failure to create or map the
                    // file moves on to the next folder.
                    return commit(s) ? new Msg.Slots(decoder, s.number, s.path.toString(), slotBytes, n, s.first) : refusal(slotBytes);
                } catch (IOException | RuntimeException e) {
                    System.getLogger("armaweave.media").log(System.Logger.Level.WARNING, "no pool segment in " + dir + ": " + e);
                }
            }
            return refusal(slotBytes);
        }
    }

    /// The next segment's number and first slot -- or null once the host has retired and
    /// nothing is on loan.
    private synchronized int[] place() {
        // Called before the slow file work, outside the instance lock; commit repeats the test
        // because retire may come in between.
        return retired && framesOut == 0 ? null : new int[] {segments.size(), nextSlot};
    }

    /// Publishes a segment SLOTS may name -- or, if the host has meanwhile retired with nothing
    /// on loan, deletes its file and refuses it.
    private synchronized boolean commit(Segment s) {
        // Retired but with frames still on loan, the segment is still published, which matches the
        // rule in place.
        if (retired && framesOut == 0) {
            unlink(s);
            return false;
        }
        segments.add(s);
        nextSlot += s.count;
        return true;
    }

    private Msg.Slots refusal(int slotBytes) {
        return new Msg.Slots(decoder, -1, "", slotBytes, 0, 0);
    }

    /**
     * The file name joins prefix, decoder and segment number, so a second create in the same
     * folder fails CREATE_NEW and grow moves on.
     */
    private Segment make(Path dir, int number, int first, int slotBytes, int count) throws IOException {
        Path path = dir.resolve(prefix + decoder + "-" + number);
        long size = SlotLayout.segmentBytes(slotBytes, count);
        // The file must be new. POSIX deletes it once the child reports it mapped; Windows keeps
        // the handle open with DELETE_ON_CLOSE until then.
        FileChannel ch = WINDOWS
                ? FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ,
                        StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE)
                : FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ,
                        StandardOpenOption.WRITE);
        try {
            // The file is zero-filled to full size before mapping, so no page of the mapping lies
            // past the end of the file.
            reserve(ch, size);
            MappedByteBuffer m = ch.map(FileChannel.MapMode.READ_WRITE, 0, size);
            m.order(ByteOrder.LITTLE_ENDIAN);
            SlotLayout.writeSegmentHeader(m, decoder, number, count, slotBytes);
            Segment s = new Segment(number, first, count, slotBytes, path, m);
            // On Windows the open channel is what keeps the file alive; closing it here would
            // delete the file before the child could map it.
            if (WINDOWS) {
                s.keep = ch;
            } else {
                ch.close();
            }
            return s;
        } catch (IOException | RuntimeException e) {
            // On Windows, closing already deletes the file through DELETE_ON_CLOSE; deleteIfExists
            // covers POSIX, and the exception is rethrown for grow to log.
            ch.close();
            Files.deleteIfExists(path);
            throw e;
        }
    }

    /// Writes the segment file full of zeros, in chunks of at most 1 MiB, so that every byte of
    /// it is backed before it is mapped.
    private static void reserve(FileChannel ch, long size) throws IOException {
        // The buffer is never larger than the file. For 2.5 MiB it writes 1 MiB, 1 MiB, then 0.5
        // MiB after the limit is cut.
        var zeros = ByteBuffer.allocateDirect((int) Math.min(size, 1 << 20));
        for (long pos = 0; pos < size; ) {
            int n = ch.write(zeros, pos);
            pos += n;
            // clear restores the full 1 MiB limit, and the next test shrinks it for the last
            // chunk.
            zeros.clear();
            if (size - pos < zeros.capacity()) {
                zeros.limit((int) (size - pos));
            }
        }
    }

    /// The child's word that it has mapped this segment: its file can go. Idempotent; an
    /// unknown number is ignored.
    synchronized void mapped(int number) {
        // Numbers outside the list are ignored rather than treated as a fault.
        if (number >= 0 && number < segments.size()) {
            unlink(segments.get(number));
        }
    }

    private static void unlink(Segment s) {
        if (!s.linked) {
            return;
        }
        s.linked = false;
        try {
            // A Windows segment is deleted by closing its DELETE_ON_CLOSE handle; a POSIX
            // segment's file is deleted by path.
            if (s.keep != null) {
                s.keep.close();
            } else {
                Files.deleteIfExists(s.path);
            }
        } catch (IOException e) {
            System.getLogger("armaweave.media").log(System.Logger.Level.WARNING, "could not remove " + s.path + ": " + e);
        }
    }

    /// A slot handed to us in a FRAME: its state word must match the generation, and it goes on
    /// loan until given back. Null when its segment is already unmapped.
    synchronized Segment take(int slot, long generation) {
        Segment s = segmentOf(slot);
        if (s == null) {
            // A slot outside every published range means the child and host disagree about the
            // pool, so the decoder is faulted.
            throw new DecoderProcess.Fault(decoder, "FRAME names slot " + slot + ", which no segment holds");
        }
        if (s.unmapped) {
            // there is nothing of the pool left to read the slot from
            return null;
        }
        // Converts the pool-wide slot number to an index within the segment.
        int i = slot - s.first;
        if (s.out[i]) {
            throw new DecoderProcess.Fault(decoder, "slot " + slot + " handed over twice");
        }
        long state = SlotLayout.state(s.map, SlotLayout.slotBase(i, s.slotBytes));
        // The state word must hold twice the FRAME's generation. For generation 3 only 6 is
        // accepted; any other value faults the decoder.
        if (state != 2L * generation) {
            throw new DecoderProcess.Fault(decoder, "slot " + slot + " reads state " + state + ", not " + 2L * generation);
        }
        s.out[i] = true;
        // framesOut counts only loans raised here; lend's loans do not keep the segments mapped
        // after retire.
        ++framesOut;
        return s;
    }

    /// A slot on loan is done.
    synchronized void give(int slot) {
        Segment s = segmentOf(slot);
        // An unknown slot or a slot not on loan is ignored, so a second give of the same slot
        // changes nothing.
        if (s == null || !s.out[slot - s.first]) {
            return;
        }
        s.out[slot - s.first] = false;
        // Before retire, framesOut reaching zero does nothing; only the zero reached after retire
        // unmaps every segment.
        if (--framesOut == 0 && retired) {
            // the last slot given back after retire: every segment unmaps
            for (Segment g : segments) {
                unmap(g);
            }
        }
    }

    /// Gives the slot back to the pool, then tells the child it is released.
    void release(int slot, Consumer<ByteBuffer> tell) {
        // The host's loan ends before the child hears of the release.
        give(slot);
        tell.accept(new Msg.Release(decoder, slot).write());
    }

    /// Lends the first free slot of a mapped segment whose slots hold slotBytes, marking it on
    /// loan. Returns -1 when none is free or the host has retired.
    synchronized int lend(int slotBytes) {
        // Once retired, no slot is lent, even if free slots remain in mapped segments.
        if (retired) {
            return -1;
        }
        // First fit in segment order. With segments (first 0, four 8192-byte slots) and (first 4,
        // two 16384-byte slots), lend(12288) skips the first and returns 4 if that slot is free.
        for (Segment s : segments) {
            if (s.unmapped || s.slotBytes < slotBytes) {
                continue;
            }
            for (int i = 0; i < s.count; i++) {
                if (!s.out[i]) {
                    s.out[i] = true;
                    return s.first + i;
                }
            }
        }
        return -1;
    }

    /// Undoes a lend.
    synchronized void back(int slot) {
        Segment s = segmentOf(slot);
        if (s != null) {
            // Clears the loan flag without touching framesOut; an unknown slot is ignored.
            s.out[slot - s.first] = false;
        }
    }

    /// The segment holding the slot, or null.
    synchronized Segment segment(int slot) {
        return segmentOf(slot);
    }

    /// The host gives up the pool: every segment's file goes, and so does its mapping unless
    /// frames are still on loan, in which case the last give unmaps.
    synchronized void retire() {
        // From here on, place and commit refuse new segments once nothing is on loan, and lend
        // returns -1.
        retired = true;
        for (Segment s : segments) {
            unlink(s);
            // With taken frames still out, mappings stay for picture to read, and the give that
            // brings framesOut to zero unmaps them all.
            if (framesOut == 0) {
                unmap(s);
            }
        }
    }

    /// Drops a segment's mapping. Idempotent.
    private static void unmap(Segment s) {
        if (s.unmapped) {
            return;
        }
        s.unmapped = true;
        // Only the reference is dropped; the mapping itself goes once the buffer is no longer
        // reachable.
        s.map = null;
    }

    /**
     * True when no slot raised by take is on loan; lend's loans are not counted.
     */
    synchronized boolean idle() {
        return framesOut == 0;
    }

    /// The number of segments still mapped.
    synchronized int mappedSegments() {
        int n = 0;
        for (Segment s : segments) {
            if (!s.unmapped) {
                n++;
            }
        }
        return n;
    }

    private Segment segmentOf(int slot) {
        for (Segment s : segments) {
            // Slot ranges never overlap, so the first range that matches is the only one.
            if (slot >= s.first && slot < s.first + s.count) {
                return s;
            }
        }
        return null;
    }

    /// A FRAME, read out of the slot it names into a VideoFrame. A slot whose words make no
    /// valid picture is a fault.
    VideoFrame picture(Segment s, int slot, VideoDecoderConfig config, Cards cards) {
        ColorInfo container = config.color() == null ? ColorInfo.UNSPECIFIED : config.color();
        // Not synchronized: the caller must pass a segment returned by take for this slot, whose
        // loan keeps s.map set.
        ByteBuffer m = s.map;
        int base = SlotLayout.slotBase(slot - s.first, s.slotBytes);
        int fmt = m.getInt(base + SlotLayout.FORMAT);
        int w = m.getInt(base + SlotLayout.WIDTH);
        int h = m.getInt(base + SlotLayout.HEIGHT);
        int n = m.getInt(base + SlotLayout.PLANES);
        int depth = m.getInt(base + SlotLayout.DEPTH);
        boolean card = (m.getInt(base + SlotLayout.FLAGS) & SlotLayout.FLAG_CARD) != 0;
        // Accepted: format 0 to 2, the plane count that format needs, a positive size, no depth
        // above 8 for format 2, and a card slot only in format 1 with cards given.
        if (fmt < SlotLayout.I420 || fmt > SlotLayout.RGBA || n != SlotLayout.planeCount(fmt) || w <= 0 || h <= 0
                || depth > 8 && fmt == SlotLayout.RGBA || card && (fmt != SlotLayout.NV12 || cards == null)) {
            throw new DecoderProcess.Fault(decoder, "slot " + slot + " holds no valid picture");
        }
        // Format 2 becomes RGBA, format 1 NV12 or P010, format 0 I420 or I010, with the 10-bit
        // layouts chosen when depth is above 8.
        VideoFrame.Format format = format(fmt, depth);
        // the slot's matrix and transfer words override the container's where they state one
        int matrix = FitRule.stated(m.getInt(base + SlotLayout.MATRIX), container.matrix());
        int range = m.getInt(base + SlotLayout.RANGE);
        int transfer = FitRule.stated(m.getInt(base + SlotLayout.TRANSFER), container.transfer());
        // Card slots carry no CPU planes; their picture reaches the frame as a texture from cards.
        ByteBuffer[] planes = card ? null : planes(m, s, slot, base, fmt, n, h);
        int[] strides = new int[n];
        for (int i = 0; i < n; i++) {
            strides[i] = m.getInt(base + SlotLayout.STRIDES + 4 * i);
        }
        GpuImage image = card ? card(m, base, format, strides, w, h, cards) : null;
        return VideoFrame.builder(card ? VideoFrame.Format.GPU : format, w, h)
                .planes(planes, card ? null : strides)
                .texture(image)
                .colorSpace(colorSpace(matrix))
                .range((range == 0 ? container.range() : range) == 2 ? VideoFrame.Range.FULL : VideoFrame.Range.LIMITED)
                .rotation(m.getInt(base + SlotLayout.ROTATION))
                .ptsNanos(m.getLong(base + SlotLayout.PTS))
                .bitDepth(depth > 8 ? depth : 8)
                .transfer(transfer == 16 ? VideoFrame.Transfer.PQ : transfer == 18 ? VideoFrame.Transfer.HLG : VideoFrame.Transfer.SDR)
                .hdr(hdr(container.hdr()))
                .siting(VideoFrame.Siting.UNSPECIFIED)
                .displayWidth(config.displayWidth(w, h)).displayHeight(config.displayHeight(w, h))
                .build();
    }

    /// Hands a card slot's descriptors -- two objects, offsets and fourccs, the modifier and the
    /// allocated size, at least the coded one -- to cards.
    private static GpuImage card(ByteBuffer m, int base, VideoFrame.Format layout, int[] strides, int w, int h, Cards cards) {
        // Each array holds the two words stored side by side at its offset, one per object or
        // plane.
        int[] objects = {m.getInt(base + SlotLayout.CARD_PLANE_OBJECT), m.getInt(base + SlotLayout.CARD_PLANE_OBJECT + 4)};
        long[] offsets = {m.getInt(base + SlotLayout.OFFSETS), m.getInt(base + SlotLayout.OFFSETS + 4)};
        int[] fourcc = {m.getInt(base + SlotLayout.CARD_FOURCC), m.getInt(base + SlotLayout.CARD_FOURCC + 4)};
        return cards.image(m.getLong(base + SlotLayout.CARD_ID), m.getInt(base + SlotLayout.CARD_KIND), layout,
                objects, offsets, strides, m.getLong(base + SlotLayout.CARD_MODIFIER), fourcc,
                Math.max(w, m.getInt(base + SlotLayout.CARD_CODED)),
                Math.max(h, m.getInt(base + SlotLayout.CARD_CODED + 4)));
    }

    /// The slot's plane buffers, each proven by SlotLayout.slices to lie inside the slot's data
    /// area; a plane outside it is a fault.
    private ByteBuffer[] planes(ByteBuffer m, Segment s, int slot, int base, int fmt, int n, int h) {
        // The slot's first 256 bytes are excluded from the data area the planes must fit in.
        ByteBuffer[] planes = SlotLayout.slices(m, base, s.slotBytes - SlotLayout.SLOT_HEADER, fmt, n, h);
        if (planes == null) {
            throw new DecoderProcess.Fault(decoder, "slot " + slot + " has a plane outside it");
        }
        return planes;
    }

    private static VideoFrame.Format format(int slotFormat, int depth) {
        if (slotFormat == SlotLayout.RGBA) {
            return VideoFrame.Format.RGBA;
        }
        if (slotFormat == SlotLayout.NV12) {
            return depth > 8 ? VideoFrame.Format.P010 : VideoFrame.Format.NV12;
        }
        return depth > 8 ? VideoFrame.Format.I010 : VideoFrame.Format.I420;
    }

    private static VideoFrame.HdrMetadata hdr(ColorInfo.HdrMetadata h) {
        // A container without HDR metadata gives a frame without it.
        if (h == null) {
            return null;
        }
        return new VideoFrame.HdrMetadata(h.redX(), h.redY(), h.greenX(), h.greenY(), h.blueX(), h.blueY(), h.whiteX(), h.whiteY(),
                h.maxLuminance(), h.minLuminance(), h.maxCll(), h.maxFall());
    }

    private static VideoFrame.ColorSpace colorSpace(int matrix) {
        // Any matrix not listed, including one neither the slot nor the container states, is
        // treated as BT709.
        return switch (matrix) {
            case 9, 10 -> VideoFrame.ColorSpace.BT2020;
            case 5, 6 -> VideoFrame.ColorSpace.BT601;
            case 0 -> VideoFrame.ColorSpace.SRGB;
            default -> VideoFrame.ColorSpace.BT709;
        };
    }

    /// /dev/shm where it is a writable directory, the temp folder otherwise.
    static Path defaultFolder() {
        Path shm = Path.of("/dev/shm");
        // Used only when /dev/shm is both a directory and writable; otherwise the JVM's temp
        // folder is used.
        return Files.isDirectory(shm) && Files.isWritable(shm) ? shm : Path.of(System.getProperty("java.io.tmpdir"));
    }

    /// Deletes "awm-<pid>-..." files whose creating process is gone.
    static void sweep(Path folder) {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(folder)) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                // The search starts after "awm-", so for "awm-4242-7-0" dash is 8 and the pid
                // parsed is 4242.
                int dash = name.indexOf('-', 4);
                if (!name.startsWith("awm-") || dash < 0) {
                    continue;
                }
                long pid;
                try {
                    pid = Long.parseLong(name.substring(4, dash));
                } catch (NumberFormatException e) {
                    continue;
                }
                // A file is deleted only when no live process has that pid.
                if (ProcessHandle.of(pid).isEmpty()) {
                    Files.deleteIfExists(p);
                }
            }
        } catch (IOException e) {
            // a sweep that cannot run leaves files behind, not a broken session
        }
    }
}
