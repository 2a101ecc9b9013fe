package dev.calbevel.armaweave.dom;

/**
 * Scrollable metrics after pixel rounding.
 *
 * @param scrollLeft the current left scroll offset, CSS pixels
 * @param scrollTop the current top scroll offset, CSS pixels
 * @param scrollWidth the rounded scrollable content width
 * @param scrollHeight the rounded scrollable content height
 * @param clientWidth the rounded client width
 * @param clientHeight the rounded client height
 * @param clientLeft the rounded leading border width
 * @param clientTop the rounded top border width
 */
public record ScrollMetrics(double scrollLeft, double scrollTop, int scrollWidth,
        int scrollHeight, int clientWidth, int clientHeight, int clientLeft, int clientTop) { }
