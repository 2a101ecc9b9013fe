/*
 * Decodes DVD subtitle samples into indexed bitmaps placed on a fixed canvas. The static factory
 * reads the palette and canvas size once from the track's header text. Each decode call first
 * checks the packet's two size fields. It then walks the chain of control sequences into a Packet,
 * checks that the picture fits, and decodes the two interlaced fields into one index array. Each
 * of the array's four values is then mapped through the header palette with its own alpha. The
 * instance keeps per-track state: the last start time, a count of pictures per second, pixel and
 * allocation totals, and the bad samples seen before the first good one, which refused() reports.
 */
package com.callaza.soundstage.core.video;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Turns VobSub samples into bitmaps. A sample is a packet.
 * <hr>
 * A packet has no palette or canvas of its own. Both come from the header
 * text of the track, and colours are numbers into its sixteen entries.
 * <hr>
 * The pictures are interlaced: two fields each keep every second line.
 * <hr>
 * Lines are run-length coded in codes of one to four nibbles. A run of zero
 * fills to the end of the line, and each line is padded to a whole byte.
 */
public final class VobSubDecoder implements CueDecoder {
    // Control commands.
    private static final int FORCED_START = 0x00;
    private static final int START = 0x01;
    private static final int STOP = 0x02;

    private static final int COLOURS = 0x03;      // four nibbles into the palette
    private static final int ALPHAS = 0x04;       // four nibbles of alpha
    private static final int AREA = 0x05;         // six bytes of twelve-bit x and y
    private static final int FIELDS = 0x06;       // where each field starts, from the start of the sample

    /**
     * The command's data is skipped by its length and never read.
     */
    private static final int CHANGE_COLOURS = 0x07;   // takes a length first
    /**
     * Ends only the current sequence's commands; the chain itself goes on through the next offset.
     */
    private static final int SEQUENCE_END = 0xFF;

    private final DecodeProblems problems;
    private final int[] colours;
    private final int canvasWidth;
    private final int canvasHeight;

    /**
     * A start earlier than this one triggers reset, so the per-second rate count starts fresh
     * after a jump back.
     */
    private long lastStartMs = Long.MIN_VALUE;
    /**
     * The second, taken as floorDiv of the start by 1000, whose pictures rateCount is counting.
     */
    private long rateSecond = Long.MIN_VALUE;
    private int rateCount;
    /**
     * pixels adds two per index byte; allocated adds the index array and, when cropping succeeds,
     * the cropped part.
     */
    private long pixels;
    private long allocated;
    /**
     * Once one sample decodes, badSamples stops growing and refused() can no longer turn true.
     */
    private boolean decodedOne;
    private int badSamples;

