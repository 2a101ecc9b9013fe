/*
 * Copies a texture into the default framebuffer upside down by attaching it to the caller's
 * framebuffer object for reading and blitting with swapped destination rows.
 */
package dev.calbevel.armalib.ui.weave;

import org.lwjgl.opengl.GL33C;

/**
 * A GL blit from a texture into the default framebuffer, flipped vertically.
 */
final class FlippedBlit {
	private FlippedBlit() {
	}

	/**
	 * Copies {@code width} by {@code height} from {@code texture}, attached to {@code fbo}
	 * for reading, into the top of the default framebuffer, upside down.
	 */
	static void blit(final int fbo, final int texture, final int width, final int height,
			final int windowHeight) {
		GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, fbo);
		GL33C.glFramebufferTexture2D(GL33C.GL_READ_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0,
				GL33C.GL_TEXTURE_2D, texture, 0);
		GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, 0);
		// The destination runs from windowHeight down to windowHeight - height, so source row 0
		// lands at the top; with windowHeight 600 and height 400, rows 600 to 200 are filled
		// reversed and the bottom 200 are untouched.
		GL33C.glBlitFramebuffer(0, 0, width, height, 0, windowHeight, width, windowHeight - height,
				GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST);
		// Detaches the texture from the read framebuffer again.
		GL33C.glFramebufferTexture2D(GL33C.GL_READ_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0,
				GL33C.GL_TEXTURE_2D, 0, 0);
	}
}
