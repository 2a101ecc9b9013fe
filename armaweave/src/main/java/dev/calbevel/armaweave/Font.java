/*
 * An immutable text style built only through Builder, which supplies the defaults for everything
 * but family and size. toBuilder copies a font's fields back into a builder, so variants can be
 * derived with one field changed. equals and hashCode cover all ten fields, which lets fonts serve
 * as map keys. Adding a field means adding it to the constructor, toBuilder, equals, hashCode,
 * toString and Builder together, or derived and equal fonts will disagree.
 */
package dev.calbevel.armaweave;

import java.util.Objects;

/** CSS Fonts "font" shorthand: size and family are required; omitted styles default neutrally. */
public final class Font {
    private final String family; private final float size; private final int weight;
    private final boolean italic, synthWeight, synthStyle;
    private final String features, variations, palette, adjust;

    private Font(Builder b) {
        this.family = b.family; this.size = b.size; this.weight = b.weight;
        this.italic = b.italic; this.synthWeight = b.synthWeight; this.synthStyle = b.synthStyle;
        this.features = b.features; this.variations = b.variations; this.palette = b.palette;
        this.adjust = b.adjust;
    }
    public static Font of(String family, float size, boolean bold, boolean italic) {
        // Bold maps to 700 and plain to 400, so bold() on the result gives back the flag passed
        // in.
        return builder(family, size).weight(bold ? 700 : 400).italic(italic).build();
    }
    /** True at weight 600 and above on the 100-900 scale. */
    public boolean bold() { return weight >= 600; }
    public static Builder builder(String family, float size) { return new Builder(family, size); }
    public Builder toBuilder() {
        // Starts from the same family and size and copies every other field, so building without
        // changes yields a font equal to this one.
        Builder b = new Builder(family, size); b.weight = weight; b.italic = italic;
        b.synthWeight = synthWeight; b.synthStyle = synthStyle; b.features = features;
        b.variations = variations; b.palette = palette; b.adjust = adjust; return b;
    }

    public String family() { return family; }       public float size() { return size; }
    public int weight() { return weight; }         // CSS Fonts 100-900; 400 normal, ≥600 bold
    public boolean italic() { return italic; }
    public boolean synthWeight() { return synthWeight; }
    public boolean synthStyle() { return synthStyle; }
    public String features() { return features; }
    public String variations() { return variations; }
    public String palette() { return palette; }
    public String adjust() { return adjust; }

    /**
     * Float.compare makes NaN sizes equal and keeps 0.0 apart from -0.0, which agrees with
     * Float.hashCode. Nullable strings are compared through Objects.equals.
     */
    @Override public boolean equals(Object o) { return this == o || o instanceof Font f && Objects.equals(family, f.family) && Float.compare(size, f.size) == 0 && weight == f.weight && italic == f.italic && synthWeight == f.synthWeight && synthStyle == f.synthStyle && Objects.equals(features, f.features) && Objects.equals(variations, f.variations) && Objects.equals(palette, f.palette) && Objects.equals(adjust, f.adjust); }
    /**
     * Folds the fields in the same order as equals with multiplier 31, so equal fonts always hash
     * alike.
     */
    @Override public int hashCode() { int h = Objects.hashCode(family); h = 31 * h + Float.hashCode(size); h = 31 * h + weight; h = 31 * h + Boolean.hashCode(italic); h = 31 * h + Boolean.hashCode(synthWeight); h = 31 * h + Boolean.hashCode(synthStyle); h = 31 * h + Objects.hashCode(features); h = 31 * h + Objects.hashCode(variations); h = 31 * h + Objects.hashCode(palette); h = 31 * h + Objects.hashCode(adjust); return h; }
    @Override public String toString() { return "Font[family=" + family + ", size=" + size + ", weight=" + weight + ", italic=" + italic + ", synthWeight=" + synthWeight + ", synthStyle=" + synthStyle + ", features=" + features + ", variations=" + variations + ", palette=" + palette + ", adjust=" + adjust + "]"; }

    public static final class Builder {
        /**
         * A font built without changes to the builder is weight 400 and upright, allows synthesis
         * of both weight and style, has palette "n", and has empty feature, variation and adjust
         * strings.
         */
        private String family; private float size; private int weight = 400; private boolean italic;
        private boolean synthWeight = true, synthStyle = true; private String features = "";
        private String variations = ""; private String palette = "n"; private String adjust = "";
        /**
         * Neither value is checked. A null family is carried into the font, and equals and
         * hashCode accept it through Objects.
         */
        private Builder(String f, float s) { family = f; size = s; }
        public Builder weight(int w) { weight = w; return this; }
        public Builder italic(boolean v) { italic = v; return this; }
        public Builder synthWeight(boolean v) { synthWeight = v; return this; }
        public Builder synthStyle(boolean v) { synthStyle = v; return this; }
        public Builder features(String v) { features = v; return this; }
        public Builder variations(String v) { variations = v; return this; }
        public Builder palette(String v) { palette = v; return this; }
        public Builder adjust(String v) { adjust = v; return this; }
        /**
         * Each build copies the builder's current values, so a builder can be changed and built
         * again without touching fonts already made.
         */
        public Font build() { return new Font(this); }
    }
}
