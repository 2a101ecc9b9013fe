/*
 * Creates the ::first-letter box while boxes are built. letterIn walks a block's first line
 * through inline wrappers, ruby pairs and nested block containers until it reaches text or
 * something that ends the search. firstLetter then cuts the letter span off the front of that text
 * box into a generated box inserted just before it. Rules, pseudo styles and generated boxes come
 * from the shared BoxBuilder, whose counted flag is set whenever a letter box is made. letterIn's
 * result means the search should stop, not that a letter was created.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;

import java.util.List;
import java.util.Locale;

/**
 * First-letter pseudo-element machinery: locating the pseudo within a box, peeling the leading letter into its own box, and the leading-
 * punctuation attachment rule. The search follows the first line through inline-level wrappers and nested block containers.
 */
final class FirstLetter {

   private final BoxBuilder bb;

   FirstLetter(BoxBuilder bb) {
      this.bb = bb;
   }

   /**
    * Splits the first letter of the block's first line into its own ::first-letter box. Returns whether the first line was reached, so the
    * walk stops there.
    */
   boolean letterIn(Box block, Box owner) {
      return letterIn(block, owner, false);
   }

   private boolean letterIn(Box block, Box owner, boolean nested) {
      if (owner.anonPair) { // ruby pair: the letter comes from the ruby base
         for (Box k : owner.kids)
            if (k.rubyBase)
               return letterIn(block, k, nested);
         // A ruby pair with no base holds no letter, and the search continues past it.
         return false;
      }
      boolean row = owner.kind == Box.Kind.ANONYMOUS && owner.tag.equals("#anon-rbrow"); // a ruby annotation row: transparent to the line
      if (owner.kind == Box.Kind.ELEMENT && !owner.generated && (owner.style.floating || owner.style.absolute))
         return false; // out of flow: the search goes on past it
      // an in-flow block container whose own first line may hold the letter
      boolean flowBlock = owner.kind == Box.Kind.ELEMENT && !owner.generated && !owner.style.isInlineLevel() && !owner.style.isNone()
            && !owner.style.isTable() && !owner.style.isFlex() && !owner.style.isGrid()
            && !owner.isImage() && !owner.isControl() && owner.svgKids == null && !owner.tag.equals("hr");
      if (!row && !flowBlock
            && (owner.kind != Box.Kind.ELEMENT || (owner.generated && !"::before".equals(owner.tag)) || !owner.style.isInlineLevel() || owner.atomicInline()
                  || owner.style.floating || owner.style.absolute || owner.tag.equals("br") || owner.isImage() || owner.isControl()
                  || owner.svgKids != null)) // anything else on the line before a letter ends the search
         return true;
      for (int i = 0; i < owner.kids.size(); i++) {
         Box k = owner.kids.get(i);
         if (k.generated && "::marker".equals(k.tag))
            continue; // bullets/counters never count as the first line's first letter
         if (k.kind == Box.Kind.TEXT) {
            // Whitespace-only text never ends the search.
            if (k.text.isBlank())
               continue;
            Box letter = firstLetter(block, k, owner.style);
            if (letter != null) {
               letter.outerLetter = nested || flowBlock; // the letter sits inside a nested box
               // The letter goes in at index i, pushing the shortened text box to i + 1.
               owner.kids.add(i, letter);
               letter.parent = owner;
               // For example, a text box holding just "A" is left empty after the letter takes
               // "A", so it is removed.
               if (k.text.isEmpty())
                  owner.kids.remove(k); // fully consumed by the letter
            }
            // The search stops at the first non-blank text even when firstLetter made no letter.
            return true;
         }
         if (letterIn(block, k, nested || flowBlock))
            return true;
      }
      return flowBlock; // an empty block still holds the first line
   }

