/*
 * Drives one page rendered into a world texture. It creates a view on the shared GameSurfaces
 * engine and registers itself, forwards model publishes and pointer input, and on each engine
 * frame decides whether to close, hide or recomposite. Every input or repaint sets touched, which
 * makes the next frame composite even when the surface version is unchanged. seen records when the
 * world last showed the page and makes it visible again. Public methods check closed first, so
 * after close they do nothing or return null or false.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armalib.ui.StreamingTexture;

import net.minecraft.resources.Identifier;

/**
 * A host HTML/CSS page painted into a world texture: the shared engine composites it into a
 * {@link SurfaceTarget} whenever it changed, animates or was touched, and world renderers sample
 * that texture through {@link #id()}.
 *
 * <p>A page that goes unseen is hidden and no longer composited; it can also be set to close itself
 * after a while unseen.
 */
public final class WorldSurface implements AutoCloseable {


    /** How long a page may go unseen before its view is hidden. */
    private static final long UNSEEN_NANOS = 1_000_000_000L;
    private final dev.calbevel.armaweave.embed.View view;
    private final ScreenStats stats;

    private final SurfaceTarget target;
    private Object model;

    /**
     * Zero, the default, turns off closing when unseen.
     */
    private long closeAfterUnseen;

    /**
     * -1 matches no surface version, so the first rasterized version always composites.
     */
    private long shownVersion = -1;
    private long composites;
    /**
     * Set at construction, so a new page gets the full unseen grace period before its first seen
     * call.
     */
    private long lastSeen = System.nanoTime();
    private boolean touched;
    private boolean closed;
    private boolean visible = true;

    public WorldSurface(ModResources resources, String page, Object model, float width, float height,
                        float viewportScale) {
        this(resources, page, model, width, height, viewportScale, false);
    }

    public WorldSurface(ModResources resources, String page, Object model, float width, float height,
                        float viewportScale, boolean smooth) {
        this(resources, page, model, width, height, viewportScale, smooth, false);
    }

    /**
     * A world page. {@code smooth} makes the page texture bilinear rather than nearest.
     * {@code mipmapped} adds a mip chain, where the surface can fill one, so a page that shrinks with
     * distance averages texels down the chain instead of point-sampling.
     */
    public WorldSurface(ModResources resources, String page, Object model, float width, float height,
                        float viewportScale, boolean smooth, boolean mipmapped) {
        // smooth is inverted into SurfaceTarget's nearest flag: false gives a nearest-filtered
        // texture.
        this.target = new SurfaceTarget("armaweave world page", !smooth, mipmapped);
        this.model = model;
        GameSurfaces engine = GameSurfaces.get();
        // Opened as long-lived, so in LOG mode it also reports each minute after its first frame,
        // with the engine's texture figures in each summary.
        this.stats = ScreenStats.open("world " + page, true)
                .textures(engine::textureBytes)
                .engineTextures(engine::engineTextures);
        this.view = engine.create("world " + page, dev.calbevel.armaweave.embed.Surface.Priority.WORLD, resources,
                dev.calbevel.armaweave.embed.ViewClient.NONE);

        // Transparent background around the page's content.
        view.settings(view.settings().toBuilder().background(0).build());
        // The model serves both as the page's data and, through Actions, as the source of its
        // callable actions.
        view.show(dev.calbevel.armaweave.embed.AppPage.of(resources.address(page), model)
                .withActions(new dev.calbevel.armaweave.bind.Actions().from(model)));
        view.resize(width, height, viewportScale);
        // Registered last, so the engine only drives a page whose view is already set up.
        engine.add(this);
    }

    public dev.calbevel.armaweave.embed.View view() {
        return view;
    }

    /** The page's {@link dev.calbevel.armaweave.embed.Surface}. */
    public dev.calbevel.armaweave.embed.Surface surface() {
        return view.surface();
    }

    /** The world texture the page is composited into. */
    public StreamingTexture texture() {
        return target.texture();
    }

    /** The identifier a render path samples; null until the texture has a size. */
    public Identifier id() {
        return target.id();
    }

    /** Whether the page has been closed. */
    public boolean closed() {
        return closed;
    }

    /** Close the page once it has gone unseen for this many nanoseconds; 0 never closes it. */
    public void closeAfterUnseen(long nanos) {
        closeAfterUnseen = nanos;
    }

