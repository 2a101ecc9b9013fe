/*
 * Splits each sample into its segments and sends each one by type: a composition opens a display
 * set, window, palette and object segments add to it, and an end segment closes it through finish,
 * which builds the cue. Objects and palettes stay in shared maps across display sets until a
 * composition starts a new epoch or reset runs, so later sets can name them again. The last full
 * picture is kept in shown so that a palette-only set can reuse its parts. Once drop sets
 * dropping, the rest of the set is ignored until the next composition or end. The pixels,
 * allocated and badSamples counters feed pixels(), allocated() and refused().
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes HDMV presentation-graphics segments, the bitmap subtitle format on
 * Blu-rays, into SubtitlePictures. A sample is one display set: a composition,
 * window, palette and object definitions, and an end marker.
 *
 * <p>Every length in a header is checked against the bytes around it before
 * it is used, and every size against the limits below before anything is
 * allocated. A broken segment drops the rest of its display set.
 */
public final class PgsDecoder implements CueDecoder {

    /**
     * Compared against the first byte of each segment header.
     */
    static final int PALETTE = 0x14, OBJECT = 0x15, COMPOSITION = 0x16,
            WINDOWS = 0x17, END = 0x80;

    /**
     * EPOCH_START is tested on composition byte 7, the fragment bits on an object's sequence byte,
     * and CROPPED on placement byte 3, so the shared value 0x80 never clashes.
     */
    private static final int EPOCH_START = 0x80, FIRST_FRAGMENT = 0x80, LAST_FRAGMENT = 0x40,
            CROPPED = 0x80;

    /** Where one object of a display set goes. */
    private record Placement(int objectId, int x, int y, boolean cropped,
                             int cropX, int cropY, int cropW, int cropH) {}

    /**
     * paletteUpdate comes from the high bit of composition byte 8, and placed is what picture
     * later draws.
     */
    private record Composition(int width, int height, boolean paletteUpdate, int paletteId,
                               List<Placement> placed) {}

    /** An object's data gathered across fragments. */
    private static final class PgsObject {
        /**
         * expected is the run-data length from the header. reserved is expected plus width*height,
         * and start charges it to epochReserved.
         */
        int width, height, expected;
        long reserved;
        byte[] data;        // grows up to "expected"; null once expanded or dropped
        /**
         * Bytes copied into data so far; append keeps it at or below expected.
         */
        int filled;
        byte[] pixels;      // width*height palette indices, or null
        /**
         * Used by start to take a replaced object's bytes back out of epochBytes.
         */
        long bytes() { return (data == null ? 0 : data.length) + (pixels == null ? 0 : pixels.length); }
    }

    private final DecodeProblems problems;

    /**
     * Keyed by the 16-bit object id; start refuses a new id once 64 are held.
     */
    private final Map<Integer, PgsObject> objects = new HashMap<>();
    /**
     * One slot per palette id 0 to 7, each 256 ARGB entries made the first time that id is
     * defined.
     */
    private final int[][] palettes = new int[PictureLimits.MAX_PALETTES][];

    /**
     * epochBytes counts the run data and pixels actually held. epochReserved is the sum of the
     * objects' reserved sizes, which start keeps at or below 8388608.
     */
    private long epochBytes, epochReserved;

    /** The display set being received: null outside one. */
    private Composition composition;
    /** Start of the display set being received. */
    private long setStartMs;
    /**
     * Set to 1 by each composition; decode drops the set once it passes 256.
     */
    private int segments;
    /**
     * While set, later segments of the set are ignored and further drop reasons are not counted.
     */
    private boolean dropping;

    private SubtitlePicture shown;
    private long shownStartMs;
    /**
     * A sample starting earlier than this makes decode reset all state.
     */
    private long lastStartMs = Long.MIN_VALUE;
    /**
     * rateSecond is the whole second of the set's start, and rateCount is how many sets have
     * finished within it.
     */
    private long rateSecond = Long.MIN_VALUE;
    private int rateCount;

