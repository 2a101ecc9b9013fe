/*
 * Callback interface for a view's life cycle, with defaults for every method; the only default
 * with an effect is onNewWindow, which refuses the request. Forwarding passes each callback to a
 * non-null target, so a subclass overriding some methods keeps the target's behavior for the rest.
 */
package dev.calbevel.armaweave.embed;

import java.util.Objects;

/**
 * Life-cycle callbacks for a {@link View}: close requests, new-window requests and closing.
 */
public interface LifeSpanHandler
{
  /**
   * Ignores close requests and closing, and refuses every new window through the default.
   */
  public static final LifeSpanHandler NONE = new LifeSpanHandler() { };

  /**
   * The page asked to be closed. The default does nothing.
   */
  default void onCloseRequested(CloseRequest event)
    {
    }

  /**
   * The page asked to open a new window. The default {@link NewWindowRequest#refuse() refuses}.
   */
  default void onNewWindow(NewWindowRequest request)
    {
    request.refuse();
    }

  /**
   * The view has closed.
   */
  default void onClosed(Closed event)
    {
    }

  /** The page asked to close, borne by {@link #onCloseRequested(CloseRequest)}. */
  public final class CloseRequest extends Event
  {
    public CloseRequest(View view)
      {
      super(view);
      }
  }

  /** The view closed, borne by {@link #onClosed(Closed)}. */
  public final class Closed extends Event
  {
    public Closed(View view)
      {
      super(view);
      }
  }

  /** Forwards its callbacks to its {@link #Forwarding(LifeSpanHandler) target}, a base for overriding selected ones. */
  public static class Forwarding implements LifeSpanHandler
  {
    private final LifeSpanHandler to;

    /** A handler forwarding each callback to {@code to}. */
    public Forwarding(LifeSpanHandler to)
      {
      this.to = Objects.requireNonNull(to, "to");
      }

    @Override
    public void onCloseRequested(CloseRequest event)
      {
      this.to.onCloseRequested(event);
      }

    @Override
    public void onNewWindow(NewWindowRequest request)
      {
      // Replaces the default refusal: what happens to the request is whatever the target does;
      // with NONE as the target it is refused.
      this.to.onNewWindow(request);
      }

    @Override
    public void onClosed(Closed event)
      {
      this.to.onClosed(event);
      }
  }
}
