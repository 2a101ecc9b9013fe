/*
 * Refers to an object by id with display text. Both id and text feed hash(), and toString prints
 * the text alone.
 */
package dev.calbevel.armaweave.data;

/** An object reference by id, shown as its text. */
public record ObjectRef(int id, String text) implements Frozen {
    @Override
    public long hash() {
        return Hash.mix(Hash.mix(12L, id), Hash.text(text));
    }

    @Override
    public String toString() {
        return text;
    }
}
