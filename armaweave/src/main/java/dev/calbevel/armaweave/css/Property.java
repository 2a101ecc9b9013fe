/*
 * Describes one CSS property as an immutable record of its metadata, including the list of
 * longhand names a shorthand expands to.
 */
package dev.calbevel.armaweave.css;

import java.util.List;

/**
 * A CSS property entry: its name, initial value, whether it is inherited, how
 * far it is supported, how it animates and, for a shorthand, its longhands.
 */
public record Property(String name, String initial, boolean inherited,
                       Support support, String note, Animation animation,
                       List<String> longhands, String specInitial, Boolean specInherited,
                       String departure) {

  public enum Support {
    FULL, PARTIAL, HINT
  }

  /** How a property's value is interpolated when animated. */
  public enum Animation {
    DISCRETE, NUMBER, LENGTH, COLOR, SHADOW, TRACKS, RATIO, VISIBILITY, TRANSFORM,
    FILTER, BASIC_SHAPE, CORNER_SHAPE, ORIGIN, DISTANCE, POSITION, LENGTHS,
    NOT_ANIMATABLE, LONGHANDS
  }

  /** True if this property is a shorthand for longhands. */
  public boolean shorthand() {
    // An empty longhands list marks a longhand; a null list makes this call throw
    // NullPointerException.
    return !longhands.isEmpty();
  }

}
