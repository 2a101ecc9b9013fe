/*
 * Packs each clipped place's shape list into a float table of fixed-size records, returns the
 * record index the place should use, and writes the table into a uniform buffer at an aligned
 * stride. Record 0 is always the unclipped record. clear resets the table between uses, and add
 * appends records, reusing the previous one when consecutive places carry the very same list
 * object.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armaweave.gpu.ClipShader;
import dev.calbevel.armaweave.host.RasterBackend;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * The shaped-region clips a frame carries, packed up to eight to a record into the one {@code vec4}
 * table the shader reads. A place carrying the same clip list as the place before it reuses that
 * record instead of packing it again.
 *
 * <p>Records sit in one contiguous table and are uploaded at a fixed stride, one record per block
 * range.
 */
final class ShapeRecords {

    /** Clips per record; a place carrying more keeps only its last eight. */
    static final int MAX = 8;
    /** A shape is five vec4s, so eight shapes plus the count header. */
    static final int VEC4S = 1 + 8 * 5;
    /** Floats one record occupies. */
    static final int FLOATS = VEC4S * 4;
    /** One record's bytes. */
    static final int BYTES = FLOATS * Float.BYTES;
    /**
     * With VEC4S at 41, FLOATS is 164 and BYTES is 656, so STRIDE rounds up to 768.
     */
    static final int STRIDE = (BYTES + 255) & ~255; // uniform buffer offsets are aligned to 256 bytes

    /**
     * The block as the shader source declares it - one line, so swapping it for a plain uniform can
     * never leave the body and the declaration disagreeing.
     */
    static final String BLOCK = "layout(std140) uniform Shapes {\n    vec4 ShapeData[" + VEC4S + "];\n};";

    /**
     * Room for eight records at first; add doubles the array as needed.
     */
    private float[] data = new float[FLOATS * 8];
    private int count = 1; // slot 0 is the unclipped record
    private List<RasterBackend.ShapeClip> last;
    /**
     * Index of the record packed for last; meaningful only while last is non-null.
     */
    private int lastAt;

    void clear() {
        // Zeroes only records 1 to count-1 and leaves slot 0 alone, so a shorter record packed
        // later into a slot does not keep an old tail.
        Arrays.fill(data, FLOATS, count * FLOATS, 0f);
        count = 1;
        last = null;
    }

    /** The record for this place's clips, or 0 for a place that is not clipped. */
    int add(RasterBackend.Place place) {
        List<RasterBackend.ShapeClip> list = place.clipped() ? place.shapes : null;
        if (list == null || list.isEmpty()) {
            return 0;
        }
        // Identity comparison, not equals: an equal but separate list is packed again into a new
        // record.
        if (list == last) {
            return lastAt; // the same list as the last place: reuse its record
        }

        // With twelve clips, subList(4, 12) keeps the last eight.
        List<RasterBackend.ShapeClip> kept =
                list.size() > MAX ? list.subList(list.size() - MAX, list.size()) : list;
        float[] record = ClipShader.pack(kept);

        // With count at 8 and room for 8 records, (8+1)*164 exceeds 1312, so the array doubles to
        // hold 16 records.
        if ((count + 1) * FLOATS > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        System.arraycopy(record, 0, data, count * FLOATS, record.length);
        last = list;
        lastAt = count;
        return count++;
    }

    int count() {
        return count;
    }

    /** The whole table: records sit FLOATS apart; only the first (4 + count*20) floats of each are read. */
    float[] data() {
        return data;
    }

    /** Floats the record in slot {@code block} actually reads: count header + per-shape payload. */
    int used(int block) {
        // The header's first float holds the shape count; with 3 shapes this gives 4 + 3*20 = 64
        // floats.
        return 4 + (int) data[block * FLOATS] * 5 * 4;
    }

    /**
     * The surface fragment source with the block swapped for a plain uniform array, for paths
     * without uniform buffers.
     */
    static String plainUniforms(String fragment) {
        // Throws rather than returning the source unchanged, because replace would silently do
        // nothing if the declaration differed.
        if (!fragment.contains(BLOCK)) {
            throw new IllegalStateException("weave_surface.fsh lacks its Shapes block");
        }
        return fragment.replace(BLOCK, "uniform vec4 ShapeData[" + VEC4S + "];");
    }

    /** Writes every record, each zero-padded to {@link #STRIDE} bytes. */
    void put(ByteBuffer out) {
        for (int b = 0; b < count; b++) {
            int start = out.position();
            for (int i = 0; i < FLOATS; i++) {
                out.putFloat(data[b * FLOATS + i]);
            }
            // Pads each record out to STRIDE bytes from its own start, so record b begins at
            // b*STRIDE; out needs count*STRIDE bytes remaining or putFloat overflows.
            while (out.position() < start + STRIDE) {
                out.put((byte) 0);
            }
        }
    }
}
