package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;

/**
 * An element's offsetParent and its offset rectangle in integer px.
 */
public record Offsets(Element parent, int left, int top, int width, int height) {}
