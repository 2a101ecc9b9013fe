/*
 * Callback interface for keyboard, wheel and focus events on a view; each event is wrapped in a
 * small Event subclass carrying the view and its payload. Every method has a default, so NONE and
 * anonymous handlers override only what they need, and the defaults let keys pass and decline
 * focus. Forwarding delegates every callback to a target handler, so a subclass can override some
 * methods and keep the rest.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.input.InputEvent;

import java.util.Objects;

/**
 * Keyboard, wheel and focus callbacks for a {@link View}.
 */
public interface KeyboardHandler
{
  /**
   * Uses every default: drops no key, takes no focus and ignores the other callbacks.
   */
  public static final KeyboardHandler NONE = new KeyboardHandler() { };

  /**
   * A key before it is dispatched. Return {@code true} to drop it, {@code false} to let it through; the default lets every key through.
   */
  default boolean onPreKey(PreKey key)
    {
    return false;
    }

  /**
   * The focused text field's input state.
   */
  default void onTextInputState(TextInput state)
    {
    }

  /**
   * Offers the keyboard focus. Return {@code true} to take it; the default declines.
   */
  default boolean onTakeFocus(TakeFocus event)
    {
    return false;
    }

  /**
   * A key the page did not handle.
   */
  default void onUnhandledKey(UnhandledKey key)
    {
    }

  /** A wheel event the page did not handle. */
  default void onUnhandledWheel(UnhandledWheel wheel)
    {
    }

  /** Forwards every callback to its {@link #Forwarding(KeyboardHandler) target}, a base for overriding selected ones. */
  public static class Forwarding implements KeyboardHandler
  {
    /**
     * Required non-null by the constructor, so forwarded calls never meet a null target.
     */
    private final KeyboardHandler to;

    /** A handler forwarding each callback to {@code to}. */
    public Forwarding(KeyboardHandler to)
      {
      this.to = Objects.requireNonNull(to, "to");
      }

    @Override
    public boolean onPreKey(PreKey key)
      {
      // Returns the target's answer as is; an override that skips super loses the target's
      // decision on dropping the key.
      return this.to.onPreKey(key);
      }

    @Override
    public void onTextInputState(TextInput state)
      {
      this.to.onTextInputState(state);
      }

    @Override
    public boolean onTakeFocus(TakeFocus event)
      {
      // Returns the target's choice, so the wrapper takes focus exactly when the target does.
      return this.to.onTakeFocus(event);
      }

    @Override
    public void onUnhandledKey(UnhandledKey key)
      {
      this.to.onUnhandledKey(key);
      }

    @Override
    public void onUnhandledWheel(UnhandledWheel wheel)
      {
      this.to.onUnhandledWheel(wheel);
      }
  }

  /** A key before it is dispatched, borne by {@link #onPreKey(PreKey)}. */
  public final class PreKey extends Event
  {
    private final InputEvent.Key key;

    /**
     * As a member of an interface the class is implicitly static, so it is built from just a view
     * and a key; only the view is null-checked, by Event, and the key is stored as given.
     */
    public PreKey(View view, InputEvent.Key key)
      {
      super(view);
      this.key = key;
      }

    /** The key. */
    public InputEvent.Key key()
      {
      return this.key;
      }
  }

  /** The focused text field's input state, borne by {@link #onTextInputState(TextInput)}. */
  public final class TextInput extends Event
  {
    private final TextInputState state;

    public TextInput(View view, TextInputState state)
      {
      super(view);
      // As with the key events, the state is stored without a null check; only the view is
      // required.
      this.state = state;
      }

    /** The focused field's state. */
    public TextInputState state()
      {
      return this.state;
      }
  }

  /** A key the page did not handle, borne by {@link #onUnhandledKey(UnhandledKey)}. */
  public final class UnhandledKey extends Event
  {
    private final InputEvent.Key key;

    public UnhandledKey(View view, InputEvent.Key key)
      {
      super(view);
      this.key = key;
      }

    /** The key. */
    public InputEvent.Key key()
      {
      return this.key;
    }
  }

  /** A wheel event the page did not handle, borne by {@link #onUnhandledWheel(UnhandledWheel)}. */
  public final class UnhandledWheel extends Event
  {
    private final InputEvent.Wheel wheel;

    public UnhandledWheel(View view, InputEvent.Wheel wheel)
      {
      super(view);
      this.wheel = wheel;
      }

    /** The wheel event. */
    public InputEvent.Wheel wheel()
      {
      return this.wheel;
      }
  }

  /** A focus offer, borne by {@link #onTakeFocus(TakeFocus)}. */
  public final class TakeFocus extends Event
  {
    private final boolean next;

    public TakeFocus(View view, boolean next)
      {
      super(view);
      this.next = next;
      }

    /** The direction focus moves in. */
    public boolean next()
      {
      return this.next;
      }
  }
}
