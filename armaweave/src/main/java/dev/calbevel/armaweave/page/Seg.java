/*
 * Holds one recorded segment's data as mutable fields; its only behaviour is tailBounds, which
 * returns cuts.tail once cuts is set and bounds otherwise.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.HitTree;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;

import java.util.List;
import java.util.function.IntFunction;

/** A recorded segment's metadata: its recorded chunk, hit boxes, child records and bounds. */
final class Seg {
    int epoch, space; float ox, oy;
    Frame.Kind kind; float[] band; Recorder.Corners corners;
    int[] from, to;
    float[] bounds;
    OpChunk chunk;
    List<HitTree.HitBox> hits;
    /**
     * List fields start as immutable empty lists and reads as Reads.NONE, so they are never null;
     * callers assign new lists rather than adding to these.
     */
    List<Recorder.Piece> pieces = List.of();
    List<Recorder.Kid> kids = List.of();
    List<IntFunction<Frame.Slot>> links = List.of();
    List<ImageRef> drawn = List.of();
    ImageTable.Reads reads = ImageTable.Reads.NONE;
    int hitBase; long atlasSeq; int orderDepth, orderFrom, orderSpan, laid;
    float bx, by, bw, bh;
    float cw, ch;
    /** Cut state; null when the segment was never cut. */
    Cuts cuts;

    /** The cut tail's bounds, or {@link #bounds} when uncut. */
    float[] tailBounds() { return cuts == null ? bounds : cuts.tail; }
}