    /**
     * Running totals that reset() leaves alone.
     */
    private long pixels, allocated;
    private boolean decodedOne;
    private boolean sampleDropped;
    private int badSamples;

    public PgsDecoder(DecodeProblems problems) {
        this.problems = problems;
    }

    @Override
    public int maxSampleBytes() {
        return PictureLimits.PGS_SAMPLE_BYTES;
    }

    @Override
    public SubtitleCue decode(byte[] data, long startMs, long endMs) {
        // Going back in time, for example after a seek, forgets every object, palette and shown
        // picture.
        if (startMs < lastStartMs) reset();
        lastStartMs = startMs;
        sampleDropped = false;
        SubtitleCue out = null;
        int at = 0;
        // Segments sit end to end; each length is checked against the bytes
        // left in the sample before the segment is read.
        while (at < data.length) {
            // A segment header is three bytes: the type, then a big-endian 16-bit body length.
            if (data.length - at < 3) { drop("a segment cut short"); break; }
            int type = data[at] & 0xFF;
            int size = u16(data, at + 1);
            int body = at + 3;
            // For example, a 10-byte sample whose first header gives size 8 has its body at 3 with
            // only 7 bytes left, so it is dropped.
            if (size > data.length - body) { drop("a segment longer than its sample"); break; }
            // Compositions are left out because composition() itself sets the count back to 1.
            if (type != COMPOSITION && ++segments > PictureLimits.MAX_SEGMENTS_PER_SET) {
                drop("too many segments in a display set");
            }
            // If a sample closes more than one display set, the last cue is the one returned.
            SubtitleCue cue = segment(type, data, body, size, startMs, endMs);
            if (cue != null) out = cue;
            // A segment type this decoder doesn't know ends the sample.
            if (type != COMPOSITION && type != WINDOWS && type != PALETTE && type != OBJECT && type != END) break;
            at = body + size;
        }
        // Only samples seen before any set has decoded count toward refused().
        if (sampleDropped && !decodedOne) badSamples++;
        return out;
    }

    private SubtitleCue segment(int type, byte[] data, int body, int size, long startMs, long endMs) {
        switch (type) {
            case COMPOSITION -> composition(data, body, size, startMs);
            case WINDOWS -> windows(data, body, size);
            case PALETTE -> palette(data, body, size);
            case OBJECT -> object(data, body, size);
            case END -> { return finish(endMs); }
            default -> drop("not a picture subtitle segment");
        }
        return null;
    }

    private void composition(byte[] data, int body, int size, long startMs) {
        // The earlier set is counted as unfinished, and the new composition replaces it.
        if (composition != null && !dropping) problems.count("a display set without its end");
        composition = null;
        dropping = false;
        segments = 1;
        setStartMs = startMs;
        // The fixed part is 11 bytes: width at 0, height at 2, flags at 7, the palette-update bit
        // at 8, the palette id at 9 and the object count at 10, with the placements after it.
        if (size < 11) { drop("a composition cut short"); return; }
        int width = u16(data, body), height = u16(data, body + 2);
        if (width < PictureLimits.MIN_CANVAS || height < PictureLimits.MIN_CANVAS || width > PictureLimits.MAX_CANVAS_WIDTH || height > PictureLimits.MAX_CANVAS_HEIGHT) {
            drop("a canvas outside the sizes this mod draws");
            return;
        }
        int count = data[body + 10] & 0xFF;
        if (count > PictureLimits.MAX_OBJECTS_SHOWN) { drop("more objects shown at once than the format allows"); return; }
        // This clearing happens before the placements are checked, so an epoch start whose
        // placements are cut short still empties the epoch.
        if ((data[body + 7] & EPOCH_START) != 0) {
            // A new epoch forgets every object and palette.
            objects.clear();
            Arrays.fill(palettes, null);
            epochBytes = epochReserved = 0;
            shown = null;
        }
        List<Placement> placed = placements(data, body + 11, body + size, count);
        if (placed == null) { drop("a composition cut short"); return; }
        composition = new Composition(width, height, (data[body + 8] & 0x80) != 0,
                data[body + 9] & 0xFF, placed);
    }

