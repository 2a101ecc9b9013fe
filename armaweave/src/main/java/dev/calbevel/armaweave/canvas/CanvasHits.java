/*
 * Answers whether a device-space point lies in a path's fill or in its stroke outline. inFill
 * builds the AWT shape with the chosen fill rule. inStroke wraps the stroke in a throwaway op so
 * the raster's own outline code can be reused.
 */
package dev.calbevel.armaweave.canvas;

import java.awt.BasicStroke;
import java.awt.Shape;

/**
 * Hit tests of a device point against a path's fill or stroke; the stroke
 * outline comes from the same {@link CanvasRaster#stroked} the raster uses.
 */
public final class CanvasHits {

    private CanvasHits() {
    }

    public static boolean inFill(CanvasPath devicePath, boolean evenOdd, double x, double y) {
        Shape s = devicePath.toShape(evenOdd);
        // Shape.contains may leave out points exactly on the boundary, so a hairline stroke of the
        // same shape is also tested to count edge points as hits.
        return s.contains(x, y) || new BasicStroke(0.001f).createStrokedShape(s).contains(x, y);
    }

    public static boolean inStroke(CanvasPath devicePath, double[] ctm, CanvasOp.Stroke stroke,
            double x, double y) {
        DrawState s = new DrawState(ctm, null, 1.0, Composite.SOURCE_OVER, 0, 0, 0, 0, "none",
                true, 0);
        Shape outline = CanvasRaster.stroked(CanvasOp.stroke(s, devicePath, null, stroke));
        // A null outline means there is nothing to hit.
        return outline != null && outline.contains(x, y);
    }
}
