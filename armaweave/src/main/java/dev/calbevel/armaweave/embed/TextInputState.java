/*
 * The focused text field as the embedder sees it: its kind ("contenteditable", "textarea" or the
 * input's type) and its box, so the host can place an IME or on-screen keyboard. Built through
 * builder(type); equal states compare equal, so a view reports only changes.
 */
package dev.calbevel.armaweave.embed;

/** The focused text field's kind and box. */
public record TextInputState(String type, float x, float y, float w, float h) {

    public static Builder builder(final String type) {
        return new Builder(type);
    }

    /** Collects the box of one state. */
    public static final class Builder {
        private final String type;
        private float x, y, w, h;

        private Builder(final String type) {
            this.type = type;
        }

        public Builder x(final float x) { this.x = x; return this; }

        public Builder y(final float y) { this.y = y; return this; }

        public Builder w(final float w) { this.w = w; return this; }

        public Builder h(final float h) { this.h = h; return this; }

        public TextInputState build() {
            return new TextInputState(type, x, y, w, h);
        }
    }
}
