/*
 * Three layer positions, declared in the order UNDER, SHELL, OVER.
 */
package com.callaza.soundstage.core;

public enum BlendLayer {
  UNDER,
  SHELL,
  OVER
}
