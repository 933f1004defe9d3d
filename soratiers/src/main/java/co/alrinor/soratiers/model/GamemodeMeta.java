package co.alrinor.soratiers.model;

/**
 * A single gamemode description. Plain POJO for Gson — all fields are public.
 */
public class GamemodeMeta {
    /**
     * Used as the fallback by displayTitle, so display code expects it to be set.
     */
    public String key;          // gamemode key, e.g. "vanilla"
    public String title;        // "Vanilla", "UHC", ...
    public String info_text;    // nullable — long-form description for the detail panel
    public String kit_image;    // nullable URL — kit showcase image
    public String discord_url;  // nullable Discord invite for the mode's community

    public GamemodeMeta() {}

    public GamemodeMeta(String key, String title) {
        this.key = key;
        this.title = title;
    }

    /** Display-ready title, falling back to the key if title is missing. */
    public String displayTitle() {
        // Treats an empty title like a missing one, e.g. title "" with key "uhc" yields "uhc";
        // returns null when both are null.
        return title != null && !title.isEmpty() ? title : key;
    }
}
