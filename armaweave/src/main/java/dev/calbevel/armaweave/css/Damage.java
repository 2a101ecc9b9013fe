package dev.calbevel.armaweave.css;

/** what part of the pipeline a change invalidates */
public enum Damage { NONE, PAINT, LAYOUT, REBUILD }
