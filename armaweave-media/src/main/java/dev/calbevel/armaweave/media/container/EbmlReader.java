/*
 * Turns positions in a ByteSource into EBML elements and their values. element reads at most
 * twelve bytes at a position and has Ebml.head parse them. children walks a parent's body one
 * sibling at a time, each starting at the previous one's end. body, uint, floating and string
 * fetch and decode an element's body. The reader holds only the source, so every call asks it
 * afresh, checking sizes against a parent's end or a byte cap before asking for more.
 */
package dev.calbevel.armaweave.media.container;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks EBML - the element structure both WebM and Matroska are written in - through a
 * {@link ByteSource}, so nothing here assumes it holds the file.
 *
 * <p>A garbage size cannot send it reading off into the weeds: sizes are checked before
 * an element is made of them, and {@link #body} caps how much it will hand back.
 */
public final class EbmlReader {

    /** Strings are text; anything longer is a file talking rubbish, not a field. */
    public static final int MAX_STRING = 1 << 20;
    /** Binary metadata is content objects and packed numbers, all of it small. */
    public static final int MAX_BINARY = 1 << 24;

    /** One element: its identity, where its body may be, and how long it claims to be. */
    public record Element(long id, long size, long position, int headerLength) {

        /**
         * @param size {@code -1}, the reserved "size unknown" value a streamed element
         *             carries; {@link #end} maps it to -1 too, rather than to some
         *             position in between.
         * @throws IllegalArgumentException for any element containing it cannot be: a
         *             negative header, a negative position, or a size starting further
         *             out in the file than a long can hold.
         */
        public Element {
            // Construction refuses what fits rejects, so every Element's end is a position a long
            // can hold.
            if (!fits(position, headerLength, size)) {
                throw new IllegalArgumentException("no element of size " + size + " at " + position);
            }
        }

        /** Where the body starts. */
        public long bodyPosition() {
            return position + headerLength;
        }

        /** Where it ends, or -1 where its size is the reserved value ({@link #sizeUnknown}). */
        public long end() {
            // With size -1 the sum would land one byte short of the body, a position that looks
            // real, so the unknown size maps to -1 instead.
            return size < 0 ? -1 : position + headerLength + size;
        }

        /** The reserved "size unknown" value - a live stream in place of a length. */
        public boolean sizeUnknown() {
            return size < 0;
        }
    }

    private final ByteSource source;

    public EbmlReader(ByteSource source) {
        this.source = source;
    }

    /** The element at {@code at}, or null if {@code at} does not hold one. */
    public Element element(long at) {
        // Twelve bytes covers the longest header head accepts, a four-byte ID plus an eight-byte
        // size. A source answering short near its end leaves head to return null on the bytes it
        // lacks.
        if (at < 0) return null;
        Ebml.Head h = Ebml.head(source.read(at, 12), 0);
        // The fits check here turns numbers the Element constructor would throw on into a null
        // answer instead.
        return h != null && fits(at, h.headerLen(), h.size())
                ? new Element(h.id(), h.size(), at, h.headerLen()) : null;
    }

    /**
     * Whether an element's own numbers are fit to describe a place it could be: its
     * position and header are real, its size is the reserved value or a real one, and the
     * end those make is not past the end of the longs - an end no file being read is
     * holding, which is what makes {@code -1} safe to reserve for it.
     */
    private static boolean fits(long position, int headerLength, long size) {
        // size may be -1 for unknown. A size of Long.MAX_VALUE at position 10 fails the last test,
        // since its end would overflow.
        return position >= 0 && headerLength >= 0 && size >= -1
                && size <= Long.MAX_VALUE - position - headerLength;
    }

    /** {@link #element}, but only if that element ends at or before {@code limit}. */
    public Element element(long at, long limit) {
        Element e = element(at);
        // An unknown-size element is never returned here, as it has no end to compare with limit,
        // so a walk under a limit stops at one.
        return e != null && !e.sizeUnknown() && e.end() <= limit ? e : null;
    }

    /** The elements packed into {@code parent}'s body, in order. */
    public Iterable<Element> children(Element parent) {
        return () -> new Iterator<>() {
            // A parent of unknown size has end -1, so it yields no children.
            private final long limit = parent.end();
            private Element next = limit < 0 ? null : element(parent.bodyPosition(), limit);

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Element next() {
                if (next == null) throw new NoSuchElementException();
                Element e = next;
                // Each sibling starts where the last ended. An element overrunning the parent, or
                // bytes that do not parse, end the walk without throwing. A header is at least two
                // bytes, so every step moves forward.
                next = element(e.end(), limit);
                return e;
            }
        };
    }

    /**
     * The body's bytes - or null if the element does not end ({@code -1}, the reserved
     * "size unknown" value), is longer than {@code maxBytes}, or the source cannot back
     * that many bytes: a container declaring a huge size must not be able to make this
     * read one.
     */
    public byte[] body(Element e, int maxBytes) {
        // The maxBytes check comes before the cast below, so a size beyond int range never reaches
        // the read.
        if (e.sizeUnknown() || e.size() > maxBytes) return null;
        // A zero size returns an empty array without asking the source.
        if (e.size() == 0) return new byte[0];
        byte[] b = source.read(e.bodyPosition(), (int) e.size());
        // A source answering short, as past its end, gives null rather than a partial body.
        return b.length < e.size() ? null : b;
    }

    /**
     * @param e       the element.
     * @param orElse  the fallback for an element whose number cannot be had: more than
     *                eight bytes long (which is no integer EBML has), or one the source
     *                does not hold.
     *
     *             A declared size over eight bytes is left unread without touching the source.
     */
    public long uint(Element e, long orElse) {
        return uint(e.bodyPosition(), e.size(), orElse);
    }

    long uint(long bodyAt, long size, long orElse) {
        // Sizes from one to eight are read. Zero gives an empty array, which Ebml.uint reads as
        // zero. -1 or anything over eight gives orElse without touching the source.
        byte[] b = size > 0 && size <= 8 ? source.read(bodyAt, (int) size) : new byte[0];
        return Ebml.uint(b, 0, size, orElse);
    }

    public double floating(Element e, double orElse) {
        byte[] b = body(e, 8);
        // Only four- and eight-byte bodies are read as floats; a zero-length or oversized element
        // yields orElse.
        return b == null || b.length != 4 && b.length != 8 ? orElse : Ebml.flt(b, 0, b.length);
    }

    public String string(Element e) {
        byte[] b = body(e, MAX_STRING);
        // Null for a body that body() could not supply; otherwise trailing zero padding is cut by
        // Ebml.str.
        return b == null ? null : Ebml.str(b, 0, b.length);
    }
}
