/*
 * Bundles the environment a view presents to its page as one immutable value: color scheme,
 * contrast, motion, pointer and hover, resolution, zoom, background, display mode, window state,
 * extra environment values, scrollbars, fonts and caption languages. Instances come only from
 * Builder.build() through the private constructor, which checks every field, replaces nulls with
 * defaults and copies the caption list. toBuilder() reopens an instance so one field can change.
 * equals, hashCode and toString cover all fourteen fields.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.css.Env;
import dev.calbevel.armaweave.text.Fonts;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A view's emulated environment, as seen by the page's CSS media queries.
 */
public final class ViewSettings {

   public enum ColorScheme { LIGHT, DARK }

   public enum Contrast { NO_PREFERENCE, MORE }

   /** Primary pointing device, as the CSS {@code pointer} feature names it. */
   public enum PointerKind {
      /** Mouse or pen. */
      FINE("fine"),

      /** Touch-first. */
      COARSE("coarse"),

      /** No pointing device. */
      NONE("none");

      private final String css;

      PointerKind (String css) { this.css = css; }

      /**
       * Returns the keyword, e.g. COARSE gives "coarse", so callers need not map from the constant
       * name.
       */
      public String css() { return css; }
   }

   public enum DisplayMode {
      /**
       * Constant names differ from the keywords in case and dashes, e.g. MINIMAL_UI gives
       * "minimal-ui", so use css() rather than name() for the keyword.
       */
      BROWSER("browser"), STANDALONE("standalone"), MINIMAL_UI("minimal-ui"),
      FULLSCREEN("fullscreen"), PICTURE_IN_PICTURE("picture-in-picture"), PRINT("print");

      private final String css;

      DisplayMode (String css) { this.css = css; }

      public String css() { return css; }
   }

   /** Whether window controls are shown and whether the window is maximized. */
   public record WindowState(boolean controls, boolean maximized) {
      /**
       * No controls and not maximized; this is also the Builder's default.
       */
      public static final WindowState NONE = new WindowState(false, false);
   }

   private final ColorScheme colorScheme;

   private final Contrast contrast;

   private final boolean reducedMotion;

   private final PointerKind pointer;

   private final boolean hover;

   private final float resolution;

   private final float zoom;

   /**
    * Boxed so it can be null; the builder leaves it null unless set, and the constructor passes
    * null through unchecked.
    */
   private final Integer background;

   private final DisplayMode displayMode;

   private final WindowState window;

   /**
    * Holds the map that Env.accept returned, not the builder's map.
    */
   private final Map<String, String> environment;

   private final boolean viewportScrollbars;

   private final Fonts fonts;

   private final List<String> captionLanguages;

   /**
    * Copies the primitive and nullable fields first, then fails fast: a null enum or window throws
    * a NullPointerException naming the field, and a bad resolution or zoom throws an
    * IllegalArgumentException, so no instance is made from invalid input.
    */
   private ViewSettings(Builder builder) {
      reducedMotion = builder.reducedMotion;
      hover = builder.hover;
      background = builder.background;
      viewportScrollbars = builder.viewportScrollbars;
      colorScheme = Objects.requireNonNull(builder.colorScheme, "colorScheme");
      contrast = Objects.requireNonNull(builder.contrast, "contrast");
      pointer = Objects.requireNonNull(builder.pointer, "pointer");
      displayMode = Objects.requireNonNull(builder.displayMode, "displayMode");
      window = Objects.requireNonNull(builder.window, "window");

      // NaN is rejected as well
      if (!(builder.resolution >= 0) || Float.isInfinite(builder.resolution))
         throw new IllegalArgumentException("resolution must be 0 or a positive number: " + builder.resolution);

      // Zoom uses the stricter check: 0 passes for resolution but fails here, so zoom(0) throws
      // while resolution(0) is the default.
      positive("zoom", builder.zoom);

      zoom = builder.zoom;
      resolution = builder.resolution;
      // A null map becomes empty before Env.accept, so Env.accept never receives null from here.
      environment = Env.accept(
         builder.environment == null ? Map.of() : builder.environment);
      fonts = builder.fonts == null ? STANDARD : builder.fonts;
      // A copy, so later edits to the caller's list do not reach the settings; List.copyOf also
      // throws on a null element.
      captionLanguages = builder.captionLanguages == null
         ? List.of()
         : List.copyOf(builder.captionLanguages);
   }

