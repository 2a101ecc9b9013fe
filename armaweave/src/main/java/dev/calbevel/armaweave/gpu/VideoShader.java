/*
 * Describes the plane layout of each video format for the staging code, and fills the 24-float
 * parameter block that the embedded GLSL reads as six vec4s. videoPixel samples one, two or three
 * planes and converts YUV to RGB with the matrix rows. For PQ or HLG frames it then applies
 * videoToSdr: the transfer curve to linear light, a gain from the tone-map values, BT.2020 to
 * BT.709 primaries when flagged, clamping and sRGB encoding. The sampling rows, mode, chroma scale
 * and tone values all come from params, so the layout written there must match the indices the
 * shader reads.
 */
package dev.calbevel.armaweave.gpu;

import dev.calbevel.armaweave.host.VideoConvert;
import dev.calbevel.armaweave.host.VideoFrame;

/**
 * The GLSL that turns video texels into SDR colour, and the parameters it reads, built from {@link VideoConvert}.
 */
public final class VideoShader {

    private VideoShader() {}

    /** Floats {@link #params} writes: six vec4s. */
    public static final int FLOATS = 24;

    /**
     * I420 and I010 keep Y, U and V apart; NV12 and P010 interleave U and V in the second plane;
     * every other layout has one plane.
     */
    public static int planes(VideoFrame f) {
        return switch (f.layout()) {
            case I420, I010 -> 3;
            case NV12, P010 -> 2;
            default -> 1;
        };
    }

    public static int channels(VideoFrame f, int plane) {
        VideoFrame.Format l = f.layout();
        // RGBA takes four channels, the interleaved chroma plane of NV12 or P010 takes two, and
        // every other plane takes one.
        return l == VideoFrame.Format.RGBA ? 4 : (l == VideoFrame.Format.NV12 || l == VideoFrame.Format.P010) && plane == 1 ? 2 : 1;
    }

    /** Bytes of one texel of a plane: its channels times the sample size. */
    public static int texelBytes(VideoFrame f, int plane) { return channels(f, plane) * VideoConvert.sampleBytes(f); }

    /** A plane's own size: chroma is half the frame in each direction, rounded up. */
    public static int planeWidth(VideoFrame f, int plane) { return plane == 0 ? f.width() : (f.width() + 1) / 2; }

    /**
     * A frame of 1919 by 1079 has chroma planes of 960 by 540.
     */
    public static int planeHeight(VideoFrame f, int plane) { return plane == 0 ? f.height() : (f.height() + 1) / 2; }

    /**
     * The row is chosen by the frame's quarter turn, and its six values become the two sampling
     * rows that map uv to st.
     */
    private static final float[][] TURNS = {
        {1, 0, 0, 0, 1, 0}, {0, 1, 0, -1, 0, 1}, {-1, 0, 1, 0, -1, 1}, {0, -1, 1, 1, 0, 0}
    };

