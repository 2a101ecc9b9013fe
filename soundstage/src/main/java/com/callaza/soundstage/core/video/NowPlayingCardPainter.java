/*
 * Lays out a now-playing card for one fixed frame size. setTrack takes the artwork and derives the
 * artwork rectangle, a blurred backdrop raster, a mean hue and an equaliser colour. cardParams and
 * sceneParams write geometry and colours as numbers into a CardParams block. shown returns the
 * pictures, boxes and text blocks for either the full card or the bottom scene strip. Every
 * position comes from the geometry helpers, which read the size and portrait flag fixed at
 * construction plus artWidth and artHeight from setTrack; the constructor calls setTrack once so
 * these are always set. While a station card is set, cardParams and the station accessors hand off
 * to it instead.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.TrackTime;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.hive365.StationPalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The now-playing card: lays out the artwork, the text and the decor of one frame and fills the
 * parameter block the card shader reads. The background, the equaliser and the progress fill are
 * painted by the GPU from those parameters; this class only computes geometry and colours.
 */
public final class NowPlayingCardPainter
{
    /** Equaliser bar count. */
    public static final int BARS = 48;

    /** Landscape card proportions are held between 4:3 and 7:3. */
    public static final double MIN_ASPECT = 4.0 / 3.0;
    public static final double MAX_ASPECT = 7.0 / 3.0;

    /** The widest artwork is laid out at, relative to its height. */
    private static final double MAX_ART_ASPECT = 16.0 / 9.0;

    /** The least text column width beside landscape artwork, as a fraction of the height. */
    private static final double MIN_TEXT_WIDTH = 0.62;

    /** How dark (0-255) each end of the tinted background gets. */
    private static final int TOP_DARKNESS = 150;
    private static final int BOTTOM_DARKNESS = 205;

    /** The plain background gradient used when there is no artwork. */
    private static final int PLAIN_TOP = 0xFF1B2735;
    /**
     * Written into every card and scene block, whether or not artwork exists; flag bit 1 in slot 1
     * is set only when a blurred backdrop exists.
     */
    private static final int PLAIN_BOTTOM = 0xFF0B1016;

    /** The placeholder tile's fill and glyph colours (stands in for missing artwork). */
    public static final int PLACEHOLDER_FILL = 0xFF243244;
    public static final int PLACEHOLDER_INK = 0xFF8593A1;

    /** Line spacing and ascent, as multiples of the font size. */
    public static final float LINE = 1.362f;
    /**
     * Decor text is placed from its baseline: the block top is y minus size times ASCENT, and the
     * block height is size times LINE.
     */
    public static final float ASCENT = 1.069f;

    private final int width;
    private final int height;
    /**
     * Set only when strictly narrower than tall, so a square frame lays out as landscape.
     */
    private final boolean portrait;
    /**
     * Font sizes are fractions of the height, fixed at construction; for a 1080-high landscape
     * frame the title is 81 px, the author 54 px and the small text 38.88 px.
     */
    private final float titleSize;
    private final float authorSize;
    private final float smallSize;
    private final float overlayTitleSize;

    /**
     * Never null: setTrack strips the text and turns null into empty, and shown leaves out an
     * empty title or author line.
     */
    private String title = "";
    private String author = "";
    private String notice = "";
    private String liveLabel = "LIVE";
    private String stateLabel = "Paused";
    /**
     * Shared by every cover this painter emits, so all of them are flagged as placeholders
     * together when it is null; it is also handed to a station card when one is built.
     */
    private BufferedImage artwork;
    /**
     * ARGB colour for the equaliser bars: a tint of the backdrop, or translucent white without
     * artwork.
     */
    private int barColour;

    /** The mean hue of the artwork (degrees). */
    private double hue = 30;

    /** The decor laid over the card this track (artwork discs, rules and text lines). */
    private java.util.List<Decor> decor = java.util.List.of();
    /**
     * Null when there is no artwork, which also clears flag bit 1 in the parameter blocks.
     */
    private Background background;

    /**
     * Fixed by setTrack; artX, artY and textX read them, so the text column moves whenever the
     * artwork's proportions change.
     */
    private int artWidth;
    private int artHeight;

