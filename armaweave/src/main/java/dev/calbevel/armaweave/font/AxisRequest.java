/*
 * Holds one text run's variable-font axis request: width, slant, optical sizing, the italic slant
 * multiplier, an explicit weight and raw variation settings. The static helpers turn CSS
 * `font-variation-settings` and `font-stretch` values into field values, while `text` and `parse`
 * round-trip a request through a space-separated `@key=value` string. `resolve` combines a request
 * with one `FontFace` and walks the axes that face's font declares. It derives and clamps a value
 * for each known axis, then lays face-level and requested settings on top, so explicit settings
 * always win.
 */
package dev.calbevel.armaweave.font;

import dev.calbevel.armaweave.css.CssWords;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What the style system asked for, beyond weight/italic, for the variable axes:
 * the stretch width, the slant, the optical size, and any {@code @settings}.
 * {@link #resolve} turns it into concrete axis values for one face, clamping
 * each value and only setting axes the font declares.
 *
 * <p>The vocabulary maps onto CSS: {@code font-stretch} percentages and
 * keywords, {@code font-optical-sizing: auto}, {@code font-variation-settings}
 * items.
 *
 * @param stretch      wdth axis value; {@code 100} is normal
 * @param slant        slnt axis magnitude in degrees; {@link Float#NaN} is "not set"
 * @param opticalAuto  {@code true} ⇒ tie opsz to the font size; {@code false} ⇒ leave the default
 * @param settings     raw {@code font-variation-settings} tag→value, last write wins
 * @param side         multiplier for the derived italic slant; {@code 0} counts as {@code 1}
 * @param weight       explicit wght value; {@link Float#NaN} uses the requested weight
 */
public record AxisRequest(float stretch, float slant, boolean opticalAuto, Map<String, Float> settings, int side,
        float weight) {

    /** Nothing asked beyond the defaults — the face is used at its own position. */
    public static final AxisRequest NONE = new AxisRequest(100f, Float.NaN, true, Map.of(), 0, Float.NaN);

    /**
     * Parses a CSS {@code font-variation-settings} value — a comma-separated list
     * of quoted 4-character tags with numeric values, or {@code normal}. Any
     * invalid item makes the whole value invalid.
     *
     * @return the parsed tag→value map, or {@code null} when the value is invalid
     */
    public static Map<String, Float> parseSettings(String value) {
        String v = value.trim();
        Map<String, Float> out = new LinkedHashMap<>();
        // `normal` returns an empty map, which callers can tell apart from the `null` that marks
        // an invalid value.
        if (v.equalsIgnoreCase("normal")) return out; // valid, no settings
        for (String item : CssWords.splitChar(v, ',')) {
            String s = item.trim();
            // This length check also guarantees that `charAt(5)` and `substring(6)` below cannot
            // go out of range.
            if (s.length() < 8) return null; // needs a quoted tag and a value
            char q = s.charAt(0);
            // The closing quote must sit at index 5 and match the opening one, so the tag is
            // exactly four characters: `'wght' 700` passes, while `"wght' 700` and `'wgh' 700`
            // fail.
            if ((q != '"' && q != '\'') || s.charAt(5) != q) return null;
            String tag = s.substring(1, 5);
            for (int i = 0; i < 4; i++) {
                // Tags must be printable ASCII (U+0020–U+007E).
                if (tag.charAt(i) < 0x20 || tag.charAt(i) > 0x7E) return null;
            }
            try {
                // Reject hex floats, f/d suffixes and NaN/Infinity spellings,
                // which Float.parseFloat would otherwise accept.
                String num = s.substring(6).trim();
                if (num.isEmpty() || num.endsWith("f") || num.endsWith("d")
                        || num.contains("x") || num.contains("N") || num.contains("I")) return null;
                float f = Float.parseFloat(num);
                // Overflowing input such as `1e40` parses to Infinity without tripping the letter
                // filter, so it is rejected here.
                if (Float.isNaN(f) || Float.isInfinite(f)) return null;
                // A repeated tag overwrites the earlier value but keeps its first position in the
                // LinkedHashMap.
                out.put(tag, f);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    /** Serializes to the form {@link #parse} reads back. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        // Each field is written only when it differs from its `NONE` default, so `NONE` serializes
        // to an empty string, which `parse` maps straight back to `NONE`.
        if (stretch != 100f) sb.append(" @stretch=").append(stretch);
        if (!Float.isNaN(slant)) sb.append(" @slant=").append(slant);
        if (side != 0) sb.append(" @side=").append(side);
        if (!Float.isNaN(weight)) sb.append(" @weight=").append(weight);
        if (!opticalAuto) sb.append(" @opsz=off");
        for (Map.Entry<String, Float> e : settings.entrySet())
            sb.append(" ").append(e.getKey()).append('=').append(e.getValue());
        // `trim` drops the leading space left by whichever item was appended first.
        return sb.toString().trim();
    }

    /** Parses the {@link #text} form back. */
    public static AxisRequest parse(String text) {
        if (text.isEmpty()) return NONE;
        float stretch = 100f, slant = Float.NaN;
        int side = 0;
        float weight = Float.NaN;
        boolean auto = true;
        Map<String, Float> s = new LinkedHashMap<>();
        for (String tok : CssWords.splitChar(text, ' ')) {
            // Splitting at the last `=` takes the value from after it, and tokens with no `=` at
            // all are skipped.
            int eq = tok.lastIndexOf('=');
            if (eq < 0) continue;
            String k = tok.substring(0, eq), v = tok.substring(eq + 1);
            switch (k) {
                case "@stretch" -> stretch = Float.parseFloat(v);
                case "@slant" -> slant = Float.parseFloat(v);
                case "@side" -> side = Integer.parseInt(v);
                case "@weight" -> weight = Float.parseFloat(v);
                // Any value after `@opsz` turns automatic optical sizing off, since `text` only
                // ever writes `off`.
                case "@opsz" -> auto = false;
                // Unrecognized keys become settings, and a malformed number throws
                // NumberFormatException out of this method.
                default -> s.put(k, Float.parseFloat(v));
            }
        }
        return new AxisRequest(stretch, slant, auto, s, side, weight);
    }

    // --- CSS values → request fields --------------------------------------

    /**
     * A {@code font-stretch} value as a wdth percentage: one of the eight
     * keywords or a non-negative percentage; anything else (including
     * {@code normal}) is 100%.
     */
    public static float stretchPercent(String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "ultra-condensed" -> 50f;
            case "extra-condensed" -> 62.5f;
            case "condensed" -> 75f;
            case "semi-condensed" -> 87.5f;
            case "semi-expanded" -> 112.5f;
            case "expanded" -> 125f;
            case "extra-expanded" -> 150f;
            case "ultra-expanded" -> 200f;
            default -> {
                if (v.endsWith("%")) {
                    try {
                        float p = Float.parseFloat(v.substring(0, v.length() - 1));
                        // A negative or NaN percentage fails this test and falls through to 100,
                        // so `-10%` gives 100 while `80%` gives 80.
                        if (p >= 0f) yield p;
                    } catch (NumberFormatException ignored) {
                    }
                }
                yield 100f; // 'normal' and anything unparsable
            }
        };
    }

    /**
     * Resolves to concrete axis values for {@code face}. Each axis is set only
     * when the face's font declares it, and clamped to the face's range.
     *
     * @param attempted the requested weight, used unless {@link #weight} is set
     * @param italic    whether italic was selected
     * @param fontSize  the rendered size — the opsz value when auto
     * @return axis → value overrides
     */
    public Map<String, Float> resolve(FontFace face, int attempted, boolean italic, float fontSize) {
        Map<String, Float> out = new LinkedHashMap<>();
        // Only axes declared by the face's font get derived values, so a request for an absent
        // axis is dropped here.
        for (Variations.Axis a : face.font().axes()) {
            switch (a.tag()) {
                case "wght" -> out.put("wght",
                        clamp(Float.isNaN(weight) ? attempted : weight, face.weight(), face.weightMax()));
                case "wdth" -> out.put("wdth", clamp(stretch, face.stretchMin(), face.stretchMax()));
                case "slnt" -> {
                    // A set slant is used as is; otherwise italic derives 14 degrees
                    // per side. The slnt axis takes the negated angle.
                    float mag = Float.isNaN(slant) ? (italic ? 14 * (side == 0 ? 1 : side) : 0) : slant;
                    float m = clamp(mag, face.slantMin(), face.slantMax());
                    if (m != 0f) out.put("slnt", -m);
                }
                case "ital" -> {
                    // `ital` is set only when italic was asked for and the face itself is italic;
                    // otherwise the font default stays.
                    if (italic && face.italic()) out.put("ital", 1f);
                }
                case "opsz" -> {
                    // At a 12-unit font size, auto sizing stores `opsz` = 12 with no clamping.
                    if (opticalAuto) out.put("opsz", fontSize);
                }
                default -> { /* other axes: set only via explicit settings */ }
            }
        }
        // Face-level settings, then the requested settings, override the derived values.
        out.putAll(face.settings());
        out.putAll(settings);
        return out;
    }

    /** Clamps {@code v} to [lo, hi]; when lo is above hi the result is lo. */
    private static float clamp(float v, float lo, float hi) {
        // `max(lo, hi)` keeps the upper bound from falling below `lo`: with lo 100 and hi 50 every
        // `v` becomes 100, and with range 100–700 a `v` of 300 stays 300.
        return Math.max(lo, Math.min(Math.max(lo, hi), v));
    }
}
