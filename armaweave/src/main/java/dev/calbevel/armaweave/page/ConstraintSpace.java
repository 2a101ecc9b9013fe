/*
 * An immutable bundle of the constraints a child is laid out against, passed down by reference.
 * Every field is final, and each derivation builds a fresh instance that copies every value except
 * the ones it replaces, so a space already handed to one child stays valid for its siblings.
 * Layout starts from INITIAL, where object slots are null and float slots are NaN to mean "not
 * set"; unfragmented reads those sentinels. newContext opens a fresh block formatting context, at
 * moves the position and swaps the held margins, and each with... method replaces one constraint
 * or one matched pair.
 */
package dev.calbevel.armaweave.page;

import java.util.Map;

/**
 * Everything a child is laid out against: floats, the block formatting context's position,
 * fragmentation floors, clamping, column nesting and the held margins. Shared by reference, so
 * derived spaces always copy rather than mutate.
 */
final class ConstraintSpace {

    final Floats floats;
    /**
     * Position within the current block formatting context: newContext resets it to 0,0, at sets
     * it, and every other derivation carries it along unchanged.
     */
    final float bfcX, bfcY;
    final Floats floorFloats;
    /**
     * NaN in INITIAL; unfragmented treats any non-NaN origin as fragmentation in effect.
     */
    final float floorOrigin;
    /**
     * NaN in INITIAL; only withPctH changes it.
     */
    final float pctH;
    final LineClamp.Clamp clamp;
    final ColumnLayout.Nest nest;
    /**
     * unfragmented never looks at this, so a space whose only nesting is a page nest still counts
     * as unfragmented.
     */
    final ColumnLayout.Nest pageNest;
    /**
     * Always replaced together, through withFloorMaps; unfragmented tests only floors for null.
     */
    final Map<Box, Float> floors, floorNat;
    final Box floorRoot;
    /**
     * 0 in INITIAL and changed only by withFrame.
     */
    final int frame;
    final Box fitBox;
    final float fitBlock;
    final Box orthoBox;
    final float orthoCb;
    /**
     * Margins.NONE in INITIAL and after newContext; only at supplies new ones, and every with...
     * method keeps them.
     */
    final Margins held;

    ConstraintSpace(Floats floats, float bfcX, float bfcY,
                    Floats floorFloats, float floorOrigin,
                    float pctH, LineClamp.Clamp clamp,
                    ColumnLayout.Nest nest, ColumnLayout.Nest pageNest,
                    Map<Box, Float> floors, Map<Box, Float> floorNat,
                    Box floorRoot, int frame,
                    Box fitBox, float fitBlock,
                    Box orthoBox, float orthoCb, Margins held) {
        this.floats = floats; this.bfcX = bfcX; this.bfcY = bfcY;
        this.floorFloats = floorFloats; this.floorOrigin = floorOrigin; this.pctH = pctH; this.clamp = clamp;
        this.nest = nest; this.pageNest = pageNest;
        this.floors = floors; this.floorNat = floorNat; this.floorRoot = floorRoot;
        this.frame = frame; this.fitBox = fitBox; this.fitBlock = fitBlock;
        this.orthoBox = orthoBox; this.orthoCb = orthoCb; this.held = held;
    }

    /** The pristine default space. */
    static final ConstraintSpace INITIAL = new ConstraintSpace(null, 0, 0,
            null, Float.NaN, Float.NaN, null, null, null, null, null, null, 0,
            null, Float.NaN, null, Float.NaN, Margins.NONE);

    /** True when no nesting, floors, floor root or clamp are in effect. */
    boolean unfragmented() {
        // The NaN test needs Float.isNaN, because NaN compares unequal even to itself, so
        // floorOrigin == Float.NaN would always be false.
        return nest == null && floors == null && floorFloats == null && floorRoot == null
                && Float.isNaN(floorOrigin) && clamp == null;
    }

    /**
     * Starts a new formatting context: takes the given floats, moves the position to 0,0, replaces
     * the floor origin and drops the held margins. The floor floats, clamp, column nests, floor
     * maps, frame, fit and ortho constraints are all inherited.
     */
    ConstraintSpace newContext(Floats f, float origin) {
        return new ConstraintSpace(f, 0, 0, floorFloats, origin,
                pctH, clamp, nest, pageNest, floors, floorNat, floorRoot, frame,
                fitBox, fitBlock, orthoBox, orthoCb, Margins.NONE);
    }

