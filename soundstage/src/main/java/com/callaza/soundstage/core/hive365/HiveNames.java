/*
 * Names for the station's listeners: the initials shown for a name without a picture, and a
 * made-up vote name offered to a listener who has none ("Buzzing Drone 42"), drawn from bee words
 * so it fits the station. Initials are the first letters of the first two words, upper-cased.
 */
package com.callaza.soundstage.core.hive365;

import java.util.Random;

/** Listener names for the station pages. */
public final class HiveNames {

    private static final String[] FIRST = {"Buzzing", "Golden", "Honey", "Busy", "Sunny", "Humming", "Waxy", "Amber"};
    private static final String[] SECOND = {"Bee", "Drone", "Worker", "Forager", "Keeper", "Comb", "Hive", "Bloom"};

    private HiveNames() {
    }

    /** Up to two initials of {@code name}, upper-cased; empty for a blank name. */
    public static String initials(String name) {
        if (name == null) return "";
        StringBuilder out = new StringBuilder();
        for (String word : name.strip().split("\\s+")) {
            if (word.isEmpty()) continue;
            out.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            if (out.codePointCount(0, out.length()) == 2) break;
        }
        return out.toString();
    }

    /** A made-up vote name. */
    public static String generate(Random random) {
        return FIRST[random.nextInt(FIRST.length)] + " " + SECOND[random.nextInt(SECOND.length)] + " " + (10 + random.nextInt(90));
    }
}
