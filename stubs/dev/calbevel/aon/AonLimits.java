/*
 * Stand-in for the maker's AON format library (dev.calbevel.aon), which no registry serves: the
 * limits a read enforces on untrusted input.
 */
package dev.calbevel.aon;

/**
 * How much one read may take: tags in all, bytes in all, and nesting depth.
 */
public record AonLimits(int maxTags, int maxBytes, int maxDepth) {
}