    /** A rounded cover at [x, y, width, height]; {@code placeholder}: no artwork to sample. */
    public record Picture(float x, float y, float width, float height, float radius, boolean placeholder) { }

    /** A rounded rect with a fill and an optional border. */
    public record Box(float x, float y, float width, float height, float radius, int fill, int border,
                      float borderWidth)
    { }

    /**
     * The rectangle its items are laid into, with align setting their horizontal alignment and
     * place the block's vertical position within the rectangle.
     */
    public record TextBlock(float x, float top, float width, float height, Align align, Place place,
                            java.util.List<Item> items)
    { }

    /**
     * tail is extra text after text, used for the paused label in the strip; dotArgb and dot give
     * a coloured dot of that size, used only by the live row, and both stay zero otherwise.
     */
    public record Item(String text, String tail, float size, int argb, int maxLines, int dotArgb,
                       float dot)
    {
        static Item of(String text, float size, int argb, int maxLines)
        {
            return new Item(text, "", size, argb, maxLines, 0, 0);
        }

        /** The line height for this item's font size: {@link #LINE} times the size. */
        public float lineHeight()
        { return size * LINE; }
    }

    public enum Align { START, CENTRE, END }

    /** Where the block sits vertically in its rectangle. */
    public enum Place { TOP, MIDDLE, BOTTOM }

    /** Everything one frame shows: geometry against the background the fragment draws. */
    public record Shown(java.util.List<Picture> pictures, java.util.List<Box> boxes,
                        java.util.List<TextBlock> texts)
    { }

