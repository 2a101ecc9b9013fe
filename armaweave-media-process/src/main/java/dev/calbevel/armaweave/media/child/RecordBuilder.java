/*
 * avcC() and hvcC() take header fields from the first SPS through ParameterSets, then list every
 * parameter set of each type through write(), each behind a 16-bit length. Both records declare
 * 4-byte NAL length prefixes, so sample data must use them.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.ParameterSets;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Builds the avcC and hvcC decoder configuration records out of H.264 and HEVC parameter sets. */
public final class RecordBuilder {

	private static final int VPS = 32;
	private static final int SPS = 33;
	private static final int PPS = 34;

	public static int[] size(List<byte[]> sets, boolean hevc) {
		return ParameterSets.size(sets, hevc);
	}

	public static byte[] avcC(List<byte[]> sets) {
		byte[] sps = ParameterSets.first(sets, 7, false);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(1);                 // configurationVersion
		o.write(sps[1] & 0xFF);     // profile_idc
		o.write(sps[2] & 0xFF);     // profile_compatibility
		o.write(sps[3] & 0xFF);     // level_idc
		o.write(0xFF);              // 6 reserved bits | lengthSizeMinusOne = 3 -> 4-byte
		write(o, sets, 7, false, 0xE0);   // 3 reserved bits | numOfSPS
		write(o, sets, 8, false, 0x00);   // numOfPPS
		// The high profiles carry the chroma format and bit depths in the SPS, and they ride
		// along in the configuration record.
		int profile = sps[1] & 0xFF;
		// Only profiles other than these three get the extension bytes read from the SPS; for them
		// the record ends after the PPS list.
		if (profile != 66 && profile != 77 && profile != 88) {
			ParameterSets.Bits b = new ParameterSets.Bits(sps, 4);   // past the NAL header, profile and level
			b.ue();                              // seq_parameter_set_id
			int chroma = b.ue();
			// For chroma format 3 the separate_colour_plane_flag bit precedes the bit depths and
			// is skipped.
			if (chroma == 3) b.bit();
			int luma = b.ue();
			int chromaDepth = b.ue();
			// Reserved bits surround each field: chroma 1 writes 0xFD, and a luma depth minus 8 of
			// 2 writes 0xFA.
			o.write(0xFC | chroma);
			o.write(0xF8 | luma);
			o.write(0xF8 | chromaDepth);
			o.write(0);             // numOfSequenceParameterSetExt
		}
		return o.toByteArray();
	}

	public static byte[] hvcC(List<byte[]> sets) {
		byte[] ptl = new byte[12];
		int[] f = ParameterSets.hevcFields(ParameterSets.first(sets, SPS, true), ptl);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(1);                                  // configurationVersion
		o.write(ptl, 0, ptl.length);                 // profile_tier_level, carried over whole
		o.write(0xF0);                               // 4 reserved bits | min_spatial_segmentation_idc (high)
		o.write(0);                                  // min_spatial_segmentation_idc (low)
		o.write(0xFC);                               // 6 reserved | parallelismType
		o.write(0xFC | f[ParameterSets.CHROMA]);   // 6 reserved | chromaFormatIdc
		o.write(0xF8 | f[ParameterSets.LUMA]);     // 5 reserved | bitDepthLumaMinus8
		o.write(0xF8 | f[ParameterSets.CHROMA_DEPTH]); // 5 reserved | bitDepthChromaMinus8
		o.write(0);                                  // avgFrameRate (high)
		o.write(0);                                  // avgFrameRate (low)
		// Two temporal layers with nesting set give (2 << 3) | (1 << 2) | 3 = 0x17.
		o.write((f[ParameterSets.SUB_LAYERS] << 3) | (f[ParameterSets.NESTED] << 2) | 3); // numTemporalLayers | temporalIdNested | lengthSizeMinusOne = 3
		o.write(3);                                  // numOfArrays: VPS, SPS, PPS
		// Arrays go out in order VPS, SPS, PPS, each written even when no set of that type is
		// present.
		for (int type = VPS; type <= PPS; type++) {
			o.write(0x80 | type);                    // array_completeness | reserved | NAL type
			write(o, sets, type, true, 0);
		}
		return o.toByteArray();
	}

	private RecordBuilder() {
	}

	private static void write(ByteArrayOutputStream o, List<byte[]> sets, int type, boolean hevc, int flags) {
		int n = 0;
		for (byte[] s : sets) if (ParameterSets.type(s[0], hevc) == type) n++;
		if (hevc) o.write(n >> 8);
		// H.264 packs the count into one byte under flags, two SPS with 0xE0 giving 0xE2; HEVC
		// writes two count bytes.
		o.write(hevc ? (n & 0xFF) : (flags | n));
		for (byte[] s : sets) {
			if (ParameterSets.type(s[0], hevc) != type) continue;
			// ByteArrayOutputStream keeps the low 8 bits of each write, so these give the length
			// high byte first.
			o.write(s.length >> 8);
			o.write(s.length);
			o.write(s, 0, s.length);
		}
	}
}
