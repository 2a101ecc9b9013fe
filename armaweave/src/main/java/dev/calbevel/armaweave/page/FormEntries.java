/*
 * Resolves which form owns each listed control, lists a form's controls in tree order, and turns
 * them into the ordered name/value entries and the method/action/enctype descriptor a submission
 * uses. owner() drives controls(), and every form-level query (defaultButton, blockingFields,
 * entries) goes through controls(), so each call rescans the whole tree from its root. Live
 * control state (checked, selected options, picked files, current raw value) comes only from the
 * ControlStates argument. Attributes supply names, types and defaults. Text values then pass
 * through submissionValue, which sanitizes them by input type before they become entries.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.FormEntry;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/// Form owner resolution, control enumeration, submission collection, and value sanitization.
public final class FormEntries {

  private FormEntries() {
  }

  /// Listed form-associated element names.
  private static final Set<String> LISTED = Set.of(
      "button", "fieldset", "input", "object", "output", "select", "textarea");

  /**
   * Recognized input type keywords; type() maps any other value to "text".
   */
  private static final Set<String> INPUT_TYPES = Set.of("hidden", "text", "search", "tel", "url", "email",
      "password", "date", "month", "week", "time", "datetime-local", "number", "range", "color", "checkbox",
      "radio", "file", "submit", "image", "reset", "button");

  /// Input types that inhibit implicit submission.
  private static final Set<String> BLOCKING = Set.of("text", "search", "tel", "url", "email", "password", "date",
      "month", "week", "time", "datetime-local", "number");

  /// Floating-point-number grammar.
  private static final Pattern FLOAT = Pattern.compile("-?(\\d+(\\.\\d+)?|\\.\\d+)([eE][+-]?\\d+)?");

  /// Resolved form submission parameters.
  public record Submission(String method, String action, String enctype, String target, String acceptCharset,
      boolean noValidate) {

  }

  /**
   * Follows parent links to the topmost element, so later walks cover the whole tree the element
   * belongs to; an element with no parent is its own root.
   */
  public static Element root(Element el) {
    Element e = el;
    while (e.parent() != null) {
      e = e.parent();
    }
    return e;
  }

  /**
   * Depth-first pre-order, so the visitor sees elements in tree order; non-element children are
   * skipped, and recursion depth equals tree depth.
   */
  public static void walk(Element from, Consumer<Element> visitor) {
    visitor.accept(from);
    for (Node n : from.children()) {
      // A child template is neither visited nor entered, so nothing inside it counts as a control
      // or a base element.
      if (n instanceof Element e && !e.tag().equals("template")) {
        walk(e, visitor);
      }
    }
  }

  /**
   * Null-safe so owner() can pass a lookup result that found nothing.
   */
  public static boolean isForm(Element e) {
    return e != null && e.tag().equals("form") && e.namespace().equals("html");
  }

  public static boolean isListed(Element e) {
    return e.namespace().equals("html") && LISTED.contains(e.tag());
  }

  /// The effective `type` of an `<input>`: valid keyword, else "text".
  public static String type(Element input) {
    String t = input.attr("type");
    if (t == null) {
      return "text";
    }
    // Lower-casing makes the match case-insensitive: type="Email" gives "email", type="fancy"
    // gives "text".
    t = t.toLowerCase(Locale.ROOT);
    return INPUT_TYPES.contains(t) ? t : "text";
  }

  /// A `<button>`'s type: submit/button/reset keyword, else "submit".
  static String buttonType(Element button) {
    String t = button.attr("type");
    if (t == null) {
      return "submit";
    }
    t = t.toLowerCase(Locale.ROOT);
    // For example, type="RESET" gives "reset", while "menu" or "" gives "submit".
    return t.equals("reset") || t.equals("button") ? t : "submit";
  }

  /**
   * Only button elements of effective type submit and inputs of type submit or image qualify;
   * input type button and all other tags are false.
   */
  public static boolean isSubmitButton(Element e) {
    if (e.tag().equals("button")) {
      return buttonType(e).equals("submit");
    }
    if (!e.tag().equals("input")) {
      return false;
    }
    String t = type(e);
    return t.equals("submit") || t.equals("image");
  }

  /// Form owner resolution order: form attribute, then the recorded form owner, then the nearest
  /// form ancestor.
  public static Element owner(Element el) {
    // Elements outside the listed set, such as label or option, never have an owner.
    if (!isListed(el)) {
      return null;
    }
    // With a form attribute, the first element in tree order with that id is used; if it is not an
    // html form, the recorded owner is skipped and the search falls through to the ancestor loop.
    String id = el.attr("form");
    if (id != null) {
      Element[] found = new Element[1];
      walk(root(el), e -> {
        if (found[0] == null && id.equals(e.attr("id"))) {
          found[0] = e;
        }
      });
      if (isForm(found[0])) {
        return found[0];
      }
    } else if (el.formOwner() != null) {
      return el.formOwner();
    }
    // Nearest form ancestor, used when the earlier rules give nothing.
    for (Element p = el.parent(); p != null; p = p.parent()) {
      if (isForm(p)) {
        return p;
      }
    }
    return null;
  }

  /// Listed elements owned by the form, tree order.
  public static List<Element> controls(Element form) {
    // Calls owner() for every listed element in the tree, so a control outside the form that
    // points at it through a form attribute is included at its own tree position.
    List<Element> out = new ArrayList<>();
    walk(root(form), e -> {
      if (e != form && isListed(e) && owner(e) == form) {
        out.add(e);
      }
    });
    return out;
  }

  /// Whether the element is disabled; an <option> checks only itself and a parent <optgroup>.
  public static boolean disabled(Element e) {
    // An option is disabled only by its own attribute or a disabled optgroup parent; an enclosing
    // disabled select or fieldset is not consulted.
    if (e.tag().equals("option")) {
      return e.has("disabled") || (e.parent() != null && e.parent().tag().equals("optgroup")
          && e.parent().has("disabled"));
    }
    // Tags other than these five never count as disabled, even with a disabled attribute.
    if (!(e.tag().equals("button") || e.tag().equals("input") || e.tag().equals("select")
        || e.tag().equals("textarea") || e.tag().equals("fieldset"))) {
      return false;
    }
    return e.has("disabled") || inDisabledFieldset(e);
  }

  /// Fieldset disablement exempting the fieldset's first legend child.
  static boolean inDisabledFieldset(Element e) {
    Element from = e;
    // from always holds the child of p on the path up from e, so at each disabled fieldset the
    // code knows which of its children contains e.
    for (Element p = e.parent(); p != null; from = p, p = p.parent()) {
      if (!p.tag().equals("fieldset") || !p.has("disabled")) {
        continue;
      }
      Element legend = null;
      // Only direct element children are searched, and the first legend found is the exempt one.
      for (Node n : p.children()) {
        if (n instanceof Element k && k.tag().equals("legend")) {
          legend = k;
          break;
        }
      }
      // e escapes this fieldset only when it lies inside its first legend child; the loop keeps
      // climbing, so an outer disabled fieldset can still disable it.
      if (legend == null || legend != from) {
        return true;
      }
    }
    return false;
  }

  /// First submit button in the form's tree order; may be disabled.
  public static Element defaultButton(Element form) {
    for (Element c : controls(form)) {
      if (isSubmitButton(c)) {
        return c;
      }
    }
    return null;
  }

  /// Count of blocking text-like fields in the form.
  static int blockingFields(Element form) {
    int n = 0;
    for (Element c : controls(form)) {
      // Only input elements count; a textarea never adds to the total.
      if (c.tag().equals("input") && BLOCKING.contains(type(c))) {
        n++;
      }
    }
    return n;
  }

  /// The submission descriptor with submitter overrides applied.
  public static Submission submission(Element form, Element submitter) {
    // Submitter overrides (formmethod and the rest) apply only when the submitter is a submit
    // button; otherwise only form attributes are read.
    boolean button = submitter != null && isSubmitButton(submitter);
    var method = button && submitter.has("formmethod") ? submitter.attr("formmethod")
        : form.attr("method");
    // Case-insensitive: "POST" gives "post", while "PUT" or a missing method gives "get".
    method = method == null ? "get" : method.toLowerCase(Locale.ROOT);
    if (!method.equals("post") && !method.equals("dialog")) {
      method = "get";
    }
    var enc = button && submitter.has("formenctype") ? submitter.attr("formenctype")
        : form.attr("enctype");
    // A missing or unrecognized enctype becomes the urlencoded default.
    enc = enc == null ? "" : enc.toLowerCase(Locale.ROOT);
    if (!enc.equals("multipart/form-data") && !enc.equals("text/plain")) {
      enc = "application/x-www-form-urlencoded";
    }
    var action = button && submitter.has("formaction") ? submitter.attr("formaction")
        : form.attr("action");
    var target = button && submitter.has("formtarget") ? submitter.attr("formtarget")
        : form.attr("target");
    // Falls back to the first base target only when neither the submitter nor the form gives one.
    if (target == null) {
      target = baseTarget(root(form));
    }
    // accept-charset has no submitter override.
    var charset = form.attr("accept-charset");
    boolean novalidate = (button && submitter.has("formnovalidate")) || form.has("novalidate");
    // Null action, target and charset become empty strings, so no Submission field is ever null.
    return new Submission(method, action == null ? "" : action, enc, target == null ? "" : target,
        charset == null ? "" : charset, novalidate);
  }

  /// The document's default submission target: first html-namespace <base> with a target attribute
  /// in tree order, else null.
  static String baseTarget(Element root) {
    // The one-element array lets the lambda keep the first match; later matches are ignored,
    // though the walk still visits the whole tree.
    String[] found = new String[1];
    walk(root, e -> {
      if (found[0] == null && e.tag().equals("base") && e.namespace().equals("html")
          && e.attr("target") != null) {
        found[0] = e.attr("target");
      }
    });
    return found[0];
  }

  /// Constructs the ordered entry list; an image submitter contributes its click point.
  public static List<FormEntry> entries(Element form, Element submitter, ControlStates cs) {
    // Without a click point, an image submitter reports x and y as 0.
    return entries(form, submitter, cs, 0, 0);
  }

  public static List<FormEntry> entries(Element form, Element submitter, ControlStates cs,
      int imageX, int imageY) {
    return entries(form, submitter, cs, imageX, imageY, null);
  }

  /// As `entries`, also collecting each file control's picked files (or null when none are picked)
  /// into `files` when it is not null.
  static List<FormEntry> entries(Element form, Element submitter, ControlStates cs, int imageX,
      int imageY, List<Object> files) {
    // Entries follow control tree order, and one control may add several entries: selected
    // options, files, image coordinates, or a dirname entry.
    List<FormEntry> out = new ArrayList<>();
    for (Element f : controls(form)) {
      String tag = f.tag();
      // Fieldset, output and object never contribute, and neither do controls inside a datalist or
      // disabled controls.
      if (tag.equals("fieldset") || tag.equals("output") || tag.equals("object")
          || hasAncestor(f, "datalist") || disabled(f)) {
        continue;
      }
      boolean input = tag.equals("input");
      var type = input ? type(f) : "";
      // Buttons and submit/reset/button inputs contribute only as the submitter; unchecked
      // checkboxes and radios are skipped.
      if ((tag.equals("button") && f != submitter)
          || (input && (type.equals("submit") || type.equals("reset") || type.equals("button"))
              && f != submitter)
          || (input && (type.equals("checkbox") || type.equals("radio")) && !cs.checked(f))) {
        continue;
      }
      // Handled before the name check, so a nameless image submitter still contributes: name="map"
      // clicked at (12, 34) gives "map.x"="12" and "map.y"="34", and without a name just "x" and
      // "y".
      if (input && type.equals("image")) {
        if (f != submitter) {
          continue;
        }
        var name = f.attr("name");
        var prefix = name == null || name.isEmpty() ? "" : name + ".";
        out.add(new FormEntry(prefix + "x", Integer.toString(imageX), false));
        out.add(new FormEntry(prefix + "y", Integer.toString(imageY), false));
        continue;
      }
      String name = f.attr("name");
      if (name == null || name.isEmpty()) {
        continue;
      }
      if (tag.equals("select")) {
        var sel = cs.selected(f);
        var options = ControlStates.options(f);
        // Walks the selection's set bits in order; indices at or past the option count are
        // ignored, and disabled options are dropped even when selected.
        for (int i = sel.nextSetBit(0); i >= 0 && i < options.size(); i = sel.nextSetBit(i + 1)) {
          if (!disabled(options.get(i))) {
            out.add(new FormEntry(name, optionValue(options.get(i)), false));
          }
        }
      } else if (input && (type.equals("checkbox") || type.equals("radio"))) {
        String v = f.attr("value");
        // A checked box or radio without a value attribute submits "on".
        out.add(new FormEntry(name, v == null ? "on" : v, false));
      } else if (input && type.equals("file")) {
        // Each picked file adds one entry and one files item, and an empty picker adds one empty
        // entry and one null. File-flagged entries therefore line up one-for-one, in order, with
        // files.
        var picked = cs.picked(f);
        if (picked.isEmpty()) {
          out.add(new FormEntry(name, "", true));
        }
        for (Object file : picked) {
          out.add(new FormEntry(name, String.valueOf(file), true));
          if (files != null) {
            files.add(file);
          }
        }
        if (files != null && picked.isEmpty()) {
          files.add(null);
        }
      } else if (input && type.equals("hidden") && name.equalsIgnoreCase("_charset_")) {
        out.add(new FormEntry(name, "UTF-8", false));
      } else {
        String raw = cs.rawValue(f);
        // Wrapping happens before sanitization; submissionValue then returns textarea text
        // unchanged.
        if (tag.equals("textarea") && "hard".equalsIgnoreCase(f.attr("wrap"))) {
          raw = hardWrap(raw, f.attr("cols"));
        }
        // Button-like submitters send their value attribute or ""; every other control's raw value
        // is sanitized by type.
        String value = tag.equals("button") || (input && (type.equals("submit")
            || type.equals("reset") || type.equals("button")))
            ? (f.attr("value") == null ? "" : f.attr("value"))
            : submissionValue(f, type, raw);
        out.add(new FormEntry(name, value, false));
      }
      // The dirname entry follows the control's own entry, and its direction comes from the
      // unwrapped raw value.
      String dirname = f.attr("dirname");
      if (dirname != null && !dirname.isEmpty() && (tag.equals("textarea")
          || (input && !type.equals("hidden") && BLOCKING.contains(type)))) {
        out.add(new FormEntry(dirname, directionality(f, cs.rawValue(f)), false));
      }
    }
    return out;
  }

  /// Hard-wrap the textarea value at the `cols` columns (default 20).
  static String hardWrap(String value, String colsAttr) {
    // Accepts an optional "+" and 1 to 9 digits, so parsing cannot overflow: " +40 " gives 40,
    // while "0", "-5" or "abc" keep 20.
    int cols = 20;
    if (colsAttr != null && colsAttr.strip().matches("\\+?\\d{1,9}")
        && Integer.parseInt(colsAttr.strip().replace("+", "")) > 0) {
      cols = Integer.parseInt(colsAttr.strip().replace("+", ""));
    }
    var out = new StringBuilder();
    // The -1 limit keeps trailing empty strings, so trailing newlines survive.
    String[] lines = value.split("\n", -1);
    for (int n = 0; n < lines.length; n++) {
      String line = lines[n];
      while (line.length() > cols) {
        // Wrap after the last whitespace within `cols` columns, else hard-cut at `cols`.
        int at = -1;
        // Searches from index cols down to 1: cols 5 on "hello world" finds the space at 5, cut is
        // 6, giving "hello \nworld"; "abcdefgh" at cols 3 has no space and gives "abc\ndef\ngh".
        for (int i = Math.min(cols, line.length() - 1); i > 0; i--) {
          if (line.charAt(i) == ' ' || line.charAt(i) == '\t') {
            at = i;
            break;
          }
        }
        // cut is one past the whitespace, so the space or tab stays at the end of the wrapped
        // line.
        int cut = at > 0 ? at + 1 : cols;
        out.append(line, 0, cut).append('\n');
        line = line.substring(cut);
      }
      out.append(line);
      // Newlines go back only between the original lines, never after the last one.
      if (n < lines.length - 1) {
        out.append('\n');
      }
    }
    return out.toString();
  }

  /**
   * Checks strict ancestors by tag alone, in any namespace.
   */
  private static boolean hasAncestor(Element e, String tag) {
    for (Element p = e.parent(); p != null; p = p.parent()) {
      if (p.tag().equals(tag)) {
        return true;
      }
    }
    return false;
  }

  /// An option's value: value attribute, else descendant text outside scripts with whitespace
  /// collapsed and stripped.
  public static String optionValue(Element option) {
    // A value attribute wins even when it is empty.
    var v = option.attr("value");
    if (v != null) {
      return v;
    }
    var text = new StringBuilder();
    collectText(option, text);
    // For example, "  Red\n  apple " gives "Red apple".
    return text.toString().replaceAll("[ \\t\\n\\f\\r]+", " ").strip();
  }

  /**
   * Only Element and Text children are handled, so other node kinds add nothing; script subtrees
   * are skipped entirely.
   */
  private static void collectText(Element e, StringBuilder out) {
    for (Node n : e.children()) {
      if (n instanceof Element k) {
        if (!k.tag().equals("script")) {
          collectText(k, out);
        }
      } else if (n instanceof Text t) {
        out.append(t.text());
      }
    }
  }

  /// The dirname directionality ("ltr" or "rtl") from the nearest `dir` attribute.
  static String directionality(Element e, String value) {
    // Starts at the element itself; dir values other than ltr, rtl or auto are ignored and the
    // search climbs, ending in "ltr" if nothing decides.
    for (Element p = e; p != null; p = p.parent()) {
      var d = p.attr("dir");
      if (d == null) {
        continue;
      }
      d = d.toLowerCase(Locale.ROOT);
      if (d.equals("ltr") || d.equals("rtl")) {
        return d;
      }
      if (d.equals("auto")) {
        return BidiText.firstStrongRtl(value, false) ? "rtl" : "ltr";
      }
    }
    return "ltr";
  }

  /// Value sanitization for a control's submitted string; textarea and hidden values pass through.
  static String submissionValue(Element el, String type, String raw) {
    if (el.tag().equals("textarea")) {
      return raw;
    }
    return switch (type) {
      case "url" -> stripNewlines(raw).strip();
      case "email" -> {
        // Each comma-separated part is trimmed and empty parts are kept: " a@x , b@y ," gives
        // "a@x,b@y,".
        if (el.has("multiple")) {
          var parts = new ArrayList<String>();
          for (String p : stripNewlines(raw).split(",", -1)) {
            parts.add(p.strip());
          }
          yield String.join(",", parts);
        }
        yield stripNewlines(raw).strip();
      }
      // A valid number is kept verbatim, not normalized: "1e3" stays "1e3", while "1." becomes "".
      case "number" -> validFloat(raw) ? raw : "";
      case "range" -> range(el, raw);
      case "color", "date", "month", "week", "time", "datetime-local" -> Pickers.sanitize(type, raw);
      case "hidden" -> raw;
      // Text, search, tel and password lose only CR and LF; other whitespace is kept.
      default -> stripNewlines(raw);
    };
  }

  private static String stripNewlines(String s) {
    // Returns the same string when there is no CR or LF, so the common case builds nothing new.
    return s.indexOf('\n') < 0 && s.indexOf('\r') < 0 ? s
        : s.replace("\r", "").replace("\n", "");
  }

  /// Floating-point-number grammar; finite values only.
  public static boolean validFloat(String s) {
    // The grammar rejects a leading "+", surrounding whitespace, "NaN", "Infinity" and hex; the
    // finiteness check then rejects values like "1e400" that parse to infinity.
    if (!FLOAT.matcher(s).matches()) {
      return false;
    }
    try {
      return Double.isFinite(Double.parseDouble(s));
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private static double number(String s, double fallback) {
    return s != null && validFloat(s) ? Double.parseDouble(s) : fallback;
  }

  /// Range sanitization returning the clamped, step-snapped value rounded to 10 decimal places.
  private static String range(Element el, String raw) {
    // Missing or invalid bounds default to 0 and 100, and a max below min is raised to min.
    double min = number(el.attr("min"), 0);
    double max = number(el.attr("max"), 100);
    if (max < min) {
      max = min;
    }
    // An invalid raw value starts at the midpoint, for example 50 for the default bounds.
    double v = validFloat(raw) ? Double.parseDouble(raw) : min + (max - min) / 2;
    var stepAttr = el.attr("step");
    // A step that is invalid or not positive falls back to 1, and "any" turns off snapping.
    double step = 1;
    boolean any = false;
    if (stepAttr != null) {
      if (stepAttr.equalsIgnoreCase("any")) {
        any = true;
      } else if (validFloat(stepAttr) && Double.parseDouble(stepAttr) > 0) {
        step = Double.parseDouble(stepAttr);
      }
    }
    // Clamping runs before snapping, and the snap can cross a bound only by one step, which the
    // two checks below undo.
    v = Math.max(min, Math.min(max, v));
    if (!any) {
      // The snap base is a valid min attribute, else the value attribute, else 0. With min 0, max
      // 10, step 4 and raw "11": clamp to 10, floor(2.5 + 0.5) = 3 gives 12, which exceeds max and
      // becomes 8.
      double base = el.has("min") && validFloat(el.attr("min")) ? min : number(el.attr("value"), 0);
      double snapped = base + Math.floor(((v - base) / step) + 0.5) * step;
      if (snapped > max) {
        snapped -= step;
      }
      if (snapped < min) {
        snapped += step;
      }
      v = snapped;
    }
    // Ten-place rounding removes binary noise (0.30000000000000004 gives "0.3"), and toPlainString
    // avoids exponents, so 50.0 gives "50" instead of "5E+1".
    return BigDecimal.valueOf(v).setScale(10, RoundingMode.HALF_UP)
        .stripTrailingZeros().toPlainString();
  }
}
