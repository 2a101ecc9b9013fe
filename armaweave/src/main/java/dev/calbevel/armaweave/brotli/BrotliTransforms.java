/*
 * Holds three parallel tables for the dictionary word transforms, one entry per transform number,
 * with no logic of their own; the decoder reads them.
 */
package dev.calbevel.armaweave.brotli;

/** The Brotli dictionary word transforms: the kind, prefix and suffix of each transform. */
final class BrotliTransforms {

    private BrotliTransforms() {}

    /**
     * Entry i is the kind code of transform i. The decoder interprets these codes, so this table,
     * PREFIX and SUFFIX must keep the same order and the same length.
     */
    static final int[] KIND = {
        0, 0, 0, 3, 1, 0, 0, 0, 0, 1, 0, 4, 12, 0, 0, 1, 0, 0,
        0, 0, 0, 0, 0, 14, 0, 0, 5, 13, 0, 0, 1, 0, 0, 0, 6, 0, 0, 0,
        0, 7, 8, 0, 15, 0, 2, 0, 0, 0, 18, 12, 0, 0, 0, 0, 11, 9,
        17, 0, 1, 19, 0, 0, 0, 16, 20, 1, 1, 0, 2, 1, 0, 0, 0, 0,
        1, 0, 0, 0, 1, 1, 0, 0, 0, 2, 0, 2, 0, 2, 1, 0, 0, 1, 0, 0,
        2, 0, 1, 2, 0, 1, 0, 2, 0, 0, 1, 2, 0, 2, 1, 1, 2, 2, 2, 2,
        2, 2, 2, 2, 1, 2, 1};
    /**
     * Text the transform places before the word. Moving one entry without its KIND and SUFFIX
     * partners attaches it to a different transform.
     */
    static final String[] PREFIX = {
        "", "", " ", "", "", "", " ", "s ", "", "", "", "", "", ", ", "", " ", "", "", "e ",
        "", "", "", "", "", "", "", "", "", "", "", " ", "", ".", " ", "", "", "", "", "", "", "", " the ", "", "",
        "", "", "", "", "", "", "", "", " ", "", "", "", "", "", "", "", "", "", " the ", "", "", " ", "", ".", "",
        "", "", " ", ".com/", " the ", "", "", "", ".", "", "", "", " ", "", " ", "", " ", "", "", "", " ", "", " ",
        "", "", "", "", " ", "", " ", "", "", "", "\u00c2\u00a0", " ", "", "", "", "", "", " ", " ", " ", "", "",
        "", " ", "", " ", " ", " ", " "};
    /**
     * Text the transform places after the word, indexed like PREFIX. The newline, tab and quote
     * escapes here are single characters in the stored strings.
     */
    static final String[] SUFFIX = {
        "", " ", " ", "", " ", " the ", "", " ", " of ", "", " and ", "", "", " ", ", ",
        " ", " in ", " to ", " ", "\"", ".", "\">", "\n", "", "]", " for ", "", "", " a ", " that ", "", ". ", "",
        ", ", "", " with ", "'", " from ", " by ", "", "", "", "", ". The ", "", " on ", " as ", " is ", "", "ing ",
        "\n\t", ":", ". ", "ed ", "", "", "", "(", ", ", "", " at ", "ly ", " of ", "", "", ", ", "\"", "(", " ",
        "\">", "=\"", ".", "", " of the ", "'", ". This ", ",", " ", "(", ".", " not ", "=\"", "er ", " ", "al ",
        "", "='", "\"", ". ", "(", "ful ", ". ", "ive ", "less ", "'", "est ", ".", "\">", "='", ",", "ize ", ".",
        "", ",", "=\"", "=\"", "ous ", ", ", "='", ",", "=\"", ", ", ",", "(", ". ", ".", "='", ". ", "=\"", "='",
        "='"};
}
