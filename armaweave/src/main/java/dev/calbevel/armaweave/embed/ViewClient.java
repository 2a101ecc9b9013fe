/*
 * Gathers the handlers a view sends its events to, one accessor per kind. Every accessor has a
 * default, so a client overrides only the handlers it uses and the rest answer with that handler's
 * NONE, except requests() and clipboard(), which default to null. Forwarding delegates each
 * accessor to another client on every call, so a subclass can replace single handlers and keep the
 * rest.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.input.Clipboard;

import java.util.Objects;

/** The handlers a view dispatches its events to. Defaults return each handler's {@code NONE}; override only what you need. */
public interface ViewClient {
   /**
    * An anonymous client that overrides nothing, so every accessor gives the defaults.
    */
   ViewClient NONE = new ViewClient() {};

   default WindowHandler window() { return WindowHandler.NONE; }

   default DisplayHandler display() { return DisplayHandler.NONE; }

   default LifeSpanHandler lifeSpan() { return LifeSpanHandler.NONE; }

   default DialogHandler dialogs() { return DialogHandler.NONE; }

   default KeyboardHandler keys() { return KeyboardHandler.NONE; }

   default LoadHandler load() { return LoadHandler.NONE; }

   default NavigationHandler navigation() { return NavigationHandler.NONE; }

   default DownloadHandler downloads() { return DownloadHandler.NONE; }

   default AppHandler app() { return AppHandler.NONE; }

   default ContextMenuHandler contextMenu() { return ContextMenuHandler.NONE; }

   /** {@code null} when there is no request handler. */
   default RequestHandler requests() { return null; }

   /** {@code null} when there is no clipboard. */
   default Clipboard clipboard() { return null; }

   /** Forwards every handler to another client; override the ones to change. */
   class Forwarding implements ViewClient {
      private final ViewClient to;

      /**
       * A null target fails here with a NullPointerException naming "to", not later on the first
       * forwarded call.
       */
      public Forwarding(ViewClient to) { this.to = Objects.requireNonNull(to, "to"); }

      /**
       * Final and protected so a subclass that overrides one handler can still reach the target,
       * for example to wrap its handler.
       */
      protected final ViewClient forwardsTo() { return to; }

      @Override public WindowHandler window() { return to.window(); }

      @Override public DisplayHandler display() { return to.display(); }

      @Override public LifeSpanHandler lifeSpan() { return to.lifeSpan(); }

      @Override public DialogHandler dialogs() { return to.dialogs(); }

      @Override public KeyboardHandler keys() { return to.keys(); }

      @Override public LoadHandler load() { return to.load(); }

      @Override public NavigationHandler navigation() { return to.navigation(); }

      @Override public DownloadHandler downloads() { return to.downloads(); }

      @Override public AppHandler app() { return to.app(); }

      @Override public ContextMenuHandler contextMenu() { return to.contextMenu(); }

      /**
       * A null from the target passes straight through, so callers of a Forwarding client still
       * need the null check.
       */
      @Override public RequestHandler requests() { return to.requests(); }

      @Override public Clipboard clipboard() { return to.clipboard(); }
   }
}
