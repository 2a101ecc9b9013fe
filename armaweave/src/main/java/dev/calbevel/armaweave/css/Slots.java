/*
 * Builds, once at class initialization, a fixed numbering of the non-shorthand properties from
 * Properties.all(), sorted by name. Parallel arrays hold each slot's name, initial value and
 * Damage ordinal, and a map turns a name back into its slot. The accessors index those arrays
 * directly, and id translates a name.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fixed slot order behind {@link Style}'s dense lanes: every long-hand
 * property gets one index, sorted by name, together with its initial value and
 * its {@link Damage} class.
 */
public final class Slots {

    private static final Map<String, Integer> IDS = new HashMap<>();
    private static final String[] NAMES;
    private static final String[] INITIALS;
    private static final byte[] DAMAGE;

    static {
        List<Property> rows = new ArrayList<>();
        for (Property p : Properties.all()) {
            // Only long-hand properties get slots.
            if (!p.shorthand()) rows.add(p);
        }
        // Sorting by name makes the numbering independent of the order Properties.all() yields it
        // in, so slots shift only when the set of long-hands changes.
        rows.sort(Comparator.comparing(Property::name));
        NAMES = new String[rows.size()];
        INITIALS = new String[rows.size()];
        DAMAGE = new byte[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            NAMES[i] = rows.get(i).name();
            INITIALS[i] = rows.get(i).initial();
            IDS.put(NAMES[i], i);
            // Properties without a damage entry default to REBUILD.
            Damage d = Properties.damage(NAMES[i]);
            // The byte cast keeps ordinals up to 127 intact, and damage(int) widens the value back
            // to an int.
            DAMAGE[i] = (byte) (d == null ? Damage.REBUILD : d).ordinal();
        }
    }

    private Slots() {}

    /** The slot of a property name, or -1 when the engine does not track it. */
    public static int id(String name) {
        // Unknown names, shorthands included, give -1 rather than throwing, and the indexed
        // accessors below throw ArrayIndexOutOfBoundsException for -1.
        Integer id = IDS.get(name);
        return id == null ? -1 : id;
    }

    public static int count() { return NAMES.length; }

    public static String name(int slot) { return NAMES[slot]; }

    /** The slot's {@link Damage} ordinal. */
    public static int damage(int slot) { return DAMAGE[slot]; }

    public static String initial(int slot) { return INITIALS[slot]; }

    /** A fresh copy of the slot-ordered initial values. */
    static String[] initials() { return INITIALS.clone(); }
}
