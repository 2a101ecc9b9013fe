/*
 * Backs the caption style page: fixed option lists built once from the CaptionStyle presets,
 * fonts, edges, positions, sound tags and colours, and UI actions that store a changed copy of the
 * style through SoundstageAppearance. attached must run when the page opens, registering the
 * preview painter and showing the caption sample on the display; closed hides it again. paint
 * draws a framed sample picture and the caption image the game renders for the current style,
 * placed by the style's position. close leaves through the host, then runs back or closes the
 * screen.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.video.CaptionStyle;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.bind.UiAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Setter;

/** Model of the caption style page: the choices it offers, the actions that
 *  change the stored caption style, and the painted preview of a caption on
 *  a sample picture. */
public final class CaptionStyleModel implements Shown.Paint {
    /** The key the preview caption is rendered under. */
    static final String PREVIEW_KEY = "page";
    /** Prefix of the page's translation keys. */
    private static final String KEY = "gui.soundstage.caption.";
    /** Translation key suffixes of {@link CaptionStyle#COLOURS}, in order. */
    private static final String[] COLOUR_NAMES = {"white", "yellow", "green", "cyan", "blue",
            "magenta", "red", "black"};
    /**
     * Colours of the preview's surrounding wall and of the frame behind the picture.
     */
    private static final int WALL = 0xFF14181E, BEZEL = 0xFF000000;
    /** Gradient stops of the preview's sample picture. */
    private static final int[] DUSK = {0xFF2B2550, 0xFF7A3E63, 0xFFE08A5C,
            0xFF3A4D6B, 0xFF1D2C45, 0xFF0F1828};

    /** The lists the page's choices are drawn from. */
    private static final Map<String, List<?>> OPTIONS = Map.of(
            "looks", choices(CaptionStyle.Look.values(), "look."),
            "fonts", CaptionStyle.FONTS.stream()
                    .map(font -> new Choice(font, KEY + "font." + font)).toList(),
            "edges", choices(CaptionStyle.Edge.values(), "edge."),
            "positions", choices(CaptionStyle.Position.values(), "position."),
            "tags", choices(CaptionStyle.SoundTags.values(), "sound_tags."),
            "colours", swatches());

    /**
     * Supplies text, the caption sample and the rendered preview caption.
     */
    private final PageWorld game;
    /**
     * Where the caption sample is shown and hidden.
     */
    private final PagePos display;
    /**
     * May be null, in which case close shuts the screen instead.
     */
    private final Runnable back;
    /**
     * Defaults to the game host; the setter swaps in another one that close leaves through.
     */
    @Setter
    private PageHost host = PageHost.GAME;

    public CaptionStyleModel(final PageWorld game, final PagePos display, final Runnable back) {
        this.game = game;
        this.display = display;
        this.back = back;
    }

    /**
     * The key stays the enum name and the translation key is lowercased: position FOOT gives key
     * FOOT and name gui.soundstage.caption.position.foot.
     */
    private static List<Choice> choices(final Enum<?>[] values, final String prefix) {
        final List<Choice> out = new ArrayList<>();
        for (final Enum<?> v : values) {
            out.add(new Choice(v.name(), KEY + prefix + v.name().toLowerCase(Locale.ROOT)));
        }
        return List.copyOf(out);
    }

    /**
     * Pairs each colour with the translation name at the same index of COLOUR_NAMES.
     */
    private static List<Swatch> swatches() {
        final List<Swatch> out = new ArrayList<>();
        for (int i = 0; i < CaptionStyle.COLOURS.size(); i++) {
            final int c = CaptionStyle.COLOURS.get(i);
            out.add(new Swatch(c, CaptionStyle.hex(c), KEY + "colour." + COLOUR_NAMES[i]));
        }
        return List.copyOf(out);
    }

    /** Registers the preview painter and shows the caption sample on the
     *  display. */
    public void attached(final Shown page) {
        page.paint("caption-preview", this);
        game.showCaptionSample(display);
    }

    /** Hides the caption sample again. */
    public void closed() { game.hideCaptionSample(display); }

    public Map<String, List<?>> getOptions() { return OPTIONS; }

    /** The stored caption style. */
    public CaptionStyle getStyle() { return SoundstageAppearance.captionStyle(); }

    /** The name of the preset the style matches, or empty if none. */
    public String getLook() {
        // Null when the style matches no preset, which is shown as empty.
        final CaptionStyle.Look look = getStyle().look();
        return look == null ? "" : look.name();
    }

    /** Applies the preset with the given name. */
    @UiAction
    public void look(final String key) {
        // An unknown name leaves the style unchanged.
        for (final CaptionStyle.Look look : CaptionStyle.Look.values()) {
            if (look.name().equals(key)) SoundstageAppearance.setCaptionStyle(look.style());
        }
    }