    /**
     * Sizes must be positive, because the layout scales by them and the backdrop aspect divides
     * width by height.
     */
    public NowPlayingCardPainter(int width, int height)
    {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(width + "x" + height);
        }
        this.width = width;
        this.height = height;
        portrait = width < height;
        titleSize = height * (portrait ? 0.046f : 0.075f);
        authorSize = height * (portrait ? 0.032f : 0.05f);
        smallSize = height * (portrait ? 0.025f : 0.036f);
        overlayTitleSize = height * 0.044f;
        // Runs the no-artwork path so the artwork rectangle, bar colour and strings are set before
        // any frame is laid out.
        setTrack("", "", null);
    }

    /**
     * The card's aspect: the box's own proportions, held inside the 4:3 to 7:3 band when
     * landscape; a portrait box is held no narrower than 9:16.
     */
    public static double cardAspect(int widthCells, int heightCells)
    {
        // The divisor is held at 1 or more so a zero height cannot divide by zero. For example,
        // 10x2 gives 5.0, capped to 7/3; 3x10 gives 0.3, raised to 0.5625; 4x4 gives exactly 1,
        // which takes the landscape branch and is raised to 4/3.
        double a = widthCells / (double) Math.max(1, heightCells);
        if (a < 1) {
            return Math.max(MIN_PORTRAIT_ASPECT, a);
        }
        return Math.max(MIN_ASPECT, Math.min(MAX_ASPECT, a));
    }

    /** The narrowest portrait card. */
    public static final double MIN_PORTRAIT_ASPECT = 9.0 / 16.0;

    /** The scene's aspect for a card aspect: never narrower than {@link #MIN_ASPECT}. */
    public static double sceneAspect(double cardAspect)
    {
        // A portrait card of 0.5625 gives a 4/3 scene, while a 2.0 landscape card keeps 2.0.
        return Math.max(MIN_ASPECT, cardAspect);
    }

    public int width()
    {
        return width;
    }

    public int height()
    {
        return height;
    }

    /**
     * Sets the track shown: the title, the author and the artwork. The background tint and the
     * equaliser colour both come from the artwork, and its proportions size the artwork rectangle.
     */
    public void setTrack(String title, String author, BufferedImage artwork)
    {
        BufferedImage content = artwork;
        this.artwork = artwork;
        hue = content == null ? 30 : averageHue(content);

        // Artwork proportions are held between 1 and 16/9, so tall artwork is laid out square. For
        // example, a 1000x500 image gives 2.0, capped to 1.778.
        double artAspect = content == null ? 1
                : Math.max(1, Math.min(MAX_ART_ASPECT, (double) content.getWidth() / content.getHeight()));
        if (portrait) {
            // In portrait the artwork is the smaller of 30% of the height and the width between
            // the margins. For 1080x1920 with square artwork, margin 86 leaves 908 px, 0.3 times
            // 1920 is 576, so the artwork is 576 px.
            artHeight = (int) Math.round(Math.min(height * 0.3, (width - 2.0 * margin()) / artAspect));
        } else {
            // For 1920x1080 this room is 1920 - 152 - 65 - 669.6 = 1033.4 px. The 0.2-height floor
            // can push the artwork past this room on narrow frames.
            double room = width - 2.0 * margin() - gap() - height * MIN_TEXT_WIDTH;
            // For 1920x1080, contentBottom 551 minus margin 76 caps the height at 475. That beats
            // 1033.4 / 1.778 = 581 for 16:9 artwork, so artHeight is 475 and artWidth is 844.
            artHeight = (int) Math.round(Math.max(height * 0.2, Math.min(contentBottom() - margin(), room / artAspect)));
        }
        artWidth = (int) Math.round(artHeight * artAspect);
        if (content != null) {
            // Cropped to the frame's own aspect, so the backdrop fills the whole frame without
            // stretching.
            BufferedImage blurred = blurred(content, width / (double) height);
            int bw = blurred.getWidth();
            int bh = blurred.getHeight();
            // getRGB with scan width bw yields the rows back to back, top first.
            this.background = new Background(bw, bh, blurred.getRGB(0, 0, bw, bh, null, 0, bw));
            // Averaging the blurred raster rather than the original keeps the bar colour
            // consistent with the backdrop it sits on.
            this.barColour = tint(average(blurred)).getRGB();
        } else {
            background = null;
            barColour = new Color(255, 255, 255, 110).getRGB();
        }

        // Stored last, after the artwork-derived state; surrounding whitespace is stripped, so a
        // whitespace-only title counts as empty in shown.
        this.title = title == null ? "" : title.strip();
        this.author = author == null ? "" : author.strip();
    }

    private StationCard station;
    /** Where a station affordance is this frame: name to [x, y, w, h]. */
    private java.util.Map<String, int[]> stationBoxes;

    /** Shows the station card for {@code np} instead of the track card; {@code null} clears it. */
    public void setStation(StationNowPlaying np, StationCard.Labels labels, boolean matchArt)
    {
        if (np == null) {
            station = null;
            return;
        }
        // A fresh card each call receives the artwork held now, so a later setTrack does not reach
        // it until setStation is called again.
        station = new StationCard(width, height);
        station.set(np, artwork, labels, matchArt);
    }

    /** Where the station affordances landed this frame. */
    public void setStationBoxes(java.util.Map<String, int[]> boxes)
    {
        // Kept as given and passed on to the station card in every cardParams call.
        stationBoxes = boxes;
    }

    public StationPalette.Tokens stationTokens()
    {
        return station == null ? null : station.tokens();
    }

    public StationCard.Shown stationShown(long position)
    {
        return station == null ? null : station.shown(position);
    }

    /** The artwork's mean hue (degrees). */
    public double hue()
    {
        return hue;
    }

    /** The live badge and the paused state line on the card — defaults where blank. */
    public void setLabels(String live, String state)
    {
        liveLabel = live == null || live.isBlank() ? "LIVE" : live;
        stateLabel = state == null || state.isBlank() ? "Paused" : state;
    }

    /** Shown along with the info text while set. */
    public void setNotice(String notice)
    {
        // Newlines split the notice into separate card lines; shown joins them with a dot
        // separator in the strip.
        this.notice = notice == null ? "" : notice;
    }

    /** The notice lines in source order. */
    private String[] noticeLines()
    {
        // String.split drops trailing empty pieces, so a final newline adds no blank line, but an
        // empty line in the middle yields an empty string.
        return notice.split("\n");
    }

    /** The decor shown over the scene this track. */
    public void setDecor(java.util.List<Decor> decor)
    {
        // The copy keeps later changes to the caller's list out of the layout; List.copyOf throws
        // on a null list or a null element.
        this.decor = java.util.List.copyOf(decor);
    }

    /** The precomputed background buffer: ARGB pixels with their size. */
    public Background background()
    {
        return background;
    }

    public record Background(int width, int height, int[] argb) { }

    /**
     * Fills the card-state parameter block for one frame — the background, the equaliser and the
     * progress fill, all painted by the GPU.
     */
    public void cardParams(CardParams p, double[] bars, long position, long duration, boolean stream)
    {
        // A set station card takes over the whole block, including the bars and stationBoxes, and
        // nothing below is written.
        if (station != null) {
            station.params(p, bars, position, stationBoxes);
            return;
        }
        p.set(CardParams.MODE, CardParams.MODE_CARD);
        // Bit 1 is set when a blurred backdrop exists, and bit 2 when the input is a stream.
        p.set(CardParams.FLAGS, (background != null ? CardParams.FLAG_ART : 0) | (stream ? CardParams.FLAG_STREAM : 0));
        p.set(CardParams.WIDTH, width);
        p.set(CardParams.HEIGHT, height);
        int m = margin();
        int rightEdge = width - m;
        p.set(CardParams.BAR_LEFT, m);
        p.set(CardParams.BAR_RIGHT, rightEdge);
        p.set(CardParams.BARS_TOP, barsTop());
        p.set(CardParams.BARS_BOTTOM, barsBottom());
        p.colour(CardParams.BAR_RG, barColour);
        p.set(CardParams.DARKNESS, 38605);
        p.colour(CardParams.PLAIN_TOP_RG, PLAIN_TOP);
        p.colour(CardParams.PLAIN_BOTTOM_RG, PLAIN_BOTTOM);
        float maxHeight = barsBottom() - barsTop();
        for (int i = 0; i < BARS; i++) {
            // Levels are clamped to 0..1, and a null or short array leaves the missing bars at 0.
            double level = bars != null && i < bars.length
                           ? Math.max(0, Math.min(1, bars[i])) : 0;
            // A floor of 0.4% of the height keeps a silent bar visible. At height 1080 in
            // landscape, maxHeight is 886 - 594 = 292; level 0.5 gives 146 px, stored as 2336, and
            // level 0 gives 4.32 px, stored as 69.
            float barHeight = (float) Math.max(height * 0.004, level * maxHeight);
            // Heights are stored in sixteenths of a pixel so whole numbers keep sub-pixel
            // precision.
            p.set(CardParams.BAR_HEIGHTS + i, Math.round(barHeight * 16));
        }
        p.set(CardParams.PROGRESS_Y, progressY());
        p.set(CardParams.PROGRESS_H, progressHeight());
        // A zero or negative duration means no progress, and positions past the end are held at 1.
        // For example, 30 s of 120 s on a 1920-wide card fills a quarter of 1768 px, which is 442
        // px.
        double fraction = duration > 0 ? Math.max(0, Math.min(1, position / (double) duration)) : 0;
        p.set(CardParams.PROGRESS_FILLED, stream ? 0 : (int) Math.round((rightEdge - m) * fraction));
    }

    /**
     * Writes the scene overlay's strip into a parameter block: the flags word is the card's
     * (background, stream), followed by the strip's geometry and progress fill.
     */
    public void sceneParams(CardParams p, long position, long duration, boolean stream)
    {
        // Only the flags, size, backdrop colours and slots 64 to 68 are written here; the card
        // slots and bars are left as they are.
        p.set(CardParams.FLAGS, (background != null ? CardParams.FLAG_ART : 0) | (stream ? CardParams.FLAG_STREAM : 0));
        p.colour(CardParams.PLAIN_TOP_RG, PLAIN_TOP);
        p.colour(CardParams.PLAIN_BOTTOM_RG, PLAIN_BOTTOM);
        p.set(CardParams.WIDTH, width);
        p.set(CardParams.HEIGHT, height);
        int margin = overlayMargin();
        p.set(CardParams.OVERLAY_TOP, overlayTop());
        p.set(CardParams.OVERLAY_MARGIN, margin);
        p.set(CardParams.OVERLAY_BAR_Y, overlayBarY());
        p.set(CardParams.OVERLAY_BAR_H, overlayBarHeight());
        // A stream or unknown duration leaves the strip empty; otherwise the fraction of the width
        // inside both overlay margins is filled.
        int fillWidth = stream || duration <= 0 ? 0
                : (int) Math.round((width - 2 * margin) * Math.max(0, Math.min(1, position / (double) duration)));
        p.set(CardParams.OVERLAY_FILLED, fillWidth);
    }

    /**
     * The components' geometry for one frame. When {@code scene}, the strip with a thumbnail and
     * the decor; otherwise the card with its artwork, text and time row.
     */
    public Shown shown(boolean scene, long position, long duration, boolean stream, boolean paused)
    {
        var pictures = new java.util.ArrayList<Picture>();
        var boxes = new java.util.ArrayList<Box>();
        var texts = new java.util.ArrayList<TextBlock>();
        if (scene) {
            int margin = overlayMargin();
            int thumb = thumbSize();
            int thumbY = thumbY();
            // Passing border width 0 skips the border box, so the thumbnail adds only a picture.
            cover(margin, thumbY, thumb, thumb, height * 0.0075f, 0, 0, pictures, boxes);
            float textX = margin + thumb + height * 0.03f;
            // The text column runs from past the thumbnail to 66% of the width, never narrower
            // than 10 px.
            float textWidth = Math.max(10, width * 0.66f - margin - thumb);
            var lines = java.util.List.of(Item.of(title, overlayTitleSize, 0xF0FFFFFF, 1), second(paused));
            texts.add(new TextBlock(textX, thumbY, textWidth, thumb, Align.START, Place.MIDDLE, lines));
            // Decor goes after the title block and before the time block, so the order of texts
            // follows this sequence.
            for (var d : decor) {
                decor(d, pictures, boxes, texts);
            }
            // Spans the full strip between margins and sits at the bottom right of the thumbnail's
            // band.
            texts.add(new TextBlock(margin, thumbY, width - 2.0f * margin, thumb, Align.END, Place.BOTTOM,
                    java.util.List.of(Item.of(sceneTime(position, duration, stream), smallSize, 0xC8FFFFFF, 1))));
            return new Shown(pictures, boxes, texts);
        }
        // The card artwork gets a 1 px translucent white border box on top of its picture.
        cover(artX(), artY(), artWidth, artHeight, height * 0.015f, 0x28FFFFFF, 1, pictures, boxes);
        var lines = new java.util.ArrayList<Item>();
        if (!title.isEmpty()) {
            // The title alone may wrap to three lines; every other line is held to one.
            lines.add(Item.of(title, titleSize, 0xFFFFFFFF, 3));
        }
        if (!author.isEmpty()) {
            lines.add(Item.of(author, authorSize, 0xB4FFFFFF, 1));
        }
        if (paused) {
            lines.add(Item.of(stateLabel, smallSize, 0x8CFFFFFF, 1));
        }
        if (!notice.isEmpty()) {
            for (var noticeLine : noticeLines()) {
                lines.add(Item.of(noticeLine, smallSize, 0xFFFFD27A, 1));
            }
        }
        // The text column runs from textX to the right margin and is never narrower than 10 px.
        float maxWidth = Math.max(10, width - margin() - textX());
        if (portrait) {
            // In portrait the text sits under the artwork and may grow down to the bars; a
            // negative room is held at 0.
            float top = artY() + artHeight + Math.round(height * 0.025f);
            texts.add(new TextBlock(textX(), top, maxWidth, Math.max(0, barsTop() - top),
                    Align.CENTRE, Place.TOP, java.util.List.copyOf(lines)));
        } else {
            // In landscape the text fills the artwork's own rectangle beside it and is centred
            // vertically on it.
            texts.add(new TextBlock(textX(), artY(), maxWidth, artHeight,
                    Align.START, Place.MIDDLE, java.util.List.copyOf(lines)));
        }
        int left = margin();
        int right = width - margin();
        // The time row starts 2% of the height below the progress bar, with one small line of
        // height.
        int rowTop = progressY() + progressHeight() + Math.round(height * 0.02f);
        float rowHeight = smallSize * LINE;
        if (stream) {
            var dotSize = height * 0.024f;
            // A stream shows only the live label, led by a red dot 2.4% of the height across.
            texts.add(new TextBlock(left, rowTop, right - left, rowHeight, Align.START, Place.TOP,
                    java.util.List.of(new Item(liveLabel, "", smallSize, 0xD2FFFFFF, 1, 0xFFE5484D, dotSize))));
        } else {
            texts.add(new TextBlock(left, rowTop, right - left, rowHeight, Align.START, Place.TOP,
                    java.util.List.of(Item.of(TrackTime.format(position, duration), smallSize, 0xCDFFFFFF, 1))));
            // Both time blocks share one rectangle: elapsed time is left-aligned and the total is
            // right-aligned.
            texts.add(new TextBlock(left, rowTop, right - left, rowHeight, Align.END, Place.TOP,
                    java.util.List.of(Item.of(TrackTime.format(duration, duration), smallSize, 0xCDFFFFFF, 1))));
        }
        return new Shown(pictures, boxes, texts);
    }

    /** One decor item: an artwork disc, a rule line (empty text) or a line of text. */
    public record Decor(String text, float x, float y, float size, int argb, boolean art, float radius)
    { }

    private void decor(Decor d, java.util.List<Picture> pictures, java.util.List<Box> boxes,
                       java.util.List<TextBlock> texts)
    {
        if (d.art()) {
            float radius = d.radius();
            // A disc centred on x and y: a square of twice the radius with corner radius equal to
            // the radius. Its border scales with the height, so it is 3 px at 1080.
            cover(d.x() - radius, d.y() - radius, 2 * radius, 2 * radius, radius,
                    0x2EFFFFFF, height / 360f, pictures, boxes);
        } else if (d.text().isEmpty()) {
            // Empty text marks a rule: a 1 px tall strip whose width is the decor size.
            boxes.add(new Box(d.x(), d.y(), d.size(), 1, 0, d.argb(), 0, 0));
        } else {
            // The decor y is the baseline, so the block is lifted by the ascent; the width runs to
            // the frame's right edge, at least 1 px.
            texts.add(new TextBlock(d.x(), d.y() - d.size() * ASCENT, Math.max(1, width - d.x()),
                    d.size() * LINE, Align.START, Place.TOP,
                    java.util.List.of(Item.of(d.text(), d.size(), d.argb(), 1))));
        }
    }

    private void cover(float x, float y, float w, float h, float radius, int border, float borderWidth,
                       java.util.List<Picture> pictures, java.util.List<Box> boxes)
    {
        // The placeholder flag depends only on whether artwork is set, not on the caller.
        pictures.add(new Picture(x, y, w, h, radius, artwork == null));
        if (borderWidth > 0) {
            boxes.add(new Box(x, y, w, h, radius, 0, border, borderWidth));
        }
    }

    /** The dominant hue in degrees of {@code image}: saturation-weighted mean of the hues. */
    private static double averageHue(BufferedImage image)
    {
        // Sampling a 16x16 reduction keeps the hue cost fixed whatever the artwork size.
        BufferedImage small = smooth(image, 16, 16);
        double sx = 0;
        double sy = 0;
        double weight = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int argb = small.getRGB(x, y);
                double r = ((argb >> 16) & 0xFF) / 255.0;
                double g = ((argb >> 8) & 0xFF) / 255.0;
                double b = (argb & 0xFF) / 255.0;
                double max = Math.max(r, Math.max(g, b));
                double min = Math.min(r, Math.min(g, b));
                double c = max - min;
                // Chroma below 0.08 is treated as grey and skipped, so dark or washed-out areas do
                // not pull the mean.
                if (c < 0.08) {
                    continue; // near-grey: carries no hue
                }
                double h;
                // The hexcone sextant: the red branch gives -1..1, so hues just below red come out
                // negative, which the angle form below tolerates.
                if (max == r) {
                    h = ((g - b) / c);
                } else if (max == g) {
                    h = 2 + ((b - r) / c);
                } else {
                    h = 4 + ((r - g) / c);
                }
                double rad = Math.toRadians(h * 60);
                // Hues are summed as chroma-weighted unit vectors so they average on the circle:
                // 350° and 10° meet near 0°, not 180°.
                sx += Math.cos(rad) * c;
                sy += Math.sin(rad) * c;
                weight += c;
            }
        }
        // Too little chromatic weight falls back to 30°, the same default used when there is no
        // artwork.
        if (weight < 0.5) {
            return 30; // a grey cover: warm amber
        }
        // atan2 returns -180..180; adding 360 and taking the remainder maps the result into
        // 0..360.
        return (Math.toDegrees(Math.atan2(sy, sx)) + 360) % 360;
    }

    private String sceneTime(long position, long duration, boolean stream)
    {
        return stream ? liveLabel
                      : TrackTime.format(position, duration) + " / " + TrackTime.format(duration, duration);
    }

    /**
     * The strip's second line: the notice while set, otherwise the author, with the paused label
     * added (or alone, without an author) when paused.
     */
    private Item second(boolean paused)
    {
        if (!notice.isEmpty()) {
            // A notice replaces the author entirely, and its lines are joined on one line with a
            // dot separator.
            return Item.of(notice.replace("\n", "  ·  "), smallSize, 0xAAFFFFFF, 1);
        }
        if (!paused) {
            return Item.of(author, smallSize, 0xAAFFFFFF, 1);
        }
        if (author.isEmpty()) {
            return Item.of(stateLabel, smallSize, 0xAAFFFFFF, 1);
        }
        // The paused state is carried as a tail, so "A" becomes "A  ·  Paused" with the same size
        // and colour.
        return new Item(author, "  ·  " + stateLabel, smallSize, 0xAAFFFFFF, 1, 0, 0);
    }

    /* ---- Layout geometry (one place, so the card and the strip cannot drift) --------------- */

    private int overlayMargin()
    {
        // For height 1080 the strip works out to margin 38, bar height 8, bar y 1034, thumbnail
        // 108 at y 899, and strip top 834.
        return Math.round(height * 0.035f);
    }

    private int overlayBarHeight()
    {
        return Math.max(2, Math.round(height * 0.007f));
    }

    private int overlayBarY()
    {
        return height - overlayMargin() - overlayBarHeight();
    }

    private int thumbY()
    {
        return overlayBarY() - Math.round(height * 0.025f) - thumbSize();
    }

    private int overlayTop()
    {
        // Held at 0 so a very short frame cannot start the strip above the top edge.
        return Math.max(0, thumbY() - Math.round(height * 0.06f));
    }

    private int thumbSize()
    {
        return Math.round(height * 0.1f);
    }

    private int margin()
    {
        // Portrait margins follow the width and landscape margins the height, so each scales with
        // the frame's short side.
        return Math.round(portrait ? width * 0.08f : height * 0.07f);
    }

    private int gap()
    {
        return Math.round(height * 0.06f);
    }

    private int artX()
    {
        return portrait ? (width - artWidth) / 2 : margin();
    }

    private int artY()
    {
        // In landscape the artwork is centred between the top margin and contentBottom. For
        // 1920x1080 that room is exactly 475, so artY is 76.
        return portrait ? margin()
                        : margin() + Math.round((contentBottom() - margin() - artHeight) / 2f);
    }

    private int textX()
    {
        return portrait ? margin() : artX() + artWidth + gap();
    }

    private int contentBottom()
    {
        // Content stops 4% of the height above the bars, which bounds both the landscape artwork
        // and its text.
        return barsTop() - Math.round(height * 0.04f);
    }

    private int barsTop()
    {
        return Math.round(height * (portrait ? 0.74f : 0.55f));
    }

    private int barsBottom()
    {
        return Math.round(height * (portrait ? 0.87f : 0.82f));
    }

    private int progressY()
    {
        return Math.round(height * (portrait ? 0.895f : 0.865f));
    }

    private int progressHeight()
    {
        // At least 2 px tall so the bar stays visible on small frames.
        return Math.max(2, Math.round(height * 0.012f));
    }

    /** Crops {@code image} to {@code aspect} around the centre (what CSS cover fitting does). */
    static BufferedImage cover(BufferedImage image, double aspect)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        // A wider image loses equal columns on both sides, and a taller one equal rows top and
        // bottom. For example, 1000x500 cropped to aspect 1 keeps 500 columns starting at x = 250.
        if ((double) w / h > aspect) {
            int cw = Math.max(1, (int) Math.round(h * aspect));
            return image.getSubimage((w - cw) / 2, 0, cw, h);
        }
        int ch = Math.max(1, (int) Math.round(w / aspect));
        return image.getSubimage(0, (h - ch) / 2, w, ch);
    }

    /** Stepwise half-size downscaling with bicubic steps, then one last scale to {@code w*h}. */
    static BufferedImage smooth(BufferedImage image, int w, int h)
    {
        BufferedImage current = image;
        // Halving while both halves still reach the target means each bicubic step averages
        // neighbours instead of skipping pixels. For example, 1000x1000 down to 16x16 passes
        // through 500, 250, 125, 62 and 31, then one last step to 16.
        while (current.getWidth() / 2 >= w && current.getHeight() / 2 >= h) {
            current = scaled(current, current.getWidth() / 2, current.getHeight() / 2);
        }
        return scaled(current, w, h);
    }

    private static BufferedImage scaled(BufferedImage image, int w, int h)
    {
        // The output is never smaller than 1x1 and always ARGB, so getRGB on it returns the pixels
        // in a fixed format.
        var out = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        var g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
        } finally {
            // Disposed in finally so the graphics context is released even if drawing throws.
            g.dispose();
        }
        return out;
    }

    /**
     * Crops {@code content} to the card's aspect, scales it to a tiny raster 64 px wide and
     * blurs it: the soft backdrop behind the card.
     */
    private static BufferedImage blurred(BufferedImage content, double aspect)
    {
        int w = 64;
        // The raster is 64 wide and at least 8 tall: 36 rows for 16:9 and 114 for 9:16.
        int h = Math.max(8, (int) Math.round(w / aspect));
        BufferedImage small = smooth(cover(content, aspect), w, h);
        // A few small box-blur passes approximate a gaussian blur.
        int[] pixels = small.getRGB(0, 0, w, h, null, 0, w);
        // Three horizontal-then-vertical passes at radius 3 spread each pixel over roughly 19
        // pixels per axis.
        for (int pass = 0; pass < 3; pass++) {
            pixels = boxBlur(pixels, w, h, 3, true);
            pixels = boxBlur(pixels, w, h, 3, false);
        }
        small.setRGB(0, 0, w, h, pixels, 0, w);
        return small;
    }

    /**
     * Averages 2 * radius + 1 samples per channel, alpha included; edge samples repeat the border
     * pixel, and integer division truncates.
     */
    private static int[] boxBlur(int[] in, int w, int h, int radius, boolean horizontal)
    {
        var out = new int[in.length];
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0;
                int r = 0;
                int gs = 0;
                int b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int j = Math.max(0, Math.min(length - 1, i + k));
                    // Rows are read along x when horizontal and columns along y otherwise, from
                    // the same row-major array.
                    int p = horizontal ? in[line * w + j] : in[j * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    gs += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                }
                int n = 2 * radius + 1;
                int argb = ((a / n) << 24) | ((r / n) << 16) | ((gs / n) << 8) | (b / n);
                if (horizontal) {
                    out[line * w + i] = argb;
                } else {
                    out[i * w + line] = argb;
                }
            }
        }
        return out;
    }

    static void hints(Graphics2D g)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /** The non-transparent pixels' mean colour. */
    private static Color average(BufferedImage image)
    {
        long r = 0;
        long g = 0;
        long b = 0;
        long n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // Fully transparent pixels are skipped; if every pixel is transparent the mean
                // falls back to white.
                if ((argb >>> 24) == 0) {
                    continue;
                }
                r += (argb >> 16) & 0xFF;
                g += (argb >> 8) & 0xFF;
                b += argb & 0xFF;
                n++;
            }
        }
        if (n == 0) {
            return Color.WHITE;
        }
        return new Color((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /** Bright and slightly de-saturated, so the bars read against the dim backdrop. */
    private static Color tint(Color average)
    {
        float[] hsb = Color.RGBtoHSB(average.getRed(), average.getGreen(), average.getBlue(), null);
        // Keeps the hue, caps saturation at 0.55 and fixes brightness at 0.95, then sets alpha to
        // 150.
        var bright = Color.getHSBColor(hsb[0], Math.min(0.55f, hsb[1]), 0.95f);
        return new Color(bright.getRed(), bright.getGreen(), bright.getBlue(), 150);
    }
}
