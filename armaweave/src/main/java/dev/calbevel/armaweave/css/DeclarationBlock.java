/*
 * Keeps a declaration block as source text owned by a subclass and serves reads and edits through
 * a parsed list of entries. read reparses only when the stored text differs from the text it last
 * parsed, so repeated reads reuse one immutable list. An edit copies that list and changes it
 * through BlockModel. When something changed, store regenerates the text, refreshes the cache and
 * hands the text to write. Property names pass through name, so lookups and edits agree on case.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared driver of a declaration block: the source text is kept as stored and every
 * read/write operates on the structured model parsed from it.
 */
public abstract class DeclarationBlock {

    /** the stored top-level text; may differ from what we last wrote */
    protected abstract String text();

    /** store a new declaration text */
    protected abstract void write(String css);

    /**
     * parsed is valid while text() still equals parsedFrom; parsedFrom starts null, so the first
     * read always parses.
     */
    private String parsedFrom;
    private List<Declarations.Entry> parsed = List.of();

    private List<Declarations.Entry> read() {
        String t = text();
        // A null text reads as an empty block.
        if (t == null) t = "";
        if (!t.equals(parsedFrom)) {
            // The copy is immutable, so callers of entries cannot alter the cache.
            parsed = List.copyOf(BlockModel.parse(t));
            parsedFrom = t;
        }
        return parsed;
    }

    /** change → regenerate the source text from semantic state */
    private void store(List<Declarations.Entry> list) {
        String t = BlockModel.text(list);
        parsed = List.copyOf(list);
        // Caching the regenerated text means no reparse is needed as long as text() returns
        // exactly what write received.
        parsedFrom = t;
        write(t);
    }

    /** serialize entries as "prop: value;" separated by spaces */
    public static String serialize(List<Declarations.Entry> list) {
        StringBuilder out = new StringBuilder();
        for (Declarations.Entry e : list) {
            if (out.length() > 0) out.append(' ');
            out.append(e.prop()).append(": ").append(e.value()).append(e.important() ? " !important;" : ";");
        }
        return out.toString();
    }

    /** custom properties keep their case; others are lowercased and canonicalized */
    private static String name(String prop) {
        return prop.startsWith("--") ? prop : Properties.canonical(prop.toLowerCase(Locale.ROOT));
    }

    public int length() { return read().size(); }

    public String item(int i) {
        List<Declarations.Entry> l = read();
        // An out-of-range index gives an empty string rather than an exception.
        return i >= 0 && i < l.size() ? l.get(i).prop() : "";
    }

    /** parsed entries of the current source, read-only */
    public List<Declarations.Entry> entries() { return read(); }

    /** the value of the property in the block */
    public String getPropertyValue(String property) {
        return BlockModel.value(read(), name(property));
    }

    public String getPropertyPriority(String property) {
        return BlockModel.important(read(), name(property)) ? "important" : "";
    }

    /** sets one declaration; an empty value removes it, a priority other than
     * "important" is ignored */
    public void setProperty(String property, String value, String priority) {
        String n = name(property);
        String v = value == null ? "" : value.trim();
        // A blank value removes the property, so setProperty(p, "  ", null) deletes p.
        if (v.isEmpty()) { removeProperty(property); return; }
        String pr = priority == null ? "" : priority;
        // Priority is compared case-insensitively; any other non-empty text such as "high" drops
        // the whole call, not just the priority.
        if (!pr.isEmpty() && !pr.equalsIgnoreCase("important")) return;
        List<Declarations.Entry> before = read();
        List<Declarations.Entry> l = new ArrayList<>(before);
        // Text is regenerated only when put reports success and the list actually changed, so
        // setting an identical declaration leaves the source text untouched.
        if (BlockModel.put(l, n, v, !pr.isEmpty(), false) && !l.equals(before)) store(l);
    }

    /** returns the previous value */
    public String removeProperty(String property) {
        String n = name(property);
        // The old value is read before removal; store runs only when remove reports a change.
        String old = getPropertyValue(property);
        List<Declarations.Entry> l = new ArrayList<>(read());
        if (BlockModel.remove(l, n)) store(l);
        return old;
    }

    /** the stored block text */
    public String sourceText() {
        String t = text();
        return t == null ? "" : t;
    }

    /** the block serialized from its parsed entries */
    public String cssText() {
        return BlockModel.text(read());
    }

    /**
     * The stored text is the regenerated form from the parsed entries, not the argument as given.
     */
    public void cssText(String text) { store(BlockModel.parse(text)); }
}
