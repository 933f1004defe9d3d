/*
 * Keeps the user's display settings in a JSON file under the config directory as a single lazily
 * created instance. The first getInstance call runs load, which parses the file with Gson, passes
 * the result through sanitize to clamp numbers and reset unknown style strings, and returns it. A
 * missing, empty or unreadable file instead yields a fresh default instance that is written back
 * to disk at once, replacing any file that failed to parse. Later changes persist only when a
 * caller invokes save.
 */
package co.alrinor.soratiers.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gson-based configuration persistent manager class.
 */
public class SoraTiersConfig {
    private static final File CONFIG_FILE = new File("config/soratiers.json");
    private static SoraTiersConfig instance;

    public enum DisplayMode { HIGHEST, SPECIFIC }

    // ── Core display ────────────────────────────────────────────────
    public DisplayMode displayMode = DisplayMode.HIGHEST;
    public String specificGamemode = "vanilla";
    public List<String> enabledTierlists = new ArrayList<>(List.of(
        "soratiers", "gangtiers", "mctiers", "subtiers", "pvptiers"));
    public String primaryTierlist = "soratiers";
    public boolean showAllEnabledTags = true;     // false = primary only
    public int maxTagsShown = 3;                  // cap on badges when showAllEnabledTags is true

    public Map<String, String> apiOverrides = new HashMap<>();

    // ── Visibility ───────────────────────────────────────────────────
    public boolean showInNametag = true;
    public boolean showInChat = false;
    public boolean showInTablist = true;
    public boolean showOwnNametag = true;

    public float nametagScale = 1.6f;

    // ── Appearance ───────────────────────────────────────────────────
    public String badgeStyle = "full";            // full | compact | text
    public String tierColorScheme = "normal";     // normal | colorblind | highcontrast
    public boolean highContrastMenu = false;
    public boolean reduceMotion = false;
    public int tooltipDelayMs = 300;

    /**
     * Later calls return the cached object, so edits to its fields are seen by every caller, but
     * they reach disk only through save.
     */
    public static SoraTiersConfig getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /**
     * Gson builds the object through the no-arg constructor, so fields absent from the JSON keep
     * their initializer defaults; only an explicit JSON null reaches sanitize as null.
     */
    private static SoraTiersConfig load() {
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                Gson gson = new Gson();
                SoraTiersConfig config = gson.fromJson(reader, SoraTiersConfig.class);
                // Gson returns null for an empty file, which falls through to the default path
                // below.
                if (config != null) {
                    config.sanitize();
                    return config;
                }
            } catch (Exception e) {
                System.err.println("[SoraTiers] Failed to load config, using defaults: " + e.getMessage());
            }
        }
        SoraTiersConfig config = new SoraTiersConfig();
        config.save();
        return config;
    }

    private void sanitize() {
        // A null list is replaced with just "soratiers", not the five-entry default list.
        if (enabledTierlists == null) enabledTierlists = new ArrayList<>(List.of("soratiers"));
        if (apiOverrides == null) apiOverrides = new HashMap<>();
        if (primaryTierlist == null || primaryTierlist.isEmpty()) {
            // For example, enabledTierlists ["mctiers"] with primaryTierlist "" gives "mctiers";
            // an empty list gives "soratiers".
            primaryTierlist = enabledTierlists.isEmpty() ? "soratiers" : enabledTierlists.get(0);
        }
        // Clamped to 0.5..4.0, so a stored 5.0 loads as 4.0.
        if (nametagScale < 0.5f) nametagScale = 0.5f;
        if (nametagScale > 4.0f) nametagScale = 4.0f;
        // Clamped to 1..5 badges.
        if (maxTagsShown < 1) maxTagsShown = 1;
        if (maxTagsShown > 5) maxTagsShown = 5;
        // Any value other than the three listed styles, including a different letter case such as
        // "Full", resets to "full".
        if (badgeStyle == null || (!badgeStyle.equals("full") && !badgeStyle.equals("compact") && !badgeStyle.equals("text"))) {
            badgeStyle = "full";
        }
        if (tierColorScheme == null || (!tierColorScheme.equals("normal") && !tierColorScheme.equals("colorblind") && !tierColorScheme.equals("highcontrast"))) {
            tierColorScheme = "normal";
        }
        // Clamped to 0..2000 ms.
        if (tooltipDelayMs < 0) tooltipDelayMs = 0;
        if (tooltipDelayMs > 2000) tooltipDelayMs = 2000;
    }

    /**
     * Creates the parent directory if needed and overwrites the file in full; failures are only
     * logged to stderr, never thrown, so callers cannot tell whether the write succeeded.
     */
    public void save() {
        try {
            File parent = CONFIG_FILE.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                gson.toJson(this, writer);
            }
        } catch (Exception e) {
            System.err.println("[SoraTiers] Failed to save config: " + e.getMessage());
        }
    }
}
