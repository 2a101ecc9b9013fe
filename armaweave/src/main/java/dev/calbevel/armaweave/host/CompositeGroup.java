/*
 * Holds mutable per-layer compositing state as package-private fields, with no methods or
 * invariants of its own. Only three fields start non-default: fadeBy and divideBy at 1, and
 * tweened as four zeros.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.fx.FxKeys;

/// One tracked raster layer entry together with its compositing and fade state.
final class CompositeGroup
{
    RasterBackend.Layer layer;
    /// The opacity paint applies; `1` by default.
    float fadeBy = 1f;
    /// A divisor for `fadeBy`; `1` by default.
    float divideBy = 1f;
    int closeStep;
    int nextAfter;
    FxKeys.Both both;
    /// The backing raster.
    RasterBackend backend;
    /// Whether the layer has been walked.
    boolean walked;
    boolean pictures;
    /// The time of the last walk.
    long walkedAt;
    Object key;
    Object lastKey;
    FxKeys.Key lastBackdrop;
    boolean zero;
    float[] sign;
    int[] tweened = new int[4];
    QuadBuffer[] held;
    int tweens;
}
