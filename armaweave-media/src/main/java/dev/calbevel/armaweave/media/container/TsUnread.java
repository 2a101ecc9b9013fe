/*
 * The streams a program map names that no reader here reads. They are listed as tracks, so a
 * player can say what the file holds and why it does not play it, but they are never fed.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;

/** Tracks for the transport stream types this reader does not read. */
final class TsUnread {

    private TsUnread() {
    }

    /** Whether the type is a picture or sound stream worth listing. */
    static boolean has(int type, byte[] b, int from, int to) {
        return codec(type, b, from, to) != null;
    }

    /** The unread stream as a track that says why it is not played. */
    static MediaTrack track(int type, int pid, byte[] b, int from, int to) {
        Codec c = codec(type, b, from, to);
        MediaTrack t = new MediaTrack();
        t.id = pid;
        t.timescale = 90000;
        t.codecId = c;
        t.handler = c.isVideo() ? "vide" : "soun";
        t.codec = c.name().toLowerCase(java.util.Locale.ROOT);
        t.language = TsStream.language(b, from, to);
        t.unplayable = "MPEG-TS stream type 0x" + Integer.toHexString(type) + " is not read here";
        return t;
    }

    private static Codec codec(int type, byte[] b, int from, int to) {
        return switch (type) {
            case 0x01 -> Codec.MPEG1;
            case 0x02 -> Codec.MPEG2;
            case 0x10 -> Codec.MPEG4;
            case 0xea -> Codec.VC1;
            case 0x11 -> Codec.AAC;
            case 0x82, 0x85, 0x8a -> Codec.DTS;
            case 0x83 -> Codec.TRUEHD;
            case 0x84, 0x87 -> Codec.EAC3;
            case 0x06 -> TsStream.descriptor(b, from, to, 0x7a) >= 0 ? Codec.EAC3
                    : TsStream.descriptor(b, from, to, 0x7b) >= 0 ? Codec.DTS : null;
            default -> null;
        };
    }
}