    /** Push a new model to the page. */
    public void publish(Object next) {
        if (closed) {
            return;
        }
        // Kept so publish() with no argument can send it again later.
        model = next;
        view.publish(next);
    }

    /** Publish the current model again. */
    public void publish() {
        if (closed) {
            return;
        }
        view.publish(model);
    }

    /** Invalidate the texture without changing the model, forcing the next frame to
     *  composite — for any state the app's publish version does not capture by itself. */
    public void repaint() {
        // frameStart picks this up and composites even if the surface version did not change.
        touched = true;
    }

    /** Frames composited so far. */
    public long composites() {
        return composites;
    }

    /** Marks the page as seen this frame, covering {@code projectedArea}, and shows it again if it
     *  was hidden. */
    public void seen(float projectedArea) {
        if (closed) {
            return;
        }
        // Passes the projected area to the surface, and refreshes lastSeen so both unseen timers
        // start over.
        view.surface().seen(projectedArea);
        lastSeen = System.nanoTime();
        setVisible(true);
    }

    /** Show or hide the page's view. Hidden pages keep their texture but are not composited. */
    private void setVisible(boolean on) {
        // Does nothing when already in that state, so view.visible is called only on a change.
        if (on == visible || closed) {
            return;
        }
        visible = on;
        view.visible(on);
    }

    // --- pointer input ---

    /** Moves the pointer to (x, y) on the page. */
    public void move(float x, float y) {
        if (closed) {
            return;
        }
        // Marks the page touched so the response reaches the texture even when the version does
        // not capture it.
        touched = true;
        view.input(dev.calbevel.armaweave.input.InputEvent.Pointer.move(x, y));
    }

    public void leave() {
        if (closed) {
            return;
        }
        touched = true;
        view.input(dev.calbevel.armaweave.input.InputEvent.Pointer.leave());
    }

    public void press(float x, float y) {
        if (closed) {
            return;
        }
        touched = true;
        // Press and release both use button 0.
        view.input(dev.calbevel.armaweave.input.InputEvent.Pointer.press(x, y, 0));
    }

    public void release(float x, float y) {
        if (closed) {
            return;
        }
        touched = true;
        view.input(dev.calbevel.armaweave.input.InputEvent.Pointer.release(x, y, 0));
    }

    public boolean scrollBy(float x, float y, float dx, float dy) {
        if (closed) {
            return false;
        }
        touched = true;
        return view.scrollBy(x, y, dx, dy);
    }

    /** The box of the element with this id as last laid out, or null once the page is closed. */
    public dev.calbevel.armaweave.embed.ElementBox find(String id) {
        return closed ? null : view.elementBox(id);
    }

    /**
     * Called by the engine each frame: closes a page unseen for too long, hides one unseen briefly,
     * and composites a visible one when it changed.
     */
    void frameStart(GameSurfaces engine) {
        if (closed) {
            return;
        }
        // The close check runs before the hide check; with closeAfterUnseen at, for example, 30 s,
        // a page is hidden one second after it was last seen and closed after thirty.
        if (closeAfterUnseen > 0 && System.nanoTime() - lastSeen > closeAfterUnseen) {
            close();
            return;
        }
        // Hidden after one second with no seen call; the next seen shows it again.
        if (visible && System.nanoTime() - lastSeen > UNSEEN_NANOS) {
            setVisible(false);
        }
    if (!visible) {
        return;
    }
        var surface = view.surface();
        long version = surface.version();
        if (version == 0) {
            return; // not yet rasterized
        }
        // For example, with shownVersion 5, version 5, no touch and no animation, the frame is
        // skipped; version 6 or a touch makes it composite.
        if (shownVersion == version && !touched && !surface.animating()) {
            return; // nothing changed and nothing animates: the texture still holds last frame's image
        }
        // touched is cleared only when a composite happens, so a touch made while the version is 0
        // or while hidden carries over to a later frame.
        shownVersion = version;
        touched = false;
        composites++;
        engine.composite(surface, target, stats);
        // Mip levels are refilled after every composite, so distant sampling sees the new image.
        target.fillMips();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Removed from the engine first, so frameStart is not called while the stats, view and
        // target are being closed.
        GameSurfaces.get().remove(this);
        stats.close();
        view.close();
        target.close();
    }
}