    /**
     * Only built by of, after the palette has been read and the canvas checked.
     */
    private VobSubDecoder(final DecodeProblems problems, final int[] colours, final int canvasWidth, final int canvasHeight)
    {
        this.problems = problems;
        this.colours = colours;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    /**
     * Reads a track from its header text.
     *
     * @param extradata the codec's private header text
     * @param width     the video width, kept if the text has no {@code size} line
     * @param height    the video height
     * @param problems  gets one note for every reason a picture cannot be drawn
     * @return the decoder, or {@code null} when there is no palette to read or the canvas is out of range
     */
    public static VobSubDecoder of(final byte[] extradata, final int width, final int height, final DecodeProblems problems)
    {
        // The canvas starts as the video size, so a header without a size line keeps it.
        final int[] palette = new int[16];
        final int[] size = { width, height };
        // readPrivate is true only when its last palette line gave all sixteen entries.
        if (extradata == null || !readPrivate(extradata, palette, size)) {
            problems.count("a DVD subtitle track without its palette");
            return null;
        }
        // The canvas must be 16 to 4096 wide and 16 to 2304 high; for example 720x480 passes and
        // 8x8 is refused.
        if (size[0] < PictureLimits.MIN_CANVAS || size[1] < PictureLimits.MIN_CANVAS || size[0] > PictureLimits.MAX_CANVAS_WIDTH || size[1] > PictureLimits.MAX_CANVAS_HEIGHT) {
            problems.count("a canvas outside the sizes this mod draws");
            return null;
        }
        return new VobSubDecoder(problems, palette, size[0], size[1]);
    }

    /// reads the `size` and `palette` lines of the header text, leaving the rest out
    static boolean readPrivate(final byte[] data, final int[] palette, final int[] size)
    {
        // Only the first 4096 bytes are read, and ISO-8859-1 maps each byte to one char, so
        // decoding never fails.
        final String text = new String(data, 0, Math.min(data.length, PictureLimits.MAX_PRIVATE_BYTES), StandardCharsets.ISO_8859_1);
        boolean found = false;
        int at = 0;
        while (at < text.length()) {
            int end = at;
            // A line ends at either \n or \r, so \r\n leaves an empty line between them, which
            // matches neither prefix.
            while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r')
                end++;
            final String line = text.substring(at, end).strip();
            // A later size line overwrites an earlier one that parsed.
            if (line.startsWith("size:"))
                readSize(line.substring(5), size);
            // found follows the last palette line only, so a later bad palette line turns it false
            // even after a good one.
            if (line.startsWith("palette:"))
                found = readPalette(line.substring(8), palette);
            at = end + 1;
        }
        return found;
    }

    private static void readSize(final String value, final int[] size)
    {
        // For " 720x480", 720 and 480 are stored; when either part fails to parse or is zero, both
        // sizes stay as they were.
        final int x = value.indexOf('x');
        if (x < 0) return;
        final int width = number(value.substring(0, x).strip(), 10);
        final int height = number(value.substring(x + 1).strip(), 10);
        if (width > 0 && height > 0) {
            size[0] = width;
            size[1] = height;
        }
    }

    private static boolean readPalette(final String value, final int[] palette)
    {
        int filled = 0;
        int at = 0;
        // Takes up to sixteen comma-separated hex values and ignores any after them; an empty or
        // non-hex entry fails the whole line. A line with fewer than sixteen fails too, though it
        // has already written the entries it read.
        while (filled < 16 && at < value.length()) {
            final int comma = value.indexOf(',', at);
            final int end = comma < 0 ? value.length() : comma;
            final int rgb = number(value.substring(at, end).strip(), 16);
            if (rgb < 0) return false;
            palette[filled++] = rgb;
            at = end + 1;
        }
        return filled == 16;
    }

    private static int number(final String digits, final int radix)
    {
        // No sign is accepted and at most six digits are read, so a hex value stays below
        // 0x1000000 and a decimal one below a million, with no overflow; -1 marks failure.
        if (digits.isEmpty() || digits.length() > 6) return -1;
        int value = 0;
        for (int i = 0; i < digits.length(); i++) {
            final int digit = Character.digit(digits.charAt(i), radix);
            if (digit < 0) return -1;
            value = value * radix + digit;
        }
        return value;
    }

    @Override
    public int maxSampleBytes()
    {
        // The packet's own size field is sixteen bits, and check makes it equal the sample length,
        // so no sample over 65535 bytes can decode.
        return PictureLimits.VOBSUB_SAMPLE_BYTES;
    }

    @Override
    public SubtitleCue decode(final byte[] data, final long startMs, final long endMs)
    {
        // Samples are expected in start order; a step back is taken as a seek.
        if (startMs < lastStartMs) reset();
        lastStartMs = startMs;
        String bad = check(data);
        final Packet packet = bad == null ? control(data) : null;
        if (bad == null && packet == null)
            bad = "a DVD subtitle packet whose controls do not add up";
        if (bad == null)
            bad = usable(packet, data);
        if (bad == null) {
            decodedOne = true;
            return cue(data, packet, startMs, endMs);
        }
        problems.count(bad);
        // Only failures before the first good sample count toward refusing the track.
        if (!decodedOne) badSamples++;
        return null;
    }

    private static String check(final byte[] data)
    {
        // The first two bytes, big-endian, are the whole packet's size and must equal the sample
        // length.
        if (data.length < 4 || u16(data, 0) != data.length)
            return "a DVD subtitle packet whose size does not match";
        final int control = u16(data, 2);
        // Bytes 2 and 3 give the offset of the first control sequence, which needs four header
        // bytes; in a 100-byte sample, 96 passes and 97 is refused.
        if (control < 4 || control > data.length - 4)
            return "a DVD subtitle packet whose controls lie outside it";
        return null;
    }

    /// the delays, colours, area and field starts gathered from a packet's control sequences
    private static final class Packet
    {
        /**
         * -1 marks a value no command set; x1 stands for the whole area and top for both field
         * offsets.
         */
        long startDelay = -1;
        long stopDelay = -1;
        int colours = -1;
        int alphas = -1;
        int x1 = -1;
        int x2;
        int y1;
        int y2;
        int top = -1;
        int bottom;
    }

    /// reads the chain of control sequences into one packet
    private static Packet control(final byte[] data)
    {
        final Packet packet = new Packet();
        // Each sequence begins with a two-byte delay and the two-byte offset of the next sequence,
        // and its commands follow at at+4.
        int at = u16(data, 2);
        // a bound on the chain, so a looping packet ends
        for (int count = 0; count < PictureLimits.MAX_CONTROL_SEQUENCES; count++) {
            if (at > data.length - 4) return null;
            final int next = u16(data, at + 2);
            // A sequence with an unknown or overrunning command ends the chain, and what was
            // gathered so far is returned; usable later finds anything missing.
            if (!commands(data, at + 4, u16(data, at), packet))
                return packet;
            // the last sequence points at itself; one pointing back is broken
            if (next == at) return packet;
            // Offsets must only move forward, which together with the bound of 64 ends every
            // chain.
            if (next < at) return null;
            at = next;
        }
        return null;
    }

    /// reads one sequence's commands into the packet, or {@code false} when a command is unknown or runs past the sample
    private static boolean commands(final byte[] data, int at, final long delay, final Packet packet)
    {
        // Running off the end of the sample without 0xFF still counts as a good sequence.
        while (at < data.length) {
            final int command = data[at++] & 0xFF;
            final int left = data.length - at;
            switch (command) {
                case SEQUENCE_END -> { return true; }
                // Only the first start and the first stop in the chain are kept, each with the
                // delay of the sequence it appears in.
                case FORCED_START, START -> packet.startDelay = packet.startDelay < 0 ? delay : packet.startDelay;
                case STOP -> packet.stopDelay = packet.stopDelay < 0 ? delay : packet.stopDelay;
                case COLOURS, ALPHAS -> {
                    if (left < 2) return false;
                    // Later COLOURS or ALPHAS commands overwrite earlier ones.
                    if (command == COLOURS) packet.colours = u16(data, at); else packet.alphas = u16(data, at);
                    at += 2;
                }
                case AREA -> {
                    if (left < 6) return false;
                    // Six bytes pack four twelve-bit values: 00 02 CF 00 20 DF give x1 0, x2 719,
                    // y1 2, y2 223.
                    packet.x1 = ((data[at] & 0xFF) << 4) | ((data[at + 1] & 0xFF) >> 4);
                    packet.x2 = ((data[at + 1] & 0x0F) << 8) | (data[at + 2] & 0xFF);
                    packet.y1 = ((data[at + 3] & 0xFF) << 4) | ((data[at + 4] & 0xFF) >> 4);
                    packet.y2 = ((data[at + 4] & 0x0F) << 8) | (data[at + 5] & 0xFF);
                    at += 6;
                }
                case FIELDS -> {
                    if (left < 4) return false;
                    // Byte offsets, from the sample's start, of the first line of the top and the
                    // bottom field.
                    packet.top = u16(data, at);
                    packet.bottom = u16(data, at + 2);
                    at += 4;
                }
                case CHANGE_COLOURS -> {
                    // the length leaves room for the two bytes it is in
                    if (left < 2 || u16(data, at) < 2 || u16(data, at) > left) return false;
                    at += u16(data, at);
                }
                default -> { return false; }
            }
        }
        return true;
    }

    /// what is missing from a packet, or {@code null} when it holds a picture that fits its canvas
    private String usable(final Packet packet, final byte[] data)
    {
        // The area, both field offsets, the colours and the alphas must all have been set.
        if (packet.x1 < 0 || packet.top < 0 || packet.colours < 0 || packet.alphas < 0)
            return "a DVD subtitle packet missing its picture";
        // Coordinates are inclusive: x1 0 and x2 719 give a width of 720.
        final int width = packet.x2 - packet.x1 + 1;
        final int height = packet.y2 - packet.y1 + 1;
        // Multiplied as long; over 2,100,000 pixels is refused, which also keeps later int sizes
        // from overflowing.
        if (width < 1 || height < 1 || (long) width * height > PictureLimits.MAX_OBJECT_PIXELS)
            return "an object larger than this mod draws";
        // Only the top-left corner is checked here; the rest of the area goes to the crop.
        if (packet.x1 >= canvasWidth || packet.y1 >= canvasHeight)
            return "a picture outside its canvas";
        final int control = u16(data, 2);
        // Field data must lie between the packet's four-byte size header and its control area.
        if (packet.top < 4 || packet.top >= control || packet.bottom < 4 || packet.bottom >= control)
            return "a DVD subtitle packet whose picture lies outside it";
        return null;
    }

    /// draws one picture, or {@code null} when it is dropped
    private SubtitleCue cue(final byte[] data, final Packet packet, final long startMs, final long endMs)
    {
        // caps the pictures started in one second
        final long second = Math.floorDiv(startMs, 1000);
        if (second != rateSecond) {
            rateSecond = second;
            rateCount = 0;
        }
        // The count grows before the test, so the 31st picture in a second and every one after it
        // are dropped.
        if (++rateCount > MAX_RATE) {
            problems.count("more pictures a second than a film shows");
            return null;
        }
        // Delays are in ticks of 1024/90 ms; a delay of 45 starts the picture 512 ms after the
        // sample.
        final long start = startMs + (packet.startDelay < 0 ? 0 : packet.startDelay * 1024 / 90);
        // without a stop command the sample's own end is used
        long end = packet.stopDelay < 0 ? endMs : startMs + packet.stopDelay * 1024 / 90;
        end = Math.min(end, start + MAX_SHOWING_MS);
        if (end - start < MIN_SHOWING_MS) {
            problems.count("a picture shown too briefly to see");
            return null;
        }
        final int width = packet.x2 - packet.x1 + 1;
        final int height = packet.y2 - packet.y1 + 1;
        // Fits an int because usable capped the area; unset pixels stay at value 0.
        final byte[] index = new byte[width * height];
        allocated += index.length;
        pixels += 2L * index.length;
        final int control = u16(data, 2);
        // Both fields decode only up to the control area; the top writes even rows and the bottom
        // odd rows.
        field(data, packet.top, control, index, width, height, 0);
        field(data, packet.bottom, control, index, width, height, 1);

        final int[] palette = new int[4];
        // Nibble v of the colours and alphas belongs to value v, lowest nibble first. Alpha 15
        // times 17 gives 255 in the top byte, so alphas 0xFFF0 make value 0 clear and the others
        // opaque.
        for (int v = 0; v < 4; v++) {
            final int alpha = (packet.alphas >> (4 * v)) & 0x0F;
            palette[v] = (alpha * 17 << 24) | (colours[(packet.colours >> (4 * v)) & 0x0F] & 0x00FFFFFF);
        }
        final SubtitlePicture.Part part = PictureLimits.crop(index, width, 0, 0, width, height, packet.x1, packet.y1, palette, canvasWidth, canvasHeight);
        // The index array is already counted in allocated when the crop drops the picture.
        if (part == null) return null;
        allocated += part.pixels().length;
        return SubtitleCue.picture(start, end, SubtitlePicture.of(canvasWidth, canvasHeight, List.of(part),
                PictureLimits.trim(palette), SubtitlePicture.OWN_PIXELS));
    }

    /// one field of the picture, every second line starting at {@code first}
    static void field(final byte[] data, final int from, final int end, final byte[] index, final int width, final int height, final int first)
    {
        // Positions count nibbles: byte from gives nibble from*2, and reading stops before the
        // control area's first nibble.
        int nibble = from * 2;
        final int last = end * 2;
        for (int y = first; y < height; y += 2) {
            int x = 0;
            while (x < width) {
                int v = 0;
                for (int digits = 0; digits < 4; digits++) {
                    // a small value means the code runs on into the next nibble
                    if (digits != 0 && v >= 1 << (2 * digits)) break;
                    // Running out of data ends the whole field, leaving its remaining lines at
                    // value 0.
                    if (nibble >= last) return;
                    // An even position takes the byte's high nibble, an odd one its low nibble.
                    v = (v << 4) | ((data[nibble >> 1] >> ((nibble & 1) == 0 ? 4 : 0)) & 0x0F);
                    nibble++;
                }
                final int run = v >> 2;
                // a run of zero fills the rest of the line
                final int n = run == 0 ? width - x : Math.min(run, width - x);
                // Value 0 is not written, since the array starts at zero.
                if ((v & 3) != 0)
                    Arrays.fill(index, y * width + x, y * width + x + n, (byte) (v & 3));
                x += n;
            }
            // each line starts on a whole byte
            nibble = (nibble + 1) & ~1;
        }
    }

    // the longest a picture stays shown
    private static final long MAX_SHOWING_MS = 600_000;

    // shorter pictures are dropped
    private static final long MIN_SHOWING_MS = 20;
    // pictures allowed to start in one second
    private static final int MAX_RATE = 30;

    /**
     * Clears only the timing and rate state; totals and the refusal count stay.
     */
    @Override
    public void reset()
    {
        lastStartMs = Long.MIN_VALUE;
        rateSecond = Long.MIN_VALUE;
        rateCount = 0;
    }

    @Override
    public long pixels()
    {
        return pixels;
    }

    @Override
    public long allocated()
    {
        return allocated;
    }

    // bad samples before any good one after which the track is refused
    private static final int REFUSE_AFTER = 16;

    /**
     * True once sixteen samples failed before any decoded.
     */
    @Override
    public boolean refused()
    {
        return !decodedOne && badSamples >= REFUSE_AFTER;
    }

    private static int u16(final byte[] bytes, final int at)
    {
        // Big-endian; every caller checks first that at+1 lies inside the array.
        return ((bytes[at] & 0xFF) << 8) | (bytes[at + 1] & 0xFF);
    }
}
