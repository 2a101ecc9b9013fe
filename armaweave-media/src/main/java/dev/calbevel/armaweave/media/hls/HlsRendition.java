/*
 * Holds one EXT-X-MEDIA entry as the playlist parser reads it: fields set once by the
 * package-private constructor and exposed through accessors, with no validation of their own.
 */
package dev.calbevel.armaweave.media.hls;

/**
 * One soundtrack or subtitle track the master offers: an {@code EXT-X-MEDIA}.
 */
public final class HlsRendition {

    private final String type;
    private final String groupId;
    private final String name;
    private final String language;
    /**
     * Already resolved against the master's URL, or null when the entry gives no URI.
     */
    private final String uri;
    private final String channels;
    private final String characteristics;
    /**
     * The parser sets autoselect whenever DEFAULT is set, even if AUTOSELECT is absent.
     */
    private final boolean isDefault;
    private final boolean autoselect;
    private final boolean forced;

    /**
     * 构造器
     */
    HlsRendition(String type, String groupId, String name, String language, String uri,
                 String channels, boolean isDefault, boolean autoselect, boolean forced,
                 String characteristics) {
        this.type = type;
        this.groupId = groupId;
        this.name = name;
        this.language = language;
        this.uri = uri;
        this.channels = channels;
        this.isDefault = isDefault;
        this.autoselect = autoselect;
        this.forced = forced;
        this.characteristics = characteristics;
    }

    /**
     * The {@code TYPE} attribute, upper-cased, such as {@code AUDIO} or {@code SUBTITLES}.
     */
    public String type() {
        return type;
    }

    /**
     * Get the groupId
     */
    public String groupId() {
        return groupId;
    }

    /**
     * Get the name
     */
    public String name() {
        return name;
    }

    /**
     * Get the language
     */
    public String language() {
        // Empty, never null, when built by the parser without a LANGUAGE attribute, which is why
        // the audioLanguage chooser can lower-case it directly.
        return language;
    }

    /**
     * Get the uri
     */
    public String uri() {
        return uri;
    }

    /**
     * Get the channels
     */
    public String channels() {
        return channels;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean autoselect() {
        return autoselect;
    }

    public boolean forced() {
        return forced;
    }

    /**
     * Get the characteristics
     */
    public String characteristics() {
        return characteristics;
    }

    @Override
    public String toString() {
        // Only the type, group, name and language are shown.
        return "HlsRendition[" + type + " " + groupId + " " + name + " " + language + "]";
    }
}
