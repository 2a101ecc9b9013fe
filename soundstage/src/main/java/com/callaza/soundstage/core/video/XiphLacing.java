/*
 * Codec setup data that carries several packets in one block, as Vorbis's three headers do in a
 * Matroska CodecPrivate: a byte holding the packet count less one, the sizes of all packets but the
 * last as Xiph lace values (runs of 255 summed up to a byte below 255), then the packets back to
 * back, the last taking what remains.
 */
package com.callaza.soundstage.core.video;

import java.io.IOException;
import java.util.Arrays;

/** Splits Xiph-laced packets. */
public final class XiphLacing {

    private XiphLacing() {
    }

    public static byte[][] split(byte[] laced) throws IOException {
        if (laced == null || laced.length == 0) throw new IOException("the laced packets are empty");
        int count = (laced[0] & 0xFF) + 1;
        int p = 1;
        int[] sizes = new int[count];
        long used = 0;
        for (int i = 0; i < count - 1; i++) {
            int size = 0, x;
            do {
                if (p >= laced.length) throw new IOException("the lace values run past the end");
                x = laced[p++] & 0xFF;
                size += x;
            } while (x == 255);
            sizes[i] = size;
            used += size;
        }
        if (used > laced.length - p) throw new IOException("the laced sizes outgrow the data");
        sizes[count - 1] = (int) (laced.length - p - used);
        byte[][] packets = new byte[count][];
        for (int i = 0; i < count; i++) {
            packets[i] = Arrays.copyOfRange(laced, p, p + sizes[i]);
            p += sizes[i];
        }
        return packets;
    }
}
