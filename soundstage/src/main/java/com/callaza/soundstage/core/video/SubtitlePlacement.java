/*
 * Maps bitmap subtitle canvases onto the video's picture rectangle. canvas and onBlock share one
 * scale rule: a DVD-sized canvas stretches to the picture on each axis, and any other canvas is
 * scaled by one factor and centred. onBlock then clips one part against a unit grid cell. It
 * writes cell-local positions plus atlas texture coordinates for drawing, with y growing upward.
 */
package com.callaza.soundstage.core.video;

/**
 * Where a subtitle picture's canvas and parts land on the video area.
 */
public final class SubtitlePlacement {

    private SubtitlePlacement() {
    }

    /** The canvas's footprint on the video area, centered and scaled by one
     *  factor on both axes; a stored frame canvas is the picture itself. */
    public static DisplayLayout.Rect canvas(DisplayLayout.Rect picture, int canvasWidth, int canvasHeight) {
        double scale = scale(picture, canvasWidth, canvasHeight);
        // A stored frame returns the picture unchanged, i.e. stretched on both axes.
        if (scale == 0) return picture;
        double width = canvasWidth * scale;
        double height = canvasHeight * scale;
        return new DisplayLayout.Rect(picture.x() + (picture.width() - width) / 2,
                picture.y() + (picture.height() - height) / 2, width, height);
    }

    /** Screen units per canvas pixel: the larger of the two axis ratios.
     *  0 when the canvas is a stored frame that maps onto the picture. */
    private static double scale(DisplayLayout.Rect picture, int canvasWidth, int canvasHeight) {
        if (storedFrame(canvasWidth, canvasHeight)) return 0;
        // The larger ratio covers the picture, so the canvas can overhang on one axis. Example: a
        // 1920x800 canvas on a 16x9 picture takes 9/800, giving 21.6 by 9, centred with 2.8
        // hanging out on each side.
        return Math.max(picture.width() / canvasWidth, picture.height() / canvasHeight);
    }

    /** Whether the canvas has a standard DVD frame size (NTSC or PAL, full or half). */
    static boolean storedFrame(int width, int height) {
        return (width == 720 || width == 704 || width == 352)
                && (height == 480 || height == 576 || height == 240 || height == 288);
    }

    /**
     * Project one part of a placed atlas to cell-local {x0, y0, x1, y1,
     * u0, v0, u1, v1} within the cell at (col,row), y up, shrunk by the
     * insets. {@code atlasRow} shifts V into the atlas. Returns false when the
     * clipped range leaves nothing, leaving {@code out} untouched.
     */
    public static boolean onBlock(DisplayLayout.Rect picture, PictureWire wire, int part,
            int atlasRow, int col, int row,
            double insetLeft, double insetRight, double insetBottom, double insetTop,
            float[] out) {
        double scale = scale(picture, wire.canvasWidth(), wire.canvasHeight());
        // A stored frame stretches to the picture on each axis
        double pitchX = scale == 0 ? picture.width() / wire.canvasWidth() : scale;
        double pitchY = scale == 0 ? picture.height() / wire.canvasHeight() : scale;
        double originX = picture.x() + (picture.width() - wire.canvasWidth() * pitchX) / 2;
        // The origin is the canvas's top edge, because y runs up on screen while canvas rows run
        // down; parts are therefore placed by subtracting.
        double originY = picture.y() + (picture.height() + wire.canvasHeight() * pitchY) / 2;
        double left = originX + wire.x(part) * pitchX;
        double right = left + wire.width(part) * pitchX;
        double top = originY - wire.y(part) * pitchY;
        double bottom = top - wire.height(part) * pitchY;

        // Clips to the cell [col, col+1] by [row, row+1], shrunk by the insets. An empty overlap
        // returns before out is written.
        double x0 = Math.max(left, col + insetLeft);
        double x1 = Math.min(right, col + 1 - insetRight);
        double y0 = Math.max(bottom, row + insetBottom);
        double y1 = Math.min(top, row + 1 - insetTop);
        if (x0 >= x1 || y0 >= y1) return false;

        double atlasWidth = wire.atlasWidth();
        double atlasHeight = wire.atlasHeight();
        double partWidth = wire.width(part);
        double partHeight = wire.height(part);
        // Positions are relative to the cell's lower-left corner.
        out[0] = (float) (x0 - col);
        out[1] = (float) (y0 - row);
        out[2] = (float) (x1 - col);
        out[3] = (float) (y1 - row);
        // U scales the clipped fraction of the part's width into atlas units, so each part starts
        // at U 0. V adds atlasRow in atlas pixels and measures down from the top, so y1 gives the
        // smaller V.
        out[4] = (float) ((x0 - left) / (right - left) * partWidth / atlasWidth);
        out[5] = (float) ((atlasRow + (top - y1) / (top - bottom) * partHeight) / atlasHeight);
        out[6] = (float) ((x1 - left) / (right - left) * partWidth / atlasWidth);
        out[7] = (float) ((atlasRow + (top - y0) / (top - bottom) * partHeight) / atlasHeight);
        return true;
    }
}