    // ---------------------------------------------------------------------------------------
    // .with... — derive a space with one constraint changed, copying the rest.
    // ---------------------------------------------------------------------------------------

    /** The space moved to a BFC position, carrying the given held margins. */
    ConstraintSpace at(float x, float y, Margins outgoing) {
        return new ConstraintSpace(floats, x, y, floorFloats, floorOrigin,
                pctH, clamp, nest, pageNest, floors, floorNat, floorRoot, frame,
                fitBox, fitBlock, orthoBox, orthoCb, outgoing);
    }

    /** The space with the given floats. */
    ConstraintSpace withFloats(Floats f) {
        return new ConstraintSpace(f, bfcX, bfcY, floorFloats, floorOrigin,
                pctH, clamp, nest, pageNest, floors, floorNat, floorRoot, frame,
                fitBox, fitBlock, orthoBox, orthoCb, held);
    }

    /**
     * Sets the floor floats and their origin as one pair. Passing NaN as the origin leaves
     * unfragmented depending on the other fields.
     */
    ConstraintSpace withFloors(Floats f, float origin) {
        return new ConstraintSpace(floats, bfcX, bfcY, f, origin,
                pctH, clamp, nest, pageNest, floors, floorNat, floorRoot, frame,
                fitBox, fitBlock, orthoBox, orthoCb, held);
    }

    ConstraintSpace withPctH(float h) {
        return new ConstraintSpace(floats, bfcX, bfcY, floorFloats, floorOrigin,
                h, clamp, nest, pageNest, floors, floorNat, floorRoot, frame,
                fitBox, fitBlock, orthoBox, orthoCb, held);
    }

    ConstraintSpace withClamp(LineClamp.Clamp c) {
        return new ConstraintSpace(floats, bfcX, bfcY, floorFloats, floorOrigin,
                pctH, c, nest, pageNest, floors, floorNat, floorRoot, frame,
                fitBox, fitBlock, orthoBox, orthoCb, held);
    }

    ConstraintSpace withNest(ColumnLayout.Nest n) {
        return new ConstraintSpace(floats, bfcX, bfcY, floorFloats, floorOrigin,
                pctH, clamp, n, pageNest, floors, floorNat, floorRoot, frame,
                fitBox, fitBlock, orthoBox, orthoCb, held);
    }

    ConstraintSpace withPageNest(ColumnLayout.Nest n) {
        return new ConstraintSpace(floats, bfcX, bfcY, floorFloats, floorOrigin,
                pctH, clamp, nest, n, floors, floorNat, floorRoot, frame,
                fitBox, fitBlock, orthoBox, orthoCb, held);
    }

    /**
     * Both maps are swapped together, so floors and floorNat always come from the same call.
     */
    ConstraintSpace withFloorMaps(Map<Box, Float> f, Map<Box, Float> nat) {
        return new ConstraintSpace(floats, bfcX, bfcY, floorFloats, floorOrigin,
                pctH, clamp, nest, pageNest, f, nat, floorRoot, frame,
                fitBox, fitBlock, orthoBox, orthoCb, held);
    }

    ConstraintSpace withFloorRoot(Box r) {
        return new ConstraintSpace(floats, bfcX, bfcY, floorFloats, floorOrigin,
                pctH, clamp, nest, pageNest, floors, floorNat, r, frame,
                fitBox, fitBlock, orthoBox, orthoCb, held);
    }

    ConstraintSpace withFrame(int f) {
        return new ConstraintSpace(floats, bfcX, bfcY, floorFloats, floorOrigin,
                pctH, clamp, nest, pageNest, floors, floorNat, floorRoot, f,
                fitBox, fitBlock, orthoBox, orthoCb, held);
    }

    /**
     * The fit box and its block size are set as one pair.
     */
    ConstraintSpace withFit(Box b, float block) {
        return new ConstraintSpace(floats, bfcX, bfcY, floorFloats, floorOrigin,
                pctH, clamp, nest, pageNest, floors, floorNat, floorRoot, frame,
                b, block, orthoBox, orthoCb, held);
    }

    /**
     * The orthogonal box and its containing-block size are set as one pair.
     */
    ConstraintSpace withOrtho(Box b, float cb) {
        return new ConstraintSpace(floats, bfcX, bfcY, floorFloats, floorOrigin,
                pctH, clamp, nest, pageNest, floors, floorNat, floorRoot, frame,
                fitBox, fitBlock, b, cb, held);
    }
}
