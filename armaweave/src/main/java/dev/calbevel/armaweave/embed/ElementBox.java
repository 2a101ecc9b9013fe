/*
 * Holds an element's position and size as four floats.
 */
package dev.calbevel.armaweave.embed;

public record ElementBox(
		float x,
		float y,
		float width,
		float height) {
}
