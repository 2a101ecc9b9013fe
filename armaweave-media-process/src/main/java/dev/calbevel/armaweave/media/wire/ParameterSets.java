/*
 * Reads sequence parameter sets from a list of NAL units. first picks the SPS by NAL type, and
 * Bits strips emulation-prevention bytes and reads fixed-width and Exp-Golomb fields. avcFields or
 * hevcFields then walk the SPS syntax in stream order and return a seven-int array indexed by the
 * public constants. size is the short path that keeps only width and height from that array. Every
 * field must be read in order, even when discarded, because skipping one read shifts every later
 * field.
 */
package dev.calbevel.armaweave.media.wire;

import java.util.List;

/**
 * Codec parameter-set reader: turns in-band H.264/H.265 SPS NAL units into the
 * profile_tier_level bytes, the chroma and bit-depth fields, and the picture dimensions.
 */
public final class ParameterSets {
    private ParameterSets() {
    }

    /** Index of the sub-layer count in a parsed field array. */
    public static final int SUB_LAYERS = 0;
    /** Index of the HEVC {@code sps_temporal_id_nesting_flag}. */
    public static final int NESTED = 1;
    /** Index of the {@code chroma_format_idc}. */
    public static final int CHROMA = 2;
    /** Index of the {@code bit_depth_luma_minus8}. */
    public static final int LUMA = 3;
    /** Index of the {@code bit_depth_chroma_minus8}. */
    public static final int CHROMA_DEPTH = 4;
    /** Index of the picture width. */
    public static final int WIDTH = 5;
    /** Index of the picture height. */
    public static final int HEIGHT = 6;

    /** Picture width and height of an H.264 ({@code hevc == false}) or H.265 stream. */
    public static int[] size(List<byte[]> sets, boolean hevc) {
        if (!hevc) {
            // Type 7 is the H.264 SPS NAL type, and 33 is the HEVC one; first throws when the list
            // has none.
            byte[] sps = first(sets, 7, false);
            int[] f = avcFields(sps);
            return new int[] {f[WIDTH], f[HEIGHT]};
        }
        // Twelve bytes is the general part of profile_tier_level, through general_level_idc, so
        // the reader lands on the sub-layer flags next.
        byte[] ptl = new byte[12];
        int[] f = hevcFields(first(sets, 33, true), ptl);
        return new int[] {f[WIDTH], f[HEIGHT]};
    }

    /**
     * Parse one HEVC SPS in a single pass: the leading bytes of the
     * {@code profile_tier_level} are copied into {@code ptl}, and the sub-layer count, nesting
     * flag, chroma, bit-depth and spatial fields are returned.
     *
     * @return int[] of {sub layers, nested flag, chroma_format_idc,
     *         bit_depth_luma_minus8, bit_depth_chroma_minus8, width, height}
     */
    public static int[] hevcFields(byte[] sps, byte[] ptl) {
        // Strip the 2-byte header and the emulation-prevention bytes (00 00 03), so the bit
        // reader sees only the RBSP.
        Bits b = new Bits(sps, 2);
        b.bits(4); // sps_video_parameter_set_id
        int subLayers = b.bits(3) + 1; // sps_max_sub_layers_minus1, biased to a count
        int nested = b.bit();          // sps_temporal_id_nesting_flag
        /* The head of the profile_tier_level record is copied out as read. */
        for (int i = 0; i < ptl.length; i++) {
            ptl[i] = (byte) b.bits(8);
        }
        // Sub-layer flags exist only for layers above the first, hence one fewer than the count.
        skipSubLayers(b, subLayers - 1);
        b.ue(); // sps_seq_parameter_set_id
        int chroma = b.ue(); // chroma_format_idc
        if (chroma == 3) {
            b.bit(); // separate_colour_plane_flag
        }
        int width = b.ue();
        int height = b.ue();
        if (b.bit() == 1) { // conformance_window_flag crops the coded picture.
            // Window offsets count chroma samples. For 4:2:0 (chroma 1) both axes double, for
            // 4:2:2 only the horizontal one does, and for 4:4:4 or monochrome neither does.
            // Example: a 1088-row coded picture at chroma 1 with bottom offset 4 gives 1088 - 2*4
            // = 1080.
            int unitX = chroma == 1 || chroma == 2 ? 2 : 1;
            int unitY = chroma == 1 ? 2 : 1;
            width -= unitX * (b.ue() + b.ue());
            height -= unitY * (b.ue() + b.ue());
        }
        // Both bit depths come right after the window, and Java evaluates array initializers left
        // to right, so luma is read before chroma.
        return new int[] {
            subLayers, nested, chroma, b.ue(), b.ue(), width, height,
        };
    }