    /** Sets one property of the caption style from the page's value; unknown
     *  properties leave the style as it is. */
    @UiAction
    public void set(final String what, final String value) {
        final CaptionStyle s = getStyle();
        // Each case builds from the current style; an unknown font, an unmatched enum name or
        // unparseable hex keeps the current value, and fade is true only for true.
        final CaptionStyle next = switch (what) {
            case "font" -> CaptionStyle.FONTS.contains(value) ? s.withFont(value) : s;
            case "size" -> s.withSize(whole(value));
            case "textRgb" -> s.withTextRgb(CaptionStyle.parseHex(value, s.textRgb()));
            case "textOpacity" -> s.withTextOpacity(whole(value));
            case "edge" -> s.withEdge(named(CaptionStyle.Edge.values(), value, s.edge()));
            case "boxRgb" -> s.withBoxRgb(CaptionStyle.parseHex(value, s.boxRgb()));
            case "boxOpacity" -> s.withBoxOpacity(whole(value));
            case "windowRgb" -> s.withWindowRgb(CaptionStyle.parseHex(value, s.windowRgb()));
            case "windowOpacity" -> s.withWindowOpacity(whole(value));
            case "position" -> s.withPosition(named(CaptionStyle.Position.values(), value, s.position()));
            case "lines" -> s.withLines(whole(value));
            case "soundTags" -> s.withSoundTags(named(CaptionStyle.SoundTags.values(), value, s.soundTags()));
            case "fade" -> s.withFade(Boolean.parseBoolean(value));
            default -> s;
        };
        SoundstageAppearance.setCaptionStyle(next);
    }

    private static int whole(final String value) {
        // Rounds a decimal from the page: 12.5 and 12.6 both give 13; text that is not a number
        // throws NumberFormatException.
        return (int) Math.round(Double.parseDouble(value));
    }

    private static <E extends Enum<E>> E named(final E[] values, final String key, final E fallback) {
        for (final E v : values) {
            // Case-insensitive, so foot matches FOOT.
            if (v.name().equalsIgnoreCase(key)) return v;
        }
        return fallback;
    }

    /** Restores the default caption style. */
    @UiAction
    public void reset() {
        // Stores the constant CaptionStyle.TODAY as the style.
        SoundstageAppearance.setCaptionStyle(CaptionStyle.TODAY);
    }

    /** Leaves the page, back to the previous one or out of the screen. */
    @UiAction
    public void close() {
        // The host decides when to run the leaving step.
        host.leave(() -> {
            if (back != null) back.run();
            else game.closeScreen();
        });
    }

    @Override
    public void paint(final Canvas c, final Map<String, Object> picture,
                      final float x, final float y, final float w, final float h) {
        c.fillRect(x, y, w, h, WALL);
        // The largest 16:9 frame within 96% of the area: w 1000 and h 400 give min(960, 682.7), a
        // 682.7 by 384 frame.
        final float scale = Math.min(w * 0.96f, h * 0.96f * 16f / 9f);
        final float sw = scale, sh = sw * 9f / 16f;
        final float sx = x + (w - sw) / 2, sy = y + (h - sh) / 2;
        c.fillRect(sx, sy, sw, sh, BEZEL);
        // A 2.39:1 picture across the frame's width, centred in it: 682.7 wide gives about 285.6
        // high.
        final float ph = sw / 2.39f;
        final float plateY = sy + (sh - ph) / 2;

        // sample picture: a banded gradient through the DUSK stops
        final int bands = 64;
        for (int i = 0; i < bands; i++) {
            // Spreads 64 bands over the stops: band 0 is at stop 0 and band 63 at the last stop,
            // where b is clamped; each band is drawn half a unit taller, overlapping the next.
            final float u = (float) i / (bands - 1) * (DUSK.length - 1);
            final int a = DUSK[(int) Math.floor(u)];
            final int b = DUSK[Math.min(DUSK.length - 1, (int) Math.floor(u) + 1)];
            c.fillRect(sx, plateY + ph * i / bands, sw, ph / bands + 0.5f,
                    mix(a, b, u - (float) Math.floor(u)));
        }
        final CaptionStyle style = getStyle();
        // One caption line's share of the picture height, never under 1.
        final float lineH = Math.max(ph / (float) style.linesPerPicture(), 1f);
        // scale of one font unit, measured against the game's font line height
        final float perUnit = lineH / game.fontLineHeight();
        // Ninety per cent of the frame width in font units, but at least 20.
        final int maxUnits = Math.max(20, (int) (sw * 0.9f / perUnit));
        final PageWorld.Caption burn = game.caption(PREVIEW_KEY, maxUnits, style);
        // With no rendered caption only the picture is drawn.
        if (burn == null) return;

        // bottom of the caption stack for the chosen position
        final float margin = ph * 0.07f;
        final float barY = switch (style.position()) {
            case FOOT -> sy + sh - margin;
            case TOP -> sy + margin + burn.lines() * 12f * perUnit;
            case INSIDE -> plateY + ph - margin;
        };
        final float qw = burn.widthUnits() * perUnit;
        final float qh = burn.heightUnits() * perUnit;
        final float qx = sx + (sw - qw) / 2;
        // The image's bottom lands footUnits below barY.
        c.image(burn.src(), qx, barY + burn.footUnits() * perUnit - qh, qw, qh);
    }

    private static int mix(final int a, final int b, final float t) {
        // Blends each channel linearly and forces full alpha: t 0 gives a, t 1 gives b.
        final int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        final int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        final int blue = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | blue;
    }

    /**
     * key is the value the page sends back; name is a translation key.
     */
    public record Choice(String key, String name) {}

    /**
     * rgb and its hex text, with a translation key for the colour's name.
     */
    public record Swatch(int rgb, String hex, String name) {}
}