   /**
    * The letter span is found before any style is resolved, but the text box is changed only after
    * a matching rule and a non-none style are confirmed.
    */
   Box firstLetter(Box box, Box text, Style parent) {
      String t = text.text;
      int i = 0, end;
      // Only plain ASCII spaces are skipped before the letter; text that is nothing but spaces
      // yields no letter, and so does a kept line break before it, which ends the first line as
      // a br does.
      while (i < t.length() && t.charAt(i) == ' ')
         i++;
      if (i >= t.length() || t.charAt(i) == '\n')
         return null;
      end = i;
      // leading punctuation and tabs, and later marks and spaces, join the letter; the last code point is always kept for the letter itself
      while (end < t.length() && end + Character.charCount(t.codePointAt(end)) < t.length() && (BoxBuilder.isPunct(t.codePointAt(end)) || t.charAt(end) == '\t'
            || (end > i && isMark(t.codePointAt(end))) || (end > i && Character.getType(t.codePointAt(end)) == Character.SPACE_SEPARATOR)))
         end += Character.charCount(t.codePointAt(end));
      // The letter's own code point, guaranteed to exist by the loop's stop-one-short condition.
      int letter = t.codePointAt(end);
      end += Character.charCount(letter);
      // The two characters must share the same case, so "IJ" and "ij" qualify but "Ij" does not; a
      // match under a Dutch lang adds one more char.
      if (end < t.length() && "ij".equalsIgnoreCase(t.substring(end - 1, end + 1))
            && Character.isUpperCase(t.charAt(end - 1)) == Character.isUpperCase(t.charAt(end))) {
         String lang = langOfBox(box); // the Dutch ij/IJ digraph counts as one letter
         if (lang != null && CssWords.isLanguage(lang.toLowerCase(Locale.ROOT), "nl"))
            end++;
      }
      while (end < t.length()) {
         int c = t.codePointAt(end), type = Character.getType(c);
         if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK
               || c == 0x200D) { // combining marks and the ZWJ belong to the letter
            end += Character.charCount(c);
            if (isVirama(c) && end < t.length() && Character.isLetter(t.codePointAt(end))) // a virama joins the following consonant
               end += Character.charCount(t.codePointAt(end));
            continue;
         }
         // following punctuation, across typographic spaces, joins the letter unless it opens a bracket or is a dash
         int at = end;
         // Typographic spaces are skipped only to look ahead; if no joining punctuation follows,
         // end stays before them.
         while (at < t.length() && isTypographicSpace(t.codePointAt(at)))
            at += Character.charCount(t.codePointAt(at));
         if (at >= t.length())
            break;
         int pc = t.codePointAt(at), pt = Character.getType(pc);
         if (!BoxBuilder.isPunct(pc) || pt == Character.START_PUNCTUATION || pt == Character.DASH_PUNCTUATION)
            break;
         // Joining punctuation takes the spaces before it along with it.
         end = at + Character.charCount(pc);
      }
      List<StyleSheet.Rule> hit = bb.letterRules(box);
      // With no matching rules the text box is left untouched and no box is made.
      if (hit.isEmpty())
         return null;
      Style ps = letterStyle(box, parent, parent == box.style, hit);
      if (ps.isNone())
         return null;
      // Set only when a letter box is actually produced.
      bb.counted = true;
      Box out = bb.generatedBoxes.generated(box, "::first-letter", ps);
      // The inner text box's key is derived from the pseudo box's key.
      Box in = new Box(Box.Kind.TEXT, "#text", out.key + "/#0", null);
      in.generated = true;
      in.inst.scope = out.inst.scope;
      in.setStyle(ps);
      in.text = ps.collapseSpaces(t.substring(0, end)); // white space in the letter collapses per the pseudo's style
      out.add(in);
      // The rest of the text stays in the original box, after the letter.
      text.text = t.substring(end);
      return out;
   }

   /**
    * The style the first letter lays out with: the pseudo resolved over the ::first-line style when the page names one, floated to the
    * line's start side when it sets initial-letter.
    */
   Style letterStyle(Box box, Style parent, boolean own, List<StyleSheet.Rule> hit) {
      // The ::first-line style is layered in only when the page has one, the parent style is the
      // box's own, and the line is named for this box.
      if (bb.hasFirstLine && own && bb.lineNamed(box)) {
         Style fl = bb.compute(box.inst, parent, bb.sheet, null, bb.media, "first-line");
         if (fl != null && !fl.isNone())
            parent = fl;
      }
      // The matched rules are passed down only when pseudo styles are cached; otherwise the rules
      // are resolved again.
      List<StyleSheet.Rule> rules = BoxBuilder.pseudoCached() ? hit : null;
      Style ps = bb.pseudoStyle(box, parent, "first-letter", null, rules);
      if (ps.isNone())
         return ps;
      // initial-letter floats the letter to the line's start side
      String il = BoxBuilder.prop(ps, "initial-letter").trim();
      if (!il.isEmpty() && !il.equalsIgnoreCase("normal"))
         ps = bb.pseudoStyle(box, parent, "first-letter", box.style.rtl ? "float: right" : "float: left", rules);
      return ps;
   }

   private static boolean isMark(int c) {
      int type = Character.getType(c);
      return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK;
   }

   /**
    * A virama that joins the next consonant into one conjunct syllable.
    */
   private static boolean isVirama(int c) {
      return switch (c) {
         case 0x094D, 0x09CD, 0x0A4D, 0x0ACD, 0x0B4D, 0x0BCD, 0x0C4D, 0x0CCD, 0x0D4D, 0x1039, 0x17D2 -> true;
         default -> false;
      };
   }

   /**
    * Space separators other than the plain space and the no-break space.
    */
   private static boolean isTypographicSpace(int c) {
      return Character.getType(c) == Character.SPACE_SEPARATOR && c != ' ' && c != '\u00A0';
   }

   /**
    * Returns the nearest lang attribute on the box or its ancestors, skipping boxes without attrs,
    * or null when none is set.
    */
   private static String langOfBox(Box b) {
      for (Box x = b; x != null; x = x.parent) {
         String l = x.attrs == null ? null : x.attrs.get("lang");
         if (l != null)
            return l;
      }
      return null;
   }
}