   /**
    * !(value > 0) catches zero, negatives and NaN in one test, because every comparison with NaN
    * is false; isInfinite then rejects positive infinity. Example: 0.5 passes, while 0, -1, NaN
    * and Infinity throw.
    */
   private static void positive(String name, float value) {
      if (!(value > 0) || Float.isInfinite(value))
         throw new IllegalArgumentException(name + " must be a positive number: " + value);
   }

   /** Shared fonts for settings that never set their own. */
   private static final Fonts STANDARD = Fonts.standard();

   /** Settings with the builder's defaults. */
   public static final ViewSettings DEFAULT = builder().build();

   /**
    * DEFAULT calls this during class initialization; that works only because STANDARD is declared
    * earlier, so the Builder's fonts default is already set when DEFAULT is built.
    */
   public static Builder builder() {
      return new Builder();
   }

   /** A builder seeded from this instance, so one field can change without restating the rest. */
   public Builder toBuilder() {
      // Copies the stored values, which already passed the checks, so building the unchanged
      // builder passes them again; environment is the map Env.accept already returned and goes
      // through Env.accept again on build.
      Builder b = new Builder();

      b.colorScheme = colorScheme;
      b.contrast = contrast;
      b.reducedMotion = reducedMotion;
      b.pointer = pointer;
      b.hover = hover;
      b.resolution = resolution;
      b.zoom = zoom;
      b.background = background;
      b.displayMode = displayMode;
      b.window = window;
      b.environment = environment;
      b.viewportScrollbars = viewportScrollbars;
      b.fonts = fonts;
      b.captionLanguages = captionLanguages;

      return b;
   }

   public ColorScheme colorScheme() { return colorScheme; }

   public Contrast contrast() { return contrast; }

   public boolean reducedMotion() { return reducedMotion; }

   public PointerKind pointer() { return pointer; }

   public boolean hover() { return hover; }

   public float resolution() { return resolution; }

   public float zoom() { return zoom; }

   public Integer background() { return background; }

   public DisplayMode displayMode() { return displayMode; }

   public WindowState window() { return window; }

   public Map<String, String> environment() { return environment; }

   public boolean viewportScrollbars() { return viewportScrollbars; }

   public Fonts fonts() { return fonts; }

   /** Caption languages, most-preferred first; never {@code null}. */
   public List<String> captionLanguages() { return captionLanguages; }

