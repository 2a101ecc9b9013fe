/*
 * Draws a named icon into an s-by-s cell whose top-left corner is (x, y). Each shape is a fixed
 * list of Canvas primitive calls, and every coordinate is a fraction of s added to the cell
 * origin, so one set of numbers gives the same figure at any size. No state is kept between calls:
 * each call paints straight into the given canvas in one color. Solid triangles are built from
 * many thin vertical lines rather than a polygon call.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Canvas;

/**
 * Small vector icon set drawn as strokes and shapes on the canvas - no glyph
 * fonts, no emoji. Each icon is an outline symbol drawn into a size x size cell
 * at (x,y). Unknown names fall back to a filled dot.
 */
public final class Icons {
    /**
     * The private constructor blocks instances, because everything here is reached through the
     * static draw method.
     */
    private Icons() {}

    /**
     * The switch is on a String, so a null name throws NullPointerException before any case runs;
     * the filled-dot fallback only covers non-null names that match no case.
     */
    public static void draw(Canvas c, String name, float x, float y, float s, int color) {
        // When s is below 7 the quotient drops under 1 and the max holds strokes at 1 unit. For
        // example, s = 21 gives w = 3, while s = 5 gives 1 instead of about 0.71.
        float w = Math.max(1f, s / 7f); // stroke weight scales with size
        switch (name) {
            // A chevron is two strokes that meet at mid-width: the arms end at 0.7 height and the
            // apex is at 0.3, so the point faces up.
            case "up" -> {
                c.line(x + s * .15f, y + s * .7f, x + s / 2, y + s * .3f, w, color);
                c.line(x + s / 2, y + s * .3f, x + s * .85f, y + s * .7f, w, color);
            }
            // This is the same chevron mirrored top to bottom, with the apex at 0.7 height.
            case "down" -> {
                c.line(x + s * .15f, y + s * .3f, x + s / 2, y + s * .7f, w, color);
                c.line(x + s / 2, y + s * .7f, x + s * .85f, y + s * .3f, w, color);
            }
            // Left and right use the up/down geometry with the axes swapped; the apex sits at 0.3
            // or 0.7 width at mid-height.
            case "left" -> {
                c.line(x + s * .7f, y + s * .15f, x + s * .3f, y + s / 2, w, color);
                c.line(x + s * .3f, y + s / 2, x + s * .7f, y + s * .85f, w, color);
            }
            case "right" -> {
                c.line(x + s * .3f, y + s * .15f, x + s * .7f, y + s / 2, w, color);
                c.line(x + s * .7f, y + s / 2, x + s * .3f, y + s * .85f, w, color);
            }
            // The close icon is two diagonals crossing the 0.2 to 0.8 square.
            case "close" -> {
                c.line(x + s * .2f, y + s * .2f, x + s * .8f, y + s * .8f, w, color);
                c.line(x + s * .8f, y + s * .2f, x + s * .2f, y + s * .8f, w, color);
            }
            case "play" -> {
                for (float i = 0; i < s * .6f; i += .5f) {
                    float half = (s * .6f - i) * .55f;
                    c.line(x + s * .25f + i, y + s / 2 - half, x + s * .25f + i, y + s / 2 + half, .6f, color);
                }
            }
            case "pause" -> {
                // These are two 0.2-wide bars with a 0.16 gap between them, both spanning 0.18 to
                // 0.82 in height.
                c.fillRect(x + s * .22f, y + s * .18f, s * .2f, s * .64f, color);
                c.fillRect(x + s * .58f, y + s * .18f, s * .2f, s * .64f, color);
            }
            case "volume" -> {
                // This rect is the speaker body; the cone, built from vertical lines, flares out
                // from its right edge at 0.3.
                c.fillRect(x + s * .1f, y + s * .38f, s * .2f, s * .24f, color);
                // Each step widens the line by 0.8·i at both ends, so at the last step (i near
                // 0.3s) the cone spans about 0.14s to 0.86s vertically.
                for (float i = 0; i < s * .3f; i += .5f)
                    c.line(x + s * .3f + i, y + s * .38f - i * .8f, x + s * .3f + i, y + s * .62f + i * .8f, .6f, color);
                // The two sound-wave bars grow taller with distance from the cone.
                c.line(x + s * .72f, y + s * .35f, x + s * .72f, y + s * .65f, w, color);
                c.line(x + s * .88f, y + s * .22f, x + s * .88f, y + s * .78f, w, color);
            }
            // The minimize icon is a single horizontal bar set below center, at 0.62 height.
            case "minimize" -> c.line(x + s * .2f, y + s * .62f, x + s * .8f, y + s * .62f, w, color);
            case "maximize" -> c.strokeRoundRect(x + s * .2f, y + s * .2f, s * .6f, s * .6f, s * .06f, w, color);
            // The front square is shifted down and left. The two lines that follow draw only the
            // top and right edges of a second square behind it, offset up and right.
            case "restore" -> {
                c.strokeRoundRect(x + s * .18f, y + s * .34f, s * .48f, s * .48f, s * .05f, w, color);
                c.line(x + s * .34f, y + s * .18f, x + s * .82f, y + s * .18f, w, color);
                c.line(x + s * .82f, y + s * .18f, x + s * .82f, y + s * .66f, w, color);
            }
            // The first four lines draw a box open at its top-right. The last three draw an arrow
            // out of that opening: a diagonal from (0.44, 0.56) to the corner (0.82, 0.18), then
            // the two head strokes.
            case "popout" -> {
                c.line(x + s * .14f, y + s * .28f, x + s * .14f, y + s * .86f, w, color);
                c.line(x + s * .14f, y + s * .86f, x + s * .72f, y + s * .86f, w, color);
                c.line(x + s * .72f, y + s * .86f, x + s * .72f, y + s * .6f, w, color);
                c.line(x + s * .14f, y + s * .28f, x + s * .4f, y + s * .28f, w, color);
                c.line(x + s * .44f, y + s * .56f, x + s * .82f, y + s * .18f, w, color);
                c.line(x + s * .56f, y + s * .18f, x + s * .82f, y + s * .18f, w, color);
                c.line(x + s * .82f, y + s * .18f, x + s * .82f, y + s * .44f, w, color);
            }
            // The two note heads are filled circles of radius 0.15. Stems rise from near each
            // head's right edge, and a beam 1.6× thicker joins the stem tops.
            case "music" -> {
                c.fillCircle(x + s * .3f, y + s * .74f, s * .15f, color);
                c.fillCircle(x + s * .72f, y + s * .64f, s * .15f, color);
                c.line(x + s * .43f, y + s * .74f, x + s * .43f, y + s * .20f, w, color);
                c.line(x + s * .85f, y + s * .64f, x + s * .85f, y + s * .12f, w, color);
                c.line(x + s * .43f, y + s * .20f, x + s * .85f, y + s * .12f, w * 1.6f, color);
            }
            case "queue" -> {
                // Three rows sit at 0.25, 0.5 and 0.75 height, each a bullet dot followed by a
                // line.
                for (int i = 0; i < 3; i++) {
                    float ly = y + s * (.25f + i * .25f);
                    c.fillCircle(x + s * .18f, ly, s * .06f, color);
                    c.line(x + s * .35f, ly, x + s * .85f, ly, w, color);
                }
            }
            case "speaker" -> {
                // The cabinet outline comes first, then a small tweeter dot, then a woofer whose
                // corner radius of 0.14s is half of its 0.28s side.
                c.strokeRoundRect(x + s * .25f, y + s * .10f, s * .5f, s * .8f, s * .08f, w, color);
                c.fillCircle(x + s * .5f, y + s * .30f, s * .08f, color);
                c.strokeRoundRect(x + s * .36f, y + s * .5f, s * .28f, s * .28f, s * .14f, w, color);
            }
            case "display" -> {
                // The screen is drawn first; a neck from its bottom edge at 0.70 meets a base bar
                // at 0.86.
                c.strokeRoundRect(x + s * .10f, y + s * .18f, s * .8f, s * .52f, s * .06f, w, color);
                c.line(x + s * .5f, y + s * .70f, x + s * .5f, y + s * .84f, w, color);
                c.line(x + s * .3f, y + s * .86f, x + s * .7f, y + s * .86f, w, color);
            }
            case "mic" -> {
                // The capsule's 0.13s radius is half its 0.26s width. The next four lines form the
                // U-shaped cradle, bottoming at (0.5, 0.72), and the last one is the stand.
                c.strokeRoundRect(x + s * .37f, y + s * .10f, s * .26f, s * .48f, s * .13f, w, color);
                c.line(x + s * .24f, y + s * .45f, x + s * .30f, y + s * .62f, w, color);
                c.line(x + s * .30f, y + s * .62f, x + s * .50f, y + s * .72f, w, color);
                c.line(x + s * .50f, y + s * .72f, x + s * .70f, y + s * .62f, w, color);
                c.line(x + s * .70f, y + s * .62f, x + s * .76f, y + s * .45f, w, color);
                c.line(x + s * .50f, y + s * .72f, x + s * .50f, y + s * .90f, w, color);
            }
            case "sliders" -> {
                for (int i = 0; i < 3; i++) {
                    float ly = y + s * (.25f + i * .25f);
                    c.line(x + s * .12f, ly, x + s * .88f, ly, w, color);
                    // i % 2 alternates the knob position, so the three knobs sit at 0.32, 0.68 and
                    // 0.32 of the width.
                    c.fillCircle(x + s * (.32f + (i % 2) * .36f), ly, s * .10f, color);
                }
            }
            case "server" -> {
                for (int i = 0; i < 2; i++) {
                    // The two units start at 0.14 and 0.54 and are each 0.32 tall, leaving a 0.08
                    // gap. The status dot sits at each unit's vertical middle, ry + 0.16s.
                    float ry = y + s * (.14f + i * .40f);
                    c.strokeRoundRect(x + s * .12f, ry, s * .76f, s * .32f, s * .06f, w, color);
                    c.fillCircle(x + s * .26f, ry + s * .16f, s * .05f, color);
                }
            }
            case "lock" -> {
                // The body is filled first. The shackle outline drawn after it runs from 0.12 down
                // to 0.62, so its lower part lies over the body's same-colored fill from 0.45.
                c.fillRoundRect(x + s * .20f, y + s * .45f, s * .60f, s * .45f, s * .08f, color);
                c.strokeRoundRect(x + s * .32f, y + s * .12f, s * .36f, s * .50f, s * .18f, w, color);
            }
            case "folder" -> {
                // The filled tab spans 0.22 to 0.42 and overlaps the outline's top edge at 0.30.
                c.fillRoundRect(x + s * .10f, y + s * .22f, s * .35f, s * .20f, s * .05f, color);
                c.strokeRoundRect(x + s * .10f, y + s * .30f, s * .80f, s * .52f, s * .06f, w, color);
            }
            case "shuffle" -> {
                // The first three lines make a path that goes low to high, the next three a path
                // that goes high to low, and the two lines crossing mid-cell form the X. Each end
                // then gets a single angled stroke as its arrowhead.
                c.line(x + s * .12f, y + s * .30f, x + s * .30f, y + s * .30f, w, color);
                c.line(x + s * .30f, y + s * .30f, x + s * .62f, y + s * .70f, w, color);
                c.line(x + s * .62f, y + s * .70f, x + s * .85f, y + s * .70f, w, color);
                c.line(x + s * .12f, y + s * .70f, x + s * .30f, y + s * .70f, w, color);
                c.line(x + s * .30f, y + s * .70f, x + s * .62f, y + s * .30f, w, color);
                c.line(x + s * .62f, y + s * .30f, x + s * .85f, y + s * .30f, w, color);
                c.line(x + s * .74f, y + s * .19f, x + s * .86f, y + s * .30f, w, color);
                c.line(x + s * .74f, y + s * .81f, x + s * .86f, y + s * .70f, w, color);
            }
            case "repeat", "repeat-one" -> {
                // The shared loop outline carries one arrowhead pointing right on its top edge;
                // only repeat-one adds the center dot.
                c.strokeRoundRect(x + s * .14f, y + s * .28f, s * .72f, s * .44f, s * .16f, w, color);
                c.line(x + s * .58f, y + s * .18f, x + s * .70f, y + s * .28f, w, color);
                c.line(x + s * .58f, y + s * .38f, x + s * .70f, y + s * .28f, w, color);
                if (name.equals("repeat-one")) c.fillCircle(x + s * .5f, y + s * .5f, s * .10f, color);
            }
            case "calendar" -> {
                // The frame is drawn first, then a header rule at 0.42, then two binding posts
                // crossing the top edge.
                c.strokeRoundRect(x + s * .12f, y + s * .20f, s * .76f, s * .68f, s * .08f, w, color);
                c.line(x + s * .12f, y + s * .42f, x + s * .88f, y + s * .42f, w, color);
                c.line(x + s * .32f, y + s * .10f, x + s * .32f, y + s * .28f, w, color);
                c.line(x + s * .68f, y + s * .10f, x + s * .68f, y + s * .28f, w, color);
            }
            case "clock" -> {
                // A corner radius of 0.40s on a 0.8s square gives the round face. The hands run
                // from the center up to 0.26 and down-right to (0.68, 0.60).
                c.strokeRoundRect(x + s * .10f, y + s * .10f, s * .8f, s * .8f, s * .40f, w, color);
                c.line(x + s / 2, y + s * .26f, x + s / 2, y + s / 2, w, color);
                c.line(x + s / 2, y + s / 2, x + s * .68f, y + s * .60f, w, color);
            }
            case "stop" -> c.fillRoundRect(x + s * .24f, y + s * .24f, s * .52f, s * .52f, s * .08f, color);
            case "next", "previous" -> {
                // Next and previous are mirror images. For next, the triangle's base is at 0.22
                // and narrows rightward to 0.62, with the bar at 0.72. For previous, the base is
                // at 0.78, the tip at 0.38 and the bar at 0.28. For example, s = 20 gives 16
                // lines, and the first has half-height 8 × 0.7 × 0.75 = 4.2.
                boolean next = name.equals("next");
                float back = next ? .22f : .78f;
                for (float i = 0; i < s * .4f; i += .5f) {
                    float half = (s * .4f - i) * .7f;
                    float lx = x + s * back + (next ? i : -i);
                    c.line(lx, y + s / 2 - half * .75f, lx, y + s / 2 + half * .75f, .6f, color);
                }
                c.line(x + s * (next ? .72f : .28f), y + s * .24f, x + s * (next ? .72f : .28f), y + s * .76f, w * 1.4f, color);
            }
            case "search" -> {
                // The lens is a 0.48s square with a radius of half its side. The handle starts at
                // its lower-right edge and is stroked 1.3× thicker.
                c.strokeRoundRect(x + s * .14f, y + s * .14f, s * .48f, s * .48f, s * .24f, w, color);
                c.line(x + s * .56f, y + s * .56f, x + s * .84f, y + s * .84f, w * 1.3f, color);
            }
            case "link" -> {
                // The two pill outlines overlap between 0.44 and 0.56 so that they read as linked.
                c.strokeRoundRect(x + s * .10f, y + s * .38f, s * .46f, s * .24f, s * .12f, w, color);
                c.strokeRoundRect(x + s * .44f, y + s * .38f, s * .46f, s * .24f, s * .12f, w, color);
            }
            case "volume-off" -> {
                // This is the same body and cone as volume, but an X from 0.68 to 0.9 replaces the
                // wave bars.
                c.fillRect(x + s * .10f, y + s * .38f, s * .2f, s * .24f, color);
                for (float i = 0; i < s * .3f; i += .5f)
                    c.line(x + s * .3f + i, y + s * .38f - i * .8f, x + s * .3f + i, y + s * .62f + i * .8f, .6f, color);
                c.line(x + s * .68f, y + s * .36f, x + s * .9f, y + s * .64f, w, color);
                c.line(x + s * .9f, y + s * .36f, x + s * .68f, y + s * .64f, w, color);
            }
            case "minus" -> c.line(x + s * .15f, y + s / 2, x + s * .85f, y + s / 2, w, color);
            case "plus" -> {
                c.line(x + s / 2, y + s * .15f, x + s / 2, y + s * .85f, w, color);
                c.line(x + s * .15f, y + s / 2, x + s * .85f, y + s / 2, w, color);
            }
            case "check" -> {
                // The short stroke goes down to (0.4, 0.8), and the long stroke then rises to the
                // upper right.
                c.line(x + s * .15f, y + s * .55f, x + s * .4f, y + s * .8f, w, color);
                c.line(x + s * .4f, y + s * .8f, x + s * .85f, y + s * .25f, w, color);
            }
            case "settings" -> {
                float cx = x + s / 2, cy = y + s / 2;
                // The eight teeth are spaced π/4 apart. Each is a 0.17s-wide line from radius
                // 0.30s to 0.44s; for example, at a = 0 it runs from (cx+0.3s, cy) to (cx+0.44s,
                // cy).
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4;
                    c.line(cx + (float) Math.cos(a) * s * .30f, cy + (float) Math.sin(a) * s * .30f,
                            cx + (float) Math.cos(a) * s * .44f, cy + (float) Math.sin(a) * s * .44f, s * .17f, color);
                }
                // The hub is a 0.5s square with a 0.25s radius, stroked 0.15s wide, so it joins
                // the inner ends of the teeth.
                float ring = s * .15f;
                c.strokeRoundRect(cx - s * .25f, cy - s * .25f, s * .5f, s * .5f, s * .25f, ring, color);
            }
            case "grip" -> { // 2 columns x 3 rows of dots
                for (int row = 0; row < 3; row++)
                    for (int col = 0; col < 2; col++)
                        c.fillCircle(x + s * (.35f + col * .30f), y + s * (.22f + row * .28f), s * .08f, color);
            }
            // The fallback dot is centered and has radius s/4, so its diameter is half the cell.
            default -> c.fillCircle(x + s / 2, y + s / 2, s / 4f, color);
        }
    }
}
