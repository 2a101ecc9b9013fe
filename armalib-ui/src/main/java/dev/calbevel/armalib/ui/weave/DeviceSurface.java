/*
 * Gives a pop-out window its own swap chain on the render device and presents into it without ever
 * blocking. show reconfigures when the size changes or the chain reports suboptimal, acquires the
 * next image, blits the picture and queues the surface in the static SUBMITTING list. The static
 * submitted, called after the device's frame submit, presents every queued surface and finishes
 * any close that was deferred while its frame waited. Each surface has at most one unpresented
 * frame at a time.
 */
package dev.calbevel.armalib.ui.weave;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.device.SurfaceException;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.calbevel.armalib.ui.ArmaUi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A pop-out window's own swap chain, created on the render device.
 *
 * <p>The swap is never waited on: {@link #show} puts the frame in the window's
 * pipeline and {@link #submitted()} presents each one after the frame's submit.
 * The present mode is picked once per surface through {@link PresentModes#pick}.
 */
final class DeviceSurface {
	/** Every surface that a frame is still on its way to, presented after its submit. */
	private static final List<DeviceSurface> SUBMITTING = new ArrayList<>();

	/**
	 * Set by the first configure of any surface, so the chosen present mode is logged once per
	 * class load, not once per window.
	 */
	private static boolean told;

	private final GpuSurface surface;
	/**
	 * Null until the first configure; after that the same mode is reused on every reconfigure, so
	 * a resize never changes it.
	 */
	private GpuSurface.PresentMode mode;
	/**
	 * Zero before the first show, so a real size differs from it and forces configure; a failed
	 * configure or acquire also resets it to 0.
	 */
	private int width;
	private int height;
	/** What has been asked while {@link #SUBMITTING} still holds the swap chain. */
	private Runnable afterClose;

	DeviceSurface(final long window, final BooleanSupplier iconified) {
		surface = RenderSystem.getDevice().createSurface(window, iconified);
	}

	/**
	 * Puts {@code picture} into the window's pipeline, which the next
	 * {@link #submitted()} presents. Returns false when nothing was queued: the
	 * surface is closing, an older frame is still waiting to be presented, or the
	 * swap chain could not be configured or acquired from.
	 */
	boolean show(final GpuTextureView picture, final int w, final int h) {
		// A second frame for a surface still in SUBMITTING would be blitted before the first is
		// presented, so it is dropped instead of queued.
		if (afterClose != null || SUBMITTING.contains(this)) {
			return false;
		}
		try {
			if (w != width || h != height || surface.isSuboptimal()) {
				configure(w, h);
			}
			surface.acquireNextTexture();
		} catch (SurfaceException e) {
			// forces the next show to configure the swap chain again
			width = 0;
			return false;
		}
		// The blit is recorded through a new command encoder; it becomes visible only through the
		// present in submitted, after the frame's submit.
		surface.blitFromTexture(RenderSystem.getDevice().createCommandEncoder(), picture);
		// Being in this list is what marks the one frame in flight: show refuses and close defers
		// while it lasts.
		SUBMITTING.add(this);
		return true;
	}

	/** (Re)configures the swap chain, picking the present mode once. */
	private void configure(final int w, final int h) throws SurfaceException {
		if (mode == null) {
			mode = PresentModes.pick(surface.supportedPresentModes());
			if (!told) {
				told = true;
				ArmaUi.LOGGER.info(
						"Pages in their own windows present through Vulkan in {} mode (offered: {})",
						mode, surface.supportedPresentModes());
			}
		}
		surface.configure(new GpuSurface.Configuration(w, h, mode));
		width = w;
		height = h;
	}

	/** Tears the swap chain down, at once unless a frame is still waiting to be presented. */
	void close(final Runnable windowGone) {
		if (SUBMITTING.contains(this)) {
			// A queued present still uses the swap chain; submitted() closes it afterwards.
			afterClose = windowGone;
			return;
		}
		// On both paths windowGone runs only after the swap chain has been closed.
		surface.close();
		windowGone.run();
	}

	/** Presents every frame in flight, called once the device's frame submit is out. */
	static void submitted() {
		if (SUBMITTING.isEmpty()) {
			return;
		}

		// Copying and clearing first means a surface added again during a present or an afterClose
		// callback waits for the next round instead of changing the list being looped over.
		final List<DeviceSurface> waiting = List.copyOf(SUBMITTING);
		SUBMITTING.clear();
		for (final DeviceSurface s : waiting) {
			// A failed present is only logged; the surface has still left the list, so its next
			// show can queue again.
			try {
				s.surface.present();
			} catch (RuntimeException e) {
				ArmaUi.LOGGER.debug("A page's own window missed a frame", e);
			}
			// Checked even when present threw, so a deferred close always happens; show refuses
			// the surface afterwards because afterClose stays set.
			if (s.afterClose != null) {
				s.surface.close();
				s.afterClose.run();
			}
		}
	}
}
