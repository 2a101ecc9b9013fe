package dev.calbevel.armalib.platform;

/**
 * A single permission node, as returned by {@link Permissions#declare}.
 *
 * @param name         the node
 * @param description  the node's description
 * @param defaultLevel the operator level ({@code 0}-{@code 4}) the node defaults to
 */
public record Permission(String name, String description, int defaultLevel) {}
