package dev.calbevel.armaweave.dom;

/** Where fragment markup goes relative to an element. */
public enum MarkupPlace { APPEND, PREPEND, BEFORE, AFTER, REPLACE }
