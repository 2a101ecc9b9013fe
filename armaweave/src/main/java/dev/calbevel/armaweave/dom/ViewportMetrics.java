package dev.calbevel.armaweave.dom;

/**
 * Viewport geometry: inner and client sizes, device pixel ratio, scale and
 * scroll position.
 */
public record ViewportMetrics(
        float innerWidth,
        float innerHeight,
        float clientWidth,
        float clientHeight,
        float devicePixelRatio,
        float scale,
        float scrollX,
        float scrollY) {}