   @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ViewSettings that)) return false;
      // Float.compare agrees with Float.hashCode below, keeping equals and hashCode consistent,
      // and it treats -0.0 and 0.0 as different; captionLanguages is never null, so it is compared
      // directly.
      return Objects.equals(colorScheme, that.colorScheme) && Objects.equals(contrast, that.contrast)
         && reducedMotion == that.reducedMotion && Objects.equals(pointer, that.pointer) && hover == that.hover
         && Float.compare(resolution, that.resolution) == 0 && Float.compare(zoom, that.zoom) == 0
         && Objects.equals(background, that.background) && Objects.equals(displayMode, that.displayMode)
         && Objects.equals(window, that.window) && Objects.equals(environment, that.environment)
         && viewportScrollbars == that.viewportScrollbars && Objects.equals(fonts, that.fonts)
         && captionLanguages.equals(that.captionLanguages);
   }

   @Override public int hashCode() {
      // Folds the same fields in the same order as equals with a multiplier of 31; a new field
      // must be added here, to equals, toString and toBuilder together.
      int h = Objects.hashCode(colorScheme);
      h = 31 * h + Objects.hashCode(contrast);
      h = 31 * h + Boolean.hashCode(reducedMotion);
      h = 31 * h + Objects.hashCode(pointer);
      h = 31 * h + Boolean.hashCode(hover);
      h = 31 * h + Float.hashCode(resolution);
      h = 31 * h + Float.hashCode(zoom);
      h = 31 * h + Objects.hashCode(background);
      h = 31 * h + Objects.hashCode(displayMode);
      h = 31 * h + Objects.hashCode(window);
      h = 31 * h + Objects.hashCode(environment);
      h = 31 * h + Boolean.hashCode(viewportScrollbars);
      h = 31 * h + Objects.hashCode(fonts);
      h = 31 * h + captionLanguages.hashCode();
      return h;
   }

   @Override public String toString() {
      return "ViewSettings[colorScheme=" + colorScheme +
         ", contrast=" + contrast +
         ", reducedMotion=" + reducedMotion +
         ", pointer=" + pointer +
         ", hover=" + hover +
         ", resolution=" + resolution +
         ", zoom=" + zoom +
         ", background=" + background +
         ", displayMode=" + displayMode +
         ", window=" + window +
         ", environment=" + environment +
         ", viewportScrollbars=" + viewportScrollbars +
         ", fonts=" + fonts +
         ", captionLanguages=" + captionLanguages + "]";
   }

   /**
    * The setters only store values, so an invalid zoom or a null color scheme fails in build(),
    * not at the setter. Each setter returns this for chaining, and the field initializers are the
    * values DEFAULT carries.
    */
   public static final class Builder {
      private ColorScheme colorScheme = ColorScheme.LIGHT;

      private Contrast contrast = Contrast.NO_PREFERENCE;

      private boolean reducedMotion = false;

      private PointerKind pointer = PointerKind.FINE;

      private boolean hover = true;

      /**
       * 0 is the default and the only non-positive value that build() accepts.
       */
      private float resolution = 0;

      private float zoom = 1;

      private Integer background;

      private DisplayMode displayMode = DisplayMode.BROWSER;

      private WindowState window = WindowState.NONE;

      private Map<String, String> environment = Map.of();

      private boolean viewportScrollbars = true;

      /**
       * Reads STANDARD when the builder is created.
       */
      private Fonts fonts = STANDARD;

      private List<String> captionLanguages = List.of();

      /**
       * Builders come only from builder() and toBuilder().
       */
      private Builder() {}

      /** {@code null} means no caption languages. */
      public Builder captionLanguages(List<String> captionLanguages) {
         this.captionLanguages = captionLanguages;
         return this;
      }

      /** {@code null} is invalid. */
      public Builder colorScheme(ColorScheme colorScheme) {
         this.colorScheme = colorScheme;
         return this;
      }

      /** {@code null} is invalid. */
      public Builder contrast(Contrast contrast) {
         this.contrast = contrast;
         return this;
      }

      public Builder reducedMotion(boolean reducedMotion) {
         this.reducedMotion = reducedMotion;
         return this;
      }

      /** {@code null} is invalid. */
      public Builder pointer(PointerKind pointer) {
         this.pointer = pointer;
         return this;
      }

      public Builder hover(boolean hover) {
         this.hover = hover;
         return this;
      }

      /** Must be 0 or a finite positive number. */
      public Builder resolution(float resolution) {
         this.resolution = resolution;
         return this;
      }

      /** {@code zoom(1)} is neutral. Values must be finite and positive. */
      public Builder zoom(float zoom) {
         this.zoom = zoom;
         return this;
      }

      /**
       * No check is made here; null clears a background set earlier.
       */
      public Builder background(Integer argb) {
         this.background = argb;
         return this;
      }

      /** {@code null} is invalid. */
      public Builder displayMode(DisplayMode displayMode) {
         this.displayMode = displayMode;
         return this;
      }

      /** {@code null} is invalid. */
      public Builder window(WindowState window) {
         this.window = window;
         return this;
      }

      /** Extra environment values, checked by {@link Env#accept} on build; {@code null} means none. */
      public Builder environment(Map<String, String> environment) {
         this.environment = environment;
         return this;
      }

      public Builder viewportScrollbars(boolean viewportScrollbars) {
         this.viewportScrollbars = viewportScrollbars;
         return this;
      }

      /** {@code null} falls back to the standard fonts. */
      public Builder fonts(Fonts fonts) {
         this.fonts = fonts;
         return this;
      }

      /**
       * Each call makes a new instance from the builder's current values, so one builder can
       * produce several variants.
       */
      public ViewSettings build() {
         return new ViewSettings(this);
      }
   }
}
