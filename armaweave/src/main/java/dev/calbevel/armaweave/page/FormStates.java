/*
 * Computes a bit mask of form-related pseudo-class states for one element; bit() maps pseudo names
 * to bits, and dynamic() flags selector text whose matches can change as an element's state
 * changes. of() returns early for forms, fieldsets and progress elements. For other elements it
 * combines required/optional, read-only/read-write, placeholder, default and indeterminate with
 * validity bits. Attributes are read through a supplied function, and ControlStates and Validity
 * are used only when cs is non-null and the element is plain.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;

import java.util.Set;
import java.util.function.Function;

/// Live states of one element beyond `:required`/`:disabled`: the constraint-validation set on
/// forms, fieldsets, and candidate controls plus placeholder-shown, read-only/read-write, default,
/// and indeterminate.
public final class FormStates {

  private FormStates() {
  }

  /**
   * Each constant is a distinct power of two, so a mask can hold any mix of them; of() sets at
   * most one bit from each opposing pair.
   */
  public static final int VALID = 1 << 0;
  public static final int INVALID = 1 << 1;
  public static final int USER_VALID = 1 << 2;
  public static final int USER_INVALID = 1 << 3;
  public static final int REQUIRED = 1 << 4;
  public static final int OPTIONAL = 1 << 5;
  public static final int IN_RANGE = 1 << 6;
  public static final int OUT_OF_RANGE = 1 << 7;
  public static final int PLACEHOLDER = 1 << 8;
  public static final int READ_ONLY = 1 << 9;
  public static final int READ_WRITE = 1 << 10;
  public static final int DEFAULT = 1 << 11;
  public static final int INDETERMINATE = 1 << 12;

  /// Placeholder-capable input types; others never yield placeholder-shown.
  private static final Set<String> PLACEHOLDER_TYPES = Set.of(
      "text", "search", "url", "tel", "email", "password", "number");

  /// Bit for an unparameterized pseudo name; 0 for unknown names.
  public static int bit(String pseudo) {
    // Names come without the leading colon; an unknown name gives 0, which matches no state.
    return switch (pseudo) {
      case "valid" -> VALID;
      case "invalid" -> INVALID;
      case "user-valid" -> USER_VALID;
      case "user-invalid" -> USER_INVALID;
      case "required" -> REQUIRED;
      case "optional" -> OPTIONAL;
      case "in-range" -> IN_RANGE;
      case "out-of-range" -> OUT_OF_RANGE;
      case "placeholder-shown" -> PLACEHOLDER;
      case "read-only" -> READ_ONLY;
      case "read-write" -> READ_WRITE;
      case "default" -> DEFAULT;
      case "indeterminate" -> INDETERMINATE;
      default -> 0;
    };
  }

  /// Whether the selector text uses a pseudo-class that can flip as the element changes state.
  public static boolean dynamic(String selectorText) {
    // A plain substring test, so ":user-" covers both user states; required, optional, read-only,
    // read-write and default are not counted here.
    return selectorText.contains(":valid") || selectorText.contains(":invalid")
        || selectorText.contains(":user-") || selectorText.contains(":in-range")
        || selectorText.contains(":out-of-range") || selectorText.contains(":placeholder-shown")
        || selectorText.contains(":indeterminate");
  }

  /// Whether elements with this tag can carry any of these state bits.
  public static boolean concerns(String tag) {
    return switch (tag) {
      case "input", "textarea", "select", "button", "fieldset", "form", "progress" -> true;
      default -> false;
    };
  }

  /// Dynamic state bits for one element; `attr` maps attribute names to live values, `disabled`
  /// mirrors the enabled/disabled set, and candidate validation reads `cs` only for plain elements.
  public static int of(Element el, Function<String, String> attr, boolean disabled, ControlStates cs) {
    String tag = el.tag();
    // Without cs, or for a non-plain element, no validity bits are set, and the placeholder check
    // reads the value attribute instead of the live value.
    boolean plain = cs != null && el.plain();
    int f = 0;
    if (tag.equals("form")) {
      if (plain) {
        f |= Validity.firstInvalid(el, cs) == null ? VALID : INVALID;
      }
      return f;
    }
    if (tag.equals("fieldset")) {
      if (plain) {
        f |= Validity.fieldsetValid(el, cs) ? VALID : INVALID;
      }
      return f;
    }
    if (tag.equals("progress")) {
      // A progress element is indeterminate exactly when the attribute function reports no value.
      return (attr.apply("value") == null) ? INDETERMINATE : 0;
    }
    // For non-inputs the tag stands in as the type, so textarea and select reach the type-based
    // checks under their own names.
    String type = tag.equals("input") ? FormEntries.type(el) : tag;
    boolean field = tag.equals("input") || tag.equals("textarea") || tag.equals("select");
    if (field && Validity.requiredApplies(el)) {
      f |= attr.apply("required") != null ? REQUIRED : OPTIONAL;
    }
    boolean editable = Validity.readonlyApplies(el);
    // Every element reaching here gets exactly one of READ_WRITE or READ_ONLY; read-write needs
    // readonly to apply, the element to be enabled, and no readonly attribute.
    f |= (editable && !disabled && attr.apply("readonly") == null) ? READ_WRITE : READ_ONLY;
    if (editable && (PLACEHOLDER_TYPES.contains(type) || tag.equals("textarea"))) {
      var ph = attr.apply("placeholder");
      var value = plain ? cs.rawValue(el) : attr.apply("value");
      // Placeholder-shown needs a non-empty placeholder and an empty or absent value.
      if (ph != null && !ph.isEmpty() && (value == null || value.isEmpty())) {
        f |= PLACEHOLDER;
      }
    }
    if (tag.equals("input") && (type.equals("checkbox") || type.equals("radio"))) {
      // Default follows the checked attribute: the element's own when plain, otherwise the
      // supplied attribute function.
      if (plain ? el.has("checked") : attr.apply("checked") != null) {
        f |= DEFAULT;
      }
      if (type.equals("radio") && plain) {
        boolean any = false;
        for (Element m : cs.radioGroup(el)) {
          any |= cs.checked(m);
        }
        if (!any) {
          f |= INDETERMINATE;
        }
      }
    } else if (FormEntries.isSubmitButton(el)) {
      Element form = FormEntries.owner(el);
      // A submit button is the default only when it is its owner form's first submit button; this
      // rescans the whole tree on each call.
      if (form != null && FormEntries.defaultButton(form) == el) {
        f |= DEFAULT;
      }
    }
    if (plain && Validity.candidate(el)) {
      int flags = Validity.flags(el, cs);
      boolean user = cs.interacted(el);
      // No failure flags means valid; the user-valid and user-invalid bits are added only after
      // the user has interacted with the control.
      if (flags == 0) {
        f |= VALID | (user ? USER_VALID : 0);
      } else {
        f |= INVALID | (user ? USER_INVALID : 0);
      }
      if (Validity.rangeLimited(el)) {
        // Only the 0x60 bits of the validity flags decide range, so other failures leave a
        // range-limited control in range yet invalid.
        f |= ((flags & 0x60) == 0) ? IN_RANGE : OUT_OF_RANGE;
      }
    }
    return f;
  }
}