    /**
     * Parse one H.264 SPS in a single pass: the chroma and bit-depth fields, the scaling
     * matrices that must be skipped ({@code seq_scaling_matrix_present_flag}) and the
     * spatial fields.
     *
     * @return int[] of {0, 0, chroma_format_idc,
     *         bit_depth_luma_minus8, bit_depth_chroma_minus8, width, height}
     */
    public static int[] avcFields(byte[] sps) {
        /* Skip the NAL header, profile_idc, constraint flags and level_idc. */
        Bits b = new Bits(sps, 4);
        b.ue(); // seq_parameter_set_id
        int chroma = 1, luma = 0, chromaDepth = 0;
        // sps[1] is profile_idc, the byte right after the one-byte NAL header.
        int profile = sps[1] & 0xFF;
        // Any profile other than 66, 77 or 88 is read as carrying the chroma and bit-depth fields.
        // For those three the defaults stand: chroma 1 (4:2:0) and both depth fields 0, meaning 8
        // bits.
        boolean high = profile != 66 && profile != 77 && profile != 88;
        if (high) {
            chroma = b.ue();
            if (chroma == 3) {
                b.bit(); // separate_colour_plane_flag
            }
            luma = b.ue(); // bit_depth_luma_minus8
            chromaDepth = b.ue();
            b.bit(); // qpprime_y_zero_transform_bypass_flag
            if (b.bit() == 1) { // seq_scaling_matrix_present_flag
                // There are eight lists without 4:4:4 and twelve with it. Indexes 0 to 5 are
                // 16-coefficient lists, and the rest have 64 coefficients.
                for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                    if (b.bit() == 1) {
                        skipScalingList(b, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        b.ue(); // log2_max_frame_num_minus4
        int type = b.ue(); // pic_order_cnt_type
        if (type == 0) {
            b.ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (type == 1) {
            b.bit(); // delta_pic_order_always_zero_flag
            b.se();  // offset_for_non_ref_pic
            b.se();  // offset_for_top_to_bottom_field
            for (int n = b.ue(); n > 0; n--) {
                b.se();
            }
        }
        b.ue(); // max_num_ref_frames
        b.bit(); // gaps_in_frame_num_value_allowed_flag
        // Sizes are coded in macroblocks minus one, so a coded 119 gives 120 * 16 = 1920.
        int width = (b.ue() + 1) * 16;
        int mapUnits = b.ue() + 1;
        int frameOnly = b.bit();
        if (frameOnly == 0) {
            b.bit(); // mb_adaptive_frame_field_flag
        }
        b.bit(); // direct_8x8_inference_flag
        // When frame_mbs_only_flag is 0, each map unit is a field pair, so the height doubles.
        // With 68 units, frame-only coding gives 1088 and field coding 2176.
        int height = (2 - frameOnly) * mapUnits * 16;
        if (b.bit() == 1) { // frame_cropping_flag crops the coded picture.
            int unitX = chroma == 1 || chroma == 2 ? 2 : 1;
            // The vertical crop unit also doubles under field coding. For a frame-only 4:2:0
            // picture of 1088 rows, a bottom offset of 4 gives 1088 - 2*4 = 1080.
            int unitY = (2 - frameOnly) * (chroma == 1 ? 2 : 1);
            width -= unitX * (b.ue() + b.ue());
            height -= unitY * (b.ue() + b.ue());
        }
        return new int[]
            {
                0, 0, chroma, luma, chromaDepth, width, height
            };
    }

    /** Skip one H.264 scaling_list of a known size, discarding its deltas. */
    private static void skipScalingList(Bits b, int size) {
        int last = 8, next = 8;
        for (int j = 0; j < size && next != 0; j++) {
            // Adding 256 keeps the sum non-negative before the modulo. A next value of 0 ends the
            // list early, and the loop condition then stops reading deltas.
            next = (last + b.se() + 256) % 256;
            if (next != 0) {
                last = next;
            }
        }
    }

    /** Skip the sub-layer profile/level fields of one HEVC profile_tier_level record. */
    private static void skipSubLayers(Bits b, int n) {
        int prof = 0, level = 0;
        for (int i = 0; i < n; i++) {
            // The two flags are interleaved per sub-layer, and bit i of prof and level records
            // sub-layer i.
            prof |= b.bit() << i;
            level |= b.bit() << i;
        }
        if (n > 0) {
            // reserved_zero_2bits
            for (int i = n; i < 8; i++) {
                b.bits(2);
            }
        }
        for (int i = 0; i < n; i++) {
            if ((prof >> i & 1) != 0) {
                // The 88 bits of sub-layer profile fields.
                b.bits(24);
                b.bits(24);
                b.bits(24);
                b.bits(16);
            }
            if ((level >> i & 1) != 0) {
                b.bits(8); // sub-layer level_idc
            }
        }
    }

    /** The NAL type carried in a raw first byte: HEVC splits it off a two-byte header. */
    public static int type(byte header, boolean hevc) {
        // H.264 keeps the type in the low five bits. HEVC uses the six bits after the forbidden
        // bit, so header 0x42 gives 33 and H.264 header 0x67 gives 7.
        return hevc ? (header >> 1) & 0x3F : header & 0x1F;
    }

    /** The first parameter set of {@code type}, so a failure names what was missing. */
    public static byte[] first(List<byte[]> sets, int type, boolean hevc) {
        for (byte[] s : sets) {
            if (type(s[0], hevc) == type) {
                // Only the first match is returned, so a later set of the same type is ignored.
                return s;
            }
        }
        throw new IllegalArgumentException("no parameter set of type " + type);
    }

    /** Exp-Golomb bit reader over the RBSP bytes of a NAL unit. */
    public static final class Bits {
        private final byte[] rbsp;
        private int at;

        /** RBSP view of {@code nal} past {@code from} header bytes, emulation bytes removed. */
        public Bits(byte[] nal, int from) {
            // The array is sized to the raw tail. Slots left over by removed bytes stay zero and
            // read as zero bits.
            rbsp = new byte[nal.length - from];
            int n = 0;
            int zeros = 0;
            for (int i = from; i < nal.length; i++) {
                int v = nal[i] & 0xFF;
                // A 0x03 after two zeros is dropped and resets the count. So 00 00 03 00 becomes
                // 00 00 00, with the count restarting at the kept zero.
                if (zeros >= 2 && v == 0x03) {
                    zeros = 0;
                } else {
                    zeros = v == 0 ? zeros + 1 : 0;
                    rbsp[n++] = nal[i];
                }
            }
        }

        /** The next bit, 0 past the end. */
        public int bit() {
            // at is a bit index, and bits come most significant first within each byte.
            int i = at++ >> 3;
            return i < rbsp.length ? (rbsp[i] >> (7 - ((at - 1) & 7))) & 1 : 0;
        }

        /** The next {@code n} bits. */
        public int bits(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                v = (v << 1) | bit();
            }
            return v;
        }

        /** An unsigned Exp-Golomb code. */
        public int ue() {
            int zeros = 0;
            // The bit call that ends the loop consumes the terminating 1. The count is capped at
            // 32 and at the end of data. Example: 00101 gives two zeros, then 3 + 0b01 = 4.
            while (bit() == 0 && zeros < 32 && at >> 3 < rbsp.length) {
                zeros++;
            }
            // No leading zeros means the first bit was 1, which codes the value 0.
            return zeros == 0 ? 0 : ((1 << zeros) - 1) + bits(zeros);
        }

        /** A signed Exp-Golomb code. */
        public int se() {
            int k = ue();
            // Maps codes 1, 2, 3, 4 to 1, -1, 2, -2.
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }
    }
}