    /*
     * v[0..2] the YUV-to-RGB matrix rows, offsets in w.
     * v[3].xyz and v[4].xyz map uv to the sampling position, turned by the frame's rotation.
     * v[3].w the mode: 1 for three planes, 2 for two, 3 for one, plus 4 for PQ or 8 for HLG.
     * v[4].w and v[5].z the tone map's two values, v[5].xy the scale into the chroma planes, v[5].w 1 for BT.2020.
     */
    public static final String GLSL =
        "float videoPq(float e) {\n" +
        "    float p = pow(min(abs(e), 1.0), 1.0 / 78.84375);\n" +
        "    return sign(e) * pow(max(p - 0.8359375, 0.0) / (18.8515625 - 18.6875 * p), 1.0 / 0.1593017578125)" +
        " * (10000.0 / 203.0);\n" +
        "}\n" +
        "float videoHlg(float e) {\n" +
        "    float a = abs(e);\n" +
        "    return sign(e) * (a <= 0.5 ? a * a / 3.0 : (exp((a - 0.55991073) / 0.17883277) + 0.28466892) / 12.0);\n" +
        "}\n" +
        // Gain for a pixel whose brightest channel is m: the identity when xMax is at most 1, yWhite up to 1, 1/m from
        // xMax on, and a curve evaluated piecewise in seven segments between.
        "float videoGain(float m, float xMax, float yWhite) {\n" +
            "    if (xMax <= 1.0) return 1.0;\n" +
            "    if (m <= 1.0) return yWhite;\n" +
            "    if (m >= xMax) return 1.0 / m;\n" +
            "    float xMid = 0.35 + 0.65 / yWhite, yMid = 0.35 * yWhite + 0.65;\n" +
            "    float xa = 1.0 - 2.0 * xMid + xMax, xb = 2.0 * xMid - 2.0, ya = yWhite - 2.0 * yMid + 1.0, yb = 2.0 * yMid - 2.0 * yWhite;\n" +
            "    float t = 2.0 * (m - 1.0) / (xb + sqrt(xb * xb + 4.0 * xa * (m - 1.0)));\n" +
            "    vec2 tt = vec2(min(floor(t * 7.0), 6.0) / 7.0) + vec2(0.0, 1.0 / 7.0);\n" +
            "    vec2 x = 1.0 + tt * (xb + tt * xa), y = yWhite + tt * (yb + tt * ya), g = log2(y / x);\n" +
            "    float h = x.y - x.x;\n" +
            "    vec2 s = (x * (2.0 * ya * tt + yb) / (2.0 * xa * tt + xb) - y) / (0.6931471805599453 * x * y) * h;\n" +
            "    float u = (m - x.x) / h, c3 = 2.0 * g.x + s.x - 2.0 * g.y + s.y, c2 = -3.0 * g.x + 3.0 * g.y - 2.0 * s.x - s.y;\n" +
            "    return exp2(((c3 * u + c2) * u + s.x) * u + g.x);\n" +
        "}\n" +
        "vec3 videoToSdr(vec3 e, float tf, float xMax, float yWhite, float bt2020) {\n" +
        "    vec3 l;\n" +
        "    if (tf < 1.5) {\n" +
        "        l = vec3(videoPq(e.r), videoPq(e.g), videoPq(e.b));\n" +
        "    } else {\n" +
        "        l = vec3(videoHlg(e.r), videoHlg(e.g), videoHlg(e.b));\n" +
        // HLG scene light to display light, scaled by the luminance to the power 0.2.
        "        vec3 k = bt2020 > 0.5 ? vec3(0.2627, 0.678, 0.0593) : vec3(0.2126, 0.7152, 0.0722);\n" +
        "        l *= pow(max(dot(k, l), 0.0), 0.2) * (1000.0 / 203.0);\n" +
        "    }\n" +
        "    l *= videoGain(max(max(l.r, l.g), l.b), xMax, yWhite);\n" +
        // BT.2020 primaries converted to BT.709 ones.
        "    if (bt2020 > 0.5) l = mat3(1.6604910021, -0.1245504745, -0.0181507634, -0.5876411388, 1.1328998971, -0.1005788980,\n" +
        "            -0.0728498633, -0.0083494226, 1.1187296614) * l;\n" +
        "    l = clamp(l, 0.0, 1.0);\n" +
        "    return mix(12.92 * l, 1.055 * pow(l, vec3(1.0 / 2.4)) - 0.055, step(0.0031308, l));\n" +
        "}\n" +
        "vec4 videoPixel(sampler2D p0, sampler2D p1, sampler2D p2, vec2 uv, vec4 v[6]) {\n" +
        "    vec2 st = vec2(dot(v[3].xy, uv) + v[3].z, dot(v[4].xy, uv) + v[4].z);\n" +
        "    float tf = floor(v[3].w * 0.25), mode = v[3].w - 4.0 * tf;\n" +
        "    vec4 px;\n" +
        "    if (mode > 2.5) {\n" +
        "        px = texture(p0, st);\n" +
        "        if (tf < 0.5) return px;\n" +
        "    } else {\n" +
        "        vec2 c = st * v[5].xy;\n" +
        "        vec2 chroma = mode > 1.5 ? texture(p1, c).rg : vec2(texture(p1, c).r, texture(p2, c).r);\n" +
        "        vec3 yuv = vec3(texture(p0, st).r, chroma);\n" +
        "        px = vec4(vec3(dot(v[0].xyz, yuv), dot(v[1].xyz, yuv), dot(v[2].xyz, yuv)) + vec3(v[0].w, v[1].w, v[2].w), 1.0);\n" +
        "        if (tf < 0.5) return vec4(clamp(px.rgb, 0.0, 1.0), 1.0);\n" +
        "    }\n" +
        "    return vec4(videoToSdr(px.rgb, tf, v[4].w, v[5].z, v[5].w), px.a);\n" +
        "}\n";

    public static void params(VideoFrame f, float[] out) {
        // Cleared first, so an RGBA frame leaves the matrix rows zero.
        java.util.Arrays.fill(out, 0, FLOATS, 0.0f);
        if (f.layout() != VideoFrame.Format.RGBA) {
            // Twelve values: three rows of four, the matrix coefficients then the offset, in the
            // order videoPixel reads as v[0..2].
            double[] rows = VideoConvert.rows(f);
            for (int i = 0; i < 12; i++) out[i] = (float) rows[i];
        }
        float[] t = TURNS[VideoConvert.quarter(f.rotation())];
        out[12] = t[0]; out[13] = t[1]; out[14] = t[2];
        int planes = planes(f);
        // Encoded as mode + 4 × transfer. NV12 with PQ gives 2 + 4 = 6, which the shader splits
        // into tf = floor(6 × 0.25) = 1 and mode = 6 − 4 = 2, so it samples two planes and uses
        // the PQ curve. tf 2 selects HLG, and tf 0 skips the SDR conversion.
        out[15] = planes == 3 ? 1 : planes == 2 ? 2 : 3;
        out[15] += f.transfer() == VideoFrame.Transfer.PQ ? 4 : f.transfer() == VideoFrame.Transfer.HLG ? 8 : 0;
        out[16] = t[3]; out[17] = t[4]; out[18] = t[5];
        double[] tone = VideoConvert.toneMap(f);
        // tone[0] lands in v[4].w, the xMax that videoGain reads. At 1 or less the gain is 1; a
        // pixel whose brightest channel reaches xMax is scaled so that channel becomes 1; between
        // those points the gain follows a cubic in log2 over seven segments.
        out[19] = (float) tone[0];
        // Scale from frame coordinates into the chroma planes, which round odd sizes up.
        out[20] = f.width() / (2f * planeWidth(f, 1));
        // A width of 1919 gives 1919 / (2 × 960) ≈ 0.99948 for out[20]; even sizes give exactly 1.
        out[21] = f.height() / (2f * planeHeight(f, 1));
        // tone[1] lands in v[5].z, the yWhite gain applied to every pixel whose brightest channel
        // is at most 1.
        out[22] = (float) tone[1];
        // 1 makes videoToSdr use the BT.2020 luminance weights for HLG and convert the primaries
        // to BT.709.
        out[23] = VideoConvert.gamut(f) ? 1f : 0f;
    }
}
