/*
 * Builds the card-side plan for one decoded picture. plan checks the fit rule and returns null, a
 * header-only DEPTH plan with the picture's own colour codes, or a TONE plan from tone. The TONE
 * plan writes the ToSdr state and tables after the header and records their byte offsets in it, so
 * a reader finds every table from the header alone. Every write uses an absolute index, so the
 * buffer's position stays at 0.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.host.ColorMath;
import dev.calbevel.armaweave.media.wire.FitRule;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plans the conversion the graphics card applies to a decoded picture: none when it already fits, a depth change, or a
 * tone map carrying the {@link ColorMath.ToSdr.Parts} tables, all laid out in one little-endian direct buffer.
 */
public final class CardFit {

    private CardFit() {
    }

    // the plan's fields, in 4-byte words: a header of HEADER words, then the tables at the byte offsets it gives, the
    // sRGB bytes padded to a multiple of four
    static final int KIND = 0, IN_DEPTH = 1, OUT_DEPTH = 2, PRIMARIES = 3, TRANSFER = 4, MATRIX = 5, RANGE = 6;
    static final int HLG = 7, GAMUT = 8, MAPPED = 9, TABLE = 10, GAIN_STEPS = 11, SCALE_STEPS = 12;
    static final int SRGB_FIRST = 13, SRGB_SHIFT = 14, SRGB_COUNT = 15;
    static final int LINEAR_AT = 16, GAIN_AT = 17, SCALE_AT = 18, SRGB_AT = 19;
    static final int YUV = 20;                // 7 floats: the tone's YCbCr matrix
    static final int XMAX = 27, YWHITE = 28, KR = 29, KG = 30, KB = 31, GAIN_SCALE = 32;
    static final int TO_BT709 = 33;           // 9 floats
    /**
     * The word indices are byte offsets divided by 4; HLG_CURVE's three doubles fill words 42 to
     * 47, ending exactly at HEADER.
     */
    static final int HLG_CURVE = 42;          // A, B, C as doubles
    static final int HEADER = 48;

    public static final int DEPTH = 1, TONE = 2;

    private static final int H273_BT709 = 1, LIMITED = 1;

    /**
     * The plan for a picture of this size, depth and colour, or null when the rule leaves it as it is: a {@link #DEPTH}
     * header alone, or a {@link #TONE} plan when the rule tone-maps the transfer.
     */
    public static ByteBuffer plan(FitRule rule, int width, int height, int inDepth, int primaries, int transfer, int matrix, int range, float maxCll, float maxMastering) {
        // A plan is made only when the rule is sized, the size fits and the rule does not already
        // accept this depth and transfer.
        if (rule.sized() && rule.sizeFits(width, height) && !rule.fits(DEPTH, width, height, inDepth, transfer)) {
            var kernel = new Picture(1, inDepth, width, height, null, null, 0L, 0L, primaries, transfer, matrix, range, 0);
            // The input depth is at least 8.
            var in = inDepth > 8 ? inDepth : 8;
            var tone = rule.toneMaps(transfer) ? FitTone.of(kernel, in, maxCll, maxMastering) : null;

            // With no tone map from the rule, or none from FitTone, only the depth changes.
            if (tone == null) {
                return header(ByteBuffer.allocateDirect(4 * HEADER).order(ByteOrder.LITTLE_ENDIAN), DEPTH, in, rule.depth(), primaries, transfer, matrix, range);
            }
            return tone(tone, in, rule.depth());
        }

        return null;
    }

    /** The plan's kind, {@link #DEPTH} or {@link #TONE}. */
    public static int kind(ByteBuffer plan) {
        return plan.getInt(KIND);
    }

    private static ByteBuffer header(ByteBuffer b, int kind, int in, int out, int primaries, int transfer, int matrix, int range) {
        return b.putInt(4 * KIND, kind).putInt(4 * IN_DEPTH, in).putInt(4 * OUT_DEPTH, out).putInt(4 * PRIMARIES, primaries).putInt(4 * TRANSFER, transfer).putInt(4 * MATRIX, matrix).putInt(4 * RANGE, range);
    }

    private static ByteBuffer tone(FitTone tone, int in, int out) {
        var t = tone.map().parts();

        // byte offsets of the tables after the header
        var linearAt = 4 * HEADER;
        // With ColorMath's tables, linearAt = 192 and 4097 linear floats give gainAt = 16580. 2050
        // gain floats then give scaleAt = 24780, and 4098 scale floats give srgbAt = 41172.
        // Finally, 7169 sRGB bytes padded to 7172 make 48344 bytes.
        var gainAt = linearAt + 4 * t.linear().length;
        var scaleAt = gainAt + 4 * t.gain().length;
        var srgbAt = scaleAt + 4 * t.scale().length;
        var size = srgbAt + (t.srgb().length + 3 & ~3);

        // A tone plan states BT.709 and limited range as its colour codes, not the picture's.
        var b = header(ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN), TONE, in, out, H273_BT709, H273_BT709, H273_BT709, LIMITED);

        b.putInt(4 * HLG, t.hlg() ? 1 : 0).putInt(4 * GAMUT, t.gamut() ? 1 : 0).putInt(4 * MAPPED, t.mapped() ? 1 : 0);
        // Step counts are recovered from the lengths: the linear table has one spare entry, gain
        // and scale two each.
        b.putInt(4 * TABLE, t.linear().length - 1).putInt(4 * GAIN_STEPS, t.gain().length - 2).putInt(4 * SCALE_STEPS, t.scale().length - 2);
        b.putInt(4 * SRGB_FIRST, t.srgbFirst()).putInt(4 * SRGB_SHIFT, t.srgbShift()).putInt(4 * SRGB_COUNT, t.srgb().length);
        b.putInt(4 * LINEAR_AT, linearAt).putInt(4 * GAIN_AT, gainAt).putInt(4 * SCALE_AT, scaleAt).putInt(4 * SRGB_AT, srgbAt);

        floats(b, 4 * YUV, tone.matrix());
        b.putFloat(4 * XMAX, t.xMax()).putFloat(4 * YWHITE, t.yWhite()).putFloat(4 * KR, t.kr()).putFloat(4 * KG, t.kg()).putFloat(4 * KB, t.kb()).putFloat(4 * GAIN_SCALE, t.gainScale());
        floats(b, 4 * TO_BT709, t.toBt709());
        for (var i = 0; i < 3; i++) {
            b.putDouble(4 * HLG_CURVE + 8 * i, t.hlgCurve()[i]);
        }

        floats(b, linearAt, t.linear());
        floats(b, gainAt, t.gain());
        floats(b, scaleAt, t.scale());
        b.put(srgbAt, t.srgb());

        return b;
    }

    private static void floats(ByteBuffer b, int at, float[] v) {
        for (var i = 0; i < v.length; i++) {
            b.putFloat(at + 4 * i, v[i]);
        }
    }

}
