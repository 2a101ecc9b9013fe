/*
 * Computes how a frame is placed inside its element box. ObjectFit gives the content size,
 * PaintShapes.objectPosition places that size within the box's free space, and the result is
 * clipped to the box. The visible rectangle is then mapped back to 0..1 coordinates of the frame,
 * so the painter can draw only the part that shows.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.css.ObjectFit;
import dev.calbevel.armaweave.css.UnitContext;
import dev.calbevel.armaweave.page.PaintShapes;

/**
 * Where a video frame lands in its box after object-fit and object-position, and which part of the frame is visible.
 *
 * @param x  left of the painted part within the box
 * @param y  top of the painted part within the box
 * @param w  painted width
 * @param h  painted height
 * @param u0 left of the visible part of the frame, 0..1
 * @param v0 top of the visible part of the frame, 0..1
 * @param u1 right of the visible part of the frame, 0..1
 * @param v1 bottom of the visible part of the frame, 0..1
 */
record VideoPlacement(float x, float y, float w, float h, float u0, float v0, float u1, float v1) {

	static VideoPlacement of(String fit, String position, float fontSize,
							 float boxW, float boxH, int frameW, int frameH) {
		float[] fitted = ObjectFit.of(fit).size(boxW, boxH, frameW, frameH);
		float cw = fitted[0];
		float ch = fitted[1];
		// The free space is negative when the content overflows the box, as with cover; a null
		// position is passed as an empty string.
		float[] pos = PaintShapes.objectPosition(
				position == null ? "" : position, boxW - cw, boxH - ch, fontSize,
				UnitContext.NONE);
		float dx = pos[0];
		float dy = pos[1];
		// Clip the placed content to the box.
		float left = Math.max(0, dx);
		float top = Math.max(0, dy);
		float right = Math.min(boxW, dx + cw);
		float bottom = Math.min(boxH, dy + ch);
		// A zero fitted width or height always lands here, so the divisions below never divide by
		// zero.
		if (right <= left || bottom <= top) {
			// Content entirely outside the box: nothing visible.
			return new VideoPlacement(0, 0, 0, 0, 0, 0, 1, 1);
		}
		// For example, a 100x100 box with 200x100 content at dx = -50 paints 0..100 and shows u0 =
		// 50/200 = 0.25 to u1 = 150/200 = 0.75.
		return new VideoPlacement(left, top, right - left, bottom - top,
				(left - dx) / cw, (top - dy) / ch, (right - dx) / cw, (bottom - dy) / ch);
	}

	boolean empty() {
		return w <= 0 || h <= 0;
	}
}