    /** Null when the placements run past the end of the segment. */
    private static List<Placement> placements(byte[] data, int at, int end, int count) {
        // Each entry is 8 bytes: object id at 0, flags at 3, x at 4 and y at 6. A cropped entry
        // adds crop x, y, width and height at 8 to 14, making it 16 bytes. For example, two
        // uncropped entries need a segment of at least 27 bytes.
        List<Placement> placed = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            if (end - at < 8) return null;
            boolean cropped = (data[at + 3] & CROPPED) != 0;
            if (cropped && end - at < 16) return null;
            placed.add(new Placement(u16(data, at), u16(data, at + 4), u16(data, at + 6), cropped,
                    cropped ? u16(data, at + 8) : 0, cropped ? u16(data, at + 10) : 0,
                    cropped ? u16(data, at + 12) : 0, cropped ? u16(data, at + 14) : 0));
            at += cropped ? 16 : 8;
        }
        return placed;
    }

    private void windows(byte[] data, int body, int size) {
        if (!inSet()) return;
        // The windows are never drawn into; only their count is checked.
        if (size < 1 || (data[body] & 0xFF) > PictureLimits.MAX_WINDOWS) drop("more windows than the format allows");
    }

    private void palette(byte[] data, int body, int size) {
        if (!inSet()) return;
        // The body is a palette id, a second byte that is skipped, then 5-byte entries of index,
        // Y, Cr, Cb and alpha. A size of 12, for example, gives two entries.
        if (size < 2 || (size - 2) % 5 != 0) { drop("a palette cut short"); return; }
        int id = data[body] & 0xFF;
        if (id >= PictureLimits.MAX_PALETTES) { drop("a palette number past the format's"); return; }
        // An index given twice is simply overwritten by its later entry.
        if ((size - 2) / 5 > PictureLimits.MAX_PALETTE_ENTRIES) { drop("more palette entries than the format allows"); return; }
        if (palettes[id] == null) {
            // Charged as 256 ints of 4 bytes each.
            palettes[id] = new int[256];
            allocated += 1024;
        }
        // The colour matrix differs with the canvas height.
        boolean hd = composition.height > 576;
        for (int at = body + 2; at < body + size; at += 5) {
            palettes[id][data[at] & 0xFF] = argb(data[at + 1] & 0xFF, data[at + 2] & 0xFF,
                    data[at + 3] & 0xFF, data[at + 4] & 0xFF, hd);
        }
    }

    private void object(byte[] data, int body, int size) {
        if (!inSet()) return;
        // The header is a 16-bit id at 0 and the sequence flags at byte 3; byte 2 is not read.
        if (size < 4) { drop("an object cut short"); return; }
        int id = u16(data, body);
        int sequence = data[body + 3] & 0xFF;
        int from = body + 4;
        PgsObject object;
        // A first fragment always replaces any object with the same id. A continuation needs an
        // object whose data is still there, that is, one not yet expanded or dropped.
        if ((sequence & FIRST_FRAGMENT) != 0) {
            object = start(id, data, body, size);
            if (object == null) return;
            from = body + 11; // the first fragment also carries the data length, width and height
        } else {
            object = objects.get(id);
            if (object == null || object.data == null) {
                drop("an object continued without its start");
                return;
            }
        }
        if (!append(object, data, from, body + size - from)) return;
        // The object is expanded even if fewer than expected bytes arrived; expandRuns decides
        // whether the bitmap is whole.
        if ((sequence & LAST_FRAGMENT) != 0) expand(object);
    }

    /** Starts an object from its first fragment's header, checking the limits first. */
    private PgsObject start(int id, byte[] data, int body, int size) {
        if (size < 11) { drop("an object cut short"); return null; }
        // For example, a field of 1004 means 1000 run bytes; a field below 4 gives a negative
        // length, which is refused below.
        int length = u24(data, body + 4) - 4; // the length counts the four bytes of width and height
        int width = u16(data, body + 7), height = u16(data, body + 9);
        if (width < 1 || height < 1 || width > 4096 || height > 2304
                || (long) width * height > PictureLimits.MAX_OBJECT_PIXELS) {
            drop("an object larger than this mod draws");
            return null;
        }
        if (length < 0 || length > PictureLimits.MAX_OBJECT_DATA) {
            drop("an object's data longer than this mod reads");
            return null;
        }
        PgsObject old = objects.get(id);
        if (old == null && objects.size() >= PictureLimits.MAX_OBJECTS_PER_EPOCH) {
            drop("more objects in an epoch than the format allows");
            return null;
        }
        long reserve = length + (long) width * height;
        // A replaced object's reservation is given back first. With 8,000,000 reserved, 500,000 of
        // it by the old object, a new 900,000 totals 8,400,000, which is over the cap, so the
        // object is dropped.
        if (epochReserved - (old == null ? 0 : old.reserved) + reserve > PictureLimits.MAX_EPOCH_BYTES) {
            drop("an epoch larger than this mod keeps");
            return null;
        }
        // Accounts are changed only after every check passes, so a refused start leaves the old
        // object untouched.
        if (old != null) { epochBytes -= old.bytes(); epochReserved -= old.reserved; }
        PgsObject object = new PgsObject();
        object.width = width;
        object.height = height;
        object.expected = length;
        object.reserved = reserve;
        epochReserved += reserve;
        object.data = new byte[0]; // grown as the fragments arrive, charged as it grows
        objects.put(id, object);
        return object;
    }

    private boolean append(PgsObject object, byte[] data, int from, int length) {
        // The object stays in the map with null data, so its continuations are refused and
        // compositions naming it fail.
        if (length > object.expected - object.filled) {
            drop("an object longer than it said");
            epochBytes -= object.data.length;
            object.data = null;
            return false;
        }
        if (object.filled + length > object.data.length) {
            // Grow by doubling, never past the length the header gave.
            int grown = (int) Math.min(object.expected, Math.max(object.filled + length,
                    2L * object.data.length));
            epochBytes += grown - object.data.length;
            // Each new array is charged in full, not just the growth.
            allocated += grown;
            object.data = Arrays.copyOf(object.data, grown);
        }
        System.arraycopy(data, from, object.data, object.filled, length);
        object.filled += length;
        return true;
    }

    /** Expands the run data into the object's bitmap; an incomplete bitmap is dropped. */
    private void expand(PgsObject object) {
        // Fits in an int because start caps width*height at 2,100,000.
        byte[] out = new byte[object.width * object.height]; // already counted in reserved
        allocated += out.length;
        pixels += out.length;
        boolean whole = expandRuns(object.data, object.filled, out, object.width, object.height);
        epochBytes += out.length - object.data.length; // the run data is released
        object.data = null;
        // pixels stays null, so any composition naming this object is refused.
        if (!whole) {
            epochBytes -= out.length;
            drop("an object's picture data ends early");
            return;
        }
        object.pixels = out;
    }

    /** True when every row was reached; rows before a broken one are drawn. */
    static boolean expandRuns(byte[] in, int length, byte[] out, int width, int height) {
        // A nonzero byte is one pixel of that colour. A 0 byte is followed by flags: 0 ends the
        // line, the low 6 bits give the run, 0x40 adds a low length byte, and 0x80 adds an
        // explicit colour, otherwise the colour is 0. For example, 00 4A 05 gives a run of 10<<8|5
        // = 2565 pixels of colour 0.
        int x = 0, y = 0, i = 0;
        while (i < length && y < height) {
            int run = 1, colour = in[i++] & 0xFF;
            if (colour == 0) {
                if (i >= length) break;
                int flags = in[i++] & 0xFF;
                if (flags == 0) { x = 0; y++; continue; } // end of line
                run = flags & 0x3F;
                if ((flags & 0x40) != 0) {
                    if (i >= length) break;
                    run = run << 8 | (in[i++] & 0xFF);
                }
                if ((flags & 0x80) != 0) {
                    if (i >= length) break;
                    colour = in[i++] & 0xFF;
                }
            }
            // A run is cut at the row's end; x never wraps, and only an end-of-line moves to the
            // next row.
            int n = Math.min(run, width - x);
            // Colour 0 is left as the zero the new array already holds.
            if (n > 0 && colour != 0) {
                Arrays.fill(out, y * width + x, y * width + x + n, (byte) colour);
            }
            x += n;
        }
        // Also true when the last row is full but lacks its end-of-line. For example, at width 4
        // and height 2, the loop ends at y=1 and x=4, which counts as whole.
        return y >= height || (y == height - 1 && x >= width);
    }

    private SubtitleCue finish(long endMs) {
        if (composition == null) {
            // Counted unless the display set was already being dropped.
            if (!dropping) drop("an end without its composition");
            dropping = false;
            return null;
        }
        Composition shownSet = composition;
        // Read before the fields are cleared so the next composition starts fresh either way.
        boolean bad = dropping;
        composition = null;
        dropping = false;
        if (bad) return null;
        decodedOne = true;
        // floorDiv keeps negative starts in the right second. For example, starts of 1999 and 2000
        // ms fall in seconds 1 and 2.
        long second = Math.floorDiv(setStartMs, 1000);
        if (second != rateSecond) { rateSecond = second; rateCount = 0; }
        // Counted before the picture is built, so sets that later give nothing still use up the
        // allowance. Every set past the 30th in the same second is refused.
        if (++rateCount > PictureLimits.MAX_SETS_PER_SECOND) {
            problems.count("more display sets a second than a film shows");
            return null;
        }
        SubtitlePicture picture = picture(shownSet);
        if (picture == null) return null;
        // Ends are clamped to ten minutes after the start.
        long end = Math.min(endMs, setStartMs + PictureLimits.MAX_PICTURE_MILLIS);
        // For example, a start of 1000 and an endMs of 1010 lasts 10 ms and is refused.
        if (end - setStartMs < PictureLimits.MIN_PICTURE_MILLIS) {
            // Shown for too short a time for anyone to see it.
            problems.count("a picture shown too briefly to see");
            return null;
        }
        return SubtitleCue.picture(setStartMs, end, picture);
    }

    /** Builds the draw list from the placements whose objects were decoded. */
    private SubtitlePicture picture(Composition set) {
        if (set.placed.isEmpty()) { shown = null; return null; } // nothing to show now
        // The id byte can be up to 255; ids of 8 or more are treated as undefined.
        int[] palette = set.paletteId < PictureLimits.MAX_PALETTES ? palettes[set.paletteId] : null;
        if (palette == null) {
            problems.count("a composition naming a palette it never defined");
            shown = null;
            return null;
        }
        palette = PictureLimits.trim(palette);
        if (set.paletteUpdate && shown != null) {
            // A palette-only update redraws nothing: the last objects stay up
            // with the new palette.
            return paletteOnly(set, palette);
        }
        List<SubtitlePicture.Part> parts = new ArrayList<>(set.placed.size());
        for (Placement placement : set.placed) {
            PgsObject object = objects.get(placement.objectId);
            if (object == null || object.pixels == null) {
                // The composition names an object that was never decoded:
                // a set is drawn whole or not at all.
                problems.count("a composition naming an object it never defined");
                shown = null;
                return null;
            }
            SubtitlePicture.Part part = place(placement, object, palette, set);
            // A placement that PictureLimits.crop rejects is left out without failing the set.
            if (part != null) parts.add(part);
        }
        if (parts.isEmpty()) { shown = null; return null; }
        // A full redraw passes -1, where paletteOnly passes the time its pixels were first shown.
        shown = SubtitlePicture.of(set.width, set.height, parts, palette, SubtitlePicture.OWN_PIXELS);
        // Recorded so paletteOnly can carry this start forward.
        shownStartMs = setStartMs;
        return shown;
    }

    /** Crops one placed object out of its bitmap; null when PictureLimits.crop gives nothing. */
    private SubtitlePicture.Part place(Placement placement, PgsObject object,
                                       int[] palette, Composition set) {
        // The crop is clamped into the bitmap. For a 100-pixel-wide object, a crop at x 90 with
        // width 30 becomes sx=90, sw=10, and a crop x past the width gives sw=0.
        int sx = 0, sy = 0, sw = object.width, sh = object.height;
        if (placement.cropped) {
            sx = Math.min(placement.cropX, object.width);
            sy = Math.min(placement.cropY, object.height);
            sw = Math.min(placement.cropW, object.width - sx);
            sh = Math.min(placement.cropH, object.height - sy);
        }
        pixels += (long) sw * sh; // the work scanned, kept or not
        SubtitlePicture.Part part = PictureLimits.crop(object.pixels, object.width,
                sx, sy, sw, sh, placement.x, placement.y, palette, set.width, set.height);
        // Charged with the size of the part's own pixel array.
        if (part != null) allocated += part.pixels().length;
        return part;
    }

    /**
     * A palette-only set redraws nothing: the parts of the last picture stay
     * where they were and only the palette changes.
     */
    private SubtitlePicture paletteOnly(Composition set, int[] palette) {
        if (set.width != shown.canvasWidth() || set.height != shown.canvasHeight()) {
            // A different canvas: there is no picture the palette could apply to.
            shown = null;
            return null;
        }
        List<SubtitlePicture.Part> parts = new ArrayList<>(shown.parts().size());
        for (SubtitlePicture.Part part : shown.parts()) {
            // Only position and size are carried over; the pixel arrays are passed as null.
            parts.add(new SubtitlePicture.Part(part.x(), part.y(), part.width(), part.height(), null));
        }
        // Keeps the time the pixels were first shown.
        long from = shown.paletteOnly() ? shown.pixelsFrom() : shownStartMs;
        return SubtitlePicture.of(set.width, set.height, parts, palette, from);
    }

    /** Whether the current display set is still being received and sane. */
    private boolean inSet() {
        // A segment outside any set counts one problem and starts dropping; inside a dropped set
        // it only marks the sample.
        if (composition == null || dropping) {
            if (!dropping) drop("a segment before its composition");
            sampleDropped = true;
            return false;
        }
        return true;
    }

    private void drop(String reason) {
        sampleDropped = true;
        // Only the first reason in a display set is counted.
        if (!dropping) problems.count(reason);
        dropping = true;
    }

    @Override
    public void reset() {
        objects.clear();
        Arrays.fill(palettes, null);
        epochBytes = epochReserved = 0;
        composition = null;
        shown = null;
        dropping = false;
        segments = 0;
        lastStartMs = Long.MIN_VALUE;
        rateSecond = Long.MIN_VALUE;
        rateCount = 0;
    }

    @Override public long pixels() { return pixels; }
    @Override public long allocated() { return allocated; }
    /**
     * Once any set has decoded, this never turns true.
     */
    @Override public boolean refused() { return !decodedOne && badSamples >= PictureLimits.BAD_SAMPLES_BEFORE_REFUSAL; }

    long epochBytes() { return epochBytes; }

    /** Converts one YCbCr palette entry to ARGB: BT.709 for HD canvases, BT.601 otherwise. */
    static int argb(int y, int cr, int cb, int alpha, boolean hd) {
        // Fixed point scaled by 256, with +128 for rounding before the >>8. For example, y=235
        // with cr=cb=128 gives c=65390, which shifts to 255, so the pixel is white.
        int c = 298 * (y - 16) + 128, d = cb - 128, e = cr - 128;
        int red, green, blue;
        if (hd) {
            red = c + 459 * e;
            green = c - 55 * d - 136 * e;
            blue = c + 541 * d;
        } else {
            red = c + 409 * e;
            green = c - 100 * d - 208 * e;
            blue = c + 516 * d;
        }
        return alpha << 24 | clamp(red >> 8) << 16 | clamp(green >> 8) << 8 | clamp(blue >> 8);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /**
     * Big-endian; the caller must ensure at+1 is in range.
     */
    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    private static int u24(byte[] b, int at) {
        return (b[at] & 0xFF) << 16 | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF);
    }
}
