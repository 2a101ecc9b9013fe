/*
 * Lets a handler reach the view that raised the event.
 */
package dev.calbevel.armaweave.embed;

/** An event that carries the view it came from. */
public interface ViewEvent {
   View view();
}
