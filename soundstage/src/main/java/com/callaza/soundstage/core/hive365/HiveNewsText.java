/*
 * The station's news posts arrive as chat-style markdown: headings start with #, bullets with - or *,
 * emphasis marks wrap words, and links are [text](address) or bare addresses. This reads them into
 * plain blocks for the TV page, a cleaned text, a short preview, and the first link.
 */
package com.callaza.soundstage.core.hive365;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plain text from news markdown. */
public final class HiveNewsText {

    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    private static final Pattern BULLET = Pattern.compile("^\\s*(?:[-*+\u2022])\\s+(.*)$");
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)]\\(([^)\\s]+)\\)");
    private static final Pattern ADDRESS = Pattern.compile("https?://[^\\s)>\\]]+");
    private static final Pattern MARKS = Pattern.compile("\\*\\*|__|~~|`|(?<![\\w*])\\*(?!\\s)|(?<!\\s)\\*(?![\\w*])|<(?=https?://)|(?<=\\S)>");
    /** The longest preview body, in characters. */
    private static final int PREVIEW_CHARS = 160;

    public enum Kind { HEADING, BULLET, PARAGRAPH }

    /** One line of a post: its kind, its heading level (0 otherwise) and its plain text. */
    public record Block(Kind kind, int level, String plain) {
    }

    /** A post's title (its first line) and the start of the rest. */
    public record Preview(String title, String body) {
    }

    private HiveNewsText() {
    }

    /** The post's non-blank lines as blocks. */
    public static List<Block> parse(String content) {
        List<Block> blocks = new ArrayList<>();
        if (content == null) return blocks;
        for (String line : content.split("\\R")) {
            if (line.isBlank()) continue;
            Matcher heading = HEADING.matcher(line.trim());
            Matcher bullet = BULLET.matcher(line);
            if (heading.matches()) {
                blocks.add(new Block(Kind.HEADING, heading.group(1).length(), plain(heading.group(2))));
            } else if (bullet.matches()) {
                blocks.add(new Block(Kind.BULLET, 0, plain(bullet.group(1))));
            } else {
                blocks.add(new Block(Kind.PARAGRAPH, 0, plain(line)));
            }
        }
        return blocks;
    }

    /** The post as plain lines: marks, heading and bullet signs removed, links as their text. */
    public static String clean(String content) {
        StringBuilder out = new StringBuilder();
        for (Block b : parse(content)) {
            if (!out.isEmpty()) out.append('\n');
            out.append(b.plain());
        }
        return out.toString();
    }

    /** The first line of cleaned text as the title, and the following lines, cut short, as the body. */
    public static Preview previewOf(String cleaned) {
        if (cleaned == null || cleaned.isBlank()) return new Preview("", "");
        String text = cleaned.strip();
        int end = text.indexOf('\n');
        String title = end < 0 ? text : text.substring(0, end).strip();
        String body = end < 0 ? "" : text.substring(end + 1).strip().replaceAll("\\s*\\R\\s*", " ");
        if (body.length() > PREVIEW_CHARS) body = body.substring(0, PREVIEW_CHARS - 1).stripTrailing() + "\u2026";
        return new Preview(title, body);
    }

    /** The first address the post links to, or "" when it has none. */
    public static String firstLink(String content) {
        if (content == null) return "";
        Matcher link = LINK.matcher(content);
        Matcher address = ADDRESS.matcher(content);
        int linkAt = link.find() ? link.start() : Integer.MAX_VALUE;
        int addressAt = address.find() ? address.start() : Integer.MAX_VALUE;
        if (linkAt == Integer.MAX_VALUE && addressAt == Integer.MAX_VALUE) return "";
        return linkAt <= addressAt ? link.group(2) : address.group();
    }

    private static String plain(String text) {
        String linked = LINK.matcher(text).replaceAll(m -> Matcher.quoteReplacement(m.group(1)));
        return MARKS.matcher(linked).replaceAll("").strip();
    }
}
