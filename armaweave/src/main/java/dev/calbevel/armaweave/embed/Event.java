/*
 * Abstract base holding the non-null view for the handler event classes; view() is final, so
 * subclasses can't change what it returns.
 */
package dev.calbevel.armaweave.embed;

import java.util.Objects;

/**
 * Base for the view events of this package, carrying the {@link View} they concern.
 */
abstract class Event implements ViewEvent
{
  private final View view;


  Event(View view)
    {
    this.view = Objects.requireNonNull(view, "view");
    }

  @Override
  public final View view()
    {
    return this.view;
    }
}
