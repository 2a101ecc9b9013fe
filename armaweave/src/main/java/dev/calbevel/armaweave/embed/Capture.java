/*
 * Describes a fixed-size image at a float scale that paints itself into a RasterBackend when draw
 * is called.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.host.RasterBackend;

public interface Capture {
	int width();

	int height();

	float scale();

	void draw(RasterBackend backend);
}
