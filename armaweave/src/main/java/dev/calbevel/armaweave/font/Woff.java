package dev.calbevel.armaweave.font;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reader for WOFF fonts, decoded back to plain sfnt. WOFF2 input is handed on to
 * {@link Woff2}; anything else is returned unchanged.
 */
public final class Woff {

    /** Largest sfnt, in bytes, that a WOFF may unpack to. */
    public static final int MAX_SFNT = 2147483639;

    /** the fixed part at the front. */
    private static final int HEADER = 44;

    /** one row of the directory. */
    private static final int ENTRY = 20;

    /** the table count is 16 bits. */
    private static final int MAX_TABLES = 0xFFFF;

    private Woff() {
    }

    /**
     * the embedded font as one flat sfnt.
     *
     * @param in the raw font program.
     * @return the unpacked bytes for a WOFF, the result of {@link Woff2#decode} for a WOFF2,
     *         and the input unchanged for anything else.
     * @throws IllegalArgumentException when a WOFF is present but claims nonsense.
     */
    public static byte[] unwrap(byte[] in) {
        if (in.length < 4) {
            return in;
        }
        int sig = ByteBuffer.wrap(in).getInt(0);
        if (sig == 0x774F4632) {
            return Woff2.decode(in);
        }
        if (sig != 0x774F4646) {
            return in;
        }
        return decode(in);
    }

    /** checks the header and directory, then rebuilds the sfnt with every table unpacked. */
    private static byte[] decode(byte[] in) {
        ByteBuffer b = ByteBuffer.wrap(in);
        if (in.length < HEADER) {
            throw new IllegalArgumentException( "WOFF header is cut short" );
        }
        int flavor = b.getInt(4);
        long length = b.getInt(8) & 0xFFFFFFFFL;
        int n = b.getShort(12) & 0xFFFF;
        long totalSfnt = b.getInt(16) & 0xFFFFFFFFL;
        if (length != in.length) {
            throw new IllegalArgumentException( "WOFF length " + length + " is not the file size " + in.length );
        }
        if (n == 0 || n > MAX_TABLES) {
            throw new IllegalArgumentException( "WOFF has " + n + " tables" );
        }
        if (HEADER + (long) n * ENTRY > in.length) {
            throw new IllegalArgumentException( "WOFF table directory is cut short" );
        }
        if (totalSfnt > MAX_SFNT) {
            throw new IllegalArgumentException( "WOFF font is larger than " + MAX_SFNT + " bytes unpacked" );
        }

        int[] tag = new int[n];
        int[] off = new int[n];
        int[] comp = new int[n];
        int[] orig = new int[n];
        int[] sum = new int[n];
        Integer[] order = new Integer[n];
        long unpacked = 12L + 16L * n;
        for (int i = 0; i < n; i++) {
            int e = HEADER + i * ENTRY;
            tag[i] = b.getInt(e);
            long o = b.getInt(e + 4) & 0xFFFFFFFFL;
            long c = b.getInt(e + 8) & 0xFFFFFFFFL;
            long u = b.getInt(e + 12) & 0xFFFFFFFFL;
            sum[i] = b.getInt(e + 16);
            // every offset lies inside the file, past the directory, on a four byte boundary.
            if ((o % 4) != 0) {
                throw new IllegalArgumentException( "WOFF table " + i + " does not start on a 4-byte boundary" );
            }
            if (o < HEADER + (long) n * ENTRY || o + c > in.length) {
                throw new IllegalArgumentException( "WOFF table " + i + " lies outside the file" );
            }
            if (c > u) {
                throw new IllegalArgumentException( "WOFF table " + i + " is stored larger than its unpacked size" );
            }
            unpacked += (u + 3) & ~3L;
            // the padded tables must fit both the cap and the declared sfnt size.
            if (unpacked > MAX_SFNT || unpacked > totalSfnt) {
                throw new IllegalArgumentException( "WOFF tables unpack to more than the declared " + totalSfnt + " bytes" );
            }
            off[i] = (int) o;
            comp[i] = (int) c;
            orig[i] = (int) u;
            order[i] = i;
            if (i > 0 && Integer.compareUnsigned( tag[i - 1], tag[i] ) >= 0) {
                throw new IllegalArgumentException( "WOFF table directory is not in tag order" );
            }
        }

        // walk the tables in file order to catch overlapping bodies.
        Arrays.sort( order, Comparator.comparingInt( i -> off[(int) i] ) );
        long end = 0L;
        for (int i : order) {
            if (off[i] < end) {
                throw new IllegalArgumentException( "WOFF tables overlap" );
            }
            end = off[i] + (comp[i] + 3L & ~3L);
        }

        // the declared sizes must be borne out by the bodies before the sfnt is laid out.
        for (int i = 0; i < n; i++) {
            if (comp[i] != orig[i]) {
                measure( in, off[i], comp[i], orig[i], i );
            }
        }

        byte[] out = new byte[(int) unpacked];
        ByteBuffer o = ByteBuffer.wrap( out );
        int pow = Integer.highestOneBit( n );
        o.putInt( 0, flavor );
        o.putShort( 4, (short) n );
        o.putShort( 6, (short) (pow * 16) );
        o.putShort( 8, (short) Integer.numberOfTrailingZeros( pow ) );
        o.putShort( 10, (short) (n * 16 - pow * 16) );

        int at = 12 + 16 * n;
        for (int i = 0; i < n; i++) {
            int rec = 12 + i * 16;
            o.putInt( rec, tag[i] );
            o.putInt( rec + 4, sum[i] );
            o.putInt( rec + 8, at );
            o.putInt( rec + 12, orig[i] );
            if (comp[i] == orig[i]) {
                System.arraycopy( in, off[i], out, at, orig[i] );
            } else {
                inflate( in, off[i], comp[i], out, at, orig[i], i );
            }
            at += (orig[i] + 3) & ~3;
        }
        return out;
    }

    /** runs a body through zlib without keeping it, to see that it yields exactly the stated length. */
    private static void measure(byte[] in, int from, int len, int expect, int table) {
        Inflater inf = new Inflater();
        try {
            inf.setInput( in, from, len );
            byte[] scratch = new byte[8192];
            long got = 0;
            while (got <= expect && !inf.finished()) {
                int r = inf.inflate( scratch );
                if (r == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    break;
                }
                got += r;
            }
            if (got != expect) {
                throw new IllegalArgumentException(
                        "WOFF table " + table + " does not unpack to its stated " + expect + " bytes" );
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException( "WOFF table " + table + " is not valid zlib data: " + e.getMessage() );
        } finally {
            inf.end();
        }
    }

    /** the stated length exactly: a body that runs short or long of it is not WOFF. */
    private static void inflate(byte[] in, int from, int len, byte[] out, int to, int expect, int table) {
        Inflater inf = new Inflater();
        try {
            inf.setInput( in, from, len );
            int got = 0;
            while (got < expect && !inf.finished()) {
                int r = inf.inflate( out, to + got, expect - got );
                if (r == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    break;
                }
                got += r;
            }
            // An extra byte is just as much lying about its size as running out.
            if (got != expect || !(inf.finished() || inf.inflate( new byte[1] ) == 0)) {
                throw new IllegalArgumentException(
                        "WOFF table " + table + " does not unpack to its stated " + expect + " bytes" );
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException( "WOFF table " + table + " is not valid zlib data: " + e.getMessage() );
        } finally {
            inf.end();
        }
    }
}
