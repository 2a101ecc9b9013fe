/*
 * Splits CSS text into a flat list of items at a single nesting level and leaves block contents as
 * raw strings, which the caller can pass back through contents(). Both entry points first run the
 * text through CssSyntax.prepare, then scan forward, using CssSyntax.find to reach the next
 * delimiter and CssSyntax.blockEnd to reach a block's closing brace. A position at or past the end
 * counts as no delimiter found, and block text is clamped to the end of the input, so an unclosed
 * block runs to the end of the text. @-rules at either level go through atRule.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads one level of a stylesheet without building a tree: {@link #rules} for a stylesheet,
 * {@link #contents} for a block's contents.
 */
public final class RuleText {

    private RuleText() {}

    /** One rule, @-rule or declaration. Blocks come back raw; the caller decides what they mean. */
    public record Item(String prelude, String block, boolean rule) {

        /**
         * True only for items made as rules whose prelude starts with "@"; a declaration never
         * counts, whatever its text.
         */
        public boolean atRule() { return rule && prelude.startsWith("@"); }

        /** The @-rule name with its "@", lower case ("@media" for "@Media print"). */
        public String atName() {
            if (!atRule()) return "";
            // The name ends at whitespace, "(" or a quote, so '@import"a.css"' yields "@import"
            // and "@supports(display:grid)" yields "@supports".
            int i = 1;
            while (i < prelude.length() && !Character.isWhitespace(prelude.charAt(i))
                    && prelude.charAt(i) != '(' && prelude.charAt(i) != '"' && prelude.charAt(i) != '\'')
                i++;
            return prelude.substring(0, i).toLowerCase(Locale.ROOT);
        }

        /** The @-rule's arguments: the prelude with the name cut off, trimmed. */
        public String args() {
            // Cuts as many characters as atName() returned. For a non-@-rule atName() is empty, so
            // the whole prelude comes back trimmed.
            return prelude.substring(atName().length()).trim();
        }
    }

    /** The items at the top of a stylesheet. An @-rule without a block comes back with a null
     * block. */
    public static List<Item> rules(String css) {
        String s = CssSyntax.prepare(css == null ? "" : css);
        List<Item> out = new ArrayList<>();
        int i = 0, len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            // The HTML comment markers "<!--" and "-->" are skipped like whitespace at the top
            // level.
            if (s.startsWith("<!--", i) || s.startsWith("-->", i)) { i += c == '<' ? 4 : 3; continue; }
            if (c == '@') { i = atRule(s, i, out); continue; }
            int open = CssSyntax.find(s, i, "{");
            if (open >= len) break; // trailing text without a block is dropped
            int close = CssSyntax.blockEnd(s, open);
            // The prelude is the trimmed text before the brace. The block is the text between the
            // braces, cut at the end of the text when blockEnd lands past it.
            out.add(new Item(s.substring(i, open).trim(), s.substring(open + 1, Math.min(close, len)),
                    true));
            i = close + 1;
        }
        return out;
    }

    /** The declarations and child rules inside one block. An item without a block is a
     * declaration; one with a block is a nested rule. */
    public static List<Item> contents(String block) {
        String s = CssSyntax.prepare(block == null ? "" : block);
        List<Item> out = new ArrayList<>();
        int i = 0, len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == ';') { i++; continue; }
            if (c == '@') { i = atRule(s, i, out); continue; }
            // A custom property's value may itself hold braces ("--x: { a: b }"), so only
            // ";" ends a declaration whose name starts with --.
            int stop = CssSyntax.find(s, i, s.startsWith("--", i) ? ";" : ";{");
            // A stop at or past the end means the last declaration has no ";". It is still taken,
            // and i = stop + 1 ends the loop.
            if (stop < len && s.charAt(stop) == '{') {
                int close = CssSyntax.blockEnd(s, stop);
                out.add(new Item(s.substring(i, stop).trim(), s.substring(stop + 1, Math.min(close, len)),
                        true));
                i = close + 1;
            } else {
                String decl = s.substring(i, stop).trim();
                if (!decl.isEmpty()) out.add(new Item(decl, null, false));
                i = stop + 1;
            }
        }
        return out;
    }

    /** Reads an @-rule from position i, adds it, and returns the position after it. */
    private static int atRule(String s, int i, List<Item> out) {
        int len = s.length();
        int stop = CssSyntax.find(s, i, ";{");
        // A statement @-rule such as "@import x;" ends at its ";" or at the end of the text and
        // gets a null block; otherwise the text up to the matching brace becomes its block.
        if (stop >= len || s.charAt(stop) == ';') {
            out.add(new Item(s.substring(i, Math.min(stop, len)).trim(), null, true));
            return stop + 1;
        }
        int close = CssSyntax.blockEnd(s, stop);
        out.add(new Item(s.substring(i, stop).trim(), s.substring(stop + 1, Math.min(close, len)), true));
        return close + 1;
    }
}
