package dev.calbevel.armaweave.data;

/// The result of a find: the match count, the active match and its
/// bounds.
public record FindResult(int count, int active, float x, float y, float width, float height) {
    /// `active` -1 is "no match".
    public static final FindResult NONE = new FindResult(0, -1, 0, 0, 0, 0);
}
