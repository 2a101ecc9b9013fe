/*
 * Parses declaration-list text into Entry records and checks single declarations, relying on
 * StyleSheet for splitting and parsing. parse splits on top-level semicolons and keeps each part
 * that StyleSheet.Decl.parse accepts, in source order. valid parses one declaration, then asks the
 * Decl itself, or Vars for a custom property, whether the value is acceptable.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** declaration structure of a declaration-list source text (property, value, importance) */
public final class Declarations {
    private Declarations() {}

    public record Entry(String prop, String value, boolean important) {}

    /** declarations of a declaration-list source text, in source order;
     * those that fail to parse are dropped */
    public static List<Entry> parse(String text) {
        List<Entry> out = new ArrayList<>();
        if (text == null) return out;
        // Tabs and newlines become spaces before splitting.
        for (String part : StyleSheet.splitTop(text.replace('\t', ' ').replace('\n', ' '), ';')) {
            StyleSheet.Decl d = StyleSheet.Decl.parse(part);
            if (d != null) out.add(new Entry(d.prop(), d.value(), d.important()));
        }
        return out;
    }

    /** whether "prop: value" is a valid declaration without !important */
    public static boolean valid(String prop, String value) {
        StyleSheet.Decl d = StyleSheet.Decl.parse(prop + ":" + value);
        if (d == null || d.important()) return false;
        // A bare "--" name is rejected.
        if (d.prop().startsWith("--")) return !d.prop().equals("--") && Vars.wellFormed(d.value());
        return d.store(new HashMap<>(), null, 0);
    }

    /** canonical property name: custom properties keep their case */
    public static String name(String prop) {
        return prop.startsWith("--") ? prop : prop.toLowerCase(Locale.ROOT);
    }
}
