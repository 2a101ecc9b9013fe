/*
 * Code point ranges from the Unicode Character Database that the JDK does not expose: the East
 * Asian Width classes F and W, and the CJK unified ideograph extension blocks.
 */
package dev.calbevel.armaweave.page;

/// East Asian Width and Han extension ranges, as used by text-autospace.
final class UcdRanges {
    private UcdRanges() {}

    /// East Asian Width F (fullwidth): the fullwidth forms and the ideographic space.
    static boolean eastAsianFull(int cp) {
        return cp == 0x3000 || cp >= 0xFF01 && cp <= 0xFF60 || cp >= 0xFFE0 && cp <= 0xFFE6;
    }

    /// East Asian Width W or F.
    static boolean eastAsianWideOrFull(int cp) {
        if (eastAsianFull(cp)) return true;
        return cp >= 0x1100 && cp <= 0x115F          // Hangul Jamo initials
            || cp >= 0x231A && cp <= 0x231B || cp >= 0x2329 && cp <= 0x232A
            || cp >= 0x23E9 && cp <= 0x23EC || cp == 0x23F0 || cp == 0x23F3
            || cp >= 0x25FD && cp <= 0x25FE || cp >= 0x2614 && cp <= 0x2615
            || cp >= 0x2648 && cp <= 0x2653 || cp == 0x267F || cp == 0x2693 || cp == 0x26A1
            || cp >= 0x26AA && cp <= 0x26AB || cp >= 0x26BD && cp <= 0x26BE
            || cp >= 0x26C4 && cp <= 0x26C5 || cp == 0x26CE || cp == 0x26D4 || cp == 0x26EA
            || cp >= 0x26F2 && cp <= 0x26F3 || cp == 0x26F5 || cp == 0x26FA || cp == 0x26FD
            || cp == 0x2705 || cp >= 0x270A && cp <= 0x270B || cp == 0x2728 || cp == 0x274C
            || cp == 0x274E || cp >= 0x2753 && cp <= 0x2755 || cp == 0x2757
            || cp >= 0x2795 && cp <= 0x2797 || cp == 0x27B0 || cp == 0x27BF
            || cp >= 0x2B1B && cp <= 0x2B1C || cp == 0x2B50 || cp == 0x2B55
            || cp >= 0x2E80 && cp <= 0x303E              // CJK radicals .. CJK symbols
            || cp >= 0x3041 && cp <= 0x33FF              // kana .. CJK compatibility
            || cp >= 0x3400 && cp <= 0x4DBF              // extension A
            || cp >= 0x4E00 && cp <= 0x9FFF              // unified ideographs
            || cp >= 0xA000 && cp <= 0xA4CF              // Yi
            || cp >= 0xA960 && cp <= 0xA97F              // Hangul Jamo extended A
            || cp >= 0xAC00 && cp <= 0xD7A3              // Hangul syllables
            || cp >= 0xF900 && cp <= 0xFAFF              // compatibility ideographs
            || cp >= 0xFE10 && cp <= 0xFE19 || cp >= 0xFE30 && cp <= 0xFE6F
            || cp >= 0x16FE0 && cp <= 0x18CFF            // Tangut and ideographic symbols
            || cp >= 0x1AFF0 && cp <= 0x1B2FF            // kana supplement and extensions, Nushu
            || cp == 0x1F004 || cp == 0x1F0CF || cp == 0x1F18E || cp >= 0x1F191 && cp <= 0x1F19A
            || cp >= 0x1F200 && cp <= 0x1F265
            || cp >= 0x1F300 && cp <= 0x1F64F && !Character.isWhitespace(cp)
                && !(cp >= 0x1F321 && cp <= 0x1F32C) && cp != 0x1F336 && cp != 0x1F37D
                && !(cp >= 0x1F394 && cp <= 0x1F39F) && !(cp >= 0x1F3CB && cp <= 0x1F3CE)
                && !(cp >= 0x1F3D4 && cp <= 0x1F3DF) && !(cp >= 0x1F3F1 && cp <= 0x1F3F3)
                && !(cp >= 0x1F3F5 && cp <= 0x1F3F7) && cp != 0x1F43F && cp != 0x1F441
                && !(cp >= 0x1F4FD && cp <= 0x1F4FE) && !(cp >= 0x1F53E && cp <= 0x1F54A)
                && cp != 0x1F54F && !(cp >= 0x1F568 && cp <= 0x1F579)
                && !(cp >= 0x1F57B && cp <= 0x1F594) && !(cp >= 0x1F597 && cp <= 0x1F5A3)
                && !(cp >= 0x1F5A5 && cp <= 0x1F5FA)
            || cp >= 0x1F680 && cp <= 0x1F6C5 || cp == 0x1F6CC || cp >= 0x1F6D0 && cp <= 0x1F6D2
            || cp >= 0x1F6D5 && cp <= 0x1F6D7 || cp >= 0x1F6DC && cp <= 0x1F6DF
            || cp >= 0x1F6EB && cp <= 0x1F6EC || cp >= 0x1F6F4 && cp <= 0x1F6FC
            || cp >= 0x1F7E0 && cp <= 0x1F7EB || cp == 0x1F7F0
            || cp >= 0x1F90C && cp <= 0x1F93A || cp >= 0x1F93C && cp <= 0x1F945
            || cp >= 0x1F947 && cp <= 0x1F9FF || cp >= 0x1FA70 && cp <= 0x1FAFF
            || cp >= 0x20000 && cp <= 0x3FFFD;           // supplementary and tertiary ideographic planes
    }

    /// The CJK unified ideograph extension blocks A through I, outside the main block.
    static boolean hanExtension(int cp) {
        return cp >= 0x3400 && cp <= 0x4DBF
            || cp >= 0x20000 && cp <= 0x2A6DF || cp >= 0x2A700 && cp <= 0x2EE5F
            || cp >= 0x30000 && cp <= 0x323AF;
    }
}
