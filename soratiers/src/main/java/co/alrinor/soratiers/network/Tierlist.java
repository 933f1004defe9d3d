package co.alrinor.soratiers.network;

/**
 * Describes one tierlist source: its id, display name, API base URL and response format.
 */
public class Tierlist {
    public enum Format {
        /** Bulk payload covering every player in one fetch. */
        SORATIERS_BULK,
        /** Single-player profile endpoint. */
        MCTIERS_PROFILE
    }

    public final String id;                 // stable key used in config
    public final String displayName;
    /**
     * Not final, unlike the other identity fields, so the URL can be replaced after construction.
     */
    public String apiBase;                 // base URL (profile endpoint or bulk endpoint)
    public final Format format;
    /**
     * A single char, so the glyph can only be one UTF-16 unit.
     */
    public final char badgeGlyph;           // letter shown on the compact badge

    /**
     * Only a default; SoraTiersConfig.enabledTierlists holds its own starting list.
     */
    public boolean enabledByDefault;

    public Tierlist(String id, String displayName, String apiBase, Format format, char badgeGlyph, boolean enabledByDefault) {
        this.id = id;
        this.displayName = displayName;
        this.apiBase = apiBase;
        this.format = format;
        this.badgeGlyph = badgeGlyph;
        this.enabledByDefault = enabledByDefault;
    }
}
