/*
 * Decodes raw EBML pieces out of a byte array. head reads an element's ID and size vint together
 * and reports how many bytes they took. vintLength, vint, uint, flt and str decode a body once a
 * caller has found it. Every method works on an array and offset it is handed and keeps no state,
 * so callers such as EbmlReader fetch the bytes first and then pass them here.
 */
package dev.calbevel.armaweave.media.container;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The EBML primitives both the WebM and Matroska readers share: the reserved value that
 * means "size unknown", the variable-length integer, the elements of which both formats
 * are built, and the header that introduces one of those elements.
 *
 * <p>Every read here is bounded by the bytes it is handed. An EBML size names the bytes an
 * element's body holds, and nothing obliges a file to be honest about that count.
 */
final class Ebml {

    private Ebml() {
    }

    /** An element's identity, its declared body size, and how many bytes announced them. */
    record Head(long id, long size, int headerLen) {
    }

    /**
     * The header of the element starting at {@code at}, or null if those bytes are not one,
     * the element name runs off the end, or the size is itself cut off there. {@code size}
     * is {@code -1} for the reserved "size unknown" value, a real length otherwise - kept
     * apart so a callsite can tell another value from "read to the end" or "malformed".
     */
    static Head head(byte[] b, int at) {
        return head(b, at, b.length);
    }

    static Head head(byte[] b, int at, int end) {
        // Two bytes is the least any header can be: one ID byte and one size byte.
        if (at + 2 > end) return null;
        // The count of leading zeroes in the first byte, plus one, is the ID's width. For 0x1A
        // that is three zeroes, so a four-byte ID. A zero byte gives nine, which the check below
        // refuses.
        int idLen = Integer.numberOfLeadingZeros(b[at] & 0xFF) - 24 + 1;
        // IDs keep their marker bit, so the ID is just the raw bytes read big-endian. Only up to
        // four bytes are accepted, and the size's first byte must also lie before end.
        if (idLen < 1 || idLen > 4 || at + idLen + 1 > end) return null;
        long id = 0;
        for (int i = 0; i < idLen; i++) id = (id << 8) | (b[at + i] & 0xFF);

        int sizeLen = Integer.numberOfLeadingZeros(b[at + idLen] & 0xFF) - 24 + 1;
        if (sizeLen < 1 || sizeLen > 8 || at + idLen + sizeLen > end) return null;
        // The size's marker bit is masked off its first byte: with sizeLen 1 the mask is 0x7F,
        // with sizeLen 2 it is 0x3F.
        long size = (b[at + idLen] & 0xFF) & ((1 << (8 - sizeLen)) - 1);
        // All value bits set is the reserved unknown size. The single byte 0xFF gives 0x7F under
        // the mask and is reported as -1, while 0x82 reads as a size of 2.
        boolean allOnes = size == (1 << (8 - sizeLen)) - 1;
        for (int i = 1; i < sizeLen; i++) {
            int v = b[at + idLen + i] & 0xFF;
            size = (size << 8) | v;
            if (v != 0xFF) allOnes = false;
        }
        // headerLen counts the ID and size bytes together, so the body starts at at plus
        // headerLen.
        return new Head(id, allOnes ? -1 : size, idLen + sizeLen);
    }

    /**
     * How many bytes make up a variable-length integer whose first byte is given, or 0 if
     * {@code first} opens no legal vint. The gap of leading zeroes before the marker bit is
     * the whole of it, up to eight bytes.
     */
    static int vintLength(int first) {
        // Same width rule as head: 0x40 has one leading zero in its byte, so two bytes; 0x00 gives
        // nine and yields 0.
        int n = Integer.numberOfLeadingZeros(first & 0xFF) - 24 + 1;
        return n >= 1 && n <= 8 ? n : 0;
    }

    /** The value some bytes hold as a variable-length integer, marker bit dropped. */
    static long vint(byte[] b, int at, int len) {
        // len is taken as given and is checked against neither the first byte nor the array's end.
        // The mask strips the marker, so len 2 over 0x40 0x05 gives 5.
        long v = (b[at] & 0xFF) & ((1 << (8 - len)) - 1);
        for (int i = 1; i < len; i++) v = (v << 8) | (b[at + i] & 0xFF);
        return v;
    }

    /**
     * The value some bytes hold as a number, in EBML's convention that a zero-length number
     * is zero rather than whatever the bits around it would make it.
     */
    static long uint(byte[] b, int at, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) v = (v << 8) | (b[at + i] & 0xFF);
        return v;
    }

    /**
     * The number {@code len} bytes hold - or {@code orElse} when they do not: a width that is
     * negative, longer than eight bytes, or longer than the bytes held cannot be read as one,
     * so such an element is absent rather than misread from the bits around it.
     */
    static long uint(byte[] b, int at, long len, long orElse) {
        // A len of zero passes and yields zero from the three-argument uint, while a -1 unknown
        // size or an array too short yields orElse.
        return len < 0 || len > 8 || len > b.length - at ? orElse : uint(b, at, (int) len);
    }

    /** The value some bytes hold as an IEEE float whichever width they were stored at. */
    static double flt(byte[] b, int at, int len) {
        if (len == 4) return ByteBuffer.wrap(b, at, 4).getFloat();
        if (len == 8) return ByteBuffer.wrap(b, at, 8).getDouble();
        // Any width other than four or eight reads as zero.
        return 0.0;
    }

    /** The bytes string-typed elements are padded out with are not part of the string. */
    static String str(byte[] b, int at, int len) {
        while (len > 0 && b[at + len - 1] == 0) len--;
        // Trailing zero bytes are cut first, so a field padded out to its declared size with
        // zeroes reads back as just its text.
        return new String(b, at, len, java.nio.charset.StandardCharsets.UTF_8);
    }
}
