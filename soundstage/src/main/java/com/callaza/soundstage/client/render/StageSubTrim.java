/*
 * Draws the sub enclosure's trim in one white-sprite cutout pass: a small dark box at each front
 * corner and a recessed handle in each side wall, both walls using the one HANDLES rectangle that
 * sideHandles() also reports.
 */
package com.callaza.soundstage.client.render;

import com.callaza.soundstage.block.speaker.SpeakerFinish;

/**
 * Stage sub enclosure trim: four front corner blocks plus a pair of
 * recessed side handles.
 */
final class StageSubTrim implements CabinetTrim {
    static final StageSubTrim INSTANCE = new StageSubTrim();

    /** Side handles; same centre/size on both sides. */
    static final CabinetRenderer.SideRectCutout HANDLES =
            new CabinetRenderer.SideRectCutout(8.2f, 8.6f, 1.75f, 2.15f);

    private StageSubTrim() {
    }

    /**
     * The same array instance is returned on every call, so callers must not write into it.
     */
    private static final CabinetRenderer.SideRectCutout[] SIDE_HANDLES = {HANDLES};

    @Override
    public CabinetRenderer.SideRectCutout[] sideHandles() {
        return SIDE_HANDLES;
    }

    @Override
    public void emitParts(CabinetDesign design, SpeakerFinish finish, boolean grille, boolean hasAbove, boolean showBumper,
                          GeometrySink sink,
                          int light, int overlay) {
        CabinetRenderer.Layout l = design.layout();
        boolean clear = finish.isTransparent();
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
            // One block in each front corner.
            for (float cx : new float[]{0f, 14.8f}) {
                for (float cy : new float[]{0f, 14.8f}) {
                    // Each box spans cx - 0.04 to cx + 1.24 and z 1.16 to 2.35, so with cx = 14.8
                    // it ends at 16.04.
                    Mesh.emitBoxUnits(pose, c, cx - 0.04f, cy - 0.04f, 1.16f,
                            cx + 1.24f, cy + 1.24f, 2.35f, 0x16181B, light, overlay);
                }
            }
            // The left wall at x0 takes false and the right wall at x1 takes true; clear passes
            // the finish's transparency through.
            CabinetRenderer.renderRecessedHandle(l.x0(), false, HANDLES.cy(), HANDLES.cz(),
                    HANDLES.halfH(), HANDLES.halfZ(), clear, pose, c, light, overlay);
            CabinetRenderer.renderRecessedHandle(l.x1(), true, HANDLES.cy(), HANDLES.cz(),
                    HANDLES.halfH(), HANDLES.halfZ(), clear, pose, c, light, overlay);
        }));
    }
}
