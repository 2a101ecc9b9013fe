/*
 * Immutable resolved paint of one highlight on one box, merged property by property over the look
 * inherited from the parent box.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Style;

import java.util.List;

final class HighlightLook {
    static final HighlightLook NONE = new HighlightLook(false, 0, false, 0, null, false, 0, List.of());

    final boolean styled;
    final int background;
    final boolean colorSet;
    final int color;
    final Style decor;
    final boolean decorColorSet;
    final int decorColor;
    final List<Style.Shadow> shadows;

    private HighlightLook(
            boolean styled,
            int background,
            boolean colorSet,
            int color,
            Style decor,
            boolean decorColorSet,
            int decorColor,
            List<Style.Shadow> shadows) {
        this.styled = styled;
        this.background = background;
        this.colorSet = colorSet;
        this.color = color;
        this.decor = decor;
        this.decorColorSet = decorColorSet;
        this.decorColor = decorColor;
        this.shadows = shadows;
    }

    /**
     * Returns parent unchanged when own declares none of the five painted properties. Otherwise
     * each declared property takes full's value and the rest are copied from parent. full must be
     * non-null whenever own has names.
     */
    static HighlightLook of(Style own, Style full, HighlightLook parent) {
        if (own == null || own.names().isEmpty()) return parent;
        boolean bg = own.names().contains("background-color");
        boolean col = own.names().contains("color");
        boolean line = own.names().contains("text-decoration-line");
        boolean dcol = own.names().contains("text-decoration-color");
        boolean shadow = own.names().contains("text-shadow");
        if (!bg && !col && !line && !dcol && !shadow) return parent;
        // A declared line value with none of the three low bits set clears the inherited
        // decoration rather than keeping it.
        boolean lines = line && (full.decorLines & 0b111) != 0;
        return new HighlightLook(
                true,
                bg ? full.background : parent.background,
                col || parent.colorSet,
                col ? full.color : parent.color,
                line ? (lines ? full : null) : parent.decor,
                dcol || parent.decorColorSet,
                dcol ? full.decorColor : parent.decorColor,
                shadow ? full.textShadows : parent.shadows);
    }

    /**
     * Only a background with nonzero alpha is painted.
     */
    boolean fills() {
        return Colors.alpha(background) > 0;
    }
}
