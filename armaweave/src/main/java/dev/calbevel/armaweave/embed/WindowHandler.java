/*
 * Receives a page's window requests: minimize, maximize toggle, close, fullscreen and drag-region
 * updates. Every callback has an empty default and NONE overrides nothing, so an embedder
 * implements only what it supports. Each event class passes its view to the Event constructor.
 */
package dev.calbevel.armaweave.embed;

import java.util.List;
import java.util.Objects;

/** Window requests a view raises for its embedder. */
public interface WindowHandler {
   WindowHandler NONE = new WindowHandler() {};

   default void onMinimize(Minimize event) {}

   default void onToggleMaximize(ToggleMaximize event) {}

   default void onClose(Close event) {}

   /** {@code false} by default. */
   default boolean onFullscreen(Fullscreen event) { return false; }

   /** The page's drag regions. */
   default void onDragRegions(DragRegions event) {}

   final class Minimize extends Event {
      public Minimize(View view) { super(view); }
   }

   final class ToggleMaximize extends Event {
      public ToggleMaximize(View view) { super(view); }
   }

   final class Close extends Event {
      public Close(View view) { super(view); }
   }

   final class Fullscreen extends Event {
      private final boolean enter;

      public Fullscreen(View view, boolean enter) { super(view); this.enter = enter; }

      /** {@code true} to enter fullscreen, {@code false} to leave. */
      public boolean enter() { return enter; }
   }

   /** A region's bounds; {@code drag} false marks a no-drag region. */
   record DragRegion(float x, float y, float width, float height, boolean drag) { }

   final class DragRegions extends Event {
      private final List<DragRegion> regions;

      /**
       * List.copyOf makes an unmodifiable copy and throws on a null list or element, so a handler
       * can keep the regions without them changing later.
       */
      public DragRegions(View view, List<DragRegion> regions) { super(view); this.regions = List.copyOf(regions); }

      public List<DragRegion> regions() { return regions; }
   }

   /** Forwards every event to another handler. */
   class Forwarding implements WindowHandler {
      private final WindowHandler to;

      /**
       * A null target fails at construction; every method forwards on each call, and onFullscreen
       * returns the target's answer.
       */
      public Forwarding(WindowHandler to) { this.to = Objects.requireNonNull(to, "to"); }

      @Override public void onMinimize(Minimize event) { to.onMinimize(event); }

      @Override public void onToggleMaximize(ToggleMaximize event) { to.onToggleMaximize(event); }

      @Override public void onClose(Close event) { to.onClose(event); }

      @Override public boolean onFullscreen(Fullscreen event) { return to.onFullscreen(event); }

      @Override public void onDragRegions(DragRegions event) { to.onDragRegions(event); }
   }
}
