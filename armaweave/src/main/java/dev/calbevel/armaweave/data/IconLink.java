package dev.calbevel.armaweave.data;

/**
 * One {@code <link>} icon declaration: its href, resolved url, sizes and type.
 */
public record IconLink(String href, String url, String sizes, String type) implements Data {}
