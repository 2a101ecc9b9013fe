/*
 * Pulls fragmented MP4 boxes from the segment lazily and turns them into 188-byte TS packets. A
 * read drains the current buffer, and when the buffer is empty fill runs step to read one more
 * box. Each moof is held until its mdat arrives. convertChunk then walks the moof's traf and trun
 * boxes into Sample entries, sorts them by decode time and wraps each audio sample in an ADTS
 * header, batching the frames into PES packets that are split across TS packets. A PAT and a PMT
 * come before the first box's output. The three continuity counters live on the outer instance, so
 * every stream converted by one Fmp4ToTs continues the same counters.
 */
package com.callaza.soundstage.core.video;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Repackages fragmented MP4 segments as an MPEG-TS stream, a box at a
 * time and without reencoding.
 *
 * <p>A segment arrives as a stream and leaves as a stream.
 *
 * <p>Limitations:
 * <ul>
 * <li>Only the audio track named by the init section is carried, as ADTS
 * frames in PES packets on {@link #AUDIO_PID}.</li>
 * <li>Samples keep the byte offsets computed from {@code trun}: a data
 * offset the run does not specify is taken to follow the previous run.</li>
 * <li>A fragment giving an absolute base data offset is refused.</li>
 * </ul>
 */
public final class Fmp4ToTs {

    /** The size of one TS packet. */
    static final int PACKET_SIZE = 188;

    /** The most audio bytes gathered into a single PES packet. */
    static final int MAX_AUDIO_PES_PAYLOAD = 32759;

    /** The largest box repackaged; past this it is a hostile input. */
    static final int MAX_BOX_BYTES = 16 * 1024 * 1024;

    /**
     * The PAT bytes in writeTables hard-code this PID (0xF0, 0x00 with the three reserved bits
     * masked off gives 0x1000), so changing it means changing those bytes too.
     */
    static final int PMT_PID = 0x1000;
    /**
     * This PID carries both the ADTS PES packets and the PCR, so the PMT names it twice: once as
     * the PCR PID and once in the stream entry.
     */
    static final int AUDIO_PID = 0x101;

    /** The continuity counters, one per PID. */
    private int patCounter;
    private int pmtCounter;
    /**
     * audioCounter is masked to 4 bits after every packet, while the table counters are masked
     * only after both tables have been written.
     */
    private int audioCounter;

    /**
     * Wraps {@code segment} in the conversion.
     *
     * @param init    the track description read from the init section
     * @param segment the fragmented MP4 segment, closed with the returned stream
     * @return the MPEG-TS stream
     */
    public InputStream convert(Fmp4Init init, InputStream segment) {
        // Nothing is read here; the segment is consumed only as the returned stream is read.
        return new Converted(init, segment);
    }

    /** Converts an input on demand, one box at a time. */
    private final class Converted extends InputStream {

        private final Fmp4Init init;
        private final InputStream in;
        /**
         * Collects the packets that one step produces; fill copies it into buffer and then resets
         * it, and writePes writes to it directly.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        /**
         * The buffer starts empty, so the first read calls fill; position indexes the next byte to
         * hand out.
         */
        private byte[] buffer = new byte[0];
        private int position;
        private boolean tablesWritten;
        private boolean ended;
        /**
         * The last moof read and not yet paired with an mdat, kept with its 8-byte header so that
         * child offsets and trun data offsets count from its first byte.
         */
        private byte[] moof;
        /**
         * Counts the bytes of boxes skipped since that moof ended. For example, a skipped 24-byte
         * box followed by an 8-byte mdat header puts the payload 32 bytes past the moof's end.
         */
        private long afterMoof;

        Converted(Fmp4Init init, InputStream in) {
            this.init = init;
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            if (!fill()) {
                return -1;
            }
            // Masking maps the signed byte to 0..255, so only the end of the stream reads as -1.
            return buffer[position++] & 0xFF;
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (!fill()) {
                return -1;
            }
            // Only bytes already buffered are returned, so a read can come back short even when
            // more output will follow.
            int n = Math.min(length, buffer.length - position);
            System.arraycopy(buffer, position, target, offset, n);
            position += n;
            return n;
        }

        @Override
        public void close() throws IOException {
            // Only the segment is closed; bytes already in buffer can still be returned by read.
            in.close();
        }

        private boolean fill() throws IOException {
            // This loops because a step can produce nothing (a skipped box, a moof, an mdat with
            // no audio). It stops only once there are bytes to hand out or the input has ended.
            while (position >= buffer.length) {
                if (ended) {
                    return false;
                }
                pending.reset();
                if (!tablesWritten) {
                    tablesWritten = true;
                    // The tables go into the same buffer as the first box's output, so they
                    // precede everything; even an empty segment yields the PAT and PMT before the
                    // end.
                    writeTables(pending);
                }
                step();
                buffer = pending.toByteArray();
                position = 0;
            }
            return true;
        }

        /** Reads one box: writes packets for an mdat, or ends at the end of the input. */
        private void step() throws IOException {
            // readNBytes returns fewer than 8 bytes only at the end of input, so an empty result
            // means the input ended exactly on a box boundary.
            byte[] header = in.readNBytes(8);
            if (header.length == 0) {
                ended = true;
                return;
            }
            if (header.length < 8) {
                throw new EOFException("fragmented MP4 cut short in a box header");
            }
            // The 32-bit size is unsigned; a value of 1 means a 64-bit size follows, and 0 is
            // refused below.
            long size = Integer.toUnsignedLong(ByteBuffer.wrap(header).getInt());
            String type = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
            int headerSize = 8;
            if (size == 1) {
                byte[] large = in.readNBytes(8);
                if (large.length < 8) {
                    throw new EOFException("fragmented MP4 cut short in a box header");
                }
                // A 64-bit size with its top bit set reads as negative and is then refused by the
                // size check.
                size = ByteBuffer.wrap(large).getLong();
                headerSize = 16;
            }
            // A size of 0 (a box running to the end of the file) is refused, as is a size smaller
            // than the box's own header.
            if (size == 0 || size < headerSize) {
                throw new IOException("box " + type + " has no usable size");
            }
            long contentSize = size - headerSize;
            boolean keep = type.equals("moof") || type.equals("mdat");
            if (!keep) {
                skipBytes(contentSize);
                // Boxes skipped between a moof and its mdat still move the mdat, so their full
                // size, header included, is added.
                if (moof != null) {
                    afterMoof += size;
                }
                return;
            }
            // The limit applies only to kept boxes, because they are read whole into memory;
            // skipped boxes can be any size.
            if (size > MAX_BOX_BYTES) {
                throw new IOException("box " + type + " is " + size + " bytes");
            }
            if (type.equals("moof") && headerSize == 16) {
                // The copy below lays the moof out behind an 8-byte header.
                throw new IOException("a moof with a 64-bit size");
            }
            byte[] content = in.readNBytes((int) contentSize);
            if (content.length < contentSize) {
                throw new EOFException("fragmented MP4 cut short in " + type);
            }
            if (type.equals("moof")) {
                moof = new byte[(int) size];
                System.arraycopy(header, 0, moof, 0, 8);
                System.arraycopy(content, 0, moof, 8, content.length);
                afterMoof = 0;
                return;
            }
            // An mdat with no moof before it is read and dropped.
            if (moof == null) {
                return;
            }
            try {
                // afterMoof plus the mdat's header size is the distance from the moof's end to the
                // mdat payload.
                convertChunk(moof, content, (int) (afterMoof + headerSize));
            } catch (BufferUnderflowException | IllegalArgumentException | IndexOutOfBoundsException e) {
                // Bytes cut short, offset outside the box: the box is lying.
                throw new IOException("a malformed fragment", e);
            }
            // Clearing moof means a second mdat after the same moof is dropped, and afterMoof
            // stops growing until the next moof.
            moof = null;
        }

        /** Discards {@code count} bytes of the input. */
        private void skipBytes(long count) throws IOException {
            while (count > 0) {
                long n = in.skip(count);
                // skip can return 0 without reaching the end, so a single read tells a stall apart
                // from the end of input; a byte read this way counts as one skipped.
                if (n <= 0) {
                    if (in.read() < 0) {
                        throw new EOFException("fragmented MP4 cut short");
                    }
                    n = 1;
                }
                count -= n;
            }
        }

        /** Turns one moof+mdat into TS packets. */
        private void convertChunk(byte[] moof, byte[] mdat, int mdatHeader) throws IOException {
            // mdatStart is the payload's offset from the moof's first byte, the same origin that
            // sample offsets use. For example, a 600-byte moof directly followed by an 8-byte mdat
            // header gives 608.
            int mdatStart = moof.length + mdatHeader;
            List<Sample> samples = new ArrayList<>();
            // A value of -1 means no run has been seen yet, so the first traf falls back to base
            // 0.
            int previousEnd = -1;
            for (Fmp4Init.Box traf : Fmp4Init.Box.children(moof, 8, moof.length)) {
                if (!traf.is("traf")) {
                    continue;
                }
                // Threading previousEnd through lets a traf without explicit offsets continue
                // where the previous traf's data ended.
                previousEnd = trackFragment(moof, traf, samples, previousEnd);
            }
            // Only audio samples are in the list; sorting by DTS merges the trafs into decode
            // order.
            samples.sort(Comparator.comparingLong(Sample::dts90));
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            long audioPts = -1;
            for (Sample sample : samples) {
                int at = sample.offset() - mdatStart;
                // This rejects a sample whose bytes fall outside the payload, whether it starts
                // before the payload or runs past its end.
                if (at < 0 || at + sample.size() > mdat.length) {
                    throw new IOException("a sample outside its mdat");
                }
                // This is never null here, because trackFragment adds samples only for the audio
                // track.
                Fmp4Init.Audio config = init.audio();
                int length = sample.size() + 7; // The ADTS header.
                // A batch is flushed before it would exceed the cap, but the first frame always
                // goes in, so one oversized frame makes a PES of its own.
                if (audio.size() > 0 && audio.size() + length > MAX_AUDIO_PES_PAYLOAD) {
                    writePes(audioPts, audio.toByteArray());
                    audio.reset();
                }
                if (audio.size() == 0) {
                    // Each PES is stamped with the PTS of its first frame.
                    audioPts = sample.pts90();
                }
                // 7-byte ADTS header, CRC absent.
                audio.write(0xFF);
                audio.write(0xF1);
                // The profile takes the top two bits and the frequency index the next four. The
                // private bit is left at 0, and the last bit holds the high bit of the three-bit
                // channel configuration.
                audio.write(config.profile() << 6 | config.frequencyIndex() << 2 | (config.channels() >> 2) & 0x1);
                // This byte holds the low two channel bits, four zero flag bits, and the top two
                // bits of the 13-bit frame length, which includes the header.
                audio.write((config.channels() & 0x3) << 6 | (length >> 11) & 0x3);
                // For a 200-byte sample the length is 207, so this byte is 207 >> 3 = 25 and the
                // next is (7 << 5) | 0x1F = 0xFF.
                audio.write((length >> 3) & 0xFF);
                audio.write((length & 0x7) << 5 | 0x1F);
                // This sets the rest of the all-ones buffer fullness, and 0 in the low two bits
                // means one raw AAC block per ADTS frame.
                audio.write(0xFC);
                audio.write(mdat, at, sample.size());
            }
            if (audio.size() > 0) {
                writePes(audioPts, audio.toByteArray());
            }
        }

        /** Records the samples of one {@code traf}, returning where they end. */
        private int trackFragment(byte[] moof, Fmp4Init.Box traf, List<Sample> samples, int previousEnd)
                throws IOException {
            // The track ID stays -1 when the traf has no tfhd, in which case no trex defaults or
            // audio match are found.
            int trackId = -1;
            int tfhdFlags = 0;
            long baseOffset = -1;
            // A value of -1 marks a default the tfhd did not give; it is resolved from the trex
            // defaults after the scan.
            long defaultDuration = -1;
            long defaultSize = -1;
            int defaultFlags = 0;
            // Without a tfdt, decode times start at 0 for this traf.
            long decodeTime = 0;
            List<Fmp4Init.Box> runs = new ArrayList<>();
            for (Fmp4Init.Box box : Fmp4Init.Box.children(moof, traf.contentStart(), traf.end())) {
                ByteBuffer body = box.content(moof);
                if (box.is("tfhd")) {
                    // The low 24 bits of the first word are the flags; the version byte is not
                    // used.
                    tfhdFlags = body.getInt() & 0xFFFFFF;
                    trackId = body.getInt();
                    // Optional fields are read strictly in flag order, because each present field
                    // moves the position of the next one.
                    if ((tfhdFlags & 0x1) != 0) baseOffset = body.getLong();
                    // The sample description index is read only to move past it.
                    if ((tfhdFlags & 0x2) != 0) body.getInt();
                    if ((tfhdFlags & 0x8) != 0) defaultDuration = Integer.toUnsignedLong(body.getInt());
                    if ((tfhdFlags & 0x10) != 0) defaultSize = Integer.toUnsignedLong(body.getInt());
                    if ((tfhdFlags & 0x20) != 0) defaultFlags = body.getInt();
                } else if (box.is("tfdt")) {
                    int version = body.get() & 0xFF;
                    // Position 4 skips the version and flags to reach the decode time, which is
                    // 64-bit in version 1.
                    body.position(4);
                    decodeTime = version == 1 ? body.getLong() : Integer.toUnsignedLong(body.getInt());
                } else if (box.is("trun")) {
                    // Runs are parsed after the scan, so the tfhd values and trex defaults are
                    // settled before any sample is read.
                    runs.add(box);
                }
            }
            Fmp4Init.Defaults trex = init.defaults().get(trackId);
            if (defaultDuration < 0) defaultDuration = trex == null ? 0 : trex.duration();
            if (defaultSize < 0) defaultSize = trex == null ? 0 : trex.size();
            // A default given in the tfhd wins over trex, whose value applies only when tfhd flag
            // 0x20 is clear.
            if ((tfhdFlags & 0x20) == 0 && trex != null) {
                defaultFlags = trex.flags();
            }
            // Runs of other tracks are still walked below, so offsets advance past their data, but
            // they add no samples.
            boolean audio = init.audio() != null && init.audio().trackId() == trackId;
            long timescale = audio ? init.audio().timescale() : 1;
            if (baseOffset >= 0) {
                throw new IOException("a fragment gives an absolute data offset");
            }
            // With default-base-is-moof (0x20000), or for the first traf, offsets count from the
            // moof's first byte; otherwise they count from where the previous traf's data ended.
            int base = (tfhdFlags & 0x20000) != 0 || previousEnd < 0 ? 0 : previousEnd;
            int dataEnd = base;
            for (Fmp4Init.Box trun : runs) {
                ByteBuffer body = trun.content(moof);
                int versionAndFlags = body.getInt();
                int version = versionAndFlags >>> 24;
                int flags = versionAndFlags & 0xFFFFFF;
                int count = body.getInt();
                // The count is bounded so that a corrupt run cannot drive a huge loop.
                if (count < 0 || count > 100_000) {
                    throw new IOException("a run of " + count + " samples");
                }
                // An explicit data offset is relative to base. For example, base 0 and offset 608
                // with a 600-byte moof and an 8-byte mdat header puts the first sample at the
                // start of the payload.
                int offset = (flags & 0x1) != 0 ? base + body.getInt() : dataEnd;
                if ((flags & 0x4) != 0) {
                    // The first-sample flags are read only to move past them.
                    body.getInt();
                }
                for (int i = 0; i < count; i++) {
                    long duration = (flags & 0x100) != 0 ? Integer.toUnsignedLong(body.getInt()) : defaultDuration;
                    long size = (flags & 0x200) != 0 ? Integer.toUnsignedLong(body.getInt()) : defaultSize;
                    if ((flags & 0x400) != 0) {
                        body.getInt();
                    }
                    long composition = 0;
                    if ((flags & 0x800) != 0) {
                        // Version 0 stores an unsigned composition offset and later versions a
                        // signed one, so a negative offset can pull the PTS before the DTS.
                        composition = version == 0 ? Integer.toUnsignedLong(body.getInt()) : body.getInt();
                    }
                    // This bounds the size before it is narrowed to int in the Sample.
                    if (size > MAX_BOX_BYTES) {
                        throw new IOException("a sample of " + size + " bytes");
                    }
                    if (audio) {
                        long dts90 = ticks90(decodeTime, timescale);
                        long pts90 = ticks90(decodeTime + composition, timescale);
                        samples.add(new Sample(offset, (int) size, dts90, pts90));
                    }
                    // Decode time and offset advance for every sample, audio or not, so later
                    // samples keep their place.
                    decodeTime += duration;
                    offset += size;
                }
                // A following run without a data offset starts where this one ended.
                dataEnd = offset;
            }
            return dataEnd;
        }

        /** PAT and PMT, written before any audio. */
        private void writeTables(ByteArrayOutputStream out) {
            // PAT: program 1 at PMT_PID.
            byte[] pat = {
                    0x00, (byte) 0xB0, 0x0D, // table id, section length
                    0x00, 0x01, (byte) 0xC1, 0x00, 0x00, // transport stream id, version, sections
                    0x00, 0x01, (byte) 0xF0, 0x00 // program number, PMT PID
            };
            // The PAT array is 12 bytes: the 3 up to the length field and 9 after it. Its section
            // length is 9 + 4 CRC bytes = 13, which is the 0x0D.
            writeSection(out, 0x0000, pat, patCounter++);

            ByteArrayOutputStream streams = new ByteArrayOutputStream();
            if (init.audio() != null) {
                streamEntry(streams, 0x0F, AUDIO_PID); // AAC, ADTS
            }
            byte[] entries = streams.toByteArray();
            // program number, version, section indices, PCR PID, program info length, CRC
            int sectionLength = 9 + entries.length + 4;
            ByteArrayOutputStream pmt = new ByteArrayOutputStream();
            pmt.write(0x02); // table id
            // The length is 12 bits; 0xB0 sets the syntax indicator and the reserved bits above
            // it.
            pmt.write(0xB0 | (sectionLength >> 8));
            pmt.write(sectionLength & 0xFF);
            pmt.write(0x00);
            pmt.write(0x01); // program number
            pmt.write(0xC1);
            pmt.write(0x00);
            pmt.write(0x00);
            pmt.write(0xE0 | (AUDIO_PID >> 8)); // the audio carries the PCR
            pmt.write(AUDIO_PID & 0xFF);
            pmt.write(0xF0);
            pmt.write(0x00); // program info length
            pmt.write(entries, 0, entries.length);
            // writeSection appends the CRC.
            writeSection(out, PMT_PID, pmt.toByteArray(), pmtCounter++);
            // The post-increments above can reach 16; masking keeps the counters in 4 bits, and
            // writeSection masks them as well.
            patCounter &= 0xF;
            pmtCounter &= 0xF;
        }

        private void streamEntry(ByteArrayOutputStream out, int type, int pid) {
            out.write(type);
            out.write(0xE0 | (pid >> 8));
            out.write(pid & 0xFF);
            out.write(0xF0);
            out.write(0x00); // element info length
        }

        /** Writes one section and its CRC into a single packet. */
        private void writeSection(ByteArrayOutputStream out, int pid, byte[] section, int counter) {
            byte[] packet = new byte[PACKET_SIZE];
            // Pre-filling with 0xFF makes every byte after the CRC stuffing.
            Arrays.fill(packet, (byte) 0xFF);
            packet[0] = 0x47;
            // 0x40 marks the start of a payload unit, and the low bits take the top 5 bits of the
            // 13-bit PID.
            packet[1] = (byte) (0x40 | (pid >> 8)); // payload_unit_start_indicator
            packet[2] = (byte) pid;
            // 0x10 means payload only, with no adaptation field.
            packet[3] = (byte) (0x10 | (counter & 0xF));
            packet[4] = 0x00; // pointer field
            System.arraycopy(section, 0, packet, 5, section.length);
            // The CRC covers the section from the table ID up to its last byte before the CRC.
            int crc = crc32(section);
            // This assumes the section plus 9 bytes fits in one packet, as both tables here do.
            int at = 5 + section.length;
            packet[at] = (byte) (crc >>> 24);
            packet[at + 1] = (byte) (crc >>> 16);
            packet[at + 2] = (byte) (crc >>> 8);
            packet[at + 3] = (byte) crc;
            out.write(packet, 0, PACKET_SIZE);
        }

        /** Packetises one PES packet of audio. */
        private void writePes(long pts, byte[] payload) {
            ByteArrayOutputStream pes = new ByteArrayOutputStream(payload.length + 19);
            pes.write(0);
            pes.write(0);
            pes.write(1); // packet start code prefix
            pes.write(0xC0); // stream id: audio
            // This counts the bytes after the length field; a 1000-byte payload gives 1008.
            int length = 3 + 5 + payload.length; // header after the length, stamp, payload
            int field = length > 0xFFFF ? 0 : length; // 0 means unbounded
            pes.write(field >> 8);
            pes.write(field & 0xFF);
            // 0x84 is the fixed '10' marker bits plus the data alignment indicator.
            pes.write(0x84); // data aligned
            pes.write(0x80); // PTS only
            pes.write(5); // header data length
            // The 0x2 prefix is the '0010' that marks a PTS without a DTS.
            timestamp(pes, 0x2, pts);
            pes.write(payload, 0, payload.length);
            byte[] bytes = pes.toByteArray();

            int at = 0;
            boolean first = true;
            while (at < bytes.length) {
                byte[] packet = new byte[PACKET_SIZE];
                packet[0] = 0x47;
                // The payload-unit-start bit is set only on the packet that holds the PES header.
                packet[1] = (byte) ((first ? 0x40 : 0x00) | (AUDIO_PID >> 8));
                packet[2] = (byte) AUDIO_PID;
                int counter = audioCounter++;
                audioCounter &= 0xF;
                // The first packet's eight adaptation bytes are the length byte, the flags byte
                // and the six PCR bytes.
                int adaptation = first ? 8 : 0; // a PCR in the first packet of each PES
                int room = PACKET_SIZE - 4 - adaptation;
                int take = Math.min(room, bytes.length - at);
                int stuffing = room - take;
                // For example, 180 payload bytes in a 184-byte room leave 4 bytes of stuffing,
                // which become a length byte, a flags byte and 2 bytes of 0xFF.
                if (stuffing > 0 && adaptation == 0) {
                    // The length byte, then the flags byte, take the first of the stuffing.
                    adaptation = 1;
                    if (--stuffing > 0) {
                        adaptation = 2;
                        stuffing--;
                    }
                }
                int p = 4;
                if (adaptation > 0) {
                    packet[3] = (byte) (0x30 | (counter & 0xF));
                    // In that example the length byte holds 3: the flags byte plus 2 stuffing
                    // bytes. A single spare byte gives a length of 0 and no flags byte.
                    int adaptationLength = adaptation - 1 + stuffing; // all but the length byte
                    packet[p++] = (byte) adaptationLength;
                    if (adaptationLength > 0) {
                        packet[p++] = (byte) (first ? 0x10 : 0x00); // PCR flag
                        if (first) {
                            // The PCR reuses the 33-bit PTS as its base, followed by 6 reserved
                            // bits and a zero 9-bit extension.
                            long base = pts & 0x1_FFFF_FFFFL;
                            packet[p++] = (byte) (base >>> 25);
                            packet[p++] = (byte) (base >>> 17);
                            packet[p++] = (byte) (base >>> 9);
                            packet[p++] = (byte) (base >>> 1);
                            packet[p++] = (byte) (((base & 0x1) << 7) | 0x7E); // base bit, reserved, ext hi
                            packet[p++] = 0; // PCR extension
                        }
                        for (int i = 0; i < stuffing; i++) {
                            packet[p++] = (byte) 0xFF;
                        }
                    }
                } else {
                    // Payload only; this branch is reached when the payload fills the whole
                    // 184-byte room.
                    packet[3] = (byte) (0x10 | (counter & 0xF));
                }
                System.arraycopy(bytes, at, packet, p, take);
                at += take;
                // Packets go straight to pending, the buffer fill hands out next.
                pending.write(packet, 0, PACKET_SIZE);
                first = false;
            }
        }
    }

    /** One sample as the TS packetiser sees it. */
    private record Sample(int offset, int size, long dts90, long pts90) {
    }

    /** Converts ticks of {@code timescale} to 90 kHz ticks, wrapped to 33 bits. */
    static long ticks90(long time, long timescale) {
        long ticks;
        // At 90 kHz no scaling is needed. Otherwise 1024 ticks at 48000 gives 1024 * 90000 / 48000
        // = 1920.
        if (timescale == 90_000) {
            ticks = time;
        } else if (Math.abs(time) < 102481911520608L) {
            // Below this bound time * 90000 cannot overflow.
            ticks = Math.floorDiv(time * 90_000L, timescale);
        } else {
            // Beyond the exact range the result goes through double and can lose low-order ticks.
            ticks = (long) Math.floor((double) time * 90_000D / (double) timescale);
        }
        // Masking also maps a negative result into 0..2^33-1.
        return ticks & 0x1_FFFF_FFFFL; // the stamp rolls over like any MPEG clock
    }

    /** Writes a PTS, with {@code prefix} in the high nibble of the first byte. */
    private static void timestamp(ByteArrayOutputStream out, int prefix, long ticks) {
        long t = ticks & 0x1_FFFF_FFFFL;
        // The top 3 of the 33 bits go into bits 3..1, and bit 0 is a marker bit set to 1. The
        // remaining bits follow as two 15-bit halves, each ending in a marker bit.
        out.write(prefix << 4 | (int) (t >>> 29) & 0xE | 0x1);
        out.write((int) (t >>> 22) & 0xFF);
        out.write((int) (t >>> 14) & 0xFE | 0x1);
        out.write((int) (t >>> 7) & 0xFF);
        // For example, 90000 ticks writes 21 00 05 BF 21 with the PTS prefix.
        out.write((int) (t << 1) & 0xFE | 0x1);
    }

    /** The MPEG CRC-32: initial value 0xFFFFFFFF, no reflection, no final xor. */
    static int crc32(byte[] data) {
        // The register starts at all ones.
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            // Each byte enters at the top of the register and is shifted out most significant bit
            // first.
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        // writeSection appends this value big-endian after the section.
        return crc;
    }
}
