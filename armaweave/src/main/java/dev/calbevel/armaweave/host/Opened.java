/*
 * Holds one effect opened on a backend layer together with the fade and divide values fixed when
 * it was opened; only partial can change afterwards, set directly by code in this package.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.Frame;

/// An effect opened on a layer, kept until it is closed.
final class Opened {
    private final Frame.Effect e;
    private final RasterBackend.Layer layer;
    private final float fade;
    private final float divide;
    boolean partial;

    Opened(Frame.Effect e, RasterBackend.Layer layer, float fade, float divide) {
        this.e = e;
        this.layer = layer;
        this.fade = fade;
        this.divide = divide;
    }

    Frame.Effect e() {
        return e;
    }

    RasterBackend.Layer layer() {
        return layer;
    }

    float fade() {
        return fade;
    }

    float divide() {
        return divide;
    }
}
