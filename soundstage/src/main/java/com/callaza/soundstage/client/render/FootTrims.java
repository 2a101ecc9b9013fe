/*
 * Defines three fixed trims that emit the bottom geometry of cabinets as untextured cutout boxes
 * through a GeometrySink. Each box is given by two opposite corners and a colour, with the
 * caller's light and overlay applied. Every layout is centred on x = 8.
 */
package com.callaza.soundstage.client.render;

/**
 * The shipped {@link CabinetTrim}s: the feet and plinths drawn under cabinets.
 */
final class FootTrims {

    /** Colour of the feet and guards. */
    static final int CORNER_GUARD_RGB = 0x16181B;

    private FootTrims() {
    }

    /** The tower: a plinth slab over four corner feet. */
    static final CabinetTrim TOWER_PLINTH = new CabinetTrim() {
        @Override
        public void emitBase(GeometrySink sink, int light, int overlay) {
            // The slab spans y 0.30 to 0.850, starting exactly where the 0.30-tall feet end.
            sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
                Mesh.emitBoxUnits(pose, c, 1.6f, 0.30f, 2.6f, 14.4f, 0.850f, 14.6f,
                        0x1A1C1F, light, overlay);
                // Feet span x 2.10 to 2.80 and 13.20 to 13.90, and z 3.10 to 3.80 and 13.40 to
                // 14.10, all inside the slab's footprint and sharing its centre.
                for (float fx : new float[]{2.10f, 13.20f}) {
                    for (float fz : new float[]{3.10f, 13.40f}) {
                        Mesh.emitBoxUnits(pose, c, fx, 0.0f, fz, fx + 0.70f, 0.30f, fz + 0.70f,
                                0x3A3F47, light, overlay);
                    }
                }
            }));
        }
    };

    /** The compact sub: four corner feet. */
    static final CabinetTrim COMPACT_SUB = new CabinetTrim() {
        @Override
        public void emitBase(GeometrySink sink, int light, int overlay) {
            sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
                // Feet are 0.90 square and 0.40 tall; the spans 2.90 to 3.80 and 12.20 to 13.10
                // are symmetric about 8.0 on both axes.
                for (float fx : new float[]{2.90f, 12.20f}) {
                    for (float fz : new float[]{2.90f, 12.20f}) {
                        Mesh.emitBoxUnits(pose, c, fx, 0.0f, fz, fx + 0.90f, 0.40f, fz + 0.90f,
                                CORNER_GUARD_RGB, light, overlay);
                    }
                }
            }));
        }
    };

    /** The slim sub: a single rail at the back of the deck, with no wall offset. */
    static final CabinetTrim SLIM_SUB = new CabinetTrim() {
        @Override
        public void emitBase(GeometrySink sink, int light, int overlay) {
            // The rail runs x 1.30 to 14.70 and z 10.9 to 15.5, and is 0.40 tall.
            sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> Mesh.emitBoxUnits(pose, c,
                    1.30f, 0.0f, 10.9f, 14.7f, 0.40f, 15.5f, CORNER_GUARD_RGB, light, overlay)));
        }

        @Override
        public float wallOffsetZ(CabinetRenderer.Layout layout) {
            // Overrides the inherited wall offset with zero for every layout.
            return 0.0f;
        }
    };

}
